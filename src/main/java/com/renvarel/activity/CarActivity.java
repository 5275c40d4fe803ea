/*
 * Shows a vehicle's last reported position on a Google map. On creation it restores the last saved
 * car coordinates (or a fixed default), sets up the map and asks the server for the car's
 * coordinate, showing a wait dialog and arming a 30-second timeout. The reply arrives through
 * OnReceivedAppCarCoordinate, which picks the marker icon from the engine-state pair, reads fix
 * state, position and time from the fixed pairs, then fills in the address text and places the
 * marker. The flags isDeal and isTimeOut decide whether the reply or the timeout wins; whichever
 * comes second does nothing.
 */
package com.renvarel.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.telenor.R;
import com.renvarel.util.Log4Trace;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rallerex.module.SApplication;
import com.rallerex.module.dialog.MapDialog;
import com.rallerex.module.dialog.WaitDialog;
import com.rallerex.module.utli.MyLog;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IAppCarCoordinateReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;
import cw.cex.ui.util.TimeTool;

import java.util.List;

/**
 * 汽车定位
 * 
 */
public class CarActivity extends FragmentActivity implements
        IAppCarCoordinateReceiver,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener {
    SApplication app;

    protected MapView mapView;
    protected ImageView roadView;
    /**
     * Icon for the next car marker; the engine-state pair swaps it between the stopped and driving
     * images before carLocation uses it.
     */
    protected BitmapDescriptor mCurrentMarker;
    protected GoogleMap map;
    protected TextView refreshView;
    protected RelativeLayout carInfoLayout;
    protected TextView time_txt,// 时间
            location_txt;// 定位具体

    /** 车位置信息 */
    protected double car_latitude, car_longitude;
    /**
     * Raw time string from fixed pair 6, converted to local time for display.
     */
    protected String car_time;

    /**
     * Fallback camera target: the saved coordinates read in init, or defaultLatLng. Later replies
     * do not update it, so it stays the position known when the screen opened.
     */
    protected LatLng pLatLng; // 车有定位位置
    private UiSettings mUiSettings;
    private LatLng defaultLatLng = new LatLng(33.0667, 73.1333);
    protected int mapType = GoogleMap.MAP_TYPE_NORMAL;// 地图类型
    protected boolean isTraffic = false;// 是否开启路况
    /**
     * Whether the car has a position fix, taken from fixed pair 0 of each reply; starts true so
     * the first reply's engine state is shown.
     */
    private boolean locState = true;// 定位状态
    private GoogleApiClient mGoogleApiClient;
    protected WaitDialog mProgressDialog;
    private LinearLayout mLlMap;// 右上角地图按钮
    protected Marker marker;// 定位的标记
    /**
     * isDeal is set as soon as a reply arrives, and isTimeOut when the timer fires first;
     * resetTimeOutStatus clears both for each new request.
     */
    protected boolean isDeal = false, isTimeOut = false;
    /**
     * Holds the last good car coordinates as strings so init can restore them on the next launch.
     */
    SharedPreferences carLocationSp;
    private MapDialog mapDialog;// 地图窗口
    private Animation showAnimation, offAnimation;
    Handler handler;
    /**
     * Runs 30 s after a request. It acts only if no reply has been handled (isDeal still false):
     * it marks the request timed out (a later reply is dropped), hides the dialog, shows the
     * timeout toast and centres on the last known position at zoom 15.
     */
    Runnable timeOutRunable = new Runnable() {

        @Override
        public void run() {
            if (!isDeal) {
                isTimeOut = true;
                hideProgressDialog();
                showTimeOutError();
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        pLatLng, 15));
            }
        }
    };
    private View locationBtn, compassBtn;

    /**
     * Order matters: init sets pLatLng and the handler before initMap centres on that position and
     * requestData posts the timeout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.renvarel_car_layout);
        init();
        initMap();
        initAnimation();
        requestData();
        setTitle();
        SApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initAnimation() {
        // 从自身上方（自身高度的1倍距离）移动回原来的位置
        showAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        showAnimation.setDuration(500);
        // Fill-after keeps the view where the animation ends instead of snapping back to its
        // start.
        showAnimation.setFillAfter(true);
        // 从自身位置往Y轴负方向移动动画 ，数值1 表示动画执行完毕后View相对于原来的位置向负方向移动了View自身高度的1倍距离。
        offAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1);
        offAnimation.setDuration(500);
        offAnimation.setFillAfter(true);
    }

    /**
     * Builds the location client (connected in onResume), restores the saved car position and
     * wires the refresh, map-type and back buttons.
     */
    private void init() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        handler = new Handler();
        carLocationSp = getSharedPreferences("carLocation", Activity.MODE_PRIVATE);
        // Both keys must be non-empty, otherwise the default is used. The strings come from
        // carLocation's car_latitude + "", so "33.5" parses back to 33.5.
        if (!TextUtils.isEmpty(carLocationSp.getString("carLocatoin_lat", "")) &&
                !TextUtils.isEmpty(carLocationSp.getString("carLocatoin_lon", ""))) {
            double plat = Double.parseDouble(carLocationSp.getString("carLocatoin_lat", ""));
            double plon = Double.parseDouble(carLocationSp.getString("carLocatoin_lon", ""));
            pLatLng = new LatLng(plat, plon);
        } else {
            pLatLng = defaultLatLng;
        }
        Log.i("init loc", pLatLng.toString());
        refreshView = (TextView) findViewById(R.id.refresh_btn);
        refreshView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap sends a new request and restarts the 30 s timeout.
                requestData();
            }
        });
        carInfoLayout = (RelativeLayout) findViewById(R.id.car_info_layout);
        time_txt = (TextView) findViewById(R.id.time_txt);
        location_txt = (TextView) findViewById(R.id.location_txt);
        mapDialog = new MapDialog(CarActivity.this);
        mLlMap = (LinearLayout) findViewById(R.id.top_right_linear);
        mLlMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mapDialog.showPopupWindow(mLlMap);
            }
        });
        findViewById(R.id.title_Left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Uses both the async callback and the synchronous getMap; the settings below apply only when
     * getMap returns a map right away, while onMapReady always stores the map it gets.
     */
    private void initMap() {
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.googleMap);
        mapFragment.getMapAsync(this);
        // The views with these ids are looked up in the fragment's view and, when found,
        // repositioned by changeMylocationBtnPosition.
        locationBtn = mapFragment.getView().findViewById(0x2);
        map = mapFragment.getMap();
        if (map != null) {
            mUiSettings = map.getUiSettings();// 初始化UISettings
            map.setMapType(mapType);// 地图类型
            mUiSettings.setCompassEnabled(true);// 设置是否显示指南针
            mUiSettings.setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
            compassBtn = mapFragment.getView().findViewById(0x01);
            // 手动设置定位位置
            changeMylocationBtnPosition();
            // Default icon until the first reply reports the engine state.
            mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.vehicle_stop);
            // 初始化地图显示
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(pLatLng, 5));
        }
    }

    /**
     * * 调整定位按钮和指南针的位置
     */
    private void changeMylocationBtnPosition() {// 右
        // addRule with 0 removes a rule, so the left and top anchors are cleared before the
        // bottom-right placement takes effect. The 15 dp margin becomes 30 px on a screen with
        // density 2. Views not inside a RelativeLayout are left as they are.
        if (locationBtn != null &&
                locationBtn.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) locationBtn.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
            locationBtn.setLayoutParams(params);
        }
        // Same approach for the second view: top-right, with a 40 dp margin on left, top and
        // bottom (80 px at density 2) and none on the right.
        if (compassBtn != null &&
                compassBtn.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) compassBtn.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            params.setMargins(margin, margin, 0, margin);
            compassBtn.setLayoutParams(params);
        }
    }

    // 请求数据
    private void requestData() {
        // The reply goes to OnReceivedAppCarCoordinate because this activity is passed as the
        // receiver.
        IProtocolHelper iProtocolHelper =
                (IProtocolHelper) CEXContext.getConnectionDirector();
        iProtocolHelper.requestServerCarCoordinate(this);
        resetTimeOutStatus();
        showProcessDialog();
        // Removing before posting keeps at most one pending timeout, so repeated refreshes restart
        // the 30 000 ms wait instead of stacking timers.
        if (timeOutRunable != null) {
            handler.removeCallbacks(timeOutRunable);
        }
        handler.postDelayed(timeOutRunable, 30000);
    }

    @Override
    protected void onPause() {
        // The location client stays connected only while the activity is in the foreground;
        // showMyLocation checks isConnected for this reason.
        mGoogleApiClient.disconnect();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mGoogleApiClient.connect();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timeout first stops the runnable from using the map after it is cleared
        // and nulled below.
        removeTimeOut();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (map != null) {
            map.setMyLocationEnabled(false);
            map.clear();
            map = null;
        }
        super.onDestroy();
        SApplication.getInstance().removeActivity(this);
    }

    @Override
    public void OnReceivedAppCarCoordinate(TransferableData data) {
        // Set before anything else so a timeout runnable that runs later does nothing.
        isDeal = true;
        // A reply after the timeout has fired is ignored; the user has to refresh to get a new
        // one.
        if (!isTimeOut) {
            if (timeOutRunable != null) {
                handler.removeCallbacks(timeOutRunable);
            }
            try {
                hideProgressDialog();
                Log4Trace.d("data.getFixedKVPs().length:" + data.getFixedKVPs().length);
                Log4Trace.d("data.getVariableKVPs().length:" + data.getVariableKVPs().length);
                // Only the first pair with key 1 is handled: other keys continue to the next pair,
                // and after key 1 the inner break leaves the switch and the outer break leaves the
                // loop.
                for (KeyValuePair keyValuePair : data.getVariableKVPs()) {
                    int key = keyValuePair.getKey(0);
                    Log4Trace.d("key:" + key);
                    switch (key) {
                        case 1:// 0x01
                            byte result = keyValuePair.getValue((byte) 0);
                            Log4Trace.d("车辆启动状态:" + result);
                            // This is the fix state from the previous reply, since this reply's
                            // fix state is read in the loop below.
                            if (locState) {
                                if (result == 0) {// 熄火
                                    carInfoLayout.setVisibility(View.VISIBLE);
                                    int height = carInfoLayout.getHeight();
                                    MyLog.i("heigth:" + height);
                                    // Pushes the map's top padding below the info panel plus 30 px
                                    // so the panel does not cover the marker or controls; a 120 px
                                    // panel gives 150 px.
                                    map.setPadding(0, height + 30, 0, 0);
                                    mCurrentMarker = BitmapDescriptorFactory
                                            .fromResource(R.drawable.vehicle_stop);
                                } else {// 启动
                                    map.setPadding(0, 0, 0, 0);
                                    carInfoLayout.setVisibility(View.INVISIBLE);
                                    mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.vehicle_drive);
                                }
                            }
                            break;
                        default:
                            continue;
                    }
                    break;
                }

                // Fixed pairs are identified by position, not key: index 0 fix state, 2 latitude,
                // 3 longitude, 6 time, 7 speed; index 1 and any others are skipped.
                for (int i = 0; i < data.getFixedKVPs().length; i++) {
                    KeyValuePair keyValuePair = data.getFixedKVPs()[i];
                    switch (i) {
                        case 0:// 定位状态
                            byte result = keyValuePair.getValue((byte) 0);
                            if (result == 0) {// 不能定位
                                locState = false;
                            } else {
                                locState = true;
                            }
                            continue;
                        case 1:// 0:默认状态 1:北纬/南纬 2:东经/西经
                            continue;
                        // Index 3 breaks out of the switch to the longitude assignment below it;
                        // every other case uses continue, so that assignment runs only for index
                        // 3.
                        case 3:// 经度
                            break;
                        case 2:// 纬度
                            car_latitude = keyValuePair.getValue(0.0);
                            Log4Trace.d("car_latitude:" + car_latitude);
                            continue;
                        case 6:// 时间
                            car_time = keyValuePair.getValue();
                            Log4Trace.d("time:" + car_time);
                            time_txt.setText(getString(R.string.head_time) + TimeTool.UTCToLocalTime(car_time));
                            continue;
                        case 7:// 速度
                            // Speed is only logged, not shown.
                            float speed = keyValuePair.getValue(0.0F);
                            Log4Trace.d("speed:" + speed);
                            continue;
                        default:
                            continue;
                    }
                    // 经度
                    car_longitude = keyValuePair.getValue(0.0);
                    Log4Trace.d("car_longitude:" + car_longitude);
                }
                // Address text first, then the marker; with no fix, setCarLocation leaves the text
                // as it was and carLocation falls back to pLatLng.
                setCarLocation();
                carLocation();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 定位、汽车位置
     */
    private void setCarLocation() {
        try {
            if (locState) {
                MyLog.i("is locState" + locState);
                Geocoder geoCoder = new Geocoder(getApplicationContext());
                List<Address> addresss =
                        geoCoder.getFromLocation(car_latitude, car_longitude, 5);
                if (addresss != null && addresss.size() >= 1) {
                    String addr1 = addresss.get(0).getAddressLine(1);
                    String addr2 = addresss.get(0).getAddressLine(2);
                    // Non-empty lines are joined with no separator; if both are empty or no
                    // address comes back, the text is cleared. Exceptions, such as geocoder I/O
                    // failures, are printed and leave the text unchanged.
                    if (TextUtils.isEmpty(addr1) == false &&
                            TextUtils.isEmpty(addr2) == false) {
                        location_txt.setText(getString(R.string.head_location) + addr1 + addr2);
                    } else if (TextUtils.isEmpty(addr1) == true &&
                            TextUtils.isEmpty(addr2) == false) {
                        location_txt.setText(getString(R.string.head_location) + addr2);
                    } else if (TextUtils.isEmpty(addr1) == false &&
                            TextUtils.isEmpty(addr2) == true) {
                        location_txt.setText(getString(R.string.head_location) + addr1);
                    } else {
                        location_txt.setText("");
                    }
                } else {
                    location_txt.setText("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 汽车位置定位
     */
    private void carLocation() {
        // Also called from the my-location button, so it redraws from the fields of the last
        // handled reply.
        if (locState) {
            if (marker != null) { // 先清掉定位
                marker.remove();
            }
            // 添加新的定位
            LatLng ll = new LatLng(car_latitude, car_longitude);
            MarkerOptions markerOptions =
                    new MarkerOptions().position(ll).icon(mCurrentMarker);
            marker = map.addMarker(markerOptions);// 添加标记
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));// 缩放
            // Saved so init can restore this position on the next launch; the doubles are stored
            // as text in two separate commits.
            carLocationSp.edit()
                    .putString("carLocatoin_lat", car_latitude + "")
                    .commit();
            carLocationSp.edit()
                    .putString("carLocatoin_lon", car_longitude + "")
                    .commit();
            Log.i("车辆正确定位到数据获取的位置",
                    "车辆正确定位到数据获取的位置");
        } else {
            Log.i("no dingwei", "o dingwei");
            // Without a fix the camera goes to pLatLng at zoom 15.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(pLatLng, 15));
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        MyLog.i("谷歌地图 ready");
        // The field takes the ready map too, for when getMap gave none in onCreate.
        this.map = map;
        map.setMyLocationEnabled(true);
        map.setOnMyLocationButtonClickListener(this);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        Log.i("onMyLocationButtonClick", "我的位置按钮 clicked");
        carLocation();
        return true;
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Does nothing while the client is disconnected; a null last location shows as "Location =
     * null".
     */
    public void showMyLocation(View view) {
        if (mGoogleApiClient.isConnected()) {
            String msg = "Location = " +
                    LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * hide progress dialog
     */
    protected void hideProgressDialog() {
        // Also cancels the pending timeout, so hiding the dialog after a reply stops the timer;
        // requestData posts a fresh one after showing the dialog.
        removeTimeOut();
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // Dismissed, since showProcessDialog replaces the object with a new one.
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    protected void showTimeOutError() {
        String msg = getString(R.string.request_timeout);
        showLongThoast(msg);
    }

    protected void removeTimeOut() {
        if (timeOutRunable != null) {
            handler.removeCallbacks(timeOutRunable);
        }
    }

    protected void showLongThoast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Reset time out status.
     */
    protected void resetTimeOutStatus() {
        // Clearing both lets the next reply be handled and the next timeout act.
        isTimeOut = false;
        isDeal = false;
    }

    /**
     * show progress dialog.
     */
    protected void showProcessDialog() {
        // Any dialog still showing is dismissed before a new WaitDialog is made, so only one is on
        // screen; back cancels it, touching outside does not.
        try {
            hideProgressDialog();// 先隐藏然后显示
            mProgressDialog = null;
            if (mProgressDialog == null) {
                mProgressDialog =
                        new WaitDialog(this, getResources().getString(R.string.loading));
            }
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the screen title text; called in onCreate after the layout is set.
     */
    public void setTitle() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.vehicle_loc));
    }
}
