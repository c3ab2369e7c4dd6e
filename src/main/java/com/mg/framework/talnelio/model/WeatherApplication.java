/*
 * On onCreate, stores the application context and display density in static fields so static
 * callers can read them; until then they stay null and 1.
 */
package com.mg.framework.talnelio.model;

import android.app.Application;
import android.content.Context;

import com.mg.framework.talnelio.tools.DisplayUtil;

/**
 * The singleton application
 */
public abstract class WeatherApplication extends Application {
    public static float displayScale = 1;

    private static Context appContext;

    public static Context getAppContext(){
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        displayScale = DisplayUtil.getDensity(getApplicationContext());
    }
}
