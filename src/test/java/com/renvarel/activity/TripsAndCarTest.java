/*
 * Drives the day's trip list, the single-trip map and the car-location screen through Robolectric
 * against the server replacement, with the geocoder's answer set per test through
 * GeocoderShadow.give. Most tests log in through AppTestBase, click through from home, wait for
 * the new activity with runner.waitFor and then settle until its loading dialog closes before
 * reading any view. Expected dates are computed from the JVM clock with the same patterns the
 * screens show, under a default zone that is moved away from UTC for the whole class. The text and
 * day helpers keep the assertions short.
 */
package com.renvarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.widget.WheelView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.pelberix.cex.telenor.AppTestBase;
import com.pelberix.cex.telenor.R;
import com.rallerex.module.dialog.MapDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Trips of a day, one trip on the map and where the car is, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = GeocoderShadow.class)
public class TripsAndCarTest extends AppTestBase
{
	/**
	 * Captured when the class loads, before inPakistan changes the default, so backHome can
	 * restore whatever zone the JVM started with.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();

	/** The server sends UTC times and the screens show local ones: a zone other than UTC tells them apart. */
	@BeforeClass
	public static void inPakistan()
	{
		// Set before any test builds a Calendar, since Calendar.getInstance and SimpleDateFormat
		// take the default zone at creation.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Karachi"));
	}

	@AfterClass
	public static void backHome()
	{
		// Restores the zone so test classes that run later in the same JVM see the original
		// default.
		TimeZone.setDefault(ZONE);
	}

	/**
	 * Play services reads the app's meta-data once per JVM and keeps what it found: a late read by
	 * an earlier test's background thread (the Facebook SDK's), once that app was gone, keeps none.
	 */
	@Before
	public void readPlayServicesMetaDataAgain() throws Exception
	{
		// Looks the class and the static field up by name; if either is absent from the play
		// services library on the test classpath, this throws and every test in the class fails in
		// setup.
		Field read = Class.forName("com.google.android.gms.common.internal.zzp").getDeclaredField("zzeo");
		read.setAccessible(true);
		// The field is static, hence the null target; it is set back to false before each test
		// rather than once per class, because each test gets a new application.
		read.set(null, false);
	}

