// Stand-in for the Facebook SDK (served only as an AAR): there is no Facebook service to report to,
// so initialising it does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {}

    public static void sdkInitialize(Context context) {
    }
}
