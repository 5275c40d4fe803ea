/*
 * Lists each day's driving time, formatted by getTimeStr, newest day first, and records the
 * longest daily time in the shared Constants.scTotal. Each row also keeps the raw minute count in
 * oriValue next to the formatted text.
 */
package com.renvarel.ui;

import android.content.Context;
import android.widget.ListView;

import com.renvarel.adapter.FuelScAdapter;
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

public class FuelDetialJSSC {
	Context context;
	ListView lv;
	protected FuelScAdapter scAdapter;
	protected List<FuelModel> list = new ArrayList<FuelModel>();

	public FuelDetialJSSC(Context context, ListView lv) {
		this.context = context;
		this.lv = lv;
		scAdapter = new FuelScAdapter(context, list);
		lv.setAdapter(scAdapter);
	}

	public void update(HashMap<String, FuelMileageAndFuelData> mHashMap,
			int curYear, int curMonth) {

		list = new ArrayList<FuelModel>();

		if (mHashMap != null) {
			Iterator<String> it = mHashMap.keySet().iterator();
			while (it.hasNext()) {
				String day = it.next();
				String value = mHashMap.get(day).getTimeStr();
				FuelModel fm = new FuelModel();
				int val = mHashMap.get(day).getTime();
				// Zero minutes produces an empty label from getTimeStr and is left out of the
				// maximum. For example, 135 minutes becomes "2:15" with oriValue "135". scTotal is
				// only ever raised.
				if (val != 0) {
					if (val > Constants.scTotal) {
						Constants.scTotal = val;
					}
				}

				int[] result = Utils.getMonthAndDay(day);
				fm.month = result[0] + "";
				fm.day = result[1] + "";
				fm.value = value;
				fm.oriValue = val + "";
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
		scAdapter.update(list);
		listViewPosition(curYear, curMonth);
	}

	protected void listViewPosition(int year, int month) {
		try {
			int[] ymd = Utils.getCurDay();

			int curDay = ymd[2];
			if (ymd[0] == year && ymd[1] == month) {
				int curMonthDayCount = Utils.getMaxDayOfMonth(ymd[0], ymd[1]);
				// Assumes one row per day, counting down from the month's last day; on the 12th of
				// a 30-day month this is row 18.
				int selectedPosition = curMonthDayCount - curDay;
				lv.setSelection(selectedPosition);
			}
		} catch (Exception e) {

		}
	}
}
