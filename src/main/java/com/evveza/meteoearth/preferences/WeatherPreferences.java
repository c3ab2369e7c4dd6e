/*
 * Builds the settings screen from an XML preference resource, then removes or wires up entries
 * depending on the store build, the device type and the locale's country. The info, legal, app and
 * account entries open a popup, another app or another activity, mostly through the host activity
 * returned by getParentOrSelf. The unit list preferences show their current unit label as summary.
 * These summaries are filled once in onCreate and refreshed by the change listener, which is
 * registered in onResume and unregistered in onPause. On every pause the six unit values are read
 * back from the default shared preferences and pushed into the Settings singleton.
 */
package com.evveza.meteoearth.preferences;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.intent.ActivityLauncher;
import com.evveza.meteoearth.utils.intent.AppLauncher;
import com.evveza.meteoearth.utils.intent.InfoPopup;
import com.evveza.meteoearth.utils.tvcontrol.TvControlUtils;
import com.evveza.meteoearth.utils.tvcontrol.amazonfiretv.AmazonFireTVControl;
import com.evveza.meteoearth.utils.tvcontrol.androidtv.AndroidTVMenu;
import com.evveza.meteoearth.utils.talnelio.TalneLioUtils;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.framework.talnelio.model.AltitudeUnits;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

/**
 * Settings screen of the app
*/

