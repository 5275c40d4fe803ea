// Stand-in for the Sina Weibo SDK single sign-on handler: the app only declares a field of
// this type.
package com.sina.weibo.sdk.auth.sso;

public class SsoHandler {
}
