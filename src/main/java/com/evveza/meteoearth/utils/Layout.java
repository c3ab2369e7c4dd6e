/*
 * Returns true for any screen layout size smaller than extra-large, so callers use the reduced
 * layout.
 */
package com.evveza.meteoearth.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.evveza.meteoearthbase.utils.Display;

public class Layout {

    public static boolean useReducedLayout(Context context) {
        return Display.getScreenLayoutSize(context) < Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
