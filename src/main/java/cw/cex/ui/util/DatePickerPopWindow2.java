/*
 * Shows a pop-up date picker with year, month and day wheels inside a full-screen-width window
 * wrapped in a ViewFlipper. Either constructor builds the same view and seeds the wheels from a
 * "year-month-day" string. After that, every wheel change runs updateDays, which rebuilds the day
 * wheel for the chosen month and stores the picked date in years, month, days and ymd. Callers
 * attach their own listeners to the confirm and cancel buttons and read the result through the
 * getters. hideDay and showDay only toggle the day wheel and the header text.
 */
package cw.cex.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelberix.cex.telenor.R;
import com.example.widget.NumericWheelAdapter;
import com.example.widget.OnWheelChangedListener;
import com.example.widget.WheelView;

import java.util.Calendar;

public class DatePickerPopWindow2 extends PopupWindow {
	private View mPopView; // 顶级view
	private Context mContext;
	/**
	 * Wheel indices used when the seed string has no "-". Index 80 on the year wheel, which starts
	 * 100 years back, is the current year minus 20; month 5 is June; day 14 is the 15th.
	 */
	private int mCurYear = 80;
	private int mCurMonth = 5;
	private int mCurDay = 14;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	private Button btn_submit;
	private Button btn_cancel;
	private String[] dateType;
	private TextView mTvData;
	/**
	 * Last date picked, as calendar year, 1-based month and 1-based day; only updateDays writes
	 * them.
	 */
	private int years, month, days;
	private DateNumericAdapter monthAdapter;
	private DateNumericAdapter yearAdapter;
	private DateNumericAdapter dayAdapter;
	private ViewFlipper viewfipper;
	private String ymd;

	public DatePickerPopWindow2(Context mContext) {
		super(mContext);
		this.mContext = mContext;
		ymd = TimeTool.format(TimeTool.format);
		//设置视图
		mPopView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.datepicker_window2, null);

		viewfipper = new ViewFlipper(mContext);
		viewfipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		DisplayMetrics dm = new DisplayMetrics();
		dm = mContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;// 获取屏幕分辩率宽
		int higth = dm.heightPixels;// 获取屏幕分辩率高度

		mTvData = (TextView) mPopView.findViewById(R.id.datapick_tv_data);
		wv_year = (WheelView) mPopView.findViewById(R.id.year);
		wv_month = (WheelView) mPopView.findViewById(R.id.month);
		wv_day = (WheelView) mPopView.findViewById(R.id.day);
		btn_submit = (Button) mPopView.findViewById(R.id.btn_datetime_sure);
		btn_cancel = (Button) mPopView.findViewById(R.id.btn_datetime_cancel);

		//日期设定
		Calendar calendar = Calendar.getInstance();

