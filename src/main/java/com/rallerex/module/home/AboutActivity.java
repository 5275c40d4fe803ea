/*
 * onCreate sets the layout, then initView finds the three text views and fills in the name and
 * version, then initListener wires the agreement link. initListener must follow initView because
 * it uses tvUseAccord, which initView assigns. The app name comes from the manifest label and the
 * version from the installed package, and the only action on the screen opens UserAccordActivity.
 */
package com.rallerex.module.home;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;

/**
 * About screen: the app's name and version, and the way to the user agreement.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvAppName;

    private TextView tvAppVersion;

    private TextView tvUseAccord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_about);
        initView();
        initListener();
    }

    @Override
    public void initView() {
        super.initView();
        disPlayRight();
        setTitle(getString(R.string.about_title));

        tvAppName = (TextView) findViewById(R.id.tv_app_name);
        tvAppVersion = (TextView) findViewById(R.id.tv_app_vision);
        tvUseAccord = (TextView) findViewById(R.id.tv_use_accord);

        // loadLabel resolves this application's manifest label through the package manager.
        tvAppName.setText(getApplicationInfo().loadLabel(getPackageManager()));
        // The version is passed as a format argument to about_app_vision, so the string resource
        // must hold a placeholder for it.
        tvAppVersion.setText(getString(R.string.about_app_vision, getVersionName()));
    }

    @Override
    public void initListener() {
        super.initListener();
        tvUseAccord.setOnClickListener(this);
    }

    /**
     * The versionName of the installed package, "" when it can't be read.
     */
    private String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_use_accord:
                startActivity(new Intent(this, UserAccordActivity.class));
                break;
            default:
                break;
        }
    }
}
