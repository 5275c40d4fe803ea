/*
 * Lists each day's mileage string from a map keyed by date, newest day first, and raises the
 * shared Constants.lcTotal to the largest non-zero mileage it sees. When the month shown is the
 * current month, it scrolls to today's row.
 */
package com.renvarel.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ListView;

import com.renvarel.adapter.FuelLcAdapter;
import com.renvarel.model.FuelMileageAndFuelData;
import com.renvarel.model.FuelModel;
import com.renvarel.util.Constants;
import com.renvarel.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FuelDetialLC {
	Context context;
	ListView lv;
	protected FuelLcAdapter lcAdapter;
	protected List<FuelModel> list = new ArrayList<FuelModel>();

	public FuelDetialLC(Context context, ListView lv) {
		this.context = context;
		this.lv = lv;
		lcAdapter = new FuelLcAdapter(context, list);
		lv.setAdapter(lcAdapter);
	}

	public void update(HashMap<String, FuelMileageAndFuelData> mHashMap,
			int curYear, int curMonth) {
		list = new ArrayList<FuelModel>();

		if (mHashMap != null) {
			Iterator<String> it = mHashMap.keySet().iterator();
			while (it.hasNext()) {
				String day = it.next();
				String value = mHashMap.get(day).getMileage();

				// Empty or zero mileage still gets a row but is left out of the maximum. A
				// non-numeric string throws NumberFormatException here. lcTotal is never lowered,
				// so a larger value from an earlier call stays.
				if (!TextUtils.isEmpty(value) && Double.parseDouble(value) != 0) {
					if (Double.parseDouble(value) > Constants.lcTotal) {
						Constants.lcTotal = Double.parseDouble(value);
					}
				}
				FuelModel fm = new FuelModel();
				int[] result = Utils.getMonthAndDay(day);
				fm.month = result[0] + "";
				fm.day = result[1] + "";
				fm.value = value;
				list.add(fm);

			}
		}

		// Sorts by day number, descending; the month is not compared.
		Collections.sort(list, new Comparator<FuelModel>() {
			public int compare(FuelModel lhs, FuelModel rhs) {
				if (Integer.parseInt(lhs.day) > Integer.parseInt(rhs.day)) {
					return -1;
				} else {
					return 1;
				}
			}
		});

		lcAdapter.update(list);
		listViewPosition(curYear, curMonth);
	}

	protected void listViewPosition(int year, int month) {
		try {
			int[] ymd = Utils.getCurDay();

			int curDay = ymd[2];
			if (ymd[0] == year && ymd[1] == month) {
				int curMonthDayCount = Utils.getMaxDayOfMonth(ymd[0], ymd[1]);
				// Assumes one row per day, counting down from the month's last day; on the 12th of
				// a 30-day month this selects row 30 - 12 = 18.
				int selectedPosition = curMonthDayCount - curDay;
				lv.setSelection(selectedPosition);
			}
		} catch (Exception e) {

		}
	}

}
