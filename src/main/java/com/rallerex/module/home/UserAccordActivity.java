/*
 * Shows the user agreement, an HTML page bundled in the app's assets, in a WebView whose text
 * encoding is set to UTF-8 and with JavaScript enabled, under a titled header.
 */
package com.rallerex.module.home;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;

/**
 * 用户协议Activity
 *
 */
public class UserAccordActivity extends BaseActivity implements View.OnClickListener{
	
	private WebView mwebView;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_accord);
        initView();
        initListener();
	}

	@Override
	public void initView() {
		super.initView();
		setTitle(getString(R.string.user_accord_title));
		disPlayRight();
		mwebView=(WebView) findViewById(R.id.webview);
		path="file:///android_asset/html/user_agree.html";
		mwebView.getSettings().setDefaultTextEncodingName("UTF-8");  
		mwebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); // 滚动条风格，滚动条覆盖在网页上 
		mwebView.getSettings().setJavaScriptEnabled(true);
		mwebView.loadUrl(path); 
	}

	@Override
	public void initListener() {
		super.initListener();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// A tap on title_Left closes the page; other ids do nothing.
			case R.id.title_Left:
				finish();
				break;
			default:
				break;
		}
	
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
