/*
 * A settings screen that shows the login number, the device bind state, the unit choice and a
 * notification switch, and opens the other settings screens. onCreate builds views, listeners and
 * data, then asks the server for preferences. OnReceivedPreference stores those preferences and
 * derives the bind status, which onResume also reads to label the device row. That label text
 * decides whether the device row opens MyDeviceActivity or registration. Logging out goes through
 * a popup whose item calls exit, which tears down the connection and returns to the login screen.
 */
package com.rallerex.module.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.renvarel.activity.CarInfosActivity;
import com.rallerex.module.SApplication;
import com.rallerex.module.entity.Unit;
import com.rallerex.module.login.RegisterActivity;
import com.rallerex.module.service.AlarmService;
import com.rallerex.module.utli.Util;
import com.rallerex.module.view.ExitLoginPopup;

import cw.cex.data.IPreference;
import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IPreferenceReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.CreateConnectiondirector;
import cw.cex.logical.TransferableData;
import cw.cex.ui.MyLoginActivity;

import java.util.Stack;

public class SettingActivity extends BaseActivity implements View.OnClickListener,IPreferenceReceiver {
	
	/**
	 * Value of notify switch 256 read in initData. on_off writes the switch through conn and does
	 * not update this field.
	 */
	boolean alarmFlag;
	private SApplication app;
	
	/**
	 * Connection director of the current device. It is set in initData and used by on_off, so
	 * initData must run before the switch is tapped.
	 */
	IConnectionDirector conn;

	private ImageView imgDailyWarn;
	private ImageView imgVoiceWarn;
	/**
	 * Bind status read in onResume, where 1 means bound.
	 */
	int isBind;
	private RelativeLayout my_device;
	
	private ExitLoginPopup pop;
	private RelativeLayout rlAbout;
	private RelativeLayout rlFeedback;
	private RelativeLayout rlUpdatePwd;
	private RelativeLayout rl_vehicle_information;
	private TextView tvExitLogin;
	private TextView tvUserLoginNumber;
	private TextView tv_metrus;
	private TextView tv_my_device;
	
	
	private TextView tv_us;
	
	TextView userNameText;

	/**
	 * Listener for the logout popup. The popup is dismissed on any tap, and only the exit item
	 * logs out.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			pop.dismiss();
			switch (v.getId()) {
			case R.id.exit_login_pop:
				exit();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_setting);
		this.initView();
		this.initListener();
		// Runs after initView and initListener because it writes into the views that initView
		// looks up.
		initData();
		
		// The reply arrives at OnReceivedPreference and may relabel the device row.
		IProtocolHelper protocolHelper = (IProtocolHelper) CEXContext.getConnectionDirector(CEXContext.getCurrentCexNumber());
        protocolHelper.requestServerPreference(this);
        
		setTitle(getString(R.string.setting));

		// performClick goes through onClick, which both re-saves the unit and styles the two tabs,
		// so the screen opens showing the stored choice.
		if (app.getUnit().equals(Unit.US)) {
			tv_us.performClick();
		} else {
			tv_metrus.performClick();
		}
	}

	@Override
	public void initView() {
		super.initView();
		app = SApplication.getInstance();
		
		disPlayRight();
		setTitle(getString(R.string.setting));
		rlUpdatePwd = (RelativeLayout) findViewById(R.id.rl_update_pwd);
		rlAbout = (RelativeLayout) findViewById(R.id.rl_about);
		rlFeedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		tvExitLogin = (TextView) findViewById(R.id.tv_setting_exit_login);
		tvUserLoginNumber = (TextView) findViewById(R.id.tv_user_login_number);
		imgVoiceWarn = (ImageView) findViewById(R.id.img_drive_voice_warning);
		tv_metrus = (TextView) findViewById(R.id.tv_metruc_units);
		tv_us = (TextView) findViewById(R.id.tv_us_units);
		my_device = (RelativeLayout) findViewById(R.id.my_device_layout);
		tv_my_device = (TextView) findViewById(R.id.tv_my_device);
		my_device.setOnClickListener(this);
		rl_vehicle_information = (RelativeLayout) findViewById(R.id.rl_vehicle_information);
		userNameText = (TextView) findViewById(R.id.userName_text);
	}

	public void initData() {

		conn = CEXContext.getConnectionDirector(CEXContext.getCurrentCexNumber());

		// Only the off state is applied here; when the switch is on, the image is left as it is.
		// onResume calls this again, so returning to the screen re-reads the switch.
		alarmFlag = conn.getNotifyMsgSwitch(256);
		if (!alarmFlag) {
			imgVoiceWarn.setTag("0");
			imgVoiceWarn.setBackgroundResource(R.drawable.new_off_round_img);
		}

		String userName = CEXContext.getGlobalConfig().getDefaultDeviceUserName();
		tvUserLoginNumber.setText(userName);
	}

	@Override
	public void initListener() {
		super.initListener();
		tv_us.setOnClickListener(this);
		tv_metrus.setOnClickListener(this);
		button_right.setOnClickListener(this);
		imgVoiceWarn.setOnClickListener(this);
		rlUpdatePwd.setOnClickListener(this);
		rlAbout.setOnClickListener(this);
		rlFeedback.setOnClickListener(this);
		tvExitLogin.setOnClickListener(this);
		// The vehicle information row is checked for null before its listener is set.
		if (rl_vehicle_information != null) {
			rl_vehicle_information.setOnClickListener(this);
		}

	}

	/**
	 * Saves the metric unit in the application, highlights the left tab and dims the right one.
	 * usUnits does the mirror image.
	 */
	private void metrusUnits() {
		app.setUnit(Unit.METRUC);
		tv_us.setBackgroundResource(R.drawable.renvarel_fuel_right_nav_txt);
		tv_us.setTextColor(getResources().getColor(R.color.new_blue));
		tv_metrus.setBackgroundResource(R.drawable.renvarel_fuel_left_nav_press_txt);
		tv_metrus.setTextColor(getResources().getColor(R.color.fuel_txt_press_color));
	}

