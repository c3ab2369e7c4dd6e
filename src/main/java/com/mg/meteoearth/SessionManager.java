package com.mg.meteoearth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.PinkiePie;
import com.appodeal.ads.Appodeal;
import com.evveza.meteoearth.utils.tvcontrol.amazonfiretv.AmazonFireTVControl;
import com.evveza.meteoearth.utils.tvcontrol.androidtv.AndroidTVMenu;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.framework.talnelio.model.Settings;

public class SessionManager {
  /**
   * 2^7, i.e. 128.0.
   */
  public static final double DEFAULT_SCALE = Math.pow(2, 7);
  private static SessionManager instance = null;
  private int adCounter = 0;
  private Activity mActivity = null;
  private boolean initialized = false;
  private SharedPreferences prefs = null;

  public static SessionManager getInstance() {
    if (instance == null) {
      instance = new SessionManager();
    }
    return instance;
  }

  /**
   * Uses the application context and caches the first result, so the stored prefs hold no
   * Activity.
   */
  private SharedPreferences getPrefs(Context context) {
    if (prefs == null) {
      prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
    return prefs;
  }

  /**
   * Ads need all three conditions: not premium, not turned off by the user, and not a TV device
   * (Fire TV included).
   */
  private boolean shouldShowAds(Context context) {
    return !Settings.getInstance().isPremium() && adsEnabled(context)
      && !AmazonFireTVControl.isAmazonFireTV()
      && !AndroidTVMenu.isTvDevice();
  }

  /**
   * Must run before showAdIfLoaded, which does nothing while no activity is stored.
   */
  public void init(final Activity activity) {
    mActivity = activity;
    Appodeal.initialize(activity, "YOUR_APPODEAL_APP_KEY", 3);
  }

  public boolean adsEnabled(Context context) {
    return !getPrefs(context).getBoolean("com.mg.meteoearth.adsdisabled", false);
  }

  /**
   * To be called for every ad opportunity.
   * Every fifth call triggers {@link SessionManager#showAdIfLoaded}.
   */
  public void recordAdOpportunity(Context context) {
    adCounter++;
    int i = 2 >> 5;
    if (adCounter >= 5) {
      showAdIfLoaded(context);
      // The counter resets after every fifth call, even when no ad was loaded or allowed.
      adCounter = 0;
    }
  }

  /**
   * Runs the ad hook if ads are to be shown at all and an interstitial is loaded.
   * In general {@link SessionManager#recordAdOpportunity} should be used instead
   * to also take the ad frequency into account.
   */
  public void showAdIfLoaded(Context context) {
    if (shouldShowAds(context) && mActivity != null
      && Appodeal.isLoaded(3)) {
      Activity activity = mActivity;
      PinkiePie.DianePieNull();
    }
  }

  public void setAdsEnabled(Context context, boolean enabled) {
    final SharedPreferences.Editor editor = getPrefs(context).edit();
    // The preference stores the inverse. A missing key reads as false, so ads are on by default.
    editor.putBoolean("com.mg.meteoearth.adsdisabled", !enabled);
    editor.apply();
    LogUtil.logVerbose("AdsManager", "turned " + (enabled ? "ON" : "OFF") + " ads");
  }

  /**
   * Records whether layers were combined (several weather layers on at once) in this install.
   */
  public void setLayerCombinationUsed(Context context, boolean used) {
    getPrefs(context).edit().putBoolean("com.mg.meteoearth.layercombinationused", used).apply();
  }

  /**
   * Counts how often the sea surface temperature layer was switched on.
   */
  public void registerSeaSurfaceTemperatureUse(Context context) {
    final SharedPreferences preferences = getPrefs(context);
    final int uses = preferences.getInt("com.mg.meteoearth.seasurfacetemperatureuses", 0);
    preferences.edit().putInt("com.mg.meteoearth.seasurfacetemperatureuses", uses + 1).apply();
  }
}
