/*
 * Binds a list of Fault objects to rows showing name, occur time, recovery time and code, with a
 * background colour that alternates by position; update swaps in a new list and redraws.
 */
package com.renvarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.model.Fault;
import com.rallerex.module.utli.Util;

import java.util.List;

public class FaultsAdapter extends BaseAdapter {
	private Context context;
	private List<Fault> faults;
	public FaultsAdapter(Context context, List<Fault> faults) {
		this.context = context;
		this.faults = faults;
	}
	@Override
	public int getCount() {
		return faults.size();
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
		// A recycled view is reused as is; each text and the background are set again below, so
		// nothing carries over from the previous row.
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.renvarel_history_faults_list_item, null);
		}
		Fault fault = faults.get(position);
		TextView title= (TextView) convertView.findViewById(R.id.title);
		title.setText(fault.getFaultName());
		TextView time_occur = (TextView) convertView.findViewById(R.id.time_occur);
		time_occur.setText("Occur Time:"+fault.getFaultOccurTime());
		TextView time_recover= (TextView) convertView.findViewById(R.id.time_recover);
		// A blank recovery time shows the label alone rather than the blank value.
		if(!Util.isBlank(fault.getFaultRecoveryTime())){
			time_recover.setText("Recovery Time:"+fault.getFaultRecoveryTime());
		}else{
			time_recover.setText("Recovery Time:");
		}
		TextView faultCode= (TextView) convertView.findViewById(R.id.fault);
		faultCode.setText("Fault:"+fault.getFaultCode());
		LinearLayout lay = (LinearLayout) convertView.findViewById(R.id.lay);
		//奇偶数显示不同的背景色
		if(position % 2 == 0){
			// Even positions such as 0 and 2 get blue_back, and odd ones get blue_back2.
			lay.setBackgroundColor(context.getResources().getColor(R.color.blue_back));
		} else {
			lay.setBackgroundColor(context.getResources().getColor(R.color.blue_back2));
		}
	
		return convertView;
	}
	/**
	 * Keeps the given list by reference and asks the list view to redraw.
	 */
	public void update(List<Fault> faults) {
		this.faults = faults;
		notifyDataSetChanged();
	}
}
