// Stand-in for a Google Analytics tracker: sends nothing.
package com.google.android.gms.analytics;

public final class Tracker {
    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
