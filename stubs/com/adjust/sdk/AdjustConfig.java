// Stand-in for the Adjust SDK's configuration (served only as an AAR): the log level.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    LogLevel logLevel;

    public AdjustConfig(Context context, String appToken, String environment) {
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
