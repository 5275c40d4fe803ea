/*
 * Builds an AChartEngine bar chart view from a list of Y-value arrays, on axes that start at zero.
 * getCenterBarChart pairs the dataset from getBarDataset with the renderer from getBarRenderer.
 * The renderer fixes colors and sizes from resources, turns pan and zoom off, and can replace
 * numeric X labels with text ones. The dataset turns each array into one series and places each
 * bar half a unit right of its index, so it falls between two integer X ticks. A second array, if
 * present, is plotted as zeros.
 */
package com.renvarel.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.pelberix.cex.telenor.R;

import cw.cex.ui.util.DensityUtil;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 燃油经济性示未柱形筒
 *
 */
public class FuelSegmentSpeedChart{

	/**
	 * Needed for resources, for the density conversion and for creating the chart view.
	 */
	private Context mContext = null;

	public FuelSegmentSpeedChart(Context mContext){
		this.mContext = mContext;
	}

	/**
	 * 获取居中的柱形图
	 * @param barYValues    	 Y轴的值 
	 * @param xAxisMax			X轴的最大值
	 * @param yAxisMax			Y轴的最大值
	 * @param xLabels        			X轴的刻度的数量
	 * @param yLabels					Y轴的刻度的数量
	 * @param XTextLabels			X轴的刻度标签
	 * @return GraphicalView     			
	 */
	public View getCenterBarChart(List<double[]> barYValues,  
			double xAxisMax, double yAxisMax, int xLabels, int yLabels, String[] XTextLabels){
			// Both axis minima are fixed at 0, and when barYValues is null or empty the dataset
			// passed on is null.
			return ChartFactory.getBarChartView(mContext, 
											getBarDataset(barYValues), 
											getBarRenderer(0, 0, xAxisMax, yAxisMax, xLabels, yLabels, XTextLabels), BarChart.Type.DEFAULT);
	}

	/**
	 * 获得X-Y轴渲染对象
	 * @param xAxisMin    	X轴的最小值
	 * @param yAxisMin    	Y轴的最小值
	 * @param xAxisMax		X轴的最大值
	 * @param yAxisMax		Y轴的最大值
	 * @return XYMultipleSeriesRenderer     			
	 */
	private XYMultipleSeriesRenderer getBarRenderer(double xAxisMin, double yAxisMin, double xAxisMax, 
				double yAxisMax, int xLabels, int yLabels, String[] XTextLabels) {
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		
		int line_color = mContext.getResources().getColor(R.color.chartLineColor);
		
		
		mRenderer.setXAxisMin(xAxisMin);
		mRenderer.setXAxisMax(xAxisMax);
		mRenderer.setYAxisMin(yAxisMin);
		mRenderer.setYAxisMax(yAxisMax);
		
		mRenderer.setShowLegend(false);
		
		mRenderer.setXLabels(xLabels);
		mRenderer.setYLabels(yLabels);
				
		mRenderer.setXLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		
		mRenderer.setPanEnabled(false, false);
		mRenderer.setShowGrid(true);
		mRenderer.setAxesColor(Color.BLACK);
		mRenderer.setBarSpacing(0.5);
		
		// AChartEngine reads margins as top, left, bottom, right; each is converted from dp to
		// pixels for the screen density.
		mRenderer.setMargins(new int[]{
				DensityUtil.dp2px(mContext, 15),
				DensityUtil.dp2px(mContext, 20),
				DensityUtil.dp2px(mContext, 15),
				DensityUtil.dp2px(mContext, 0)
				});
		
		r.setColor(line_color);
		r.setDisplayChartValues(false);
		r.setChartValuesSpacing(10);
		// Only this one series renderer is added, so it styles the first series;
		// getSeriesRendererAt(0) below returns this same object.
		mRenderer.addSeriesRenderer(r);
		mRenderer.setZoomLimits(new double[]{0, 0, xAxisMax, yAxisMax});
		mRenderer.setXTitle(null);
		mRenderer.setYTitle(null);
		
		mRenderer.setInScroll(true);
		mRenderer.setLabelsTextSize(DensityUtil.dp2px(mContext, 10));
		mRenderer.setLabelsColor(mContext.getResources().getColor(R.color.fuel_txt_color));
		SimpleSeriesRenderer sr = mRenderer.getSeriesRendererAt(0);
		sr.setChartValuesTextSize(DensityUtil.dp2px(mContext, 12));
		
		mRenderer.setGridColor(mContext.getResources().getColor(R.color.fuel_line_color));
		
		mRenderer.setZoomEnabled(false,false);
		// Alpha 0 makes the margin area fully transparent.
		mRenderer.setMarginsColor(Color.argb(0x00, 0xff, 0, 0));
		mRenderer.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
		
		if(XTextLabels!=null){
			// Setting the numeric label count to 0 hides those labels, so only the text labels
			// added at X = 0, 1, 2 and so on are drawn.
			mRenderer.setXLabels(0);
			for (int i = 0; i < XTextLabels.length; i++) {
				mRenderer.addXTextLabel(i, XTextLabels[i]);
			}
		}

		return mRenderer;
	}

	/**
	 * 获子柱形图数据集
	 * @param barYValues    	 Y轴的值         			
	 * @return XYMultipleSeriesDataset     			
	 */
	private XYMultipleSeriesDataset getBarDataset(List<double[]> barYValues) {
		XYMultipleSeriesDataset dataset = null;
		// 每个节点组中各个节点的坐标值
		if (barYValues == null || barYValues.size()==0){
            return dataset;
        }else{
        	dataset = new XYMultipleSeriesDataset();
        }
		
		/*
		 * 集合BarValues中的每个double[]类型被包装成了一个XYSeries对象，
		 * 最终向dataset中加入的是XYSeries，一个XYSeries对象在dataset中表示
		 * 一组节点信息，一个double[]类型的数组在dataset中表示一组节点信息
		 */
		for (int i = 0; i < barYValues.size(); i++) {
			XYSeries xySeries = new XYSeries(null);
			double[] Yvalues = barYValues.get(i);
			// 第二组数据只填充0值
			if(i==1){
				for (int j = 0; j < Yvalues.length; j++) {
					xySeries.add(j, 0);
				}
			}else{
				for (int j = 0; j < Yvalues.length; j++) {
					// Bar j is centred half a unit right: j = 2 plots at 2.5, between the text
					// labels at 2 and 3.
					xySeries.add(j+0.5, Yvalues[j]);
				}
			}
			
			dataset.addSeries(xySeries);
		}

		//返回集合
		return dataset;
	}

}
