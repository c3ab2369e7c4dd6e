// Stand-in for the Adjust SDK (served only as an AAR): there is no attribution service to report
// to, so sessions and events are written to the log once the SDK is configured.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        log("session resumed");
    }

    public static void onPause() {
        log("session paused");
    }

    public static void trackEvent(AdjustEvent event) {
        log("event " + event.eventToken + " " + event.revenue + " " + event.currency + " " + event.partnerParameters);
    }

    private static void log(String message) {
        if (config != null && config.logLevel == LogLevel.VERBOSE) {
            Log.v("Adjust", message);
        }
    }
}
