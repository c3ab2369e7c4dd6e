// Stand-in for the support library's MultiDex (served only as an AAR): a JVM has no secondary dex
// files, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {}

    public static void install(Context context) {
    }
}
