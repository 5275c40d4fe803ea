/*
 * Shows the screen that follows an email registration. Resend asks the connection director to
 * register the email again, using the user name and password stored in the "Register" preferences.
 * Done records an email login in those preferences and opens the login screen. The resend reply
 * arrives in onReceivedEmailBind, which returns early once isTimeOut is set, hides the dialog and
 * shows the message chosen by the result byte.
 */
package com.rallerex.module.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.utli.Util;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IRequestEmailReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;
import cw.cex.ui.MyLoginActivity;

public class EmailSendTip extends BaseActivity implements View.OnClickListener,
		IRequestEmailReceiver {

	private Button doneBtn, resendBtn;

	private SharedPreferences spf = null;
	/**
	 * The email comes from the intent's "email" extra, and the password is read from preferences
	 * once in initView.
	 */
	String emial, pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_register_done);
		initView();
		initListener();
		this.setTitle(getStr(R.string.vefifyEmial_title));
		this.disPlayRight();
	}

	@Override
	protected void initView() {
		super.initView();

		spf = getSharedPreferences("Register", MODE_PRIVATE);

		doneBtn = (Button) findViewById(R.id.btn_done);
		resendBtn = (Button) findViewById(R.id.resend_btn);

		emial = getIntent().getStringExtra("email");
		pwd = spf.getString("password", "");

	}

	@Override
	protected void initListener() {
		super.initListener();
		doneBtn.setOnClickListener(this);
		resendBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resend_btn:
			// The user name is re-read on every click, unlike pwd, which was captured at startup.
			String userName = getSharedPreferences("Register", MODE_PRIVATE)
					.getString("userName", "");

			// The timeout state is reset, the dialog shown and the timeout armed before the
			// request; the callback checks isTimeOut before using the reply.
			resetTimeOutStatus();
			showProcessDialog(getStr(R.string.requestEmailStr));
			checkNetTimeOut();

			((IProtocolHelper) CEXContext.getConnectionDirector())
					.requestEmailRegister(userName, emial, pwd, this);

			break;

		case R.id.btn_done:

			// The email becomes defName, and unlike the phone path, userName and password are not
			// rewritten here.
			spf.edit().putString("defName", emial).commit();
			spf.edit().putString("login_type", "email").commit();
			spf.edit().putBoolean("isSuccess", true).commit();
			spf.edit().putBoolean("FIRSTLOGIN", true).commit();

			Intent i = new Intent(this, MyLoginActivity.class);
			startActivity(i);

			finish();

			break;

		default:

			break;

		}

	}

	@Override
	public void onReceivedEmailBind(TransferableData data) {
		// Setting isDeal first records the reply even when it arrives after the timeout.
		isDeal = true;
		if (isTimeOut == true) {
			return;
		}
		hideProgressDialog();
		KeyValuePair kvp;
		KeyValuePair[] kvpFix = data.getFixedKVPs();
		int i = 0;
		for (; i < kvpFix.length; i++) {
			kvp = kvpFix[i];
			switch (i) {
			case 0:
				// Results 0 to 5 each map to their own message; any other value hides the dialog
				// without showing anything.
				byte result = kvp.getValue((byte) 0);
				switch (result) {
				case 0:

					Util.toastInfo(EmailSendTip.this, getStr(R.string.email_result0));

					break;

				case 1:
					Util.toastInfo(EmailSendTip.this, getStr(R.string.email_result1));
					break;

				case 2:
					Util.toastInfo(EmailSendTip.this, getStr(R.string.email_result2));
					break;

				case 3:
					Util.toastInfo(EmailSendTip.this, getStr(R.string.email_result3));
					break;

				case 4:
					Util.toastInfo(EmailSendTip.this, getStr(R.string.email_result4));
					break;

				case 5:
					Util.toastInfo(EmailSendTip.this, getStr(R.string.email_result5));
					break;

				default:
					break;
				}
			}

		}

	}

}
