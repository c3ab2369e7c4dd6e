/*
 * Reads screen density and landscape orientation from a Context, falling back to density 1 and
 * not-landscape when the context is null.
 */
package com.mg.framework.talnelio.tools;

import android.content.Context;
import android.content.res.Configuration;

public abstract class DisplayUtil {
	public static float getDensity(Context context) {
    	return context != null ? context.getApplicationContext().getResources().getDisplayMetrics().density : 1f;
    }
    
    public static boolean isLandscape(Context context) {
    	return context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
