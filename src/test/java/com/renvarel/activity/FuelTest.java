/*
 * Checks the monthly fuel screen against sums of the trips the fake server holds, as given by
 * CexTrips, in metric and US units. open logs in, sets the unit on SApplication, zeroes the totals
 * kept in Constants, opens the screen from home and waits for the month's reply; the tests then
 * compare displayed text with computed values within small tolerances. The day lists are checked
 * through their adapter rows, the month navigation through toasts and chart series, and the
 * drive-grade screen for the same day. Other tests drive the chart, adapter and progress widgets
 * directly. pick, reply, settle and text come from DriveGradeTest.
 */
package com.renvarel.activity;

import static com.rallerex.module.home.DriveGradeTest.pick;
import static com.rallerex.module.home.DriveGradeTest.reply;
import static com.rallerex.module.home.DriveGradeTest.settle;
import static com.rallerex.module.home.DriveGradeTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.widget.PolylineView;
import com.pelberix.cex.telenor.AppTestBase;
import com.pelberix.cex.telenor.CexTrips;
import com.pelberix.cex.telenor.R;
import com.rallerex.module.SApplication;
import com.rallerex.module.dialog.FuelDialog;
import com.rallerex.module.entity.Unit;
import com.rallerex.module.home.DriveGradeActivity;
import com.rallerex.module.home.homeIndexActivity;
import com.renvarel.adapter.DataAdapter;
import com.renvarel.model.FuelMFSpeedTimePairData;
import com.renvarel.ui.CustomProgress;
import com.renvarel.util.Constants;
import com.renvarel.util.Utils;

