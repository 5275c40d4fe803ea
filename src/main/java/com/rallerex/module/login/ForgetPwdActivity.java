/*
 * Verifies a phone number or email with a one-time code, then opens ResetPwdActivity. The code
 * button sends requestGetSMSCode through the connection director cast to IProtocolHelper. On
 * success, onReceivedSMSCode starts a Timer whose ticks go through handler to count the button
 * down and block resending. The next button sends requestVerifySMSCode with the typed code, and
 * onReceivedVerifySMSCode stores the returned credentials and opens the reset screen. verifyType,
 * set by hideEmial or hideMobile, picks the address format and the message texts for both steps;
 * the director is started in onResume and stopped in onDestroy.
 */
package com.rallerex.module.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import java.util.Timer;
import java.util.TimerTask;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener, IGetSMSCodeReceiver,
		IVerifyMSCodeReceiver
{
	private EditText etCheckPhone;
	private EditText etCheckCode;
	private TextView tvAuthCodeBtn;
	private TextView tvNextBtn;
	private TextView tvEmial, tvMoible;
	private Timer timer;
	private TimerTask task;
	/**
	 * Seconds left in the resend countdown; runTask resets it to 60 and each handler tick lowers
	 * it by one.
	 */
	private int time = 60;
	 /**
	  * False while the countdown runs; the code button ignores taps until the handler sets it back
	  * to true at zero.
	  */
	 private boolean is_usable=true;
	private LinearLayout top_layout;
	private static final int REQUEST_COUNTRY_CODE = 1001;
	private RelativeLayout countryCodeBtn; // 国家编号的布局
	TextView tv_countryCode; // 显示国家号码
	ImageView img_countryCode; // 显示国旗
	/**
	 * Dialling prefix sent with mobile numbers, without the leading zeros; replaced by the value
	 * returned from SelectCountry.
	 */
	private String countryCode = "92"; // 记录国家代码
	/**
	 * Either "mobile" or "email"; chooses how the address is formatted and which message texts are
	 * shown.
	 */
	private String verifyType = "mobile";

	// Counts down the resend button once per second until it becomes usable again
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The Timer fires at once and then every second, so the button shows 60, 59, ... 1
				// over the first 60 ticks. The 61st tick finds zero, stops timer and task and
				// restores the Verify label. The Timer thread only posts messages; the handler
				// runs them on the thread it was created on, here the UI thread, so the TextView
				// can be changed.
				if (time == 0) {
					if (task != null) {
						task.cancel();
						task = null;
					}
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					tvAuthCodeBtn.setText("Verify");
					is_usable=true;
				} else {
					tvAuthCodeBtn.setText(String.valueOf(time));
					time--;
					is_usable=false;
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Only builds the task; the caller must create timer and schedule task, as onReceivedSMSCode
	 * does.
	 */
	private void runTask() {
		time = 60;
		task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_forget_pwd);

		initView();
		initListener();
	}

	public void initView() {
		super.initView();
		disPlayRight();
		setTitle(getStr(R.string.Verify));
		etCheckPhone = (EditText) findViewById(R.id.et_check);
		etCheckCode = (EditText) findViewById(R.id.et_check_code);
		tvAuthCodeBtn = (TextView) findViewById(R.id.tv_check_auth_code);
		tvNextBtn = (TextView) findViewById(R.id.tv_forget_next_btn);
		top_layout = (LinearLayout) findViewById(R.id.forget_top);
		countryCodeBtn = (RelativeLayout) findViewById(R.id.forget_countryCodeBtn);
		tvEmial = (TextView) findViewById(R.id.forget_email_text);
		tvMoible = (TextView) findViewById(R.id.forget_mobile_text);
		tv_countryCode = (TextView) findViewById(R.id.tv_countryCode);
		img_countryCode = (ImageView) findViewById(R.id.img_countryCode);
		// Starts in mobile mode, so the country-code row is visible.
		hideEmial();

	}

	/**
	 * Switches to email mode, where the field is sent as typed, and hides the country-code row.
	 */
	private void hideMobile() {
		verifyType = "email";
		tvMoible.setTextColor(getResources().getColor(R.color.black));
		tvEmial.setTextColor(getResources().getColor(R.color.white));
		countryCodeBtn.setVisibility(View.GONE);
		top_layout.setBackgroundResource(R.drawable.register_left);
	}

	private void hideEmial() {
		verifyType = "mobile";
		tvMoible.setTextColor(getResources().getColor(R.color.white));
		tvEmial.setTextColor(getResources().getColor(R.color.black));
		countryCodeBtn.setVisibility(View.VISIBLE);
	}

	public void initListener() {
		super.initListener();
		tvAuthCodeBtn.setOnClickListener(this);
		tvNextBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Any of the three country-code views opens SelectCountry; its answer comes back through
		// onActivityResult under REQUEST_COUNTRY_CODE.
		case R.id.tv_countryCode:
		case R.id.img_countryCode:
		case R.id.forget_countryCodeBtn:
			startActivityForResult(new Intent(this, SelectCountry.class),
					REQUEST_COUNTRY_CODE);
			break;

		case R.id.tv_check_auth_code:
			// Taps during the countdown fall through with no request and no message.
			if (is_usable) {
				String mobile = etCheckPhone.getText().toString().trim();
				if (verifyType.equals("mobile")) {
					if (mobile.length() > 0) {
						// The reply handlers act only while the inherited isTimeOut is false;
						// these calls reset that state and show the progress dialog before the
						// request goes out.
						resetTimeOutStatus();
						showProcessDialog();
						// Mobile addresses are sent as "00", the country code, a dash and the
						// number, so code "92" with number "12345" becomes "0092-12345".
						checkNetTimeOut();
						((IProtocolHelper) CEXContext.getConnectionDirector())
								.requestGetSMSCode("00" + countryCode + "-"
										+ mobile, null, this);
					} else {
						// With an empty number, the country-code message is shown if countryCode
						// is empty; otherwise the missing-number message is shown.
						if (TextUtils.isEmpty(countryCode)) {
							Util.toastInfo(this,
									getStr(R.string.notice_input_countryCode));
							return;
						}

						Util.toastInfo(this, getString(R.string.bind_phone_remind_no_input_phone));
					}
				} else {
					// In email mode the field is sent unchanged, and an empty field sends nothing
					// and shows no message.
					if (mobile.length() > 0) {
						resetTimeOutStatus();
						showProcessDialog();
						checkNetTimeOut();
						((IProtocolHelper) CEXContext.getConnectionDirector())
								.requestGetSMSCode(mobile, null, this);
					}
				}
			}
			break;

		case R.id.tv_forget_next_btn:
			String mobile = etCheckPhone.getText().toString().trim();
			// Needs both address and code; the address is built the same way as when the code was
			// requested, so both requests name the same target.
			if (verifyType.equals("mobile")) {
				if (mobile.length() > 0) {
					String code = etCheckCode.getText().toString().trim();
					if (code.length() > 0) {
						resetTimeOutStatus();
						showProcessDialog();
						checkNetTimeOut();
						((IProtocolHelper) CEXContext.getConnectionDirector())
								.requestVerifySMSCode(code, "00" + countryCode
										+ "-" + mobile, null, this);
					} else {
						Util.toastInfo(this,
								getString(R.string.bind_phone_remind_no_input_auth_code));
					}
				} else {
					if (TextUtils.isEmpty(countryCode)) {
						Util.toastInfo(this,
								getStr(R.string.notice_input_countryCode));
						return;
					}
					Util.toastInfo(this,
							getString(R.string.bind_phone_remind_no_input_phone));
				}
			} else {
				if (mobile.length() > 0) {
					String code = etCheckCode.getText().toString().trim();
					if (code.length() > 0) {
						resetTimeOutStatus();
						showProcessDialog();
						checkNetTimeOut();
						((IProtocolHelper) CEXContext.getConnectionDirector())
								.requestVerifySMSCode(code, mobile, null, this);
					} else {
						Util.toastInfo(this, getString(R.string.bind_phone_remind_no_input_auth_code));
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker, keep the previous country
		// code.
		if (RESULT_OK == resultCode) {
			if (REQUEST_COUNTRY_CODE == requestCode) {
				// 获取到国家号码
				countryCode = data.getExtras().getString("code");
				tv_countryCode.setText("+" + countryCode);
			}
		}
	}

	@Override
	public void onReceivedSMSCode(TransferableData data) {
		// Sets the inherited isDeal flag even for a late reply, but updates the screen only while
		// isTimeOut is false.
		isDeal = true;
		if (!isTimeOut) {
			hideProgressDialog();
			KeyValuePair[] kvpFix = data.getFixedKVPs();
			for (int i = 0; i < kvpFix.length; i++) {
				KeyValuePair kvp = kvpFix[i];
				// Only the first fixed pair is read, as a result byte. 0 starts the countdown, 1
				// and 3 show a phone or email message by verifyType, 2 and 5 show one fixed
				// message each, and any other value is shown as a raw error code.
				switch (i) {
				case 0:
					byte result = kvp.getValue((byte) 0);
					if (result == 0) {
						if (verifyType.equals("mobile")) {
							Util.toastInfo(this,getString(R.string.bind_phone_remind_send_msg));
						} else {
							Util.toastInfo(this,getString(R.string.bind_email_remind_send_msg));
						}
						timer = null;
						// A daemon timer, so its thread does not keep the process alive; it is
						// scheduled with no initial delay and a 1000 ms period.
						timer = new Timer(true);
						runTask();
						timer.schedule(task, 0, 1000);
					} else if (result == 1) {
						if (verifyType.equals("mobile")) {
							Util.toastInfo(this,
									getString(R.string.bind_phone_remind_input_phone_error));
						} else {
							Util.toastInfo(this,
									getString(R.string.bind_email_remind_input_phone_error));
						}
					} else if (result == 2) {
						Util.toastInfo(this, getString(R.string.bind_phone_remind_phone_had_used));
					} else if (result == 3) {
						if (verifyType.equals("mobile")) {
							Util.toastInfo(this, getString(R.string.bind_phonr_no_receive));
						} else {
							Util.toastInfo(this, getString(R.string.bind_email_no_receive));
						}
					} else if (result == 5) {
						Util.toastInfo(this, getString(R.string.bind_phone_no_car));
					} else {
						Util.toastInfo(this, "error code:" + result);
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The director is started with start type 1 on every resume and stopped only in onDestroy,
		// so it keeps running while the screen is paused.
		CEXContext.getConnectionDirector().setStartType(1);
		CEXContext.getConnectionDirector().start();
	}

	@Override
	public void onReceivedVerifySMSCode(TransferableData data) {
		isDeal = true;
		if (!isTimeOut) {
			hideProgressDialog();
			KeyValuePair[] kvpFix = data.getFixedKVPs();
			KeyValuePair[] variableKVP = data.getVariableKVPs();
			for (int i = 0; i < kvpFix.length; i++) {
				KeyValuePair kvp = kvpFix[i];
				switch (i) {
				case 0:
					// 0 means the code was accepted; 1 and 2 show the same wrong-code message, and
					// other values show the number.
					byte result = kvp.getValue((byte) 0);
					if (result == 0) {
						SharedPreferences spf = getSharedPreferences(
								"Constants.REGISTER_SP", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = spf.edit();// 获取编辑器
						for (int j = 0; j < variableKVP.length; j++) {
							KeyValuePair kvp1 = variableKVP[j];
							// Copies the variable pairs under keys 0xA011 and 0xA012 into the
							// preferences as username and password; other keys are skipped.
							switch (kvp1.getKey((short) 1)) {
							case (short) 0xA011:
								String username = kvp1.getValue("");
								edit.putString("username", username);
								break;
							case (short) 0xA012:
								String password = kvp1.getValue("");
								edit.putString("password", password);
								break;
							}
						}
						// commit writes synchronously, so both values are stored before
						// ResetPwdActivity starts.
						edit.commit();

						Intent resetIntent = new Intent(ForgetPwdActivity.this,
								ResetPwdActivity.class);
						startActivity(resetIntent);

					} else if (result == 1) {
						Util.toastInfo(this,
								getString(R.string.bind_phone_remind_input_auth_code_error));
					} else if (result == 2) {
						Util.toastInfo(this,
								getString(R.string.bind_phone_remind_input_auth_code_error));
					} else {
						Util.toastInfo(this, "Validate failed! Error code："
								+ result);
					}
					break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();

	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops further ticks from posting to handler once the views are
		// gone; the director is stopped to match the start in onResume.
		if (timer != null) {
			timer.cancel();
		}
		CEXContext.getConnectionDirector().stop();
		super.onDestroy();
	}
}
