package com.rallerex.module.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;

/**
 * The app-wide modal "loading" dialog: a spinner and one line of text.
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Context context, String message) {
        super(context, R.style.MyDialogStyle);
        setContentView(R.layout.dialog_wait);
        TextView msgTv = (TextView) findViewById(R.id.dialog_msg);
        msgTv.setText(message);
    }
}
