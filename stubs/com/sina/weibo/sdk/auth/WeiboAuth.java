// Stand-in for the Sina Weibo SDK sign-in: the sign-in service can't be reached, so every
// authorisation ends as cancelled.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }

    public void authorize(WeiboAuthListener listener, int type) {
        listener.onCancel();
    }
}
