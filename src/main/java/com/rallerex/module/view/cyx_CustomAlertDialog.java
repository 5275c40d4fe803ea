package com.rallerex.module.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;

/**
 * Confirmation dialog on layout cyx_dialog (title, message, the user's number, cancel and OK).
 * It shows itself when constructed; the setters fill it in afterwards.
 */
public class cyx_CustomAlertDialog {

    private AlertDialog dialog;

    private TextView tvTitle;

    private TextView tvContent;

    private TextView tvNumber;

    private TextView tvCancel;

    private TextView tvOk;

    public cyx_CustomAlertDialog(Context context) {
        dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        // The window exists after show(); its content is replaced by our own layout.
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.cyx_dialog);
        tvTitle = (TextView) window.findViewById(R.id.cyx_dialog_title);
        tvContent = (TextView) window.findViewById(R.id.cyx_dialog_content);
        tvNumber = (TextView) window.findViewById(R.id.cyx_phonenumber);
        tvCancel = (TextView) window.findViewById(R.id.cyx_dialog_cancel);
        tvOk = (TextView) window.findViewById(R.id.cyx_dialog_ok);
    }

    public void setTitle(int resId) {
        tvTitle.setText(resId);
    }

    public void setMessage(String message) {
        tvContent.setText(message);
    }

    public void setNumber(String number) {
        tvNumber.setText(number);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        tvCancel.setText(text);
        tvCancel.setOnClickListener(listener);
    }

    /**
     * The OK text comes from the layout.
     */
    public void setPositiveButton(View.OnClickListener listener) {
        tvOk.setOnClickListener(listener);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
