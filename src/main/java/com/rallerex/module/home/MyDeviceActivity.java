/*
 * Shows the current device's PN and SN from the stored preferences along with a live status line,
 * and lets the user open explanation dialogs or start unbinding. On create, an empty device id
 * triggers a server preference request. Its reply, OnReceivedPreference, stores the mapped values
 * and refreshes the PN and SN labels. initView and the title-bar refresh button both call
 * requestData, which asks for device status and starts the progress dialog and timeout check.
 * OnReceivedDeviceStatus then fills the status text unless isTimeOut is already set. Both
 * callbacks reach this activity because it passes itself as the receiver.
 */
package com.rallerex.module.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.view.cyx_CustomAlertDialog;

import cw.cex.data.IPreference;
import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IDeviceStatusReceiver;
import cw.cex.data.receiver.IPreferenceReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;

public class MyDeviceActivity extends BaseActivity implements IDeviceStatusReceiver,
        View.OnClickListener,IPreferenceReceiver {

    Button close_btn;
    TextView content_tv;
    private Dialog dialog;
    RelativeLayout gps_status_layout;
    LinearLayout img_device;
    LinearLayout img_gps;
    ImageView img_line;
    /**
     * Login method saved at registration. createDialog compares it with "email" to pick the unbind
     * message, so it must be read before that dialog is built.
     */
    String loginType;
    private cyx_CustomAlertDialog mDialog;
    private TextView mTvStatus;
    TextView title_tv;
    TextView tv_PN;
    TextView tv_SN;
    TextView tv_deviceStatus;
    TextView tv_gps_status;
    TextView tv_unBind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_my_device);
        // Device id of the current device. When it is empty the labels would be blank, so the
        // server preferences are requested and the reply fills them in.
        String pn = CEXContext.getPreference(CEXContext.getCurrentCexNumber())
                .getPreference(IPreference.KEY_DEVICE_ID).getValue();
        if(TextUtils.isEmpty(pn))
        {
        IProtocolHelper protocolHelper=(IProtocolHelper) CEXContext.getConnectionDirector();
        protocolHelper.requestServerPreference(this);
        }
        // initView already sends the first status request through requestData.
        initView();
        // Defaults to an empty string, so loginType is never null, and any value other than
        // "email" selects the mobile message.
        loginType = getSharedPreferences("Register", Context.MODE_PRIVATE).getString("login_type", "");
    }

    @Override
    public void initView() {
        super.initView();
        mTvStatus = (TextView) findViewById(R.id.device_tv_status);
        gps_status_layout = (RelativeLayout) findViewById(R.id.gps_status_layout);
        img_line = (ImageView) findViewById(R.id.img_line);
        img_device = (LinearLayout) findViewById(R.id.device_status_help);
        img_gps = (LinearLayout) findViewById(R.id.device_gps_status_help);
        tv_PN = (TextView) findViewById(R.id.tv_PN);
        tv_SN = (TextView) findViewById(R.id.tv_SN);
        tv_deviceStatus = (TextView) findViewById(R.id.my_device_status);
        tv_gps_status = (TextView) findViewById(R.id.my_device_gps_status);
        tv_unBind = (TextView) findViewById(R.id.tv_unBind);
        setTitle(getStr(R.string.tv_my_device));
        setRight(R.drawable.btn_refresh_bg);
        setRightListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData();

            }
        });

        // The labels show whatever is stored now. Later they are refreshed only from
        // OnReceivedPreference, and only when the device id there is non-empty.
        tv_PN.setText(CEXContext.getPreference(CEXContext.getCurrentCexNumber())
                .getPreference(IPreference.KEY_DEVICE_ID).getValue());
        tv_SN.setText(CEXContext.getPreference(CEXContext.getCurrentCexNumber())
                .getPreference(IPreference.KEY_SN).getValue());
        tv_unBind.setOnClickListener(this);
        img_device.setOnClickListener(this);
        img_gps.setOnClickListener(this);
        requestData();

    }

    /**
     * The request goes out first, then the timeout flag is reset, the progress dialog is shown and
     * the timeout check is started. The status callback uses isTimeOut to decide whether to show
     * the reply.
     */
    private void requestData() {
        IProtocolHelper protocolHelper = (IProtocolHelper) CEXContext.getConnectionDirector();
        protocolHelper.requestServerDeviceStatus(this);
        resetTimeOutStatus();
        showProcessDialog();
        checkNetTimeOut();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any dialog still showing is dismissed and dropped first, so repeated taps on unbind do not
     * stack two dialogs.
     */
    private void createDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new cyx_CustomAlertDialog(this);
        mDialog.setTitle(R.string.unbindStr);
        if(loginType.equals("email"))
        {
            mDialog.setMessage(getResources().getString(R.string.unbind_emial_info));
        }else{
            mDialog.setMessage(getResources().getString(R.string.unbind_mobile_info));
        }
        // The number shown in the dialog is the default device user name from the global config.
        mDialog.setNumber(CEXContext.getGlobalConfig().getDefaultDeviceUserName());
        mDialog.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                mDialog = null;

            }
        });
        // Confirming dismisses the dialog, opens UnBindDeviceActivity and finishes this screen, so
        // back does not return here.
        mDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent = new Intent(MyDeviceActivity.this, UnBindDeviceActivity.class);
                startActivity(intent);
                MyDeviceActivity.this.finish();
            }
        });
    }

    @Override
    public void OnReceivedDeviceStatus(KeyValuePair[] kvps) {
        // Marks the reply as handled even when it is not shown because isTimeOut is set.
        isDeal = true;
        if (!isTimeOut) {
            hideProgressDialog();
            boolean devConnStatus = false;
            boolean sleepStatus = false;
            // Only entries with key 3 change the flags, but the text is set after every entry from
            // the flags' current values, so the last key-3 entry decides the result. Example:
            // status 0x0C has both bit 8 and bit 4 set, and sleep wins; 0x08 shows online; 0x00
            // shows offline.
            for (int i = 0; i < kvps.length; i++) {
                switch (kvps[i].getKey((short) (0))) {
                    // online / sleep status flags
                    case 3: {
                        byte status = kvps[i].getValue((byte) (0));
                        if ((status & 8) == 8) {
                            devConnStatus = true;
                        } else {
                            devConnStatus = false;
                        }
                        if ((status & 4) == 4) {
                            sleepStatus = true;
                        } else {
                            sleepStatus = false;
                        }
                        break;
                    }
                }
                // The sleep bit takes precedence over the connection bit.
                if (sleepStatus) {
                    mTvStatus.setText(R.string.status_sleep);
                } else {
                    if (devConnStatus) {
                        mTvStatus.setText(R.string.status_online);
                    } else {
                        mTvStatus.setText(R.string.status_offline);
                    }
                }

            }

        }

    }

    /**
     * Creates the dialog once and reuses it. The title, content and close button views are looked
     * up only on that first creation, and later calls re-show the same dialog.
     */
    private void myShowDialog(int type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        if (dialog == null) {
            dialog = new Dialog(MyDeviceActivity.this, R.style.half_transparent);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.cyx_dialog_explain);
            Window dialogWindow = dialog.getWindow();
            WindowManager m = getWindowManager();
            Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            // The width is 95 percent of the screen width, so 1080 pixels gives 1026.
            p.width = (int) (d.getWidth() * 0.95);
            dialogWindow.setAttributes(p);
            title_tv = (TextView) dialog.findViewById(R.id.title_tv);
            content_tv = (TextView) dialog.findViewById(R.id.content_tv);
            close_btn = (Button) dialog.findViewById(R.id.close_btn);

        }

        // A new close listener is set on each call, and it cancels the shared dialog.
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    @Override
    public void onClick(View v) {
        // Unbind opens the confirm dialog, and both help areas open the explanation dialog.
        switch (v.getId()) {
            case R.id.tv_unBind:
                createDialog();
                break;
            case R.id.device_gps_status_help:
                myShowDialog(2);
                break;
            case R.id.device_status_help:
                myShowDialog(1);
                break;

        }

    }

    @Override
    public void OnReceivedPreference(TransferableData data) {
        // Builds one local entry per received entry and stores each one in the current device's
        // preferences as soon as it is mapped.
        KeyValuePair[] variableKVPs = data.getVariableKVPs();
        KeyValuePair[] preferences = new KeyValuePair[variableKVPs.length];
        IPreference p = CEXContext.getPreference(CEXContext.getCurrentCexNumber());
        for (int i = 0; i < variableKVPs.length; i++) {
            KeyValuePair kv = new KeyValuePair();
            // Keys -24572 and -24571 both map to KEY_DEVICE_ID, so if both arrive, the later one
            // overwrites the earlier. An unlisted key keeps a fresh KeyValuePair's key, and its
            // value is still copied and stored. Example: an entry with key -24383 and value "X"
            // becomes a KEY_SN entry with value "X".
            short key = variableKVPs[i].getKey((short) (0));
            // map protocol keys to local preference keys
            switch (key) {
                case -24574: {
                    kv.setKey(IPreference.KEY_LICENCE_PLATE_NUM);
                    break;
                }
                case -24573: {
                    kv.setKey(IPreference.KEY_VIN);
                    break;
                }
                case -24572: {
                    kv.setKey(IPreference.KEY_DEVICE_ID);
                    break;
                }
                case -24571: {
                    kv.setKey(IPreference.KEY_DEVICE_ID);
                    break;
                }
                case -24570: {
                    kv.setKey(IPreference.KEY_MANUFACTURE_DATA);
                    break;
                }
                case -24383: {
                    kv.setKey(IPreference.KEY_SN);
                    break;
                }
                default:
                    break;
            }
            kv.setValue(variableKVPs[i].getValue());
            preferences[i] = kv;
            p.setPreference(preferences[i]);
        }
        String pn = CEXContext.getPreference(CEXContext.getCurrentCexNumber())
                .getPreference(IPreference.KEY_DEVICE_ID).getValue();
        // An empty device id leaves the labels as they were.
        if(!TextUtils.isEmpty(pn))
        {
          tv_PN.setText(CEXContext.getPreference(CEXContext.getCurrentCexNumber())
                  .getPreference(IPreference.KEY_DEVICE_ID).getValue());
          tv_SN.setText(CEXContext.getPreference(CEXContext.getCurrentCexNumber())
                  .getPreference(IPreference.KEY_SN).getValue());
          
        }
     
        
    }

}