import cw.cex.data.MFSpeedFuelPairData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Fuel economy of a month, its charts and its day lists, opened from home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FuelTest extends AppTestBase
{
	private homeIndexActivity home;

	/** Logs in, opens the fuel screen and shows the month of yesterday (which has trips). */
	private FuelActivity open(Unit unit)
	{
		home = login("3001234567", "cex12345");
		// The unit is set before the screen opens so that every label is formatted in it.
		SApplication.getInstance().setUnit(unit);
		// These totals live in static fields, so they are zeroed before each open.
		Constants.pjyhTotal = Constants.hylTotal = Constants.lcTotal = Constants.scTotal = 0;
		home.findViewById(R.id.tv_oil_consume).performClick();
		FuelActivity f = runner.waitFor(FuelActivity.class);
		loaded(f);
		// On the 1st of a month yesterday belongs to the previous month, so the screen is moved
		// back one month.
		if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1)
		{
			f.findViewById(R.id.desc_month).performClick();
			loaded(f);
		}
		return f;
	}

	/** Runs until the month's reply is shown: its charts, or the no-data panel. */
	private void loaded(final FuelActivity f)
	{
		// Waits for either outcome; if neither comes, runUntil gives up and the caller's
		// assertions report it.
		runner.runUntil(() -> chart(f, R.id.fuel_segment_speed_layout) != null
				|| f.findViewById(R.id.fuel_noData).getVisibility() == View.VISIBLE);
	}

	private static GraphicalView chart(FuelActivity f, int layout)
	{
		ViewGroup g = (ViewGroup) f.findViewById(layout);
		// The chart is the layout's first child; an empty layout means it has not been drawn yet.
		return g.getChildCount() == 0 ? null : (GraphicalView) g.getChildAt(0);
	}

	private static double[] ys(GraphicalView chart)
	{
		// Only the first series is read.
		XYSeries s = chart.getDataset().getSeriesAt(0);
		double[] y = new double[s.getItemCount()];
		for (int i = 0; i < y.length; i++)
			y[i] = s.getY(i);
		return y;
	}

	private static double number(FuelActivity f, int id, String unit)
	{
		// Strips the unit suffix, e.g. "12.0km" with "km" gives 12.0.
		return Double.parseDouble(text(f, id).replace(unit, ""));
	}

	/** Selects the day list's tab and returns the row of yesterday (rows run from the last day). */
	private static View yesterdayRow(FuelActivity f, int tab)
	{
		((ViewGroup) f.findViewById(R.id.day_nav_layout)).getChildAt(tab).performClick();
		ListView list = (ListView) f.findViewById(R.id.fuel_detial_list);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		// The list has one row per day of yesterday's month.
		assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), list.getAdapter().getCount());
		// Rows run from the last day, e.g. in a 30-day month day 14 is row 30 − 14 = 16 and day 30
		// is row 0.
		int row = c.getActualMaximum(Calendar.DAY_OF_MONTH) - c.get(Calendar.DAY_OF_MONTH);
		// A fresh row view is built, since no view is passed in to reuse.
		return list.getAdapter().getView(row, null, list);
	}

	@Test
	public void monthTotalsChartsAndDayLists() throws Exception
	{
		FuelActivity f = open(Unit.METRUC);
		// The first open shows a FuelDialog popup; pressing OK closes it.
		PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(dialog instanceof FuelDialog && dialog.isShowing());
		dialog.getContentView().findViewById(R.id.fuel_tv_ok).performClick();
		assertFalse(dialog.isShowing());

		CexTrips m = CexTrips.sum(CexTrips.month());
		assertEquals(m.litres, number(f, R.id.renvarel_fuel_oil_total, "L"), 0.01);
		assertEquals(m.km, number(f, R.id.renvarel_fuel_distance_total, "km"), 0.05);
		// Average speed is km / minutes × 60, e.g. 30 km in 45 min gives 40 km/h; litres / km ×
		// 100 below gives fuel per 100 km, e.g. 3 L over 40 km gives 7.5.
		assertEquals(m.km / m.minutes * 60, number(f, R.id.renvarel_fuel_speed_total, "km/h"), 1);
		assertEquals(m.litres / m.km * 100, number(f, R.id.renvarel_fuel_fuel, "L"), 0.05);
		assertEquals("per 100km", text(f, R.id.unit));
		// fuel per speed slot (0..11, 10 km/h each), then minutes per speed band (10 bars)
		GraphicalView line = chart(f, R.id.fuel_consumption_layout);
		assertFalse(line.isBarChart());
		XYSeries s = line.getDataset().getSeriesAt(0);
		assertTrue(s.getItemCount() > 0);
		for (int i = 0; i < s.getItemCount(); i++)
			assertTrue(s.getX(i) >= 0 && s.getX(i) <= 11 && s.getY(i) > 0);
		// Switching to the speed bars shows their layout and hides the line chart.
		f.findViewById(R.id.fuel_segment_speed).performClick();
		assertEquals(View.VISIBLE, f.findViewById(R.id.fuel_segment_speed_layout).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.fuel_consumption_layout).getVisibility());
		assertEquals(f.getString(R.string.barchart_x_METRUC), text(f, R.id.tv_x));
		double minutes = 0;
		for (double y : ys(chart(f, R.id.fuel_segment_speed_layout)))
			minutes += y;
		assertEquals(10, ys(chart(f, R.id.fuel_segment_speed_layout)).length);
		// The bar values must add up exactly to the month's minutes, with no tolerance.
		assertEquals(m.minutes, minutes, 0);

		f.findViewById(R.id.day_nav).performClick();
		assertEquals(View.VISIBLE, f.findViewById(R.id.layout_detial).getVisibility());
		ViewGroup tabs = (ViewGroup) f.findViewById(R.id.day_nav_layout);
		String[] labels = new String[5];
		for (int i = 0; i < 5; i++)
			labels[i] = ((TextView) tabs.getChildAt(i)).getText().toString();
		assertArrayEquals(new String[] { "L/100km", "Time", "Fuel L", "km", "Score" }, labels);
		CexTrips d = CexTrips.sum(CexTrips.yesterday());
		View row = yesterdayRow(f, 0);
		// The selected tab shows its highlighted icon; selecting tab 1 below swaps the highlights.
		assertEquals(R.drawable.oil_detail_highlight,
				shadowOf(((TextView) tabs.getChildAt(0)).getCompoundDrawables()[1]).getCreatedFromResId());
		// Element [1] of getMonthAndDay followed by "th", whatever the number.
		assertEquals(Utils.getMonthAndDay(CexTrips.yesterday())[1] + "th", ((TextView) row.findViewById(R.id.day)).getText());
		assertEquals(d.litres / d.km * 100, Double.parseDouble(((TextView) row.findViewById(R.id.v)).getText().toString()), 0.05);
		row = yesterdayRow(f, 1);
		assertEquals(R.drawable.time_fuel_detail_highlight,
				shadowOf(((TextView) tabs.getChildAt(1)).getCompoundDrawables()[1]).getCreatedFromResId());
		assertEquals(R.drawable.oil_detail,
				shadowOf(((TextView) tabs.getChildAt(0)).getCompoundDrawables()[1]).getCreatedFromResId());
		// Up to 60 minutes show as a plain count, e.g. "45"; more as hh:mm, e.g. 135 gives
		// "02:15".
		assertEquals(d.minutes <= 60 ? "" + d.minutes : String.format(Locale.US, "%02d:%02d", d.minutes / 60, d.minutes % 60),
				((TextView) row.findViewById(R.id.v)).getText());
		// fuel used and distance: the bars (0 to 100) are scaled by the month's largest day
		double most = 0, mostKm = 0;
		// Only days whose key starts with this month's prefix count toward the maxima.
		for (Map.Entry<String, CexTrips> e : CexTrips.days().entrySet())
			if (e.getKey().startsWith(CexTrips.month()))
			{
				most = Math.max(most, e.getValue().litres);
				mostKm = Math.max(mostKm, e.getValue().km);
			}
		row = yesterdayRow(f, 2);
		assertEquals("" + Utils.formatDouble(d.litres), ((TextView) row.findViewById(R.id.v)).getText());
		// The progress is truncated, e.g. 1.8 L against a 2.4 L maximum gives 75.
		assertEquals((int) (100 * d.litres / most), ((ProgressBar) row.findViewById(R.id.graph)).getProgress());
		row = yesterdayRow(f, 3);
		assertEquals(d.km, Double.parseDouble(((TextView) row.findViewById(R.id.v)).getText().toString()), 0.01);
		assertEquals(100 * d.km / mostKm, ((ProgressBar) row.findViewById(R.id.graph)).getProgress(), 1);
		row = yesterdayRow(f, 4);
		assertEquals("" + d.grade(), ((TextView) row.findViewById(R.id.v)).getText());

		// a score row opens the trips of that day
		ListView list = (ListView) f.findViewById(R.id.fuel_detial_list);
		// Count minus day number, the same row that yesterdayRow uses, e.g. 30 − 14 = 16.
		int pos = list.getAdapter().getCount() - Utils.getMonthAndDay(CexTrips.yesterday())[1];
		list.performItemClick(row, pos, 0);
		DriveRecordsActivity trips = runner.waitFor(DriveRecordsActivity.class);
		String[] ymd = CexTrips.yesterday().split("-");
		// The date parts are passed without leading zeros, e.g. a month of "03" becomes "3".
		assertArrayEquals(new String[] { "" + Integer.parseInt(ymd[0]), "" + Integer.parseInt(ymd[1]), "" + Integer.parseInt(ymd[2]) },
				trips.getIntent().getStringArrayExtra("value"));
		// The caller is named by the literal "FuelAcitvity", spelled as the screen sends it.
		assertEquals("FuelAcitvity", trips.getIntent().getStringExtra("activity"));

		// the note is not shown again once OK was pressed
		trips.finish();
		runner.waitFor(FuelActivity.class).finish();
		runner.waitFor(homeIndexActivity.class).findViewById(R.id.tv_oil_consume).performClick();
		loaded(runner.waitFor(FuelActivity.class));
		// The reopened screen leaves the latest popup closed.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	/** One trip of 0.5 L over 0.01° of latitude (1.112 km) at 6.7 km/h: 44.97 L/100km in the first speed slot. */
	@Test
	public void fuelBySpeedKeepsTheHundredths() throws Exception
	{
		serve("trip 860000000000001 -1 0.5 09:00@33.7000,73.0000 09:10@33.7100,73.0000");
		// The tolerance of 0.001 means the value must keep two decimals, 44.97, rather than being
		// rounded to 45.0.
		assertArrayEquals(new double[] { 44.97 }, ys(chart(open(Unit.METRUC), R.id.fuel_consumption_layout)), 0.001);
	}

	@Test
	public void browsingMonths() throws Exception
	{
		FuelActivity f = open(Unit.METRUC);
		String shown = text(f, R.id.month_txt);
		double[] bars = ys(chart(f, R.id.fuel_segment_speed_layout));
		double[] line = ys(chart(f, R.id.fuel_consumption_layout));
		// Unless open already moved back a month, the current month is shown and moving forward is
		// refused with a toast.
		if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != 1)
		{
			f.findViewById(R.id.asc_month).performClick();
			assertEquals(f.getString(R.string.over_current_month), ShadowToast.getTextOfLatestToast());
			assertEquals(shown, text(f, R.id.month_txt));
		}
		// a month back and forth again: the charts show this month only
		f.findViewById(R.id.desc_month).performClick();
		loaded(f);
		f.findViewById(R.id.asc_month).performClick();
		loaded(f);
		assertEquals(shown, text(f, R.id.month_txt));
		assertArrayEquals(bars, ys(chart(f, R.id.fuel_segment_speed_layout)), 0);
		assertArrayEquals(line, ys(chart(f, R.id.fuel_consumption_layout)), 0);

		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);
		// Picking next month must add exactly one toast and leave the shown month unchanged.
		int toasts = ShadowToast.shownToastCount();
		pick(f, R.id.month_txt, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(shown, text(f, R.id.month_txt));
		// From next month, 4 back is three months before this one.
		c.add(Calendar.MONTH, -4); // no trips three months back
		pick(f, R.id.month_txt, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1);
		f.findViewById(R.id.fuel_consumption).performClick(); // before the reply: the bar chart still gets its one series
		assertEquals(1, chart(f, R.id.fuel_segment_speed_layout).getDataset().getSeriesCount());
		runner.runUntil(() -> f.findViewById(R.id.fuel_noData).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, f.findViewById(R.id.fuel_noData).getVisibility());
		// With no data, the content layout is hidden behind the no-data panel.
		assertEquals(View.GONE, f.findViewById(R.id.fuel_content_layout).getVisibility());
		// then a reply whose dbo has no thousandths (10 bytes): its whole 12 km count
		byte[] grades = new byte[34], dbo = new byte[10];
		// The reply is built by DriveGradeTest.reply for the first day of that month.
		Arrays.fill(grades, (byte) -1);
		dbo[1] = 12;
		dbo[3] = 50;
		f.OnReceivedMileageAndFuelMonth(reply(String.format(Locale.US, "%d-%02d-01", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1), grades, dbo));
		assertEquals("12.0km", text(f, R.id.renvarel_fuel_distance_total));
	}

	/** A month browsed back (a trip on its last day): its day list starts at its first row, not at today's. */
	@Test
	public void dayListOfAnEarlierMonth() throws Exception
	{
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// An offset of today's day number puts the trip on the last day of the previous month.
		serve("trip 860000000000001 -" + today + " 0.5 09:00@33.7000,73.0000 09:10@33.7100,73.0000");
		FuelActivity f = open(Unit.METRUC);
		// On the 1st, open has already gone back a month.
		if (today != 1)
		{
			f.findViewById(R.id.desc_month).performClick();
			loaded(f);
		}
		f.findViewById(R.id.day_nav).performClick();
		((ViewGroup) f.findViewById(R.id.day_nav_layout)).getChildAt(0).performClick();
		runner.run(1000);
		// After 1 s the list still starts at its first row.
		assertEquals(0, ((ListView) f.findViewById(R.id.fuel_detial_list)).getFirstVisiblePosition());
	}

	/** The polyline puts a value at its label's height (a row per label step), in both units. */
	@Test
	public void polylinePointsSitOnTheirLabels()
	{
		for (Unit unit : Unit.values())
		{
			SApplication.getInstance().setUnit(unit);
			PolylineView v = new PolylineView(RuntimeEnvironment.getApplication());
			// Values are taken from the label list itself, at indexes 5 and 1.
			v.setData(new String[] { v.ValuesYText[5], v.ValuesYText[1] });
			// The view has no parent, so it is given its size directly.
			v.layout(0, 0, 560, 600);
			final List<Float> ys = new ArrayList<Float>();
			// The overridden drawCircle records each point's centre y in drawing order.
			v.draw(new Canvas(Bitmap.createBitmap(560, 600, Bitmap.Config.ARGB_8888))
			{
				@Override
				public void drawCircle(float x, float y, float radius, Paint paint)
				{
					ys.add(y);
				}
			});
			// Each label gets an equal row, so a value at index i sits at yLength − i × row; e.g.
			// with a yLength of 500 and 10 labels, the points fall at 250 and 450.
			float row = PolylineView.yLength / v.ValuesYText.length;
			assertEquals(PolylineView.yLength - 5 * row, ys.get(0), 0.01);
			assertEquals(PolylineView.yLength - row, ys.get(1), 0.01);
		}
	}

	/** Band totals count only this call's entries; a progress count ends at the last call's target, even in under 1 ms a step. */
	@Test
	public void bandTotalsAndProgressStartAfreshEachCall() throws Exception
	{
		ArrayList<FuelMFSpeedTimePairData> times = new ArrayList<FuelMFSpeedTimePairData>();
		times.add(new FuelMFSpeedTimePairData());
		times.get(0).setSpeed((short) 20);
		times.get(0).setTime(8);
		ArrayList<MFSpeedFuelPairData> fuel = new ArrayList<MFSpeedFuelPairData>();
		fuel.add(new MFSpeedFuelPairData());
		fuel.get(0).setSpeed((short) 10);
		fuel.get(0).setMid((short) 500);
		// Two calls on the same input must give equal arrays, so nothing carries over from an
		// earlier call.
		assertArrayEquals(DataAdapter.setSpeedValue(times), DataAdapter.setSpeedValue(times));
		assertArrayEquals(DataAdapter.setFuleValue(fuel), DataAdapter.setFuleValue(fuel));

		CustomProgress p = new CustomProgress(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().setStyleAttribute("@android:style/Widget.ProgressBar.Horizontal").build());
		p.showAnim(100, 50, 20);
		p.showAnim(100, 20, 200);
		// Waits in real time, not on the runner's clock; afterwards the bar must show the second
		// call's 20.
		Thread.sleep(600);
		assertEquals(20, p.getProgress());
	}

	@Test
	public void usUnitsOnBothScreens() throws Exception
	{
		FuelActivity f = open(Unit.US);
		CexTrips m = CexTrips.sum(CexTrips.month());
		// Each metric sum is converted with the app's own Utils helpers before comparison.
		assertEquals(Utils.lToGal(m.litres), number(f, R.id.renvarel_fuel_oil_total, "gal"), 0.01);
		assertEquals(Utils.kmToMile(m.km), number(f, R.id.renvarel_fuel_distance_total, "mi"), 0.05);
		assertEquals(Utils.kmhToMileh(m.km / m.minutes * 60), number(f, R.id.renvarel_fuel_speed_total, "mph"), 1);
		assertEquals(Utils.getGtoM(m.litres / m.km * 100), Double.parseDouble(text(f, R.id.renvarel_fuel_fuel)), 0.05);
		assertEquals("per 100mile", text(f, R.id.unit));
		assertEquals(f.getString(R.string.linchart_x_US), text(f, R.id.tv_x));
		f.findViewById(R.id.day_nav).performClick();
		CexTrips d = CexTrips.sum(CexTrips.yesterday());
		// Litres are formatted first and then converted to gallons, matching the row's text.
		assertEquals("" + Utils.lToGal(Utils.formatDouble(d.litres)), ((TextView) yesterdayRow(f, 2).findViewById(R.id.v)).getText());
		assertEquals(Utils.kmToMile(d.km), Double.parseDouble(((TextView) yesterdayRow(f, 3).findViewById(R.id.v)).getText().toString()), 0.02);
		assertEquals(f.getString(R.string.us_hyl_str), ((TextView) ((ViewGroup) f.findViewById(R.id.day_nav_layout)).getChildAt(2)).getText());

		f.finish();
		runner.waitFor(homeIndexActivity.class).findViewById(R.id.progress_circle).performClick();
		DriveGradeActivity g = runner.waitFor(DriveGradeActivity.class);
		g.findViewById(R.id.day_grade).performClick();
		// day_grade selects the daily view and desc_day moves one day back to yesterday; settle
		// waits after each.
		settle(runner, g);
		g.findViewById(R.id.desc_day).performClick();
		settle(runner, g);
		assertEquals("" + d.grade(), text(g, R.id.grade));
		// Litres are rounded to one decimal before conversion, e.g. 2.34 L becomes 2.3 L and is
		// then shown in gallons.
		assertEquals(Utils.lToGal(Math.round(d.litres * 10) / 10.0) + "gal", text(g, R.id.tv_oil_number_content));
		assertEquals(Utils.kmToMile(d.km), Double.parseDouble(text(g, R.id.tv_m_content).replace("mi", "")), 0.1);
		assertEquals(Utils.kmhToMileh(d.km / d.minutes * 60), Double.parseDouble(text(g, R.id.tv_average_speed_content).replace("mph", "")), 1);
	}
}
