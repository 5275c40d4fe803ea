// Stand-in for AChartEngine's chart renderer: keeps the axes, labels, colours and series renderers
// that the code sets; GraphicalView reads them when it draws.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final List<SimpleSeriesRenderer> seriesRenderers =
            new ArrayList<SimpleSeriesRenderer>();
    private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    // NaN: taken from the data.
    private double xAxisMin = Double.NaN, xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN, yAxisMax = Double.NaN;
    private int xLabels = 5, yLabels = 5;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.RIGHT;
    private boolean showGrid;
    private int axesColor = Color.GRAY, gridColor = Color.LTGRAY, labelsColor = Color.GRAY;
    /**
     * GraphicalView paints this on every draw, whereas AChartEngine paints the background only
     * after setApplyBackgroundColor(true).
     */
    private int backgroundColor = Color.TRANSPARENT;
    private double barSpacing;
    private int[] margins = {20, 30, 10, 20};
    private float labelsTextSize = 10;
    // Kept only: this stand-in has no legend, titles, zoom or pan.
    private boolean showLegend = true, inScroll;
    private boolean panX = true, panY = true, zoomX = true, zoomY = true;
    private double[] zoomLimits;
    private String xTitle, yTitle;
    /**
     * Stored but never drawn, whereas AChartEngine fills the margins around the plot with this
     * colour when it is set.
     */
    private int marginsColor;

    public void setXAxisMin(double v) {
        xAxisMin = v;
    }

    /**
     * An unset bound reads as NaN in this stub, while AChartEngine marks an unset bound with its
     * own null value rather than NaN.
     */
    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double v) {
        xAxisMax = v;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMin(double v) {
        yAxisMin = v;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double v) {
        yAxisMax = v;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** The gap between bars, as a share of a bar's width. */
    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    /** The text labels by their x, in order. */
    public Map<Double, String> getXTextLabels() {
        return Collections.unmodifiableMap(xTextLabels);
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setPanEnabled(boolean x, boolean y) {
        panX = x;
        panY = y;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
    }

    public void setZoomLimits(double[] limits) {
        zoomLimits = limits;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }
}
