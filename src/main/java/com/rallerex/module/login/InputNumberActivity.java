/*
 * Collects a device's PN and SN, registers the device through the connection director, and on
 * success stores the new account and moves on to InstallDevice. onCreate fills the two fields from
 * the launching intent's PN and SN extras. The bind button validates them and sends
 * requestUserRegister, and the result comes back in onReceivedRegisterResult on this activity. The
 * director is started in onResume; the back key stops it and finishes the screen.
 */
package com.rallerex.module.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.utli.Util;

import cw.cex.data.receiver.IUserRegisterReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.ui.util.MD5Tool;

public class InputNumberActivity extends BaseActivity implements View.OnClickListener, IUserRegisterReceiver {

	private EditText etInputPN, etInputSN;

	private TextView tvBindBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_input_device_sn_main);

		initView();
		initListener();
		initDate();
	}

	public void initView() {
		super.initView();
		disPlayRight();
		setTitle(getStr(R.string.input_cxb_number));
		etInputPN = (EditText) findViewById(R.id.et_input_num_pn);
		etInputSN = (EditText) findViewById(R.id.et_input_num_sn);
		tvBindBtn = (TextView) findViewById(R.id.tv_input_number_btn);
	}

	/**
	 * Missing extras leave the fields empty, so the user can type both values.
	 */
	public void initDate(){
		Intent intent = this.getIntent();
		if(intent !=null){
			etInputPN.setText(intent.getStringExtra("PN"));
			etInputSN.setText(intent.getStringExtra("SN"));
		}
	}
	public void initListener() {
		super.initListener();
		etInputPN.setOnClickListener(this);
		etInputSN.setOnClickListener(this);
		tvBindBtn.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		// Back is consumed here so the director is stopped before the screen closes; other keys go
		// to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				CEXContext.getConnectionDirector().stop();
				finish();
				flag = true;
				break;
			}
		}

		if (!flag) {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_input_number_btn:
			// Without a network the request stops here, before any field is checked.
			if (!Util.checkNet(this)) {
				Util.toastInfo(this, getString(R.string.not_network));
				return;
			}

			if(getCurrentFocus()!=null)
			{
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			String deviceID = etInputPN.getText().toString().trim();
			String deviceICCID = etInputSN.getText().toString().trim();
			// Each field must be 1 to 50 characters after trimming. The first failing check shows
			// its message and returns, so a 51-character PN is rejected before the SN is looked
			// at.
			if (deviceID.length() == 0) {
				Util.toastInfo(this, getStr(R.string.input_devic_ID));
				return;
			} else if (deviceID.length() > 50) {
				Toast.makeText(this,
						getString(R.string.register_error_remind),
						Toast.LENGTH_SHORT).show();
				return;
			} else if (deviceICCID.length() == 0) {
				Util.toastInfo(this, getStr(R.string.ICCID_remind));
				return;
			} else if (deviceICCID.length() > 50) {
				Toast.makeText(this,
						getString(R.string.register_error_remind_iccid),
						Toast.LENGTH_SHORT).show();
				return;
			}

			resetTimeOutStatus();
			showProcessDialog();
			checkNetTimeOut();
			CEXContext.getConnectionDirector().requestUserRegister(this,
					deviceID, deviceICCID);
			break;
		}
	}

	@Override
	public void onReceivedRegisterResult(int result, String userName,
			String password) {
		Log.i("RegisterActivity", "userName:" + userName);
		// isDeal is set even for late replies; the screen is updated only while isTimeOut is
		// false.
		isDeal = true;
		if (!isTimeOut) {
			hideProgressDialog();
			// On 0, the user name is saved as given and the password only as its MD5 hash in the
			// "Register" preferences. The director gets the user name, and this screen finishes
			// after opening InstallDevice. Results 2 and 3 show the same not-found message.
			if (result == 0) {
				Intent bindIntent = new Intent(this, InstallDevice.class);

				SharedPreferences spf = getSharedPreferences(
						"Register", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = spf.edit();// 获取编辑器
				edit.putString("userName", userName).commit();
				edit.putString("password", MD5Tool.md5(password)).commit();
				CEXContext.getConnectionDirector().setUserName(userName);
				startActivity(bindIntent);
				Util.toastInfo(this,getString(R.string.register_sucess));
				finish();
			} else if (result == 1) { /* 设备已被注册 */
				Util.toastInfo(this,getString(R.string.device_already_register));
			} else if (result == 2) { /* 没有该设备 */
				Util.toastInfo(this,getString(R.string.nofound_device_ID));
			} else if (result == 3) {
				Util.toastInfo(this,getString(R.string.nofound_device_ID));
			} else {
				Util.toastInfo(this,getString(R.string.register_false));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CEXContext.getConnectionDirector().setStartType(1);
		CEXContext.getConnectionDirector().start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
