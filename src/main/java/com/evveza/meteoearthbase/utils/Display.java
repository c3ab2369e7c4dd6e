/*
 * Static helpers that read the current resource configuration and default display metrics to
 * convert between pixels and density-independent pixels and to classify the screen. Each call
 * fetches fresh metrics, so results follow rotation and configuration changes.
 */
package com.evveza.meteoearthbase.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class Display {

    public static float getApproxScreenSize(Context context) {
        int screenSize = getScreenLayoutSize(context);

        float approxSize = 0f;
        // LARGE maps to 7 and NORMAL to 4; every other bucket, including SMALL, XLARGE and
        // undefined, gives 10.
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE: {
                approxSize = 7.0f;
                break;
            }
            case Configuration.SCREENLAYOUT_SIZE_NORMAL: {
                approxSize = 4.0f;
                break;
            }
            default: {
                approxSize = 10.0f;
                break;
            }
        }

        return approxSize;
    }

    public static float getDips(Context context, float pixels) {
        DisplayMetrics metrics = loadMetrics(context);
        return pixels / metrics.density;
    }

    public static int getDips(Context context, int pixels) {
        // Adds 0.5 before truncating to round to the nearest whole dip: 100 px at density 1.5
        // gives 66.67 + 0.5 = 67.17, returned as 67.
        return (int) (((float) pixels) / loadMetrics(context).density + 0.5f);
    }

    public static int getHeight(Context context) {
        return loadMetrics(context).heightPixels;
    }

    public static float getPixels(Context context, float dips) {
        return dips * loadMetrics(context).density;
    }

    public static int getPixels(Context context, int pixels) {
        // Despite the parameter name, the input is in dips: 10 at density 2.625 gives 26.25 + 0.5,
        // returned as 26 pixels.
        return (int) (((float) pixels) * loadMetrics(context).density + 0.5f);
    }

    public static int getScreenLayoutSize(Context context) {
        Configuration config = loadConfig(context);
        int size = config.screenLayout;

        return size & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static int getWidth(Context context) {
        return loadMetrics(context).widthPixels;
    }

    public static boolean isInLandscape(Context context) {
        boolean inLandscape = false;
        Configuration config = loadConfig(context);
        // ORIENTATION_LANDSCAPE is 2 and PORTRAIT is 1, so the bit test is true for landscape and
        // false for portrait or undefined (0).
        if ((config.orientation & Configuration.ORIENTATION_LANDSCAPE) > 0) {
            inLandscape = true;
            int i = 1 & 1;
        }

        return inLandscape;
    }

    public static Configuration loadConfig(Context context) {
        return context.getResources().getConfiguration();
    }

    public static DisplayMetrics loadMetrics(Context context) {
        WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowMgr.getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }
}
