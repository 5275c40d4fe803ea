/*
 * Draws a fixed bar chart: a baseline, horizontal grid lines with y labels, vertical grid lines
 * with x labels, then one yellow bar per dataText entry. onDraw makes a fresh Paint on each pass
 * and runs the four steps in order. The steps share the static mPaint and the static widthPixels,
 * which DrawXY refreshes through getWH, so DrawXY has to run before the grid lines that read the
 * width.
 */
package com.rallerex.module.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineHistogramView extends View
{
	public static int heightPixels = 0;
	public static int widthPixels = 0;
	public static float xLength = 600;
	public static float yLength = 300;
	private float xSpace = 50;
	private float ySpace = 50;
	private float rectWidth = xSpace / 2;
	private static Paint mPaint;

	public String[] ValuesText = { "0", "5", "20", "40", "60", "80", "100", "120", "140", "160",
			"180", "200" };
	public String[] ValuesYText = { "0", "4", "8", "12", "16", "20", " " };
	public String[] dataText = { "50", "15", "200", "450", "160", "280", "10", "520", "40", "160",
			"380", "500" };

	public LineHistogramView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LineHistogramView(Context context)
	{
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		DrawXY(canvas);

		DrawYtext(canvas);

		DrawXtext(canvas);

		drawRect(canvas);
	}

	private void getWH()
	{
		widthPixels = getWidth();
		heightPixels = 300;

	}

	public void DrawXY(Canvas canvas)
	{
		getWH();
		mPaint.setColor(Color.BLACK);
		canvas.drawLine(0, yLength, widthPixels, yLength, mPaint);
	}

	private void DrawYtext(Canvas canvas)
	{
		mPaint.setColor(Color.BLACK);

		int length = ValuesYText.length;
		float temp = yLength;
		for (int i = 0; i < length; i++)
		{
			// Starting from yLength 300, the seven lines fall at 250, 200 and so on down to -50.
			// Each label is drawn about 50 below its line, so "0" sits near the baseline.
			temp -= xSpace;
			canvas.drawLine(0, temp, widthPixels, temp, mPaint);
			canvas.drawText(ValuesYText[i], 20,
					temp - mPaint.measureText(ValuesYText[i]) / 2 + xSpace, mPaint);
		}
	}

	private void DrawXtext(Canvas canvas)
	{
		mPaint.setColor(Color.GRAY);
		float temp = 0;

		int length = ValuesText.length;
		for (int i = 0; i < length; i++)
		{
			temp += ySpace;
			// The twelve vertical lines fall at x 50, 100 up to 600 and run from y 50 to 300. Each
			// label is centred under its line at y 320.
			canvas.drawLine(temp, 0 + ySpace, temp, yLength, mPaint);

			canvas.drawText(ValuesText[i], temp - mPaint.measureText(ValuesText[i]) / 2,
					yLength + 20, mPaint);
		}
	}

	public void drawRect(Canvas canvas)
	{
		float temp = 0;
		temp = (xSpace - rectWidth) / 2;
		mPaint.setColor(Color.YELLOW);

		int length = dataText.length;
		for (int i = 0; i < length; i++)
		{
			// Bar height is the value halved with integer division, so "450" gives a top at
			// 300-225=75. Bar i spans 12.5+50i to 37.5+50i. A non-integer entry makes parseInt
			// throw.
			canvas.drawRect(temp, yLength - Integer.parseInt(dataText[i]) / 2, temp + rectWidth,
					yLength, mPaint);
			temp += ySpace;
		}
	}
}
