/*
 * Lets the user edit a production and a test server address, choose which one to use, and apply
 * the choice. init reads the stored addresses and the test-server flag from the global config into
 * the fields and radio buttons. Save writes valid field pairs and the flag back to that config,
 * then restarts the connection director on the chosen address. Reset puts the screen back to the
 * stored values without writing anything.
 */
package cw.cex.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.logical.CreateConnectiondirector;

public class ServerChoiceActivity extends BaseActivity {

    private RadioGroup radioGroup;
    private RadioButton radioBtnFormal;
    private RadioButton radioBtnTest;
    private Button btnSave;
    private Button btnReset;
    private boolean useTestServer = false;
    private EditText etFormalServersIp;
    private EditText etFormalServersPort;
    private EditText etTestServersIp;
    private EditText etTestServersPort;
    /**
     * Snapshot of the stored addresses taken once in init; Reset reuses the test pair from here
     * rather than reading the config again.
     */
    private String mServerIP;
    private int mServerPort;
    private String mTestServerIP;
    private int mTestServerPort;
    private IGlobalConfig iGlobalConfig;

    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.server_choice);
        initView();
    }

    protected void initView() {
        super.initView();
        init();
    }

    private void init() {
        // The config is fetched first because every field and the radio selection below are filled
        // from it.
        iGlobalConfig = CEXContext.getGlobalConfig();
        radioGroup = (RadioGroup) this.findViewById(R.id.radioGroup);
        radioBtnFormal = (RadioButton) this.findViewById(R.id.radioBtnFormal);
        radioBtnTest = (RadioButton) this.findViewById(R.id.radioBtnTest);
        btnSave = (Button) this.findViewById(R.id.btnSave);
        btnReset = (Button) this.findViewById(R.id.btnReset);
        etFormalServersIp = (EditText) this.findViewById(R.id.etFormalServersIp);
        etFormalServersPort = (EditText) this.findViewById(R.id.etFormalServersPort);
        etTestServersIp = (EditText) this.findViewById(R.id.etTestServersIp);
        etTestServersPort = (EditText) this.findViewById(R.id.etTestServersPort);

        mServerIP = iGlobalConfig.getServerIP();
        mServerPort = iGlobalConfig.getServerPort();
        mTestServerIP = iGlobalConfig.getTestServerIP();
        mTestServerPort = iGlobalConfig.getTestServerPort();
        // useTestServer starts from the stored choice and then follows the radio buttons. It only
        // reaches the config on Save.
        useTestServer = iGlobalConfig.isTestServer();

        if (useTestServer) {
            radioBtnTest.setChecked(true);
        } else {
            radioBtnFormal.setChecked(true);
        }
        etFormalServersIp.setText(mServerIP);
        // The int port is turned into text by string concatenation, e.g. 8080 becomes "8080".
        etFormalServersPort.setText(mServerPort + "");
        etTestServersIp.setText(mTestServerIP);
        etTestServersPort.setText(mTestServerPort + "");

        // The listener only mirrors the selection into useTestServer; nothing is persisted until
        // Save.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioBtnFormal) {
                    useTestServer = false;
                } else if (checkedId == R.id.radioBtnTest) {
                    useTestServer = true;
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pair is written only when both of its fields are non-empty, so an empty port
                // leaves both stored values untouched. If the IP is set but the port is not
                // numeric (e.g. "80a"), the new IP is kept and the old port stays.
                if (etFormalServersIp.getText() != null
                        && etFormalServersPort.getText() != null
                        && !"".equals(etFormalServersIp.getText().toString())
                        && !"".equals(etFormalServersPort.getText().toString())) {
                    iGlobalConfig.setServerIP(etFormalServersIp.getText().toString());
                    try {
                        iGlobalConfig.setServerPort(Integer.parseInt(etFormalServersPort.getText().toString()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Same rule for the test pair, checked on its own, so one pair can be saved while
                // the other is skipped.
                if (etTestServersIp.getText() != null
                        && etTestServersPort.getText() != null
                        && !"".equals(etTestServersIp.getText().toString())
                        && !"".equals(etTestServersPort.getText().toString())) {
                    iGlobalConfig.setTestServerIP(etTestServersIp.getText().toString());
                    try {
                        iGlobalConfig.setTestServerPort(Integer.parseInt(etTestServersPort.getText().toString()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // The director is stopped before its address changes and restarted afterwards, so
                // it does not keep running on the old endpoint.
                iGlobalConfig.setTestServer(useTestServer);
                CEXContext.getConnectionDirector().stop();
                if (useTestServer) {
                    // The address is read back from the config rather than from the fields, so a
                    // pair skipped above falls back to its stored value.
                    CEXContext.getConnectionDirector().setServerAddress(iGlobalConfig.getTestServerIP(), iGlobalConfig.getTestServerPort());
                } else {
                    CEXContext.getConnectionDirector().setServerAddress(iGlobalConfig.getServerIP(), iGlobalConfig.getServerPort());
                }
                // All directors are restarted from the updated global config before the screen
                // closes.
                CreateConnectiondirector cc = new CreateConnectiondirector();
                cc.startAllDirector(CEXContext.getGlobalConfig());
                finish();
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formal values are reread from the config, but the test values come from the init
                // snapshot. Setting a radio button fires the change listener, which also resets
                // useTestServer.
                etFormalServersIp.setText(iGlobalConfig.getServerIP());
                etFormalServersPort.setText(iGlobalConfig.getServerPort() + "");
                etTestServersIp.setText(mTestServerIP);
                etTestServersPort.setText(mTestServerPort + "");

                if (iGlobalConfig.isTestServer()) {
                    radioBtnTest.setChecked(true);
                } else {
                    radioBtnFormal.setChecked(true);
                }
            }
        });
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
