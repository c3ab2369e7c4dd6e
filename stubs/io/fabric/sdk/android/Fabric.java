// Stand-in for the Fabric SDK (not served by the registry): there is no crash service, so its kits
// are not started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    /**
     * Unlike Fabric, which sets up the given kits on its first call, this ignores the context and
     * kits and always returns one empty instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
