/*
 * Routes error messages, with an optional exception, to Android's Log under the given tag, while
 * the info, verbose and debug toggles do nothing and isLoggingEnabled always reports false.
 */
package com.mg.framework.talnelio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class LogUtil {

	private static String TAG = "Log";

	@Deprecated
	public static void setDebugEnabled(boolean enabled) {
	}

	public static boolean isLoggingEnabled() {
		return false;
	}

	public static boolean isDebuggable(Context ctx) {
		boolean debuggable = false;
		String pn = ctx.getPackageName();
		PackageInfo appInfo;
		try {
			appInfo = ctx.getPackageManager().getPackageInfo(pn, 0);
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
		// FLAG_DEBUGGABLE is set when the app is built debuggable; a failed package lookup yields
		// false instead.
		if((appInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			debuggable = true;
		return debuggable;
	}

	public static void logInfo(String tag, String info, Object... values) {
	}
	
	public static void logError(String method, String info) {
		// The method argument is used as the Log tag.
		Log.e(method, info);
	}
	
	public static void logErrorWithException(String method, String info, Exception exc) {
		Log.e(method, info, exc);
	}
    
	public static void logVerbose(String tag, String info) {
    }

}