	private void usUnits() {
		app.setUnit(Unit.US);
		tv_metrus.setBackgroundResource(R.drawable.renvarel_fuel_left_nav_txt);
		tv_metrus.setTextColor(getResources().getColor(R.color.new_blue));
		tv_us.setBackgroundResource(R.drawable.renvarel_fuel_right_nav_press_txt);
		tv_us.setTextColor(getResources().getColor(R.color.fuel_txt_press_color));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_device_layout:
			// The choice rests on the displayed label, which onResume and OnReceivedPreference set
			// from the bind status. Bound opens the device screen; unbound opens registration
			// tagged with this screen's name.
			if (tv_my_device.getText().equals(getStr(R.string.tv_my_device))) {
				Intent i = new Intent(SettingActivity.this, MyDeviceActivity.class);
				startActivity(i);
			} else {
				Intent i = new Intent(SettingActivity.this, RegisterActivity.class);
				i.putExtra("activity", "SettingActivity");
				startActivity(i);
			}
			break;
		case R.id.rl_update_pwd:
			Intent udtPwdIntent = new Intent(SettingActivity.this, UpdatePwdActivity.class);
			startActivity(udtPwdIntent);
			break;
		case R.id.rl_vehicle_information:
			toCarInfosActivity();
			break;
		case R.id.img_drive_voice_warning:
			on_off(imgVoiceWarn, "warning");
			break;
		case R.id.tv_metruc_units:
			metrusUnits();
			break;
		case R.id.tv_us_units:
			usUnits();
			break;
		case R.id.rl_about:
			Intent aboutIntent = new Intent(SettingActivity.this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.rl_feedback:
			Intent feedbackIntent = new Intent(SettingActivity.this, FeedbackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.tv_setting_exit_login:
			// A new popup is created on each tap and shown at the bottom centre of the settings
			// root layout.
			pop = new ExitLoginPopup(SettingActivity.this, itemsOnClick);
			pop.showAtLocation((View) findViewById(R.id.ll_setting), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		}
	}

	/**
	 * The view's tag holds "1" for on and "0" for off, and any tag other than "1" is treated as
	 * off and switched on. Each toggle writes switch 256 through conn, and type "warning" adds a
	 * toast.
	 */
	public void on_off(View view, String type) {
		String tag = view.getTag().toString().trim();

		if (view.getId() == R.id.img_drive_voice_warning) {
			if (tag.equals("1")) {
				view.setBackgroundResource(R.drawable.new_off_round_img);
				view.setTag("0");
				conn.setNotifyMsgSwitch(256, false);
				if (type.equals("warning")) {
					Util.toastInfo(SettingActivity.this, getString(R.string.setting_start_monitor_close));
				}
			} else {
				view.setBackgroundResource(R.drawable.new_open_round_img);
				view.setTag("1");
				conn.setNotifyMsgSwitch(256, true);
				if (type.equals("warning")) {
					Util.toastInfo(SettingActivity.this, getString(R.string.setting_start_monitor_open));
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default back handling.
		this.finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Auto login is cleared and the current director stopped before the alarm service is stopped
	 * and all directors are started again from the global config. Every homeIndexActivity on the
	 * application's activity stack is then finished, so the login screen, opened with isExit true,
	 * has no old home page beneath it.
	 */
	public void exit() {
		CEXContext.getGlobalConfig().setAuto_Login(CEXContext.getCurrentCexNumber(), 0);
		CEXContext.getConnectionDirector(CEXContext.getCurrentCexNumber()).stop();

		Intent i = new Intent(this, AlarmService.class);
		stopService(i);

		CreateConnectiondirector cc = new CreateConnectiondirector();
		cc.startAllDirector(CEXContext.getGlobalConfig());

		// 关闭已打开的主页
		Stack<Activity> activityStack = SApplication.getInstance().getActivityStack();
		for (int j = 0; j < activityStack.size(); j++) {
			if (activityStack.get(j).getClass().equals(homeIndexActivity.class)) {
				activityStack.get(j).finish();
			}
		}

		Intent intent = new Intent(this, MyLoginActivity.class);
		intent.putExtra("isExit", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		initData();
		// A value of 1 marks a bound device, and any other value shows the bind prompt.
		isBind = CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference(IPreference.KEY_BIND_STATUS)
				.getValue(0);
		if (isBind == 1) {
			tv_my_device.setText(getStr(R.string.tv_my_device));
		} else {
			tv_my_device.setText(getStr(R.string.bind_to_device));
		}
		super.onResume();
	}

	/**
	 * 进入车辆信息
	 */
	private void toCarInfosActivity() {
		Intent intent = new Intent(this, CarInfosActivity.class);
		intent.putExtra("activity", "SettingActivity");
		startActivity(intent);
	}

	@Override
	public void OnReceivedPreference(TransferableData data) {
		KeyValuePair[] variableKVPs = data.getVariableKVPs();
		KeyValuePair[] preferences = new KeyValuePair[variableKVPs.length];
		IPreference p = CEXContext.getPreference(CEXContext.getCurrentCexNumber());
		// Uses the same key mapping as MyDeviceActivity. Both -24572 and -24571 become
		// KEY_DEVICE_ID, -24383 becomes KEY_SN, and an unlisted key keeps a fresh KeyValuePair's
		// key while its value is stored anyway.
		for (int i = 0; i < variableKVPs.length; i++) {
			KeyValuePair kv = new KeyValuePair();
			short key = variableKVPs[i].getKey((short) (0));
			// map protocol keys to local preference keys
			switch (key) {
			case -24574: {
				kv.setKey(IPreference.KEY_LICENCE_PLATE_NUM);
				break;
			}
			case -24573: {
				kv.setKey(IPreference.KEY_VIN);
				break;
			}
			case -24572: {
				kv.setKey(IPreference.KEY_DEVICE_ID);
				break;
			}
			case -24571: {
				kv.setKey(IPreference.KEY_DEVICE_ID);
				break;
			}
			case -24570: {
				kv.setKey(IPreference.KEY_MANUFACTURE_DATA);
				break;
			}
			case -24383: {
				kv.setKey(IPreference.KEY_SN);
				break;
			}
			default:
				break;
			}
			kv.setValue(variableKVPs[i].getValue());
			preferences[i] = kv;
			p.setPreference(preferences[i]);
		}
		String PN = CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference(IPreference.KEY_DEVICE_ID)
				.getValue();
		// Bind status is derived from the stored device id: non-empty gives 1 and empty gives 0.
		// The value is stored after the branch in either case, and the device row label follows
		// the same test.
		KeyValuePair kvp = new KeyValuePair();
		kvp.setKey(IPreference.KEY_BIND_STATUS);
		if (!TextUtils.isEmpty(PN)) {
			kvp.setValue(1);
			p.setPreference(kvp);
			tv_my_device.setText(getStr(R.string.tv_my_device));
		} else {
			kvp.setValue(0);
			tv_my_device.setText(getStr(R.string.bind_to_device));
		}
		p.setPreference(kvp);

	}
}
