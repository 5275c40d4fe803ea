/*
 * Home screen that starts the background service, asks the connection director for device status
 * and for this month's daily driving scores, and turns the replies into a device hint and an
 * animated score arc. Requests go out from initView through IProtocolHelper with this activity as
 * the receiver, and replies come back through OnReceivedDeviceStatus and
 * OnReceivedMileageAndFuelMonth. setGrade runs a Timer thread that posts tick messages to a
 * Handler, and the Handler updates the views on its own looper's thread. A receiver registered in
 * initView and unregistered in onDestroy swaps the notification icon on "msgFilter" broadcasts,
 * and the tabs open other screens.
 */
package com.rallerex.module.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.renvarel.activity.CarActivity;
import com.renvarel.activity.CarStatusActivity;
import com.renvarel.activity.DriveRecordsActivity;
import com.renvarel.activity.FuelActivity;
import com.renvarel.ui.ArcProgressbar;
import com.renvarel.util.Utils;
import com.rallerex.module.SApplication;
import com.rallerex.module.constant.Constant;
import com.rallerex.module.utli.Util;

import cw.cex.data.IFaultCodeReceiver;
import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IDeviceStatusReceiver;
import cw.cex.data.receiver.IMileageAndFuelMonthReceiver;
import cw.cex.data.receiver.IPreferenceReceiver;
import cw.cex.data.util.UpdateChecker;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.CEXService;
import cw.cex.logical.TransferableData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class homeIndexActivity extends BaseActivity implements
		View.OnClickListener, IMileageAndFuelMonthReceiver,
		IFaultCodeReceiver, UpdateChecker.IUpdateCheckerListener, IDeviceStatusReceiver,IPreferenceReceiver{

	private SApplication app;
	private TextView tv_fuelComsume;
	private TextView tv_vehicleCondition;
	private TextView tv_trip_record;
	private TextView hintText;
	private TextView tv_monitor;
	private TextView tv_location;
	private TextView tv_notification;
	private ArcProgressbar arcProgressbar;
	private TextView tv_grade;
	/**
	 * Rounded monthly average computed in OnReceivedMileageAndFuelMonth and then passed to
	 * setGrade.
	 */
	private int pinfen = 0;
	/**
	 * The timer thread increments this and the Handler reads it, so both share it; it holds 3.6
	 * times the shown score, so 360 means a score of 100.
	 */
	int mProgress = 0;// 圆弧的进度

	private String onlineMsg;

	/**
	 * Cleared by showSystemMsg while its hint is shown and set again after its five second pause.
	 */
	private boolean requestCatStatus = true;

	/**
	 * The six tab views that setSelecter toggles, with at most one of them selected.
	 */
	int buttonIds[] = new int[] { R.id.tv_trip_record,
			R.id.tv_vehicle_condition, R.id.tv_oil_consume, R.id.tv_location,
			R.id.tv_monitor, R.id.tv_notification };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_index);
		
		// Starts CEXService before initView sends its requests through CEXContext.
		Intent intents = new Intent(this,CEXService.class);
		startService(intents);
			 	
		// initView must run first because initListener attaches listeners to the views it finds;
		// in the other order those fields would still be null.
		initView();
		initListener();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		SApplication application = (SApplication) getApplication();
		// Turns on advertising ID collection for the app tracker each time the screen starts.
		application.getTracker(SApplication.TrackerName.APP_TRACKER).enableAdvertisingIdCollection(true);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void changHeight(){
		LinearLayout ll = (LinearLayout)findViewById(R.id.lay2);
		ViewGroup.LayoutParams lp1 = ll.getLayoutParams();
		// Converts 240 through Util.px2dip and uses the result as the new height of lay2.
		lp1.height =  Util.px2dip(this, 240.0F);
		ll.setLayoutParams(lp1);
	}
	 		
	/**
	 * 
	 *@描述：设备状态
	 */
	private void getDeviceStatus(){
		// The reply comes back through OnReceivedDeviceStatus because this activity is passed as
		// the receiver.
		IProtocolHelper p = (IProtocolHelper) CEXContext.getConnectionDirector();
		p.requestServerDeviceStatus(this);
	}

	/**
	 * 
	 *@描述：请求当月每天的里程油耗数据
	 */
	public void getFuelDataDay() {

		// Without a network it shows a toast and sends no request, so the score stays at its
		// initial display.
		if (!Util.checkNet(homeIndexActivity.this)) {
			Util.toastInfo(homeIndexActivity.this,
					getString(R.string.not_network));
		} else {
			// The dialog shown here is hidden again in OnReceivedMileageAndFuelMonth when the data
			// arrives.
			resetTimeOutStatus();
			showProcessDialog();
			checkNetTimeOut();

			IProtocolHelper p = (IProtocolHelper) CEXContext
					.getConnectionDirector();

			// 得到当前的日期
			Calendar c = Calendar.getInstance();
			// 得到当前的年
			int year = c.get(Calendar.YEAR);
			// 得到当前的月(实际的月需要加1)
			int month = c.get(Calendar.MONTH) + 1;
			String ym = "";
			// Pads single-digit months, so month 3 gives "-03" and month 11 stays "-11".
			if (String.valueOf(month).length() < 2) {
				ym = year + "-" + "0" + month;
			} else {
				ym = year + "-" + month;
			}
			// 通过当前月份，得到对应月份的最后一天
			int maxDay = Utils.getMaxDayOfMonth(year, month);

			// 当前月第一天
			String rang1 = ym + "-01";
			// 当前月最后一天
			String rang2 = ym + "-" + maxDay;
			// Requests the whole current month, for example "-01" to "-30" for a 30-day month.
			p.requestServerMileageFuelDataDay(this, rang1, rang2, 0);
		}
	}

	private MyReceiver receiver;
	/**
	 * 
	 *@描述：动态注册一个广播接收器
	 */
	private void  startBroadcastReceiver(){
		// Kept in a field so onDestroy can unregister the same instance; the action matches the
		// one sendBroadCast uses.
		receiver=new MyReceiver();
		IntentFilter filter=new IntentFilter("msgFilter");
		registerReceiver(receiver, filter);
	}

	public void sendBroadCast() {
		//发送消息广播，让homeactivity显示新消息的icon
		Intent intent=new Intent() .setAction("msgFilter") . putExtra("msgType", Constant.MSG_UNREAD);
		// Sends MSG_UNREAD, which MyReceiver turns into the second notification icon.
		sendBroadcast(intent);
	}

	private void text() {
		java.util.Timer timer = new java.util.Timer();
		// After 1.5 seconds it runs setGrade(100) on the UI thread through runOnUiThread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {      // UI thread
					@Override
					public void run() {
						setGrade(100);
					}
				});
			}
		}, 1500);
	}



	public void initView() {
		super.initView();
		app = SApplication.getInstance();
		tv_fuelComsume = (TextView) findViewById(R.id.tv_oil_consume);
		hintText = (TextView) findViewById(R.id.hintText);
		tv_vehicleCondition = (TextView) findViewById(R.id.tv_vehicle_condition);
		tv_trip_record = (TextView) findViewById(R.id.tv_trip_record);
		tv_monitor = (TextView) findViewById(R.id.tv_monitor);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_notification = (TextView) findViewById(R.id.tv_notification);
		arcProgressbar = (ArcProgressbar) findViewById(R.id.progress_circle);
		tv_grade = (TextView) findViewById(R.id.grade);



		// Fuel data is requested first, then device status; both replies arrive later through the
		// callbacks.
		disPlayLeft();
		getFuelDataDay();// 获取驾驶评分
	
		getDeviceStatus();//获取状态

		
		// Registered here and unregistered in onDestroy, so the two calls come in pairs once per
		// activity instance.
		startBroadcastReceiver();
		setTitle(getString(R.string.app_name));
		setRight(R.drawable.set_img);
		setRightListener(this);
	}


	
	
	
	public void initListener() {
		super.initListener();
		tv_fuelComsume.setOnClickListener(this);
		tv_vehicleCondition.setOnClickListener(this);
		tv_trip_record.setOnClickListener(this);
		tv_monitor.setOnClickListener(this);
		tv_location.setOnClickListener(this);
		tv_notification.setOnClickListener(this);
		button_right.setOnClickListener(this);
		arcProgressbar.setOnClickListener(this);
		setRightListener(this);
		
	}

	/**
	 * These callbacks have no body, so preference replies, update results and fault codes are
	 * ignored on this screen.
	 */
	@Override  
	public void OnReceivedPreference(TransferableData data) {
		
	}

	@Override
	public void onUpdateCheckResult(boolean needUpdate, UpdateChecker.AppVersionInfo verInfo) {
		
	}
	
	@Override
	public void OnReceiverFaultCode(TransferableData data) {
		
	}

	/**
	 * @param grade
	 */
	private void setGrade2(int grade) {
		// Same animation as setGrade, but its colour bands start above 51 and 76, a full 100
		// enlarges the text to 35, and the finish cancels only the task, not the Timer.
		mProgress = 1;// 每次开始都是从1开始的
		arcProgressbar.reset();

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Dividing by 3.6 turns arc units back into a score, for example 180 gives 50.
				if (0 < mProgress / 3.6 && mProgress / 3.6 <= 50) {
					arcProgressbar.setmArcColor(Color.parseColor("#ff0000"));
					tv_grade.setTextColor(Color.parseColor("#ff0000"));
				} else if (51 < mProgress / 3.6 && mProgress / 3.6 <= 75) {
					arcProgressbar.setmArcColor(Color.parseColor("#f39700"));
					tv_grade.setTextColor(Color.parseColor("#f39700"));
				} else if (76 < mProgress / 3.6 && mProgress / 3.6 <= 100) {
					arcProgressbar.setmArcColor(Color.parseColor("#42ae7c"));
					tv_grade.setTextColor(Color.parseColor("#42ae7c"));
					if (mProgress / 3.6 == 100) {
						tv_grade.setTextSize(35f);
					}
				}

					if (msg.what == 4643) {
						arcProgressbar.setProgress(mProgress*1);
						tv_grade.setText("" + ((int) (mProgress / 3.6)));
					} else {
						if (msg.what == 4644) {
							tv_grade.setText("" + grade);
						}
					}
				}
		};

		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Message msg = new Message();
				if (mProgress < (int) (3.6F * grade)) {
					msg.what = 4643;
					mProgress++;
				} else {
					msg.what = 4644;
					this.cancel();
				}
				handler.sendMessage(msg);
			}
		}, 0, 5);
	}

	
	/**
	 * Animates the arc from 1 up to 3.6 times grade in one-unit steps, recolouring it by band as
	 * it climbs.
	 */
	private void setGrade(int grade) {
		mProgress = 1;// 每次开始都是从1开始的
		arcProgressbar.reset();

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// The band is chosen from the current mProgress, not the final grade, so the
				// colour changes during the climb; for example 200 / 3.6 ≈ 55.6 is orange.
				if (0 < mProgress / 3.6 && mProgress / 3.6 <= 50) {
					arcProgressbar.setmArcColor(Color.parseColor("#ff0000"));
					tv_grade.setTextColor(Color.parseColor("#ff0000"));
				} else if (50 < mProgress / 3.6 && mProgress / 3.6 <= 75) {
					arcProgressbar.setmArcColor(Color.parseColor("#f39700"));
					tv_grade.setTextColor(Color.parseColor("#f39700"));
				} else if (75 < mProgress / 3.6 && mProgress / 3.6 <= 100) {
					arcProgressbar.setmArcColor(Color.parseColor("#42ae7c"));
					tv_grade.setTextColor(Color.parseColor("#42ae7c"));
				}

				// 4643 marks a tick that advanced the arc; 4644 marks the finish, which shows
				// grade itself instead of the truncated derived value.
				if (msg.what == 4643) {
					arcProgressbar.setProgress(mProgress*1);
					// The cast truncates, so mProgress 289 shows 80.
					tv_grade.setText("" + ((int) (mProgress / 3.6)));
				} else {
					if (msg.what == 4644) {
						tv_grade.setText("" + grade);
					}
				}
			}
		};

		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Message msg = new Message();
				// Each 5 ms tick advances mProgress by one until it reaches (int)(3.6 * grade), so
				// a grade of 100 maps to 360. For example, grade 80 gives 288 ticks, about 1.44 s.
				// Once the target is reached the task posts 4644 and cancels its timer.
				if (mProgress < (int) (3.6F * grade)) {
					msg.what = 4643;
					mProgress++;
				} else {
					msg.what = 4644;
					// Cancels the whole Timer, which also ends its thread, not only this task.
					timer.cancel();
				}
				handler.sendMessage(msg);
			}
		}, 0, 5);
	}

	@Override
	public void OnReceivedDeviceStatus(KeyValuePair[] kvps) {
		// Only pairs with key 3 are handled; bit 8 of the state byte means connected and bit 4
		// means asleep.
		for (int i = 0; i < kvps.length; i++) {
			KeyValuePair kvp = kvps[i];
			switch (kvp.getKey((short) 1)) {// 根据操作指令
				case 3:// 参数模块操作
					byte devState = kvp.getValue((byte) 0);// 设备状态
					boolean devConnStatus = ((devState & 8) == 8);// 连接状态
					boolean sleepStatus = ((devState & 4) == 4);// 休眠状态
					if (sleepStatus) {
						Log.i("getDeviceStatus off", "DeviceStatus off");
						onlineMsg = "Please install device in your car to obtain vehcile data";
						hintText.setText(onlineMsg);
						hintText.setVisibility(View.VISIBLE);
					}
					// The connection check runs last and so decides the hint: 12 (sleep and
					// connected) hides it, while 4 shows it.
					if (devConnStatus) {
						Log.i("getDeviceStatus on", "DeviceStatus on");
						hintText.setVisibility(View.INVISIBLE);
					} else {
						onlineMsg = "Please install device in your car to obtain vehcile data";
						hintText.setText(onlineMsg);
						hintText.setVisibility(View.VISIBLE);
					}

					break;


				default:
					break;
			}
		}

	}

	// 实现接口函数，接收服务器返回的数据
	@Override
	public void OnReceivedMileageAndFuelMonth(TransferableData data) {

		// Hides the dialog shown by getFuelDataDay.
		hideProgressDialog();
		KeyValuePair[] variableKVP = data.getVariableKVPs();
		for (int j = 0; j < variableKVP.length; j++) {
			KeyValuePair kvp = variableKVP[j];
			switch (kvp.getKey(1)) {
			case 3:
				// Scores are indexed by day of the month, so index 0 is skipped and the loop stops
				// at today's day.
				byte[] dayScores = kvp.getValue(new byte[0]);
				
				float sum = 0;
				int count = 0;
				for (int i = 1; i <= GetDay(new Date()); i++) {//遍历一个月每天的驾驶评分，计算总分、比数，求平均值，取整。
					// Negative entries are set to 0 and left out of both sum and count, so scores
					// 80, -1 and 90 give 170 / 2 = 85.
					if(dayScores[i]<0){
						dayScores[i]=0;
					}else{
						sum += dayScores[i];
						count++;
					}
				Log.e("count", ""+count);
					Log.e("驾驶评分sum", ""+sum);
				}
				float average = sum / count; 
				Log.e("temp", ""+average);
				// Math.round rounds half up, so an average of 84.5 becomes 85.
				pinfen =Math.round(average);
				setGrade(pinfen);

				break;
				
			default:
				break;
			}

		}
	}
	
	/**
	 * Formats the day with "dd" and parses it, so the ninth gives "09" and then 9.
	 */
	public int GetDay(Date date)

	{

	SimpleDateFormat sdf = new SimpleDateFormat("dd",Locale.getDefault());

	String dayStr = sdf.format(date);

	return Integer.parseInt(dayStr);

	}


	/**
	 * percent progress
	 */
	@Override
	public void OnReceivedMileageAndFuelMonthPer(int progressValue) {

	}

	/**
	 * 底部选中状态
	 *
	 * @param id
	 */
	public void setSelecter(int id) {
		// Selects the view whose id matches and clears the others; an id outside the list clears
		// all of them.
		for (int tid : buttonIds) {
			if (tid == id) {
				findViewById(tid).setSelected(true);
			} else {
				findViewById(tid).setSelected(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab starts its own screen; the arc opens the grade screen.
		switch (v.getId()) {
			case R.id.right_view_2:
				// button_right
				startActivity(new Intent(getApplicationContext(), SettingActivity.class));
				break;

			case R.id.tv_trip_record:
				startActivity(new Intent(getApplicationContext(),
						DriveRecordsActivity.class));
				break;
			case R.id.tv_vehicle_condition:
				startActivity(new Intent(getApplicationContext(),
						CarStatusActivity.class));
				break;
			case R.id.tv_oil_consume:
				startActivity(new Intent(getApplicationContext(),
						FuelActivity.class));
				break;
			case R.id.tv_location:
				 startActivity(new Intent(this, CarActivity.class));
				break;
			case R.id.tv_monitor:
				startActivity(new Intent(getApplicationContext(),
						MonitoringIndexActivity.class));
				break;
				case R.id.tv_notification:
					// Puts the normal icon back before opening the message screen, undoing the
					// unread icon set by MyReceiver.
					tv_notification.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_home_notification, 0, 0);
				startActivity(new Intent(getApplicationContext(),
						MessageControlActivity.class));
				break;
			case R.id.progress_circle:
				startActivity(new Intent(getApplicationContext(),
						DriveGradeActivity.class));
				break;

		}
	}

	/**
	 * 退出应用程序
	 */
	private long exitTime = 0;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// exitTime starts at 0, so the first press always shows the toast; a second press
			// within 2000 ms calls removeAllActivity.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "Click again\u00a0to\u00a0exit",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				app.removeAllActivity();
			}
			// Returning true consumes the back press, so the default finish never runs for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in startBroadcastReceiver.
		unregisterReceiver(receiver);
	}

	/**
	 * Inner receiver that reads msgType from the intent and sets the notification tab's top
	 * drawable.
	 */
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//更改小喇叭的图案
				Log.i("接受到广播","接受广播");
				// When msgType is absent it defaults to MSG_READ, so any value other than MSG_UNREAD
				// shows the normal icon.
				if(Constant.MSG_UNREAD==intent.getIntExtra("msgType", Constant.MSG_READ)){
					tv_notification.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_home_notification2, 0, 0);
				}else {
					tv_notification.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_home_notification, 0, 0);


				}



			}

			/**
			 * Shows content in the hint and clears requestCatStatus; Thread.sleep then blocks the
			 * calling thread for five seconds before the flag is set again.
			 */
			private void showSystemMsg(String content) {
				requestCatStatus = false;
				hintText.setText(content);
				hintText.setVisibility(View.VISIBLE);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				requestCatStatus = true;

			}

		}
	}
