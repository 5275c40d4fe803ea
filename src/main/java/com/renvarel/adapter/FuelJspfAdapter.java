/*
 * Shows one row per FuelModel with day, month name, the stored value as text and a progress bar
 * scaled by Constants.jspfTotal. An empty value or the exact string "-2" selects the empty layout,
 * which shows only the date. Unlike the zero check in the hyl and lc adapters, a value of "0" here
 * gets a full row with an empty bar.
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
import com.renvarel.util.Log4Trace;
import com.renvarel.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Description: 驾驶评分
 */
public class FuelJspfAdapter extends BaseAdapter {

	protected List<FuelModel> list = new ArrayList<FuelModel>();
	protected Context context;

	public FuelJspfAdapter(Context context, List<FuelModel> list) {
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
		// A new view is inflated on every call, whichever layout is chosen, so convertView goes
		// unused.
		View view;
		FuelModel fuelModel = list.get(position);
		if (!TextUtils.isEmpty(fuelModel.value)
				&& !"-2".equals(fuelModel.value)) {
			view = LayoutInflater.from(context).inflate(
					R.layout.renvarel_fuel_list_item, null);
			TextView day = (TextView) view.findViewById(R.id.day);
			day.setText(fuelModel.day

			+ "th");
			TextView month = (TextView) view.findViewById(R.id.month);
			month.setText(Utils.stringToMonTh(fuelModel.month)

			+ ",");
			TextView value = (TextView) view.findViewById(R.id.v);
			// The value text is shown as stored, with no unit conversion.
			value.setText(fuelModel.value);
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.graph);
			if (!TextUtils.isEmpty(fuelModel.value)) {
				double dvalue = Double.parseDouble(fuelModel.value);
				// Bar width on a 0–100 scale, truncated: jspfTotal 100 and a value of 85.6 give
				// 85.
				double factor = dvalue / Constants.jspfTotal;

				int width = (int) (100.0 * factor);
				Log.i("驾驶评分", "width:" + width + "|Constants.scoreWidth"
						+ Constants.scoreWidth + "|factor:" + factor
						+ "|Constants.jspfTotal:" + Constants.jspfTotal);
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

	/**
	 * list must be non-null, since its size is logged before the redraw.
	 */
	public void update(List<FuelModel> list) {
		this.list = list;
		Log4Trace.d("list.size:" + list.size());
		notifyDataSetChanged();
	}

}
