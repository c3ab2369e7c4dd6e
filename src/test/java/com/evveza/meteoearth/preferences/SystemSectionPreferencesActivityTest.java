/*
 * Opens the system-section preferences, clicks one preference by its key and checks what was
 * stored. One test covers the analytics opt-out together with its must-reload dialog. The other
 * covers the ads switch for an install flagged as made before freemium.
 */
package com.evveza.meteoearth.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.mg.meteoearth.R;
import com.mg.meteoearth.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemSectionPreferencesActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SystemSectionPreferencesActivity open() {
        // setup() runs the activity through create, start and resume, so its preferences are ready
        // to be clicked.
        return Robolectric.buildActivity(SystemSectionPreferencesActivity.class).setup().get();
    }

    private static void click(SystemSectionPreferencesActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // Runs the preference's click handling as a tap on the screen would.
        preference.performClick(activity.getPreferenceScreen());
    }

    @Test
    public void analyticsOptOutIsStored() {
        SystemSectionPreferencesActivity activity = open();
        // A single click from the default state is expected to leave analytics disabled.
        click(activity, "meteoearth.preferences.analytics_disabled");

        assertTrue(AnalyticsTracker.isAnalyticsDisabled(context));
        assertEquals(activity.getString(R.string.must_reload),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void adsSwitchIsStoredForEarlyInstalls() {
        // The early-install flag is committed before the activity opens, so it is already stored
        // when the screen is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.mg.meteoearth.installed_before_freemium", true).commit();
        SystemSectionPreferencesActivity activity = open();
        click(activity, "com.mg.meteoearth.adsdisabled");

        // A new SessionManager reads the stored choice from the context, so this checks the stored
        // value and not state held in memory.
        assertFalse(new SessionManager().adsEnabled(context));
    }
}
