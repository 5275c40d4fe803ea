/*
 * Turns a list of FuelModel entries into list rows, one per entry, each showing day and month. An
 * entry whose value is empty or parses to zero gets the empty-row layout. Any other entry gets the
 * full row, where the value is shown as is, or passed through Utils.getMPG when the app's unit is
 * US, and a progress bar is sized against Constants.pjyhTotal. The list reference is shared
 * between getView and update, which swaps it and makes the view redraw.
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

public class FuelPjyhAdapter extends BaseAdapter {
    
    protected Context context;
    
    /**
     * The empty initial list is replaced by the constructor's argument, so a null argument makes
     * getCount throw.
     */
    protected List<FuelModel> list = new ArrayList<FuelModel>();
    
    public FuelPjyhAdapter(Context context, List<FuelModel> list) {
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
        
        FuelModel fuelModel = list.get(position);
        View view = null;
        // isEmpty is tested first so parseDouble never sees an empty or null value; a non-numeric
        // value throws NumberFormatException out of getView.
        if (TextUtils.isEmpty(fuelModel.value)
                || Double.parseDouble(fuelModel.value) == 0) {
            view = LayoutInflater.from(context).inflate(
                R.layout.renvarel_fuel_list_empty_item, null);
            TextView day = (TextView)view.findViewById(R.id.day);
            day.setText(fuelModel.day + "th");
            TextView month = (TextView)view.findViewById(R.id.month);
            month.setText(Utils.stringToMonTh(fuelModel.month) + ",");
            
        } else {
            view = LayoutInflater.from(context).inflate(
                R.layout.renvarel_fuel_list_item, null);
            TextView day = (TextView)view.findViewById(R.id.day);
            day.setText(fuelModel.day + "th");
            TextView month = (TextView)view.findViewById(R.id.month);
            month.setText(Utils.stringToMonTh(fuelModel.month) + ",");
            
            TextView v = (TextView)view.findViewById(R.id.v);
            
            if (SApplication.getInstance().getUnit().equals(Unit.US)) {
                v.setText(Utils.getMPG(fuelModel.value)+"");
            } else {
                v.setText(fuelModel.value);
            }
            
            ProgressBar graph = (ProgressBar)view.findViewById(R.id.graph);
            if (!TextUtils.isEmpty(fuelModel.value)) {
                // Value over pjyhTotal, times 100 and truncated: a value of 6.5 with a total of 13
                // gives factor 0.5 and progress 50.
                double factor = Double.parseDouble(fuelModel.value)
                    / Constants.pjyhTotal;
                int width = (int)(100 * factor);
                Log.i("平均油耗", "width:" + width + "|factor:" + factor
                    + "|Constants.pjyhTotal:" + Constants.pjyhTotal);
                graph.setProgress(width);
            }
            
        }
        
        return view;
    }
    
    /**
     * Keeps the given reference rather than a copy; notifyDataSetChanged makes the attached list
     * ask for its rows again.
     */
    public void update(List<FuelModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }
    
}
