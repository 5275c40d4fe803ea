/*
 * Shows a driving report for one chosen month or day: event counters, distance, driving time,
 * average speed, fuel and an animated score gauge. Each date change resets the display and totals
 * in requestData, then getFuelDataDay asks the connection director for per-day data and passes
 * this activity as the receiver. The reply arrives in chunks at OnReceivedMileageAndFuelMonth,
 * which collects days into mHashMap through putHashMap and its byte parsers. On the last chunk it
 * applies the correction factors, sums the totals and calls loadData to draw them. The select_*
 * fields, type and the totals are shared by every one of these steps.
 */
package com.rallerex.module.home;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.renvarel.model.FuelMFSpeedTimePairData;
import com.renvarel.model.FuelMFdboData;
import com.renvarel.model.FuelMileageAndFuelData;
import com.renvarel.ui.ArcProgressbar;
import com.renvarel.util.Log4Trace;
import com.renvarel.util.MileageFuelUtil;
import com.renvarel.util.Utils;
import com.rallerex.module.SApplication;
import com.rallerex.module.dialog.WaitDialog;
import com.rallerex.module.entity.Unit;
import com.rallerex.module.utli.Util;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.IMileageAndFuelMonthReceiver;
import cw.cex.data.util.DateTools;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;
import cw.cex.ui.util.DatePickerPopWindow2;
import cw.cex.ui.util.TimeTool;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The data callbacks and the button and date-picker handlers all write the same fields, so each
 * new query depends on requestData having cleared the previous totals first.
 */
