package com.rallerex.module.utli;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

/**
 * UI and validation helpers for the rallerex screens.
 */
public class Util {

    private static final Pattern EMAIL = Pattern
            .compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    // Password rule: 6 to 16 printable ASCII characters, no spaces
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{6,16}$");

    private Util() {
    }

    /**
     * True when a network connection is up. If the state cannot be read (e.g. the permission is
     * missing) the request is allowed to try and time out on its own.
     */
    public static boolean checkNet(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return true;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * Short toast. Safe to call from any thread: off the main thread it is posted to it.
     */
    public static void toastInfo(final Context context, final String msg) {
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The view's text, trimmed; "" for a null view or text.
     */
    public static String getText(TextView view) {
        if (view == null || view.getText() == null) {
            return "";
        }
        return view.getText().toString().trim();
    }

    public static boolean isEmail(String email) {
        if (email == null) {
            return false;
        }
        return EMAIL.matcher(email.trim()).matches();
    }

    // null or ""
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    // null, "" or whitespace only
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Password check: 6 to 16 characters, letters, digits and ASCII symbols, no spaces.
     */
    public static boolean isRegex(String password) {
        if (password == null) {
            return false;
        }
        return PASSWORD.matcher(password).matches();
    }

    // px to dp
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
