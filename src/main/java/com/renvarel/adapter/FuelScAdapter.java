/*
 * Builds list rows from FuelModel entries like the adapter beside it, but keyed on oriValue: an
 * empty or zero oriValue gives the empty-row layout with only day and month. Otherwise the row
 * shows oriValue formatted by setText, as plain minutes up to 60 and as hours and minutes above
 * that, and a progress bar sized against Constants.scTotal. update replaces the shared list and
 * triggers a redraw.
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

import java.util.ArrayList;
import java.util.List;

public class FuelScAdapter extends BaseAdapter {
    
    protected Context context;
    
    protected List<FuelModel> list = new ArrayList<FuelModel>();
    
    public FuelScAdapter(Context context, List<FuelModel> list) {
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
        // parseDouble accepts decimals here, but setText later uses Integer.valueOf, so an
        // oriValue such as "30.5" passes this test and then throws NumberFormatException.
        if (TextUtils.isEmpty(fuelModel.oriValue)
                || Double.parseDouble(fuelModel.oriValue) == 0) {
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
            
            setText(v, fuelModel.oriValue);
            
            ProgressBar graph = (ProgressBar)view.findViewById(R.id.graph);
            // The bar is set only when value is non-empty, while its length comes from oriValue; a
            // row with an oriValue but no value keeps the layout's initial progress.
            if (!TextUtils.isEmpty(fuelModel.value)) {
                // The factor is oriValue over Constants.scTotal, on the bar's 0–100 scale. With
                // oriValue 30 and a total of 120 it is 0.25, so the progress is 25, truncated.
                double factor = Double.parseDouble(fuelModel.oriValue)
                    / Constants.scTotal;
                int width = (int)(100.0 * factor);
                
                Log.i("time", fuelModel.value + "|" + "factor:" + factor + "|"
                    + "width:" + width + "| oriValue:" + fuelModel.oriValue);
                
                graph.setProgress(width);
            }
            
        }
        
        return view;
    }
    
    // Values above 60 are shown as "hh:mm", with the hour part capped at 99
    private void setText(TextView v, String oriValue) {
        // Worked cases: 45 prints "45" and 60 prints "60". 65 gives 1 hour and 5 minutes, printed
        // "01:05", and 135 prints "02:15".
        int value = Integer.valueOf(oriValue);
        if (value <= 60) {
            v.setText(String.valueOf(value) + "");
        } else {
            int minutes = value % 60;
            int hours = value / 60;
            String minuteText = "";
            // Minutes are always 0 to 59 here because the value is above 60, so one leading zero
            // pads them to two digits.
            if (minutes < 10) {
                minuteText = "0" + minutes + "";
            } else {
                minuteText = String.valueOf(minutes);
            }
            String hourText = "";
            if (hours < 10) {
                hourText = "0" + hours;
            } else if (hours > 99) {
                hourText = String.valueOf(99);
            } else {
                hourText = String.valueOf(hours);
            }
            
            v.setText(hourText + ":" + minuteText);
        }
    }
    
    /**
     * Stores the caller's list reference itself and notifies the attached view to rebuild its
     * rows.
     */
    public void update(List<FuelModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }
    
}
