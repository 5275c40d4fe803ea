/*
 * Drives a fuel economy panel made of four summary text fields and two charts behind two tab
 * buttons: a line chart of average fuel per speed slot and a bar chart of time per speed. The
 * constructor picks US or metric captions and label arrays, binds the views, registers itself as
 * click listener for both tabs and reads the fuel and mileage correction factors. update writes
 * the summary figures. showFuelConsumptionChart aggregates a list of per-day records into both
 * charts and keeps that list, so a click on the line-chart tab can rebuild it. resetChart only
 * empties both chart containers.
 */
package com.renvarel.ui;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.model.FuelMFSpeedTimePairData;
import com.renvarel.model.FuelMileageAndFuelData;
import com.renvarel.util.Utils;
import com.rallerex.module.SApplication;
import com.rallerex.module.entity.Unit;

import cw.cex.data.MFSpeedFuelPairData;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 燃油经济性单元
 */
public class FuelTotal implements View.OnClickListener
	{

	private String[] barChartYLabels;
	/**
	 * Number of speed slots; a speed-fuel entry is only counted when its position in its list is
	 * below this.
	 */
	private final int                 SPEEDFUEL_COUNT = 60;           //求平均燃油经济性的点数                          
		/**
		 * 燃油经济性
		 */
		private FuelConsumptionChart fuelConsumptionChart;
		private FuelSegmentSpeedChart fuelSegmentSpeedChart;
		private String linex_Str;
		private String liney_Str;
		private String barx_Str;
		private String bary_Str;
		/**
		 * Line series X and Y arrays, cleared and refilled on each chart build.
		 */
		private List<double[]> lineChart_x = new ArrayList<double[]>();
		private List<double[]> lineChart_y = new ArrayList<double[]>();
		private List<double[]> barChartX = new ArrayList<double[]>();
		/**
		 * Holds exactly one time-per-speed array after each build, and the bar chart scales its Y
		 * axis to it.
		 */
		private List<double[]> barChartY = new ArrayList<double[]>();
		/**
		 * The list last passed to showFuelConsumptionChart, reused when the line-chart tab is
		 * clicked.
		 */
		ArrayList<FuelMileageAndFuelData> mDataList = new
				ArrayList<FuelMileageAndFuelData>();
		/**
		 * Both factors start at 1.0 and are replaced in the constructor; they scale the averaged
		 * fuel values.
		 */
		private float fuelFactor = 1.0f;
		private float mileageFactor = 1.0f;
		FragmentActivity mActivity;
		/**
		 * Speed labels for the bar data: "0" followed by each distinct speed in ascending order.
		 */
		String[] m_stXstr = null;
		private TextView mDistancTotal,mSpeedTotal,mOilTotal,mFuel;
		protected TextView zyhlTextView;
		private TextView fuel_consumption,fuel_segment_speed;
		private LinearLayout fuel_consumption_layout,fuel_segment_speed_layout;
		private TextView tv_x,tv_y;
		protected TextView unit;
		protected TextView fuelView;
		protected TextView pjshTextView;
		protected TextView lcTextView;
		private String[] lineChartXLabels;
		private String[] lineChartYLabels;
		private String[] barChartXLabels;


		/**
		 * 构造
		 * @param activity  		Activity
		 */
		public FuelTotal(FragmentActivity activity)
		{
			mActivity = activity;
			// The unit setting is read here once, so these captions do not follow a later unit
			// change; the bar Y caption uses the metric string in both cases.
			if(SApplication.getInstance().getUnit().equals(Unit.US)){
				linex_Str = mActivity.getString(R.string.linchart_x_US);
				liney_Str = mActivity.getString(R.string.linchart_y_US);
				barx_Str = mActivity.getString(R.string.barchart_x_US);
			}else{
				linex_Str = mActivity.getString(R.string.linchart_x_METRUC);
				liney_Str = mActivity.getString(R.string.linchart_y_METRUC);
				barx_Str = mActivity.getString(R.string.barchart_x_METRUC);
			}
			bary_Str = mActivity.getString(R.string.barchart_y_METRUC);
			mDistancTotal = (TextView)activity.findViewById(R.id.renvarel_fuel_distance_total);
			mSpeedTotal = (TextView)activity.findViewById(R.id.renvarel_fuel_speed_total);
			mOilTotal = (TextView)activity.findViewById(R.id.renvarel_fuel_oil_total);
			mFuel = (TextView)activity.findViewById(R.id.renvarel_fuel_fuel);
			fuel_consumption = (TextView) activity.findViewById(R.id.fuel_consumption);
			unit = (TextView) activity.findViewById(R.id.unit);
			fuel_segment_speed = (TextView) activity.findViewById(R.id.fuel_segment_speed);
			fuel_consumption_layout = (LinearLayout) activity.findViewById(R.id.fuel_consumption_layout);
			fuel_segment_speed_layout = (LinearLayout) activity.findViewById(R.id.fuel_segment_speed_layout);
			tv_x = (TextView) activity.findViewById(R.id.tv_x);
			tv_y = (TextView) activity.findViewById(R.id.tv_y);
			// The line-chart captions are set first.
			tv_x.setText(linex_Str);
			tv_y.setText(liney_Str);
			initListener();
			//初始化燃油和里程校正值
			IConnectionDirector connectionDirector=CEXContext.getConnectionDirector();
			fuelFactor=connectionDirector.getFuelCorrectionFactor();
			mileageFactor=connectionDirector.getMileageCorrectionFactor();
			if(SApplication.getInstance().getUnit().equals(Unit.US)){
				lineChartXLabels = mActivity.getResources().getStringArray(R.array.fuelConsumption_XLabels_US);
				lineChartYLabels = mActivity.getResources().getStringArray(R.array.fuelConsumption_YLabels_US);
				barChartXLabels = mActivity.getResources().getStringArray(R.array.fuelSegmentSpeed_XLabels_US);
			}else{
				lineChartXLabels = mActivity.getResources().getStringArray(R.array.fuelConsumption_XLabels_METRUC);
				lineChartYLabels = mActivity.getResources().getStringArray(R.array.fuelConsumption_YLabels_METRUC);
				barChartXLabels = mActivity.getResources().getStringArray(R.array.fuelSegmentSpeed_XLabels_METRUC);
			}
			
		}
		private void initListener(){
			fuel_consumption.setOnClickListener(this);/**油耗变化*/
			fuel_segment_speed.setOnClickListener(this);/**分速段油耗*/
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Rebuilding from mDataList recreates both charts, so the bar chart is refreshed too.
			case R.id.fuel_consumption:/**油耗变化*/
				fuel_segment_speed_layout.setVisibility(View.GONE);
				fuel_consumption_layout.setVisibility(View.VISIBLE);
				fuel_consumption_layout.removeAllViews();
				showFuelConsumptionChart(mDataList);
				fuel_consumption.setBackgroundResource(R.color.new_blue);
				fuel_consumption.setTextColor(mActivity.getResources().getColor(R.color.white));
				fuel_segment_speed.setBackgroundResource(R.color.white);
				fuel_segment_speed.setTextColor(mActivity.getResources().getColor(R.color.black));
				tv_x.setText(linex_Str);
				tv_y.setText(liney_Str);
				break;
			// This tab only swaps visibility and captions; it shows the bar chart left by the last
			// showFuelConsumptionChart call.
			case R.id.fuel_segment_speed:/**分速段油耗*/
				fuel_consumption_layout.setVisibility(View.GONE);
				fuel_segment_speed_layout.setVisibility(View.VISIBLE);
				fuel_consumption.setBackgroundResource(R.color.white);
				fuel_consumption.setTextColor(mActivity.getResources().getColor(R.color.black));
				fuel_segment_speed.setBackgroundResource(R.color.new_blue);
				fuel_segment_speed.setTextColor(mActivity.getResources().getColor(R.color.white));
				tv_x.setText(barx_Str);
				tv_y.setText(bary_Str);
				break;
			default:
				break;
			}
		}
		
		/**
		 * 更新燃油经济性统计信息
		 */
		public void update(double fuel, double totalMileage, double speed, double totalFuel)
		{
			
			try{
				// The unit is checked on every call, and the US branch converts each figure
				// through the Utils helpers.
				if(SApplication.getInstance().getUnit().equals(Unit.US)){
					mFuel.setText(Utils.getGtoM(fuel)+"");
					mDistancTotal.setText(Utils.kmToMile(totalMileage)+mActivity.getString(R.string.us_km));
					mSpeedTotal.setText(Utils.kmToMile(speed)+mActivity.getString(R.string.us_kmh));
					mOilTotal.setText(Utils.lToGal(totalFuel)+mActivity.getString(R.string.us_L));
					unit.setText("per 100mile");
				}else{
					Spannable content  = new SpannableString(fuel+mActivity.getString(R.string.L)); 
					// Both spans cover only the last character of the text, giving it a grey color
					// and a size of 30 pixels.
					content.setSpan(new ForegroundColorSpan(Color.parseColor("#444444")), content.length()-1, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					content.setSpan(new AbsoluteSizeSpan(30), content.length()-1, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					mFuel.setText(content);
					mDistancTotal.setText(totalMileage+mActivity.getString(R.string.km));
					mSpeedTotal.setText(speed+mActivity.getString(R.string.kmh));
					mOilTotal.setText(totalFuel+mActivity.getString(R.string.L));
					unit.setText("per 100km");
				}
				
			}catch(Exception ex){
				// Any failure is only logged, so fields set before it show new values and the rest
				// keep their old ones.
				ex.printStackTrace();
			}
		}
		

		
		/**
		 * 选择列表项时，显示燃油与里程关系图表
		 * @param dataList		数据集合
		 */
		public void showFuelConsumptionChart(ArrayList<FuelMileageAndFuelData> dataList)
		{
			/**
			 * 设置数据集
			 */
			mDataList = dataList;
			// Only the two line lists and barChartY are cleared here.
			lineChart_x.clear();
			lineChart_y.clear();
			barChartY.clear();
			double x[] = null;
			double[] speedX = new double[SPEEDFUEL_COUNT];
			double[] fuelX = new double[SPEEDFUEL_COUNT];
			// Per speed slot, these hold the x value, the fuel sum and the count of days with a
			// positive reading.
			int[] sfcnt = new int[SPEEDFUEL_COUNT];
			//speedTimeX (key:FuelSectionData Speed, value:FuelSectionData Time)
			HashMap<Short, Double> stMap = new HashMap<Short, Double>();
			if(mDataList!=null && mDataList.size() > 0)
			{
				x = new double[mDataList.size()];
				for(int i=0; i<mDataList.size(); i++)
				{
					// Day indices run 1, 2, 3 and so on.
					x[i] = i+1;
					
					//FuelMileageAndFuelData speedfuellist
					ArrayList<MFSpeedFuelPairData> mSpeedFuelList = mDataList.get(i).getmSFlist();
					if(mSpeedFuelList != null && mSpeedFuelList.size() > 0)
					{
						for(int j=0; j<mSpeedFuelList.size(); j++){
							short smid = mSpeedFuelList.get(j).getMid();
							// The slot is the entry's position j in the day's list, not a speed
							// value; entries at position 60 or later and readings of 0 or less are
							// not counted.
							if (smid > 0 && j < SPEEDFUEL_COUNT){
								// smid is in hundredths, so 250 gives 2.5. Zero or negative values
								// are not counted.
								double dmid = smid / 100.0;
								speedX[j] = j;
								fuelX[j] += dmid;
								if (j < SPEEDFUEL_COUNT) {
									sfcnt[j]++;
								}
							}
						}
					}
					

					//FuelMileageAndFuelData SpeedTimePair
					ArrayList<FuelMFSpeedTimePairData> mSpeedTiemList = mDataList.get(i).getmSTlist();
					if(mSpeedTiemList != null && mSpeedTiemList.size()>0) {
						for(int k=0;k<mSpeedTiemList.size();k++){
							short speed=mSpeedTiemList.get(k).getSpeed();
							double time=mSpeedTiemList.get(k).getTime();
							if(SApplication.getInstance().getUnit().equals(Unit.US)){
								// The cast truncates, so 50 becomes 31 but 45 becomes 27, and
								// nearby speeds can share one key.
								speed=(short) (speed*0.62);
							}
							// The first time a speed appears its time is stored, and later times
							// are added to it.
							if(stMap.get(speed)==null){
								stMap.put(speed, time);
							}else{
								stMap.put(speed, stMap.get(speed) + time);
							}
							
						}
					}
					
				}
				
				if(x.length > 0){
					barChartX.add(x);
				}
				
				ArrayList<Double> datax = new ArrayList<Double>();
				ArrayList<Double> datay = new ArrayList<Double>();
				for (int i = 0; i<SPEEDFUEL_COUNT; i++) {
					// Only slots with at least one counted reading become points.
					if (sfcnt[i] > 0 && fuelX.length == SPEEDFUEL_COUNT) {
						// The slot sum is divided by its count times mileageFactor/fuelFactor: a
						// sum of 15.0 over 3 days gives 5.0 with both factors at 1.0, and about
						// 4.17 with mileageFactor 1.2.
						fuelX[i] = fuelX[i] / (sfcnt[i] * (mileageFactor / fuelFactor));
						datax.add(speedX[i]);
						datay.add(fuelX[i]);
					}
				}
				double dAryx[] = new double[datax.size()];
				double dAryy[] = new double[datax.size()];
				for (int k = 0; k<datax.size(); k++) {
					dAryx[k] = datax.get(k);
					dAryy[k] = datay.get(k);
					if(SApplication.getInstance().getUnit().equals(Unit.US)){
						// For US units, slot 10 plots at 6.2 and a fuel value of 4.7 becomes 2.0.
						dAryx[k] = dAryx[k]*0.62;
						dAryy[k] = dAryy[k] *100/235;
					}
				}
				
				// With no points, a single (0, 0) point is used so the line chart still gets one
				// series.
				if (dAryx.length > 0) {
					lineChart_x.add(dAryx);
					lineChart_y.add(dAryy);
				}else {
					lineChart_x.add(new double[] {0});
					lineChart_y.add(new double[] {0});
				}
				
				
				// Without speed-time data the bar chart gets one zero bar.
				if (stMap == null || stMap.size() == 0) {
					barChartY.add(new double[] {0});
				} else {
					double[] stY = new double[stMap.size()];
					m_stXstr = new String[stMap.size() + 1];
					m_stXstr[0] = "0";
					int i = 0;
                      
					ArrayList<Map.Entry<Short,Double>> sortedEntries=new
							ArrayList<Map.Entry<Short,Double>>(stMap.entrySet());
					// Entries are sorted by ascending speed, so the bar values follow speed order.
					Collections.sort(sortedEntries, new Comparator<Map.Entry<Short, Double>>() {

						@Override
						public int compare(Map.Entry<Short, Double> lhs,
								Map.Entry<Short, Double> rhs) {
							return lhs.getKey()-rhs.getKey();
						}

					});
					
					// Example: keys 30 and 10 with times 5.0 and 2.0 give m_stXstr "0", "10", "30"
					// and stY 2.0, 5.0.
					for(Map.Entry<Short,Double> e:sortedEntries){
						                          	
						m_stXstr[i+1] = ""+String.valueOf(e.getKey()) ;
						stY[i] = e.getValue();
						i++;
					}
					barChartY.add(stY);
				}

			} else {
				// No days: one zero bar, so the bar chart still gets its one series.
				barChartY.add(new double[] {0});
			}
			// The line chart's Y maximum is its largest Y value; 10.0 is used when that is below
			// 0.001, so all-zero data still gets a usable axis.
			double yMax_line = 0;
			for (int i = 0;i < lineChart_y.size();  i++) {
				for (int j = 0; j < lineChart_y.get(i).length; j++) {
					if (yMax_line < lineChart_y.get(i)[j]) {
						yMax_line = lineChart_y.get(i)[j];
					}
				}
			}
			if(yMax_line < 0.001){
				yMax_line = 10.0;
			}
			// Both chart builders are created on first use and reused after that.
			if (fuelConsumptionChart == null) {
				fuelConsumptionChart = new FuelConsumptionChart(mActivity);
			}
			
			fuel_consumption_layout.removeAllViews();
			fuel_consumption_layout.addView(fuelConsumptionChart.createView(lineChart_x, lineChart_y, 
					lineChartXLabels, lineChartYLabels, 12, yMax_line));
			// The bar Y maximum is taken from the first array only, with the same 10.0 floor.
			double YAxisMax = 0;
			if(barChartY.size()>0){
				for (int i = 0; i < barChartY.get(0).length; i++) {
					if (YAxisMax < barChartY.get(0)[i]) {
						YAxisMax = barChartY.get(0)[i];
					}
				}
			}
			
			if(YAxisMax < 0.001){
				YAxisMax = 10.0;
			}
			barChartYLabels = mActivity.getResources().getStringArray(R.array.fuelSegmentSpeed_YLabels);
			if (fuelSegmentSpeedChart == null) {
				fuelSegmentSpeedChart = new FuelSegmentSpeedChart(mActivity);
			}
			
			fuel_segment_speed_layout.removeAllViews();
			// The X axis runs from 0 to 11, and since bar j sits at j + 0.5, bars 0 to 10 fall
			// inside it; the 13 X label count is replaced by 0 because barChartXLabels is passed
			// as text labels.
			fuel_segment_speed_layout.addView(fuelSegmentSpeedChart.getCenterBarChart(barChartY, 
					11, YAxisMax, 13, 10, barChartXLabels));
		}
		
		/**
		 * Leaves mDataList and the chart builders in place, so a later tab click can still redraw
		 * the line chart.
		 */
		public void resetChart(){
			if(fuel_consumption_layout!=null){
				fuel_consumption_layout.removeAllViews();
			}
			if(fuel_segment_speed_layout!=null){
				fuel_segment_speed_layout.removeAllViews();
			}
		}
	}
