/*
 * Shows a share sheet with three share targets and a cancel entry. Each target click first
 * dismisses the dialog and then reports one ShareType to the listener given at construction, while
 * cancel only dismisses.
 */
package com.renvarel.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.listener.OnShareListener;
import com.renvarel.model.ShareType;

public class ShareDialog extends Dialog implements android.view.View.OnClickListener
{
    protected RelativeLayout     rlWeixin;
    
    protected RelativeLayout     rlCircleOfFriends;
    
    protected RelativeLayout     rlSinaBlog;
    
    protected TextView           tvShareCancel;
    
    protected Context            context;
    
    /**
     * Called on every share click without a null check, so it must be non-null.
     */
    protected OnShareListener    listener;
    
    public ShareDialog(Context context, OnShareListener listener)
    {
        super(context, R.style.popupDialog);
        // The layout must be set before init, because init's findViewById calls look up views in
        // it.
        setContentView(R.layout.renvarel_share);
        this.context = context;
        this.listener = listener;
        init();
    }
    
    protected void init()
    {
        rlWeixin = (RelativeLayout) findViewById(R.id.rl_weixin_friends);
        rlCircleOfFriends = (RelativeLayout) findViewById(R.id.rl_circle_of_friends);
        rlSinaBlog = (RelativeLayout) findViewById(R.id.rl_sina_microblog);
        tvShareCancel = (TextView) findViewById(R.id.tv_share_cancel);
        
        rlWeixin.setOnClickListener(this);
        rlCircleOfFriends.setOnClickListener(this);
        rlSinaBlog.setOnClickListener(this);
        tvShareCancel.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rl_weixin_friends:
                // Dismissing first closes the sheet before the listener starts its share.
                dismiss();
                // 微信好友 facebook
                listener.onShare(ShareType.facebook);
                break;
            case R.id.rl_circle_of_friends:
                dismiss();
                // 朋友圈 twitter
                listener.onShare(ShareType.twitter);
                break;
            case R.id.rl_sina_microblog:
                dismiss();
                // 新浪微博 mms
                listener.onShare(ShareType.mms);
                break;
            // Cancel reports nothing to the listener.
            case R.id.tv_share_cancel:
                dismiss();
                break;
        }
    }
}
