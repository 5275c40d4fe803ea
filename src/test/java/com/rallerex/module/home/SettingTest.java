/*
 * Robolectric tests of the settings screens and the account against the server replacement in
 * `server`. Each test logs in through settings(), moves between screens by clicking and waiting
 * with open, types into fields with type, and checks toasts, the current CEX number's preferences
 * and effects on the server. Those server effects are stored alarms, the last SMS code, bindings
 * and console output. until asserts that runUntil reached its condition, so a condition never met
 * fails the test at that point. clickForToast clears earlier toasts first, so an older toast with
 * the same text cannot pass it.
 */
package com.rallerex.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelberix.cex.telenor.AppTestBase;
import com.pelberix.cex.telenor.R;
import com.rallerex.module.SApplication;
import com.rallerex.module.entity.Unit;
import com.rallerex.module.login.RegisterActivity;
import com.rallerex.module.service.AlarmService;
import com.rallerex.zxing.activity.CaptureActivity;
import com.renvarel.activity.CarInfosActivity;
import com.renvarel.activity.DriveRecordsActivity;

import cw.cex.data.IPreference;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.ui.MyLoginActivity;
import cw.cex.ui.util.MD5Tool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings and the account: through the settings screens against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SettingTest extends AppTestBase
{
	/**
	 * The account's id as the server replacement, the alarm store and the auto-login list hold it:
	 * the login number 3001234567 with a 0092- prefix.
	 */
	private static final String USER = "0092-3001234567";

	/** Logs in and opens the settings from home's gear, once the vehicle details have arrived. */
	private SettingActivity settings(String number, String password)
	{
		// On home, right_view_2 opens the settings.
		login(number, password).findViewById(R.id.right_view_2).performClick();
		SettingActivity s = runner.waitFor(SettingActivity.class);
		// An empty bind status means the vehicle details have not yet been stored for this number.
		until(() -> !pref(IPreference.KEY_BIND_STATUS).isEmpty());
		return s;
	}

	private void until(Callable<Boolean> condition)
	{
		assertTrue(runner.runUntil(condition));
	}

	/** Opens the bind entry. RegisterActivity restarts the directors: this waits for the new login. */
	private RegisterActivity openRegister(SettingActivity s)
	{
		// Every state the director reports is recorded. The listener is added before the click, so
		// a state change during the restart cannot be missed.
		List<Integer> states = new ArrayList<Integer>();
		IConnectionDirectorListener l = new IConnectionDirectorListener()
		{
			public void OnConnectionStateChanged(IConnectionDirector d, int state, int old)
			{
				states.add(state);
			}

			public void OnReceivedServerMessage(IConnectionDirector d, String message, int type)
			{
			}
		};
		CEXContext.getConnectionDirector().addConnectionDirectorListener(l);
		RegisterActivity r = open(s, R.id.my_device_layout, RegisterActivity.class);
		// State 2 is the state that the password test also waits for after the director logs in
		// again.
		until(() -> states.contains(2));
		CEXContext.getConnectionDirector().removeConnectionDirectorListener(l);
		return r;
	}

	private <T extends Activity> T open(Activity from, int id, Class<T> cls)
	{
		from.findViewById(id).performClick();
		return runner.waitFor(cls);
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String pref(String key)
	{
		// Reads from the preferences of the current CEX number, so results depend on who is logged
		// in.
		return CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference(key).getValue();
	}

	/** Clicks and runs until the latest toast reads the text. */
	private void clickForToast(Activity a, int id, String toast)
	{
		ShadowToast.reset();
		a.findViewById(id).performClick();
		// The wait's result is not checked here; assertEquals then reports the toast actually
		// shown.
		runner.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsShowTheAccountAndKeepUnitsAndVoiceWarning() throws Exception
	{
		SettingActivity s = settings("3001234567", "cex12345");
		assertEquals("3001234567", text(s, R.id.tv_user_login_number));
		assertEquals("My device", text(s, R.id.tv_my_device));
		// These values come from the server replacement's record for this account.
		assertEquals("LEA-1234", pref(IPreference.KEY_LICENCE_PLATE_NUM));
		assertEquals("KST5C16A0K0012345", pref(IPreference.KEY_VIN));
		assertEquals("860000000000001", pref(IPreference.KEY_DEVICE_ID));
		assertEquals("2019-03-01", pref(IPreference.KEY_MANUFACTURE_DATA));
		assertEquals("89920000000000000001", pref(IPreference.KEY_SN));
		assertEquals("1", pref(IPreference.KEY_BIND_STATUS));

		s.findViewById(R.id.tv_metruc_units).performClick();
		assertEquals(Unit.METRUC, SApplication.getInstance().getUnit());
		// Switching voice warning off must also turn off notify switch 256 in the connection
		// director.
		clickForToast(s, R.id.img_drive_voice_warning, "Voice warning is off.");
		assertFalse(CEXContext.getConnectionDirector().getNotifyMsgSwitch(256));
		// a voice warning from the car plays no sound now; a battery alarm after it is still stored
		final List<MediaPlayer> sounds = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created from here on, so any sound started by an alarm would
		// show up.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		server.command("alarm " + USER + " 0"); // overspeed
		server.command("alarm " + USER + " 28");
		// The wait is on the second alarm's stored message, and the sound list is checked only
		// after it.
		until(() -> CEXContext.getAlarmDao(RuntimeEnvironment.getApplication()).getMinotorMsgs(USER).size() == 1);
		assertTrue(sounds.isEmpty());

		// the trips screen shows metric figures; a new settings screen shows both choices
		s.finish();
		runner.waitFor(homeIndexActivity.class).findViewById(R.id.tv_trip_record).performClick();
		runner.waitFor(DriveRecordsActivity.class);
		// The trips screen's text must contain " km/", a metric figure.
		until(() -> runner.screen().contains(" km/"));
		runner.top().finish();
		s = open(runner.waitFor(homeIndexActivity.class), R.id.right_view_2, SettingActivity.class);
		// In the new screen the metric choice is drawn in opaque white and the voice switch's tag
		// reads "0", both kept from before.
		assertEquals(0xFFFFFFFF, ((TextView) s.findViewById(R.id.tv_metruc_units)).getCurrentTextColor());
		assertEquals("0", s.findViewById(R.id.img_drive_voice_warning).getTag());
		clickForToast(s, R.id.img_drive_voice_warning, "Voice warning is on.");
		assertTrue(CEXContext.getConnectionDirector().getNotifyMsgSwitch(256));
		s.findViewById(R.id.tv_us_units).performClick();
		assertEquals(Unit.US, SApplication.getInstance().getUnit());
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() throws Exception
	{
		AboutActivity a = open(settings("3001234567", "cex12345"), R.id.rl_about, AboutActivity.class);
		assertEquals("CEX", text(a, R.id.tv_app_name));
		assertEquals("Version 1.0", text(a, R.id.tv_app_vision));
	}

	@Test
	public void myDeviceShowsTheDeviceAndUnbindsItWithTheSmsCode() throws Exception
	{
		MyDeviceActivity d = open(settings("3001234567", "cex12345"), R.id.my_device_layout, MyDeviceActivity.class);
		assertEquals("860000000000001", text(d, R.id.tv_PN));
		assertEquals("89920000000000000001", text(d, R.id.tv_SN));
		// The status is cleared after it first reads Online, so the second wait passes only if the
		// refresh fills it in again.
		until(() -> "Online".equals(text(d, R.id.device_tv_status)));
		((TextView) d.findViewById(R.id.device_tv_status)).setText("");
		d.findViewById(R.id.right_view_2).performClick(); // refresh
		until(() -> "Online".equals(text(d, R.id.device_tv_status)));

		d.findViewById(R.id.device_status_help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		help.findViewById(R.id.close_btn).performClick();
		assertFalse(help.isShowing());

		d.findViewById(R.id.tv_unBind).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirmation dialog shows the account's number before the SMS code is requested.
		assertEquals("3001234567", ((TextView) confirm.getWindow().findViewById(R.id.cyx_phonenumber)).getText().toString());
		confirm.getWindow().findViewById(R.id.cyx_dialog_ok).performClick();
		UnBindDeviceActivity u = runner.waitFor(UnBindDeviceActivity.class);
		until(() -> "The verification code has been sent.".equals(ShadowToast.getTextOfLatestToast()));
		// The code the server replacement sent to this account.
		String code = server.lastSmsCode(USER);
		assertNotNull(code);

		// Picks whichever of "111111" and "000000" differs from the real code, so this entry is
		// always wrong.
		type(u, R.id.unbind_check_code, code.equals("000000") ? "111111" : "000000");
		clickForToast(u, R.id.btn_unBind, "Wrong verification code.");
		type(u, R.id.unbind_check_code, code);
		// The correct code unbinds the device and returns to the settings.
		SettingActivity s = open(u, R.id.btn_unBind, SettingActivity.class);
		until(() -> pref(IPreference.KEY_DEVICE_ID).isEmpty()); // the replacement has no device for the account now
		assertEquals("Bind device", text(s, R.id.tv_my_device));
		assertEquals("0", pref(IPreference.KEY_BIND_STATUS));
	}

	/** A camera preview frame (NV21, 640 x 480) showing the text as a QR code. */
	private static byte[] qrFrame(String text) throws Exception
	{
		// 300 by 300 modules.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 holds a 640 x 480 luma plane followed by half as many chroma bytes: 460800 bytes in
		// all. The whole frame is filled with a light 200.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 200);
		// Dark modules are written as 20 into the luma plane only, offset by 170 and 90. For
		// example, module (0, 0) lands at byte 90 * 640 + 170 = 57770, which centers the code in
		// the frame.
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				if (m.get(x, y))
					frame[(y + 90) * 640 + x + 170] = 20;
		return frame;
	}

	@Test
	public void settingsBindADeviceByScanningItsCode() throws Exception
	{
		// This account has no device yet.
		SettingActivity s = settings("3007654321", "nocar123");
		assertEquals("Bind device", text(s, R.id.tv_my_device));
		RegisterActivity r = openRegister(s);
		assertEquals("Bind device", text(r, R.id.title_view_2));
		CaptureActivity c = open(r, R.id.code_bind_btn, CaptureActivity.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) c.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// A copy of the list is iterated, so a callback that adds or removes callbacks cannot
		// disturb the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			cb.surfaceCreated(holder);
		// The activity's private camera field, read by reflection so a frame can be fed to its
		// preview callback.
		Camera camera = ReflectionHelpers.getField(c, "camera");
		// The PN and SN in the code must reach BindDeviceActivity's two fields.
		shadowOf(camera).invokePreviewCallback(qrFrame("PN:860000000000003;SN:89920000000000000003"));
		BindDeviceActivity b = runner.waitFor(BindDeviceActivity.class);
		assertEquals("860000000000003", text(b, R.id.et_input_num_pn));
		assertEquals("89920000000000000003", text(b, R.id.et_input_num_sn));

		// Submitting binds the device and returns to the settings.
		s = open(b, R.id.tv_input_number_btn, SettingActivity.class);
		assertEquals("The device is now bound to your account.", ShadowToast.getTextOfLatestToast());
		assertEquals("My device", text(s, R.id.tv_my_device));
		MyDeviceActivity d = open(s, R.id.my_device_layout, MyDeviceActivity.class);
		// The new device must be listed under its PN and read Offline.
		until(() -> "860000000000003".equals(text(d, R.id.tv_PN)) && "Offline".equals(text(d, R.id.device_tv_status)));
	}

	@Test
	public void bindingRefusesAnotherAccountsDeviceAndAWrongSn() throws Exception
	{
		RegisterActivity r = openRegister(settings("3007654321", "nocar123"));
		BindDeviceActivity b = open(r, R.id.tv_input_bind_btn, BindDeviceActivity.class);
		// The PN and SN of the device bound to the account 3001234567, as the first settings test
		// reads them.
		type(b, R.id.et_input_num_pn, "860000000000001");
		type(b, R.id.et_input_num_sn, "89920000000000000001");
		clickForToast(b, R.id.tv_input_number_btn, "This device is already registered to another account.");
		// A PN paired with another device's SN is refused.
		type(b, R.id.et_input_num_pn, "860000000000004");
		type(b, R.id.et_input_num_sn, "89920000000000000003");
		clickForToast(b, R.id.tv_input_number_btn, "No device with this PN and SN was found.");
		// After both refusals the bind screen is still on top.
		assertEquals(b, runner.top());
	}

	@Test
	public void vehicleInformationIsFetchedAndSaved() throws Exception
	{
		SettingActivity s = settings("3001234567", "cex12345");
		CarInfosActivity c = open(s, R.id.rl_vehicle_information, CarInfosActivity.class);
		// The details arrive asynchronously, and the plate is the last sign that they have been
		// filled in.
		until(() -> "LEA-1234".equals(text(c, R.id.no_txt)));
		assertEquals("Kestrel", text(c, R.id.brand_txt));
		assertEquals("K5", text(c, R.id.module_txt));
		assertEquals("Comfort", text(c, R.id.subModel_txt));
		assertEquals("1.6L", text(c, R.id.engineDisplacement_txt));
		assertEquals("Comprehensive, policy 88213, valid to 2027-06-30", text(c, R.id.insure_no_txt));
		assertEquals("Save", text(c, R.id.tv_check_btn));

		// The changed model must be saved on the server and read back when the screen is opened
		// again.
		type(c, R.id.module_txt, "K5 GT");
		clickForToast(c, R.id.tv_check_btn, "The vehicle information was saved.");
		c.finish();
		CarInfosActivity again = open(runner.waitFor(SettingActivity.class), R.id.rl_vehicle_information, CarInfosActivity.class);
		until(() -> "K5 GT".equals(text(again, R.id.module_txt)));
	}

	@Test
	public void aPlateThatAnotherVehicleHasIsRefused() throws Exception
	{
		CarInfosActivity c = open(settings("3001234567", "cex12345"), R.id.rl_vehicle_information, CarInfosActivity.class);
		until(() -> "LEA-1234".equals(text(c, R.id.no_txt)));
		// This plate belongs to another vehicle in the server replacement.
		type(c, R.id.no_txt, "lhr 5521");
		clickForToast(c, R.id.tv_check_btn, "This plate is already used by another vehicle.");
	}

	@Test
	public void changingThePasswordNeedsTheOldOneAndTheNextLoginTheNewOne() throws Exception
	{
		SettingActivity s = settings("3001234567", "cex12345");
		UpdatePwdActivity u = open(s, R.id.rl_update_pwd, UpdatePwdActivity.class);
		// The old password is also wrong here, yet the mismatch toast comes first: the two new
		// entries are checked before the old one. The confirmation field is cleared after the
		// mismatch.
		type(u, R.id.old_pwd, "cex54321");
		type(u, R.id.new_pwd, "newpass1");
		type(u, R.id.confirm_new_pwd, "newpass2");
		clickForToast(u, R.id.update_pwd_complete, "The two new passwords differ.");
		assertEquals("", text(u, R.id.confirm_new_pwd));
		type(u, R.id.confirm_new_pwd, "newpass1");
		clickForToast(u, R.id.update_pwd_complete, "The old password is wrong.");
		type(u, R.id.old_pwd, "cex12345");
		// On success the screen finishes.
		clickForToast(u, R.id.update_pwd_complete, "Your password has been changed.");
		assertTrue(u.isFinishing());
		// the director logs in again, with the new password
		until(() -> CEXContext.getConnectionDirector().getConnectionState() == 2);
		// The stored password is the MD5 of the new one.
		assertEquals(MD5Tool.md5("newpass1"), pref(IPreference.KEY_PASSWORD));

		// Logs out through the popup, then shows that the old password is refused and the new one
		// opens home.
		s.findViewById(R.id.tv_setting_exit_login).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.exit_login_pop).performClick();
		MyLoginActivity l = runner.waitFor(MyLoginActivity.class);
		ShadowToast.reset();
		typeLogin(l, "3001234567", "cex12345");
		until(() -> "Wrong account or password.".equals(ShadowToast.getTextOfLatestToast()));
		typeLogin(l, "3001234567", "newpass1");
		runner.waitFor(homeIndexActivity.class);
	}

	@Test
	public void feedbackReachesTheServer() throws Exception
	{
		FeedbackActivity f = open(settings("3001234567", "cex12345"), R.id.rl_feedback, FeedbackActivity.class);
		// Feedback of only spaces is refused.
		type(f, R.id.edit_workmate_content, "   ");
		clickForToast(f, R.id.feedback_submit, "Please write your feedback first.");
		type(f, R.id.edit_workmate_content, "The map is slow at night");
		// The feedback line is expected on standard output, so the output is captured during the
		// submit and restored in the finally block even if the open fails.
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try
		{
			assertNotSame(f, open(f, R.id.feedback_submit, SettingActivity.class));
		} finally
		{
			System.setOut(out);
		}
		assertTrue(console.toString(), console.toString().contains("Feedback from " + USER + ": The map is slow at night"));
		assertEquals("Thank you! Your feedback was sent.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutStopsTheConnectionAndTheAlarmsAndTheNextStartShowsLogin() throws Exception
	{
		SettingActivity s = settings("3001234567", "cex12345");
		// Before logout, the alarm service runs and the account is listed for auto-login.
		assertNotNull(runner.service(AlarmService.class));
		assertEquals(Arrays.asList(USER), CEXContext.getGlobalConfig().getAutoLoginUsers());
		s.findViewById(R.id.tv_setting_exit_login).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.exit_login_pop).performClick();
		MyLoginActivity l = runner.waitFor(MyLoginActivity.class);
		// Logout opens the login screen with isExit set, clears the auto-login list, leaves the
		// director out of state 2 and stops the alarm service.
		assertTrue(l.getIntent().getBooleanExtra("isExit", false));
		assertTrue(CEXContext.getGlobalConfig().getAutoLoginUsers().isEmpty());
		assertTrue(CEXContext.getConnectionDirector(USER).getConnectionState() != 2);
		assertNull(runner.service(AlarmService.class));

		// With no auto-login user left, a fresh launch shows a new login screen.
		runner.launch();
		assertNotSame(l, runner.waitFor(MyLoginActivity.class));
	}
}
