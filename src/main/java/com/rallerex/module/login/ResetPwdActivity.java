/*
 * Password reset screen: the confirm button checks network, a non-empty password, its format and
 * that both fields match. It then sends the MD5 of the new password with the hash stored under
 * "password" in preferences. OnChangePasswordResponse acts only while isTimeOut is false; on code
 * 0 it stops the connection director and opens MyLoginActivity. onResume restarts the connection
 * director so a request can be sent.
 */
package com.rallerex.module.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.utli.Util;

import cw.cex.data.IChangePasswordReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.ui.MyLoginActivity;
import cw.cex.ui.util.MD5Tool;

/**
 * 忘记密码
 */
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener,IChangePasswordReceiver{
	private EditText etPwd, etConfirmPwd;
	private TextView tvCompleteBtn;
	private SharedPreferences spf = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pwd);
		initView();
		initListener();
	}
	
	@Override
	public void initView() {
		super.initView();
		disPlayRight();
		setTitle(getString(R.string.reset_pwd_title));
		spf = getSharedPreferences("Constants.REGISTER_SP", MODE_PRIVATE);
		etPwd = (EditText)findViewById(R.id.et_reset_pwd_input);
		etConfirmPwd = (EditText)findViewById(R.id.et_reset_pwd_confirm);
		
		tvCompleteBtn = (TextView)findViewById(R.id.tv_reset_pwd_btn);
	}
	
	@Override
	public void initListener() {
		super.initListener();
		tvCompleteBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_Left:
			finish();
			break;
		case R.id.tv_reset_pwd_btn: //confirm button
			
			// Each failed check shows its toast and leaves the switch, so no request is sent.
			if (!Util.checkNet(this)) {
				// 没有网络弹出提示
				Util.toastInfo(this, getString(R.string.not_network));
				break;
			}
			// 新密码输入框非空检测
			String password = etPwd.getText().toString().trim();
			if (password.length() <= 0) {
				Util.toastInfo(this, getString(R.string.reset_pwd_no_input_pwd));
				break;
			}
			// 新密码格式检测
			if(!Util.isRegex(password)){
				Util.toastInfo(this, getString(R.string.pwd_err));
				break;
			}
			// 读取确认密码
			String confirmPwd = etConfirmPwd.getText().toString().trim();
			// 密码与确认密码不一致
			if (!confirmPwd.equals(password)) {
				Util.toastInfo(this, getString(R.string.reset_pwd_pwd_inconformity));
				break;
			}
			// 密码输入正确且确认密码输入正确
			resetTimeOutStatus();
			showProcessDialog();
			checkNetTimeOut();
			// The confirmation field is hashed, which at this point equals the trimmed password.
			CEXContext.getConnectionDirector().requestServerChangePassword(this, spf.getString("password",""), MD5Tool.md5(confirmPwd));
			break;
		default:
			break;
		}
	}
	
	@Override
	public void OnChangePasswordResponse(final int responseCode) { 
		isDeal = true;
		if(!isTimeOut){
			hideProgressDialog();
			switch (responseCode) {
			case 1:
				Util.toastInfo(this, getString(R.string.reset_pwd_old_pwd_error));
				break;
			case 0: //reset success
				Util.toastInfo(this, getString(R.string.reset_pwd_success));
				// The connection is stopped before returning to login; onResume of any screen that
				// restarts it will start it again.
				CEXContext.getConnectionDirector().stop();
				Intent intent = new Intent(ResetPwdActivity.this,MyLoginActivity.class);
				startActivity(intent);
				ResetPwdActivity.this.finish();
				break;
			case 2:
				// Code 2 and any unknown code show the same failure message with the code
				// appended.
				Util.toastInfo(this, getString(R.string.reset_pwd_fail) + responseCode);
				break;
			default:
				Util.toastInfo(this, getString(R.string.reset_pwd_fail) + responseCode);
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume so the connection stopped after a successful reset, or never
		// started, is running before the next request.
		CEXContext.getConnectionDirector().setStartType(1);
		CEXContext.getConnectionDirector().start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
