/*
 * Lists stored faults for the current car from the local database, covering the span from six
 * months ago up to today. initView wires an empty adapter, computes the start date from
 * Utils.getCurDay and loads faults for that single day; onCreate then runs the range query, whose
 * result replaces that list. Each load switches between showing the list and showing the empty
 * tip.
 */
package com.renvarel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.adapter.FaultsAdapter;
import com.renvarel.db.Dao;
import com.renvarel.model.Fault;
import com.renvarel.util.Utils;

import cw.cex.integrate.CEXContext;
import cw.cex.ui.util.DatePickerPopWindow2;

import java.util.ArrayList;
import java.util.List;

/**
 * 故障历史
 * 
 */
public class FaultHistoryActivity extends BaseActivity {

	protected ListView listView;
	protected FaultsAdapter faultsAdapter;

	protected int curYear, curMonth, curDay;

	DatePickerPopWindow2 datePicker;

	protected int year, month, day;
	protected String yearStr, monthStr, dayStr;
	protected TextView tipView;
	protected Dao dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renvarel_fault_history_layout);
		setTitle(getStr(R.string.car_history_fault));
		// The Dao must exist before initView, since setDayText queries it.
		dao = new Dao(this);
		initView();
		disPlayRight();
		// This runs after initView, so the range query replaces the list setDayText loaded, and
		// sets the list and tip visibility anew.
		requestData();
	}

	private void requestData() {
		// Queries from the start date up to today for the current car; an empty result shows the
		// tip instead of the list.
		List<Fault> list = dao.getFaults(year, month, day, curYear, curMonth, curDay, CEXContext.getCurrentCexNumber());
		faultsAdapter.update(list);
		listView.setVisibility(list.size() > 0 ? View.VISIBLE : View.INVISIBLE);
		tipView.setVisibility(list.size() > 0 ? View.INVISIBLE : View.VISIBLE);
	}

	protected List<Fault> faults;

	@Override
	protected void initView() {
		super.initView();
		listView = (ListView) findViewById(R.id.list);
		faults=new ArrayList<Fault>();
		faultsAdapter = new FaultsAdapter(this, faults);
		listView.setAdapter(faultsAdapter);
		tipView = (TextView) findViewById(R.id.tip);
		int[] result = Utils.getCurDay();
		curYear = result[0];
		curMonth = result[1];
		curDay = result[2];

		// Steps back six months, wrapping into the previous year: with curMonth 3 the start is
		// month 9 of curYear - 1, and with curMonth 8 it is month 2 of curYear. The day is kept as
		// is.
		if (curMonth < 7) {
			month = curMonth + 12 - 6;
			year = curYear - 1;
		} else {
			month = curMonth - 6;
			year = curYear;
		}
		day = result[2];

		yearStr = getStr(R.string.year_str);
		monthStr = getStr(R.string.month_str);
		dayStr = getStr(R.string.day_str);

		setDayText();
	}

	/**
	 * Loads only the faults dated on the start day itself, wrapped in the wait dialog.
	 */
	private void setDayText() {
		showProcessDialog();
		List<Fault> list = dao.getFaults(year, month, day, CEXContext.getCurrentCexNumber());
		faultsAdapter.update(list);
		if (list.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			tipView.setVisibility(View.INVISIBLE);
		} else {
			listView.setVisibility(View.INVISIBLE);
			tipView.setVisibility(View.VISIBLE);
		}
		hideProgressDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
