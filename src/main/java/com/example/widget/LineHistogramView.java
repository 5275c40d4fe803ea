/*
 * Draws a bar chart of values per speed band onto a grid, sized from the view's current width on
 * every draw. onDraw runs DrawXY first because its init() call sets the spacing, plot height and
 * offset that every later step reads. It then draws the horizontal grid with value labels, the
 * vertical ticks with speed labels, the yellow bars and the two axis titles. setData replaces the
 * values and asks for a redraw. The unit setting, read once at construction, chooses between mile
 * and km speed labels.
 */
package com.example.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelberix.cex.telenor.R;
import com.rallerex.module.SApplication;
import com.rallerex.module.entity.Unit;

public class LineHistogramView extends View {
	public static int heightPixels, widthPixels;
	public static float xLength, yLength;
	/**
	 * Static, so every instance shares one paint; each step sets its own colour, text size or
	 * stroke width before drawing.
	 */
	private static Paint mPaint = new Paint();
	/**
	 * Static, so the metric title set in initUnit carries over to every instance of this class in
	 * the process.
	 */
	private static String yString = "Time(min)", xString = "Segment speed(Mile/h)";
	private float xSpace = 50, ySpace = 50;
	/**
	 * Computed once from the initial 50, so bars stay 25 px wide even after init() rescales the
	 * spacing.
	 */
	private float rectWidth = xSpace / 2;

	public String[] ValuesText = new String[] { "0", "5", "10", "20", "30",
			"40", "50", "60", "70", "90", "120" };
	public String[] ValuesYText = new String[] { "0", "500", "1000", "1500",
			"2000", "2500", "3000" };

	private float pos = 15;
	/**
	 * One bar per entry, all zero until setData; entries are parsed with Float.parseFloat at draw
	 * time, so non-numeric text throws.
	 */
	private String[] dataText = { "0", "0", "0", "0", "0", "0", "0", "0", "0",
			"0", "0" };

	private int xStrokeWidth = 4;

	public LineHistogramView(Context context) {
		super(context);
		this.initUnit();
	}

