package com.renvarel.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.pelberix.cex.telenor.R;

import cw.cex.ui.util.DensityUtil;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Line chart of fuel consumption per speed (the first tab of FuelTotal).
 */
public class FuelConsumptionChart {

    private final Context mContext;

    public FuelConsumptionChart(Context context) {
        this.mContext = context;
    }

    /**
     * Builds the line chart view.
     *
     * @param xSeries     x values of each line (speed)
     * @param ySeries     y values of each line (consumption), same lengths as xSeries
     * @param xTextLabels labels spread evenly over the X axis, or null for numbers
     * @param yTextLabels only their count is used: one grid line per label, numbered from the range
     * @param xAxisMax    the X axis runs from 0 to this
     * @param yAxisMax    the Y axis runs from 0 to this
     */
    public View createView(List<double[]> xSeries, List<double[]> ySeries, String[] xTextLabels,
            String[] yTextLabels, int xAxisMax, double yAxisMax) {
        return ChartFactory.getLineChartView(mContext, getDataset(xSeries, ySeries),
                getRenderer(xSeries == null ? 0 : xSeries.size(), xTextLabels, yTextLabels, xAxisMax, yAxisMax));
    }

    private XYMultipleSeriesDataset getDataset(List<double[]> xSeries, List<double[]> ySeries) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        if (xSeries == null || ySeries == null) {
            return dataset;
        }
        for (int i = 0; i < xSeries.size(); i++) {
            double[] x = xSeries.get(i);
            double[] y = i < ySeries.size() ? ySeries.get(i) : new double[0];
            XYSeries series = new XYSeries(null);
            for (int j = 0; j < x.length && j < y.length; j++) {
                series.add(x[j], y[j]);
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    private XYMultipleSeriesRenderer getRenderer(int seriesCount, String[] xTextLabels,
            String[] yTextLabels, int xAxisMax, double yAxisMax) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        int lineColor = mContext.getResources().getColor(R.color.chartLineColor);

        renderer.setXAxisMin(0);
        renderer.setXAxisMax(xAxisMax);
        renderer.setYAxisMin(0);
        renderer.setYAxisMax(yAxisMax);
        renderer.setShowLegend(false);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabels(yTextLabels != null && yTextLabels.length > 1 ? yTextLabels.length - 1 : 5);

        // Text labels replace the numeric X labels; label i of n + 1 sits at x = i * xAxisMax / n.
        if (xTextLabels != null && xTextLabels.length > 0) {
            renderer.setXLabels(0);
            int n = Math.max(1, xTextLabels.length - 1);
            for (int i = 0; i < xTextLabels.length; i++) {
                renderer.addXTextLabel((double) i * xAxisMax / n, xTextLabels[i]);
            }
        } else {
            renderer.setXLabels(xAxisMax);
        }

        renderer.setShowGrid(true);
        renderer.setAxesColor(Color.BLACK);
        renderer.setGridColor(mContext.getResources().getColor(R.color.fuel_line_color));
        renderer.setLabelsColor(mContext.getResources().getColor(R.color.fuel_txt_color));
        renderer.setLabelsTextSize(DensityUtil.dp2px(mContext, 10));
        // Top, left, bottom, right.
        renderer.setMargins(new int[] {
                DensityUtil.dp2px(mContext, 15),
                DensityUtil.dp2px(mContext, 25),
                DensityUtil.dp2px(mContext, 15),
                DensityUtil.dp2px(mContext, 10)
        });
        renderer.setPanEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        renderer.setZoomLimits(new double[] {0, xAxisMax, 0, yAxisMax});
        renderer.setInScroll(true);
        renderer.setXTitle(null);
        renderer.setYTitle(null);
        renderer.setMarginsColor(Color.argb(0x00, 0xff, 0, 0));
        renderer.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));

        // One series renderer per line.
        for (int i = 0; i < seriesCount; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(lineColor);
            r.setDisplayChartValues(false);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }
}
