/*
 * Collects a PN and SN, checks them locally, then sends a bind request through the connection
 * director and handles the reply in onReceivedBindDevice, since this activity is passed as the
 * IBindDeviceReceiver. onCreate must run initView before initListener and initDate, because both
 * use views that initView looks up. onReceivedBindDevice sets isDeal and ignores the reply if
 * isTimeOut, from BaseActivity, is set. On success the bind status is stored locally and the user
 * goes to a fresh settings screen.
 */
package com.rallerex.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.utli.Util;

import cw.cex.data.IPreference;
import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IBindDeviceReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;

/**
 * Binds a device to the signed-in account by typing its PN and SN (reached from Settings through
 * RegisterActivity). The bind-mode twin of InputNumberActivity, on the same layout.
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener, IBindDeviceReceiver {

    private EditText etInputPN, etInputSN;

    private TextView tvBindBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_input_device_sn_main);

        initView();
        initListener();
        // Runs after initView because it writes into the edit texts found there.
        initDate();
    }

    @Override
    public void initView() {
        super.initView();
        disPlayRight();
        setTitle(getStr(R.string.bind_to_device));
        etInputPN = (EditText) findViewById(R.id.et_input_num_pn);
        etInputSN = (EditText) findViewById(R.id.et_input_num_sn);
        tvBindBtn = (TextView) findViewById(R.id.tv_input_number_btn);
        tvBindBtn.setText(R.string.bind_to_device);
    }

    /**
     * A scan may hand over the numbers as extras "PN" and "SN".
     */
    public void initDate() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives null, which TextView.setText shows as empty text.
            etInputPN.setText(intent.getStringExtra("PN"));
            etInputSN.setText(intent.getStringExtra("SN"));
        }
    }

    @Override
    public void initListener() {
        super.initListener();
        tvBindBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_input_number_btn:
                // The network is checked first, so no input message appears while offline.
                if (!Util.checkNet(this)) {
                    Util.toastInfo(this, getString(R.string.not_network));
                    return;
                }

                // getCurrentFocus is null when no view holds focus, so the keyboard is hidden only
                // through a focused view's window token.
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Input is trimmed, so spaces alone count as empty; the checks run in order and
                // only the first failure is shown, e.g. an empty PN with a 60-character SN reports
                // only the PN message.
                String pn = etInputPN.getText().toString().trim();
                String sn = etInputSN.getText().toString().trim();
                if (pn.length() == 0) {
                    Util.toastInfo(this, getStr(R.string.input_devic_ID));
                    return;
                } else if (pn.length() > 50) {
                    Util.toastInfo(this, getStr(R.string.register_error_remind));
                    return;
                } else if (sn.length() == 0) {
                    Util.toastInfo(this, getStr(R.string.ICCID_remind));
                    return;
                } else if (sn.length() > 50) {
                    Util.toastInfo(this, getStr(R.string.register_error_remind_iccid));
                    return;
                }

                // Resetting, showing the dialog and starting the timeout all happen before the
                // request is sent, so the reply is checked against this request's isTimeOut.
                resetTimeOutStatus();
                showProcessDialog();
                checkNetTimeOut();
                ((IProtocolHelper) CEXContext.getConnectionDirector()).requestBindDevice(pn, sn, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceivedBindDevice(TransferableData data) {
        isDeal = true;
        // A reply after the timeout is dropped without touching the UI, though isDeal is already
        // set.
        if (isTimeOut) return;
        hideProgressDialog();

        // A missing or empty fixed list is treated as a generic failure.
        KeyValuePair[] kvps = data.getFixedKVPs();
        if (kvps == null || kvps.length == 0) {
            Util.toastInfo(this, getStr(R.string.bind_error6));
            return;
        }
        // fixed[0]: 0 bound, 1 bound to another account, 2 unknown PN, 3 wrong SN,
        // 4 this account already has a device, 5 not signed in
        byte result = kvps[0].getValue((byte) 0);
        // Codes 2 and 3 share one message, and 5 or any unknown code falls to default; e.g. result
        // 3 shows nofound_device_ID.
        switch (result) {
            case 0:
                Util.toastInfo(this, getStr(R.string.bindStr));
                // Store the bind status locally, the mirror of UnBindDeviceActivity
                KeyValuePair k = new KeyValuePair();
                k.setKey(IPreference.KEY_BIND_STATUS);
                k.setValue(1);
                // The value is written to the preference store of the current CEX number.
                CEXContext.getPreference(CEXContext.getCurrentCexNumber()).setPreference(k);
                // A fresh settings screen in place of the one that led here (and RegisterActivity)
                Intent intent = new Intent(this, SettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing after startActivity keeps this screen from being returned to with the
                // back key.
                finish();
                break;
            case 1:
                Util.toastInfo(this, getStr(R.string.device_already_register));
                break;
            case 2:
            case 3:
                Util.toastInfo(this, getStr(R.string.nofound_device_ID));
                break;
            case 4:
                Util.toastInfo(this, getStr(R.string.bind_error5));
                break;
            default:
                Util.toastInfo(this, getStr(R.string.bind_error6));
                break;
        }
    }
}
