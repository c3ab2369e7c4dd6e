/*
 * Preference screen for system settings, built from an XML resource, that holds the analytics
 * opt-out and, for some users, an ads switch. onCreate fills each checkbox summary with yes or no
 * from the stored value, and removes the ads switch for users who do not qualify for it. While the
 * screen is resumed it listens for preference changes; on each change it rewrites the summaries,
 * sends analytics events and asks the user to reload. Static helpers read install and analytics
 * flags from the default shared preferences. Start, stop, pause and resume are also reported to
 * the analytics tracker.
 */
package com.evveza.meteoearth.preferences;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.tvcontrol.TvControlUtils;
import com.evveza.meteoearth.utils.tvcontrol.amazonfiretv.AmazonFireTVControl;
import com.evveza.meteoearth.utils.tvcontrol.androidtv.AndroidTVMenu;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

public class SystemSectionPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * True only when Play services report SUCCESS; any other status, such as an update being
     * required, counts as unavailable.
     */
    public static boolean isPlayServicesAvailable(final Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isAnalyticsAllowed(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            settings.getBoolean("meteoearth.preferences.analytics_disabled", true);
        }
        return true;
    }

    /**
     * The user's opt-out; analytics stay on while the key is missing.
     */
    public static boolean isAnalyticsDisabled(final Context context) {
        // Reads the same key that the checkbox writes, so a checked box means analytics are
        // disabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("meteoearth.preferences.analytics_disabled", false);
    }

    /**
     * Returns false both when the key is absent and when no preferences object is returned, so
     * without the stored flag the ads switch is removed in onCreate.
     */
    public static boolean wasInstalledBeforeFreemium(final Context context){
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            return settings.getBoolean("com.mg.meteoearth.installed_before_freemium", false);
        }
        return false;
    }

	/**
	 * The OK button has an empty listener, so pressing it only dismisses the dialog.
	 */
	private static void showMessageDialog(Context context, String message) {
		AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.setMessage(message);
		ad.setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
				});
		ad.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.logVerbose("WeatherPreferences", "onCreate()");
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.system_section_preference);
		setContentView(R.layout.custompreference);
		// The list background and cache colour hint are made transparent so the custom layout's
		// background shows through, including while scrolling.
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setCacheColorHint(Color.TRANSPARENT);

		// Set the standard Actionbar with home button
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.prefs_system_settings));
			// On TV the up arrow is not shown.
			if (!TvControlUtils.isTvMode()) {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
			}
		}

		// The application context's default preferences are the same store that backs the
		// preference screen.
		final Context context = MeteoEarthApplication.getAppContext();

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// update analytics switch description
		final CheckBoxPreference analyticsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("meteoearth.preferences.analytics_disabled");
		if (analyticsPref != null) {
			// by default analytics are enabled
			boolean b = preferences.getBoolean("meteoearth.preferences.analytics_disabled", false);
			final String optionText = b ? getString(R.string.yes) : getString(R.string.no);
			analyticsPref.setSummary(optionText);
		}

        // update ads description
        final CheckBoxPreference adsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("com.mg.meteoearth.adsdisabled");
        if (adsPref != null) {
            // The ads switch stays only when the installed-before-freemium flag is set, the user
            // is not premium, and the device is neither Fire TV nor Android TV. In every other
            // case it is removed from the "system" category.
            if (wasInstalledBeforeFreemium(MeteoEarthApplication.getAppContext()) &&
                    !Settings.getInstance().isPremium() && !AmazonFireTVControl.isAmazonFireTV() && !AndroidTVMenu.isTvDevice()){

                // The summary is the yes/no word, a blank line, then the switch-off explanation.
                final String optionNoText = getString(R.string.no) + "\n\n" + getString(R.string.switch_off_ads);
                final String optionYesText = getString(R.string.yes) + "\n\n" + getString(R.string.switch_off_ads);

                final boolean b = preferences.getBoolean("com.mg.meteoearth.adsdisabled", false);
                final String optionText = b ? optionYesText : optionNoText;
                adsPref.setSummary(optionText);
            }else{
                //remove prefs for users without disable / remove ads options
                PreferenceCategory pc = (PreferenceCategory)getPreferenceScreen().findPreference("system");
                if (pc != null) {
                    pc.removePreference(adsPref);
                }
            }
        }

	}

	// For the option menu.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Stopping this activity == moving one level up in action bar
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		LogUtil.logVerbose("WeatherPreferences", "onPause()");
		// Unregistering here pairs with the registration in onResume, so changes made while the
		// screen is paused do not update it.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		AnalyticsTracker.pauseAdjust(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.logVerbose("WeatherPreferences", "OnResume()");
		if (getPreferenceScreen() != null) {
			// The listener is active only while the screen is resumed, so
			// onSharedPreferenceChanged runs only while the preference screen is shown.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		AnalyticsTracker.resumeAdjust(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        // Rebuilds the same two-part summary used in onCreate and reports the new state. The event
        // label is inverted: "OFF" means the user disabled ads.
        if (key.equals("com.mg.meteoearth.adsdisabled")) {

            final CheckBoxPreference cb = (CheckBoxPreference) getPreferenceScreen().findPreference("com.mg.meteoearth.adsdisabled");
            final boolean adDisabled = sharedPreferences.getBoolean("com.mg.meteoearth.adsdisabled", false);

            final String optionNoText = getString(R.string.no) + "\n\n" + getString(R.string.switch_off_ads);
            final String optionYesText = getString(R.string.yes) + "\n\n" + getString(R.string.switch_off_ads);
            if (adDisabled) {
                cb.setSummary(optionYesText);
            } else {
                cb.setSummary(optionNoText);
            }

            AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "preferences", "Switch ads by user", adDisabled ? "OFF" : "ON");

        }


		if (key.equals("meteoearth.preferences.analytics_disabled")) {
			CheckBoxPreference cb = (CheckBoxPreference) getPreferenceScreen().findPreference("meteoearth.preferences.analytics_disabled");
            if (cb != null) {
                // On disable, the OFF event goes straight to the app tracker, but only when Play
                // services are available. On enable, the ON event is sent and stored analytics
                // data is cleared.
                final boolean onwarddisabled = sharedPreferences.getBoolean("meteoearth.preferences.analytics_disabled", false);
                if (onwarddisabled) {
                    cb.setSummary(getString(R.string.yes));
                    if(isPlayServicesAvailable(MeteoEarthApplication.getAppContext())) {
                        Tracker tracker = AnalyticsTracker.getTracker(MeteoEarthApplication.getAppContext(), AnalyticsTracker.TrackerType.APP_TRACKER);
                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder().setCategory("preferences").setAction("Switch Analytics").setLabel("OFF").build());
                        }

                    }
                } else {
                    cb.setSummary(getString(R.string.no));
                    AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "preferences", "Switch Analytics", "ON");
                    AnalyticsTracker.clearAnalyticsData();
                }
            }
			// The reload notice appears for every change of the analytics key, even when no
			// checkbox was found.
			showMessageDialog(this, getString(R.string.must_reload));
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are reported to the tracker in step with the activity lifecycle.
		AnalyticsTracker.reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.reportActivityStop(this);
	}

}
