/*
 * Starts a Weibo OAuth authorization from the given activity and keeps the authorization code it
 * returns. The constructor stores the activity and a URL; toWeibo_url builds a WeiboAuth with a
 * fixed key, redirect address and scope list, then authorizes with a listener whose onComplete
 * writes the "code" value into mCode.
 */
package com.rallerex.module.utli;

import android.app.Activity;
import android.os.Bundle;

import com.renvarel.util.Log4Trace;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class ShareUtil
{
	protected Activity activity;

	protected String URL, mCode;

	protected static final String OAUTH2_ACCESS_TOKEN_URL = "https://open.weibo.cn/oauth2/access_token";

	public ShareUtil(Activity activity, String url)
	{
		this.activity = activity;
		this.URL = url;
	}

	public void toWeibo_url()
	{
		WeiboAuth mWeiboAuth = new WeiboAuth(activity, "YOUR_WEIBO_APP_KEY", "http://www.app.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

		mWeiboAuth.authorize(new WeiboAuthListener()
		{
			@Override
			public void onWeiboException(WeiboException e)
			{
			}

			@Override
			public void onComplete(Bundle values)
			{
				Log4Trace.d("onComplete");

				// Bundle.getString gives null when there is no "code" entry, so mCode can be null
				// even after onComplete runs.
				String code = values.getString("code");
				mCode = code;
			}

			@Override
			public void onCancel()
			{
			}
		}, 0);
	}
}