	@Test
	public void tripsOfADay()
	{
		// Both trip ends geocode to this one address, so from and to read the same; the screen
		// text equals the two parts joined.
		GeocoderShadow.give("Blue Area, ", "Islamabad");
		// yesterday() leaves the list on the day before today, for which the replacement returns
		// two trips.
		DriveRecordsActivity a = yesterday();
		assertEquals(day(Calendar.DAY_OF_MONTH, -1), text(a, R.id.day_txt));
		// The score text carries a leading space, and the progress bar takes the same 88 as its
		// progress.
		assertEquals(" 88", text(a, R.id.score));
		assertEquals(88, ((ProgressBar) a.findViewById(R.id.progressBar)).getProgress());
		ListView list = a.findViewById(R.id.recordList);
		// getChildCount counts only laid-out rows, so this relies on both rows fitting the 360x640
		// dp window from @Config.
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(0);
		// Times are compared as the row renders them under the Asia/Karachi default, with seconds.
		assertEquals("07:45:00", text(row, R.id.time));
		assertEquals("Blue Area, Islamabad", text(row, R.id.from));
		assertEquals("Blue Area, Islamabad", text(row, R.id.to));
		assertEquals("6.79mi/29 min/0.24gal fuel", text(row, R.id.drive_info));
		assertEquals("18:20:00", text(list.getChildAt(1), R.id.time));

		// today is as far as it goes, by the next-day button and by the picker
		a.findViewById(R.id.asc_day).performClick();
		// Each change of day loads again, so settle waits out the dialog before the label is read.
		settle();
		assertEquals(day(Calendar.DAY_OF_MONTH, 0), text(a, R.id.day_txt));
		// A press past today is refused with a toast and no load, which is why no settle follows.
		a.findViewById(R.id.asc_day).performClick();
		assertEquals(a.getString(R.string.over_current_time), ShadowToast.getTextOfLatestToast());
		// Counted before the picker so the check below proves that picking a later year raised
		// exactly one more toast and left the label on today.
		int toasts = ShadowToast.shownToastCount();
		pickYear(a, 1);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(day(Calendar.DAY_OF_MONTH, 0), text(a, R.id.day_txt));

		// a day with no trips: the tip instead of the score and the list
		pickYear(a, -1);
		settle();
		assertEquals(day(Calendar.YEAR, -1), text(a, R.id.day_txt));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tip).getVisibility());
		// INVISIBLE rather than GONE, so the score area keeps its place in the layout.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.score_layout).getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
	}

	@Test
	public void tripsOfADayFromTheFuelScores()
	{
		// login returns the home screen, whose fuel button opens FuelActivity.
		login("3001234567", "cex12345").findViewById(R.id.tv_oil_consume).performClick();
		FuelActivity f = runner.waitFor(FuelActivity.class);
		settle();
		f.findViewById(R.id.day_nav).performClick();
		ViewGroup tabs = f.findViewById(R.id.day_nav_layout);
		// day_nav opens the tab row in day_nav_layout, and its last child is clicked.
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		// On the first of the month c stays at today; otherwise it moves back one day. Rows are
		// then matched by day number alone.
		Calendar c = Calendar.getInstance();
		if (c.get(Calendar.DAY_OF_MONTH) > 1)
			c.add(Calendar.DAY_OF_MONTH, -1);
		ListView scores = f.findViewById(R.id.fuel_detial_list);
		for (int i = 0; i < scores.getCount(); i++)
		{
			// getView builds each row from the adapter, so rows that are off screen can still be
			// read; performItemClick receives this freshly built row.
			View row = scores.getAdapter().getView(i, null, scores);
			// Every day label is matched with th appended, so the 2nd of a month is looked for as
			// 2th, in line with the d'th' pattern used for the expected label.
			if (text(row, R.id.day).equals(c.get(Calendar.DAY_OF_MONTH) + "th"))
				scores.performItemClick(row, i, 0);
		}
		DriveRecordsActivity a = runner.waitFor(DriveRecordsActivity.class);
		settle();
		String shown = new SimpleDateFormat("d'th' MMMM yyyy", Locale.US).format(c.getTime());
		assertEquals(shown, text(a, R.id.day_txt));
		// that day is as far as it goes
		a.findViewById(R.id.asc_day).performClick();
		assertEquals(a.getString(R.string.over_current_time), ShadowToast.getTextOfLatestToast());
		assertEquals(shown, text(a, R.id.day_txt));
	}

	@Test
	public void oneTripOnTheMap()
	{
		GeocoderShadow.give("Blue Area, ", "Islamabad");
		((ListView) yesterday().findViewById(R.id.recordList)).getChildAt(0).performClick();
		DriveRecordsDetailActivity d = runner.waitFor(DriveRecordsDetailActivity.class);
		settle();
		// On this screen each value carries its unit in the same text, without the spaces and
		// slashes the list row uses.
		assertEquals("6.79mi", text(d, R.id.mileageInfo));
		assertEquals("0.24gal", text(d, R.id.fuelInfo));
		assertEquals("14.29mph", text(d, R.id.speedInfo));
		assertEquals("29min", text(d, R.id.timeInfo));
		// One harsh deceleration and one sharp turn, matching the two event markers below; kinds
		// with no events are hidden rather than shown as 0.
		assertEquals("1", text(d, R.id.descSpeed));
		assertEquals("1", text(d, R.id.changeRoad));
		for (int id : new int[] { R.id.ascSpeed, R.id.overSpeed, R.id.fatigueDrive })
			assertEquals(View.INVISIBLE, d.findViewById(id).getVisibility());

		// a point every 30 s from 07:45 to 08:14 and one per event, drawn from the first
		GoogleMap map = d.map;
		Polyline route = map.getPolylines().get(0);
		// From 07:45:00 to 08:14:00 every 30 s gives 29 min * 2 + 1 = 59 points, and the two
		// events add one each: 61.
		assertEquals(61, route.getPoints().size());
		// Colour and width are compared exactly, as an int and with zero float tolerance.
		assertEquals(Color.parseColor("#32b67a"), route.getColor());
		assertEquals(19f, route.getWidth(), 0);
		assertEquals(route.getPoints().get(0), map.getCameraPosition().target);
		assertEquals(15f, map.getCameraPosition().zoom, 0);
		List<String> markers = new ArrayList<String>();
		// Each marker becomes one line of icon resource id, title and snippet, so the whole set is
		// compared in one assertion.
		for (Marker m : map.getMarkers())
			markers.add(m.getIcon().getResourceId() + " " + m.getTitle() + " " + m.getSnippet());
		// Event markers come first in time order, then start and end, which are titled with the
		// geocoded address; every snippet is yesterday's date with a local time.
		assertEquals(String.join("\n", R.drawable.jijiansu_map + " Harsh Deceleration " + day("yyyy-MM-dd") + " 07:58:30",
				R.drawable.jizhuanwai_map + " Sharp Turning " + day("yyyy-MM-dd") + " 08:11:05",
				R.drawable.startpoint_map + " Blue Area, Islamabad " + day("yyyy-MM-dd") + " 07:45:00",
				R.drawable.endpoint_map + " Blue Area, Islamabad " + day("yyyy-MM-dd") + " 08:14:00"),
				String.join("\n", markers));
		// Marker 1 is the sharp-turn event, given the order asserted above; the adapter's window
		// has its own title and time views.
		View window = map.getInfoWindowAdapter().getInfoWindow(map.getMarkers().get(1));
		assertEquals("Sharp Turning", text(window, R.id.title));
		assertEquals(day("yyyy-MM-dd") + " 08:11:05", text(window, R.id.time));
	}

	@Test
	public void aTripWithASinglePoint() throws Exception
	{
		// No lines: the shadow geocoder returns an empty list, so both ends fall back to Unknown
		// address.
		GeocoderShadow.give();
		// serve, from AppTestBase, feeds the replacement a trip for yesterday whose start and end
		// are the same fix at 09:00.
		serve("trip 860000000000001 -1 0.1 09:00@33.7000,73.0000 09:00@33.7000,73.0000");
		View row = ((ListView) yesterday().findViewById(R.id.recordList)).getChildAt(0);
		assertEquals("Unknown address", text(row, R.id.from));
		assertEquals("Unknown address", text(row, R.id.to));
		row.performClick();
		DriveRecordsDetailActivity d = runner.waitFor(DriveRecordsDetailActivity.class);
		settle();
		// The loading dialog still closes although nothing can be drawn.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A trip with one distinct point gets no polyline and no start or end markers.
		assertTrue(d.map.getPolylines().isEmpty());
		assertTrue(d.map.getMarkers().isEmpty());
	}

	@Test
	public void whereIsMyCar() throws Exception
	{
		GeocoderShadow.give("Murree Road, ", "Rawalpindi");
		// The trailing 0 0 give the stopped icon with the info panel shown, unlike the 35 1 served
		// in aCarDrivingWestOfGreenwich.
		serve("position 860000000000001 -1 19:30 33.6812 72.9921 0 0");
		login("3001234567", "cex12345").findViewById(R.id.tv_location).performClick();
		CarActivity c = runner.waitFor(CarActivity.class);
		settle();
		LatLng car = new LatLng(33.6812, 72.9921);
		GoogleMap map = c.map;
		assertEquals(1, map.getMarkers().size());
		assertEquals(car, map.getMarkers().get(0).getPosition());
		assertEquals(R.drawable.vehicle_stop, map.getMarkers().get(0).getIcon().getResourceId());
		assertEquals(car, map.getCameraPosition().target);
		assertEquals(15f, map.getCameraPosition().zoom, 0);
		assertEquals(View.VISIBLE, c.findViewById(R.id.car_info_layout).getVisibility());
		// Date and time follow yyyy-MM-dd HH:mm:ss, with yesterday's date from the -1 in the
		// served line.
		assertEquals("Time: " + day("yyyy-MM-dd") + " 19:30:00", text(c, R.id.time_txt));
		assertEquals("Address: Murree Road, Rawalpindi", text(c, R.id.location_txt));
		// The position is kept as two strings in the carLocation preferences, under keys spelled
		// carLocatoin_ as the app writes them.
		SharedPreferences stored = c.getSharedPreferences("carLocation", Context.MODE_PRIVATE);
		assertEquals("33.6812 72.9921", stored.getString("carLocatoin_lat", "") + " " + stored.getString("carLocatoin_lon", ""));

		// the map note drops down under the map button; a second tap closes it
		c.findViewById(R.id.top_right_linear).performClick();
		// getLatestPopupWindow gives the last popup shown in the application, so it is read right
		// after the click that opens it.
		PopupWindow note = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(note instanceof MapDialog && note.isShowing());
		c.findViewById(R.id.top_right_linear).performClick();
		assertFalse(note.isShowing());

		// the map's my-location button brings the car back; "My location" shows nothing without a fix
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
		// The view with id 2 inside the map fragment's view is the one clicked as the map's
		// my-location button; the camera was moved away first so the return to the car shows its
		// effect.
		c.getSupportFragmentManager().findFragmentById(R.id.googleMap).getView().findViewById(2).performClick();
		assertEquals(car, map.getCameraPosition().target);
		assertEquals(1, map.getMarkers().size());
		int toasts = ShadowToast.shownToastCount();
		ArrayList<View> mine = new ArrayList<View>();
		c.getWindow().getDecorView().findViewsWithText(mine, "My location", View.FIND_VIEWS_WITH_TEXT);
		mine.get(0).performClick();
		// Toast count unchanged: without a location fix the button shows no toast either.
		assertEquals(toasts, ShadowToast.shownToastCount());

		// Refresh shows the loading dialog again; after it closes there is still one marker, so
		// the old one is replaced rather than added to.
		c.findViewById(R.id.refresh_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		settle();
		assertEquals(1, map.getMarkers().size());
	}

	@Test
	public void aCarDrivingWestOfGreenwich() throws Exception
	{
		// Negative latitude and longitude; 35 1 give the driving icon with the info panel hidden.
		serve("position 860000000000001 -1 10:00 -33.9000 -18.4000 35 1");
		login("3001234567", "cex12345").findViewById(R.id.tv_location).performClick();
		CarActivity c = runner.waitFor(CarActivity.class);
		settle();
		Marker m = c.map.getMarkers().get(0);
		// Both signs come through: the marker sits at (-33.9, -18.4).
		assertEquals(new LatLng(-33.9, -18.4), m.getPosition());
		assertEquals(R.drawable.vehicle_drive, m.getIcon().getResourceId());
		assertEquals(View.INVISIBLE, c.findViewById(R.id.car_info_layout).getVisibility());
	}

	@Test
	public void aPositionThatCannotBeFixed()
	{
		LatLng last = new LatLng(31.52, 74.35);
		// Seeds the stored position before login, as an earlier run would have left it.
		RuntimeEnvironment.getApplication().getSharedPreferences("carLocation", Context.MODE_PRIVATE).edit()
				.putString("carLocatoin_lat", "31.52").putString("carLocatoin_lon", "74.35").commit();
		// The test name marks this account's position as one that cannot be fixed, so no marker is
		// placed.
		login("3007654321", "nocar123").findViewById(R.id.tv_location).performClick();
		CarActivity c = runner.waitFor(CarActivity.class);
		settle();
		assertTrue(c.map.getMarkers().isEmpty());
		// The camera falls back to the stored point at zoom 15, and the stored value is left as it
		// was.
		assertEquals(last, c.map.getCameraPosition().target);
		assertEquals(15f, c.map.getCameraPosition().zoom, 0);
		assertEquals("31.52", c.getSharedPreferences("carLocation", Context.MODE_PRIVATE).getString("carLocatoin_lat", ""));
	}

	/** Logs in, opens the trips from home and goes back to yesterday. */
	private DriveRecordsActivity yesterday()
	{
		login("3001234567", "cex12345").findViewById(R.id.tv_trip_record).performClick();
		DriveRecordsActivity a = runner.waitFor(DriveRecordsActivity.class);
		settle();
		// desc_day steps back one day from today, with a settle after each load.
		a.findViewById(R.id.desc_day).performClick();
		settle();
		return a;
	}

	/** Opens the date picker on the day, turns its year wheel by the given years and presses OK. */
	private static void pickYear(Activity a, int years)
	{
		a.findViewById(R.id.day_txt).performClick();
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The picker's window background is grey at alpha 220 of 255.
		assertEquals(Color.argb(220, 128, 128, 128), ((ColorDrawable) window.getBackground()).getColor());
		View picker = window.getContentView();
		WheelView year = picker.findViewById(R.id.year);
		// Shifts the wheel's index by years; OK then applies the date the wheels show.
		year.setCurrentItem(year.getCurrentItem() + years);
		picker.findViewById(R.id.btn_datetime_sure).performClick();
	}

	/** Runs until the screen's loading dialog has gone. */
	private void settle()
	{
		// A dialog must have been shown since the test began, since getLatestDialog would
		// otherwise be null.
		runner.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static String text(Activity a, int id)
	{
		// Searches the whole window through the decor view.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id)
	{
		// Throws ClassCastException if the view is not a TextView and NullPointerException if no
		// view with that id is in v.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Today moved by the amount in the field, as the day label shows it. */
	private static String day(int field, int amount)
	{
		// Made in the default zone set by inPakistan, so it agrees with what the screen computes;
		// Calendar.add rolls over, so day(DAY_OF_MONTH, -1) on the 1st gives the previous month's
		// last day.
		Calendar c = Calendar.getInstance();
		c.add(field, amount);
		return new SimpleDateFormat("d'th' MMMM yyyy", Locale.US).format(c.getTime());
	}

	/** Yesterday in the pattern. */
	private static String day(String pattern)
	{
		Calendar c = Calendar.getInstance();
		// As in the other day helper, add rolls month and year over, so on the first of a month
		// this is the previous month's last day.
		c.add(Calendar.DAY_OF_MONTH, -1);
		return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
	}
}
