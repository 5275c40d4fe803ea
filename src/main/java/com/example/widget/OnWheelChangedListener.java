package com.example.widget;

/**
 * Told when the current item of a wheel changes.
 */
public interface OnWheelChangedListener {

    /**
     * Called after the current item has changed.
     *
     * @param wheel    the wheel whose item changed
     * @param oldValue the old 0-based index
     * @param newValue the new 0-based index
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
