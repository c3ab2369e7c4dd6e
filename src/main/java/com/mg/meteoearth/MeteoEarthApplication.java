/*
 * Application object that keeps a static reference to itself and offers static access to the
 * default preferences and to backup requests. On creation it loads favourites into the Settings
 * singleton, initialises Firebase, sets up analytics unless it is disabled, and starts cache
 * cleaning. checkPremiumState decides whether to run a premium check from a stored timestamp and
 * from the app-start count that incrementAppStartCount maintains. Its outcome therefore depends on
 * how many starts have been counted so far.
 */
package com.mg.meteoearth;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evveza.meteoearth.preferences.PremiumStateActivity;
import com.evveza.meteoearth.preferences.StoreTools;
import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.CacheCleaner;
import com.evveza.meteoearth.utils.premium.PremiumValidator;
import com.evveza.meteoearth.utils.talnelio.AndroidFavoriteStorage;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.model.WeatherApplication;
import com.mg.framework.talnelio.util.LogUtil;

import java.util.Calendar;
import java.util.Date;

public class MeteoEarthApplication extends WeatherApplication {
  /**
   * Stays null when analytics is disabled, since onCreate assigns it only otherwise.
   */
  public static AnalyticsTracker utils;
  private PremiumValidator premiumManager;

  /**
   * Created lazily by requestBackup.
   */
  private static BackupManager backupManager;
  private static MeteoEarthApplication instance;

  /**
   * The running application, or null before its onCreate.
   */
  public static MeteoEarthApplication getInstance() {
    return instance;
  }


  /**
   * The first call with a context only creates the manager and does not report a change; each
   * later call reports one through dataChanged. Without a context nothing happens.
   */
  public static void requestBackup() {
    if (backupManager == null && getAppContext() != null) {
      backupManager = new BackupManager(MeteoEarthApplication.getAppContext());
    } else if (backupManager != null) {
      backupManager.dataChanged();
    }
  }

  /**
   * Returns null until an application context is available, and getPrefsEditor passes that null
   * on.
   */
  public static SharedPreferences getDefaultPrefs() {
    if (getAppContext() != null) {
      return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }
    return null;
  }

  public static SharedPreferences.Editor getPrefsEditor() {
    final SharedPreferences prefs = getDefaultPrefs();
    if (prefs != null) {
      return prefs.edit();
    } else {
      return null;
    }
  }

  /**
   * Checks the app's declared target SDK, not the SDK of the device it runs on.
   */
  public static boolean isTargetSdk26OrAbove() {
    if (MeteoEarthApplication.getAppContext() != null && MeteoEarthApplication
      .getAppContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
      return true;
    }
    return false;
  }

  public void checkPremiumState() {
    boolean checkPremium = true;
    // Amazon builds leave the decision to PremiumValidator; other builds use the stored premium
    // timestamp below.
    if (StoreTools.isAmazonBuild()) {
      if (premiumManager == null) {
        premiumManager = PremiumValidator.getInstance();
      }
      premiumManager.validatePremium();
    } else {
      final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      final Settings s = Settings.getInstance();
      final long time = pref.getLong("premium", 0);
      if (time > 0) {
        final Date date = new Date(time);
        final Calendar calendar = Calendar.getInstance();
        // Read from the current time before the same calendar is overwritten with the stored date,
        // so this must stay above setTime.
        final boolean firstOfJanuary = (1 == calendar.get(Calendar.YEAR)
          && 1 == (calendar.get(Calendar.SECOND) & 1));
        if (!firstOfJanuary) {
          // Skips the check when bit 4 or bit 16 of the start count is set. For example, 4 & 20 =
          // 4 skips, 8 & 20 = 0 checks, and 21 & 20 = 20 skips.
          if ((pref.getInt("appCount", 0) & 20) != 0) {
            checkPremium = false;
          }
        }
        calendar.setTime(date);
        s.setPremium(calendar);
        // Debuggable builds run the check whenever a premium date is stored, whatever the start
        // count.
        if ((checkPremium || LogUtil.isDebuggable(this)) && !StoreTools.isAmazonBuild()) {
          PremiumStateActivity.startPremiumCheck(getApplicationContext(), new PremiumStateActivity.PremiumObserver(this));
        }
      } else if (pref.getInt("appCount", 0) == 0) {
        // first start without a stored premium date
        PremiumStateActivity.startPremiumCheck(getApplicationContext(), new PremiumStateActivity.PremiumObserver(this));
      }
    }
  }

  /**
   * Reads both counters, increments them and writes them in one apply, so a count of 4 becomes 5.
   * A backup is requested afterwards so the new counts reach Android backup.
   */
  public void incrementAppStartCount() {
    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        int appCount = pref.getInt("appCount", 0);
        edit.putInt("appCount", ++appCount);
        appCount = pref.getInt("com.mg.meteoearth.appstarts.after.last.update", 0);
        edit.putInt("com.mg.meteoearth.appstarts.after.last.update", ++appCount);
        edit.apply();
      }
    }
    MeteoEarthApplication.requestBackup();
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex is installed here, before onCreate, so that code in secondary dex files can load.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set right after super.onCreate, so getInstance returns null before this point.
    instance = this;
    // The favourites the screens show are the stored ones (or the defaults), saved on every change.
    Settings.getInstance().applyLoad(new AndroidFavoriteStorage(this));
    FirebaseApp.initializeApp(this);
    Log.v("MeteoEarthApplication", "Token: " + FirebaseInstanceId.getInstance().getToken());
    if (MeteoEarthApplication.getAppContext() != null &&
      !AnalyticsTracker.isAnalyticsDisabled(MeteoEarthApplication.getAppContext())) {
      utils = AnalyticsTracker.getInstance();
    }
    // Tile and GRIB files the map sources cached under TILE_PATH_BASE expire after 7 and 90 days.
    CacheCleaner.start(this);
  }


}
