/*
 * Registration screen that lets the user set a password for either a phone number or an email
 * address, with two panels the user switches between. goNext checks the active panel and, once
 * registerAgree has set registerFlag to 1, sends the MD5 of the new password with the previously
 * stored hash through the connection director. OnChangePasswordResponse stores the new hash in the
 * "Register" preferences. It then either opens the phone-binding screen or, one second later,
 * requests an email registration whose reply arrives in onReceivedEmailBind. Both replies set
 * isDeal and are acted on only while isTimeOut is false.
 */
package com.rallerex.module.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.DialerKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.home.UserAccordActivity;
import com.rallerex.module.utli.Util;

import cw.cex.data.IChangePasswordReceiver;
import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IRequestEmailReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;
import cw.cex.ui.util.MD5Tool;

public class RegisterPhoneOrEmail extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener, IChangePasswordReceiver, IRequestEmailReceiver {

	private TextView tv_countryCode, tv_left, tv_right,
			tv_error_email,	registerText;
	private TextView tv_error_leftPwdconfirm, tv_error_rightPwdconfirm;
	private LinearLayout lay_left, lay_right, lay;
	private int toggleflag = 2;// 默认switchtype是右边 是手机注册 1是左边的
	private EditText left_email, register_MP, left_pwd_confirm, left_pwd,
			right_pwd, right_pwd_confirm;
	private RelativeLayout countryCodeLayout;
	private ImageView countryCodeImg;
	private int registerFlag = 0;// 0没点击 ，1点击了
	private int leftError = 0;
	private String countryCode = "92"; // default country code
	private SharedPreferences spf = null;
	/**
	 * Keeps the plaintext password from goNext until the change-password reply, where it is hashed
	 * again for storage and for the email request.
	 */
	private String password = "";
	private final static int REQUEST_COUNTRY_CODE = 1001;
	private Button nextBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_phone_email);
		initView();
		initListener();
		setTitle(getString(R.string.register_title));
		disPlayRight();
		changeText();
	}

	public void changeText() {
		registerText = (TextView) findViewById(R.id.changText);
		String s = "Agree to " + "\"User Registration Agreement\"";
		SpannableStringBuilder builder = new SpannableStringBuilder(s);
		// set color
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#1F9AD6"));
		// "Agree to " fills indices 0–8 and index 9 is the opening quote, so the span runs from 10
		// to length−1 and colours only User Registration Agreement, leaving both quotes plain.
		builder.setSpan(colorSpan, 10, builder.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(RegisterPhoneOrEmail.this, UserAccordActivity.class);
				startActivity(intent);
			}
		};
		// Uses the same range as the colour span, so exactly the coloured words open
		// UserAccordActivity when tapped.
		builder.setSpan(clickableSpan, 10, builder.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		registerText.setText(builder);
		// LinkMovementMethod is what delivers taps to the ClickableSpan; the transparent highlight
		// hides the background it would otherwise paint over the pressed link.
		registerText.setHighlightColor(Color.TRANSPARENT);
		registerText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void initListener() {
		super.initListener();
		tv_left.setOnClickListener(this);
		left_email.setOnFocusChangeListener(this);
		left_pwd_confirm.setOnFocusChangeListener(this);
		right_pwd_confirm.setOnFocusChangeListener(this);
		// DialerKeyListener limits both email-panel password fields to the characters of a phone
		// dialer.
		left_pwd.setKeyListener(DialerKeyListener.getInstance());
		left_pwd_confirm.setKeyListener(DialerKeyListener.getInstance());
		nextBtn.setOnClickListener(this);
	}
	
	// 邮箱密码确认输入失焦验证
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.left_email:
			if (!hasFocus) {
				if (Util.isEmail(left_email.getText().toString().trim())) {
					tv_error_email.setVisibility(View.INVISIBLE);
				} else {
					tv_error_email.setVisibility(View.VISIBLE);
				}
			}
			// falls through: the email password confirmation is checked as well
			case R.id.left_pwd_confirm:
			if (!hasFocus) {
				if (left_pwd_confirm.getText().toString().trim()
						.equals(left_pwd.getText().toString().trim())) {
					tv_error_leftPwdconfirm.setVisibility(View.INVISIBLE);
				} else {
					tv_error_leftPwdconfirm.setVisibility(View.VISIBLE);
				}
			}
			break;
			case R.id.right_pwd_confirm:
			if (!hasFocus) {
				if (right_pwd_confirm.getText().toString().trim()
						.equals(right_pwd.getText().toString().trim())) {
					tv_error_rightPwdconfirm.setVisibility(View.INVISIBLE);
				} else {
					tv_error_rightPwdconfirm.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the connection director on every resume, with start type 1, so the requests
		// sent from this screen have a running connection.
		CEXContext.getConnectionDirector().setStartType(1);
		CEXContext.getConnectionDirector().start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && REQUEST_COUNTRY_CODE == requestCode) {
			// Relies on SelectCountry returning an Intent whose extras hold the code under "code"
			// whenever it reports RESULT_OK.
			countryCode = data.getExtras().getString("code");
			tv_countryCode.setText("+" + countryCode);
		}
	}
	
	@Override
	public void initView() {
		super.initView();
		spf = getSharedPreferences("Register",
				MODE_PRIVATE);
		lay = (LinearLayout) findViewById(R.id.lay);
		lay_left = (LinearLayout) findViewById(R.id.lay_left);
		lay_right = (LinearLayout) findViewById(R.id.lay_right);
		tv_left = (TextView) findViewById(R.id.register_left);
		tv_right = (TextView) findViewById(R.id.register_right);
		tv_error_email = (TextView) findViewById(R.id.error_eamil);
		tv_error_leftPwdconfirm = (TextView) findViewById(R.id.error_left_pwdconfirm);
		tv_error_rightPwdconfirm = (TextView) findViewById(R.id.error_right_pwdconfirm);
		tv_countryCode = (TextView) findViewById(R.id.countrycode_btn);
		register_MP = (EditText) findViewById(R.id.register_MP);
		left_email = (EditText) findViewById(R.id.left_email);
		left_pwd_confirm = (EditText) findViewById(R.id.left_pwd_confirm);
		left_pwd = (EditText) findViewById(R.id.left_pwd);
		right_pwd = (EditText) findViewById(R.id.right_pwd);
		right_pwd_confirm = (EditText) findViewById(R.id.right_pwd_confirm);
		countryCodeLayout = (RelativeLayout) findViewById(R.id.register_layout_countryCode);
		countryCodeImg = (ImageView) findViewById(R.id.img_countryCode);
		nextBtn = (Button)findViewById(R.id.tv_check_btn);
	}

	public void goNext() {
		// toggleflag 1 is the email panel; it needs a valid email, a non-empty password and a
		// matching confirmation before the agreement tick is even checked.
		if (toggleflag == 1) { // email registration
			if (Util.isEmail(left_email.getText().toString().trim())
					&& !TextUtils.isEmpty(Util.getText(left_pwd))
					&& Util.getText(left_pwd).equals(Util.getText(left_pwd_confirm))) {
				password = left_pwd.getText().toString().trim();
				if (registerFlag == 1) {
					resetTimeOutStatus();
					showProcessDialog();
					checkNetTimeOut();
					// The old password is the hash stored under "password", or an empty string
					// when nothing has been stored yet.
					CEXContext.getConnectionDirector().requestServerChangePassword(this, spf.getString("password",""), MD5Tool.md5(password));
				} else {
					Util.toastInfo(this, getStr(R.string.no_check));
				}
			} else {
				// With a valid email, failure must come from the password fields, so the mismatch
				// message is shown; otherwise the email error is shown.
				Util.toastInfo(this, getStr(Util.isEmail(left_email.getText().toString().trim()) ? R.string.reset_pwd_no : R.string.error_email));
			}
		} else { // Phone registration
			// Phone checks run in a fixed order: empty or mismatched password, then format via
			// Util.isRegex, then a missing country code, then the agreement tick, and each failure
			// shows only its own toast.
			if (TextUtils.isEmpty(Util.getText(right_pwd))
					|| !TextUtils.equals(Util.getText(right_pwd), Util.getText(right_pwd_confirm)))
				Util.toastInfo(this, getStr(R.string.reset_pwd_no));
			else if(!Util.isRegex(Util.getText(right_pwd)) || !Util.isRegex(Util.getText(right_pwd_confirm)))
				Util.toastInfo(this, getStr(R.string.pwd_err));
			else if(TextUtils.isEmpty(countryCode))
				Util.toastInfo(this, getStr(R.string.notice_input_countryCode));
			else if (registerFlag == 1) {
				password = Util.getText(right_pwd);
				resetTimeOutStatus();
				showProcessDialog();
				checkNetTimeOut();
				CEXContext.getConnectionDirector().requestServerChangePassword(this, spf.getString("password",""), MD5Tool.md5(password));
			} else {
				Util.toastInfo(this, getStr(R.string.no_check));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_check_btn:
			goNext();
			break;
		// All three country-code views open SelectCountry with REQUEST_COUNTRY_CODE, which
		// onActivityResult uses to recognise the reply.
		case R.id.img_countryCode :
		case R.id.register_layout_countryCode : //open select country code page
		case R.id.countrycode_btn :
			Intent listCountry = new Intent(this,SelectCountry.class);
			startActivityForResult(listCountry, REQUEST_COUNTRY_CODE);
			break;
		case R.id.register_left: // 左按钮
			// Besides swapping the visible panel, toggleflag decides which validation goNext runs
			// and which follow-up OnChangePasswordResponse starts.
			toggleflag = 1;
			lay.setBackgroundResource(R.drawable.register_left);
			tv_left.setTextColor(Color.parseColor("#ffffff"));
			tv_right.setTextColor(Color.parseColor("#000000"));
			lay_left.setVisibility(View.VISIBLE);
			lay_right.setVisibility(View.GONE);
			break;
		case R.id.register_right: // 右按钮
			toggleflag = 2;
			lay.setBackgroundResource(R.drawable.register_right);
			tv_left.setTextColor(Color.parseColor("#000000"));
			tv_right.setTextColor(Color.parseColor("#ffffff"));
			lay_left.setVisibility(View.GONE);
			lay_right.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Each call flips registerFlag between 0 and 1 and swaps the tapped view's background to
	 * match.
	 */
	public void registerAgree(View v) { // 同意协议
		if (registerFlag == 1) {
			registerFlag = 0;
			v.setBackgroundResource(R.drawable.select_none);
		} else {
			registerFlag = 1;
			v.setBackgroundResource(R.drawable.select);
		}
	}

	@Override
	public void OnChangePasswordResponse(int responseCode) {
		// isDeal is set before the timeout check, so a reply that arrives after isTimeOut is set
		// is only marked as handled and shows nothing.
		isDeal = true;
		if (!isTimeOut) {
			hideProgressDialog();
			switch (responseCode) {
			case 1:
				Util.toastInfo(this, getString(R.string.set_pwd_fail1));
				break;
			case 0:
				Util.toastInfo(this, getString(R.string.set_pwd_register_success));
				// Storing the new hash makes it the "old password" sent by any later change
				// request.
				spf.edit().putString("password", MD5Tool.md5(password)).commit();
				Intent intent = new Intent();
				if (toggleflag == 2) { // open mobile binding page
					// The selected country code is saved alongside the hash for the binding
					// screen, which gets the trimmed phone number as an extra.
					spf.edit().putString("countryCode", countryCode).commit();
					intent.setClass(this, BindPhoneActivity.class);
					intent.putExtra("mobile", true);
					intent.putExtra("phone", register_MP.getText().toString().trim());
					startActivity(intent);
					this.finish();					
				} else { // open email sent active page
					// A fresh timeout cycle and progress dialog are started for the email request,
					// which is sent after a 1000 ms delay.
					resetTimeOutStatus();
					showProcessDialog(getStr(R.string.requestEmailStr));
					checkNetTimeOut();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							String pwd = MD5Tool.md5(password);
							((IProtocolHelper)CEXContext.getConnectionDirector()).requestEmailRegister(spf.getString("userName", ""), left_email.getText().toString().trim(), pwd, RegisterPhoneOrEmail.this);
						}
					}, 1000);
				}
				break;
			default:
				Util.toastInfo(this, getString(R.string.set_pwd_fail2) + "error code:" + responseCode);
				break;
			}
		}
	}

	@Override
	public void onReceivedEmailBind(final TransferableData data) {
		isDeal = true;
		if (!isTimeOut) {
			// The dialog is hidden one second later, not at once, while the result below is
			// handled immediately.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideProgressDialog();
				}
			}, 1000);
			KeyValuePair[] kvpFix = data.getFixedKVPs();

			for (int i = 0; i < kvpFix.length; i++) {
				KeyValuePair kvp = kvpFix[i];

				// Only the first fixed key-value pair is examined; any later pairs are skipped.
				switch (i) {
				case 0:
					// Result 0 opens EmailSendTip with the entered address and closes this screen;
					// results 1–5 only show their messages, and any other value shows nothing.
					switch (kvp.getValue((byte) 0)) {
					case 0:
						Util.toastInfo(this, getStr(R.string.email_result0));
						Intent intent = new Intent(this, EmailSendTip.class);
						intent.putExtra("email", left_email.getText().toString().trim());
						startActivity(intent);
						finish();
						break;
					case 1:
						Util.toastInfo(this, getStr(R.string.email_result1));
						break;
					case 2:
						Util.toastInfo(this, getStr(R.string.email_result2));
						break;
					case 3:
						Util.toastInfo(this, getStr(R.string.email_result3));
						break;
					case 4:
						Util.toastInfo(this, getStr(R.string.email_result4));
						break;
					case 5:
						Util.toastInfo(this, getStr(R.string.email_result5));
						break;
					}
					break;
				}
			}
		}
	}

}
