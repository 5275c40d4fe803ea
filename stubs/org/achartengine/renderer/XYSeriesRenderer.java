// Stand-in for AChartEngine's XY series renderer: the app sets only what SimpleSeriesRenderer
// keeps.
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
}
