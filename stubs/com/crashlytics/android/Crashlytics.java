// Stand-in for Crashlytics (not served by the registry): a kit with no crash service behind it.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
