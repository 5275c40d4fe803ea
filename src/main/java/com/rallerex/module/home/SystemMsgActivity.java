/*
 * Displays one system message passed in by the caller. onCreate builds the views, then initDate
 * fills the type, time and body from the launching intent.
 */
package com.rallerex.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;

public class SystemMsgActivity extends BaseActivity implements View.OnClickListener {
	private String add_time;
	private String system_msg;
	private TextView singleSystemContent;
	private TextView singleSystemTime;
	private TextView singleSystemType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_system);
		this.initView();
		this.initListener();
		initDate();
	}

	@Override
	public void initView() {
		super.initView();
		setTitle(getString(R.string.setting_msg_system));
		disPlayRight();
		singleSystemType = (TextView) findViewById(R.id.tv_single_system_inform);
		singleSystemTime = (TextView) findViewById(R.id.tv_single_system_time);
		singleSystemContent = (TextView) findViewById(R.id.tv_single_system_info);

	}

	@Override
	public void initListener() {
		super.initListener();
	}

	/**
	 * Reads the extras "add_time" and "system_msg". If either is missing, getStringExtra returns
	 * null and that label is shown empty. The type label always shows the fixed system-inform
	 * string.
	 */
	public void initDate() {
		Intent intent = getIntent();
		add_time = intent.getStringExtra("add_time");
		system_msg = intent.getStringExtra("system_msg");
		singleSystemType.setText(getString(R.string.setting_msg_system_inform));
		singleSystemTime.setText(add_time);
		singleSystemContent.setText(system_msg);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
