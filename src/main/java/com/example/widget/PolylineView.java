/*
 * Draws a line chart of fuel consumption against speed on a grid that is laid out again from the
 * view's width on every draw. onDraw refreshes the unit and its vertical scale, then runs DrawXY
 * first, because its init() call computes the spacing used by the later grid, label, title and
 * polyline steps. The constructor picks the labels, sample data and titles for the unit in force
 * at that time. setData replaces the plotted values and requests a redraw. The paint and titles
 * are static, so all instances share them.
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

public class PolylineView extends View {
	public static int heightPixels, widthPixels;
	public static float xLength, yLength;
	private static Paint mPaint = new Paint();
	/**
	 * Overwritten by the metric branch of initUnit; being static, the change is seen by every
	 * instance.
	 */
	private static String yString = "Fuel Consumption(MPG)", xString = "Speed(Mile/h)";

	private float xSpace = 50, ySpace = 50;
	/**
	 * Fixed at 25 px from the initial 50; init() never updates it.
	 */
	private float rectWidth = xSpace / 2;

	public String[] ValuesXText = new String[] {"0", "5", "10", "15",
			"20", "25", "30", "35", "40", "50", "60", "70", "80" };
	/**
	 * Sample values shown until setData is called; each must parse as a float.
	 */
	private String[] dataText = { "1250", "250", "1000", "750", "100", "800",
			"1000", "700", "900", "110", "1100", "300", "150" };
	public String[] ValuesYText = new String[] {"0", "250", "500", "750",
			"1000", "1250" };

	private boolean isMetruc = false;
	/**
	 * The value that reaches the top of the plot: 1500 for US units and 60 for metric.
	 */
	private float mScale = 1;
	private float pos = 15;

	private int xStrokeWidth = 4;
	private int mCircleRadius = 5;

	public PolylineView(Context context) {
		super(context);
		this.initUnit();
	}

	public PolylineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initUnit();
	}

	/**
	 * Runs once per instance, so a later unit change refreshes mScale in onDraw but not these
	 * labels or data.
	 */
	private void initUnit() {
		isMetruc = SApplication.getInstance().getUnit().equals(Unit.METRUC);
		mScale = isMetruc ? 60 : 1500;
		if (isMetruc) {
			String[] ValuesYTextMetruc = new String[] {"0", "10", "20", "30", "40",
					"50" };
			String[] ValuesXTextMetruc = new String[] { "0", "10", "20", "30", "40","50", "60", "70", "80", "90", "100", "110", "120" };
			String[] dataTextMetruc = { "48", "25", "15", "12", "10", "8", "7", "7","9", "10", "11", "13", "15" };

			ValuesXText = ValuesXTextMetruc;
			ValuesYText = ValuesYTextMetruc;
			dataText = dataTextMetruc;
			yString = "Fuel Consumption(L/100km)";
			xString = "Speed(km/h)";
		}
	}

	public void setData(String[] data) {
		this.dataText = data;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Recomputed on every draw so the vertical scale follows the current unit setting.
		isMetruc = SApplication.getInstance().getUnit().equals(Unit.METRUC);
		mScale = isMetruc ? 60 : 1500;
		
		mPaint.setAntiAlias(true);
		// Must stay first: the steps below read the spacing and yLength set by init().
		this.DrawXY(canvas);
		this.DrawYtext(canvas);
		this.DrawXtext(canvas);
		this.drawXTitle(canvas);
		this.drawYTitle(canvas);
		this.drawThink(canvas);
	}

	private void init() {
		widthPixels = this.getWidth();
		// With 13 labels a 1120 px view gives 1120 / 14 = 80 px per column, yLength = 80 * 6 = 480
		// and pos = 40.
		ySpace = widthPixels / (ValuesXText.length + 1);
		xSpace = ySpace;
		yLength = (int) (ySpace * ValuesYText.length);
		pos = ySpace / 2;
	}

	public void DrawXY(Canvas canvas) {
		this.init();

		mPaint.setColor(getResources().getColor(R.color.fuel_txt_color));
		float strokeWidth = mPaint.getStrokeWidth();
		// Saved and restored so only this baseline uses the 4 px stroke.
		mPaint.setStrokeWidth(xStrokeWidth);
		canvas.drawLine(0, yLength + xStrokeWidth - 1, widthPixels, yLength
				+ xStrokeWidth - 1, mPaint);
		mPaint.setStrokeWidth(strokeWidth);
	}

	private void DrawYtext(Canvas canvas) {
		mPaint.setColor(getResources().getColor(R.color.fuel_txt_color));
		mPaint.setTextSize(24);
		float temp = yLength;
		for (int i = 0, len = ValuesYText.length; i < len; i++) {
			temp = temp - xSpace;
			// The last row lands at y = 0, so no grid line is drawn along the top edge.
			if (i != len - 1) {
				canvas.drawLine(0, temp, widthPixels, temp, mPaint);
			}
			// Metric labels get per-index x offsets and lifts; US labels use pos / 2, with the
			// first nudged 5 px right.
			if (this.isMetruc) {
				if (i == 0) {
					canvas.drawText(ValuesYText[i], 15, temp
							- (mPaint.measureText((ValuesYText[i])) / 2)
							+ (1 * xSpace), mPaint);
				} else if (i > 0 && i < 4) {
					canvas.drawText(ValuesYText[i], 3, temp
							- (mPaint.measureText((ValuesYText[i])) / 2)
							+ (1 * xSpace + xSpace / 3), mPaint);
				} else {
					canvas.drawText(ValuesYText[i], 1, temp
							- (mPaint.measureText((ValuesYText[i])) / 2)
							+ (1 * xSpace + 2 * xSpace / 4), mPaint);
				}
			} else {
				if (i == 0) {
					canvas.drawText(ValuesYText[i], pos / 2 + 5, temp
							- (mPaint.measureText((ValuesYText[i])) / 2)
							+ xSpace, mPaint);
				} else {
					canvas.drawText(ValuesYText[i], pos / 2, temp
							- (mPaint.measureText((ValuesYText[i])) / 2)
							+ xSpace, mPaint);
				}
			}
		}
	}

	private void DrawXtext(Canvas canvas) {
		mPaint.setColor(getResources().getColor(R.color.fuel_txt_color));
		mPaint.setTextSize(26);
		float temp = 0;
		int len = ValuesXText.length;
		for (int i = 0,ll=len; i < ll; i++) {
			temp = temp + ySpace;
			// Tick i sits at x = (i + 1) * ySpace + pos, the same x as data point i in drawThink.
			canvas.drawLine(temp + pos, 0 + ySpace, temp + pos,
					yLength, mPaint);
			canvas.drawText(ValuesXText[i], temp
					- (mPaint.measureText((ValuesXText[i])) / 2) + pos,
					yLength + ySpace / 2, mPaint);
		}
	}

	public void drawRect(Canvas canvas) {
		float temp = xSpace;
		// Bar 0 starts one column in and is centred on the gap left by the 25 px width.
		temp += (xSpace - rectWidth) / 2;
		mPaint.setColor(Color.YELLOW);
		for (int i = 0, len = dataText.length; i < len; i++) {
			// bar heights are scaled against a full scale of 24
			float startY = yLength - (Float.parseFloat(dataText[i]) / 24f)
					* yLength;

			// A value of 12 gives startY = yLength - 0.5 * yLength, a bar reaching halfway up.
			canvas.drawRect(temp + pos, startY, temp + rectWidth + pos,
					yLength, mPaint);
			temp += ySpace;
		}
	}

	private void drawYTitle(Canvas canvas) {
		mPaint.setColor(getResources().getColor(R.color.fuel_txt_color));
		mPaint.setTextSize(30);

		// Baseline at half a column from the top, indented by one column plus pos.
		canvas.drawText(yString, pos + xSpace, ySpace / 2, mPaint);
	}

	private void drawXTitle(Canvas canvas) {
		mPaint.setColor(getResources().getColor(R.color.fuel_txt_color));
		mPaint.setTextSize(30);
		// Right-aligned so it ends one column before the right edge, below the speed labels.
		canvas.drawText(xString, widthPixels
				- mPaint.measureText(xString) - xSpace, yLength + ySpace + 10,
				mPaint);
	}

	/**
	 * Draws the line segments first, then a yellow dot over each point so the dots sit on top.
	 */
	public void drawThink(Canvas canvas) {
		mPaint.setColor(Color.YELLOW);
		float temp = 0;
		int len = dataText.length;
		// Segment i joins point i to point i + 1, so fewer than two entries draw no lines.
		for (int i = 0, ll = len - 1; i < ll; i++) {
			temp = temp + xSpace;
			// yLength is 6 rows, so a row spans mScale/6: 250 for US and 10 for metric. Values
			// over mScale plot above the top.
			float startY = yLength
					- (Float.parseFloat(dataText[i]) / mScale) * yLength;
			float endY = yLength
					- (Float.parseFloat(dataText[i + 1]) / mScale) * yLength;
			float startX = temp + pos;
			temp = temp + xSpace;
			canvas.drawLine(startX, startY, temp + pos, endY, mPaint);
			// Two steps forward and one back gives a net advance of one column per segment, as
			// xSpace equals ySpace.
			temp = temp - ySpace;
		}

		temp = 0;
		for (int i = 0, ln = len; i < ln; i++) {
			temp = temp + ySpace;
			mPaint.setColor(Color.YELLOW);
			// With yLength 480, US value 750 gives 480 - 0.5 * 480 = 240; metric value 15 gives
			// 480 - 0.25 * 480 = 360.
			float ponitY = yLength
					- (Float.parseFloat(dataText[i]) / mScale) * yLength;
			canvas.drawCircle(pos + temp, ponitY, mCircleRadius, mPaint);
			mPaint.setColor(Color.WHITE);

		}
	}

}
