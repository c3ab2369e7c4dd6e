/*
 * Tells whether an app package is installed with a version code inside that package's minimum and
 * maximum range. The lookup goes through the package manager of a weakly held context.
 */
package com.yandex.mobile.ads.nativeads.loader;

import android.content.Context;

import com.yandex.mobile.ads.Utils;
import com.yandex.mobile.ads.nativeads.model.AppPackage;

import java.lang.ref.WeakReference;

public class PackageVersionChecker {

    private final WeakReference<Context> contextRef;

    public PackageVersionChecker(final Context pContext) {
        this.contextRef = new WeakReference<Context>(pContext);
    }

    public boolean isVersionAllowed(final AppPackage pPackage) {
        final Context context = contextRef.get();
        // A context that has been collected, or a null package, gives false, the same answer as an
        // app that is not installed.
        if (context != null && pPackage != null) {
            final String packageName = pPackage.getPackageName();
            // The bounds fall back to 0 and Integer.MAX_VALUE when Utils.parseInt uses its
            // default, so a package with no limits passes at any installed version.
            final int minVersion = Utils.parseInt(pPackage.getMinVersion(), 0);
            final int maxVersion = Utils.parseInt(pPackage.getMaxVersion(), Integer.MAX_VALUE);
            try {
                final int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                // Both bounds are inclusive: a range of 10 to 20 accepts versions 10 and 20 but
                // rejects 21.
                return (minVersion <= versionCode) && (versionCode <= maxVersion);
            } catch (final Exception e) {
                // Any lookup failure, such as a package that is not installed, counts as not
                // allowed.
                return false;
            }
        }
        return false;
    }
}