public class DriveGradeActivity extends BaseActivity implements View.OnClickListener,
		IMileageAndFuelMonthReceiver {

	private LinearLayout llTop; // 月评day评的界面
	private TextView tvMonthly, tvEveryday;
	private TextView tvCircleOverspeed, tvCircleSpeedup, tvCircleSwerve,
			tvCircleChangeLane, tvCircleFatiqueDrive;
	private ImageView ivCircleOverspeed, ivCircleSpeedup, ivCircleSwerve,
			ivCircleChangeLane, ivCircleFatiqueDrive;
	private TextView tvM, tvTime, tvAverageSpeed, tvOilNum;
	private TextView tvDate;
	private ImageView ivLastBtn,ivNextBtn;
	private String type = "month"; // 月评还是日评 默认月评
	/**
	 * cur_* hold today's date, set once in initData; select_* hold the shown date and are the only
	 * date read when building a request.
	 */
	protected int cur_year, select_year;
	protected int cur_month, select_month;
	protected int cur_day, select_day;
	protected String yearStr, monthStr, dayStr;
	private int maxDay = 0; // 每个月最大天数
	/**
	 * Year-month prefix built by getFuelDataDay, with the month padded to two digits; month 3
	 * gives a value ending in "-03".
	 */
	private String ym = "";
	protected SsoHandler mSsoHandler;
	private ArcProgressbar arcProgressBar; // 仪表盘
	/**
	 * Current gauge tick; the gauge runs 3.6 ticks per grade point, so a grade of 80 ends at tick
	 * 288.
	 */
	private int mProgress;
	/**
	 * Holds the running gauge animation so it can be cancelled before a new one starts and in
	 * onDestroy.
	 */
	private Timer arcTimer;
	private TextView tv_grade;
	protected double totalFuel; // 月评总油耗
	protected double totalMileage; // 月评总里程
	protected double totalTime; // 月评总时间
	protected double totalGrade; // 月评总评分
	protected float fuelFactor = 1; // 油耗因子
	protected float mileageFactor = 1; // 里程因子
	private RelativeLayout image_layout;
	private RelativeLayout center_layout;
	double mileage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drivegrade);
		initView();
		initListener();
		// Factors are read before any data arrives, because every received day's mileage and fuel
		// is multiplied by them.
		initFuelFactor();
		// Runs before initData so the widgets show zeros while the first month request is pending.
		requestData();
		initData();
		setTitle(getStr(R.string.drivergrade_title));

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 初始化控件
	 */
	@Override
	public void initView() {
		super.initView();
		llTop = (LinearLayout) findViewById(R.id.top_layout);
		tvMonthly = (TextView) findViewById(R.id.month_grade);
		tvEveryday = (TextView) findViewById(R.id.day_grade);
		tvCircleOverspeed = (TextView) findViewById(R.id.tv_circle_overspeed);
		tvCircleSpeedup = (TextView) findViewById(R.id.tv_circle_speed_up);
		tvCircleSwerve = (TextView) findViewById(R.id.tv_circle_swerve);
		tvCircleChangeLane = (TextView) findViewById(R.id.tv_circle_change_lane);
		tvCircleFatiqueDrive = (TextView) findViewById(R.id.tv_circle_fatique_drive);
		ivCircleOverspeed = (ImageView) findViewById(R.id.iv_circle_overspeed);
		ivCircleSpeedup = (ImageView) findViewById(R.id.iv_circle_speed_up);
		ivCircleSwerve = (ImageView) findViewById(R.id.iv_circle_swerve);
		ivCircleChangeLane = (ImageView) findViewById(R.id.iv_circle_change_lane);
		ivCircleFatiqueDrive = (ImageView) findViewById(R.id.iv_circle_fatique_drive);
		tvM = (TextView) findViewById(R.id.tv_m_content);
		tvTime = (TextView) findViewById(R.id.tv_time_length_content);
		tvAverageSpeed = (TextView) findViewById(R.id.tv_average_speed_content);
		tvOilNum = (TextView) findViewById(R.id.tv_oil_number_content);
		tvDate = (TextView) findViewById(R.id.day_txt);
		ivLastBtn = (ImageView) findViewById(R.id.desc_day);
		ivNextBtn = (ImageView) findViewById(R.id.asc_day);
		arcProgressBar = (ArcProgressbar) findViewById(R.id.status_circle); // 仪表盘
		tv_grade = (TextView) findViewById(R.id.grade); // 仪表盘
		image_layout = (RelativeLayout) findViewById(R.id.image_layout);
		center_layout = (RelativeLayout) findViewById(R.id.center_layout);
		tvDate.setOnClickListener(this);
		yearStr = getStr(R.string.year_str);
		monthStr = getStr(R.string.month_str);
		dayStr = getStr(R.string.day_str);

	}

	/**
	 * 初始化油耗因子,和里程因子
	 */
	private void initFuelFactor() {
		// The same director is cast to IProtocolHelper in getFuelDataDay to send the requests.
		IConnectionDirector iConDirector = CEXContext.getConnectionDirector();
		fuelFactor = iConDirector.getFuelCorrectionFactor();
		this.mileageFactor = iConDirector.getMileageCorrectionFactor();
		Log4Trace.d("油耗系数:" + fuelFactor);
		Log4Trace.d("里程系数:" + mileageFactor);
	}

	/**
	 * 初始化监听器
	 */
	@Override
	public void initListener() {
		super.initListener();
		tvMonthly.setOnClickListener(this);
		tvEveryday.setOnClickListener(this);
		ivLastBtn.setOnClickListener(this);
		ivNextBtn.setOnClickListener(this);
	}

	/**
	 * Clears per-query state and shows zero values; it must run before each request because the
	 * receiver adds onto totalFuel, totalMileage, totalTime and totalGrade. The map is cleared,
	 * not nulled, so the receiver's size-zero check rebuilds it.
	 */
	private void requestData() {
		if(mHashMap != null)
			mHashMap.clear();
		arcProgressBar.setProgress(0);
		totalFuel = 0;
		totalMileage = 0;
		totalTime = 0;
		totalGrade = 0;
		// 评分置0
		setSumAndbg(tvCircleOverspeed, ivCircleOverspeed, (short) 0);
		setSumAndbg(tvCircleSpeedup, ivCircleSpeedup, (short) 0);
		setSumAndbg(tvCircleSwerve, ivCircleSwerve, (short) 0);
		setSumAndbg(tvCircleChangeLane, ivCircleChangeLane, (short) 0);
		setSumAndbg(tvCircleFatiqueDrive, ivCircleFatiqueDrive, (short) 0);
		showKm(0.0);
		showKmh(0.0);
		showL(0.0);
		tvTime.setText("00:00");
	}

	/**
	 * In US units the kilometre value goes through Utils.kmToMile before display; otherwise it is
	 * shown as given.
	 */
	public void showKm(double num) {
		if (SApplication.getInstance().getUnit().equals(Unit.US))
			tvM.setText(Utils.kmToMile(num) + getString(R.string.us_km));
		else
			tvM.setText(num + getString(R.string.km));
	}

	public void showKmh(double num) {
		if (SApplication.getInstance().getUnit().equals(Unit.US))
			tvAverageSpeed.setText(Utils.kmhToMileh(num)
					+ getString(R.string.us_kmh));
		else
			tvAverageSpeed.setText(num + getString(R.string.kmh));
	}

	public void showL(double num) {
		if (SApplication.getInstance().getUnit().equals(Unit.US))
			tvOilNum.setText(Utils.lToGal(num) + getString(R.string.us_L));
		else
			tvOilNum.setText(num + getString(R.string.L));
	}

	/**
	 * Starts in month mode on the current month, so getFuelDataDay(1) requests the whole month.
	 */
	public void initData() {
		int[] curdays = Utils.getCurDay();
		select_year = curdays[0];
		select_month = curdays[1];
		select_day = curdays[2];
		cur_year = curdays[0];
		cur_month = curdays[1];
		cur_day = curdays[2];
		tvDate.setText(Utils.stringToMonTh(String.valueOf(select_month))
				+ " " + select_year);
		// 获取信息
		getFuelDataDay(1);

	}

	@Override
	public void onClick(View v) {
		// Switching between month and day mode always returns to today's date. Both arrow buttons
		// step the shown date and then reload.
		int id = v.getId();
		switch (id) {
		case R.id.month_grade:
			llTop.setBackgroundResource(R.drawable.register_left);
			tvMonthly.setTextColor(getResources().getColor(R.color.white));
			tvEveryday.setTextColor(getResources().getColor(R.color.black));
			type = "month";
			requestData();
			// select_day is kept in month mode, though a month request ignores it.
			select_year = cur_year;
			select_month = cur_month;
			getFuelDataDay(1);
			tvDate.setText(Utils.stringToMonTh(String.valueOf(select_month))
					+ " " + select_year);
			break;
		case R.id.day_grade:
			llTop.setBackgroundResource(R.drawable.register_right);
			tvMonthly.setTextColor(getResources().getColor(R.color.black));
			tvEveryday.setTextColor(getResources().getColor(R.color.white));
			type = "day";
			requestData();
			select_year = cur_year;
			select_month = cur_month;
			select_day = cur_day;
			getFuelDataDay(2);
			setDate(select_day, select_month, select_year);
			break;
		case R.id.day_txt:
			showDateTimePicker();
			break;
		case R.id.desc_day:
			if (type.equals("month")) {
				int[] tempDate = Utils.getDescYearAndMonth(select_year,
						select_month);
				select_year = tempDate[0];
				select_month = tempDate[1];
				tvDate.setText(Utils.stringToMonTh(String.valueOf(select_month))
						+ " " + select_year);
				requestData();
				getFuelDataDay(1);

			} else if (type.equals("day")) {
				int[] tempDate = Utils.getDescDay(select_year, select_month,
						select_day);
				select_year = tempDate[0];
				select_month = tempDate[1];
				select_day = tempDate[2];
				setDate(select_day, select_month, select_year);
				requestData();
				getFuelDataDay(2);
			}
			break;
		case R.id.asc_day:
			if (type.equals("month")) {
				// Forward stepping in month mode stops at the current month, so months after today
				// are never requested.
				if(select_year > cur_year || (select_year == cur_year && select_month == cur_month)) {
					Util.toastInfo(this, getString(R.string.over_current_month));
					return;
				}
				int[] tempDate = Utils.getAscYearAndMonth(select_year,
						select_month);
				select_year = tempDate[0];
				select_month = tempDate[1];
				tvDate.setText(Utils.stringToMonTh(String.valueOf(select_month))
						+ " " + select_year);
				requestData();
				getFuelDataDay(1);

			} else if (type.equals("day")) {
				// In day mode forward stepping stops at today; stepping back has no lower bound.
				if (select_year == cur_year && select_month == cur_month
						&& select_day == cur_day) {
					Toast.makeText(this, getStr(R.string.over_current_time),
							Toast.LENGTH_SHORT).show();
					return;
				}
				int[] tempDate = Utils.getAscDay(select_year, select_month,
						select_day);
				select_year = tempDate[0];
				select_month = tempDate[1];
				select_day = tempDate[2];
				setDate(select_day, select_month, select_year);
				requestData();
				getFuelDataDay(2);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns 1, -1 or 0 as DATE1 is later than, earlier than or equal to DATE2 in yyyy-MM-dd
	 * form; unparsable input prints the error and gives 0.
	 */
	public int compare_date(String DATE1, String DATE2) {

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {  
	            Date dt1 = df.parse(DATE1);  
	            Date dt2 = df.parse(DATE2);  
	            if (dt1.getTime() > dt2.getTime()) {  
	                return 1;  
	            } else if (dt1.getTime() < dt2.getTime()) {  
	                return -1;  
	            } else {  
	                return 0;  
	            }  
	        } catch (Exception exception) {  
	            exception.printStackTrace();  
	        }  
	        return 0;  
		}

	/**
	 * 获取月评、日评数据 1为月评，2为日评
	 */
	public void getFuelDataDay(int mode) {
		// Without a network it only shows a toast, so the reset values from requestData stay on
		// screen.
		if(!Util.checkNet(this)){
			Util.toastInfo(this, getString(R.string.not_network));
			return;
		}
		// Example: select_month 3 and select_day 7 give ym ending "-03" and ymd ending "-03-07";
		// for a 30-day month, mode 1 requests "-01" through "-30".
		maxDay = Utils.getMaxDayOfMonth(select_year, select_month);
		if (select_month < 10 && String.valueOf(select_month).length() < 2)
			ym = select_year + "-" + "0" + select_month;
		else
			ym = select_year + "-" + select_month;
		String ymd = "";
		if (select_day < 10 && String.valueOf(select_day).length() < 2)
			ymd = ym + "-0" + select_day;
		else
			ymd = ym + "-" + select_day;
		// The timeout status is reset before the dialog and timer start, so the receiver's
		// isTimeOut check reflects only this request.
		resetTimeOutStatus();
		showProcessDialog();
		checkNetTimeOut();
		IProtocolHelper protocolHelper = (IProtocolHelper) CEXContext.getConnectionDirector();
		if (mode == 1)
			protocolHelper.requestServerMileageFuelDataDay(this, ym + "-01",
					ym + "-" + maxDay, 0); // 获取整月数据
		else
			protocolHelper.requestServerMileageFuelDataDay(this, ymd, ymd, 0); // 获取指定的某天
	}

	public String format() {
		SimpleDateFormat df = new SimpleDateFormat(TimeTool.format5, Locale.getDefault());
		return df.format(new Date());
	}

	// 油耗、里程、时间信息接收器
	HashMap<String, FuelMileageAndFuelData> mHashMap = null;
	/**
	 * mDate lists the day keys from fromTime to endTime as given by DateTools.getADays; loadData
	 * walks days in this order, and mHashMap maps each day key to its record.
	 */
	String[] mDate = null;

	@Override
	public void OnReceivedMileageAndFuelMonth(TransferableData data) {
		// Fixed pairs 0 and 1 hold the requested range, pair 2 the chunk count and pair 3 this
		// chunk's number.
		String fromTime = data.getFixedKVPs()[0].getValue("");
		String endTime = data.getFixedKVPs()[1].getValue("");
		
		Log.e("joe--", "fromTime --- " + fromTime);
		Log.e("joe--", "endTime --- " + endTime);
		
		int dealChunk = data.getFixedKVPs()[3].getValue(0);
		int totalChunks = data.getFixedKVPs()[2].getValue(0);
		Log4Trace
				.d("data.getVariableKVPs().length:" + data.getVariableKVPs().length);
		// Only the first of several chunks builds a fresh map. A single-chunk reply skips this
		// branch and is handled by the rebuild below.
		if (dealChunk == 1 && dealChunk != totalChunks) { // 首次接收数据
			// 如果mHashmap已有值，表示未接收完成，但又点击了查询，此时清空mHashMap重新接收数据
			mHashMap = new HashMap<String, FuelMileageAndFuelData>();
			mDate = DateTools.getADays(fromTime, endTime);
			for (int i = 0; i < mDate.length; i++) {
				mHashMap.put(mDate[i], new FuelMileageAndFuelData()); // 初始化hashMap
			}
			putHashMap(data); // 乱序存数据
		}
		// Middle chunks are only stored; nothing is drawn until the chunk whose number equals the
		// count.
		if (dealChunk < totalChunks) {
			putHashMap(data);
		} else if (dealChunk == totalChunks) {
			// isDeal marks the reply as finished; if the timeout already fired, the result is
			// dropped here without drawing.
			isDeal = true;
			if (isTimeOut) {
				return;
			}
			hideProgressDialog();
			int scodeDay = 0; // 有评分的天数 用于每日总评分/天数
			// 如果分包少，然后由于间隔sleep导致上次接收未处理完毕，请求了第2次，但是第1次的接收到所有包
			// 由于mHashMap = null了，所以后面数据无需赋值解析，直接展示
			if (mHashMap == null || mHashMap.size() == 0) {
				// 异常情况，防止mHashMap被清空
				mHashMap = new HashMap<String, FuelMileageAndFuelData>();
				mDate = DateTools.getADays(fromTime, endTime);
				if (mDate.length <= 0)
					return;
				for (int i = 0; i < mDate.length; i++) {
					mHashMap.put(mDate[i], new FuelMileageAndFuelData(mDate[i],
							null, null, null)); // 初始化hashMap
				}
			}
			putHashMap(data); // 乱序存数据
			// 遍历每天的数据，计算里程、油耗、时间和评分
			for (String date : mHashMap.keySet()) {
				// A day with no mileage block makes getmDbo() return null, so the exception is
				// caught and that day adds nothing to the totals, though its time was already set.
				FuelMileageAndFuelData mfData = mHashMap.get(date);
				if (mfData != null) {
					try {
						Log4Trace.d(date + "=>驾驶评分:" + mfData.getGrade());
						// 算出每天时速0-30,30-60,,,,,占比+总时间
						double allCalCountTime = MileageFuelUtil
								.getCountTime(mfData);
						mfData.setTime((int) allCalCountTime);
						double realMileage = mfData.getmDbo().getMileage();
						// 矫正（评分，显示的里程）都是矫正后的里程
						realMileage = realMileage * mileageFactor;
						realMileage = Utils.formatDouble(realMileage);
						mfData.setMileage(realMileage + "");
						
						// Example: a raw fuel value of 1250 with factor 1 gives 12.5 before
						// formatDouble.
						double fuel = Utils.formatDouble(mfData.getmDbo()
								.getFuel() * fuelFactor / 100);
						// 总计的要在设置人百公里油耗之前计算
						mfData.setFuel(fuel + "");
						// 如果 有耗油才需要计算百公里油耗
						if (fuel > 0 && realMileage > 0) {
							// Example: 12.5 fuel over 250 km gives 12.5 / 2.5 = 5.0 per 100 km.
							// Days with no fuel or no mileage keep no average.
							double avFuel = Utils.formatDouble(fuel
									/ (realMileage /100)); // 此时的mileage为km
							mfData.setAvFuel(avFuel + "");
						}
						// 计算总油耗和总里程,总时间
						this.totalFuel = this.totalFuel + fuel;
						this.totalMileage = this.totalMileage + realMileage;
						this.totalTime = this.totalTime + allCalCountTime;
						// 计算总评分
						if (mfData.getGrade() > 0) {
							scodeDay++;
							this.totalGrade = this.totalGrade + mfData.getGrade();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			// Average grade over the graded days only; 0 when no day is graded.
			this.totalGrade = scodeDay > 0 ? this.totalGrade / scodeDay : 0;
			loadData(mHashMap);
			hideProgressDialog();
			Log4Trace.d("总里程:" + this.totalMileage + "公里");
			Log4Trace.d("总油耗:" + this.totalFuel + "升");
			Log4Trace.d("总时间:" + this.totalTime + "分钟");
			Log4Trace.d("=>驾驶评分:" + this.totalGrade);
		}

	}

	/**
	 * 加载数据
	 * 
	 * @param mHashMap 每天的里程油耗数据
	 */
	public void loadData(HashMap<String, FuelMileageAndFuelData> mHashMap) {
		// mDate is read here, so it must come from the same reply as the map.
		if (mHashMap == null || mHashMap.size() <= 0)
			return;
		if (mDate.length <= 0)
			return;
		// 短报警数据为每天数据的叠加
		short Overspee = 0;
		short acc = 0;
		short dec = 0;
		short change = 0;
		short braking = 0;
		for (int i = 0; i < mDate.length; i++) {
			FuelMFdboData mFuelMFdboData = mHashMap.get(mDate[i]).getmDbo();
			if (mFuelMFdboData == null)
				continue;
			// 报警数累加
			Overspee = (short) (Overspee + mFuelMFdboData.getOverspeed());
			acc = (short) (acc + mFuelMFdboData.getAcc());
			dec = (short) (dec + mFuelMFdboData.getDec());
			change = (short) (change + mFuelMFdboData.getChange());
			braking = (short) (braking + mFuelMFdboData.getBraking());
		}
		// When no day has any counter, distance, fuel or time, the placeholder image replaces the
		// results and the widgets keep their reset values.
		if (Overspee <= 0 && acc <= 0 && dec <= 0 && change <= 0
				&& braking <= 0 && !(totalMileage > 0) && !(totalFuel > 0)
				&& !(totalTime > 0)) {
			image_layout.setVisibility(View.VISIBLE);
			center_layout.setVisibility(View.GONE);
			return;
		} else {
			center_layout.setVisibility(View.VISIBLE);
			image_layout.setVisibility(View.GONE);
		}
		// The swerve circle is given the change count and the lane-change circle the dec count;
		// the fatigue circle is always 0.
		setSumAndbg(tvCircleOverspeed, ivCircleOverspeed, Overspee);
		setSumAndbg(tvCircleSpeedup, ivCircleSpeedup, acc);
		setSumAndbg(tvCircleSwerve, ivCircleSwerve, change);
		setSumAndbg(tvCircleChangeLane, ivCircleChangeLane, dec);
		setSumAndbg(tvCircleFatiqueDrive, ivCircleFatiqueDrive, (short) 0);

		showKm(getscale(totalMileage)); // 里程
		// Average speed divides kilometres by hours; 120.0 km over 90 minutes gives 120 / 1.5 =
		// 80. Zero distance or zero time shows 0 instead of dividing.
		if(getscale(totalMileage)!=0&&totalTime/60!=0)
			showKmh(getscale1(getscale(totalMileage) / (totalTime/60))); // 时速
		else
			showKmh(0);
		showL(getscale(totalFuel)); // 油耗
		tvTime.setText(remainTimeStr(totalTime)); // 换算为时:分
		if (totalGrade >= 0)
			startArcProgress((int) totalGrade);
		Log.e("joe", "驾驶评分 ： "+totalGrade );
	}

	/**
	 * Animates the gauge from tick 1 up to 3.6 * g on a 5 ms timer. Ticks are handed to a Handler
	 * so the views are updated on the Handler's thread rather than the timer thread.
	 */
	private void startArcProgress(final int g) {
		// A previous animation is cancelled so two timers never advance mProgress together.
		if (arcTimer != null)
			arcTimer.cancel();
		mProgress = 1;
		arcProgressBar.reset();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0x1223) {
					// Colour bands by shown grade: up to 50, above 50 up to 75, above 75 up to
					// 100.
					if (0 < mProgress / 3.6 && mProgress / 3.6 <= 50) {
						arcProgressBar.setmArcColor(Color.parseColor("#ff0000"));
						tv_grade.setTextColor(Color.parseColor("#ff0000"));
					} else if (50 < mProgress / 3.6 && mProgress / 3.6 <= 75) {
						arcProgressBar.setmArcColor(Color.parseColor("#f39700"));
						tv_grade.setTextColor(Color.parseColor("#f39700"));
					} else if (75 < mProgress / 3.6 && mProgress / 3.6 <= 100) {
						arcProgressBar.setmArcColor(Color.parseColor("#42ae7c"));
						tv_grade.setTextColor(Color.parseColor("#42ae7c"));
					}
					arcProgressBar.setProgress(mProgress);
					tv_grade.setText("" + (int) (mProgress / 3.6));
				} else if (msg.what == 0x1224) {
					// The last message shows g itself, replacing the text computed from ticks.
					tv_grade.setText(g + "" + "");
				}
			}
		};
		final Timer timer = arcTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			public void run() {
				Message message = new Message();
				// With g of 0 the first run already fails this test, so only the final text is
				// shown.
				if (mProgress < (int) (3.6F * g)) {
					message.what = 0x1223;
					mProgress++;
				} else {
					message.what = 0x1224;
					// The timer cancels itself after the last tick, so the task stops repeating.
					timer.cancel();
				}
				handler.sendMessage(message);
			}
		};
		timer.schedule(timerTask, 0, 5);

	}

	/**
	 * Rounds to one decimal place, half up; 12.36 gives 12.4.
	 */
	public double getscale(double f) {
		BigDecimal b = new BigDecimal(f);
		f = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
		return f;

	}

	/**
	 * Rounds to a whole number, half up; 79.5 gives 80.
	 */
	public long getscale1(double f) {
		BigDecimal b = new BigDecimal(f);
		return (long) b.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();

	}

	/**
	 * The ImageView tag names a drawable resource; a zero count loads the tag name with "_no"
	 * appended and hides the number, otherwise it loads the plain name. Counts above 999 show as
	 * "999+".
	 */
	public void setSumAndbg(TextView tv, ImageView iv, short sum) {

		if (sum > 999) {
			tv.setText("999+");
		}else
			tv.setText(sum + "");
		java.lang.reflect.Field field;
		if (sum == 0) {
			tv.setVisibility(View.INVISIBLE);
			try {
				// The resource is found by reflection on the R.drawable class; a missing field is
				// printed and the image is left as it was.
				field = R.drawable.class.getDeclaredField(iv.getTag()
						.toString() + "_no");
				int resourceId = field.getInt(null);
				iv.setImageResource(resourceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
		     try {

				field = R.drawable.class.getDeclaredField(iv.getTag().toString());
				int resourceId = field.getInt(null);
				iv.setImageResource(resourceId);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			tv.setVisibility(View.VISIBLE);
			
		}

	}

	public void setbg() {
	}

	/**
	 * Rounds minutes to a whole number and shows hours:minutes with one-digit parts padded by a
	 * zero; 125.4 gives "02:05".
	 */
	public static String remainTimeStr(double minutes) {
		int minute = Math.round((float)minutes);
		return String.format("%s:%s",
				String.valueOf(minute/60).length() == 2 ? minute/60 : "0" + minute/60,
				String.valueOf((minute%60)).length() == 2 ? minute%60 : "0" + minute%60);

	}

	/**
	 * Key 3 is a grade block. Bytes 1..31 are the day grades, byte 32 is the two-digit year after
	 * 2000 and byte 33 is the month. Only positive grades of days in the map are stored.
	 */
	private void putHashMap(TransferableData data) {
		// Pairs can arrive in any order; each is stored under its own date, so chunks can be
		// merged whatever their order.
		for (int i = 0; i < data.mVariableKVPs.length; i++) {
			KeyValuePair tmpkvp = data.mVariableKVPs[i];
			int key = data.mVariableKVPs[i].getKey(0);
			Log4Trace.d("key:" + key);
			if (key == 3) {
				//日周数据
				byte[] b = tmpkvp.getValue(new byte[0]);
				// Year and month are read as signed bytes, so the key is built as "20" plus two
				// digits, matching the keys made by DateTools.getADays.
				short curYear = (short) b[32];
				short curMon = (short) b[33];

				for (int j = 1; j < 32; j++) {
					String date = String.format(Locale.getDefault(),"20%02d-%02d-%02d", curYear,
							curMon, j);
					short curDayGrade = (short) b[j];
					if (curDayGrade > 0) {

						// Days that are not in the map are skipped, such as day 31 in a shorter
						// month.
						FuelMileageAndFuelData t = mHashMap.get(date);
						if (t != null)
							t.setGrade(curDayGrade);
					}
				}
				
			} else {
				//日常数据
				String dataDate = data.mVariableKVPs[i].getSubKVP(0).getValue("");
	
				// A date missing from the map ends the whole method, so later pairs of this chunk
				// are not stored.
				if (mHashMap == null || mHashMap.get(dataDate) == null)
					return;
				// Every other pair holds the date in sub-pair 0 and a byte payload in sub-pair 1;
				// key 1 is speed-time pairs and key 2 the mileage block.
				mHashMap.get(dataDate).setmDate(dataDate);
				// 无论是接收数据就是第一次接收数据还是后面接续接收接着的数据，都需要mHashmap的值不为null
				byte[] bytes = data.mVariableKVPs[i].getSubKVP(1).getValue(
						new byte[0]);
				
				switch (key) {
				case 1:
					ArrayList<FuelMFSpeedTimePairData> MFstDataList = parseSpeedTimePairReceive(bytes);
					mHashMap.get(dataDate).setmSTlist(MFstDataList);
					break;
				case 2:
					FuelMFdboData dboData = parseDBHPair(bytes);
					mHashMap.get(dataDate).setmDbo(dboData);
					break;
	
				default:
					break;
				}
			}
		}
	}

	// 解析里程、油耗及驾驶行为数据包
	private FuelMFdboData parseDBHPair(byte[] data) {
		// Layout read below: bytes 0-1 whole kilometres, 2-3 fuel, 4 to 9 one-byte counters, 10-11
		// the fraction of a kilometre in thousandths, 13 braking. Payloads over 16 bytes give
		// null.
		if (data.length > 16) {
			return null;
		} else {
			double mileage = 0;// 里程
			short fuel = 0;// 油耗
			short acc = 0;// 加速
			short dec = 0;// 减速
			short change = 0;// 急转驶
			short hight = 0;// 超高速
			short match = 0;// 异常熄火
			short overspeed = 0;// 超速
			short braking = 0;// 刹车
			// 里程整数部分
			byte mileageA = data[0];
			byte mileageB = data[1];
			byte[] mileageData = new byte[] { mileageA, mileageB };
			int intMileage = Utils.byteArrayToShort(mileageData);
			mileage = intMileage;
			Log4Trace.d("里程:" + intMileage);

			byte fuelA = data[2];
			byte fuelB = data[3];
			byte[] fuelData = new byte[] { fuelA, fuelB };
			fuel = Utils.byteArrayToShort(fuelData);

			// Single-byte counters are passed to Utils.byteArrayToShort with a zero first byte.
			byte accA = 0;
			byte accB = data[4];
			byte[] accData = new byte[] { accA, accB };
			acc = Utils.byteArrayToShort(accData);

			byte decA = 0;
			byte decB = data[5];
			byte[] decData = new byte[] { decA, decB };
			dec = Utils.byteArrayToShort(decData);

			byte changeA = 0;
			byte changeB = data[6];
			byte[] changeData = new byte[] { changeA, changeB };
			change = Utils.byteArrayToShort(changeData);

			byte hightA = 0;
			byte hightB = data[7];
			byte[] hightData = new byte[] { hightA, hightB };
			hight = Utils.byteArrayToShort(hightData);

			byte matchA = 0;
			byte matchB = data[8];
			byte[] matchData = new byte[] { matchA, matchB };
			match = Utils.byteArrayToShort(matchData);

			byte overspeedA = 0;
			byte overspeedB = data[9];
			byte[] overspeedData = new byte[] { overspeedA, overspeedB };
			overspeed = Utils.byteArrayToShort(overspeedData);

			if (data.length >= 12) {
				// 里程小数部分
				byte mileageRadixA = data[10];
				byte mileageRadixB = data[11];
				byte[] mileageRadixData = new byte[] { mileageRadixA,
						mileageRadixB };
				short mileageRadix = Utils.byteArrayToShort(mileageRadixData);
				try {
					// The fraction is padded to three digits, so 45 becomes "0.045" and 450
					// becomes "0.450".
					String strRadix = "0."
							+ String.format("%1$03d", mileageRadix);
					float mileagef = Float.valueOf(strRadix);
					Log4Trace.d("里程小数点:" + mileagef);
					// A payload under 12 bytes keeps the whole kilometres.
					mileage = (double) intMileage + mileagef;
					byte brakingA = 0;
					// If byte 13 is absent, the caught exception leaves braking at 0, while the
					// fractional mileage is already kept.
					byte brakingB = data[13];
					byte[] brakingData = new byte[] { brakingA, brakingB };
					braking = Utils.byteArrayToShort(brakingData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			FuelMFdboData dboData = new FuelMFdboData();
			dboData.setMileage(mileage);
			dboData.setFuel(fuel);
			dboData.setAcc(acc);
			dboData.setDec(dec);
			dboData.setChange(change);
			dboData.setHight(hight);
			dboData.setMatch(match);
			dboData.setOverspeed(overspeed);
			dboData.setBraking(braking);
			return dboData;
		}
	}

	// 解析某一天的时速与分钟的占比情况数据
	private ArrayList<FuelMFSpeedTimePairData> parseSpeedTimePairReceive(byte[] data) {
		ArrayList<FuelMFSpeedTimePairData> stDataList = new ArrayList<FuelMFSpeedTimePairData>();
		// Records are 5 bytes each; empty input or a length not divisible by 5 gives an empty
		// list.
		if (data == null || data.length <= 0 || data.length % 5 != 0)
			return stDataList;
		for (int i = 0; i < data.length; i += 5) {
			// 时速,字节转short
			byte[] speedByte = new byte[2];
			// The speed byte is placed in the second position with a zero first byte before
			// conversion.
			speedByte[1] = data[i];
			short speed = Utils.byteArrayToShort(speedByte);
			// 字节转换成int类型
			int time = Utils.byteArrayToInt(new byte[] { data[i + 1],
					data[i + 2], data[i + 3], data[i + 4] });
			FuelMFSpeedTimePairData stData = new FuelMFSpeedTimePairData();
			stData.setSpeed(speed);
			// The four-byte value is divided by 60 with integer division, so 150 becomes 2.
			stData.setTime(time / 60);
			stDataList.add(stData);
		}

		return stDataList;
	}

	@Override
	public void OnReceivedMileageAndFuelMonthPer(int progressValue) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		// Cancelling the timer stops gauge ticks from being posted after the activity is gone.
		if (arcTimer != null)
			arcTimer.cancel();
	}
	private WaitDialog dialog;
	DatePickerPopWindow2 datePicker;

	private void showDateTimePicker() {
		// Any picker already open is dismissed, so only one is shown at a time.
		if (datePicker != null)
			datePicker.dismiss();
		datePicker = new DatePickerPopWindow2(this);
		datePicker.showAtLocation((View) findViewById(R.id.drive_grade_layout),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		datePicker.setCancle(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				datePicker.dismiss();
			}
		});

		if (type.equals("month")) {
			// In month mode the day column is hidden and only year and month are used.
			datePicker.hideDay();
		}
		datePicker.setSelect(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.dismiss();
				if (type.equals("day")) {
					// A chosen day later than today only shows a toast; the shown date and data
					// stay unchanged.
					if (TimeTool.compare_date(
							datePicker.getYMD(),
							TimeTool.format(TimeTool.format)) == 1){
						Toast.makeText(DriveGradeActivity.this,
								getStr(R.string.over_current_time),
								Toast.LENGTH_SHORT).show();
				}else {
					select_year = datePicker.getYear();
					select_month = datePicker.getMonth();
					select_day = datePicker.getDays();
					requestData();
					setDate(datePicker.getDays(),datePicker.getMonth(),datePicker.getYear());
					// 表示数据为日数据
					getFuelDataDay(2);
				}
			} else if (type.equals("month")) {

				// Months after the current one are rejected in the same way as the forward arrow
				// rejects them.
				if (datePicker.getYear() > cur_year
						|| (datePicker.getYear() == cur_year && datePicker.getMonth() > cur_month)) {
					Util.toastInfo(DriveGradeActivity.this, getString(R.string.over_current_month));
				} else {
					select_year = datePicker.getYear();
					select_month = datePicker.getMonth();
					requestData();
					tvDate.setText(Utils
							.stringToMonTh(String.valueOf(datePicker.getMonth()))
							+ " " + datePicker.getYear());
					getFuelDataDay(1); // 表示数据为月数据
				}
			}

		}
		});
	}

	/**
	 * Three values are day, month and year, shown as the day with "th" before the month name; two
	 * values are month and year.
	 */
	public void setDate(int... date) {
		if(date.length == 3)
			tvDate.setText(date[0]+"th "+Utils.stringToMonTh(String.valueOf(date[1]))+" "+date[2]);
		else
			tvDate.setText(Utils.stringToMonTh(String.valueOf(date[0]))+" "+date[1]);
	}
}
