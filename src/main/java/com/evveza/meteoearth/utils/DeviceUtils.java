package com.evveza.meteoearth.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.evveza.meteoearthbase.utils.Display;

public class DeviceUtils {
	/**Device is considered any screen size below EXTRA LARGE*/
	public static boolean isBelowXLarge(Context context) {
		// Any size below XLARGE counts, including an undefined screen layout size.
		return Display.getScreenLayoutSize(context) < Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
}
