/*
 * Base screen that provides a title bar with back and share buttons, a wait dialog with a
 * 30-second network timeout, and sharing a screenshot to Facebook. initView must run after the
 * subclass sets a layout holding the bar views, because right(), back(), hideShareView and the
 * disPlay methods use the buttons it finds. Sharing goes from right() to ShareDialog to onShare,
 * which opens a publish session if needed; statusCallback or onShare itself then calls
 * uploadPicture, which posts the screenshot and reports the result by toast. The timeout runnable,
 * the wait dialog and the isTimeOut/isDeal flags all work through the one Handler created in
 * onCreate.
 */
package com.renvarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.telenor.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.renvarel.listener.OnShareListener;
import com.renvarel.model.ShareType;
import com.renvarel.ui.ShareDialog;
import com.renvarel.util.ScreenUtil;
import com.rallerex.module.SApplication;
import com.rallerex.module.dialog.WaitDialog;

import cw.cex.integrate.CEXContext;

import java.util.Arrays;

/**
 * 基础页面
 */
public class BaseActivity extends Activity implements OnShareListener {

	/**
	 * Both stay null until initView runs, so every method that touches them needs initView first.
	 */
	protected ImageView button_left;
	protected TextView button_right;

	/**
	 * Created in onCreate; every timeout post and removal goes through it, so checkNetTimeOut and
	 * removeTimeOut need onCreate to have run.
	 */
	public Handler handler;

	/**
	 * hideProgressDialog sets this back to null, so at most one dialog is tracked at a time.
	 */
	protected WaitDialog mProgressDialog;

	/**
	 * The timeout runnable sets isTimeOut when it fires. While isDeal is true the runnable does
	 * nothing, so a finished request can mark itself handled. resetTimeOutStatus sets both back to
	 * false.
	 */
	protected boolean isTimeOut = false;
	protected boolean isDeal = false;
	//标识当前请求

	protected String shareTag = "";
	//需要加载share图片的界面请求的都是这个tag

	protected Bitmap mBitmap = null;
	//保存用来分享的图片
	String fbPhotoAddress = null;

	/**
	 * Receives the activity's create, save, result and destroy calls so the Facebook session can
	 * finish a login that leaves this screen and returns.
	 */
	protected UiLifecycleHelper uiHelper;

	/**
	 * onShare sets this and uploadPicture clears it, so statusCallback uploads only while a share
	 * is pending; a session that opens without a share request posts nothing.
	 */
	protected boolean isShare = false;

