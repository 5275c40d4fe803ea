package com.rallerex.module.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;

/**
 * Note about the car map, dropped down under the map button and closed by OK.
 */
public class MapDialog extends PopupWindow {

    public MapDialog(Context context) {
        super(context);

        View popView = LayoutInflater.from(context).inflate(R.layout.dialog_map, null);
        TextView tvType = (TextView) popView.findViewById(R.id.map_tv_type);
        tvType.setText(R.string.map_type);
        popView.findViewById(R.id.map_tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(popView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
    }

    /**
     * The same instance is reused on every tap: a second tap closes it.
     */
    public void showPopupWindow(View anchor) {
        if (isShowing()) {
            dismiss();
        } else {
            showAsDropDown(anchor);
        }
    }
}
