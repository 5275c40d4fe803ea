package com.example.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * Wheel adapter for the numbers minValue..maxValue: item i is minValue + i.
 * The text type is either a format with one number ("%d y") or a suffix added as given.
 */
public class NumericWheelAdapter {
    private static final int DEFAULT_TEXT_COLOR = 0xFF585858;
    private static final int DEFAULT_TEXT_SIZE = 18;

    protected final Context context;
    private final int minValue;
    private final int maxValue;
    private int textSize = DEFAULT_TEXT_SIZE;
    private int textColor = DEFAULT_TEXT_COLOR;
    private String textType;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getItemsCount() {
        return Math.max(0, maxValue - minValue + 1);
    }

    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        if (textType == null || textType.length() == 0) {
            return String.valueOf(value);
        }
        if (textType.contains("%")) {
            return String.format(Locale.getDefault(), textType, value);
        }
        return value + textType;
    }

    /** Text size in sp. */
    public void setTextSize(int size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /** Unit text of the items, e.g. a year, month or day label. */
    public void setTextType(String type) {
        textType = type;
    }

    /**
     * Gives the view of one item: a TextView with the item's text, styled by configureTextView.
     * A TextView passed as convertView is reused.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView instanceof TextView) {
            view = (TextView) convertView;
        } else {
            view = new TextView(context);
            // TextView needs layout params before setText, even when drawn by hand.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        configureTextView(view);
        CharSequence text = getItemText(index);
        view.setText(text == null ? "" : text);
        return view;
    }

    /** Styles an item's TextView; subclasses may add to it. */
    protected void configureTextView(TextView view) {
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
    }
}