		//设置监听
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(wv_year, wv_month, wv_day);
			}

		};

		int curYear = calendar.get(Calendar.YEAR);
		if (ymd != null && ymd.contains("-")) {
			String[] times = ymd.split("-");
			// Turns the year into an index on the year wheel that starts 100 years back: with the
			// current year 2024 and 1990 parsed, 100 - 34 = 66, and 2024 - 100 + 66 = 1990. Month
			// and day become 0-based indices. Each of the first three parts must parse as an
			// integer.
			mCurYear = 100 - (curYear - Integer.parseInt(times[0]));
			mCurMonth = Integer.parseInt(times[1]) - 1;
			mCurDay = Integer.parseInt(times[2]) - 1;

		}

		dateType = mContext.getResources().getStringArray(R.array.date);

		// month
		monthAdapter = new DateNumericAdapter(mContext, 1, 12, 5);
		monthAdapter.setTextType(dateType[1]);
		wv_month.setViewAdapter(monthAdapter);
		// Index 0 shows January, because DateNumericAdapter gives English names to a 1 to 12
		// range.
		wv_month.setCurrentItem(mCurMonth);
		wv_month.addChangingListener(listener);

		// year
		yearAdapter = new DateNumericAdapter(mContext, curYear - 100, curYear + 100, 80);
		yearAdapter.setTextType(dateType[0]);
		wv_year.setViewAdapter(yearAdapter);
		// The year wheel spans the current year plus or minus 100, which is 201 entries, so a seed
		// year more than 100 years away falls outside it.
		wv_year.setCurrentItem(mCurYear);
		wv_year.addChangingListener(listener);

		// day
		updateDays(wv_year, wv_month, wv_day);
		// The first updateDays call has already sized the day wheel to the seeded month, so this
		// index lands inside it. The second call then records the seeded day into ymd and the
		// result fields.
		wv_day.setCurrentItem(mCurDay);
		updateDays(wv_year, wv_month, wv_day);

		// The day listener is added last, so the setup calls above don't go through it. Once it is
		// added, picking a day also reruns updateDays and refreshes the stored result.
		wv_day.addChangingListener(listener);

		viewfipper.addView(mPopView);
		// 1000 * 60 * 100 is 6,000,000 ms, so flips are 100 minutes apart; flipping starts in
		// showAtLocation.
		viewfipper.setFlipInterval(1000 * 60 * 100);

		this.setContentView(viewfipper);
		// 设置弹出窗体的宽
		this.setWidth(width);
		// 设置弹出窗体的高
		this.setHeight(higth / 3 + higth / 8);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		//设置背景
		ColorDrawable dw = new ColorDrawable(mContext.getResources().getColor(R.color.gray));
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// Alpha 220 of 255 leaves the gray background slightly see-through. The height set above
		// is a third plus an eighth of the screen, e.g. 640 + 240 = 880 px on a 1920 px tall
		// screen.
		this.getBackground().setAlpha(220);
		this.update();
	}

	/**
	 * Same setup as the one-argument constructor; only the seed string differs, built by TimeTool
	 * from the given times and parsed by the same year-month-day rule.
	 */
	public DatePickerPopWindow2(Context mContext, int[] times) {
		super(mContext);
		this.mContext = mContext;
		ymd = TimeTool.format(TimeTool.format, times);
		//设置视图
		mPopView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.datepicker_window2, null);

		viewfipper = new ViewFlipper(mContext);
		viewfipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		DisplayMetrics dm = new DisplayMetrics();
		dm = mContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;// 获取屏幕分辩率宽
		int higth = dm.heightPixels;// 获取屏幕分辩率高度

		mTvData = (TextView) mPopView.findViewById(R.id.datapick_tv_data);
		wv_year = (WheelView) mPopView.findViewById(R.id.year);
		wv_month = (WheelView) mPopView.findViewById(R.id.month);
		wv_day = (WheelView) mPopView.findViewById(R.id.day);
		btn_submit = (Button) mPopView.findViewById(R.id.btn_datetime_sure);
		btn_cancel = (Button) mPopView.findViewById(R.id.btn_datetime_cancel);

		//日期设定
		Calendar calendar = Calendar.getInstance();

		//设置监听
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(wv_year, wv_month, wv_day);
			}

		};

		int curYear = calendar.get(Calendar.YEAR);
		if (ymd != null && ymd.contains("-")) {
			String[] newtimes = ymd.split("-");
			mCurYear = 100 - (curYear - Integer.parseInt(newtimes[0]));
			mCurMonth = Integer.parseInt(newtimes[1]) - 1;
			mCurDay = Integer.parseInt(newtimes[2]) - 1;

		}
		dateType = mContext.getResources().getStringArray(R.array.date);

		// month
		monthAdapter = new DateNumericAdapter(mContext, 1, 12, 5);
		monthAdapter.setTextType(dateType[1]);
		wv_month.setViewAdapter(monthAdapter);
		wv_month.setCurrentItem(mCurMonth);
		wv_month.addChangingListener(listener);

		// year
		yearAdapter = new DateNumericAdapter(mContext, curYear - 100, curYear + 100, 80);
		yearAdapter.setTextType(dateType[0]);
		wv_year.setViewAdapter(yearAdapter);
		wv_year.setCurrentItem(mCurYear);
		wv_year.addChangingListener(listener);

		// day
		updateDays(wv_year, wv_month, wv_day);
		wv_day.setCurrentItem(mCurDay);
		updateDays(wv_year, wv_month, wv_day);

		wv_day.addChangingListener(listener);

		viewfipper.addView(mPopView);
		viewfipper.setFlipInterval(1000 * 60 * 100);

		this.setContentView(viewfipper);
		// 设置弹出窗体的宽
		this.setWidth(width);
		// 设置弹出窗体的高
		this.setHeight(higth / 3 + higth / 8);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		//设置背景
		ColorDrawable dw = new ColorDrawable(mContext.getResources().getColor(R.color.gray));
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		this.getBackground().setAlpha(220);
		this.update();
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// Flipping is started only here, so showing the window through another PopupWindow method
		// does not start it.
		viewfipper.startFlipping();
	}

	/**
	 * Numeric wheel adapter with text size 21, black text and a sans-serif typeface. It reads the
	 * outer class's mContext, so it must be built after the constructor has set that field.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		String[] mouth = { "January", "February", "March", "April", "May", "June", "July", "August", "September",
				"October", "November", "December" };
		boolean isMouth = false;

		public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
			super(context, minValue, maxValue);

			setTextSize(21);
			setTextColor(mContext.getResources().getColor(R.color.black));

			// Only a 1 to 12 range counts as months. The day adapter never matches because a month
			// has at least 28 days, and the year range starts far above 1.
			if (1 == minValue && 12 == maxValue) {// 月份
				isMouth = true;
			}
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			//设置字体
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public CharSequence getItemText(int index) {
			// For months the 0-based index picks the name directly, so index 5 shows June.
			return isMouth ? mouth[index] : super.getItemText(index);
		}

	}

	// 更新日期
	private void updateDays(WheelView year, WheelView month, WheelView day) {
		// Starts from today's date, then sets the day to 1 and replaces the year and month with
		// the wheel selections.
		Calendar calendar = Calendar.getInstance();
		// 先置为1号, 避免切换到较短月份时日期溢出到下个月
		calendar.set(Calendar.DATE, 1);
		// The calendar year becomes now - 100 + index, which is the shown year (index 66 gives
		// 1990); the day count below is taken for that year.
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 100 + year.getCurrentItem());
		calendar.set(Calendar.MONTH, month.getCurrentItem());

		// Days in the chosen month, counting leap years: February 2000 gives 29, February 1900
		// gives 28.
		int maxnum = calendar.getActualMaximum(Calendar.DATE);
		dayAdapter = new DateNumericAdapter(mContext, 1, maxnum, calendar.get(Calendar.DATE) - 1);
		dayAdapter.setTextType(dateType[2]);
		// A new adapter is set on each call, so the day wheel always lists exactly 1 to maxnum.
		day.setViewAdapter(dayAdapter);
		// Keeps the picked day when the new month still has it, else clamps to the last day: day
		// 31 moving to April gives min(30, 31) = 30, which is index 29.
		int curDay = Math.min(maxnum, day.getCurrentItem() + 1);
		day.setCurrentItem(curDay - 1, true);
		int currYear = calendar.get(Calendar.YEAR);

		// ymd has no zero padding, e.g. 1990-6-5. It replaces the seed string during construction,
		// so getYMD always returns this form.
		ymd = new StringBuilder(String.valueOf(currYear)).append("-").append(month.getCurrentItem() + 1).append("-")
				.append(day.getCurrentItem() + 1).toString();

		years = currYear;
		this.month = month.getCurrentItem() + 1;
		days = day.getCurrentItem() + 1;
	}

	//取消按钮
	public void setCancle(View.OnClickListener ls) {
		// No other click handling is attached to the buttons here, so closing the window is up to
		// the given listener.
		btn_cancel.setOnClickListener(ls);
	}

	//确定按钮
	public void setSelect(View.OnClickListener ls) {
		btn_submit.setOnClickListener(ls);
	}

	//隐藏日期
	public void hideDay() {
		mTvData.setText("Select Month");
		// The day wheel is hidden but updateDays still runs, so getDays keeps returning the last
		// day value.
		wv_day.setVisibility(View.GONE);
	}

	//显示日期
	public void showDay() {
		mTvData.setText("Select Date");
		wv_day.setVisibility(View.VISIBLE);
	}

	/**
	 * The getters return the wheels as of the last updateDays call. The constructor already makes
	 * that call, so the values are set before the window is shown.
	 */
	public int getYear() {
		return years;
	}

	public int getMonth() {
		return month;
	}

	public int getDays() {
		return days;
	}

	public String getYMD() {
		return ymd;
	}
}
