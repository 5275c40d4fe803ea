/*
 * Shows one row per FuelModel with day and month name and, for non-zero values, the value and a
 * progress bar scaled by Constants.lcTotal. Empty or zero values get the empty layout, which shows
 * only the date. In Unit.US the text is converted with Utils.kmToMile; otherwise the stored string
 * is shown.
 */
package com.renvarel.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.model.FuelModel;
import com.renvarel.util.Constants;
import com.renvarel.util.Utils;
import com.rallerex.module.SApplication;
import com.rallerex.module.entity.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 里程
 */
public class FuelLcAdapter extends BaseAdapter {

	/**
	 * Starts empty and is replaced by the constructor and by update, both of which keep the
	 * caller's list by reference.
	 */
	protected List<FuelModel> list = new ArrayList<FuelModel>();
	protected Context context;

	public FuelLcAdapter(Context context, List<FuelModel> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, so convertView goes unused.
		View view;
		FuelModel fuelModel = list.get(position);
		// An empty string or a numeric zero picks the empty layout, and a non-numeric value makes
		// Double.parseDouble throw NumberFormatException.
		if (!TextUtils.isEmpty(fuelModel.value)
				&& Double.parseDouble(fuelModel.value) != 0) {
			view = LayoutInflater.from(context).inflate(
					R.layout.renvarel_fuel_list_item, null);
			TextView day = (TextView) view.findViewById(R.id.day);
			day.setText(fuelModel.day

			+ "th");
			TextView month = (TextView) view.findViewById(R.id.month);
			month.setText(Utils.stringToMonTh(fuelModel.month)

			+ ",");
			TextView value = (TextView) view.findViewById(R.id.v);
			value.setText(fuelModel.value);
			// The unit is read on each bind, and both branches overwrite the text set just above.
			if (SApplication
					.getInstance().getUnit().equals(Unit.US)) {
				value.setText(Utils.kmToMile(Double.valueOf(fuelModel.value))
						+ "");
			} else {
				value.setText(fuelModel.value);
			}
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.graph);
			if (!TextUtils.isEmpty(fuelModel.value)) {
				// Logs lcTotal and scoreWidth for every bound row with a non-empty value.
				Log.i("break",Constants.lcTotal+"|"+Constants.scoreWidth+"");
				double dvalue = Double.parseDouble(fuelModel.value);
				// The bar always scales the raw kilometre value by lcTotal, whatever the unit, on a
				// 0–100 scale. For example, lcTotal 200 and a value of 50 give 25.
				double factor = dvalue / Constants.lcTotal;
				int width = (int) (100.0 * factor);
				progress.setProgress(width);
			}
		} else {
			view = LayoutInflater.from(context).inflate(
					R.layout.renvarel_fuel_list_empty_item, null);
			TextView day = (TextView) view.findViewById(R.id.day);
			day.setText(fuelModel.day

			+ "th");
			TextView month = (TextView) view.findViewById(R.id.month);
			month.setText(Utils.stringToMonTh(fuelModel.month)

			+ ",");

		}
		return view;
	}

	public void update(List<FuelModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

}
