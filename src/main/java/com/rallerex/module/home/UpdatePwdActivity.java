/*
 * Changes the account password. Three input fields each have a status icon that is hidden at start
 * and revealed by a MyPwd watcher on first input, showing a check or an error by length and by
 * whether new and confirm match. Submitting checks the network, hides the keyboard, and requires
 * all fields non-empty, new equal to confirm, and both passing Util.isRegex. It then sends MD5
 * hashes of old and new through the connection director under the base class timeout handling. On
 * success the director is stopped, a new one is started with the new hash, the hash is stored as
 * the saved password and the page closes.
 */
package com.rallerex.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.dialog.ShareDialogActivity;
import com.rallerex.module.utli.Util;

import cw.cex.data.IChangePasswordReceiver;
import cw.cex.data.IPreference;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.CreateConnectiondirector;
import cw.cex.ui.util.MD5Tool;

public class UpdatePwdActivity extends BaseActivity implements View.OnClickListener, IChangePasswordReceiver {
	private EditText etOldPwd;
	private EditText etNewPwd;
	private EditText etComfirmNewPwd;
	private TextView tvUpdatePwdBtn;
	private ImageView img_old_pwd;
	private ImageView img_new_pwd;
	private ImageView img_confirm_new_pwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_changing_password_new);
		initView();
		// Must follow initView, which assigns the icons; initListener comes after so watchers
		// attach only for icons that exist.
		initVisibility();
		initListener();
		
	}
	public void initView() {
		super.initView();
		setTitle(getString(R.string.update_pwd_title));
		disPlayRight();
		etOldPwd = (EditText) findViewById(R.id.old_pwd);
		etNewPwd = (EditText) findViewById(R.id.new_pwd);
		etComfirmNewPwd = (EditText) findViewById(R.id.confirm_new_pwd);
		tvUpdatePwdBtn = (TextView)findViewById(R.id.update_pwd_complete);
		
		img_old_pwd = (ImageView) findViewById(R.id.img_old_pwd);
		img_new_pwd = (ImageView) findViewById(R.id.img_new_pwd);
		img_confirm_new_pwd = (ImageView) findViewById(R.id.img_confirm_new_pwd);
		
	}
	
	/**
	 * Each icon is null-checked, so a layout without some of them still works and simply gets no
	 * watcher for that field.
	 */
	public void initVisibility(){
		if(img_old_pwd != null){
			img_old_pwd.setVisibility(View.GONE);
		}
		if(img_new_pwd != null){
			img_new_pwd.setVisibility(View.GONE);
		}
		if(img_confirm_new_pwd != null){
			img_confirm_new_pwd.setVisibility(View.GONE);
		}
	}

	public void initListener() {
		super.initListener();
		// button_right is inherited from the base activity; its taps come to onClick here
		// alongside the submit button.
		button_right.setOnClickListener(this);
		tvUpdatePwdBtn.setOnClickListener(this);
		if(img_old_pwd != null){
			etOldPwd.addTextChangedListener(new MyPwd(img_old_pwd));
		}
		if(img_new_pwd != null){
			etNewPwd.addTextChangedListener(new MyPwd(img_new_pwd));
		}
		if(img_confirm_new_pwd != null){
			etComfirmNewPwd.addTextChangedListener(new MyPwd(img_confirm_new_pwd));
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.update_pwd_complete:
				if(!Util.checkNet(UpdatePwdActivity.this)){
					Util.toastInfo(UpdatePwdActivity.this, getString(R.string.not_network));			
					// With no network the submit ends before the keyboard is hidden or any field
					// is read.
					break;
				}
				// hide the soft keyboard before submitting
				if (getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				// Values are trimmed, so leading or trailing spaces never become part of the
				// password.
				String oldPwd = etOldPwd.getText().toString().trim();
				String newPwd = etNewPwd.getText().toString().trim();
				String confirmPwd = etComfirmNewPwd.getText().toString().trim();
				
				if (oldPwd.length() == 0) {
					Util.toastInfo(UpdatePwdActivity.this, getString(R.string.update_pwd_remind_old));
					return;
				}
				if (newPwd.length() == 0) {
					Util.toastInfo(UpdatePwdActivity.this, getString(R.string.update_pwd_remind_new));
					return;
				}
				if (confirmPwd.length() == 0) {
					Util.toastInfo(UpdatePwdActivity.this, getString(R.string.update_pwd_remind_confirm));
					return;
				}				
				// On mismatch only the confirm field is cleared, leaving the new password for the
				// user to retype against.
				if(!newPwd.equals(confirmPwd)){
					Util.toastInfo(UpdatePwdActivity.this, getString(R.string.update_pwd_remind_confirm_error));
					etComfirmNewPwd.setText("");
				return;
				}
				if(!Util.isRegex(newPwd) || !Util.isRegex(confirmPwd)){
					Util.toastInfo(UpdatePwdActivity.this, getString(R.string.pwd_err));	
				return;
				}
				resetTimeOutStatus();
				showProcessDialog();
				checkNetTimeOut();
				// Only MD5 hashes leave the device; the reply arrives in OnChangePasswordResponse,
				// which must see isTimeOut unset to act.
				CEXContext.getConnectionDirector().requestServerChangePassword(this, MD5Tool.md5(oldPwd), MD5Tool.md5(newPwd));
			break;

			case R.id.right_view_2:
				Intent shareIntent = new Intent(this, ShareDialogActivity.class);
				startActivity(shareIntent);
			break;
		}
	}

	@Override
	public void OnChangePasswordResponse(int state) {
		isDeal = true;	
		if(isTimeOut){
			return;
		}
		hideProgressDialog();
		switch (state) {
			case 0:
				Util.toastInfo(UpdatePwdActivity.this, getString(R.string.update_pwd_success));
				
				//stop the current director
				CEXContext.getConnectionDirector().stop();
				
				//set the new director again with the password
				CreateConnectiondirector cd = new CreateConnectiondirector();
				// The hash is recomputed from the current field text rather than from what was
				// sent, so the field must not change while the request is pending.
				cd.StartNewDirector(CEXContext.getCurrentCexNumber(),MD5Tool.md5(etNewPwd.getText().toString().trim()));
				
				//save the new password into the preference
				IPreference pref = CEXContext.getPreference(CEXContext.getCurrentCexNumber());
				pref.setPreference(new KeyValuePair(IPreference.KEY_PASSWORD, MD5Tool.md5(etNewPwd.getText().toString().trim())));
				
				//close the activity
				this.finish();
				break;
			case 1://Password error,fail to change password
				Util.toastInfo(UpdatePwdActivity.this, getString(R.string.update_pwd_remind_old_error));
				break;
			// State 2 and any unknown state show the same failure text with the code appended,
			// e.g. "…2".
			case 2:
				Util.toastInfo(UpdatePwdActivity.this, getString(R.string.update_pwd_fail_remind) + state);
				break;
			default:
				Util.toastInfo(UpdatePwdActivity.this, getString(R.string.update_pwd_fail_remind) + state);
				break;
		}
	}
	
	/**
	 * One watcher per icon; it decides what to do from the icon's view id, and the confirm icon is
	 * updated from both the new and confirm fields.
	 */
	class MyPwd implements TextWatcher{
		
		ImageView mPwdView = null;
		
		 public MyPwd(ImageView pwdView) {
			mPwdView = pwdView;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The first keystroke reveals the icon that initVisibility hid.
			if(mPwdView.getVisibility() == View.GONE){
				mPwdView.setVisibility(View.VISIBLE);
			}
			// Six characters is the threshold: "12345" shows the error icon, "123456" the check,
			// then the new and confirm icons get their match checks.
			if(s.length() >= 6){
				// Typing in the new field marks itself valid and, if confirm already has text,
				// re-marks the confirm icon by equality.
				if(mPwdView.getId() == R.id.img_new_pwd){
					String vlaue = etComfirmNewPwd.getText().toString();
					mPwdView.setImageResource(R.drawable.img_confirm);
					if(!Util.isEmpty(vlaue)){
						if(!s.toString().equals(vlaue)){
						img_confirm_new_pwd.setImageResource(R.drawable.img_bug);
						}else{
							img_confirm_new_pwd.setImageResource(R.drawable.img_confirm);
						}
					}
				}else if(mPwdView.getId() == R.id.img_confirm_new_pwd){
					String vlaue = etNewPwd.getText().toString();
					if(!Util.isEmpty(vlaue)){
						if(!s.toString().equals(vlaue)){
							img_confirm_new_pwd.setImageResource(R.drawable.img_bug);	
						}else{
							img_confirm_new_pwd.setImageResource(R.drawable.img_confirm);	
						}
					}else{
						img_confirm_new_pwd.setImageResource(R.drawable.img_confirm);	
					}
				}else{
					mPwdView.setImageResource(R.drawable.img_confirm);	
				}
			}else{
				// Under six characters only this field's own icon turns to the error mark; the
				// other icons are left as they were.
				mPwdView.setImageResource(R.drawable.img_bug);	
			}
		}	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