public class WeatherPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Scratch reference reused for each unit list preference in turn; after onCreate or a change
	 * event it holds whichever preference was looked up last, so no code should rely on which one
	 * it is.
	 */
	private ListPreference unitPreference;
	
	/**
	 * Takes the country code from the application's configuration locale and compares it
	 * case-insensitively with six ISO country codes; an empty country code matches none and yields
	 * false. Only the RainToday entry depends on this.
	 */
	private boolean isWesternEuropeanCountry(){
		String countryCode = MeteoEarthApplication.getInstance().getResources().getConfiguration().locale.getCountry();
		return	"DE".equalsIgnoreCase(countryCode) ||
				"FR".equalsIgnoreCase(countryCode) ||
				"CH".equalsIgnoreCase(countryCode) ||
				"GB".equalsIgnoreCase(countryCode) ||
				"IE".equalsIgnoreCase(countryCode) ||
				"NL".equalsIgnoreCase(countryCode) ;
	}
	
	/**
	 * Returns false only for a Google build running below API level 16; every other build type,
	 * and every Google build at level 16 or above, counts as supported.
	 */
	public static boolean isSupportedOnThisDevice(){
		if(StoreTools.isGoogleBuild() && android.os.Build.VERSION.SDK_INT < 16) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		LogUtil.logVerbose("WeatherPreferences", "onCreate()");
		super.onCreate(savedInstanceState);
		
		
		// The preferences are inflated before setContentView and before any findPreference lookup
		// below; the custom layout has to provide the list view that getListView returns, as
		// PreferenceActivity requires.
		addPreferencesFromResource(R.xml.weatherpreference);
		setContentView(R.layout.custompreference);
		// A transparent background and cache color hint let the layout's own background show
		// through the list, including while it scrolls.
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setCacheColorHint(Color.TRANSPARENT);

		// Runs before the other lookups and may remove the whole premium category, so its entries
		// are no longer found later.
		showHidePremiumPreferences();
		
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setTitle(getString(R.string.mainview_settings));
			// The up arrow is shown only outside TV mode; a click on it is handled in
			// onOptionsItemSelected.
			if(!TvControlUtils.isTvMode()){
				bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
			}
		}

		//News
		Preference prefNews = findPreference("newsPref");
		if (prefNews != null) {
			// On Amazon builds the news entry is removed from its "news" category instead of being
			// given a click handler; if that category is missing, the entry stays without a
			// handler.
			if (StoreTools.isAmazonBuild()) {
				PreferenceCategory newsPreferences = (PreferenceCategory) findPreference("news");
				if (newsPreferences != null) {
					newsPreferences.removePreference(prefNews);
				}
			}else {
				prefNews.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// News passes true to getInfoUrl and the tutorial below passes false, so
						// the two entries open different pages in the same kind of popup.
						InfoPopup dialog = new InfoPopup(TalneLioUtils.getInfoUrl(true),getString(R.string.prefs_newsinfo),null, null, true);
						// Launching from getParentOrSelf makes the popup start from the host
						// activity when this screen is embedded in another.
						dialog.launch(getParentOrSelf());
						return true;
					}
				});
			}
		}
		//Tutorial
		Preference prefTutorial = findPreference("tutorialPref");
		if(prefTutorial != null){
			prefTutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new InfoPopup(TalneLioUtils.getInfoUrl(false),getString(R.string.tutorial),"","",true).launch(getParentOrSelf());
					return true;
				}
			});
		}
		
		//Help
		Preference prefHelp = findPreference("help");
		if (prefHelp != null) {
			
			prefHelp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					InfoPopup dialog = new InfoPopup(TalneLioUtils.getHelpPageUrl(),getString(R.string.prefs_help),"","",true);
					dialog.launch(getParentOrSelf());				
					return true;
				}
			});
		}
		
		//About
		Preference prefAbout = findPreference("aboutPref");
		if (prefAbout != null) {
			
			prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Unlike the other popups, the About popup also receives the app version
					// string.
					InfoPopup dialog = new InfoPopup(TalneLioUtils.getLegalUrl(),getString(R.string.prefs_about),StoreTools.getVersion(),null, false);
					dialog.launch(getParentOrSelf());
					return true;
				}
			});			
		}

		//Private Policy
		Preference prefPrivate = findPreference("privatePref");
		if (prefPrivate != null) {
			
			prefPrivate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
										
					InfoPopup dialog = new InfoPopup(TalneLioUtils.getPrivacyUrl(),getString(R.string.private_policy),"","",false);
					dialog.launch(getParentOrSelf());
					return true;
				}
			});			
		}

		//Terms
		Preference prefTerms = findPreference("termsPref");
		if (prefTerms != null) {
			
			prefTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					InfoPopup dialog = new InfoPopup(TalneLioUtils.getTermsUrl(),getString(R.string.prefs_terms),"","",false);
					// The terms popup launches from this activity directly, not from
					// getParentOrSelf.
					dialog.launch(WeatherPreferences.this);
					return true;
				}
			});			
		}
		
		// If this category is not found, the store-specific app entries below cannot be removed
		// and simply stay, with no click handler.
		PreferenceCategory mgAppsPreferences = (PreferenceCategory) findPreference("evveza.apps");
		//MG Apps
		//TalneLio
		Preference prefMgAppsTalneLio = findPreference("mg_apps_wp");
		if (prefMgAppsTalneLio != null) {
			prefMgAppsTalneLio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The other app is addressed by its package name and the class name of its
					// start activity.
					new AppLauncher("com.mg.android", "com.mg.talnelio.SplashActivity").launch(getParentOrSelf());
					return true;
				}
			});
		}
		
		//AlertsPro
		Preference prefMgAppsAlertsPro = findPreference("mg_apps_ap");
		if (prefMgAppsAlertsPro != null) {
			// AlertsPro stays on Google builds only; on any other build it is taken out of the
			// apps category.
			if (StoreTools.isGoogleBuild()) {
				prefMgAppsAlertsPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new AppLauncher("com.mg.alertspro", "de.evveza.SplashActivity").launch(getParentOrSelf());
						return true;
					}
				});
			}else if (mgAppsPreferences != null){
				mgAppsPreferences.removePreference(prefMgAppsAlertsPro);
			}
		}
		
		//RainToday
		Preference prefMgAppsRainToday = findPreference("mg_apps_rt");
		if (prefMgAppsRainToday != null) {
			// RainToday needs both a Google build and a locale country from the six listed in
			// isWesternEuropeanCountry; otherwise it is removed.
			if (StoreTools.isGoogleBuild() && isWesternEuropeanCountry()) {
				prefMgAppsRainToday.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new AppLauncher("com.mg.raintoday", "com.mg.raintoday.SplashActivity").launch(getParentOrSelf());
						return true;
					}
				});
			}else if (mgAppsPreferences != null){
				mgAppsPreferences.removePreference(prefMgAppsRainToday);
			}
		}
		
		
		Preference prefSystem = findPreference("systemsettings_pref");
		if (prefSystem != null) {			
			prefSystem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new ActivityLauncher(SystemSectionPreferencesActivity.class).launch(getParentOrSelf());
					return true;
				}
			});
		}
		
		Preference enableSwrPush = findPreference("prefs_showswr_push");
		// On Fire TV or Android TV devices the push checkbox is removed from the "systemsettings"
		// category; elsewhere its summary shows yes or no from the stored flag, which counts as
		// true while unset.
		if(enableSwrPush != null && (AmazonFireTVControl.isAmazonFireTV() || AndroidTVMenu.isTvDevice())){
			PreferenceCategory systemPref = (PreferenceCategory) getPreferenceScreen().findPreference("systemsettings");
			if (systemPref !=  null) {
				systemPref.removePreference(enableSwrPush);
			}
		} else if (enableSwrPush != null) {
			enableSwrPush.setSummary(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefs_showswr_push", true) ? getString(R.string.yes) : getString(R.string.no));
		}
		
		// Each unit summary follows the same path: the stored string, or the resource default when
		// the key is unset, goes through Settings.getInteger to a unit index, and AltitudeUnits
		// turns that index into the label shown.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		unitPreference = (ListPreference) getPreferenceScreen().findPreference("temperaturePref");
		if (unitPreference != null) {
			unitPreference.setSummary(AltitudeUnits.temperatureUnit(Settings.getInteger(sharedPrefs.getString("temperaturePref", getString(R.string.prefs_temp_default)))));
		}	

		unitPreference = (ListPreference) getPreferenceScreen().findPreference("windPref");
		if (unitPreference != null) {
			unitPreference.setSummary(AltitudeUnits.windSpeedUnit(Settings.getInteger(sharedPrefs.getString("windPref", getString(R.string.prefs_wind_default)))));
		}
		
		unitPreference = (ListPreference) getPreferenceScreen().findPreference("currentPref");
		if (unitPreference != null) {
			// The current setting uses the short wind speed label, not the long one used for
			// windPref.
			unitPreference.setSummary(AltitudeUnits.windSpeedUnitShort(Settings.getInteger(sharedPrefs.getString("currentPref", getString(R.string.prefs_current_default)))));
		}
		
		unitPreference = (ListPreference) getPreferenceScreen().findPreference("pressurePref");
		if (unitPreference != null) {
			unitPreference.setSummary(AltitudeUnits.pressureUnit(Settings.getInteger(sharedPrefs.getString("pressurePref", getString(R.string.prefs_pressure_default)))));
		}
		
		unitPreference = (ListPreference) getPreferenceScreen().findPreference("precipitationPref");
		if (unitPreference != null) {
			unitPreference.setSummary(AltitudeUnits.precipitationUnit(Settings.getInteger(sharedPrefs.getString("precipitationPref", getString(R.string.prefs_precipitation_default)))));
		}
		
		unitPreference = (ListPreference) getPreferenceScreen().findPreference("altitudePref");
		if (unitPreference != null) {
			unitPreference.setSummary(AltitudeUnits.altitudeUnit(Settings.getInteger(sharedPrefs.getString("altitudePref", getString(R.string.prefs_altitude_default)))));
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {		
		// The up arrow just finishes this activity, returning to whatever started it.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		int temp, wind, pressure, precipitation, altitude, current;
		Settings settings = Settings.getInstance();
		// Unregistering first stops summary updates and analytics events once the screen is no
		// longer in front.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		// The read-back runs on every pause whether or not anything changed, so Settings always
		// matches the stored values when the user leaves this screen.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		temp = Settings.getInteger(sharedPrefs.getString("temperaturePref", getString(R.string.prefs_temp_default)));
		wind = Settings.getInteger(sharedPrefs.getString("windPref", getString(R.string.prefs_wind_default)));
		pressure = Settings.getInteger(sharedPrefs.getString("pressurePref", getString(R.string.prefs_pressure_default)));
		precipitation = Settings.getInteger(sharedPrefs.getString("precipitationPref", getString(R.string.prefs_precipitation_default)));
		altitude = Settings.getInteger(sharedPrefs.getString("altitudePref", getString(R.string.prefs_altitude_default)));
		current = Settings.getInteger(sharedPrefs.getString("currentPref", getString(R.string.prefs_current_default)));
		// Temperature, wind, pressure and precipitation are loaded in one call; altitude and
		// current have their own loaders.
		settings.load(temp, wind, pressure, precipitation);
		settings.loadAltitudeUnit(altitude);
		settings.loadCurrentUnit(current);

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		LogUtil.logVerbose("WeatherPreferences", "OnResume()");
		// Paired with the unregister in onPause, so the listener is active only while this screen
		// is resumed.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// For each unit key the handler finds the list preference again, recomputes its label the
		// same way as onCreate, shows it as summary and sends a "set_metrics" analytics event with
		// a short prefix and the label.
		switch (key) {
		case "temperaturePref":
			unitPreference = (ListPreference) getPreferenceScreen().findPreference("temperaturePref");
			String value = AltitudeUnits.temperatureUnit(Settings.getInteger(sharedPrefs.getString("temperaturePref", getString(R.string.prefs_temp_default))));
			unitPreference.setSummary(value);	
			AnalyticsTracker.sendEvent(this, "set_metrics", "Temp --> " + value);
			break;
		case "windPref":
			unitPreference = (ListPreference) getPreferenceScreen().findPreference("windPref");
			value = AltitudeUnits.windSpeedUnit(Settings.getInteger(sharedPrefs.getString("windPref", getString(R.string.prefs_wind_default))));
			unitPreference.setSummary(value);
			AnalyticsTracker.sendEvent(this, "set_metrics", "Wind --> " + value);
			break;	
		case "currentPref":
			unitPreference = (ListPreference) getPreferenceScreen().findPreference("currentPref");
			value = AltitudeUnits.windSpeedUnitShort(Settings.getInteger(sharedPrefs.getString("currentPref", getString(R.string.prefs_current_default))));
			unitPreference.setSummary(value);
			AnalyticsTracker.sendEvent(this, "set_metrics", "Current --> " + value);
			break;
		case "pressurePref":
			unitPreference = (ListPreference) getPreferenceScreen().findPreference("pressurePref");
			value = AltitudeUnits.pressureUnit(Settings.getInteger(sharedPrefs.getString("pressurePref", getString(R.string.prefs_pressure_default))));
			unitPreference.setSummary(value);			
			AnalyticsTracker.sendEvent(this, "set_metrics", "Pres --> " + value);
			break;
		case "precipitationPref":
			unitPreference = (ListPreference) getPreferenceScreen().findPreference("precipitationPref");
			value = AltitudeUnits.precipitationUnit(Settings.getInteger(sharedPrefs.getString("precipitationPref", getString(R.string.prefs_precipitation_default))));
			unitPreference.setSummary(value);		
			AnalyticsTracker.sendEvent(this, "set_metrics", "Prec --> " + value);
			break;
		case "altitudePref":
			unitPreference = (ListPreference) getPreferenceScreen().findPreference("altitudePref");
			value = AltitudeUnits.altitudeUnit(Settings.getInteger(sharedPrefs.getString("altitudePref", getString(R.string.prefs_altitude_default))));
			unitPreference.setSummary(value);		
			AnalyticsTracker.sendEvent(this, "set_metrics", "Alti --> " + value);
			break;
		case "prefs_showswr_push":
			CheckBoxPreference enableSwrPush = (CheckBoxPreference) getPreferenceScreen().findPreference("prefs_showswr_push");
			// The same default of true as in onCreate keeps the summary consistent when the flag
			// has never been stored; the analytics label is ON or OFF.
			boolean swrPush = sharedPrefs.getBoolean("prefs_showswr_push", true);
			enableSwrPush.setSummary(swrPush ? getString(R.string.yes) : getString(R.string.no));
			AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getInstance(), "preferences", "Switch Push", swrPush ? "ON" : "OFF");
			break;
		// Keys not listed here, such as the news or system entries, need no summary update.
		default:
			break;
		}
		
	}
	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop reports are paired with the visible lifetime of the activity.
		AnalyticsTracker.reportActivityStart(this);	
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.reportActivityStop(this);
	}
	
	/**
	 * When the app is always premium or the device is unsupported, the premium category is removed
	 * and the method returns before any handler is set. If that category is not found, it falls
	 * through and wires the account and status entries as usual.
	 */
	void showHidePremiumPreferences() {
		LogUtil.logVerbose("WeatherPreferences", "showHidePremiumPreferences");
		if( StoreTools.isAlwaysPremium() || isSupportedOnThisDevice() == false ) {
			// remove the whole category holding the premium status
			PreferenceScreen prefScreen = getPreferenceScreen();
			if( prefScreen != null ) {
				PreferenceManager prefMgr = getPreferenceManager();
				// The lookup searches the whole hierarchy through the PreferenceManager, but
				// removePreference on the screen removes only a direct child of the root screen.
				Preference premiumPreference = prefMgr.findPreference("premiumnstatus");
				if( premiumPreference != null) {
					prefScreen.removePreference(premiumPreference);
					return;
				}
			}
		}
		
		Preference prefAccount = findPreference("user_account");
		if (prefAccount != null) {
			// On Amazon builds the account entry is removed from the premium category; on other
			// builds it opens the login screen.
			if (StoreTools.isAmazonBuild()) {
				PreferenceCategory amazonPreferences = (PreferenceCategory) findPreference("premiumnstatus");
				if (amazonPreferences != null) {
					amazonPreferences.removePreference(prefAccount);
				}
			}else {
				prefAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The intent is built with the host activity as context but started
						// through this activity.
						Intent intent = new Intent(getParentOrSelf(), com.evveza.meteoearth.preferences.LoginActivity.class);
						startActivity(intent);
						return true;
					}
				});
			}
		}

		Preference prefStatus = findPreference("user_status_premium");
		if (prefStatus != null) {

			prefStatus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The premium status screen, by contrast, is started by the host activity
					// itself.
					Activity root = getParentOrSelf();
					if(root != null) {
						Intent intent = new Intent(root, com.evveza.meteoearth.preferences.PremiumStateActivity.class);
						root.startActivity(intent);
					}
					return true;
				}
			});			
		}

	}
	
	/**
	 * Returns the activity that embeds this one when getParent is not null, otherwise this
	 * activity, so launches and popups always get a usable activity.
	 */
	Activity getParentOrSelf() {
		Activity A = getParent();
		if( A == null )
			A = this; 
		return A;
	}	
}