	public LineHistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initUnit();
	}

	/**
	 * Reads the app-wide unit once; in metric mode it swaps the speed labels and the x title.
	 */
	private void initUnit() {
		Unit unit = SApplication.getInstance().getUnit();
		if (unit.equals(Unit.METRUC)) {
			String[] ValuesTextMetruc = new String[] { "0", "5", "20", "40",
					"60", "80", "100", "120", "140", "160", "200" };
			ValuesText = ValuesTextMetruc;
			xString = "Segment speed(km/h)";
		}
	}

	private int mCircleRadius = 5;

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setAntiAlias(true);
		// Must stay first: later steps depend on the layout that DrawXY computes through init().
		this.DrawXY(canvas);
		this.DrawYtext(canvas);
		this.DrawXtext(canvas);
		this.drawRect(canvas);
		this.drawXTitle(canvas);
		this.drawYTitle(canvas);
	}

	public void setData(String[] fuelData) {
		// Keeps the caller's array by reference; invalidate() schedules onDraw rather than drawing
		// immediately.
		this.dataText = fuelData;
		this.invalidate();
	}

	private void init() {
		widthPixels = this.getWidth();
		// Integer division over the label count plus two: a 1040 px view gives 1040 / 13 = 80, so
		// yLength = 80 * 7 = 560 and pos = 40.
		ySpace = widthPixels / (ValuesText.length + 2);
		xSpace = ySpace;
		yLength = (int) (ySpace * ValuesYText.length);
		pos = ySpace / 2;
	}

	public void DrawXY(Canvas canvas) {
		this.init();

		mPaint.setColor(getResources().getColor(R.color.fuel_txt_color));
		float strokeWidth = mPaint.getStrokeWidth();
		// The original stroke width is saved and restored so the grid and ticks drawn afterwards
		// keep the thinner default stroke.
		mPaint.setStrokeWidth(xStrokeWidth);
		canvas.drawLine(0, yLength + xStrokeWidth - 1, widthPixels, yLength
				+ xStrokeWidth - 1, mPaint);
		mPaint.setStrokeWidth(strokeWidth);
	}

	private void DrawYtext(Canvas canvas) {
		mPaint.setColor(getResources().getColor(R.color.fuel_txt_color));
		mPaint.setTextSize(26);
		float temp = yLength;
		for (int i = 0, len = ValuesYText.length; i < len; i++) {
			temp = temp - xSpace;
			// On the last label temp reaches yLength - 7 * xSpace = 0, so no grid line is drawn
			// along the top edge.
			if (i != len - 1) {
				canvas.drawLine(0, temp, widthPixels, temp, mPaint);
			}
			// Fixed pixel offsets by index place the first two labels further right and lower than
			// the rest.
			if (i == 0) {
				canvas.drawText(
						ValuesYText[i],
						20,
						temp - (mPaint.measureText((ValuesYText[i])) / 2)
								+ (xSpace / 2) + 20, mPaint);
			} else if (i == 1) {
				canvas.drawText(ValuesYText[i], 10,
						temp - (mPaint.measureText((ValuesYText[i])) / 2)
								+ (xSpace), mPaint);
			} else {
				canvas.drawText(ValuesYText[i], 3,
						temp - (mPaint.measureText((ValuesYText[i])) / 2)
								+ (1 * xSpace + xSpace / 3), mPaint);
			}
		}
	}

	private void DrawXtext(Canvas canvas) {
		mPaint.setColor(getResources().getColor(R.color.fuel_txt_color));
		mPaint.setTextSize(26);
		float temp = 0;
		for (int i = 0, len = ValuesText.length; i < len; i++) {
			temp = temp + ySpace;
			// Tick i sits at x = (i + 1) * ySpace + pos, e.g. 120 for i = 0 with 80 px spacing;
			// its label is centred there.
			canvas.drawLine(temp + pos, 0 + ySpace, temp + pos, yLength, mPaint);
			canvas.drawText(ValuesText[i], temp
					- (mPaint.measureText((ValuesText[i])) / 2) + pos, yLength
					+ ySpace / 2, mPaint);
		}
	}

	public void drawRect(Canvas canvas) {
		float temp = xSpace;
		// Starts one column in and centres the bar: with 80 px columns bar 0 spans 147.5 to 172.5
		// after adding pos.
		temp += (xSpace - rectWidth) / 2;
		mPaint.setColor(Color.YELLOW);
		for (int i = 0, len = dataText.length; i < len; i++) {
			// bar heights are scaled against a full scale of 3500
			float startY = yLength - (Float.parseFloat(dataText[i]) / 3500f)
					* yLength;

			// With yLength 560, a value of 1750 gives startY = 560 - 0.5 * 560 = 280, a bar
			// reaching halfway up.
			canvas.drawRect(temp + pos, startY, temp + rectWidth + pos,
					yLength, mPaint);
			temp += ySpace;
		}
	}

	private void drawYTitle(Canvas canvas) {
		mPaint.setColor(getResources().getColor(R.color.fuel_txt_color));
		mPaint.setTextSize(30);
		canvas.drawText(yString, pos + xSpace, ySpace / 2, mPaint);
	}

	private void drawXTitle(Canvas canvas) {
		mPaint.setColor(getResources().getColor(R.color.fuel_txt_color));
		mPaint.setTextSize(30);
		// Right-aligned so the title ends one column before the right edge, just below the speed
		// labels.
		canvas.drawText(xString, widthPixels
				- mPaint.measureText(xString) - xSpace, yLength + ySpace + 10,
				mPaint);
	}

	/**
	 * Plots the values as a yellow polyline with a dot per point, scaled so 60 reaches the top of
	 * the plot.
	 */
	public void drawThink(Canvas canvas) {
		mPaint.setColor(Color.YELLOW);
		float temp = 0;
		int len = dataText.length;
		// Segment i joins point i to point i + 1, so fewer than two entries draw no lines.
		for (int i = 0, ll = len - 1; i < ll; i++) {
			temp = temp + xSpace;
			float startY = yLength
					- (Float.parseFloat(dataText[i]) / 60f) * yLength;
			float endY = yLength
					- (Float.parseFloat(dataText[i + 1]) / 60f) * yLength;
			float startX = temp + pos;
			temp = temp + xSpace;
			canvas.drawLine(startX, startY, temp + pos, endY, mPaint);
			// A net move of one column per segment, since init() makes xSpace equal to ySpace.
			temp = temp - ySpace;
		}

		temp = 0;
		for (int i = 0, ln = len; i < ln; i++) {
			temp = temp + ySpace;
			mPaint.setColor(Color.YELLOW);
			float ponitY = yLength
					- (Float.parseFloat(dataText[i]) / 60f) * yLength;
			canvas.drawCircle(pos + temp, ponitY, mCircleRadius, mPaint);
			mPaint.setColor(Color.WHITE);

		}
	}

}
