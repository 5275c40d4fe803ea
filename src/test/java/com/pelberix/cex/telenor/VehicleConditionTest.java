/*
 * Logs in through the app against the server replacement, opens vehicle condition from home, and
 * checks the six group rows, the health score, the group popup, the stored faults and the fault
 * history screen. Each test drives the app through the runner that AppTestBase builds, waiting on
 * screens and texts rather than fixed delays. The last test calls Dao directly, with no screen.
 */
package com.pelberix.cex.telenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvarel.activity.CarStatusActivity;
import com.renvarel.activity.FaultDescActivity;
import com.renvarel.activity.FaultHistoryActivity;
import com.renvarel.db.DBHelper;
import com.renvarel.db.Dao;
import com.renvarel.model.Fault;
import com.rallerex.module.home.homeIndexActivity;

import cw.cex.integrate.CEXContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Vehicle condition (fault scan, health score, group popup) and the fault history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class VehicleConditionTest extends AppTestBase
{
	/** Opens vehicle condition from home and waits until the score has run up to its end value. */
	private CarStatusActivity openCondition(homeIndexActivity home, String score)
	{
		// waitFor fails with the screen's texts if CarStatusActivity is not in front within 20 s.
		home.findViewById(R.id.tv_vehicle_condition).performClick();
		CarStatusActivity a = runner.waitFor(CarStatusActivity.class);
		waitForScore(a, score);
		return a;
	}

	private void waitForScore(final CarStatusActivity a, final String score)
	{
		// runUntil gives false after 20 s; the message is then the screen in front, so a failure
		// shows what was shown instead.
		assertTrue(runner.screen(), runner.runUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The whole text must match, so an intermediate value of the run-up does not end
				// the wait.
				return score.equals(text(a, R.id.grade));
			}
		}));
	}

	private static String text(Activity a, int id)
	{
		// The view must exist and be a TextView, or this throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The six rows' status icons, "F" for fault_highlight, "-" for normal. */
	private static String rows(CarStatusActivity a)
	{
		// Reads the list's laid-out child views, not its adapter, so only the rows on screen
		// count.
		ListView list = (ListView) a.findViewById(R.id.listView);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ImageView status = (ImageView) list.getChildAt(i).findViewById(R.id.image2);
			int res = shadowOf(status.getDrawable()).getCreatedFromResId();
			// Any other icon gives "?", so an unexpected drawable fails the comparison, as in
			// "F-?---".
			sb.append(res == R.drawable.fault_highlight ? "F" : res == R.drawable.normal ? "-" : "?");
		}
		return sb.toString();
	}

	/** The texts of a list's rows, as its adapter draws them. */
	private static String rowTexts(ListView list)
	{
		// getView with a null view builds every row afresh, off-screen ones included.
		ListAdapter adapter = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			texts(adapter.getView(i, null, list), sb.append('|'));
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb)
	{
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append(';');
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	private static PopupWindow latestPopup()
	{
		// The popup stays the latest after it is dismissed, so a false isShowing after a click
		// means no new popup was shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void scanShowsFaultyGroupsScoreAndGroupPopup() throws Exception
	{
		// The number is typed without 0092-.
		CarStatusActivity a = openCondition(login("3001234567", "cex12345"), "70");
		// Battery and powertrain have active faults; the chassis fault has recovered.
		assertEquals("F-F---", rows(a));

		ListView list = (ListView) a.findViewById(R.id.listView);
		// Position 2 is the third row, the second "F" of "F-F---".
		list.performItemClick(list.getChildAt(2), 2, 2);
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		assertEquals("Powertrain", ((TextView) popup.getContentView().findViewById(R.id.tv_title)).getText().toString());
		String faults = rowTexts((ListView) popup.getContentView().findViewById(R.id.faults));
		// \S+ takes the date, which moves with the day of the run; the 09:30 fault comes before
		// the 08:12 one.
		assertTrue(faults, faults.matches("\\|Occur Time:\\S+ 09:30:00;Recovery Time:;Fault:P0300 Powertrain fault;"
				+ "\\|Occur Time:\\S+ 08:12:00;Recovery Time:;Fault:P0171 Powertrain fault;"));
		popup.getContentView().findViewById(R.id.btn).performClick();
		assertFalse(popup.isShowing());

		// A normal row opens nothing.
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertFalse(latestPopup().isShowing());

		// Back must return to the same CarStatusActivity instance: the runner destroys the
		// finished screen and resumes the one below it.
		a.findViewById(R.id.descr).performClick();
		FaultDescActivity desc = runner.waitFor(FaultDescActivity.class);
		assertTrue(runner.screen(), runner.screen().contains("P: powertrain"));
		desc.findViewById(R.id.back_view_2).performClick();
		assertSame(a, runner.waitFor(CarStatusActivity.class));
	}

	@Test
	public void historyListsEachStoredFaultOnceAfterTwoScans() throws Exception
	{
		CarStatusActivity a = openCondition(login("3001234567", "cex12345"), "70");
		// Cleared so that the score shows again only once the second scan's answer is in.
		((TextView) a.findViewById(R.id.grade)).setText("");
		a.findViewById(R.id.scan).performClick();
		waitForScore(a, "70");

		// Each fault once, with its occur time (the duplicate check's key).
		Cursor c = new DBHelper(a).getReadableDatabase().rawQuery("SELECT fault_code || '/' || fault_name || '/' || "
				+ "(fault_time_str IS NOT NULL) FROM renvarel_faults ORDER BY fault_code", null);
		StringBuilder stored = new StringBuilder();
		while (c.moveToNext())
			stored.append(c.getString(0)).append(' ');
		c.close();
		// (fault_time_str IS NOT NULL) gives 1 or 0; ordered by code, each fault must appear once
		// with its occur time stored.
		assertEquals("BAT-LOW/Battery fault/1 P0171/Powertrain fault/1 P0300/Powertrain fault/1 ", stored.toString());

		a.findViewById(R.id.history).performClick();
		FaultHistoryActivity h = runner.waitFor(FaultHistoryActivity.class);
		ListView list = (ListView) h.findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.INVISIBLE, h.findViewById(R.id.tip).getVisibility());
		String rows = rowTexts(list);
		// Splitting "|a;|b;|c;" gives an empty first piece and three rows, hence minus one.
		assertEquals(rows, 3, rows.split("\\|").length - 1);
		assertTrue(rows, rows.contains("|Battery fault;Occur Time:"));
		assertTrue(rows, rows.contains(" 08:12:00;Recovery Time:;Fault:P0171;"));
	}

	@Test
	public void noActiveFaultShowsAllNormalAndTheHistoryOnlyWhatIsStored() throws Exception
	{
		// Another account, whose car gives score 100.
		CarStatusActivity a = openCondition(login("3005550000", "clean123"), "100");
		assertEquals("------", rows(a));
		a.findViewById(R.id.history).performClick();
		FaultHistoryActivity h = runner.waitFor(FaultHistoryActivity.class);
		assertEquals(0, ((ListView) h.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, h.findViewById(R.id.tip).getVisibility());
		assertEquals(View.INVISIBLE, h.findViewById(R.id.list).getVisibility());

		// A fault stored earlier and recovered since: the day six months ago has none, the history shows it.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Built with the current CEX number, the same kind of key that the last test gives both to
		// Fault and to getFaults.
		Fault old = new Fault(CEXContext.getCurrentCexNumber());
		old.setFaultCode("B1000");
		old.setFaultName("Body fault");
		// Occurred 20 days ago and recovered 19 days ago, in milliseconds.
		old.setFaultOccurTime(f.format(System.currentTimeMillis() - 20 * 86400000L));
		old.setFaultRecoveryTime(f.format(System.currentTimeMillis() - 19 * 86400000L));
		new Dao(h).saveFault(old);
		// Leaving and reopening builds the history screen again, so it reads the database after
		// the save.
		h.findViewById(R.id.back_view_2).performClick();
		runner.waitFor(CarStatusActivity.class).findViewById(R.id.history).performClick();
		h = runner.waitFor(FaultHistoryActivity.class);
		assertEquals(View.VISIBLE, h.findViewById(R.id.list).getVisibility());
		assertEquals(View.INVISIBLE, h.findViewById(R.id.tip).getVisibility());
		assertEquals("|Body fault;Occur Time:" + old.getFaultOccurTime() + ";Recovery Time:" + old.getFaultRecoveryTime()
				+ ";Fault:B1000;", rowTexts((ListView) h.findViewById(R.id.list)));
	}

	@Test
	public void aRescanAfterTheFaultRecoveredShowsAllRowsNormal() throws Exception
	{
		Calendar recovered = Calendar.getInstance();
		recovered.add(Calendar.SECOND, 20);
		// Day offset 1 when the 20 s cross midnight: started at 23:59:50, recovery falls at
		// 00:00:10 the next day.
		int day = recovered.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? 0 : 1;
		serve("fault 860000000000001 dtc P0300 -1 09:30:00 " + day + " "
				+ new SimpleDateFormat("HH:mm:ss", Locale.US).format(recovered.getTime()));
		// One active fault gives 90 here.
		CarStatusActivity a = openCondition(login("3001234567", "cex12345"), "90");
		assertEquals("--F---", rows(a));
		// Runs real time until 1 s past the recovery, so the rescan asks after it.
		runner.run(recovered.getTimeInMillis() - System.currentTimeMillis() + 1000);
		a.findViewById(R.id.scan).performClick();
		waitForScore(a, "100");
		assertEquals("------", rows(a));
	}

	@Test
	public void theFaultsOfOneDayAreThoseOfThatDay()
	{
		// No login: the Dao is used on its own.
		Dao dao = new Dao(RuntimeEnvironment.getApplication());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -21);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd ", Locale.US);
		// Day D holds 23:00 and 23:10 for the first fault, day D+1 holds 23:58 and 23:59 for the
		// second.
		String[] times = { f.format(c.getTime()) + "23:00:00", null, null, null };
		times[1] = times[0].replace("23:00", "23:10");
		c.add(Calendar.DAY_OF_MONTH, 1);
		times[2] = f.format(c.getTime()) + "23:58:00";
		times[3] = times[2].replace("23:58", "23:59");
		// i is 0 then 2, so the codes are P0100 and P0102.
		for (int i = 0; i < 4; i += 2)
		{
			Fault fault = new Fault("u");
			fault.setFaultCode("P010" + i);
			fault.setFaultOccurTime(times[i]);
			fault.setFaultRecoveryTime(times[i + 1]);
			dao.saveFault(fault);
		}
		// c is now day D+1, so only P0102 belongs to it; Calendar.MONTH counts from 0, hence +1.
		List<Fault> faults = dao.getFaults(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), "u");
		assertEquals(1, faults.size());
		assertEquals("P0102", faults.get(0).getFaultCode());
	}
}
