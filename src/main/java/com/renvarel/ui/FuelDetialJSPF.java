/*
 * Shows each day's grade from a map keyed by date as a list row, newest day first, and opens
 * DriveRecordsActivity for the day that is tapped. update keeps the latest map and rebuilds the
 * rows. The click handler takes the year from FuelActivity.year and the month and day from the
 * tapped row, then passes all three as a string array extra.
 */
package com.renvarel.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvarel.activity.DriveRecordsActivity;
import com.renvarel.activity.FuelActivity;
import com.renvarel.adapter.FuelJspfAdapter;
import com.renvarel.model.FuelMileageAndFuelData;
import com.renvarel.model.FuelModel;
import com.renvarel.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FuelDetialJSPF {
	Context context;
	ListView lv;
	protected FuelJspfAdapter jspfAdapter;
	protected List<FuelModel> list = new ArrayList<FuelModel>();
	private HashMap<String, FuelMileageAndFuelData> mHashMap = new HashMap<String, FuelMileageAndFuelData>();

	public FuelDetialJSPF(final Context context, ListView lv) {
		this.context = context;
		this.lv = lv;
		jspfAdapter = new FuelJspfAdapter(context, list);
		lv.setAdapter(jspfAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String y = String.valueOf(FuelActivity.year);
				// Reads the list field when the click happens, so it sees the rows built by the
				// most recent update call.
				String m = list.get(position).month;
				String d = list.get(position).day;
				// The "value" extra holds year, month and day as strings, in that order, for
				// example {y, "3", "7"} for day 7 of month 3.
				String[] value = { y, m, d};
				Log.i("y m d:", y + "|" + m + "|" + d);
				
				Intent myIntent = new Intent(context, DriveRecordsActivity.class);
				myIntent.putExtra("value", value);
				myIntent.putExtra("activity", "FuelAcitvity");
				context.startActivity((myIntent));
			}
		});
	}

	public void update(HashMap<String, FuelMileageAndFuelData> mHashMap,
			int curYear, int curMonth) {
		this.mHashMap = mHashMap;
		list = new ArrayList<FuelModel>();
		if (mHashMap != null) {
			Iterator<String> it = mHashMap.keySet().iterator();
			while (it.hasNext()) {
				String day = it.next();
				// A grade that was never set stays -2 and is shown as "-2". Unlike the other
				// detail lists, no value is filtered out here and no maximum is tracked.
				String value = mHashMap.get(day).getGrade() + "";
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

		jspfAdapter.update(list);
		listViewPosition(curYear, curMonth);
	}

	
	private void listViewPosition(int year, int month) {
		try {
			int[] ymd = Utils.getCurDay();

			int curDay = ymd[2];
			if (ymd[0] == year && ymd[1] == month) {
				int curMonthDayCount = Utils.getMaxDayOfMonth(ymd[0], ymd[1]);
				// Assumes one row per day, counting down from the month's last day; for example,
				// on the 12th of a 30-day month it selects row 18.
				int selectedPosition = curMonthDayCount - curDay;
				lv.setSelection(selectedPosition);
			}
		} catch (Exception e) {

		}
	}
}