	/**
	 * Callback for session changes.
	 */
	protected Session.StatusCallback statusCallback = new Session.StatusCallback() {
		// Runs on every session state change, but uploads only when the state is opened and a
		// share is pending.
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			//session打开且需要分享时上传截图
			if (state.isOpened() && isShare) {
				uploadPicture(session);
			}
		}
	};

	/**
	 * 上传照片
	 * 
	 * @param session
	 */
	private void uploadPicture(Session session) {
		// one upload per share request: a later opened state of the session uploads nothing
		isShare = false;
		//显示过度动画
		showProcessDialog();

		// 回调
		Request.Callback uploadPhotoRequestCallback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				//隐藏进度框
				hideProgressDialog();

				if (response.getError() != null) {
					Toast.makeText(BaseActivity.this, "Failed posting on the Wall", Toast.LENGTH_LONG)
							.show();
					System.err.println("Share error:" + response.getError().getErrorMessage());
				} else {
					// Success is reported only when the response carries a non-empty string id; a
					// response without one counts as a failed upload.
					Object photoId = response.getGraphObject().getProperty("id");
					if (photoId != null && photoId instanceof String && !TextUtils.isEmpty((String) photoId)) {
						Toast.makeText(BaseActivity.this, "Succsefully posted on the facebook Wall", Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(BaseActivity.this, "Failed uploading the photo\no respons",
								Toast.LENGTH_LONG).show();
					}
				}



			}
		};

		// The screenshot is taken at call time and the request runs asynchronously, so the result
		// arrives later in the callback above.
		Request request = Request.newUploadPhotoRequest(session,
				ScreenUtil.takeScreenShot(BaseActivity.this),
				uploadPhotoRequestCallback);
		request.getParameters().putString("message", "");
		request.executeAsync();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 隐藏标题
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// Built in onCreate on the main thread, so it posts to the main looper and the timeout
		// runnable may touch dialogs and toasts.
		handler = new Handler();

		// statusCallback is given to uiHelper so session changes reach the upload logic;
		// uiHelper.onCreate then restores session state from the bundle.
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);

		// Registered with the application here and removed again in onDestroy.
		SApplication.getInstance().addActivity(this);

	}

	protected void setRightListener(View.OnClickListener listener) {
		button_right.setOnClickListener(listener);
	}

	/**
	 * hide share
	 */
	protected void hideShareView() {
		button_right.setVisibility(View.INVISIBLE);
	}

	/**
	 * 点击右键后的执行动作
	 */
	protected void right() {

		// full screen
		ShareDialog shareDialog = new ShareDialog(this, this);

		// The dialog is shown first; then its window is stretched to full width, its padding is
		// removed and it is pinned to the bottom edge.
		shareDialog.show();
		//手动设置宽度为全屏
		//取消padding
		Window win = shareDialog.getWindow();
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = shareDialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		shareDialog.getWindow().setAttributes(lp);

		//设置位置
		shareDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

	}

	protected void back() {
		// 结束并销毁此activity
		finish();
	}

	protected void setTitle(String title) {
		((TextView) findViewById(R.id.title_view_2)).setText(title);
	}

	/**
	 * 隐藏右键(保留位置)
	 */
	public void disPlayRight() {
		button_right.setVisibility(View.INVISIBLE);
	}

	/**
	 * 隐藏左键(保留位置)
	 */
	public void disPlayLeft() {
		button_left.setVisibility(View.INVISIBLE);
	}

	/**
	 * 设置右键item图片背景
	 * 
	 * @param id
	 */
	public void setRight(int id) {
		button_right.setBackgroundResource(id);
	}

	/**
	 * Any earlier dialog is closed and dropped first, so each call builds a new WaitDialog with
	 * the loading text. Back can cancel it, a touch outside cannot, and any exception while
	 * showing is swallowed.
	 */
	protected void showProcessDialog() {
		try {
			hideProgressDialog();
			mProgressDialog = null;
			if (mProgressDialog == null) {
				mProgressDialog = new WaitDialog(this, getStr(R.string.loading));
			}
			mProgressDialog.setCancelable(true);//用户是否能取消
			mProgressDialog.setCanceledOnTouchOutside(false);//外边触及不能取消
			mProgressDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Same as the method above, but with a message supplied by the caller.
	 */
	protected void showProcessDialog(String msg) {
		try {
			hideProgressDialog();
			mProgressDialog = null;
			if (mProgressDialog == null) {
				mProgressDialog = new WaitDialog(this, msg);
			}
			mProgressDialog.setCancelable(true);//用户是否能取消
			mProgressDialog.setCanceledOnTouchOutside(false);//外边触及不能取消
			mProgressDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Hiding the dialog also cancels any pending timeout, so closing it when a response arrives
	 * keeps the timeout error from showing.
	 */
	protected void hideProgressDialog() {
		//隐藏进度框的时候删除超时的控制
		removeTimeOut();

		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
		}
		// The field is cleared even if dismiss() threw.
		mProgressDialog = null;
	}

	protected void showThoast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	protected void showLongThoast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * 得到指定的资源字串
	 * 
	 * @param resouceId
	 * @return
	 */
	protected String getStr(int resouceId) {
		return getResources().getString(resouceId);
	}

	protected int getColorID(int colorId) {
		return getResources().getColor(colorId);
	}

	@Override
	protected void onDestroy() {
		// The dialog and any pending timeout are cleared before teardown, so neither runs against
		// a destroyed window.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		//清除全部的timeout监听
		if (timeOutRunable != null) {
			handler.removeCallbacks(timeOutRunable);
		}

		SApplication.getInstance().removeActivity(this);
		super.onDestroy();

		uiHelper.onDestroy();

	}

	/**
	 * Call after setting a layout that contains right_view_2 and back_view_2. The right button
	 * then runs right() and the left one runs back(), and subclasses can override either.
	 */
	protected void initView() {

		button_right = (TextView) findViewById(R.id.right_view_2);
		button_left = (ImageView) findViewById(R.id.back_view_2);
		button_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				right();
			}

		});
		button_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}

		});

	}

	protected void initListener() {

	}

	/**
	 * share implement
	 */
	@Override
	public void onShare(ShareType shareType) {
		// Only the facebook type does anything; every other type falls through to the default
		// case.
		switch (shareType) {
			case facebook:

				isShare = true;
				Session session = Session.getActiveSession();
				// A closed session (e.g. after logout) can't open again, so a new one takes its
				// place. A session that is not open is opened for publishing; statusCallback then
				// uploads once it opens. An open session goes straight to upload.
				if (session.isClosed()) {
					session = new Session(this);
					Session.setActiveSession(session);
				}
				if (!session.isOpened() && !session.isClosed()) {
					// statusCallback is attached so the upload starts once the session opens.
					Session.OpenRequest openRequest = new Session.OpenRequest(this).
							setPermissions(Arrays.asList("public_profile", "publish_actions"))
							.setCallback(statusCallback);
					session.openForPublish(openRequest);
				} else {
					uploadPicture(session);
				}

				break;
			default:
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * 将activity结果交给uiHelper处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets uiHelper finish a pending Facebook login; dialogCallback only
		// logs.
		uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}

	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.e("MainActivity",
					String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.e("MainActivity", "Success!");
		}
	};

	/**
	 * 检查超时
	 */
	protected void checkNetTimeOut() {
		// Restarts the countdown of 30 * 1000 = 30000 ms. Any pending timeout is removed first, so
		// repeated calls keep only the latest one.
		if (timeOutRunable != null) {
			handler.removeCallbacks(timeOutRunable);
		}
		handler.postDelayed(timeOutRunable, 30 * 1000);
	}

	/**
	 * 用于到循环的代码里面重置超时未请求的状态
	 */
	protected void resetTimeOutStatus() {
		// Call this before each new request when requests repeat; otherwise the handled flag of
		// the previous request would keep the timeout silent.
		isTimeOut = false;
		isDeal = false;
	}

	/**
	 * Fires 30 s after checkNetTimeOut unless it is removed. If isDeal is still false, it sets
	 * isTimeOut, closes the dialog and shows the timeout toast.
	 */
	Runnable timeOutRunable = new Runnable() {
		public void run() {
			if (!isDeal) {
				isTimeOut = true;
				hideProgressDialog();
				showTimeOutError();
			}

		}
	};;

	/**
	 * 显示超时提示
	 */
	protected void showTimeOutError() {
		String errorStr = getStr(R.string.request_timeout);
		showLongThoast(errorStr);
	}
	
	
	/**
	 * 去除跟网络访问TimeOut相关的监听
	 */
	 protected void removeTimeOut(){
		//清除全部的timeout监听
			if (timeOutRunable != null) {
				// hideProgressDialog and onDestroy also remove this runnable.
				handler.removeCallbacks(timeOutRunable);
			}
	 }
	 
	 
	 
		
		/**
		 * 事件统计设定
		 */
		 @Override
		    protected void onResume( ) {
		        super.onResume( );
		        // The statistics module of CEXContext is told about resume and pause after the
		        // framework call.
		        CEXContext.getStatistics( ).setOnResume(this);
		  
		    }
		  
		    @Override
		    protected void onPause( ) {
		        super.onPause( );
		        CEXContext.getStatistics( ).setOnPause(this);
		    }

}
