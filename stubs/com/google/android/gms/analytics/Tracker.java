// Stand-in for a Google Analytics tracker (served only as an AAR): there is no analytics service
// to send to, so hits are written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String property;
    private String screenName;

    Tracker(String property) {
        this.property = property;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.v("Analytics", property + " " + screenName + " " + hit);
    }
}
