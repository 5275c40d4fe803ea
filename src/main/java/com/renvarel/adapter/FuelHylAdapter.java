/*
 * Shows one row per FuelModel with day and month name and, for non-zero values, the value and a
 * progress bar scaled by Constants.hylTotal. Rows with an empty or zero value use a separate empty
 * layout that shows only the date. In Unit.US the value text is converted with Utils.lToGal, while
 * the bar still uses the stored value.
 */
package com.renvarel.adapter;

import android.content.Context;
import android.text.TextUtils;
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
 * 
 * @Description: 耗油量
 */
public class FuelHylAdapter extends BaseAdapter {

	/**
	 * The empty initial list is replaced by the constructor's argument, and update replaces it
	 * again.
	 */
	protected List<FuelModel> list = new ArrayList<FuelModel>();
	protected Context context;

	public FuelHylAdapter(Context context, List<FuelModel> list) {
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
		// convertView is ignored and a fresh view is inflated on every call, because a row can
		// need either of two layouts.
		View view;
		FuelModel fuelModel = list.get(position);
		// Double.parseDouble throws NumberFormatException on a non-empty value that is not a
		// number, so values must be empty or numeric; "0" and "0.0" both count as zero.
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
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.graph);
			if (!TextUtils.isEmpty(fuelModel.value)) {
				double dvalue = Double.parseDouble(fuelModel.value);
				// The bar is on a 0–100 scale, value / hylTotal truncated. For example, hylTotal 50
				// and a value of 12.5 give 25.
				double factor = dvalue / Constants.hylTotal;
				int width = (int) (100.0 * factor);
				progress.setProgress(width);
			}
			// The unit setting is read on each bind; the conversion changes only the text, not the
			// bar computed above.
			if(SApplication.getInstance().getUnit().equals(Unit.US)){
				value.setText(Utils.lToGal(Double.valueOf(fuelModel.value)) + ""
			);
			}else {
				value.setText(fuelModel.value);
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
