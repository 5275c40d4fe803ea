/*
 * Shows device installation steps with a torch toggle, then continues to RegisterPhoneOrEmail. The
 * screen is kept on, and the flash button drives toggleFlash, which holds the camera open only
 * while the torch is lit. onPause releases the camera and onResume reopens it.
 */
package com.rallerex.module.login;

import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;

public class InstallDevice extends BaseActivity implements View.OnClickListener {
	private Camera m_Camera;
	private TextView flash;
	// Flashlight
	private int flashState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_device);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initView();
		initListener();

		setTitle(getStr(R.string.installDevice));
		disPlayRight();
	}

	public void toggleFlash() {
		if (flashState == 0) {
			PackageManager pm = getPackageManager();
			FeatureInfo[] features = pm.getSystemAvailableFeatures();

			for (FeatureInfo f : features) {
				// The torch is lit only when the system lists the camera-flash feature and no
				// camera is held; otherwise the state stays 0 and the icon is unchanged.
				if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name) && null == m_Camera) { // 判断设备是否支持闪光灯
					m_Camera = Camera.open();
					Camera.Parameters parameters = m_Camera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					m_Camera.setParameters(parameters);
					m_Camera.startPreview();
					flash.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.flash_on, 0, 0);
					flashState = 1;
					break;
				}
			}
		} else {
			if (m_Camera != null) {
				m_Camera.stopPreview();
				m_Camera.release();
				m_Camera = null;
				flashState = 0;
				flash.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.flash_off, 0, 0);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// the camera goes back to the system while the screen is away; the torch comes on again on resume
		if (m_Camera != null) {
			m_Camera.stopPreview();
			m_Camera.release();
			m_Camera = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (flashState == 1) {
			// toggleFlash turns the torch on only from state 0, so the state is cleared first to
			// make it reopen the camera.
			flashState = 0;
			toggleFlash();
		}
	}

	public void initView() {
		super.initView();
		flash = (TextView) findViewById(R.id.flash);
	}

	public void initListener() {
		super.initListener();
		flash.setOnClickListener(this);
	}

	public void goNext(View v) {
		Intent intent = new Intent(InstallDevice.this,
				RegisterPhoneOrEmail.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so back from the next screen skips
		// it.
		finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_Left:
			finish();
			break;
		case R.id.flash:
			toggleFlash();
			break;
		default:
			break;
		}
	}
}
