/*
 * Robolectric tests that log in and push alarms and messages through the server console. They then
 * check what reaches the AlarmDao, which sounds and notifications appear, and what the message
 * centre, detail screens, alarm pop-up and monitoring switches show. CEXContext keeps the alarm
 * list and the directors in static state. So each test clears the alarms first and removes its
 * users' directors afterwards. Sounds are recorded by a MediaPlayer create listener into players,
 * which sounds() reads back in creation order.
 */
package com.pelberix.cex.telenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallerex.module.db.AlarmDao;
import com.rallerex.module.entity.SystemInfo;
import com.rallerex.module.home.MessageControlActivity;
import com.rallerex.module.home.MonitorMsgActivity;
import com.rallerex.module.home.MonitoringIndexActivity;
import com.rallerex.module.home.SystemMsgActivity;
import com.rallerex.module.home.homeIndexActivity;

import cw.cex.integrate.CEXContext;
import cw.cex.ui.AlarmActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** Alarms and messages pushed from the replacement's console, the message centre, the monitoring switches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AlarmsAndMessagesTest extends AppTestBase
{
	/**
	 * Pushes address this account name. The tests log in with the digits after the dash.
	 */
	private static final String USER = "0092-3001234567";
	/**
	 * Matches a date with hours and minutes; the seconds are optional.
	 */
	private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d(:\\d\\d)?";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private AlarmDao dao;

	/** Drops the pending alarms that earlier tests in this JVM left; records the sounds played. */
	@Before
	public void freshAlarms()
	{
		CEXContext.getAlarmManage().getAlarmList().clear();
		// Each test installs a listener bound to its own players list, so a test sees only the
		// sounds it caused.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** Leaves no director of these users behind for the tests that follow in this JVM. */
	@After
	public void dropDirectors()
	{
		for (String user : new String[] { USER, "0092-3007654321", "demo@example.com" })
			CEXContext.deleteConnectionDirector(user);
	}

	/** Pushes from the replacement's console to the one connection of the user. */
	private void push(String line)
	{
		String answer = server.command(line);
		// The user is the second word of the console line; "alarm 0092-3001234567 29 acc 1"
		// expects an answer ending "1 connection(s) of 0092-3001234567".
		assertTrue(answer, answer.endsWith("1 connection(s) of " + line.split(" ")[1]));
	}

	/** The sounds played so far, by raw name. */
	private String sounds()
	{
		StringBuilder sb = new StringBuilder();
		for (MediaPlayer p : players)
			sb.append(sb.length() == 0 ? "" : " ").append(app.getResources().getResourceEntryName(shadowOf(p).getSourceResId()));
		return sb.toString();
	}

	/** The message store, opened after login (which copies the database). */
	private AlarmDao dao()
	{
		if (dao == null)
			dao = CEXContext.getAlarmDao(app);
		return dao;
	}

	private int monitorRows(String user)
	{
		// getMinotorMsgs is the DAO's own spelling.
		return dao().getMinotorMsgs(user).size();
	}

	private int systemRows(String user)
	{
		return dao().getSystemMsgs(user).size();
	}

	private void waitForRows(final String user, final int monitor, final int system)
	{
		// Storage happens asynchronously, so the test polls; waitForRows(USER, 2, 1) waits for two
		// monitor rows and one system row. On timeout the current screen is the failure message.
		assertTrue(runner.screen(), runner.runUntil(() -> monitorRows(user) == monitor && systemRows(user) == system));
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A list's rows as shown: each row's visible texts, rows joined by " / ". */
	private static String rows(ListView list)
	{
		StringBuilder sb = new StringBuilder();
		// Only laid-out child views are walked, not the adapter's full count.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			StringBuilder row = new StringBuilder();
			for (int id : new int[] { R.id.tv_monitor_is_looked, R.id.tv_alarm_type, R.id.tv_alarm_info, R.id.tv_system_is_looked,
					R.id.tv_system_inform, R.id.tv_system_info, R.id.alarmDescribe })
			{
				TextView t = (TextView) list.getChildAt(i).findViewById(id);
				// Ids absent from a row, or hidden, are skipped, so one id list serves both
				// monitor and system rows.
				if (t != null && t.getVisibility() == View.VISIBLE)
					row.append(row.length() == 0 ? "" : "|").append(t.getText());
			}
			sb.append(i == 0 ? "" : " / ").append(row);
		}
		return sb.toString();
	}

	private static String time(ListView list, int row, int id)
	{
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void alarmsAndMessagesReachTheMessageCentre() throws Exception
	{
		homeIndexActivity home = login("3001234567", "cex12345");
		push("alarm " + USER + " 29 acc 1");
		waitForRows(USER, 1, 0);
		// Running past one second lets the second alarm carry a distinct, later time, which the
		// ordering check below relies on.
		runner.run(1100); // the next alarm gets a later fix time
		push("alarm " + USER + " 7 acc 0");
		push("message " + USER + " Service due on Monday");
		waitForRows(USER, 2, 1);
		// Re-saving an existing row must not add a second one; the counts below stay 2 and 1.
		dao().saveMonitorMsg(dao().getMinotorMsgs(USER).get(0)); // saved again: not stored twice
		dao().saveSystemMsg(dao().getSystemMsgs(USER).get(0));
		assertEquals(2, monitorRows(USER));
		assertEquals(1, systemRows(USER));
		// Two alarms and a message were pushed, yet exactly one sound is expected.
		assertEquals("alarm2", sounds());
		// Index 1 of the compound drawables is the top one; it must show the new-messages icon.
		assertEquals(R.drawable.selector_home_notification2,
				shadowOf(((TextView) home.findViewById(R.id.tv_notification)).getCompoundDrawables()[1]).getCreatedFromResId());

		// coolant high: a notification that opens the message centre
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("CEX: new vehicle message", n.tickerText.toString());
		assertEquals(app.getString(R.string.COOLANT_HIGH_detial), shadowOf(n).getContentText().toString());
		// Firing the notification's PendingIntent stands in for a tap.
		n.contentIntent.send();
		MessageControlActivity centre = runner.waitFor(MessageControlActivity.class);
		ListView monitor = (ListView) centre.findViewById(R.id.lv_msg_monitor);
		// The newest alarm comes first: shake above coolant.
		assertEquals("Shake alarm|" + app.getString(R.string.fortify_acc_alarm) + " / Coolant too hot|"
				+ app.getString(R.string.COOLANT_HIGH_detial), rows(monitor));
		String shakeTime = time(monitor, 0, R.id.tv_alarm_time);
		// The times compare as text, which works because the pattern is fixed-width, most
		// significant field first.
		assertTrue(shakeTime, shakeTime.matches(TIME) && shakeTime.compareTo(time(monitor, 1, R.id.tv_alarm_time)) > 0);
		monitor.performItemClick(monitor.getChildAt(0), 0, 0);
		MonitorMsgActivity detail = runner.waitFor(MonitorMsgActivity.class);
		assertEquals("Shake alarm", text(detail, R.id.tv_single_alarm_type));
		assertEquals(shakeTime, text(detail, R.id.tv_single_alarm_time));
		assertEquals(app.getString(R.string.fortify_acc_alarm), text(detail, R.id.tv_single_alarm_info));
		push("message " + USER + " Tyres checked"); // the centre shows it once it is back in front
		waitForRows(USER, 2, 2);
		detail.findViewById(R.id.back_view_2).performClick();
		runner.waitFor(MessageControlActivity.class);

		// Switches to the system tab; 200 ms lets the lists swap.
		centre.findViewById(R.id.tv_msg_system).performClick();
		runner.run(200);
		ListView system = (ListView) centre.findViewById(R.id.lv_msg_system);
		assertEquals(View.GONE, monitor.getVisibility());
		// The second message is still unread, so its "New" marker is visible.
		assertEquals("System message|Service due on Monday / New|System message|Tyres checked", rows(system));
		system.performItemClick(system.getChildAt(1), 1, 0);
		SystemMsgActivity message = runner.waitFor(SystemMsgActivity.class);
		assertEquals("Tyres checked", text(message, R.id.tv_single_system_info));
		assertTrue(text(message, R.id.tv_single_system_time).matches(TIME));
		message.findViewById(R.id.back_view_2).performClick();
		runner.waitFor(MessageControlActivity.class);
		runner.run(200);
		// Opening it has marked it read, so the marker is hidden.
		assertEquals("System message|Service due on Monday / System message|Tyres checked", rows(system)); // read now
	}

	@Test
	public void fortifyAlarmPopsUpUntilOk() throws Exception
	{
		login("3001234567", "cex12345");
		push("alarm " + USER + " 2 acc 1");
		AlarmActivity popup = runner.waitFor(AlarmActivity.class);
		// A fortify alarm opens the pop-up and is also stored as a monitor row.
		assertEquals(app.getString(R.string.fortify_acc_alarm), rows((ListView) popup.findViewById(R.id.alarmList)));
		assertEquals(1, monitorRows(USER));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		MediaPlayer sound = players.get(0);
		assertEquals("fortify_alarm", sounds());
		// Until dismissed, the pop-up keeps the wake lock and loops its sound.
		assertTrue(lock.isHeld() && sound.isPlaying() && sound.isLooping());
		popup.findViewById(R.id.alarmOk).performClick();
		runner.waitFor(homeIndexActivity.class);
		// Releasing the lock and the player happens when the pop-up is destroyed, hence the wait.
		runner.run(200); // the pop-up is destroyed
		assertFalse(lock.isHeld());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
	}

	/** The monitoring switches: 1 on, 0 off (start, shake, fault, battery, engine); "?" after one whose look differs. */
	private static String switches(Activity a)
	{
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.qd_img_btn, R.id.zd_img_btn, R.id.gz_img_btn, R.id.accumulator_notice_img, R.id.engine_notice_img })
		{
			View v = a.findViewById(id);
			int bg = shadowOf(v.getBackground()).getCreatedFromResId();
			// A tag of "0" with the open drawable yields "0?", flagging a switch whose look
			// disagrees with its state.
			sb.append(v.getTag()).append(bg == ("1".equals(v.getTag()) ? R.drawable.btn_open : R.drawable.btn_close) ? "" : "?");
		}
		return sb.toString();
	}

	@Test
	public void monitoringSwitchesDecideWhichAlarmsArrive() throws Exception
	{
		homeIndexActivity home = login("3001234567", "cex12345");
		home.findViewById(R.id.tv_monitor).performClick();
		MonitoringIndexActivity monitoring = runner.waitFor(MonitoringIndexActivity.class);
		assertEquals("11111", switches(monitoring));
		// Turning off start and battery changes "11111" to "01101". The second check, after
		// leaving and reopening the screen, shows the choice persists.
		monitoring.findViewById(R.id.qd_img_btn).performClick();
		monitoring.findViewById(R.id.accumulator_notice_img).performClick();
		assertEquals("01101", switches(monitoring));
		monitoring.findViewById(R.id.back_view_2).performClick();
		runner.waitFor(homeIndexActivity.class).findViewById(R.id.tv_monitor).performClick();
		assertEquals("01101", switches(runner.waitFor(MonitoringIndexActivity.class)));
		assertTrue(CEXContext.getConnectionDirector("demo@example.com").getNotifyMsgSwitch(32768));

		push("alarm " + USER + " 7 acc 1"); // start: off
		push("alarm " + USER + " 28"); // battery: off
		push("alarm " + USER + " 0"); // overspeed, a voice warning: on
		push("alarm " + USER + " 16 acc 0"); // shake: on
		waitForRows(USER, 1, 0);
		// Overspeed is a voice warning and is not stored; only shake makes a row. Each sound
		// player must reach END once it finishes.
		assertEquals("overspeedalarm mismatch_alarm", sounds());
		assertTrue(runner.runUntil(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END
				&& shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.END)); // each released once played
		// The single stored row must carry alarm type 2, not a number that was pushed.
		assertEquals(2, dao().getMinotorMsgs(USER).get(0).getAlarm_type());
	}

	@Test
	public void userWithoutMessagesEmptyMessageAndUnknownAlarm() throws Exception
	{
		String user = "0092-3007654321";
		homeIndexActivity home = login("3007654321", "nocar123");
		home.findViewById(R.id.tv_notification).performClick();
		MessageControlActivity centre = runner.waitFor(MessageControlActivity.class);
		// A user without messages starts with both adapters empty.
		assertEquals(0, ((ListView) centre.findViewById(R.id.lv_msg_monitor)).getCount());
		assertEquals(0, ((ListView) centre.findViewById(R.id.lv_msg_system)).getCount());

		push("message " + user); // empty: not stored
		push("alarm " + user + " 99 acc 1"); // a type that the service does not handle
		push("message " + user + " Welcome");
		// Since pushes arrive in order, once "Welcome" is stored the empty message and the type-99
		// alarm have already been handled. The assertions after it therefore see their final
		// effect: nothing stored and no sound.
		assertTrue(runner.runUntil(() -> systemRows(user) > 0)); // pushes arrive in order
		List<SystemInfo> stored = dao().getSystemMsgs(user);
		assertEquals(1, stored.size());
		assertEquals("Welcome", stored.get(0).getSystemMsg());
		assertEquals(0, monitorRows(user));
		assertEquals("", sounds());
	}
}
