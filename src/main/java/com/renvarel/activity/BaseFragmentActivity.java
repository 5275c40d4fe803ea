/*
 * Fragment-based counterpart of the base screen, with title bar buttons, a wait dialog, a
 * 30-second timeout and sharing the screen to Facebook. right() opens ShareDialog, whose choice
 * calls onShare; that opens a publish session when needed, and then statusCallback or onShare
 * calls uploadPicture. On the drive record screen with a map, uploadPicture waits for an
 * asynchronous map snapshot, merges it into a screenshot and only then posts. uiHelper receives
 * create, resume, pause, stop, save, result and destroy so the session survives the login round
 * trip.
 */
package com.renvarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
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
import com.google.android.gms.maps.GoogleMap;
import com.rallerex.module.SApplication;
import com.rallerex.module.dialog.WaitDialog;

import java.util.Arrays;

/**
 * fragment基础页面
 */
public class BaseFragmentActivity extends FragmentActivity implements OnShareListener {

	/**
	 * These stay null until initView runs.
	 */
	protected ImageView button_left;
	protected TextView button_right;

	/**
	 * Passed to ScreenUtil as the screen to capture and the context when a map snapshot is merged.
	 */
	protected Activity activity;

	/**
	 * Created in onCreate on the main thread; the timeout runnable is posted to it and removed
	 * from it.
	 */
	Handler handler;

	/**
	 * hideProgressDialog only hides this and keeps the reference, so once it is created
	 * showProcessDialog shows the same instance again.
	 */
	protected WaitDialog mProgressDialog;

	/**
	 * The timeout runnable sets isTimeOut; while isDeal is true it does nothing.
	 * resetTimeOutStatus clears both.
	 */
	protected boolean isTimeOut = false;
	protected boolean isDeal = false;

	/**
	 * isShare is set by onShare and cleared by uploadPicture, so statusCallback uploads only for a
	 * pending share.
	 */
	protected UiLifecycleHelper uiHelper;
	//默认不需要分享
	protected boolean isShare = false;

	/**
	 * uploadPicture compares this: "DriveRecordsDetailActivity" selects the map merge path, and
	 * any other value shares a plain screenshot.
	 */
	protected String shareTag = "";
	/**
	 * Set by subclasses that show a map; while it is null, the drive record share does not take a
	 * map snapshot but a plain screenshot.
	 */
	protected GoogleMap map = null;

	/**
	 * Callback for session changes.
	 */
	protected Session.StatusCallback statusCallback = new Session.StatusCallback() {
		// Runs on every session state change, but uploads only when the session is opened and a
		// share is pending.
		@Override
		public void call(Session session, SessionState state, Exception exception) {

			//session打开且需要分享时上传截图
			if (state.isOpened() && isShare) {
				uploadPicture(session);
			}
		}
	};

	//保存用来分享的图片
	private Bitmap mBitmap = null;

	/**
	 * 上传照片
	 * 
	 * @param session
	 */
	protected void uploadPicture(final Session session) {
		// one upload per share request: a later opened state of the session uploads nothing
		isShare = false;
		//显示过渡动画
		showProcessDialog();
		// 回调
		final Request.Callback uploadPhotoRequestCallback = new Request.Callback() {
			// Runs once the upload finishes, on either the snapshot path or the plain path below.
			@Override
			public void onCompleted(Response response) {
				//隐藏进度框
				hideProgressDialog();

				if (response.getError() != null) {
					Toast.makeText(BaseFragmentActivity.this, "Failed posting on the Wall", Toast.LENGTH_LONG)
							.show();

					System.err.println("Share error:" + response.getError().getErrorMessage());
				} else {
					// Success is reported only when the response carries a non-empty string id.
					Object photoId = response.getGraphObject().getProperty("id");
					if (photoId != null && photoId instanceof String && !TextUtils.isEmpty((String) photoId)) {
						Toast.makeText(BaseFragmentActivity.this, "Succsefully posted on the facebook Wall",
								Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(BaseFragmentActivity.this,
								"Failed uploading the photo\no respons",
								Toast.LENGTH_LONG).show();
					}
				}



			}
		};
		//行车记录详情页需要把地图截图拼接进来
		if (shareTag.equals("DriveRecordsDetailActivity")) {
			//顶栏+地图顶部textView的高度
			final float height = findViewById(R.id.top_layout).getHeight() + findViewById(R.id.top_layout3).getHeight() + 20;
			// height is the top bar plus the text row plus 20; for example 100 + 60 + 20 = 180 px,
			// handed to toConformBitmap with the screenshot and the snapshot. The upload is sent
			// from inside the snapshot callback and the method returns at once, because the
			// snapshot arrives later.
			if (map != null) {
				map.snapshot(new GoogleMap.SnapshotReadyCallback() {

					@Override
					public void onSnapshotReady(Bitmap bitmap) {
						// The screenshot is taken when the snapshot is ready, not when
						// uploadPicture was called.
						mBitmap = ScreenUtil.toConformBitmap(activity, ScreenUtil.takeScreenShot(activity), bitmap, height);
						//地图截图是异步的,拼接完成后再上传
						Request request = Request.newUploadPhotoRequest(session,
								mBitmap,
								uploadPhotoRequestCallback);
						request.getParameters().putString("message", "");
						request.executeAsync();
					}
				});
				return;
			}
		}
		// Every other screen, and the drive record without a map, shares a plain screenshot.
		mBitmap = ScreenUtil.takeScreenShot(BaseFragmentActivity.this);
		Request request = Request.newUploadPhotoRequest(session,
				mBitmap,
				uploadPhotoRequestCallback);
		request.getParameters().putString("message", "");
		request.executeAsync();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 隐藏标题
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// Created before uiHelper so that timeouts posted during setup have a handler.
		handler = new Handler();

		// statusCallback is given to uiHelper so session changes reach the upload logic.
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);

		// Registered with the application here and removed again in onDestroy.
		SApplication.getInstance().addActivity(this);

	}

