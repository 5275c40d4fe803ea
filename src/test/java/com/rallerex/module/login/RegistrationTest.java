/*
 * Drives the app's pre-login screens under Robolectric: registering a device by scanned QR code or
 * typed PN/SN, creating a phone or e-mail account, resetting a forgotten password, and picking a
 * country. It also covers the messages for mistakes, restarting a session and the request timer.
 * Every step goes through the base class's runner and fake server. After each click the test must
 * wait with waitFor or runUntil, which advance the looper until the expected activity or condition
 * appears, before it touches the next screen. The small helpers find views by id or by visible
 * text and act on them directly. Toasts and dialogs are read through Robolectric's shared shadows,
 * so their latest value reflects whatever the last step showed.
 */
package com.rallerex.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelberix.cex.telenor.AppTestBase;
import com.pelberix.cex.telenor.R;
import com.rallerex.module.home.UserAccordActivity;
import com.rallerex.module.home.homeIndexActivity;
import com.rallerex.module.utli.TimerUtil;
import com.rallerex.zxing.activity.CaptureActivity;
import com.renvarel.model.CountryModule;
import com.renvarel.util.ParseCountryData;

import cw.cex.data.IProtocolHelper;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.logical.TransferableData;
import cw.cex.ui.MyLoginActivity;
import cw.cex.ui.util.MD5Tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Registration (QR scan or typed PN/SN, password, phone or e-mail), forgotten password and the country picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RegistrationTest extends AppTestBase
{
	/**
	 * setText fills the field directly without key events, so only text watchers see the change.
	 */
	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id)
	{
		// Runs the view's click listener synchronously; an id missing from the layout fails here
		// with a NullPointerException.
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id)
	{
		// Works for EditText fields too, since they are TextViews.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the link in a text, as LinkMovementMethod would. */
	private static void clickLink(Activity a, int id)
	{
		// The text must be a Spanned with at least one ClickableSpan, otherwise the cast or the
		// [0] index fails the test; only the first link is tapped.
		TextView v = (TextView) a.findViewById(id);
		Spanned s = (Spanned) v.getText();
		s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(v);
	}

	/** Taps the view that shows the text or is described by it (views bound by android:onClick only). */
	private static void tap(Activity a, String text)
	{
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches case-insensitively and on substrings, so the loop below keeps
		// only a view whose description or whole text equals the label exactly.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (View v : found)
			if (text.equals(v.getContentDescription()) || v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			{
				v.performClick();
				return;
			}
		// Reached when nothing matched exactly, even if views containing the text were found.
		throw new AssertionError("no view " + text);
	}

	private String str(int id)
	{
		// Resolves through the top activity, so an activity must already be launched.
		return runner.top().getString(id);
	}

	private void waitToast(final String text)
	{
		// runUntil's result is ignored here so that, on timeout, the assertEquals below reports
		// which toast was actually shown.
		runner.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private String waitCode(final String to)
	{
		// The number includes the calling-code prefix, e.g. "0092-3001234567", as the fake server
		// records it.
		assertTrue(runner.runUntil(() -> server.lastSmsCode(to) != null));
		return server.lastSmsCode(to);
	}

	/** Starts the app at the login screen, once the service has set up the director on its own thread. */
	private MyLoginActivity openLogin()
	{
		runner.launch();
		MyLoginActivity login = runner.waitFor(MyLoginActivity.class);
		runner.run(500);
		return login;
	}

	private InputNumberActivity openInputNumber()
	{
		// The register entry is a link span inside the text view, hence clickLink rather than
		// click.
		clickLink(openLogin(), R.id.tv_register_btn);
		RegisterActivity r = runner.waitFor(RegisterActivity.class);
		runner.run(500); // startAllDirector sets up the director on its own thread
		click(r, R.id.tv_input_bind_btn);
		return runner.waitFor(InputNumberActivity.class);
	}

	/** Registers the device with typed PN and SN and goes on to the password screen. */
	private RegisterPhoneOrEmail registerDevice(InputNumberActivity in, String pn, String sn)
	{
		type(in, R.id.et_input_num_pn, pn);
		type(in, R.id.et_input_num_sn, sn);
		click(in, R.id.tv_input_number_btn);
		// The "next" step on InstallDevice is found by its label, not by an id.
		tap(runner.waitFor(InstallDevice.class), str(R.string.verify_next));
		return runner.waitFor(RegisterPhoneOrEmail.class);
	}

	/** The camera's preview frame (NV21 at its 640 x 480 preview size) with a QR code of the text. */
	private static byte[] qrFrame(String text) throws Exception
	{
		// A 300 × 300 matrix is centred in the 640 × 480 frame: (640 − 300) / 2 = 170 and (480 −
		// 300) / 2 = 90, so module (0, 0) lands at index 90 × 640 + 170 = 57770.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 is a 640 × 480 = 307200-byte luminance plane followed by 153600 bytes of
		// interleaved chroma, 460800 in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// A light background; the dark modules are written as 20 into the luminance plane only.
		Arrays.fill(frame, (byte) 200);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y))
					frame[(y + 90) * 640 + x + 170] = 20;
		return frame;
	}

	/** Opens the country picker from the view, picks the country and comes back. */
	private void pickCountry(Activity a, int id, String country)
	{
		click(a, id);
		// Rows match on getCountry() exactly and case-sensitively; the loop does not stop at the
		// first match.
		ListView list = (ListView) runner.waitFor(SelectCountry.class).findViewById(R.id.listView);
		for (int i = 0; i < list.getCount(); i++)
			if (((CountryModule) list.getItemAtPosition(i)).getCountry().equals(country))
				list.performItemClick(list, i, i);
		// Waits until the screen that opened the picker is on top again.
		runner.waitFor(a.getClass());
	}

	@Test
	public void scannedDeviceRegistersAnAccountThatBindsItsPhoneAndLogsIn() throws Exception
	{
		clickLink(openLogin(), R.id.tv_register_btn);
		RegisterActivity r = runner.waitFor(RegisterActivity.class);
		runner.run(500);
		click(r, R.id.code_bind_btn);
		CaptureActivity capture = runner.waitFor(CaptureActivity.class);
		// Robolectric creates no real surface, so the test calls surfaceCreated on every
		// registered callback itself; iterating a copy keeps the loop valid if a callback changes
		// the list.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			cb.surfaceCreated(holder);
		// Reads the Camera held in the activity's private field "camera"; it must be non-null by
		// now for the preview calls below.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(qrFrame("https://example.com"));
		// A QR code that is not in device format is refused with a toast and scanning goes on, as
		// the next frame shows.
		waitToast("Not a device QR code");
		// The PN and SN fields of the code are copied into the typed-number form.
		shadowOf(camera).invokePreviewCallback(qrFrame("PN:860000000000003;SN:89920000000000000003"));
		InputNumberActivity in = runner.waitFor(InputNumberActivity.class);
		assertEquals("860000000000003", text(in, R.id.et_input_num_pn));
		assertEquals("89920000000000000003", text(in, R.id.et_input_num_sn));
		click(in, R.id.tv_input_number_btn);

		InstallDevice install = runner.waitFor(InstallDevice.class);
		// The device step stores a generated user name, "U" followed by eight digits, in the
		// "Register" preferences.
		assertTrue(install.getSharedPreferences("Register", Context.MODE_PRIVATE).getString("userName", "").matches("U\\d{8}"));
		FeatureInfo flash = new FeatureInfo();
		flash.name = PackageManager.FEATURE_CAMERA_FLASH;
		// The flash feature is registered before the click, so the flash button has a flash to
		// drive.
		shadowOf(install.getPackageManager()).addSystemAvailableFeature(flash);
		click(install, R.id.flash);
		// First click turns the torch on; the second releases that camera; the third opens a new
		// one, which is why m_Camera is read again.
		Camera torch = ReflectionHelpers.getField(install, "m_Camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch.getParameters().getFlashMode());
		click(install, R.id.flash);
		assertTrue(shadowOf(torch).isReleased());
		click(install, R.id.flash);
		torch = ReflectionHelpers.getField(install, "m_Camera");
		tap(install, str(R.string.verify_next));

		RegisterPhoneOrEmail p = runner.waitFor(RegisterPhoneOrEmail.class);
		assertTrue(shadowOf(torch).isReleased()); // left with the torch on, the camera is given back
		pickCountry(p, R.id.register_layout_countryCode, "United Kingdom");
		type(p, R.id.register_MP, "7700900123");
		type(p, R.id.right_pwd, "phone123");
		type(p, R.id.right_pwd_confirm, "phone123");
		tap(p, str(R.string.register_agree));
		click(p, R.id.tv_check_btn);
		BindPhoneActivity bind = runner.waitFor(BindPhoneActivity.class);
		// The account name is the UK calling code as "0044-" followed by the typed digits.
		String code = waitCode("0044-7700900123");
		waitToast(str(R.string.bind_phone_remind_send_msg));
		type(bind, R.id.bind_VerifyCode, code);
		click(bind, R.id.tv_bind_btn);
		MyLoginActivity login = runner.waitFor(MyLoginActivity.class);
		assertEquals("7700900123", text(login, R.id.et_login_mobile));
		// The stored password is the MD5 hash of the typed one, not the plain text.
		assertEquals(MD5Tool.md5("phone123"), login.getSharedPreferences("Register", Context.MODE_PRIVATE).getString("password", ""));
		// The login screen keeps its own country choice, so it is picked again to show "+44".
		pickCountry(login, R.id.countryCodeBtn, "United Kingdom");
		assertEquals("+44", text(login, R.id.tv_countryCode));
		click(login, R.id.tv_login_btn);
		runner.waitFor(homeIndexActivity.class);
	}

	@Test
	public void typedDeviceRegistersAnEmailAccountThatLogsInOnceActivated()
	{
		RegisterPhoneOrEmail p = registerDevice(openInputNumber(), "860000000000004", "89920000000000000004");
		// Switches the form to its e-mail side, whose fields are the left_ ones.
		click(p, R.id.register_left);
		type(p, R.id.left_email, "new@example.com");
		type(p, R.id.left_pwd, "24681357");
		type(p, R.id.left_pwd_confirm, "24681357");
		tap(p, str(R.string.register_agree));
		clickLink(p, R.id.changText);
		UserAccordActivity accord = runner.waitFor(UserAccordActivity.class);
		assertEquals("file:///android_asset/html/user_agree.html",
				shadowOf((WebView) accord.findViewById(R.id.webview)).getLastLoadedUrl());
		// title_Left leaves the agreement page; the filled form is expected to still be there.
		click(accord, R.id.title_Left);
		click(runner.waitFor(RegisterPhoneOrEmail.class), R.id.tv_check_btn);
		EmailSendTip tip = runner.waitFor(EmailSendTip.class);
		// Cleared so that waitToast can only see a toast from the resend.
		ShadowToast.reset();
		click(tip, R.id.resend_btn);
		waitToast(str(R.string.email_result0));
		// The resend's wait dialog is closed once the reply has come.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(tip, R.id.btn_done);
		MyLoginActivity login = runner.waitFor(MyLoginActivity.class);
		assertEquals("new@example.com", text(login, R.id.et_login_input_email));
		click(login, R.id.tv_login_btn);
		waitToast(str(R.string.activiated_email)); // failed code 9
		// The fake server marks the account as activated, after which the same login succeeds.
		server.command("activate new@example.com");
		click(login, R.id.tv_login_btn);
		runner.waitFor(homeIndexActivity.class);
	}

	@Test
	public void forgottenPasswordIsResetWithAnSmsCode()
	{
		click(openLogin(), R.id.tv_forget_pwd_btn);
		ForgetPwdActivity f = runner.waitFor(ForgetPwdActivity.class);
		// No country is picked, so the default calling code 0092 is prefixed, as the waited-for
		// number shows.
		type(f, R.id.et_check, "3001234567");
		click(f, R.id.tv_check_auth_code);
		type(f, R.id.et_check_code, waitCode("0092-3001234567"));
		click(f, R.id.tv_forget_next_btn);
		ResetPwdActivity reset = runner.waitFor(ResetPwdActivity.class);
		// Uses the preferences file literally named "Constants.REGISTER_SP" and the key
		// "username", unlike "userName" in "Register".
		assertEquals("0092-3001234567", reset.getSharedPreferences("Constants.REGISTER_SP", Context.MODE_PRIVATE).getString("username", ""));
		type(reset, R.id.et_reset_pwd_input, "fresh123");
		type(reset, R.id.et_reset_pwd_confirm, "fresh124");
		click(reset, R.id.tv_reset_pwd_btn);
		// The mismatch is checked synchronously, so the toast is read right after the click
		// without waiting.
		assertEquals(str(R.string.reset_pwd_pwd_inconformity), ShadowToast.getTextOfLatestToast());
		type(reset, R.id.et_reset_pwd_confirm, "fresh123");
		click(reset, R.id.tv_reset_pwd_btn);
		MyLoginActivity login = runner.waitFor(MyLoginActivity.class);
		// The old password is rejected after the reset.
		typeLogin(login, "3001234567", "cex12345");
		waitToast(str(R.string.login_fails));
		typeLogin(login, "3001234567", "fresh123");
		runner.waitFor(homeIndexActivity.class);
	}

	@Test
	public void countryPickerListsTheCountriesSortedAndReturnsThePick()
	{
		click(openLogin(), R.id.tv_forget_pwd_btn);
		ForgetPwdActivity f = runner.waitFor(ForgetPwdActivity.class);
		click(f, R.id.tv_countryCode);
		SelectCountry s = runner.waitFor(SelectCountry.class);
		ListView list = (ListView) s.findViewById(R.id.listView);
		final int[] parsed = new int[1];
		// parsed[0] is read right after the call, so the check needs the callback to have run
		// before parseData returns.
		ParseCountryData.parseData(s, l -> parsed[0] = l.size());
		assertTrue(parsed[0] > 50);
		assertEquals(parsed[0], list.getCount());
		int g = -1;
		// Checks every neighbouring pair in case-insensitive order; g records the first row whose
		// name starts with a capital "G".
		for (int i = 1; i < list.getCount(); i++)
		{
			String a = ((CountryModule) list.getItemAtPosition(i - 1)).getCountry(), b = ((CountryModule) list.getItemAtPosition(i)).getCountry();
			assertTrue(a + " / " + b, a.compareToIgnoreCase(b) <= 0);
			if (g < 0 && b.startsWith("G"))
				g = i;
		}
		View bar = s.findViewById(R.id.lettlesList);
		long now = SystemClock.uptimeMillis();
		// With the index bar split into 27 equal rows, y = height × 6.5 / 27 is the middle of row
		// 6 (counting from 0); for a 540 px bar that is y = 130, between 120 and 140.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 6.5f / 27, 0)); // "G"
		TextView overlay = ReflectionHelpers.getField(s, "overlay");
		assertEquals("G", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		runner.run(100);
		// 100 ms later the list has jumped so that its first visible row is the first "G" country.
		assertEquals(g, list.getFirstVisiblePosition());
		runner.run(1600);
		// After a further 1600 ms, 1700 ms in all, the letter overlay is hidden again.
		assertEquals(View.GONE, overlay.getVisibility());

		CountryModule picked = (CountryModule) list.getItemAtPosition(g);
		list.performItemClick(list, g, g);
		Intent result = shadowOf(s).getResultIntent();
		// The picker returns the country's abbreviation under "value".
		assertEquals(picked.getCountryAbbr(), result.getStringExtra("value"));
		runner.run(300); // the picker closes, its result reaches the screen below
		// The calling screen shows "+" followed by the phone code, e.g. "+44".
		assertEquals("+" + picked.getPhoneCode(), text(f, R.id.tv_countryCode));
	}

	@Test
	public void registrationMistakesAreToldAndStopTheStep()
	{
		InputNumberActivity in = openInputNumber();
		click(in, R.id.tv_input_number_btn);
		// Empty fields are refused at once, without a server call.
		assertEquals(str(R.string.input_devic_ID), ShadowToast.getTextOfLatestToast());
		type(in, R.id.et_input_num_pn, "860000000000001");
		type(in, R.id.et_input_num_sn, "89920000000000000001");
		click(in, R.id.tv_input_number_btn);
		// The server rejects a pair that is already registered.
		waitToast(str(R.string.device_already_register));
		type(in, R.id.et_input_num_pn, "860000000000009");
		// Only the PN changes; an unknown PN is reported as not found.
		click(in, R.id.tv_input_number_btn);
		waitToast(str(R.string.nofound_device_ID));
		RegisterPhoneOrEmail p = registerDevice(in, "860000000000003", "89920000000000000003");
		type(p, R.id.register_MP, "3005551234");
		type(p, R.id.right_pwd, "phone123");
		type(p, R.id.right_pwd_confirm, "phone124");
		click(p, R.id.tv_check_btn);
		// Mismatched passwords are refused locally before anything is sent.
		assertEquals(str(R.string.reset_pwd_no), ShadowToast.getTextOfLatestToast());
		type(p, R.id.right_pwd_confirm, "phone123");
		click(p, R.id.tv_check_btn);
		// The agreement must be ticked before the step goes on.
		assertEquals(str(R.string.no_check), ShadowToast.getTextOfLatestToast());
		tap(p, str(R.string.register_agree));
		click(p, R.id.tv_check_btn);
		BindPhoneActivity bind = runner.waitFor(BindPhoneActivity.class);
		String code = waitCode("0092-3005551234");
		// Chooses a code that surely differs from the one sent, whichever of the two it happens to
		// be.
		type(bind, R.id.bind_VerifyCode, code.equals("000000") ? "111111" : "000000");
		click(bind, R.id.tv_bind_btn);
		waitToast(str(R.string.bind_phone_remind_input_auth_code_error));
		// A wrong code leaves the user on the bind screen.
		assertTrue(runner.top() instanceof BindPhoneActivity);
	}

	/**
	 * Each pre-login screen starts the session again when it resumes (BindPhoneActivity just after
	 * asking for its code): a session already open with the same login is kept, with the reply on its way.
	 */
	@Test
	public void resumingOnTheSameSessionKeepsTheReplyOnItsWay()
	{
		// A director for the "anonymous" login, connected to the fake server on loopback; the test
		// waits until its state reads 2.
		final IConnectionDirector d = CEXContext.getConnectionDirector("anonymous");
		d.setServerAddress("127.0.0.1", server.getPort());
		d.setStartType(1);
		d.start();
		assertTrue(runner.runUntil(() -> d.getConnectionState() == 2));
		final AtomicReference<TransferableData> reply = new AtomicReference<TransferableData>();
		synchronized (server) // the server answers nothing meanwhile
		{
			((IProtocolHelper) d).requestGetSMSCode("0092-3001234567", null, reply::set);
			// The second start with the same login must keep the open session, so the pending
			// request's reply still reaches its callback once the lock is released.
			d.start();
		}
		assertTrue(runner.runUntil(() -> reply.get() != null));
	}

	/** The request timer's wait dialog, started again after stop(), times out once, 30 s after the new start. */
	@Test
	public void timerStartedAgainAfterStopTimesOutOnItsOwnClock()
	{
		// start, stop and start again happen at the same clock time.
		TimerUtil timer = new TimerUtil(openLogin());
		timer.start();
		timer.stop();
		timer.start();
		Dialog wait = ShadowDialog.getLatestDialog();
		// 20 s is under the 30 s limit, so the dialog still shows.
		runner.run(20000);
		assertTrue(wait.isShowing());
		// 12 s more makes 32 s since the second start, past 30 s: the dialog has closed and the
		// timeout toast is the latest.
		runner.run(12000);
		assertFalse(wait.isShowing());
		assertEquals(str(R.string.request_timeout), ShadowToast.getTextOfLatestToast());
	}
}
