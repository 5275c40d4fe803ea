/*
 * Runs a phone-verification screen. On creation it asks the connection director to text a code to
 * the entered number, prefixed with the stored country code. The user then submits that code for
 * checking. Both server replies come back through the receiver callbacks, which return early once
 * isTimeOut is set, hide the progress dialog and read the first fixed pair as a result byte. A
 * successful send starts a one-second countdown that blocks resending, and a successful check
 * saves the login details to the "Register" preferences and opens the login screen.
 */
package com.rallerex.module.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.utli.Util;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IGetSMSCodeReceiver;
import cw.cex.data.receiver.IVerifyMSCodeReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;
import cw.cex.ui.MyLoginActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BindPhoneActivity extends BaseActivity implements
		View.OnClickListener, IGetSMSCodeReceiver, IVerifyMSCodeReceiver {

	String activity;
	private TextView tv_tip;
	private EditText etBindPhone;
	private EditText etBindCheckCode;
	private TextView tvAuthCodeBtn;
	private TextView tvBindBtn;
	private Timer timer;
	private TimerTask task;

	/**
	 * Seconds left in the resend countdown; runTask resets it to 60 and every handler tick lowers
	 * it by one.
	 */
	private int time = 60;
	/**
	 * Stays false while the countdown runs, so taps on the get-code button are ignored until the
	 * handler sets it back.
	 */
	private boolean is_usable = true;
	private SharedPreferences spf = null;
	String countryCode = null;
	/**
	 * Holds the trimmed number from the last code request, so the bind button does nothing useful
	 * until a non-empty number has been sent.
	 */
	String mobile = "";
	String email;

	String type = "phone";
	String title_email = "Verify Email";
	String title_phone = "Verify Phone";
	/**
	 * Timer threads may not touch views, so each tick is posted here. The handler shows the
	 * remaining seconds and decrements them, and at zero it cancels the task and timer and
	 * restores GET. Starting from 60, the button shows 60 down to 1, and the 61st tick, sixty
	 * seconds after the first, resets it.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (time == 0) {
					if (task != null) {
						task.cancel();
						task = null;
					}
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					tvAuthCodeBtn.setText(getStr(R.string.GET));
					is_usable = true;
					return;
				}
				tvAuthCodeBtn.setText(String.valueOf(time));
				time--;
				is_usable = false;
				break;
			}
		};
	};

	/**
	 * Builds a fresh task on each call, because a cancelled TimerTask cannot be scheduled again;
	 * the caller must schedule it on a timer.
	 */
	private void runTask() {
		time = 60;
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);// 更新
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_bind_device_verify);
		initView();
		initListener();
		
		// A code is requested at once, so a number passed in the "phone" extra is sent without a
		// tap.
		requestGetVerifyCode();

	}

	@Override
	public void initView() {
		super.initView();
		this.disPlayRight();
		tv_tip = (TextView) this.findViewById(R.id.bind_number_tip);
		etBindPhone = (EditText) findViewById(R.id.bindUserName);
		etBindCheckCode = (EditText) findViewById(R.id.bind_VerifyCode);
		tvAuthCodeBtn = (TextView) findViewById(R.id.bindTimeVerify);
		tvBindBtn = (TextView) findViewById(R.id.tv_bind_btn);

		spf = getSharedPreferences("Register", MODE_PRIVATE);
		countryCode = spf.getString("countryCode", "");
		
		// The extra defaults to true, so the phone branch runs when the caller omits it.
		if(getIntent().getBooleanExtra("mobile", true)){
			setTitle(title_phone);
			tv_tip.setText(getStr(R.string.phoneTip));
			etBindPhone.setHint("+" + countryCode);
			etBindPhone.setText(getIntent().getStringExtra("phone"));
			type = "phone";
		}
	}

	@Override
	public void initListener() {
		super.initListener();
		etBindPhone.setOnClickListener(this);
		etBindCheckCode.setOnClickListener(this);
		tvAuthCodeBtn.setOnClickListener(this);
		tvBindBtn.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bindTimeVerify:
			// Requests are only sent with a network, and only while the countdown is not running.
			if (Util.checkNet(this) == false) {
				Util.toastInfo(this, getString(R.string.not_network));
				break;
			}
			if (is_usable) {
				requestGetVerifyCode();
			}
			break;
		case R.id.tv_bind_btn:
			if (Util.checkNet(this) == false) {
				Util.toastInfo(this, getString(R.string.not_network));
				break;
			}
			
			if(type.equals("phone")){
			// This tests the number saved by the last send. The field is then re-read, so a number
			// edited after sending is what gets verified.
			if (mobile.length() > 0) {
				String code = etBindCheckCode.getText().toString().trim();
				mobile = etBindPhone.getText().toString().trim();
				if (code.length() <= 0
						|| mobile.length() <= 0) {
					Util.toastInfo(this, getString(R.string.bind_phone_remind_no_input_auth_code));
					break;
				}
				// As with sending, the timeout state is reset and armed before the request, and
				// the callback later checks it. The account id takes the form "00" + countryCode +
				// "-" + mobile, so country code 44 and number 7700900123 give "0044-7700900123".
				resetTimeOutStatus();
				showProcessDialog();
				checkNetTimeOut();
				((IProtocolHelper) CEXContext.getConnectionDirector())
						.requestVerifySMSCode(code, "00" + countryCode + "-"
								+ mobile, spf.getString("userName", ""), this);
			} else {
				Util.toastInfo(this, getString(R.string.bind_phone_remind_no_input_auth_code));
			}
			
		}
			break;
		}
	}

	/**
	 * The dialog and timeout are started before the number is read; an empty number hides the
	 * dialog again and shows a prompt instead.
	 */
	private void requestGetVerifyCode() {
		resetTimeOutStatus();
		showProcessDialog();
		checkNetTimeOut();
		if(type.equals("phone")){
		// Stores the number in the field that the bind button later depends on.
		mobile = etBindPhone.getText().toString().trim();

		if (mobile.length() > 0) {

			((IProtocolHelper) CEXContext.getConnectionDirector())
					.requestGetSMSCode("00" + countryCode + "-" + mobile,
							spf.getString("userName", ""), this);
		} else {
			hideProgressDialog();
			Util.toastInfo(this, getString(R.string.bind_phone_remind_no_input_phone));
		}
		
		}
	}

	@Override
	public void onReceivedSMSCode(TransferableData data) {
		// Marks the reply as handled before the timeout check, so a late reply is still recorded
		// but ignored.
		isDeal = true;
		if (isTimeOut == true) {
			return;
		}
		hideProgressDialog();
		KeyValuePair kvp;
		KeyValuePair[] kvpFix = data.getFixedKVPs();
		// Only the first fixed pair carries data; other indexes fall to the empty default.
		for (int i = 0; i < kvpFix.length; i++) {
			kvp = kvpFix[i];
			switch (i) {
			case 0:
				byte result = kvp.getValue((byte) 0);
				// 0 means the SMS was sent; 1 to 3 have their own messages, and any other value is
				// shown appended to the failure text.
				if (result == 0) {
					Util.toastInfo(this, getString(R.string.bind_phone_remind_send_msg));
					
					// A new daemon timer runs the fresh task immediately and then once every
					// second.
					timer = null;
					timer = new Timer(true);
					
					runTask();
					
					timer.schedule(task, 0, 1000);
					
				} else if (result == 1) {
					Util.toastInfo(this, getString(R.string.bind_phone_remind_get_auth_code_fail));
				} else if (result == 2) {
					Util.toastInfo(this, getString(R.string.bind_phone_remind_phone_had_used));
				} else if (result == 3) {
					Util.toastInfo(this, getString(R.string.bind_phone_remind_input_phone_error));
				} else {
					Util.toastInfo(this, getString(R.string.bind_phone_remind_get_auth_code_fail) + "error code："
							+ result);
				}
			default:
				break;
			}
		}
	}

	@Override
	public void onReceivedVerifySMSCode(TransferableData data) {
		isDeal = true;
		if (isTimeOut == true) {
			return;
		}
		hideProgressDialog();
		KeyValuePair kvp;
		KeyValuePair[] kvpFix = data.getFixedKVPs();
		KeyValuePair[] variableKVP = data.getVariableKVPs();
		int i = 0;
		for (; i < kvpFix.length; i++) {
			kvp = kvpFix[i];
			switch (i) {
			case 0:
				byte result = kvp.getValue((byte) 0);

				if (result == 0) {
					KeyValuePair kvp1 = null;
					int j = 0;
					for (; j < variableKVP.length; j++) {
						kvp1 = variableKVP[j];
						switch (kvp1.getKey((short) 1)) {

						// key of the password returned by the server
						case -24558:

							String password = kvp1.getValue("");
							spf.edit().putString("password", password).commit();
							break;

						default:
							break;
						}
					}

					// The user name is saved in the same "00"-prefixed form used in the requests,
					// while defName keeps the bare number.
					spf.edit().putString("userName", "00" + countryCode + "-" + mobile).commit();
					spf.edit().putString("defName", mobile).commit();
					spf.edit().putString("login_type", "mobile").commit();
					spf.edit().putBoolean("FIRSTLOGIN", true).commit();
					spf.edit().putBoolean("isSuccess", true).commit();

					startActivity(new Intent(this, MyLoginActivity.class));

					finish();
				} else if (result == 1) {
					Util.toastInfo(this, getString(R.string.bind_phone_remind_input_auth_code_error));
				} else if (result == 2) {
					// Codes 2 and unlisted values append the raw number, and code 4 appends a
					// message about the user.
					Util.toastInfo(this, getString(R.string.bind_phone_remind_checked_fail) + result);
				} else if (result == 4) {
					Util.toastInfo(this, getString(R.string.bind_phone_remind_checked_fail) + getString(R.string.bind_phone_remind_number_user));
				} else {
					Util.toastInfo(this, getString(R.string.bind_phone_remind_checked_fail) + result);
				}
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sets start type 1 and starts the connection director each time the screen returns to the
		// foreground.
		CEXContext.getConnectionDirector().setStartType(1);
		CEXContext.getConnectionDirector().start();
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops further ticks from reaching this finished activity's views.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}


}