	/**
	 * Call after setting a layout with right_view_2 and back_view_2; right() and back() can be
	 * overridden to change what the buttons do.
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

	/**
	 * 点击右键后的执行动作
	 */
	protected void right() {
		// full screen
		ShareDialog shareDialog = new ShareDialog(this, this);
		// The dialog is shown first; then its window is made full width, stripped of padding and
		// pinned to the bottom.
		shareDialog.show();

		//手动设置宽度为全屏
		Window win = shareDialog.getWindow();
		//取消padding
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = shareDialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		shareDialog.getWindow().setAttributes(lp);

		//设置位置
		shareDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	protected void back() {
		// 结束并销毁此activity
		finish();
	}

	/**
	 * Takes a string resource id, not text.
	 */
	protected void setActivityTitle(int title) {
		String tString = getResources().getString(title);
		((TextView) findViewById(R.id.title_view_2)).setText(tString);
	}

	/**
	 * 隐藏右键(保留位置)
	 */
	public void disPlayRight() {
		// Looks the view up again instead of using button_right, so it works even before initView.
		findViewById(R.id.right_view_2).setVisibility(View.INVISIBLE);
	}

	/**
	 * A dialog that is only hidden is not rebuilt: after the first call the same WaitDialog is
	 * shown again. Any exception is swallowed.
	 */
	protected void showProcessDialog() {
		try {
			hideProgressDialog();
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
	 * This does not cancel the pending timeout, so the runnable can still toast later unless
	 * isDeal is true or onDestroy removes it.
	 */
	protected void hideProgressDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.hide();
			}
		} catch (Exception e) {
		}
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
		if (timeoutRunable != null) {
			handler.removeCallbacks(timeoutRunable);
		}

		SApplication.getInstance().removeActivity(this);
		super.onDestroy();

		uiHelper.onDestroy();
	}

	protected void showTimeOutError() {
		String errorStr = getStr(R.string.request_timeout);
		showLongThoast(errorStr);
	}

	/**
	 * 隐藏分享按钮
	 */
	protected void hideShareView() {
		button_right.setVisibility(View.INVISIBLE);
	}

	/**
	 * 保持fb分享正常
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Passing pause, resume and stop to uiHelper lets the Facebook session track this screen.
		uiHelper.onPause();
	}

	/**
	 * 保持fb分享正常
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	/**
	 * 保持fb分享正常
	 */
	@Override
	protected void onStop() {
		super.onStop();
		uiHelper.onStop();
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

		// Restarts the countdown of 30 * 1000 = 30000 ms, keeping only the latest pending timeout.
		if (timeoutRunable != null) {
			handler.removeCallbacks(timeoutRunable);
		}
		handler.postDelayed(timeoutRunable, 30 * 1000);
	}

	/**
	 * 用于到循环的代码里面重置超时未请求的状态
	 */
	protected void resetTimeOutStatus() {
		// Call this before each repeated request so that a handled flag left from the previous one
		// does not silence the timeout.
		isTimeOut = false;
		isDeal = false;
	}

	/**
	 * Fires 30 s after checkNetTimeOut. If isDeal is still false, it sets isTimeOut, hides the
	 * dialog and shows the timeout toast.
	 */
	Runnable timeoutRunable = new Runnable() {
		public void run() {
			if (!isDeal) {
				isTimeOut = true;
				hideProgressDialog();
				showTimeOutError();
			}

		}
	};;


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
				// place. A session that is not open is opened for publishing with publish_actions;
				// statusCallback then uploads. An open session goes straight to upload.
				if (session.isClosed()) {
					session = new Session(this);
					Session.setActiveSession(session);
				}
				if (!session.isOpened() && !session.isClosed()) {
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

}
