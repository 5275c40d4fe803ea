/*
 * Shows one drive record, or a whole day built from a string array, on a Google map with its
 * totals and harsh-driving counts. onCreate reads the record from the intent, fills the total
 * views, sets up the map and, when both endpoints are set, asks the connection director for
 * mileage and fuel points, with a wait dialog and a 30-second timeout. Point packages arrive in
 * OnReceivedMileageAndFuelDay, which adds event markers, keeps counts in actions and, on the last
 * package, draws the route. isDeal and isTimeOut are shared with the timeout runnable and decide
 * whether the reply or the timeout wins.
 */
package com.renvarel.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.telenor.R;
import com.renvarel.model.DriveRecord;
import com.renvarel.util.Log4Trace;
import com.renvarel.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rallerex.module.SApplication;
import com.rallerex.module.dialog.WaitDialog;
import com.rallerex.module.entity.Unit;
import com.rallerex.module.utli.MyLog;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.MileageFuelForDayData;
import cw.cex.data.receiver.IMileageAndFuelDayReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.ui.util.TimeTool;

import java.util.ArrayList;
import java.util.List;

public class DriveRecordsDetailActivity extends BaseFragmentActivity
		implements IMileageAndFuelDayReceiver, GoogleMap.OnMarkerClickListener, OnMapReadyCallback ,GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	/**
	 * Marker icons loaded by initMarker, which onCreate calls only when initMap got a map.
	 */
	protected BitmapDescriptor startPic, endPic, ascPic, descPic, fatiguePic,
			cornerPic, overSpeed, stopPic;

	/**
	 * isDeal is set by the first received package and isTimeOut by the timeout runnable, so only
	 * one of the reply and the timeout takes effect.
	 */
	protected boolean isDeal = false;
	protected boolean isTimeOut = false;
	Handler handler;
	protected WaitDialog mProgressDialog;
	protected DriveRecord driveRecord;

	/**
	 * Filled from the "carLocation" preferences in initMap; both stay 0 when either stored string
	 * is empty.
	 */
	double carlat;
	double carlon;
	
	private int wholeDayMode=0;
	/**
	 * Every received point in arrival order, across all packages; the route polyline is built from
	 * it once the last package arrives.
	 */
	List<LatLng> latLngs;
	
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Posted 30 seconds after a request; it acts only if no package has arrived yet, and marks the
	 * timeout so later packages are dropped.
	 */
	Runnable timeOutRunable = new Runnable() {

		@Override
		public void run() {
			if (isDeal == false) {
				isTimeOut = true;
				hideProgressDialog();
				showTimeOutError();
			}
		}
	};

	public void initMarker() {
		startPic = BitmapDescriptorFactory
				.fromResource(R.drawable.startpoint_map);
		endPic = BitmapDescriptorFactory
				.fromResource(R.drawable.endpoint_map);
		ascPic = BitmapDescriptorFactory
				.fromResource(R.drawable.jijiasu_map);
		descPic = BitmapDescriptorFactory
				.fromResource(R.drawable.jijiansu_map);
		fatiguePic = BitmapDescriptorFactory
				.fromResource(R.drawable.pilaojiashi_map);
		cornerPic = BitmapDescriptorFactory
				.fromResource(R.drawable.jizhuanwai_map);
		overSpeed = BitmapDescriptorFactory
				.fromResource(R.drawable.chaosu_map);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renvarel_drive_records_detail_layout2);
		activity = DriveRecordsDetailActivity.this;
		shareTag = "DriveRecordsDetailActivity";
		// Whole-day mode is chosen only when the intent flags equal exactly 1; any other value
		// expects a serialized DriveRecord under "driveRecord".
		if(1==(getIntent().getFlags())){
			// Whole-day record passed as a string array
			String[] strs = getIntent().getStringArrayExtra("value");
			 driveRecord = new DriveRecord();
				// The start and end times span the whole calendar day built from the first three
				// strings.
				driveRecord.startTime = strs[0]+"-"+strs[1]+"-"+strs[2]+" 00:00:00";
				driveRecord.endTime = strs[0]+"-"+strs[1]+"-"+strs[2]+" 23:59:59";
				driveRecord.carTime = strs[4];
				driveRecord.mileage = strs[6];
				driveRecord.fuel = strs[3];
				// The two 0.1 factors cancel, so speed is strs[6] * 60 / strs[4]; for example 300
				// and 60 give roughly 300. A zero strs[4] gives Infinity, or NaN when strs[6] is
				// also zero, and non-numeric strings throw.
				driveRecord.speed = String.valueOf(Float.valueOf(strs[6])*0.1/(Float.valueOf(strs[4])*0.1/60));
			// wholeDayMode 1 suppresses the start and end markers when the route is drawn.
			wholeDayMode = 1;
		}else{
			driveRecord = (DriveRecord) getIntent().getSerializableExtra(
					"driveRecord");
		}
		// initView must run before any request, since it creates the handler that checkNetTimeOut
		// posts to.
		initView();
		initMap();

		if (map != null) {
			initMarker();
		}
		invaildRecord();
	}

	/**
	 * Requests data only when neither endpoint is at (0, 0); otherwise no dialog is shown and the
	 * map gets no route or markers.
	 */
	private void invaildRecord() {
		double fromlat = driveRecord.fromLatitude;
		double fromlon = driveRecord.fromLongitude;
		double endlat = driveRecord.toLatitude;
		double endlon = driveRecord.toLongitude;
		if ((fromlat != 0 || fromlon != 0) && (endlat != 0 || endlon != 0)) {
			//合法的记录，显示详情
			requestData();
			Log.i("行程详情请求数据", "行程详情请求数据");
		}
	}

	private void requestData() {
		if (driveRecord != null) {
			String[] start = Utils.getDateAndTime(driveRecord.startTime);
			String[] end = Utils.getDateAndTime(driveRecord.endTime);
			IProtocolHelper mIProtocolHelper = (IProtocolHelper) CEXContext
					.getConnectionDirector();
			
			// Passes the start date with the start and end times; the reply comes back to this
			// activity through OnReceivedMileageAndFuelDay.
			mIProtocolHelper.requestServerMileageFuelDataHour(this, start[0],
					start[1], end[1], 0);

			resetTimeOutStatus();
			// Order matters: showProcessDialog calls hideProgressDialog, which removes the
			// timeout, so the timer is posted only after the dialog is up.
			showProcessDialog();
			checkNetTimeOut();
		}
	}

	@Override
	protected void checkNetTimeOut() {
		if (timeOutRunable != null) {
			// Removing first keeps at most one timeout pending when requests repeat.
			handler.removeCallbacks(timeOutRunable);
		}
		handler.postDelayed(timeOutRunable, 30000);
	}

	@Override
	protected void resetTimeOutStatus() {
		isTimeOut = false;
		isDeal = false;
	}

	@Override
	protected String getStr(int id) {
		return getResources().getString(id);
	}

	@Override
	protected void showLongThoast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void showTimeOutError() {
		String msg = getStr(R.string.request_timeout);
		showLongThoast(msg);
	}

	@Override
	protected void showProcessDialog() {
		// The old dialog is dismissed and a new one is always built, because it is set to null right
		// before the check. Exceptions while showing are ignored.
		try {
			hideProgressDialog();
			mProgressDialog = null;
			if (mProgressDialog == null) {
				mProgressDialog = new WaitDialog(this,
						getStr(R.string.loading));
			}
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		} catch (Exception ex) {
		}
	}

	protected void removeTimeOut() {
		if (timeOutRunable != null) {
			handler.removeCallbacks(timeOutRunable);
		}
	}

	@Override
	protected void hideProgressDialog() {
		// Any dismissal also cancels the pending timeout, so handling the final package stops the
		// timer.
		removeTimeOut();
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void initView() {
		super.initView();
		setActivityTitle(R.string.drive_records_detail_title);
		handler = new Handler();

		// In US units the stored mileage, fuel and speed go through the Utils conversions;
		// Double.valueOf throws on a non-numeric or null string.
		if (SApplication.getInstance().getUnit().equals(Unit.US)) {
			((TextView) findViewById(R.id.mileageInfo)).setText(Utils
					.kmToMile(Double.valueOf(driveRecord.mileage))
					+ getString(R.string.us_km));
			((TextView) findViewById(R.id.fuelInfo)).setText(Utils
					.lToGal(Double.valueOf(driveRecord.fuel))
					+ getString(R.string.us_L));
			((TextView) findViewById(R.id.speedInfo)).setText(Utils
					.kmhToMileh(Double.valueOf(driveRecord.speed))
					+ getString(R.string.us_kmh));
		} else {
			((TextView) findViewById(R.id.mileageInfo))
					.setText(driveRecord.mileage + getString(R.string.km));
			((TextView) findViewById(R.id.fuelInfo))
					.setText(driveRecord.fuel + getString(R.string.L));
			((TextView) findViewById(R.id.speedInfo))
					.setText(driveRecord.speed + getString(R.string.kmh));
		}

		((TextView) findViewById(R.id.timeInfo)).setText(driveRecord.carTime
				.replace(" ", "") + getString(R.string.min));

	}

	/**
	 * Event counts in the order harsh deceleration, harsh acceleration, sharp turning, overspeed,
	 * fatigue; they add up across all packages.
	 */
	int[] actions = new int[5];

	/**
	 * Hides the count view for zero or negative counts; otherwise action picks the icon (1
	 * overspeed, 2 fatigue, 3 turning, 4 acceleration, 5 deceleration) and the font shrinks as
	 * digits grow. For example 42 shows at size 11.4, and 1500 shows as "999+" at 6.6.
	 */
	private void showInfo(int id, int idImage, int num, int action) {
		if (num <= 0) {
			findViewById(id).setVisibility(View.INVISIBLE);
		} else {
			switch (action) {
			case 1:
				((ImageView) findViewById(idImage))
						.setImageResource(R.drawable.chaosu_score);
				break;
			case 2:
				((ImageView) findViewById(idImage))
						.setImageResource(R.drawable.pilaojiashi_score);
				break;
			case 3:
				((ImageView) findViewById(idImage))
						.setImageResource(R.drawable.jizhuanwan_score);
				break;
			case 4:
				((ImageView) findViewById(idImage))
						.setImageResource(R.drawable.jijiasu_score);
				break;
			case 5:
				((ImageView) findViewById(idImage))
						.setImageResource(R.drawable.jijiansu_score);
				break;
			default:
				break;
			}
			findViewById(id).setVisibility(View.VISIBLE);
			((TextView) findViewById(id)).setGravity(Gravity.CENTER);
			if (num > 0 && num <= 9) {
				((TextView) findViewById(id)).setTextSize(12);
				((TextView) findViewById(id)).setText(num + "");
			} else if (num > 9 && num <= 99) {
				((TextView) findViewById(id)).setTextSize(11.4f);
				((TextView) findViewById(id)).setText(num + "");
			} else if (num > 99 && num <= 999) {
				((TextView) findViewById(id)).setTextSize(8);
				((TextView) findViewById(id)).setText(num + "");
			} else if (num > 999) {
				((TextView) findViewById(id)).setTextSize(6.6f);
				((TextView) findViewById(id)).setText("999+");
			}
		}
	}

	private void initMap() {
		
		// Last known car position, if stored
		SharedPreferences sp = getSharedPreferences("carLocation", MODE_PRIVATE);
		String lat = sp.getString("carLocatoin_lat", "");
		String lon = sp.getString("carLocatoin_lon", "");
		// Both strings must be non-empty; a malformed stored value makes parseDouble throw.
		if(!(TextUtils.isEmpty(lat)||TextUtils.isEmpty(lon))){
			carlat = Double.parseDouble(lat);
			carlon = Double.parseDouble(lon);
		}
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMap_detial);
		// getMap can return null; then the async callback is not requested, markers are skipped
		// and only counts are kept.
		map = mapFragment.getMap();
		if (map != null) {
			map.setMyLocationEnabled(false);
			mapFragment.getMapAsync(this);
		}
		MyLog.i("init map:" + carlat + "|" + carlon);
		latLngs = new ArrayList<LatLng>();
	}

	@Override
	public void OnReceivedMileageAndFuelDay(int totalPackage, int nowPackage,
			MileageFuelForDayData[] data) {
		MyLog.i("接收到信息");
		// isDeal is set before the timeout check, so a timeout that has not run yet will do
		// nothing afterwards.
		isDeal = true;
		if (isTimeOut)
			return;
		Log4Trace.d("totalPackage:" + totalPackage);
		Log4Trace.d("nowPackage:" + nowPackage);
		Log4Trace.d("MileageFuelForDayData.length:" + data.length);

		for (int i = 0; i < data.length; i++) {
			MileageFuelForDayData dat = data[i];

			
			if(wholeDayMode==1){
				if (i == 0) {
					dat.getTime();
				}
				if (i == data.length - 1) {
					dat.getTime();
				}
			}

			 LatLng latLng = new LatLng(dat.getLatitude(),
			 dat.getLongitude());

			// Every point goes on the route, whether or not it carries an event flag.
			latLngs.add(latLng);
			// Flags 1, 2, 3, 6 and -96 add a marker with the point time as snippet and raise their
			// count; other flags only extend the route. Counts grow even when there is no map.
			switch (dat.getDboFlag()) {
			case 1: // 急减速
				if (map != null) {
					map.addMarker(new MarkerOptions().icon(descPic)
							.position(latLng).title("Harsh Deceleration").snippet(dat.getTime()+""));
				}
				actions[0]++;
				break;
			case 2: // 急加速
				if (map != null) {
					map.addMarker(new MarkerOptions().icon(ascPic)
							.position(latLng).title("Harsh Acceleration").snippet(dat.getTime()+""));
				}
				actions[1]++;
				break;
			case 3: // 急转弯
				actions[2]++;
				if (map != null) {
				map.addMarker(new MarkerOptions().icon(cornerPic).position(latLng).title("Sharp Turning").snippet(dat.getTime()+""));
				}
				break;
			case 6: // 车辆超速
				actions[3]++;
				if (map != null) {
					map.addMarker(new MarkerOptions().icon(overSpeed).position(latLng).title("Overspeed").snippet(dat.getTime()+""));
				}
				break;
			case -96: // 车辆疲劳驾驶
				actions[4]++;
				if (map != null) {
					map.addMarker(new MarkerOptions().icon(fatiguePic)
							.position(latLng).title("Fatigue Driving").snippet(dat.getTime()+""));
				}
				break;
			default:
				break;
			}
		}

		// Refreshes the count badges after every package, using the totals so far.
		showInfo(actions);

		// The route needs the final package and at least two points.
		if (nowPackage == totalPackage && latLngs.size() > 1) {
			Log4Trace.d("latLngs.size():" + latLngs.size());
			// 开始绘制线和动画

			 if(map != null){
			// Centres on the first received point at zoom 15.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					  latLngs.get(0), 15f));
			 }
			
			 PolylineOptions polls = new PolylineOptions();
			for (LatLng latLng : latLngs) {
				polls.add(latLng);
			}
			
			if(map != null){
				map.addPolyline(polls.color(Color.parseColor("#32b67a"))
						   .width(19));
			}
			
			// Start and end markers use the record's stored endpoints and addresses, not the first
			// and last received points.
			if(wholeDayMode==0){
				if(map!=null){
					map.addMarker(new MarkerOptions().icon(startPic).position(new LatLng(driveRecord.fromLatitude,driveRecord.fromLongitude))
							.title(driveRecord.formAddress).snippet(TimeTool.parseToLocal(driveRecord.startTime)));
					map.addMarker(new MarkerOptions().icon(endPic).position(new LatLng(driveRecord.toLatitude,driveRecord.toLongitude))
							.title(driveRecord.toAddress).snippet(TimeTool.parseToLocal(driveRecord.endTime)));
				}
			}
		}
		// The dialog closes on the last package even when too few points came for a route.
		if (nowPackage == totalPackage)
			hideProgressDialog();
	}

	/**
	 * Maps each count in actions to its badge view and icon code.
	 */
	private void showInfo(int[] actions) {
		showInfo(R.id.descSpeed, R.id.iv_descSpeed, actions[0], 5);
		showInfo(R.id.ascSpeed, R.id.iv_ascSpeed, actions[1], 4);
		showInfo(R.id.changeRoad, R.id.iv_changeRoad, actions[2], 3);
		showInfo(R.id.overSpeed, R.id.iv_overSpeed, actions[3], 1);
		showInfo(R.id.fatigueDrive, R.id.iv_fatigueDrive, actions[4], 2);
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending timeout and dismisses the dialog.
		hideProgressDialog();
		if (map != null) {
			map.setMyLocationEnabled(false);
			map.clear();
			// Dropping the reference makes later null checks skip map calls.
			map = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// The location client is connected only while resumed and disconnected in onPause; its
		// callbacks do nothing.
		mGoogleApiClient.connect();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		mGoogleApiClient.disconnect();
		super.onPause();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
	}
	
	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false keeps the map's default marker handling.
		return false;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
        MyLog.i("谷歌地图 ready");
        // Acts on the map field set in initMap rather than on the googleMap argument.
        if (map != null) {
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    // Because getInfoWindow returns a complete view, the map uses it as the whole
                    // window and does not call getInfoContents; it shows the marker title and its
                    // time snippet.
                    View v = getLayoutInflater().inflate(R.layout.hai_infowindow,null);
                    TextView title = (TextView) v.findViewById(R.id.title);
                    title.setText(marker.getTitle());
                    TextView time = (TextView) v.findViewById(R.id.time);
                    time.setText(marker.getSnippet());
                    return v;
                }

                @Override
                public View getInfoContents(Marker arg0) {
                    return null;
                }
            });
        }
	}
}
