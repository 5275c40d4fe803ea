// Stand-in for AChartEngine's chart view: holds the dataset and renderer it was made from and
// draws them plainly: a bar or a line per series, scaled to the renderer's axes, with the
// renderer's colours, grid and labels.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Locale;
import java.util.Map;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final boolean bars;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The plot area in pixels and the axis ranges, set at the start of each onDraw.
    private float left, top, right, bottom;
    private double xMin, xMax, yMin, yMax;

    /**
     * Package-private and given the dataset, renderer and a bar flag directly, unlike
     * AChartEngine's public GraphicalView constructor, which takes a chart object that does the
     * drawing.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, boolean bars) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.bars = bars;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public boolean isBarChart() {
        return bars;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        canvas.drawColor(r.getBackgroundColor());
        int[] m = r.getMargins();
        left = m[1];
        top = m[0];
        right = getWidth() - m[3];
        bottom = getHeight() - m[2];
        if (right <= left || bottom <= top) {
            return;
        }
        setRanges();
        float textSize = r.getLabelsTextSize();
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);

        // Grid and numeric labels.
        int ny = r.getYLabels();
        for (int i = 0; ny > 0 && i <= ny; i++) {
            double v = yMin + (yMax - yMin) * i / ny;
            horizontalTick(canvas, sy(v), format(v));
        }
        int nx = r.getXLabels();
        for (int i = 0; nx > 0 && i <= nx; i++) {
            double v = xMin + (xMax - xMin) * i / nx;
            verticalTick(canvas, sx(v), format(v));
        }
        for (Map.Entry<Double, String> e : r.getXTextLabels().entrySet()) {
            if (e.getKey() >= xMin && e.getKey() <= xMax) {
                verticalTick(canvas, sx(e.getKey()), e.getValue());
            }
        }
        paint.setColor(r.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        // The series, clipped to the plot area.
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        float base = sy(Math.max(yMin, Math.min(0, yMax)));
        // Every series puts its bars at the same x, so with several series the bars overlap here,
        // whereas AChartEngine's default bar type sets the bars of several series side by side.
        float half = (float) ((right - left) / (xMax - xMin) / (1 + r.getBarSpacing()) / 2);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            SimpleSeriesRenderer sr = r.getSeriesRendererAt(s);
            paint.setColor(sr.getColor());
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = sx(series.getX(i));
                float y = sy(series.getY(i));
                if (bars) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x - half, Math.min(y, base), x + half, Math.max(y, base),
                            paint);
                } else if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (!bars) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                canvas.drawPath(path, paint);
            }
            if (sr.isDisplayChartValues()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(sr.getChartValuesTextSize());
                paint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < series.getItemCount(); i++) {
                    canvas.drawText(format(series.getY(i)), sx(series.getX(i)),
                            sy(series.getY(i)) - sr.getChartValuesSpacing(), paint);
                }
                paint.setTextSize(textSize);
            }
        }
        canvas.restore();
    }

    private void horizontalTick(Canvas canvas, float y, String text) {
        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(left, y, right, y, paint);
        }
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(renderer.getYLabelsAlign());
        canvas.drawText(text, left - 4, y + paint.getTextSize() / 3, paint);
    }

    private void verticalTick(Canvas canvas, float x, String text) {
        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(x, top, x, bottom, paint);
        }
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(renderer.getXLabelsAlign());
        canvas.drawText(text, x, bottom + paint.getTextSize() + 4, paint);
    }

    // Axis bounds that the renderer leaves unset come from the data.
    private void setRanges() {
        double[] d = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                d[0] = Math.min(d[0], series.getX(i));
                d[1] = Math.max(d[1], series.getX(i));
                d[2] = Math.min(d[2], series.getY(i));
                d[3] = Math.max(d[3], series.getY(i));
            }
        }
        xMin = pick(renderer.getXAxisMin(), d[0], 0);
        xMax = pick(renderer.getXAxisMax(), d[1], xMin + 1);
        yMin = pick(renderer.getYAxisMin(), d[2], 0);
        yMax = pick(renderer.getYAxisMax(), d[3], yMin + 1);
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
    }

    private static double pick(double set, double fromData, double fallback) {
        if (!Double.isNaN(set)) {
            return set;
        }
        return Math.abs(fromData) == Double.MAX_VALUE ? fallback : fromData;
    }

    private float sx(double x) {
        return (float) (left + (x - xMin) / (xMax - xMin) * (right - left));
    }

    private float sy(double y) {
        return (float) (bottom - (y - yMin) / (yMax - yMin) * (bottom - top));
    }

    private static String format(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
    }
}
