package com.evveza.meteoearth.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import com.evveza.meteoearth.utils.tvcontrol.TvControlUtils;
import com.evveza.meteoearthbase.utils.Display;

public class DeviceUtils {
	/**Device is considered any screen size below EXTRA LARGE*/
	public static boolean isBelowXLarge(Context context) {
		// Any size below XLARGE counts, including an undefined screen layout size.
		return Display.getScreenLayoutSize(context) < Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/** Large and extra large screens count as tablets. */
	public static boolean isTablet(Context context) {
		return Display.getScreenLayoutSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isSmallScreen(Context context) {
		return Display.getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	/** A TV of any make: Fire TV devices report the television UI mode too. */
	public static boolean isTvDevice(Context context) {
		return TvControlUtils.isTvMode();
	}

	/** Devices the system marks as low on memory. */
	public static boolean isLimitedDevice(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return manager != null && manager.isLowRamDevice();
	}
}
