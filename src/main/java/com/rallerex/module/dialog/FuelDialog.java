/*
 * Builds a full-width, white-backed popup from dialog_fuel in its constructor and routes both
 * buttons to the single onClick, which branches on the clicked view's id. showPopupWindow shows it
 * centred and guards against a second show. The context kept at construction is what onClick later
 * uses to reach the preferences.
 */
package com.rallerex.module.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;

/**
 * Note over the fuel screen explaining its figures. OK stores "fuel_type_showinfo" = false in the
 * "Register" preferences, so FuelActivity no longer shows it; cancel only closes it.
 */
public class FuelDialog extends PopupWindow implements View.OnClickListener {

    /**
     * Held past the constructor because onClick needs it to open the preferences.
     */
    private Context context;

    public FuelDialog(Context context) {
        super(context);
        this.context = context;

        View popView = LayoutInflater.from(context).inflate(R.layout.dialog_fuel, null);
        TextView tvType = (TextView) popView.findViewById(R.id.fuel_tv_type);
        tvType.setText(R.string.fuel_type);
        popView.findViewById(R.id.fuel_tv_cancle).setOnClickListener(this);
        popView.findViewById(R.id.fuel_tv_ok).setOnClickListener(this);

        setContentView(popView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
    }

    /**
     * Shows the note in the middle of the given view's window.
     */
    public void showPopupWindow(View parent) {
        // A call while the popup is already open does nothing, so repeated taps never stack or
        // move it.
        if (!isShowing()) {
            showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fuel_tv_ok:
                SharedPreferences sp = context.getSharedPreferences("Register", Context.MODE_PRIVATE);
                // commit writes the value synchronously, so it is saved before the popup closes on
                // the next line.
                sp.edit().putBoolean("fuel_type_showinfo", false).commit();
                dismiss();
                break;
            case R.id.fuel_tv_cancle:
                dismiss();
                break;
        }
    }
}
