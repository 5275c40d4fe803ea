/*
 * Runs a login screen that reads an email or mobile account and password, builds the final
 * username and password hash from them, and starts a connection director for that account. The
 * chosen login type, the success flag and the saved password are kept in the "Register" shared
 * preferences, and init and onResume read them back to fill in the fields. login shows a wait
 * dialog guarded by a 25-second timeout, registers this activity as the director's listener and
 * starts the director. OnConnectionStateChanged then either saves the account, starts the alarm
 * service and opens the home screen, or shows an error and deletes the director. After a
 * successful connection, the server preference reply arrives in OnReceivedPreference, which
 * records whether this counts as a first login.
 */
package cw.cex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.renvarel.db.DBHelper;
import com.rallerex.module.db.AlarmDBHelper;
import com.rallerex.module.dialog.WaitDialog;
import com.rallerex.module.home.homeIndexActivity;
import com.rallerex.module.login.ForgetPwdActivity;
import com.rallerex.module.login.RegisterActivity;
import com.rallerex.module.login.SelectCountry;
import com.rallerex.module.service.AlarmService;
import com.rallerex.module.utli.Util;

import cw.cex.data.IPreference;
import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IPreferenceReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.KeyValuePair;
import cw.cex.integrate.Users;
import cw.cex.logical.CreateConnectiondirector;
import cw.cex.logical.TransferableData;
import cw.cex.ui.util.MD5Tool;

import java.util.List;

/**
 * Listens to three sources: connection state changes for the account being logged in, edits to
 * either username field, and the server preference reply.
 */
