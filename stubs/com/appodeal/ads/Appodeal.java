// Stand-in for the Appodeal ad SDK (not served by the registry): it loads no ads, so no ad type
// is ever reported as loaded.
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {
    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }
}
