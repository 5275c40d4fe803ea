/*
 * Shows one day's trip records and that day's driving score for the selected date. The date comes
 * from the launching Intent or today, and it can be stepped a day at a time or picked in a popup.
 * Each date change calls requestData, which asks the connection director for that local day's
 * trips, with this activity as the receiver. The reply arrives in chunks through
 * onReceivedTripRecord. Each chunk is parsed by getDriveRecordInfos into the shared
 * driveRecordInfos accumulator. On the last chunk, updateRecord converts coordinates, sorts the
 * trips, shows the score, and fills start and end addresses by reverse geocoding.
 */
package com.renvarel.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.telenor.R;
import com.renvarel.adapter.DriveRecordsAdapter;
import com.renvarel.listener.DriveRecordsListener;
import com.renvarel.model.DriveRecord;
import com.renvarel.model.DriveRecordInfos;
import com.renvarel.util.Log4Trace;
import com.renvarel.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.receiver.ITripRecordReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.TransferableData;
import cw.cex.ui.util.Coordinate;
import cw.cex.ui.util.DatePickerPopWindow2;
import cw.cex.ui.util.TimeTool;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 驾驶记录
 * 
 */
public class DriveRecordsActivity extends BaseActivity implements
		ITripRecordReceiver, DriveRecordsListener {

	/**
	 * The score layout and list are shown together when there is data, and the tip view is shown
	 * when there is none; resetResult and updateRecord swap between the two states.
	 */
	protected ListView recordListView;
	protected TextView scoreView;
	protected RelativeLayout scoreLayout;
	protected RelativeLayout tipView;

	/**
	 * These hold the currently selected date, with the month counted from 1. setCurDateStr
	 * overwrites the defaults in initView before the first request.
	 */
	protected int year = 2014;
	protected int month = 8;
	protected int day = 9;
	/**
	 * Holds the selected date as "yyyy-MM-dd", rebuilt on every requestData call.
	 */
	protected String ymd;

	protected List<DriveRecord> driveRecords;
	private ProgressBar progressBar;
	/**
	 * Points to the record currently being filled while sub-pairs are parsed. As a field it
	 * survives between chunks, so a chunk can keep filling the record opened in the previous one.
	 */
	protected DriveRecord driveRecordInfo;
	/**
	 * Collects records and the grade across all chunks of one reply. It is replaced by
	 * resetResult, which runs when the first chunk arrives or when a reply is empty or timed out.
	 */
	protected DriveRecordInfos driveRecordInfos;
	protected DriveRecordsAdapter driveRecordsAdapter;
	/**
	 * These hold the latest date the user may step to with the next-day button; setCurDateStr sets
	 * them.
	 */
	protected int curYear;
	protected int curMonth;
	protected int curDay;

	protected String yearStr;
	protected String monthStr;
	protected String dayStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renvarel_drive_records_layout);
		setTitle(getStr(R.string.drive_records_title2));
		initView();
		requestData();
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
	 * 请求数据
	 */
	private void requestData() {
		if (month < 10) {
			ymd = year + "-" + "0" + month;
		} else {
			ymd = year + "-" + month;
		}

		if (day < 10) {
			ymd = ymd + "-" + "0" + day;
		} else {
			ymd = ymd + "-" + day;
		}
		IProtocolHelper iProtocolHelper = (IProtocolHelper) CEXContext
				.getConnectionDirector();

		String fromTime = Utils.localTimeToUtc(ymd + " 00:00:00");
		String toTime = Utils.localTimeToUtc(ymd + " 23:59:59");
		iProtocolHelper.requestTripRecords(fromTime, toTime, this);
		resetTimeOutStatus();
		showProcessDialog();
		checkNetTimeOut();
	}

	@Override
	protected void initView() {
		super.initView();
		disPlayRight();
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		scoreView = (TextView) findViewById(R.id.score);
		scoreLayout = (RelativeLayout) findViewById(R.id.score_layout);
		tipView = (RelativeLayout) findViewById(R.id.tip);
		recordListView = (ListView) findViewById(R.id.recordList);
		driveRecords = new ArrayList<DriveRecord>();
		driveRecordsAdapter = new DriveRecordsAdapter(this, driveRecords, this);
		recordListView.setAdapter(driveRecordsAdapter);
		// Sets the date fields and the day label before any request is made.
		setCurDateStr();
		findViewById(R.id.asc_day).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ascDay();
			}
		});
		findViewById(R.id.desc_day).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				descDay();
			}
		});
		findViewById(R.id.day_txt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateTimePicker();
			}
		});
	}

	/**
	 * 后一天
	 */
	private void ascDay() {
		// Stops stepping forward once the selected date equals the cap date; any other date
		// advances by one day.
		if (year == curYear && month == curMonth && day == curDay) {
			// 超过当前时间

			Toast.makeText(this, getStr(R.string.over_current_time),
					Toast.LENGTH_SHORT).show();

		} else {
			// Utils.getAscDay returns the next day as {year, month, day}; the label is redrawn and
			// new data requested.
			int[] result = Utils.getAscDay(year, month, day);
			year = result[0];
			month = result[1];
			day = result[2];
			setDayText();
			requestData();
		}

	}

	/**
	 * 前一天
	 */
	private void descDay() {
		// Stepping back has no lower bound; every press moves one day earlier and requests again.
		int[] result = Utils.getDescDay(year, month, day);
		year = result[0];
		month = result[1];
		day = result[2];
		setDayText();
		requestData();

	}

	private void setDayText() {
		TextView timeText = (TextView) findViewById(R.id.day_txt);
		Utils.showDate(timeText, day, month, year);
	}

	String year_month_day_Str;

	@Override
	public void onReceivedTripRecord(TransferableData data) {
		isDeal = true;
		// A reply that arrives after the timeout is not parsed; only the empty state is shown.
		if (isTimeOut) {
			resetResult();
		} else {
			Log4Trace.d(ymd + "=>data.getVariableKVPs().length:"
					+ data.getVariableKVPs().length);
			Log4Trace.d(ymd + "=>data.getFixedKVPs().length:"
					+ data.getFixedKVPs().length);
			// An empty variable list clears the display, but the chunk numbers are still read
			// below.
			if (data.getVariableKVPs().length == 0) {
				resetResult();
			}

			try {
				KeyValuePair[] fixedKeyValuePairs = data.getFixedKVPs();
				int curChunk = fixedKeyValuePairs[3].getValue(0);
				int totalChunk = fixedKeyValuePairs[2].getValue(0);
				if (curChunk == 1) {
					resetResult();
				}
				if (curChunk < totalChunk) {
					// 当前不是最后一帧
					getDriveRecordInfos(data);
				} else if (curChunk == totalChunk) {
					// 当前是最后一帧
					getDriveRecordInfos(data);
					if (driveRecordInfos.driveRecords.size() > 0) {
						updateRecord();
					} else {
						resetResult();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				hideProgressDialog();
			}
		}
	}

	protected void updateRecord() {
		if (null != driveRecordInfos) {
			// 更新地图坐标
			for (DriveRecord driveRecord : driveRecordInfos.driveRecords) {
				// Rewrites each record's coordinates in place, so the geocoding and address
				// matching below both work on the converted values.
				double[] bd = Coordinate.wgtochina(driveRecord.fromLongitude,
						driveRecord.fromLatitude);
				driveRecord.fromLongitude = bd[0];
				driveRecord.fromLatitude = bd[1];

				double[] tbd = Coordinate
						.wgtochina(driveRecord.toLongitude, driveRecord.toLatitude);
				driveRecord.toLongitude = tbd[0];
				driveRecord.toLatitude = tbd[1];
			}
			// 按时间升序排列
			Collections.sort(driveRecordInfos.driveRecords,
					new Comparator<DriveRecord>() {
						@Override
						public int compare(DriveRecord lDriveRecord,
								DriveRecord rDriveRecord) {
							return Long.compare(Utils.getTimeStamp(lDriveRecord.startTime),
									Utils.getTimeStamp(rDriveRecord.startTime));
						}
					});
			tipView.setVisibility(View.INVISIBLE);
			scoreLayout.setVisibility(View.VISIBLE);
			recordListView.setVisibility(View.VISIBLE);
			// A negative grade is shown as "_ _" with an empty progress bar; otherwise the bar is
			// set to the grade value.
			if (driveRecordInfos.grade < 0) {
				scoreView.setText("_ _");
				progressBar.setProgress(0);
			} else {
				scoreView.setText(" " + driveRecordInfos.grade);
				progressBar.setProgress(0 + driveRecordInfos.grade);
			}
			// The list is shown right away with the sorted records; the address lookups below
			// update it again as they fill in addresses.
			driveRecordsAdapter.update(driveRecordInfos.driveRecords);

			// Looks up up to 5 addresses for each record's start point with the synchronous
			// Geocoder call. It then does the same for the end point with a second Geocoder.
			Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
			for (DriveRecord driveRecord : driveRecordInfos.driveRecords) {

				LatLng latLng = new LatLng(driveRecord.fromLatitude,
						driveRecord.fromLongitude);
				List<Address> places = null;
				try {
					places = geoCoder.getFromLocation(
							driveRecord.fromLatitude, driveRecord.fromLongitude,
							5);

				} catch (IOException e) {
					e.printStackTrace();
				}

				// A result is applied to every record whose start coordinates match this record's
				// after formatMapDouble, so trips that share a start point get the same address.
				// Records whose start latitude or longitude is exactly 360, or whose start is
				// exactly 0,0, get "Unknown address" instead.
				if (null != places && places.size() > 0) {
					for (DriveRecord tempDriveRecord : driveRecordInfos.driveRecords) {
						if ((tempDriveRecord.fromLatitude == 360.0 || tempDriveRecord.fromLongitude == 360.0)
								|| (tempDriveRecord.fromLatitude == 0.0 && tempDriveRecord.fromLongitude == 0.0)) {
							// 如果是360或0，位置说明
							tempDriveRecord.formAddress = "Unknown address";
						} else {
							if (Utils.formatMapDouble(tempDriveRecord.fromLatitude) == Utils
									.formatMapDouble(latLng.latitude)
									&& Utils.formatMapDouble(tempDriveRecord.fromLongitude) == Utils
											.formatMapDouble(latLng.longitude)) {
								Address address = places.get(0);
								String adr = "";
								if (!TextUtils.isEmpty(places.get(0)
										.getAddressLine(2))) {
									adr = places.get(0).getAddressLine(1)
											+ places.get(0).getAddressLine(2);
								} else {

									adr = places.get(0).getFeatureName();
								}
								if (adr == null) {
									adr = places.get(0).getAdminArea();
								}
								if (adr == null) {
									adr = "Unknown address";
								}

								tempDriveRecord.formAddress = adr;
							}
						}
						driveRecordsAdapter.update(driveRecordInfos.driveRecords);

					}

				} else {
					// When there are no results, or the lookup threw an IOException, only this
					// record's start address is set to "Unknown address".
					driveRecord.formAddress = "Unknown address";
				}
				Geocoder geoCoder2 = new Geocoder(this, Locale.getDefault());
				LatLng toLatLng = new LatLng(driveRecord.toLatitude,
						driveRecord.toLongitude);
				List<Address> places2 = null;
				try {
					places2 = geoCoder2.getFromLocation(driveRecord.toLatitude,
							driveRecord.toLongitude, 5);

				} catch (IOException e) {
					e.printStackTrace();
				}

				// This repeats the start-point rules for end points, writing toAddress with the
				// same matching, sentinel and fallback order.
				if (null != places2 && places2.size() > 0) {
					for (DriveRecord tempDriveRecord : driveRecordInfos.driveRecords) {
						if ((tempDriveRecord.toLatitude == 360.0 || tempDriveRecord.toLongitude == 360.0)
								|| (tempDriveRecord.toLatitude == 0.0 && tempDriveRecord.toLongitude == 0.0)) {
							// 如果是360或0，位置说明
							tempDriveRecord.toAddress = "Unknown address";
						} else {
							if (Utils.formatMapDouble(tempDriveRecord.toLatitude) == Utils
									.formatMapDouble(toLatLng.latitude)
									&& Utils.formatMapDouble(tempDriveRecord.toLongitude) == Utils
											.formatMapDouble(toLatLng.longitude)) {
								String adr = "";
								if (!TextUtils.isEmpty(places2.get(0)
										.getAddressLine(2))) {
									adr = places2.get(0).getAddressLine(1)
											+ places2.get(0).getAddressLine(2);
								} else {
									adr = places2.get(0).getFeatureName();
								}
								if (adr == null) {
									adr = places2.get(0).getAdminArea();
								}
								if (adr == null) {
									adr = "Unknown address";
								}

								tempDriveRecord.toAddress = adr;
							}
						}
						driveRecordsAdapter.update(driveRecordInfos.driveRecords);
					}

				} else {
					driveRecord.toAddress = "Unknown address";
				}
			}
		}
	}

	/**
	 * Key 2 carries a list of trip fields, read by sub-index until getSubKVP returns null. Sub-key
	 * 1 opens a new DriveRecord and adds it to the accumulator, and the sub-keys after it fill
	 * that record. Key 3 carries the day's grade at sub-index 1.
	 */
	private void getDriveRecordInfos(TransferableData data) {
		boolean is_getGrade = false;
		for (int i = 0; i < data.mVariableKVPs.length; i++) {
			KeyValuePair keyValuePair = data.mVariableKVPs[i];
			int key = 0;
			key = keyValuePair.getKey(key);

			switch (key) {
			case 2:
				int index = 0;
				try {
					while (true) {
						KeyValuePair subKeyValuePair = keyValuePair
								.getSubKVP(index);
						if (subKeyValuePair == null)
							break;
						short subKey = 0;
						subKey = subKeyValuePair.getKey(subKey);
						index++;

						switch (subKey) {
						case 1:
							driveRecordInfo = new DriveRecord();
							driveRecordInfos.driveRecords.add(driveRecordInfo);
							break;
						case 2:
							String startTime = subKeyValuePair.getValue();
							// The null checks skip field values that arrive before any record has
							// been opened by sub-key 1.
							if (null != driveRecordInfo) {
								driveRecordInfo.startTime = startTime;
							}
							break;
						case 3:
							String endTime = subKeyValuePair.getValue();
							if (null != driveRecordInfo) {
								driveRecordInfo.endTime = endTime;
							}
							break;
						case 4:
							double fromLongitude = 0;
							fromLongitude = subKeyValuePair.getValue(0.0);
							if (null != driveRecordInfo) {
								driveRecordInfo.fromLongitude = fromLongitude;
							}
							break;
						case 5:
							double fromLatitude = 0;
							fromLatitude = subKeyValuePair.getValue(0.0);
							if (null != driveRecordInfo) {
								driveRecordInfo.fromLatitude = fromLatitude;
							}
							break;
						case 6:
							double toLongitude = 0;
							toLongitude = subKeyValuePair.getValue(0.0);
							if (null != driveRecordInfo) {
								driveRecordInfo.toLongitude = toLongitude;
							}
							break;
						case 7:
							double toLatitude = 0;
							toLatitude = subKeyValuePair.getValue(0.0);
							if (null != driveRecordInfo) {
								driveRecordInfo.toLatitude = toLatitude;
							}
							break;
						case 8:
							double mileage = 0;
							mileage = subKeyValuePair.getValue(mileage);
							// The mileage is rounded by Utils.formatDouble and stored as text with
							// a trailing space for display.
							mileage = Utils.formatDouble(mileage);
							if (null != driveRecordInfo) {
								driveRecordInfo.mileage = mileage + " ";
							}
							break;
						case 9:
							double fuel = Utils.formatDouble(subKeyValuePair
									.getValue(0.0F));
							if (null != driveRecordInfo) {
								driveRecordInfo.fuel = fuel + " ";
							}
							break;
						case 10:
							int carTime = 0;
							carTime = subKeyValuePair.getValue(carTime);
							// The value is turned into whole units of 60 using integer division,
							// so 150 becomes 2.
							carTime = carTime / 60;
							if (null != driveRecordInfo) {
								driveRecordInfo.carTime = carTime + " ";
							}
							break;

						case 11:
							short ascSpeed = 0;
							ascSpeed = subKeyValuePair.getValue(ascSpeed);
							driveRecordInfo.ascSpeed = " " + ascSpeed;
							Log4Trace.d("driveRecordInfo.ascSpeed="
									+ driveRecordInfo.ascSpeed);
							break;
						case 12:
							short descSpeed = 0;
							descSpeed = subKeyValuePair.getValue(descSpeed);
							driveRecordInfo.descSpeed = " " + descSpeed;
							Log4Trace.d("driveRecordInfo.descSpeed="
									+ driveRecordInfo.descSpeed);
							break;
						case 13:
							short change = 0;
							change = subKeyValuePair.getValue(change);
							driveRecordInfo.change = " " + change;
							Log4Trace.d("driveRecordInfo.change="
									+ driveRecordInfo.change);
							break;
						case 18:
							float speed = 0;
							speed = subKeyValuePair.getValue(speed);
							// The speed is rounded half-up to a whole number, so 72.5 becomes "
							// 73".
							driveRecordInfo.speed = " "
									+ new BigDecimal(speed).setScale(0,
											BigDecimal.ROUND_HALF_UP).intValue();
							Log4Trace.d("driveRecordInfo.speed="
									+ driveRecordInfo.speed);
							break;

						case 19:
							short braking = 0;
							braking = subKeyValuePair.getValue(braking);
							driveRecordInfo.braking = braking + " ";
							Log4Trace.d("driveRecordInfo.braking="
									+ driveRecordInfo.braking);

						}
					}
					break;
				} catch (Exception e) {
					// a parse error falls through to reading the grade
				}
			case 3:
				// The flag is local, so only the first key-3 pair in each chunk is read. A later
				// chunk that carries a grade overwrites the earlier one.
				if (!is_getGrade) {
					keyValuePair = keyValuePair.getSubKVP(1);
					byte grade = 0;
					grade = keyValuePair.getValue(grade);
					Log4Trace.d("当日驾驶评分:" + grade);
					driveRecordInfos.grade = grade;
					is_getGrade = true;
				}
			}
		}
	}

	/**
	 * Switches to the empty state, starts a fresh accumulator, and clears the adapter with a new
	 * empty list.
	 */
	private void resetResult() {
		tipView.setVisibility(View.VISIBLE);
		scoreLayout.setVisibility(View.INVISIBLE);
		recordListView.setVisibility(View.INVISIBLE);
		driveRecordInfos = new DriveRecordInfos();
		driveRecordsAdapter.update(new ArrayList<DriveRecord>());
	}

	@Override
	public void onDriveRecordClicked(DriveRecord driveRecord) {
		// 去详情页
		Intent intent = new Intent(this, DriveRecordsDetailActivity.class);
		intent.putExtra("driveRecord", driveRecord);
		startActivity(intent);
	}

	/**
	 * 选择日期时间的弹出框
	 */
	DatePickerPopWindow2 datePicker;

	/**
	 * Dismisses any earlier popup before creating a new one, so the field refers to the window on
	 * screen. A chosen date after today (compare_date returning 1) only shows a toast.
	 */
	private void showDateTimePicker() {
		if (datePicker != null) {
			datePicker.dismiss();
		}
		datePicker = new DatePickerPopWindow2(this);
		datePicker.showAtLocation((View) findViewById(R.id.drive_record),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		datePicker.setCancle(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				datePicker.dismiss();
			}
		});
		datePicker.setSelect(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				datePicker.dismiss();

				String day2 = datePicker.getDays() + " ";
				final String dataStr = datePicker.getYMD();

				if (TimeTool.compare_date(dataStr, TimeTool.format(TimeTool.format)) == 1) {
					// 超过当前时间

					Toast.makeText(DriveRecordsActivity.this,
							getStr(R.string.over_current_time),
							Toast.LENGTH_SHORT).show();

				} else {
					// 显示时间
					String ym;
					// Pads single-digit months with a zero.
					if (datePicker.getMonth() < 10
							&& String.valueOf(datePicker.getMonth()).length() < 2) {
						ym = datePicker.getYear() + "-" + "0" + datePicker.getMonth();
					} else {
						ym = datePicker.getYear() + "-" + datePicker.getMonth();
					}

					String mday;
					if (datePicker.getDays() < 10
							&& String.valueOf(datePicker.getDays()).length() < 2) {
						mday = "0" + datePicker.getDays();
					} else {
						mday = datePicker.getDays() + " ";
					}

					// requestData rebuilds ymd from year, month and day, so the value set here is
					// replaced before the request is sent.
					ymd = ym + mday;
					year_month_day_Str = datePicker.getYear() + " "
							+ datePicker.getMonth() + " " + datePicker.getDays();

					TextView timeText = (TextView) findViewById(R.id.day_txt);
					Utils.showDate(timeText, datePicker.getDays(), datePicker.getMonth(),
							datePicker.getYear());
					// Updating these fields makes the picked date both the new selection and the
					// starting point for the day-step buttons.
					year = datePicker.getYear();
					month = datePicker.getMonth();
					day = datePicker.getDays();
					requestData();
				}
			}
		});
	}

	/**
	 * 当前时间
	 */
	private void setCurDateStr() {
		int[] result = Utils.getCurDay();

		// 从FuelAnalysis.acitvity传进来的值
		String activity_fromIntent = getIntent().getStringExtra("activity");
		if (!TextUtils.isEmpty(activity_fromIntent)
				&& activity_fromIntent.equals("FuelAcitvity")) {
			String[] value = getIntent().getStringArrayExtra("value");
			curYear = Integer.valueOf(value[0]);
			curMonth = Integer.valueOf(value[1]);
			curDay = Integer.valueOf(value[2]);
			year = curYear;
			month = curMonth;
			day = curDay;
		} else {// 其他入口，使用当天日期
			curYear = result[0];
			curMonth = result[1];
			curDay = result[2];
			year = result[0];
			month = result[1];
			day = result[2];
		}
		// Loads the localized year, month and day labels before the day label is drawn.
		yearStr = getStr(R.string.year_str);
		monthStr = getStr(R.string.month_str);
		dayStr = getStr(R.string.day_str);
		setDayText();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
