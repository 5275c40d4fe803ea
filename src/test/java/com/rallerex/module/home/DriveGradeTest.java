/*
 * Robolectric tests of the driving-score screen that home's gauge opens. Each test logs in, sets
 * the unit, clicks the gauge and waits for DriveGradeActivity. It then clicks the screen's arrows,
 * mode switch and date picker, and compares the shown figures with what CexTrips computes from the
 * same trips. Every click that reloads data goes through tap or settle before anything is
 * asserted, because the wait dialog and the animated grade must both have come to rest. The share
 * tests follow the Facebook SDK's Session and the activity's status callback. reply builds a
 * one-day server answer that a test hands straight to the activity's receiver method.
 */
package com.rallerex.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.widget.WheelView;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.pelberix.cex.telenor.AppRunner;
import com.pelberix.cex.telenor.AppTestBase;
import com.pelberix.cex.telenor.CexTrips;
import com.pelberix.cex.telenor.R;
import com.rallerex.module.SApplication;
import com.rallerex.module.entity.Unit;
import com.renvarel.activity.FuelActivity;
import com.renvarel.ui.ShareDialog;
import com.renvarel.util.Utils;

import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;
import cw.cex.ui.util.DatePickerPopWindow2;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The driving score of a month or a day, opened from home's gauge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DriveGradeTest extends AppTestBase
{
	/**
	 * The unit is set after login and before the gauge is clicked, so the screen that opens finds
	 * it already chosen.
	 */
	private DriveGradeActivity open(Unit unit) throws Exception
	{
		homeIndexActivity home = login("3001234567", "cex12345");
		SApplication.getInstance().setUnit(unit);
		// On home the gauge opens DriveGradeActivity; HomeTest checks that mapping for each
		// button.
		home.findViewById(R.id.progress_circle).performClick();
		DriveGradeActivity g = runner.waitFor(DriveGradeActivity.class);
		// Without this wait the first assertions could read the placeholder or a half-animated
		// grade.
		settle(runner, g);
		return g;
	}

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	public static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view and, as a user, waits for the reply: the wait dialog gone, the gauge still. */
	private void tap(Activity a, int id)
	{
		a.findViewById(id).performClick();
		settle(runner, a);
	}

	/**
	 * Each pass waits until the latest dialog is no longer showing, reads the grade, runs 300 ms
	 * and reads it again. It stops only when the two reads agree. For example, while the gauge
	 * counts up toward 72, a read of 40 followed by 65 loops again, and a read of 72 followed by
	 * 72 returns.
	 */
	public static void settle(AppRunner runner, Activity a)
	{
		String grade;
		do
		{
			runner.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
			grade = text(a, R.id.grade);
			runner.run(300);
		} while (!grade.equals(text(a, R.id.grade)));
	}

	/**
	 * The fatigue circle is always expected at 0, so its count must be invisible and its icon the
	 * "_no" variant. The empty-data picture must be hidden, because emptyMonthEmptyDayAndNoFuture
	 * shows it only when there are no trips.
	 */
	private void showsFigures(DriveGradeActivity g, CexTrips d, int grade)
	{
		assertEquals("" + grade, text(g, R.id.grade));
		circle(g, R.id.tv_circle_overspeed, R.id.iv_circle_overspeed, d.overspeed, R.drawable.chaosu_score);
		circle(g, R.id.tv_circle_speed_up, R.id.iv_circle_speed_up, d.acc, R.drawable.jijiasu_score);
		circle(g, R.id.tv_circle_swerve, R.id.iv_circle_swerve, d.turn, R.drawable.jizhuanwan_score);
		circle(g, R.id.tv_circle_change_lane, R.id.iv_circle_change_lane, d.dec, R.drawable.jijiansu_score);
		circle(g, R.id.tv_circle_fatique_drive, R.id.iv_circle_fatique_drive, 0, R.drawable.pilaojiashi_score);
		// Litres are rounded to one decimal, e.g. 12.34 gives round(123.4) = 123, shown as
		// "12.3L".
		assertEquals(Math.round(d.litres * 10) / 10.0 + "L", text(g, R.id.tv_oil_number_content));
		// Minutes become zero-padded hours and minutes, e.g. 135 minutes gives "02:15".
		assertEquals(String.format(Locale.US, "%02d:%02d", d.minutes / 60, d.minutes % 60), text(g, R.id.tv_time_length_content));
		assertEquals(d.km, Double.parseDouble(text(g, R.id.tv_m_content).replace("km", "")), 0.1);
		// The average is km per minute times 60, within 1, e.g. 45 km in 90 minutes gives 30 km/h.
		assertEquals(d.km / d.minutes * 60, Double.parseDouble(text(g, R.id.tv_average_speed_content).replace("km/h", "")), 1);
		assertEquals(View.GONE, g.findViewById(R.id.image_layout).getVisibility());
	}

	/** The count and its icon, found by the icon's tag: the tag's drawable, or tag + "_no" for none. */
	private static void circle(Activity a, int count, int icon, int n, int drawable)
	{
		// A count of 0 is expected INVISIBLE rather than GONE, yet its text must still read "0".
		assertEquals(n > 0 ? View.VISIBLE : View.INVISIBLE, a.findViewById(count).getVisibility());
		assertEquals("" + n, text(a, count));
		// Robolectric records which resource each drawable was loaded from. The icon is checked by
		// that resource's entry name, e.g. jijiasu_score when there is a count and
		// jijiasu_score_no when there is none.
		int shown = shadowOf(((ImageView) a.findViewById(icon)).getDrawable()).getCreatedFromResId();
		assertEquals(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(drawable) + (n > 0 ? "" : "_no"),
				RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shown));
	}

	private static String monthTitle(Calendar c)
	{
		// Calendar.MONTH is zero-based, so 1 is added before Utils.stringToMonTh; the year follows
		// after one space.
		return Utils.stringToMonTh("" + (c.get(Calendar.MONTH) + 1)) + " " + c.get(Calendar.YEAR);
	}

	@Test
	public void scoreOfTheMonthThenOfADay() throws Exception
	{
		// Unit.METRUC is the unit that the settings' tv_metruc_units button selects.
		DriveGradeActivity g = open(Unit.METRUC);
		Calendar c = Calendar.getInstance();
		// The screen opens on the current month.
		assertEquals(monthTitle(c), text(g, R.id.day_txt));
		// After this branch the shown month is the one that contains yesterday, whatever today's
		// date is. CexTrips.month() is compared against it below.
		if (c.get(Calendar.DAY_OF_MONTH) == 1) // the month of yesterday has trips
		{
			tap(g, R.id.desc_day);
			c.add(Calendar.MONTH, -1);
			assertEquals(monthTitle(c), text(g, R.id.day_txt));
		}
		// The month's grade is CexTrips.meanGrade over its trips, and the other figures are the
		// sum of those trips.
		showsFigures(g, CexTrips.sum(CexTrips.month()), CexTrips.meanGrade(CexTrips.month()));

		// day_grade switches to day mode, and one step back lands on yesterday, as the title check
		// confirms.
		tap(g, R.id.day_grade);
		tap(g, R.id.desc_day);
		c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		// The test expects "th" after every day number, so the first of a month must read "1th ".
		assertEquals(c.get(Calendar.DAY_OF_MONTH) + "th " + monthTitle(c), text(g, R.id.day_txt));
		CexTrips yesterday = CexTrips.sum(CexTrips.yesterday());
		showsFigures(g, yesterday, yesterday.grade());

		// From yesterday, the first forward step reaches today and the second would pass it, which
		// brings the over_current_time toast.
		tap(g, R.id.asc_day);
		tap(g, R.id.asc_day);
		assertEquals(g.getString(R.string.over_current_time), ShadowToast.getTextOfLatestToast());
	}

	/** Share, "Share a screenshot" opens the Facebook SDK's login screen (Facebook itself can't be reached here). */
	@Test
	public void shareOpensFacebooksLoginScreen() throws Exception
	{
		DriveGradeActivity g = open(Unit.METRUC);
		// On this screen right_view_2 opens the ShareDialog, while on home the same id opens the
		// settings.
		g.findViewById(R.id.right_view_2).performClick();
		ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.rl_weixin_friends).performClick();
		// The share dialog must close before the login screen comes up.
		assertFalse(dialog.isShowing());
		LoginActivity login = runner.waitFor(LoginActivity.class);
		// Runs 500 ms more to prove that the login screen stays on top and is not replaced at
		// once.
		runner.run(500);
		assertSame(login, runner.top());
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Share after Facebook's session has closed (as after logout), from a screen of each base class
	 * (fuel's is a fragment activity): a new session opens for publishing, and once open it uploads
	 * one picture.
	 */
	@Test
	public void shareAfterLogoutOpensANewSessionThatUploadsOnce() throws Exception
	{
		DriveGradeActivity g = open(Unit.METRUC);
		shareAfterLogout(g);
		// Finishing the login screen and then the score screen returns to home.
		runner.top().finish();
		g.finish();
		// tv_oil_consume opens FuelActivity, so the same share check runs from a screen of the
		// other base class.
		runner.waitFor(homeIndexActivity.class).findViewById(R.id.tv_oil_consume).performClick();
		shareAfterLogout(runner.waitFor(FuelActivity.class));
	}

	/**
	 * Both DriveGradeActivity and FuelActivity must have a private field named statusCallback,
	 * which is read by reflection. The SDK's state changes are sent through that field by hand.
	 * Exactly one new dialog must appear across OPENED and OPENED_TOKEN_UPDATED, so the token
	 * update must not start a second upload.
	 */
	private void shareAfterLogout(Activity a)
	{
		Session.getActiveSession().close();
		a.findViewById(R.id.right_view_2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_weixin_friends).performClick();
		runner.waitFor(LoginActivity.class);
		Session session = Session.getActiveSession();
		// Closing the old session must lead the share to an active session that is not closed.
		assertFalse(session.isClosed());
		Session.StatusCallback facebook = ReflectionHelpers.getField(a, "statusCallback");
		// The count is taken before the callbacks, so the +1 below counts only the upload's
		// dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		facebook.call(session, SessionState.OPENED, null); // the sign-in is done: the upload starts
		facebook.call(session, SessionState.OPENED_TOKEN_UPDATED, null);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	/** Sets the picker's wheels to the date and presses OK; returns the picker. */
	public static DatePickerPopWindow2 pick(Activity a, int pickerId, int year, int month, int day)
	{
		// Clicking the picker's view must show a DatePickerPopWindow2 as the application's latest
		// popup.
		a.findViewById(pickerId).performClick();
		DatePickerPopWindow2 p = (DatePickerPopWindow2) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		// The year wheel puts the current year at index 100, so next year is item 101 and the
		// previous year item 99. The month and day wheels are zero-based.
		View v = p.getContentView();
		((WheelView) v.findViewById(R.id.year)).setCurrentItem(year - Calendar.getInstance().get(Calendar.YEAR) + 100);
		((WheelView) v.findViewById(R.id.month)).setCurrentItem(month - 1);
		((WheelView) v.findViewById(R.id.day)).setCurrentItem(day - 1);
		// OK must close the picker whether or not the date is accepted.
		v.findViewById(R.id.btn_datetime_sure).performClick();
		assertTrue(!p.isShowing());
		return p;
	}

	@Test
	public void emptyMonthEmptyDayAndNoFuture() throws Exception
	{
		DriveGradeActivity g = open(Unit.METRUC);
		Calendar c = Calendar.getInstance();
		// Kept so the test can check that a refused date leaves the title unchanged.
		String now = text(g, R.id.day_txt);
		// In month mode, stepping past the current month is refused with the over_current_month
		// toast.
		g.findViewById(R.id.asc_day).performClick();
		assertEquals(g.getString(R.string.over_current_month), ShadowToast.getTextOfLatestToast());

		// Picks the first of next month. In month mode the day wheel is hidden, and the date is
		// refused.
		c.add(Calendar.MONTH, 1);
		DatePickerPopWindow2 p = pick(g, R.id.day_txt, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1);
		assertEquals(View.GONE, p.getContentView().findViewById(R.id.day).getVisibility());
		assertEquals(now, text(g, R.id.day_txt));
		// Two toasts in all: one from the arrow and one from the refused pick.
		assertEquals(2, ShadowToast.shownToastCount());

		// After +1 and then -4, the calendar points three months before the current one.
		c.add(Calendar.MONTH, -4); // no trips three months back
		pick(g, R.id.day_txt, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1);
		settle(runner, g);
		assertEquals(monthTitle(c), text(g, R.id.day_txt));
		// With no trips the empty-data picture shows and the figures' center layout is hidden.
		assertEquals(View.VISIBLE, g.findViewById(R.id.image_layout).getVisibility());
		assertEquals(View.GONE, g.findViewById(R.id.center_layout).getVisibility());

		// The loop walks back from yesterday until a date appears that is not a key of
		// CexTrips.days(), using CexTrips.DAY's format as the key.
		tap(g, R.id.day_grade); // a day without trips
		c = Calendar.getInstance();
		do
			c.add(Calendar.DAY_OF_MONTH, -1);
		while (CexTrips.days().containsKey(CexTrips.DAY.format(c.getTime())));
		// In day mode the day wheel is visible.
		p = pick(g, R.id.day_txt, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(View.VISIBLE, p.getContentView().findViewById(R.id.day).getVisibility());
		settle(runner, g);
		assertEquals(c.get(Calendar.DAY_OF_MONTH) + "th " + monthTitle(c), text(g, R.id.day_txt));
		assertEquals(View.VISIBLE, g.findViewById(R.id.image_layout).getVisibility());
	}

	/** Replies as a server may also send them: a dbo of 10 bytes (whole km), no graded day; a day answered with its month's grades. */
	@Test
	public void shortDboNoGradedDayAndAMonthsGradesForADay() throws Exception
	{
		DriveGradeActivity g = open(Unit.METRUC);
		tap(g, R.id.day_grade);
		Calendar c = Calendar.getInstance();
		// Finds the latest past day without trips, as in emptyMonthEmptyDayAndNoFuture.
		do
			c.add(Calendar.DAY_OF_MONTH, -1);
		while (CexTrips.days().containsKey(CexTrips.DAY.format(c.getTime())));
		pick(g, R.id.day_txt, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		settle(runner, g); // a day without trips
		// 34 bytes: index 0 is unused, 1 to 31 are days of the month, 32 is year minus 2000 (e.g.
		// 2025 gives 25) and 33 is the one-based month. -1 marks a day without a grade, the same
		// test HomeTest applies with days[d] >= 0.
		byte[] grades = new byte[34];
		Arrays.fill(grades, 1, 32, (byte) -1);
		grades[32] = (byte) (c.get(Calendar.YEAR) - 2000);
		grades[33] = (byte) (c.get(Calendar.MONTH) + 1);
		// Only 10 bytes, with distance and fuel in whole units at bytes 1 and 3; the rest stay 0.
		byte[] dbo = new byte[10];
		dbo[1] = 12; // km
		dbo[3] = 50; // 0.5 L
		// The receiver method is called directly, so the server is bypassed and the reply is
		// handled as if it had arrived.
		g.OnReceivedMileageAndFuelMonth(reply(CexTrips.DAY.format(c.getTime()), grades, dbo));
		settle(runner, g);
		// With every day at -1 the grade reads "0", while the distance still comes from the dbo:
		// 12 gives "12.0km".
		assertEquals("0", text(g, R.id.grade));
		assertEquals("12.0km", text(g, R.id.tv_m_content));

		// Stepping back and forward returns to the same day and reloads it. The next reply sets
		// every day to 90, and the shown grade must be 90.
		tap(g, R.id.desc_day);
		tap(g, R.id.asc_day);
		Arrays.fill(grades, 1, 32, (byte) 90);
		g.OnReceivedMileageAndFuelMonth(reply(CexTrips.DAY.format(c.getTime()), grades, dbo));
		settle(runner, g);
		assertEquals("90", text(g, R.id.grade));
	}

	/** A one-chunk reply for one day: its grade block and its dbo. */
	public static TransferableData reply(String day, byte[] grades, byte[] dbo)
	{
		// The day's dbo is nested under key 2, with the day under subkey 0 and the dbo under
		// subkey 1.
		KeyValuePair d = new KeyValuePair((short) 2, null);
		d.addSubKVP(new KeyValuePair((short) 0, day));
		d.addSubKVP(new KeyValuePair((short) 1, dbo));
		// The fixed part holds the day under keys 0 and 1 and the value 1 under keys 2 and 3. The
		// variable part holds the grade block under key 3, the same key HomeTest.monthGrades reads
		// it from.
		return new TransferableData(TransferableData.CMD_MF_DAY, 0, new KeyValuePair[] { new KeyValuePair((short) 0, day),
				new KeyValuePair((short) 1, day), new KeyValuePair((short) 2, 1), new KeyValuePair((short) 3, 1) },
				new KeyValuePair[] { new KeyValuePair((short) 3, grades), d });
	}
}
