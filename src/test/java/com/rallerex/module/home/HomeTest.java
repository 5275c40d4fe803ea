/*
 * Robolectric tests of the home screen after login: the gauge's score, the install hint, which
 * screen each button starts, and the back-twice exit. The expected mean is not hard-coded.
 * monthGrades asks the connection director itself for this month's day data and takes the grade
 * block from the reply, so the test and the app read the same server data. Asynchronous results
 * are awaited with runner.runUntil on a condition before anything is asserted.
 */
package com.rallerex.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelberix.cex.telenor.AppTestBase;
import com.pelberix.cex.telenor.R;
import com.renvarel.activity.CarActivity;
import com.renvarel.activity.CarStatusActivity;
import com.renvarel.activity.DriveRecordsActivity;
import com.renvarel.activity.FuelActivity;
import com.renvarel.ui.ArcProgressbar;
import com.renvarel.util.Utils;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IMileageAndFuelMonthReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The home screen and the exit, through the app's screens against the replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HomeTest extends AppTestBase
{
	/** The gauge ends on the mean of this month's graded days up to today, as the replacement reports them. */
	@Test
	public void gaugeShowsTheMonthsMeanScoreAndTheOnlineCarNoHint()
	{
		homeIndexActivity home = login("3001234567", "cex12345");
		// Indexed by day of month; a negative entry marks a day without a grade.
		byte[] days = monthGrades();
		int sum = 0, n = 0;
		// Only days up to today count, and ungraded days are skipped. For example, grades 80, -1
		// and 90 give sum 170 over n = 2, so the mean is 85.
		for (int d = 1; d <= Calendar.getInstance().get(Calendar.DAY_OF_MONTH); d++)
			if (days[d] >= 0)
			{
				sum += days[d];
				n++;
			}
		// Math.round rounds halves up, so a mean of 85.5 shows as 86.
		final int mean = Math.round((float) sum / n);
		final TextView grade = (TextView) home.findViewById(R.id.grade);
		runner.runUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return grade.getText().toString().equals(String.valueOf(mean));
			}
		});
		assertEquals(String.valueOf(mean), grade.getText().toString());
		// The arc's progress is 3.6 times the grade, truncated, so 85 gives 306 and 100 gives 360.
		assertEquals((int) (3.6f * mean), ((ArcProgressbar) home.findViewById(R.id.progress_circle)).getProgress());
		// Gives the hint 300 ms to appear before checking that it stays invisible for this car.
		runner.run(300);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.hintText).getVisibility());
	}

	@Test
	public void sleepingCarShowsTheInstallHint()
	{
		homeIndexActivity home = login("demo@example.com", "demo1234");
		final TextView hint = (TextView) home.findViewById(R.id.hintText);
		// The demo account's hint appears only after data arrives, so the test waits until it is
		// shown.
		runner.runUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return hint.isShown();
			}
		});
		// "vehcile" is spelled as the app shows it.
		assertEquals("Please install device in your car to obtain vehcile data", hint.getText().toString());
	}

	/** Each button opens its screen. */
	@Test
	public void eachButtonOpensItsScreen()
	{
		homeIndexActivity home = login("3001234567", "cex12345");
		int[] buttons = { R.id.tv_trip_record, R.id.tv_vehicle_condition, R.id.tv_oil_consume, R.id.tv_location,
				R.id.tv_monitor, R.id.tv_notification, R.id.progress_circle, R.id.right_view_2 };
		Class<?>[] screens = { DriveRecordsActivity.class, CarStatusActivity.class, FuelActivity.class, CarActivity.class,
				MonitoringIndexActivity.class, MessageControlActivity.class, DriveGradeActivity.class, SettingActivity.class };
		// buttons and screens are paired by index, so the two arrays must stay in the same order.
		for (int i = 0; i < buttons.length; i++)
		{
			home.findViewById(buttons[i]).performClick();
			// Taken before the runner starts it: these screens are tested elsewhere.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsEndsTheApp()
	{
		homeIndexActivity home = login("3001234567", "cex12345");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only shows the toast, whose text joins its last words with non-breaking
		// spaces.
		home.dispatchKeyEvent(back);
		assertEquals("Click again\u00a0to\u00a0exit", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(back);
		assertTrue(home.isFinishing());
		// Runs 100 ms so the finish completes, then no activity remains and the app has exited
		// with status 0.
		runner.run(100);
		assertNull(runner.top());
		assertEquals(0, runner.exitStatus());
	}

	/** This month's day grades (index = day of month) as the replacement sends them to the app. */
	private byte[] monthGrades()
	{
		// An AtomicReference, because the receiver's callback fills it while runUntil polls it.
		final AtomicReference<byte[]> block = new AtomicReference<byte[]>();
		Calendar c = Calendar.getInstance();
		// The prefix is year, a dash, the month zero-padded to two digits and a dash. The range
		// runs from day 01 to Utils.getMaxDayOfMonth of this month.
		String month = String.format("%d-%02d-", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		((IProtocolHelper) CEXContext.getConnectionDirector()).requestServerMileageFuelDataDay(new IMileageAndFuelMonthReceiver()
		{
			// Keeps the value of the variable pair whose key reads 3, taken as a byte array.
			public void OnReceivedMileageAndFuelMonth(TransferableData data)
			{
				for (KeyValuePair kvp : data.getVariableKVPs())
					if (kvp.getKey(1) == 3)
						block.set(kvp.getValue(new byte[0]));
			}

			// Progress reports are not needed; the test waits only for the block.
			public void OnReceivedMileageAndFuelMonthPer(int progressValue)
			{
			}
		}, month + "01", month + Utils.getMaxDayOfMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1), 0);
		// Waits until the block has arrived before returning it.
		runner.runUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return block.get() != null;
			}
		});
		return block.get();
	}
}
