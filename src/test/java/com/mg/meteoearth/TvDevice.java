package com.mg.meteoearth;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.evveza.meteoearth.utils.tvcontrol.androidtv.AndroidTVMainActivity;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import sun.misc.Unsafe;

/**
 * Makes the Robolectric device a TV before the globe screen starts. Robolectric resets the UI mode
 * and Build after each test; the Amazon build flag is this JVM's, so a Fire TV test calls
 * {@link #reset()} when it ends.
 */
public final class TvDevice {

    private TvDevice() {
    }

    /**
     * "androidtv": an Android TV, started from the TV launcher's activity; "firetv": a Fire TV
     * (television mode, Amazon's maker and model name, the Amazon build); else the phone. Returns
     * the activity to start.
     */
    public static Class<? extends MainActivity> set(String kind) {
        // Both TV kinds need television mode; only the Fire TV adds the Amazon maker, model and
        // build flag below.
        if ("androidtv".equals(kind) || "firetv".equals(kind)) {
            UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
            shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        if ("firetv".equals(kind)) {
            ShadowBuild.setManufacturer("Amazon");
            ShadowBuild.setModel("AFTMM");
            amazonBuild(true);
        }
        // A Fire TV starts MainActivity, as a phone does; only the Android TV starts from the
        // launcher's activity.
        return "androidtv".equals(kind) ? AndroidTVMainActivity.class : MainActivity.class;
    }

    /**
     * Writes false, not the build's own value. TvRemoteTest's tearDown calls this after every
     * test, Fire TV or not.
     */
    public static void reset() {
        amazonBuild(false);
    }

    /** BuildConfig.IsAmazon is a constant of the build; StoreTools reads the field itself. */
    private static void amazonBuild(boolean on) {
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            Field flag = BuildConfig.class.getField("IsAmazon");
            // Field.set throws on a static final field, so the flag is written straight into the
            // class's static storage. Code that inlined the constant when compiled keeps the built
            // value.
            unsafe.putBoolean(unsafe.staticFieldBase(flag), unsafe.staticFieldOffset(flag), on);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
