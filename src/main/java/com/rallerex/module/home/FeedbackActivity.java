/*
 * Sends the user's typed feedback to the server and reacts to the server's reply. A submit click
 * checks the network, hides the keyboard and rejects blank text. It then sets up the timeout
 * tracking and a progress dialog before calling requestServerFeedback on the connection director.
 * The reply comes back in onFeedbackResponse, which reads the first fixed key-value pair as a
 * status byte. The inherited isDeal and isTimeOut flags link the reply to the timeout check, so a
 * reply that arrives after isTimeOut is set gets no toast and no navigation.
 */
package com.rallerex.module.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.utli.Util;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IFeedbackReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;

/**
 * ================================
 * <p/>
 * 處理 反馈信息的具體類。
 * <p/>
 * ================================
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener, IFeedbackReceiver {


    /**
     * Feedback text input, read and trimmed only when submit is clicked.
     */
    private EditText etFeedback;

    /**
     * Submit button, the one view this screen wires to onClick itself.
     */
    private TextView tvSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_feedback_main);
        initView();
        initListener();
    }


    @Override
    public void initView() {
        super.initView();
        disPlayRight();
        setTitle(getString(R.string.feedback_title));

        etFeedback = (EditText) findViewById(R.id.edit_workmate_content);
        tvSubmit = (TextView) findViewById(R.id.feedback_submit);
    }

    @Override
    public void initListener() {
        super.initListener();
        tvSubmit.setOnClickListener(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_Left:
                finish();
                break;
            case R.id.feedback_submit:

                // The network check comes first, so an offline tap shows a toast and leaves the
                // keyboard, dialog and timeout state untouched.
                if (!Util.checkNet(this)) {
                    Util.toastInfo(this, getString(R.string.not_network));
                    break;
                }

                // getCurrentFocus() can be null when no view holds focus, and the window token is
                // only taken when it is not.
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(
                                    getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Trimming makes whitespace-only input count as empty, e.g. "   " becomes "" with
                // length 0 and only the reminder toast is shown.
                String feedback = etFeedback.getText().toString().trim();
                if (feedback.length() == 0
                        || TextUtils.isEmpty(feedback)) {
                    Util.toastInfo(this, getString(R.string.setting_feedback_input_remind));
                    break;
                }

                // Timeout state, progress dialog and timeout check are all set up before the
                // request is sent, so a fast reply already finds them in place when
                // onFeedbackResponse runs.
                resetTimeOutStatus();
                showProcessDialog();
                checkNetTimeOut();

                ((IProtocolHelper) CEXContext.getConnectionDirector()).requestServerFeedback(this, feedback, null);

                break;
            default:
                break;
        }

    }


    @Override
    public void onFeedbackResponse(TransferableData data) {
        // isDeal is set before the timeout test, so a reply marks the request handled even when it
        // arrives too late to be shown.
        isDeal = true;
        // When isTimeOut is already set, the reply is dropped and the dialog is not hidden here.
        if (!isTimeOut) {
            hideProgressDialog();
            KeyValuePair[] kvpFix = data.getFixedKVPs();

            // The loop walks every fixed pair, but only index 0 is acted on and the rest fall to
            // default.
            for (int i = 0; i < kvpFix.length; i++) {
                KeyValuePair kvp = kvpFix[i];
                switch (i) {
                    case 0: {
                        // Status byte: 0x00 means success (toast, open SettingActivity, close this
                        // screen), 0x01 shows the failure toast, and any other value does nothing
                        // beyond the dialog already being hidden.
                        byte _state = kvp.getValue((byte) 1);
                        Log.e("feedback_state", "" + _state);
                        if (_state == (byte) 0x00) {
                            Util.toastInfo(this,
                                    getString(R.string.setting_feedback_submint_success));
                            Intent settingIntent = new Intent(this, SettingActivity.class);
                            startActivity(settingIntent);
                            finish();
                        } else if (_state == (byte) 0x01) {
                            Util.toastInfo(this, getString(R.string.setting_feedback_submint_fail));
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }

    }
}
