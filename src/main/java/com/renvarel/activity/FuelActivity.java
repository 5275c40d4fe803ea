/*
 * Shows one month of a vehicle's driving data, with a month-total tab and a per-day detail tab.
 * requestData asks the connection director for day records covering the browsed month.
 * OnReceivedMileageAndFuelMonth gathers the chunked reply into mHashMap, keyed by day, through
 * putHashMap and the byte parsers. On the last chunk it derives each day's time, mileage, fuel and
 * average fuel, and sums the month totals. update then draws the totals, the chart and the
 * selected day view. Month arrows and the picker change year and month and call requestData again,
 * which first clears the previous month's state.
 */
package com.renvarel.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.model.FuelMFSpeedTimePairData;
import com.renvarel.model.FuelMFdboData;
import com.renvarel.model.FuelMileageAndFuelData;
import com.renvarel.ui.FuelDayNavLayout;
import com.renvarel.ui.FuelDayNavView;
import com.renvarel.ui.FuelDetialHYL;
import com.renvarel.ui.FuelDetialJSPF;
import com.renvarel.ui.FuelDetialJSSC;
import com.renvarel.ui.FuelDetialLC;
import com.renvarel.ui.FuelDetialPJYH;
import com.renvarel.ui.FuelTotal;
import com.renvarel.util.Constants;
import com.renvarel.util.Log4Trace;
import com.renvarel.util.MileageFuelUtil;
import com.renvarel.util.Utils;
import com.rallerex.module.SApplication;
import com.rallerex.module.dialog.FuelDialog;
import com.rallerex.module.entity.Unit;
import com.rallerex.module.utli.Util;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.MFSpeedFuelPairData;
import cw.cex.data.receiver.IMileageAndFuelMonthReceiver;
import cw.cex.data.util.DateTools;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;
import cw.cex.ui.util.DatePickerPopWindow2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class FuelActivity extends BaseFragmentActivity implements IMileageAndFuelMonthReceiver {
	protected Context context;
	/**
	 * Static, so every instance of this activity shares the browsed year; month is per instance.
	 */
	public static int year;
	protected int curYear,curMonth;
	protected int month;
	protected TextView monthNav,dayNav;
	protected Resources resources;
	protected MileageFuelUtil mileageFuelUtil;
	/**
	 * Correction factors read once from the connection director in initFuelFactor; mileage is
	 * multiplied by mileageFactor and fuel by fuelFactor when each day is finalised.
	 */
	protected float fuelFactor = 1, mileageFactor = 1;
	/**
	 * Month sums built up day by day in OnReceivedMileageAndFuelMonth and zeroed by requestData
	 * before each new request.
	 */
	protected double totalFuel = 0, totalMileage = 0, totalTime = 0;
	/**
	 * 0 while the month-total tab is shown, 1 while the day-detail tab is shown.
	 */
	int switch_id = 0;
	private LinearLayout top_layout;
	private LinearLayout viewTotal;
	private LinearLayout viewDetial;
	private FuelTotal fuelTotal;
	private ListView detialListView;
	// 日导航栏
	protected FuelDayNavLayout fuelDayNavLayout;
	protected FuelDayNavView pjyhNavView,hylNavView,scNavView,lcNavView,jspfNavView;
	private FuelDetialPJYH fuelPJYH;
	private FuelDetialHYL fuelHYL;
	private FuelDetialJSSC fuelJSSC;
	private FuelDetialLC fuelLC;
	private FuelDetialJSPF fuelJSPF;
	private RelativeLayout fuel_noData;
	private RelativeLayout content_layout;
	private FuelDialog fuel_dialog;
	/**
	 * Which day detail view to rebuild after new data arrives: 1 pjyh, 2 hyl, 3 sc, 4 lc, 5 jspf.
	 * It starts at 1 to match the nav view that initNavLayout selects first.
	 */
	private int current_dayView = 1;
	/**
	 * Limits the FuelDialog to once per activity instance, even if several months are loaded.
	 */
	private boolean is_showinfo=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.renvarel_fuel_layout);
		mileageFuelUtil = new MileageFuelUtil();
		activity = this;
		// initView must run before requestData, because reset and update use fuelTotal, the
		// layouts and the nav views that it creates.
		initView();
		is_showinfo = false;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The width left after 185dp is published through Constants.scoreWidth for use by other UI
		// classes.
		int scoreWidth = dm.widthPixels -  Utils.dip2px(context, 185);
		Constants.scoreWidth  = scoreWidth ;
		// The factors are read before the first request so that the first reply is already
		// corrected.
		initFuelFactor();
		requestData();
		setActivityTitle(R.string.fuel_str);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initFuelFactor() {
		IConnectionDirector iConnectionDirector = CEXContext.getConnectionDirector();
		fuelFactor = iConnectionDirector.getFuelCorrectionFactor();
		mileageFactor = iConnectionDirector.getMileageCorrectionFactor();
	}

	int maxDay;
	String ym;
	protected String monthStr;

	/**
	 * Clears the previous month's results, builds the date range of the browsed month and asks for
	 * day records over it. It then calls resetTimeOutStatus, showProcessDialog and
	 * checkNetTimeOut; the receiver ignores replies once isTimeOut is set.
	 */
	private void requestData() {
		if (mHashMap != null)
			mHashMap.clear();
		// The detail views are only created on the first nav click or on updateday; resetday
		// skips those not created yet.
		try {
			reset();
		} catch (Exception e) {
		}
		totalFuel = 0;
		totalMileage = 0;
		totalTime = 0;
		maxDay = Utils.getMaxDayOfMonth(year, month);
		// Pads single-digit months, so month 3 gives a suffix of -03. A 30-day month is then
		// requested from ym-01 to ym-30.
		if (month < 10 && String.valueOf(month).length() < 2)
			ym = year + "-" + "0" + month;
		else
			ym = year + "-" + month;
		@SuppressWarnings("deprecation")
		IProtocolHelper iProtocolHelper = (IProtocolHelper)CEXContext.getConnectionDirector();
		iProtocolHelper.requestServerMileageFuelDataDay(this, ym + "-01", ym+ "-" + maxDay, 0);
		resetTimeOutStatus();
		showProcessDialog();
		checkNetTimeOut();
	}

	@Override
	protected void initView() {
		super.initView();
		
		int[] result = Utils.getCurYearAndMonth();
		curYear = result[0];
		curMonth = result[1];
		year =  result[0];
		month =  result[1];
		
		monthStr = this.getStr(R.string.month_str);
		Utils.showDate((TextView) findViewById(R.id.month_txt), month,
				year);
		findViewById(R.id.asc_month).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						ascMonth();
					}
				});

		findViewById(R.id.desc_month).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						descMonth();
					}
				});
		monthNav = (TextView)findViewById(R.id.month_nav);
		dayNav = (TextView)findViewById(R.id.day_nav);
		top_layout = (LinearLayout)findViewById(R.id.top_title);
		viewTotal = (LinearLayout)findViewById(R.id.layout_total);
		viewDetial = (LinearLayout)findViewById(R.id.layout_detial);
		fuelTotal = new FuelTotal(this);
		detialListView = (ListView)findViewById(R.id.fuel_detial_list);
		fuelDayNavLayout = (FuelDayNavLayout) findViewById(R.id.day_nav_layout);
		initNavLayout();
		findViewById(R.id.month_txt).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDateTimePicker();
					}
				});
		dayNav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toDayTab();
			}
		});
		monthNav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toMonthTab();
			}
		});
		fuel_noData = (RelativeLayout) findViewById(R.id.fuel_noData);
		content_layout = (RelativeLayout) findViewById(R.id.fuel_content_layout);
	}
	/**
	 * Both tab methods skip the switch when that tab is already active.
	 */
	private void toMonthTab(){
		if(switch_id != 0)
			switchMonth();
	}
	private void toDayTab(){
		if(switch_id != 1)
			switchDay();
	}
	/**
	 * Swaps the header background and text colours, and shows the detail layout in place of the
	 * totals layout.
	 */
	private void switchDay(){
		switch_id = 1;
		top_layout.setBackgroundResource(R.drawable.register_right);
		monthNav.setTextColor(this.getResources().getColor(R.color.black));
		dayNav.setTextColor(this.getResources().getColor(R.color.white));
		viewDetial.setVisibility(View.VISIBLE);
		viewTotal.setVisibility(View.GONE);
	}
	private void switchMonth(){
		switch_id = 0;
		top_layout.setBackgroundResource(R.drawable.register_left);
		monthNav.setTextColor(this.getResources().getColor(R.color.white));
		dayNav.setTextColor(this.getResources().getColor(R.color.black));
		viewDetial.setVisibility(View.GONE);
		viewTotal.setVisibility(View.VISIBLE);
	}
	/**
	 * Moving forward is refused once the browsed month equals the current month, so no future
	 * month is requested. descMonth has no lower limit.
	 */
	private void ascMonth() {
		if ((curYear == year) && (curMonth == month))
			Util.toastInfo(this, getString(R.string.over_current_month));
		else{
			int[] result = Utils.getAscYearAndMonth(year, month);
			year = result[0];
			month = result[1];
			Utils.showDate((TextView) findViewById(R.id.month_txt), month, year);
			requestData();
		}
	}
	private void descMonth() {
		int[] result = Utils.getDescYearAndMonth(year, month);
		year = result[0];
		month = result[1];
		Utils.showDate((TextView) findViewById(R.id.month_txt), month,
				year);
		requestData();
	}

	/**
	 * Day string mapped to that day's data. It stays null until the first reply and is cleared by
	 * requestData.
	 */
	HashMap<String, FuelMileageAndFuelData> mHashMap = null;
	String[] mDate = null;

	/**
	 * Running lists of parsed pairs appended from every chunk and cleared by reset.
	 */
	private ArrayList<FuelMFSpeedTimePairData> mSpeedTiemPairList = new ArrayList<FuelMFSpeedTimePairData>();
	private ArrayList<MFSpeedFuelPairData> mSpeedFuelPairList = new ArrayList<MFSpeedFuelPairData>();
	private ArrayList<FuelMileageAndFuelData> mFuelDatas = new ArrayList<FuelMileageAndFuelData>();
	
	@Override
	public void OnReceivedMileageAndFuelMonth(TransferableData data) {
		// isDeal is set before the timeout check, so even a late reply is marked as handled.
		isDeal = true;
		if (isTimeOut)
			return;
		// Fixed KVPs hold the start date at index 0, end date at 1, total chunk count at 2 and
		// this chunk's number at 3.
		String fromTime = data.getFixedKVPs()[0].getValue("");
		String endTime = data.getFixedKVPs()[1].getValue("");
		int curChunk = data.getFixedKVPs()[3].getValue(0);
		int totalChunk = data.getFixedKVPs()[2].getValue(0);

		Log4Trace.d("fromTime:" + fromTime);
		Log4Trace.d("endTime:" + endTime);
		Log4Trace.d("curChunk:" + curChunk);
		Log4Trace.d("totalChunk:" + totalChunk);
		Log4Trace.d("data.getVariableKVPs().length:" + data.getVariableKVPs().length);
		// On the first of several chunks, the map is seeded with an empty entry for every day in
		// the range. After that, the curChunk < totalChunk branch below also runs for this same
		// chunk.
		if (curChunk == 1 && curChunk != totalChunk) {
			mHashMap = new HashMap<String, FuelMileageAndFuelData>();
			mDate = DateTools.getADays(fromTime, endTime);
			for (int i = 0; i < mDate.length; i++) {
				mHashMap.put(mDate[i], new FuelMileageAndFuelData());
			}
			putHashMap(data);
		}
		if (curChunk < totalChunk) {
			putHashMap(data);
		} else if (curChunk == totalChunk) {
			// A single-chunk reply arrives here with no map. Its entries are seeded with their
			// date, and an empty date range ends the handling here.
			if (mHashMap == null || mHashMap.size() == 0) {
				mHashMap = new HashMap<String, FuelMileageAndFuelData>();
				mDate = DateTools.getADays(fromTime, endTime);
				if (mDate.length <= 0) {
					return;
				}
				for (int i = 0; i < mDate.length; i++) {
					mHashMap.put(mDate[i], new FuelMileageAndFuelData(mDate[i], null, null, null));
				}
			}
			putHashMap(data);
			// Derives each day's figures. For example, a dbo mileage of 120.5 and raw fuel of 950,
			// with both factors 1, give mileage 120.5, fuel 9.5 and average fuel 9.5 / 1.205,
			// about 7.88, before Utils.formatDouble.
			Iterator<String> it = mHashMap.keySet().iterator();
			while (it.hasNext()) {
				String day = it.next();
				FuelMileageAndFuelData mileageAndFuelData = mHashMap.get(day);
				if (mileageAndFuelData != null) {
					// A day whose dbo is null, or whose calculation throws, is left out of the
					// totals, but it is still added to mFuelDatas below.
					try {
						double time = MileageFuelUtil.getCountTime(mileageAndFuelData);
						mileageAndFuelData.setTime((int)time);
						double mileage = mileageAndFuelData.getmDbo().getMileage() * mileageFactor;
						mileage = Utils.formatDouble(mileage);
						mileageAndFuelData.setMileage(""+mileage);
						// The raw fuel value is divided by 100 after correction.
						double fuel = Utils.formatDouble(mileageAndFuelData.getmDbo().getFuel() * fuelFactor / 100f);
						mileageAndFuelData.setFuel(""+fuel);
						// The average per 100 units of mileage is set only when both fuel and
						// mileage are positive, which avoids dividing by zero.
						if (fuel > 0 && mileage > 0) {
							double avFuel = Utils.formatDouble(fuel / (mileage / 100));
							mileageAndFuelData.setAvFuel(""+avFuel);
						}
						totalFuel = totalFuel + fuel;
						totalMileage = totalMileage + mileage;
						totalTime = totalTime + time;
					} catch (Exception e) {
						
					}
					mFuelDatas.add(mileageAndFuelData);
				}
			}
			update();
			hideProgressDialog();
			showInfo();
		} else {
			return;
		}
	}
	
	
	/**
	 * The info dialog appears only while the "fuel_type_showinfo" preference in "Register" is true
	 * (true by default) and has not yet been shown by this instance.
	 */
	private void showInfo(){
		SharedPreferences sharePreferences = getSharedPreferences(
				"Register", MODE_PRIVATE);
		boolean fuel_type_showinfo = sharePreferences.getBoolean("fuel_type_showinfo", true);
		if(fuel_type_showinfo && !is_showinfo){
			is_showinfo = true;
			fuel_dialog = new FuelDialog(this);
			fuel_dialog.showPopupWindow(content_layout);
		}
	}

	/**
	 * Merges one chunk's variable KVPs into mHashMap. Key 3 carries a grade table for the month.
	 * Other keys carry a date in sub-KVP 0 and a payload in sub-KVP 1: 0 is speed-fuel pairs, 1 is
	 * speed-time pairs, 2 is the dbo record.
	 */
	private void putHashMap(TransferableData data) {
		KeyValuePair tmpkvp;
		for (int i = 0; i < data.mVariableKVPs.length; i++) {
			tmpkvp = data.mVariableKVPs[i];
			int key = data.mVariableKVPs[i].getKey(0);
			Log.e("zjs", "343  putHashMap=key="+key+" data.mVariableKVPs[i]= "+data.mVariableKVPs[i].toString());
			if (key == 3) {
				// Grade layout: bytes 1 to 31 are the grades for days 1 to 31, byte 32 is the
				// two-digit year and byte 33 is the month. The array must therefore hold at least
				// 34 bytes, and byte 0 is not read.
				byte[] gradeBytes = tmpkvp.getValue(new byte[0]);
				short gradeYear = gradeBytes[32];
				short gradeMonth = gradeBytes[33];
				for (int j = 1; j < 32; j++) {
					// Builds the same day key as the map for day j, so the year is written as 20
					// followed by two digits.
					String date = String.format(Locale.getDefault(), "20%02d-%02d-%02d", gradeYear, gradeMonth, j);
					// A grade of -1 means there is no grade for that day.
					short curDayGrade = gradeBytes[j];
					// Dates without a seeded day slot are skipped.
					if (curDayGrade != -1 && mHashMap.get(date) != null) {
						mHashMap.get(date).setGrade(curDayGrade);
					}
				}
			} else {
				KeyValuePair kvp = data.mVariableKVPs[i].getSubKVP(0);
				String dataDate = kvp.getValue("");
				// A date missing from the map stops the whole method, so later entries in this
				// chunk are not read either.
				if (mHashMap == null || mHashMap.get(dataDate) == null)
					return;
				// Stamps the date on the entry even for keys that none of the cases below handle.
				mHashMap.get(dataDate).setmDate(dataDate);
				byte[] bytes = data.mVariableKVPs[i].getSubKVP(1).getValue(new byte[0]);
				switch (key) {
					case 0:
						// 速度油耗
						ArrayList<MFSpeedFuelPairData> MFsfDataList = parseSpeedFuelPair(bytes);
						mSpeedFuelPairList.addAll(MFsfDataList);
						mHashMap.get(dataDate).setmSFlist(MFsfDataList);
						
						break;
					case 1:
						// 速度耗时
						ArrayList<FuelMFSpeedTimePairData> MFstDataList = parseSpeedTimePairReceive(bytes);
						mSpeedTiemPairList.addAll(MFstDataList);
						mHashMap.get(dataDate).setmSTlist(MFstDataList);
						break;
					case 2:
						// dbo
						FuelMFdboData dboData = parseDBHPair(bytes);
						mHashMap.get(dataDate).setmDbo(dboData);
						break;
				}
			}
		}
	}

	/**
	 * Reads 8-byte records, each made of four big-endian shorts: speed, max, mid and min. A null
	 * or empty array, or one whose length is not a multiple of 8, gives an empty list.
	 */
	private ArrayList<MFSpeedFuelPairData> parseSpeedFuelPair(byte[] data) {
		ArrayList<MFSpeedFuelPairData> sfDataList = new ArrayList<MFSpeedFuelPairData>();
		if (data == null || data.length <= 0 || data.length % 8 != 0){
			return sfDataList;
		}
		for (int i = 0; i < data.length; i += 8) {
			short speed = byteArrayToShort(new byte[] { data[i], data[i + 1] });
			short max = byteArrayToShort(new byte[] { data[i + 2], data[i + 3] });
			short mid = byteArrayToShort(new byte[] { data[i + 4], data[i + 5] });
			short min = byteArrayToShort(new byte[] { data[i + 6], data[i + 7] });
			MFSpeedFuelPairData sfData = new MFSpeedFuelPairData();
			sfData.setSpeed(speed);
			sfData.setMax(max);
			sfData.setMid(mid);
			sfData.setMin(min);
			sfDataList.add(sfData);
		}
		return sfDataList;
	}

	/**
	 * Big-endian conversion. For {0x01, 0x02} it gives 258, a single byte gives its unsigned
	 * value, and an empty array gives 0. A high byte of 0x80 or more makes the result negative.
	 */
	private short byteArrayToShort(byte[] bytes) {
		short s = 0;
		if (bytes.length == 1) {
			short s0 = (short) (bytes[0] & 0xff);
			s0 <<= 0;
			s |= s0;
		} else if (bytes.length >= 2) {
			short s0 = (short) (bytes[0] & 0xff);
			short s1 = (short) (bytes[1] & 0xff);
			s0 <<= 8;
			s1 <<= 0;
			s = (short) (s0 | s1);
		}
		return s;
	}

	/**
	 * Arrays longer than 16 bytes give null, which the per-day loop later skips through its catch.
	 * Otherwise at least 10 bytes are needed: bytes 0-1 hold the whole mileage, 2-3 the fuel, and
	 * 4 to 9 six one-byte counts, each padded with a leading zero byte.
	 */
	private FuelMFdboData parseDBHPair(byte[] data) {
		FuelMFdboData dboData = null;
		if (data.length > 16) {
			return dboData;
		} else {
			double mileage = 0;
			int intmileage = Utils.byteArrayToShort(new byte[] { data[0], data[1] });
			mileage = intmileage;
			short fuel = Utils.byteArrayToShort(new byte[] { data[2], data[3] });
			short acc = Utils.byteArrayToShort(new byte[] { 0, data[4] });
			short dec = Utils.byteArrayToShort(new byte[] { 0, data[5] });
			short change = Utils.byteArrayToShort(new byte[] { 0, data[6] });
			short hight = Utils.byteArrayToShort(new byte[] { 0, data[7] });
			short match = Utils.byteArrayToShort(new byte[] { 0, data[8] });
			short overspeed = Utils.byteArrayToShort(new byte[] { 0, data[9] });
			// The thousandths, when present, are added to the whole part read above.
			if (data.length >= 12){
				// Bytes 10-11 are read as thousandths. For example, 45 is formatted as "045" and
				// parsed as 0.045. A value that Float cannot parse is caught, and the mileage then
				// stays whole.
				short dm = Utils.byteArrayToShort(new byte[] { data[10], data[11] });
				try{
					String num = "0." + String.format("%1$03d", dm);
					float mileagef = Float.valueOf(num);
					mileage = intmileage + mileagef;
				} catch (Exception pe){
					pe.printStackTrace();
				}
			}
			dboData = new FuelMFdboData();
			dboData.setMileage(mileage);
			dboData.setFuel(fuel);
			dboData.setAcc(acc);
			dboData.setDec(dec);
			dboData.setChange(change);
			dboData.setHight(hight);
			dboData.setMatch(match);
			dboData.setOverspeed(overspeed);
		}
		return dboData;
	}

	/**
	 * Reads 5-byte records: one byte of speed, padded with a zero high byte, followed by four
	 * bytes of time. A null or empty array, or one whose length is not a multiple of 5, gives an
	 * empty list.
	 */
	private ArrayList<FuelMFSpeedTimePairData> parseSpeedTimePairReceive(byte[] data) {
		ArrayList<FuelMFSpeedTimePairData> stDataList = new ArrayList<FuelMFSpeedTimePairData>();
		if (data == null || data.length <= 0 || data.length % 5 != 0){
			return stDataList;
		}
		for (int i = 0; i < data.length; i += 5) {
			short speed = Utils.byteArrayToShort(new byte[] { 0, data[i] });
			int time = Utils.byteArrayToInt(new byte[] { data[i + 1], data[i + 2], data[i + 3], data[i + 4] });
			FuelMFSpeedTimePairData stData = new FuelMFSpeedTimePairData();
			stData.setSpeed(speed);
			// Integer division by 60, so a time of 150 is stored as 2.
			stData.setTime(time / 60);
			stDataList.add(stData);
		}
		return stDataList;
	}


	@Override
	public void OnReceivedMileageAndFuelMonthPer(int progressValue) {
	}

	/**
	 * Shows the no-data layout and stops when all three totals are zero. For example, mileage 300
	 * over a totalTime of 240 gives 4 hours and an average speed of 75. Fuel 24 over that mileage
	 * gives 24 / 3 = 8 per 100.
	 */
	public void update() {
		if (totalMileage > 0 || totalTime > 0 || totalFuel > 0) {
			content_layout.setVisibility(View.VISIBLE);
			fuel_noData.setVisibility(View.GONE);
		} else {
			content_layout.setVisibility(View.GONE);
			fuel_noData.setVisibility(View.VISIBLE);
			return;
		}
		double hours = Utils.formatDouble(totalTime / 60);
		int avg_speed = 0; // Speed
		double fuelAVG = 0;
		
		// Averages stay 0 when the mileage or the rounded hours is zero, so nothing is divided by
		// zero.
		if (totalMileage != 0 && hours != 0) {
			avg_speed = new BigDecimal(totalMileage / hours).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			double mileage = (totalMileage / 100);
			fuelAVG = totalFuel / mileage;
			fuelAVG = Utils.formatDouble(fuelAVG);
		}
		fuelTotal.update(fuelAVG, Utils.formatDouble(totalMileage), avg_speed, Utils.formatDouble(totalFuel));
		fuelTotal.showFuelConsumptionChart(mFuelDatas);
		updateday(mHashMap, this.year,this.month);
	}

	/**
	 * Clears the accumulated lists, zeroes the totals view and its chart, and empties every day
	 * view already created.
	 */
	public void reset() {
		mFuelDatas.clear();
		/** 速度油耗 */
		mSpeedFuelPairList.clear();
		/** 速度耗时 */
		mSpeedTiemPairList.clear();
		fuelTotal.update(0, 0, 0, 0);
		fuelTotal.resetChart();
		resetday();
	}
	DatePickerPopWindow2 datePicker;

	/**
	 * Only one picker exists at a time, because any earlier one is dismissed first. Only the year
	 * and month can be chosen.
	 */
	private void showDateTimePicker() {
		if (datePicker != null) {
			datePicker.dismiss();
		}
		datePicker = new DatePickerPopWindow2(this);
		datePicker.showAtLocation((View) findViewById(R.id.fuel_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
				0);
		datePicker.hideDay();
		datePicker.setCancle(new OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.dismiss();
			}
		});
		datePicker.setSelect(new OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.dismiss();
				// A month later than the current month is refused with a toast, just as in
				// ascMonth.
				if (datePicker.getYear() > curYear
						|| (datePicker.getYear() == curYear && datePicker.getMonth() > curMonth)) {
						Util.toastInfo(FuelActivity.this, getString(R.string.over_current_month));
				} else {
					year = datePicker.getYear();
					month = datePicker.getMonth();
					Utils.showDate((TextView) findViewById(R.id.month_txt),
							month, year);
					requestData();
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fuel_dialog != null)
			fuel_dialog.dismiss();
		if (datePicker != null)
			datePicker.dismiss();
		fuel_dialog =null;
	}
	/**
	 * US units use different labels for the first three views. Views are added in the order pjyh,
	 * sc, hyl, lc, jspf, and pjyh starts selected.
	 */
	protected void initNavLayout() {
		Resources resources = context.getResources();
		
		fuelDayNavLayout.setListener(navOnClickListener);
		FuelDayNavView navView01 = null,navView02 = null,navView03 = null;
		if(SApplication.getInstance().getUnit().equals(Unit.US)){
			navView01 = new FuelDayNavView(this,
					resources.getString(R.string.us_pjyh_str), FuelDayNavLayout.FuelDayType.pjyh, "oil_detail",R.drawable.oil_detail);
			navView02 =  new FuelDayNavView(this, resources.getString(R.string.us_hyl_str), 
					FuelDayNavLayout.FuelDayType.hyl, "oil_detail",R.drawable.oil_detail);
			navView03 =  new FuelDayNavView(this, resources.getString(R.string.us_lc_str), 
					FuelDayNavLayout.FuelDayType.lc, "distance_detail",R.drawable.distance_detail);
		}else{
				navView01 = new FuelDayNavView(this,
						resources.getString(R.string.pjyh_str), FuelDayNavLayout.FuelDayType.pjyh, "oil_detail",R.drawable.oil_detail);
				navView02 =  new FuelDayNavView(this, resources.getString(R.string.hyl_str), 
						FuelDayNavLayout.FuelDayType.hyl, "oil_detail",R.drawable.oil_detail);
				navView03 =  new FuelDayNavView(this, resources.getString(R.string.lc_str), 
						FuelDayNavLayout.FuelDayType.lc, "distance_detail",R.drawable.distance_detail);
		}
		FuelDayNavView navView04 =  new FuelDayNavView(context, resources.getString(R.string.sc_str), 
				FuelDayNavLayout.FuelDayType.sc, "time_fuel_detail",R.drawable.time_fuel_detail);

		FuelDayNavView navView05 =  new FuelDayNavView(context, resources.getString(R.string.jspf_str), 
				FuelDayNavLayout.FuelDayType.jspf, "score_detail",R.drawable.score_detail);

		fuelDayNavLayout.addNavView(navView01);
		fuelDayNavLayout.addNavView(navView04);
		fuelDayNavLayout.addNavView(navView02);
		fuelDayNavLayout.addNavView(navView03);
		fuelDayNavLayout.addNavView(navView05);
		fuelDayNavLayout.selectedNavView(navView01);
	}

	private View.OnClickListener navOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FuelDayNavView navView = (FuelDayNavView) v;
			fuelDayNavLayout.selectedNavView(navView);

			// Each click builds a new detail view bound to detialListView and passes the browsed
			// year and month, as updateday does.
			switch (navView.getFuelDayType()) {
				case pjyh:
					// Recording the tab lets updateday rebuild the same view when the next month's
					// data arrives.
					current_dayView = 1;
					fuelPJYH = new FuelDetialPJYH(FuelActivity.this, detialListView);
					fuelPJYH.update(mHashMap, year, month);
					break;

				case hyl:
					current_dayView = 2;
					fuelHYL = new FuelDetialHYL(FuelActivity.this,
							detialListView);
					fuelHYL.update(mHashMap, year, month);
					break;

				case sc:
					current_dayView = 3;
					fuelJSSC = new FuelDetialJSSC(
							FuelActivity.this, detialListView);
					fuelJSSC.update(mHashMap, year, month);
					break;

				// 里程
				case lc:
					current_dayView = 4;
					fuelLC = new FuelDetialLC(FuelActivity.this,
							detialListView);
					fuelLC.update(mHashMap, year, month);
					break;
				// 驾驶评分
				case jspf:
					current_dayView = 5;
					fuelJSPF = new FuelDetialJSPF(FuelActivity.this, detialListView);
					fuelJSPF.update(mHashMap, year, month);
					break;
				
				default:
					break;
			}
		}
	};
	/**
	 * The parameters hide the fields of the same names. update passes in the fields themselves.
	 */
	public void updateday(HashMap<String, FuelMileageAndFuelData> mHashMap,int year,int month){
		switch (current_dayView) {
		case 1:
			fuelPJYH = new FuelDetialPJYH(FuelActivity.this, detialListView);
			fuelPJYH.update(mHashMap, year, month);
			break;

		case 2:
			fuelHYL = new FuelDetialHYL(FuelActivity.this,
					detialListView);
			fuelHYL.update(mHashMap, year, month);
			break;
		case 3:
			fuelJSSC = new FuelDetialJSSC(
					FuelActivity.this, detialListView);
			fuelJSSC.update(mHashMap, year, month);
			break;

		case 4:
			fuelLC = new FuelDetialLC(FuelActivity.this,
					detialListView);
			fuelLC.update(mHashMap, year, month);
			break;

		case 5:
			fuelJSPF = new FuelDetialJSPF(FuelActivity.this, detialListView);
			fuelJSPF.update(mHashMap, year, month);
			break;
		
		default:
			break;
		}
	}
	/**
	 * Only views already created are emptied, each by passing a null map with year and month 0.
	 */
	public void resetday(){
		if (fuelHYL != null)
			fuelHYL.update(null, 0, 0);
		if (fuelJSPF != null)
			fuelJSPF.update(null, 0, 0);
		if (fuelJSSC != null)
			fuelJSSC.update(null, 0, 0);
		if (fuelLC != null)
			fuelLC.update(null, 0, 0);
		if (fuelPJYH != null)
			fuelPJYH.update(null, 0, 0);
	}
}
