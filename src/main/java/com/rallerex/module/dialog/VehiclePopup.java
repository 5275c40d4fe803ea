/*
 * Copies and sorts the caller's faults once in the constructor, then builds a full-width popup
 * whose title and list both read that private sorted copy. groupTitle looks only at the first
 * fault after sorting, so the title assumes the faults share one code letter. An empty list or a
 * blank first code falls to the fault_code string. FaultAdapter is an inner class, so it reads the
 * outer faults and context directly and holds no data of its own.
 */
package com.rallerex.module.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.model.Fault;
import com.rallerex.module.utli.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the faults of one code group (P, B, C or U), newest first. The button closes it.
 */
public class VehiclePopup extends PopupWindow {

    private Context context;

    private List<Fault> faults;

    public VehiclePopup(Context context, List<Fault> faults) {
        super(context);
        this.context = context;
        // A copy, because the caller clears and refills its list on the next tap.
        this.faults = new ArrayList<Fault>(faults);
        // Newest occurrence first; the sort is stable, so equal times keep the caller's order.
        Collections.sort(this.faults, new Comparator<Fault>() {
            @Override
            public int compare(Fault lhs, Fault rhs) {
                long l = lhs.getTime();
                long r = rhs.getTime();
                // The comparison is reversed: for times 10 and 20, compare returns 1, so 20 sorts
                // before 10. Comparing with < and > instead of subtracting keeps a long difference
                // from overflowing an int.
                return l < r ? 1 : (l > r ? -1 : 0);
            }
        });

        View popView = LayoutInflater.from(context).inflate(R.layout.popup_vehicle, null);
        TextView tvTitle = (TextView) popView.findViewById(R.id.tv_title);
        // Must run after the sort, since groupTitle reads the first element of the sorted copy.
        tvTitle.setText(groupTitle());
        ListView lvFaults = (ListView) popView.findViewById(R.id.faults);
        lvFaults.setAdapter(new FaultAdapter());
        popView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(popView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
    }

    /**
     * The group name from the first code's letter, as the rows of the status list name them.
     */
    private String groupTitle() {
        String code = faults.isEmpty() ? null : faults.get(0).getFaultCode();
        // When Util.isBlank reports the code blank, a space is used, which matches no case and
        // lands on default; for "b0100" the letter uppercases to 'B'.
        char c = Util.isBlank(code) ? ' ' : Character.toUpperCase(code.charAt(0));
        switch (c) {
            case 'P':
                return context.getString(R.string.fault3);
            case 'B':
                return context.getString(R.string.fault4);
            case 'C':
                return context.getString(R.string.fault5);
            case 'U':
                return context.getString(R.string.fault6);
            default:
                return context.getString(R.string.fault_code);
        }
    }

    private class FaultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return faults.size();
        }

        @Override
        public Object getItem(int position) {
            return faults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the ListView offers no recycled view; a recycled row is
            // refilled below, so each text view is set on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.popup_vehicle_item, null);
            }
            Fault fault = faults.get(position);
            TextView tvOccur = (TextView) convertView.findViewById(R.id.tv_timeOccur);
            TextView tvRecover = (TextView) convertView.findViewById(R.id.tv_timeRecover);
            TextView tvFault = (TextView) convertView.findViewById(R.id.tv_fault);

            tvOccur.setText("Occur Time:" + fault.getFaultOccurTime());
            // Both branches set the text, so a recycled row keeps no other fault's time.
            if (!Util.isBlank(fault.getFaultRecoveryTime())) {
                tvRecover.setText("Recovery Time:" + fault.getFaultRecoveryTime());
            } else {
                tvRecover.setText("Recovery Time:");
            }
            String name = fault.getFaultName();
            // The name follows after a space only when present: code P0300 with a blank name gives
            // "Fault:P0300".
            tvFault.setText("Fault:" + fault.getFaultCode()
                    + (Util.isBlank(name) ? "" : " " + name));
            return convertView;
        }
    }
}
