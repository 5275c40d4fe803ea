package com.rallerex.module.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.renvarel.model.ShareType;

/**
 * Activity form of com.renvarel.ui.ShareDialog: the same share sheet (renvarel_share) at the
 * bottom of the screen. A choice goes to onShare, which BaseActivity implements as the
 * ShareDialog listener does for its screens. It returns no result.
 */
public class ShareDialogActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renvarel_share);

        findViewById(R.id.rl_weixin_friends).setOnClickListener(this);
        findViewById(R.id.rl_circle_of_friends).setOnClickListener(this);
        findViewById(R.id.rl_sina_microblog).setOnClickListener(this);
        findViewById(R.id.tv_share_cancel).setOnClickListener(this);

        // Full width at the bottom, as BaseActivity.right() places ShareDialog
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_weixin_friends:
                // Stays open: the Facebook sign-in and upload report back to this activity.
                onShare(ShareType.facebook);
                break;
            case R.id.rl_circle_of_friends:
                finish();
                onShare(ShareType.twitter);
                break;
            case R.id.rl_sina_microblog:
                finish();
                onShare(ShareType.mms);
                break;
            case R.id.tv_share_cancel:
                finish();
                break;
        }
    }
}
