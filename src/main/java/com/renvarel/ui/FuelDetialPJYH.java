/*
 * Shows per-day average fuel figures in a list view, newest day first, and scrolls to today's row
 * when the month shown is the current month. The constructor binds an adapter to the list view
 * once. update rebuilds the rows from a day-keyed map, raises the shared maximum in
 * Constants.pjyhTotal, hands the new list to the adapter and then positions the list.
 */
package com.renvarel.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ListView;

import com.renvarel.adapter.FuelPjyhAdapter;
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
import java.util.Set;

public class FuelDetialPJYH
{
    Context                mContext;

    ListView               mListView;

    protected List<FuelModel>   list = new ArrayList<FuelModel>();

    protected FuelPjyhAdapter   pjyhAdapter;

    public FuelDetialPJYH(Context context, ListView lisView)
    {
        this.mContext = context;
        this.mListView = lisView;
        pjyhAdapter = new FuelPjyhAdapter(context,
                list);
        mListView.setAdapter(pjyhAdapter);
    }

    public void update(HashMap<String, FuelMileageAndFuelData> mHashMap,
            int curYear, int curMonth)
    {
        // A new list is made on each call, so the adapter only sees it through the update call
        // below.
        list = new ArrayList<FuelModel>();
        if (mHashMap != null)
        {
            Set<String> keys = mHashMap.keySet();
            for (Iterator<String> i = keys.iterator(); i.hasNext();)
            {
                String day = i.next();
                String value = mHashMap.get(day).getAvFuel();
                // Empty values are skipped for the maximum but still get a row; this code only
                // ever raises Constants.pjyhTotal, so it keeps the largest nonzero value seen.
                if (!TextUtils.isEmpty(value) && Double.parseDouble(value)!= 0
                        && Double.parseDouble(value) > Constants.pjyhTotal)
                    Constants.pjyhTotal = Double.parseDouble(value);
                FuelModel fuelPjyh = new FuelModel();
                // The day key is split into month and day numbers, and the sort below parses the
                // day string back to an int.
                int[] result = Utils.getMonthAndDay(day);
                fuelPjyh.month = "" + result[0];
                fuelPjyh.day = "" + result[1];
                fuelPjyh.value = value;
                list.add(fuelPjyh);
            }
        }

        Collections.sort(list, new Comparator<FuelModel>()
        {
            @Override
            public int compare(FuelModel lhs, FuelModel rhs)
            {
                // Larger day numbers sort first, so day 31 comes before day 1; equal days return
                // 1, never 0.
                return Integer.parseInt(lhs.day) > Integer
                        .parseInt(rhs.day) ? -1 : 1;
            }
        });

        pjyhAdapter.update(list);
        listViewPosition(curYear, curMonth);
    }

    /**
     * Exceptions from the date helpers are swallowed, so a failed scroll never breaks update.
     */
    protected void listViewPosition(int curYear, int curMonth)
    {
        try
        {
            int[] result = Utils.getCurDay();
            int curDay = result[2];
            if (result[0] == curYear
                    && result[1] == curMonth)
            {
                int maxDay = Utils.getMaxDayOfMonth(
                        result[0], result[1]);
                // With rows in descending day order over a full month, today's row sits at maxDay
                // - curDay: in a 31-day month on day 5 that is index 26.
                int p = maxDay - curDay;
                mListView.setSelection(p);
            }
        }
        catch (Exception e)
        {
        }
    }



}
