// Stand-in for the Fabric SDK's kit base class (not served by the registry).
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected void onStart(Context context) {
    }
}
