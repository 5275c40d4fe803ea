/*
 * Shows the car fault description screen: sets its layout and title, runs the base initView and
 * hides the share view.
 */
package com.renvarel.activity;

import android.os.Bundle;

import com.pelberix.cex.telenor.R;

public class FaultDescActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renvarel_fault_detail_layout);
		setTitle(getStr(R.string.car_fault_str));
		initView();
		hideShareView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
