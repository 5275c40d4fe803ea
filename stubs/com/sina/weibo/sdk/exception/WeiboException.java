// Stand-in for the Sina Weibo SDK: the error a sign-in can end with.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