public class MyLoginActivity extends BaseActivity implements
		IConnectionDirectorListener, TextWatcher,IPreferenceReceiver {
	private EditText mLoginEmial;
	private EditText mLoginMobile;
	private EditText mLoginPwd_email;
	private EditText mLoginPwd_mobile;
	private LinearLayout mobile_layout;
	private LinearLayout login_top;
	private TextView mLoginOK, tvEmial, tvForgetPwdBtn, tvMoible;
	private static final int REQUEST_COUNTRY_CODE = 1001;
	private TextView mLoginRegister;

	private Handler mHandler = new Handler();

	private WaitDialog waitDialog;
	private String m_username = "";
	/**
	 * Starts as the same placeholder that init writes into the password field for auto-login, so
	 * the check in login can tell the placeholder apart from a typed password.
	 */
	private String m_password = "***###";

	private Runnable mTimeoutWaiter = null;

	private static String LOGIN_SESSIONID = "main_sessionID";
	private SharedPreferences sp;

	private RelativeLayout countryCodeBtn;
	/**
	 * Only used for mobile logins. It is reset to "92" in init when a default user exists, and
	 * replaced by the value returned from SelectCountry.
	 */
	private String countryCode = "92";
	private String loginType = "";
	TextView tv_countryCode;
	ImageView img_countryCode;
	private String PROJECT_CODE =  "*(0607)#";
	/**
	 * Holds the trimmed username exactly as typed, before login adds the country prefix.
	 * saveUserInformation passes it to setDefaultDevice.
	 */
	private String saveDefaultName;
	
	 /**
	  * Set in init only when a default user name is stored. These flags let login swap in the
	  * saved password and default number.
	  */
	 private boolean isAutoLogin_email = false;
	    
	 private boolean isAutoLogin_phone = false;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_main);
		// The extra defaults to true, so the global context is set unless the caller passes false.
		if (getIntent().getBooleanExtra("isExit", true)) {
			CEXContext.getGlobalConfig().setContext(MyLoginActivity.this);
		}
		initView();
		// Posted by loginDialog and removed by closeDialog, onBackPressed and onDestroy. It runs
		// only if no connection state arrives within the delay. It then dismisses the dialog and
		// stops the director for the current m_username.
		mTimeoutWaiter = new Runnable() {
			public void run() {
				if (waitDialog != null) {
					if (waitDialog.isShowing()) {
						waitDialog.cancel();
					}
				}
				Toast.makeText(MyLoginActivity.this, getString(R.string.historytrack_request_overtime), Toast.LENGTH_SHORT).show();
				CEXContext.getConnectionDirector(m_username).stop();
			}
		};
	}

	@Override
	protected void initView() {
		super.initView();
		 init();
		changeRegisterText();
	}
	
	private void changeRegisterText() {
		SpannableString ss = new SpannableString(getStr(R.string.login_register));
		// Colours and makes clickable the text from index 10 to the end of the register string.
		// The tap opens RegisterActivity.
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3b87d3")),
				10, ss.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setColor(Color.parseColor("#3b87d3"));
			}

			@Override
			public void onClick(View widget) {

				Intent register = new Intent();
				register.setClass(MyLoginActivity.this, RegisterActivity.class);
				startActivity(register);
			}
		}, 10, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mLoginRegister.setText(ss);
		// A transparent highlight keeps the link from flashing a background on tap, and
		// LinkMovementMethod is what makes the ClickableSpan receive clicks.
		mLoginRegister.setHighlightColor(Color.TRANSPARENT);
		mLoginRegister.setMovementMethod(LinkMovementMethod.getInstance());
	}

	protected void onPause() {
		super.onPause();

	}

	protected void onResume() {
		super.onResume();
		loginType = sp.getString("login_type", "mobile");
		if (loginType.equals("email")) {
			hideMobile();
		}else{
			hideEmial();
		}
		// Each name is set before its password, because setting the name fires afterTextChanged,
		// which clears both password fields. Reversing the order would leave the password empty.
		if (sp.getBoolean("isSuccess", false)) {
			if (loginType.equals("email")) {
				mLoginEmial.setText(sp.getString("defName", ""));
				mLoginPwd_email.setText(sp.getString("password", ""));
			} else {
				mLoginMobile.setText(sp.getString("defName", ""));
				mLoginPwd_mobile.setText(sp.getString("password", ""));
			}
		}
	}

	public void init() {
		mLoginEmial = (EditText) findViewById(R.id.et_login_input_email);
		mLoginMobile = (EditText) findViewById(R.id.et_login_mobile);
		mLoginPwd_email = (EditText) findViewById(R.id.et_login_emial_password);
		mLoginPwd_mobile = (EditText) findViewById(R.id.et_login_mobile_pwd);

		mobile_layout = (LinearLayout) findViewById(R.id.mobile_login_layout);

		login_top =(LinearLayout) findViewById(R.id.login_top);
		
		mLoginOK = (TextView) findViewById(R.id.tv_login_btn);
		mLoginRegister = (TextView) findViewById(R.id.tv_register_btn);
		tvForgetPwdBtn = (TextView) findViewById(R.id.tv_forget_pwd_btn);

		tvEmial = (TextView) findViewById(R.id.email_text);
		tvMoible = (TextView) findViewById(R.id.moible_text);

		countryCodeBtn = (RelativeLayout) findViewById(R.id.countryCodeBtn);

		tvEmial.setOnClickListener(loginListener);
		tvMoible.setOnClickListener(loginListener);
		countryCodeBtn.setOnClickListener(loginListener);

		mLoginOK.setOnClickListener(loginListener);

		tvForgetPwdBtn.setOnClickListener(loginListener);

		mLoginEmial.addTextChangedListener(this);
		mLoginMobile.addTextChangedListener(this);
		sp = getSharedPreferences("Register", MODE_PRIVATE);
		loginType = sp.getString("login_type", "mobile");
		
		String default_userName = CEXContext.getGlobalConfig()
				.getDefaultDeviceUserName();
		tv_countryCode=(TextView) findViewById(R.id.tv_countryCode);
		img_countryCode=(ImageView) findViewById(R.id.img_countryCode);
		tv_countryCode.setOnClickListener(loginListener);
		img_countryCode.setOnClickListener(loginListener);
		
		// A stored default user other than "_default_" or empty turns on auto-login. The
		// placeholder password is written after the name for the same afterTextChanged reason as
		// in onResume.
		if (!default_userName.equals("_default_") && !default_userName.equals("")) {
			countryCode = "92";
			tv_countryCode.setText("+92");
			if (loginType.equals("email")) {
				 isAutoLogin_email = true;
				mLoginEmial.setText(default_userName);
				mLoginPwd_email.setText("***###");
			} else {
				 isAutoLogin_phone = true;
				mLoginMobile.setText(default_userName);
				mLoginPwd_mobile.setText("***###");
			}
		} 
	}

	private void hideMobile() {
		// Only saves the current loginType; it changes no views.
		sp.edit().putString("login_type", loginType).commit();
	}

	private void hideEmial() {
		mobile_layout.setVisibility(View.VISIBLE);
		tvMoible.setTextColor(getResources().getColor(R.color.white));
		tvEmial.setTextColor(getResources().getColor(R.color.black));
		loginType = "mobile";
		sp.edit().putString("login_type", loginType).commit();
	}
	
	private View.OnClickListener loginListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.email_text://切换到email
				hideMobile();
				break;
			case R.id.moible_text://切换到moible
				hideEmial();
				break;
			case R.id.tv_login_btn://登录
				login();
				break;
			case R.id.tv_forget_pwd_btn:
				Intent forgetIntent = new Intent(MyLoginActivity.this,
						ForgetPwdActivity.class);
				startActivity(forgetIntent);
				break;
			case R.id.countryCodeBtn:
			case R.id.tv_countryCode:
			case R.id.img_countryCode:
				// Picking a country disables phone auto-login, so the next login hashes whatever
				// password is in the field.
				isAutoLogin_phone=false;
				startActivityForResult(new Intent(MyLoginActivity.this, SelectCountry.class), REQUEST_COUNTRY_CODE);
				break;
			
			default:
				break;
			}
		}
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores cancelled results. On success, the "code" extra replaces countryCode and is
		// shown with a leading "+".
		if (resultCode == RESULT_OK && REQUEST_COUNTRY_CODE == requestCode) {
			countryCode = data.getExtras().getString("code");
			tv_countryCode.setText("+"+countryCode);
    	} 
	};

	private void login() {
		// Clears the success flag before trying, so onResume does not refill fields from a stale
		// success.
		sp.edit().putBoolean("isSuccess", false).commit();

		// 登录时，关闭可能出现的软键盘
		if (getCurrentFocus() != null) {
			InputMethodManager manager = ((InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		if (loginType.equals("email")) {
			saveDefaultName = mLoginEmial.getText().toString().trim();
			m_username = mLoginEmial.getText().toString().trim();
			m_password = mLoginPwd_email.getText().toString().trim();
		} else {
			saveDefaultName = mLoginMobile.getText().toString().trim();
			m_password = mLoginPwd_mobile.getText().toString().trim();
			m_username = mLoginMobile.getText().toString().trim();
		}
		
		// The project code is checked before the empty-field checks, so it opens
		// ServerChoiceActivity without any login attempt.
		if (m_password.equals(PROJECT_CODE)) {
			Intent i = new Intent();
			i.setClass(this, ServerChoiceActivity.class);
			startActivity(i);
		} else {
			if (m_username.equals("")) {
				Util.toastInfo(MyLoginActivity.this,
						getString(R.string.number_notNull));
			} else if (m_password.equals("")) {
				Util.toastInfo(MyLoginActivity.this,
						getString(R.string.pwd_notNull));
			}else if (loginType.equals("mobile") && TextUtils.isEmpty(countryCode)) {
				Util.toastInfo(MyLoginActivity.this, getStr(R.string.notice_input_countryCode));
			}else {
				loginDialog();
				
				if(loginType.equals("mobile")){
					// The prefix is added after validation. For example, country code "92" and
					// input "3001234567" become "0092-3001234567".
					m_username="00"+countryCode+"-"+m_username;
				}
				
				// The hash step is taken unless an auto-login flag is set and the field still
				// holds the placeholder. In that case, the saved preference password and the
				// default CEX number replace both values.
				if ((!isAutoLogin_email && !isAutoLogin_phone) || !m_password.equals("***###")) {
					// the password that registration fills in is saved as its MD5 already
					if (!m_password.equals(sp.getString("password", "")))
						m_password = MD5Tool.md5(m_password);
				} else {
					// 自动登录：使用已保存的密码和默认账号
					m_password = CEXContext.getPreference(
							CEXContext.getCurrentCexNumber()).getPreference(
							IPreference.KEY_PASSWORD).getValue();
					m_username = CEXContext.getGlobalConfig()
							.getDefaultCexNumber();
				}
				
				
				// The listener is added before the director is started, so no state change is
				// missed. It is keyed by the same m_username that the callbacks later use.
				CEXContext.getConnectionDirector(m_username)
						.addConnectionDirectorListener(MyLoginActivity.this);
				CreateConnectiondirector cd = new CreateConnectiondirector();
				cd.StartNewDirector(m_username, m_password);
			}
		}
	}

	private void loginDialog() {
		// An existing dialog is cancelled only if it is still showing. Removing the old timeout
		// before posting the new one keeps repeated taps to a single pending timeout.
		if (waitDialog != null) {
			if (waitDialog.isShowing()) {
				waitDialog.cancel();
				waitDialog = null;
			}
		}
		waitDialog = new WaitDialog(this, getStr(R.string.loading));
		waitDialog.show();
		waitDialog.setCanceledOnTouchOutside(false);
		// 添加超时执行的程序
		mHandler.removeCallbacks(mTimeoutWaiter);
		mHandler.postDelayed(mTimeoutWaiter, 25000);
	}

	private void saveUserInformation() {

		// The account data is written only when addDeviceUserName returns true. When it returns
		// false, no database, files or preferences are touched.
		CEXContext.getGlobalConfig().setExitState(false);
		// 保存用户名到用户管理
		if (CEXContext.getGlobalConfig().addDeviceUserName(m_username,
				1, 1, "")) {
			DBHelper dbHelper = new DBHelper(this);
			dbHelper.createDataBase();
			
			// This local sp shadows the field but opens the same "Register" preferences file.
			SharedPreferences sp = getSharedPreferences("Register", MODE_PRIVATE);
			sp.edit().putString("userName", "").commit();

			CEXContext.getGlobalConfig().createAllFilesForDirector(
					m_username);

			// 保存设备登陆用户名和密码
			IPreference m_Preference = CEXContext.getPreference(m_username);
			m_Preference.setPreference(new KeyValuePair(
					IPreference.KEY_USER_NAME, m_username));
			m_Preference.setPreference(new KeyValuePair(
					IPreference.KEY_PASSWORD, m_password));
			// 保存默认设备
			CEXContext.getGlobalConfig().setDefaultDevice(
					saveDefaultName);
			CEXContext.getGlobalConfig().setDefaultCexNumber(m_username);
			if (loginType.equals("mobile")) {
				sp.edit().putString("countryCode", countryCode).commit();
			}
		}
	}

	// 在保存用户后使用
	private void saveSessionID() {
		// Stores the director's integer session id as a string under "main_sessionID" in this
		// account's preferences. It must run after saveUserInformation has created the account's
		// files.
		KeyValuePair kvp = new KeyValuePair();
		kvp.setKey(LOGIN_SESSIONID);
		String sID = Integer.valueOf(
				CEXContext.getConnectionDirector(m_username).getSessionID())
				.toString();
		kvp.setValue(sID);
		CEXContext.getPreference(m_username)
				.setPreference(kvp);
	}

	@Override
	public void OnConnectionStateChanged(IConnectionDirector director,
			int newState, int oldState) {
		// State 2 saves the account and starts AlarmService. It clears the alarm list, removes
		// this listener and stores the session id. It then opens the home screen after 500 ms and
		// asks the server for preferences, which reach OnReceivedPreference.
		if (newState == 2) {
			// 保存用户信息
			saveUserInformation();
			//为当前登录用户启动服务和发送请求
			AlarmDBHelper helper = new AlarmDBHelper(MyLoginActivity.this);
			helper.createDataBase();
			Intent intent = new Intent(MyLoginActivity.this, AlarmService.class);
			startService(intent);
			CEXContext.getAlarmManage().getAlarmList().clear();
			CEXContext.getConnectionDirector(m_username).removeConnectionDirectorListener(
					MyLoginActivity.this);
			saveSessionID();

			// 跳到主菜单
			handler.postDelayed(new Runnable() {
				public void run() {
					Intent i = new Intent(MyLoginActivity.this,
							homeIndexActivity.class);
					startActivity(i);
					finish();
					closeDialog();
				}
			}, 500);
			 ((IProtocolHelper)CEXContext.getConnectionDirector(m_username)).requestServerPreference(this);  
				
		} else if (4 == newState) {
			closeDialog();
			Util.toastInfo(this, getString(R.string.connect_error));
			CEXContext.getConnectionDirector(m_username).stop();
			CEXContext.deleteConnectionDirector(m_username);
		} else if (8 == newState) {
			closeDialog();
			Util.toastInfo(this, getString(R.string.main_already_login));
			CEXContext.getConnectionDirector(m_username).stop();
			CEXContext.deleteConnectionDirector(m_username);
		} else if (3 == newState
				|| 5 == newState) {
			closeDialog();
			Util.toastInfo(this, getString(R.string.login_fails));
			CEXContext.getConnectionDirector(m_username).stop();
			CEXContext.deleteConnectionDirector(m_username);
		} else if (9 == newState) {
			
			short failedCode = CEXContext.getConnectionDirector(m_username).getLoginFailedCode();
			
			// Failure code 9 has its own message. Any other code is appended in hex, for example
			// code 3 gives the prefix followed by "0x03".
			if (failedCode == 9) {
				Util.toastInfo(this, getStr(R.string.activiated_email));
			} else {
				Util.toastInfo(this, String.format("%s0x%02X", getString(R.string.start_longin_failed), CEXContext.getConnectionDirector(m_username).getLoginFailedCode()));
			}
			closeDialog();
			CEXContext.getConnectionDirector(m_username).stop();
			CEXContext.deleteConnectionDirector(m_username);
		}
	}

	public void closeDialog() {
		if (waitDialog != null) {
			if (waitDialog.isShowing())
				waitDialog.dismiss();
		}
		// Also cancels the pending timeout, so a closed dialog cannot be followed by a timeout
		// toast.
		if (mHandler != null && mTimeoutWaiter != null)
			mHandler.removeCallbacks(mTimeoutWaiter);
	}

	@Override
	public void OnReceivedServerMessage(IConnectionDirector director,
			String message, int type) {
	}

	@Override
	public void onDestroy() {
		// Removes the listener, dismisses the dialog, drops the timeout, and then clears mHandler.
		// Later null checks on mHandler in closeDialog and onBackPressed depend on this.
		CEXContext.getConnectionDirector(m_username).removeConnectionDirectorListener(
				this);
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		if (mHandler != null) {
			if (mTimeoutWaiter != null) {
				mHandler.removeCallbacks(mTimeoutWaiter);
			}
			mHandler = null;
		}
		super.onDestroy();
	}

	private void intentToMain(String plateNum) {
		Intent intent = new Intent();
		// Because && binds tighter than ||, the condition reduces to: plate number empty and the
		// user not in the saved list. Only then is FIRSTLOGIN stored as true.
		if (sp.getBoolean("FIRSTLOGIN", true) && !isExitsUser(m_username) && TextUtils.isEmpty(plateNum) || TextUtils.isEmpty(plateNum) && !isExitsUser(m_username)) {
			sp.edit().putBoolean("FIRSTLOGIN", true).commit();
		} else {
			sp.edit().putBoolean("FIRSTLOGIN", false).commit();
		}

		// saveUserInformation runs here a second time, after the state-2 call, now after the
		// server preferences have arrived.
		saveUserInformation();
	}
	
	@Override
	public void onBackPressed() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.cancel();
			waitDialog = null;
		}
		if (mHandler != null && mTimeoutWaiter != null) {
			mHandler.removeCallbacks(mTimeoutWaiter);
		}
		finish();
		super.onBackPressed();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Editing either username field clears both password fields. This prevents a saved
		// password or the auto-login placeholder from being sent for a different account.
		mLoginPwd_email.setText("");
		mLoginPwd_mobile.setText("");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	
	/**
	 * Compares names exactly against every stored user and returns false for an empty list.
	 */
	private boolean isExitsUser(String userName){
		
		boolean isExits = false;
		
		List<Users> userList = CEXContext.getGlobalConfig().getAllUsersList();
		
		for(int i = 0; i < userList.size(); i++){
			
			if(userList.get(i).getUserName().equals(userName)){
				isExits = true;
				break;
			}
		}
		
		return isExits;
		
	}

	@Override
	public void OnReceivedPreference(TransferableData transData) {
		// The reply ends the waiting state, so the dialog and timeout are closed before parsing.
		this.closeDialog();
		
		KeyValuePair kvps[] = transData.getVariableKVPs();
		String plateNum = "";
		for (int i = 0; i < kvps.length; i++) {
			// Reads each pair's short key. Only key -24574 is kept, and its value becomes the
			// plate number, which stays empty if the key is absent.
			short tag = kvps[i].getKey((short) 0);
			switch (tag) {
			case -24574:
				plateNum = kvps[i].getValue();
				break;

			default:
				break;
			}
		}
		intentToMain(plateNum);
	}
}
