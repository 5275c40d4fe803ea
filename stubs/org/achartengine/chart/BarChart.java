// Stand-in for AChartEngine's bar chart: here only the home of the bar type; GraphicalView draws.
package org.achartengine.chart;

public final class BarChart {
    private BarChart() {
    }

    public enum Type {
        DEFAULT
    }
}
