/*
 * Callback that receives the ShareType chosen for a share action.
 */
package com.renvarel.listener;

import com.renvarel.model.ShareType;

public interface OnShareListener {

    void onShare(ShareType type);
}
