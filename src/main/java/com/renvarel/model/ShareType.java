/*
 * Share destinations passed to OnShareListener.onShare.
 */
package com.renvarel.model;

public enum  ShareType {
    facebook,
    twitter,
    mms,
}
