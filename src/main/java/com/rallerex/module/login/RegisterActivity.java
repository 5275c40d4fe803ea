/*
 * Entry screen for registering or binding a device, by QR scan or by typed entry. The "activity"
 * extra decides the flow. Coming from SettingActivity, the screen shows the bind title, sends
 * typed entry to BindDeviceActivity and passes the marker on to CaptureActivity. Otherwise it
 * shows the register title and opens InputNumberActivity. onCreate also starts all connection
 * directors with the global config.
 */
package com.rallerex.module.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.home.BindDeviceActivity;
import com.rallerex.zxing.activity.CaptureActivity;

import cw.cex.integrate.CEXContext;
import cw.cex.logical.CreateConnectiondirector;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView tv2Code;
	private TextView tvBindBtn,tvInputBindBtn;
	String activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_regist_scan_qr);

		// May be null when the launcher sets no extra; every use checks it with TextUtils.isEmpty
		// first.
		activity = this.getIntent().getStringExtra("activity");
		initView();
		initListener();
		// Starts the directors before any button can send a request.
		CreateConnectiondirector cc = new CreateConnectiondirector();
		cc.startAllDirector(CEXContext.getGlobalConfig());
	}

	public void initView() {
		super.initView();
		disPlayRight();
		// An exact "SettingActivity" value selects the bind title; anything else, including no
		// extra, selects the register title.
		if(!TextUtils.isEmpty(activity)&&activity.equals("SettingActivity")){
			setTitle(getString(R.string.bind_to_device));
		}else{
			setTitle(getString(R.string.register_title));
		}

		tv2Code = (TextView) findViewById(R.id.code);
		tvBindBtn = (TextView) findViewById(R.id.code_bind_btn);
		tvInputBindBtn = (TextView) findViewById(R.id.tv_input_bind_btn);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void initListener() {
		super.initListener();
		tv2Code.setOnClickListener(this);
		tvBindBtn.setOnClickListener(this);
		tvInputBindBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.code_bind_btn:
			Intent openCameraIntent = new Intent(RegisterActivity.this,
					CaptureActivity.class);

			//携带判断跳入数据
			if(!TextUtils.isEmpty(activity)&&activity.endsWith("SettingActivity")){
				openCameraIntent.putExtra("activity", "SettingActivity");
			}
			startActivity(openCameraIntent);
			break;
		case R.id.tv_input_bind_btn :
			Intent intent = new Intent();
			if(!TextUtils.isEmpty(activity)&&activity.endsWith("SettingActivity")){
				intent.setClass(RegisterActivity.this,
						BindDeviceActivity.class);
			}else{
				intent.setClass(RegisterActivity.this,
						InputNumberActivity.class);
			}
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
