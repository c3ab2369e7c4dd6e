/*
 * Wraps the analytics, attribution and crash-reporting SDKs behind static calls that respect the
 * user's opt-out setting. Trackers are made lazily per TrackerType and cached in a shared map,
 * guarded by the class monitor along with the advertising id. getInstance must run once to start
 * Crashlytics, Adjust, Facebook and the background advertising-id lookup. Event, screen and hit
 * calls then go through getTracker and sendHit, while trackPurchase and the pause and resume calls
 * go to Adjust.
 */
package com.evveza.meteoearth.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.evveza.meteoearth.preferences.SystemSectionPreferencesActivity;
import com.mg.framework.talnelio.tools.DisplayUtil;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;
import com.mg.meteoearth.ResourceIds.StringIds;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class AnalyticsTracker {
    private static AnalyticsTracker instance;
    /**
     * One cached tracker per type, filled by getTracker and emptied by clearAnalyticsData; every
     * access holds the class monitor.
     */
    private static HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
    /**
     * Written by the background task in initAdvertisingId; stays null until that task succeeds or
     * after clearAnalyticsData.
     */
    private static String advertisingId = null;

    /**
     * Cached by getAdjustToken after the first resource lookup.
     */
    private static String adjustAppToken;

    /**
     * Simple enumeration used to decide which tracker is used.
     */
    public enum TrackerType {
        APP_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Private so that getInstance is the one way in; the advertising-id lookup is started first
     * but finishes asynchronously, so the later steps do not wait for it.
     */
    private AnalyticsTracker() {
        initAdvertisingId();
        initCrashlytics();
        initAdjust();
        initFacebook();
    }

    /**
     * Returns the cached tracker for the type, making it on first use; a null context yields null
     * without touching the cache.
     */
    public static Tracker getTracker(Context ctx, TrackerType trackerId) {
        synchronized (AnalyticsTracker.class) {
            if(ctx == null)
                return null;
            if(!trackers.containsKey(trackerId) ) {

                GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctx);
                Tracker t = null;
                if(trackerId == TrackerType.APP_TRACKER) {
                    String propertyId = ctx.getString(R.string.defaultPropertyId);

                    // A resource id read from StringIds by reflection replaces the default
                    // property when the field exists; -1 means it was not found.
                    int resourceId = getPropertyId();
                    if(resourceId != -1)
                        propertyId = ctx.getString(resourceId);


                    t = analytics.newTracker(propertyId);
                    // Lets Google Analytics collect the advertising id for app-tracker hits.
                    t.enableAdvertisingIdCollection(true);
                }
                else {
                    // The ecommerce tracker is set up from an XML resource rather than a property
                    // string.
                    t = analytics.newTracker(R.xml.ecommerce_tracker);
                }
                trackers.put(trackerId, t );
            }
            return trackers.get(trackerId);
        }
    }

    /**
     * Reports revenue as an Adjust event; returns false and sends nothing when the currency is
     * null.
     */
    public static boolean trackPurchase(double value, String currency) {
        if (currency != null) {
            AdjustEvent event;

            event = new AdjustEvent("ADJUST_EVENT_TOKEN");


            event.setRevenue(value, currency);

            // The id is attached only if the background lookup has already finished, so purchases
            // tracked right after startup may go without it.
            if(advertisingId != null) {
                event.addPartnerParameter("gps_adid",advertisingId);
            }

            Adjust.trackEvent(event);

            LogUtil.logVerbose("AnalyticsHelper","Send Adjust Event -> Purchase Premium " + Double.toString(value) + currency);

            return true;
        }
        return false;
    }

    /**
     * Sends a prebuilt hit map; returns true only when a tracker was found and send returned
     * without a ConcurrentModificationException.
     */
    public static boolean sendHit(Context ctx,TrackerType trackerId,Map<String,String> hitData) {
        synchronized(AnalyticsTracker.class) {
            if(ctx == null || isAnalyticsDisabled(ctx) || trackerId == null || hitData == null)
                return false;

            try {
                // getTracker synchronizes on the same class monitor, which this thread already
                // holds, so the nested lock is reentrant and does not block.
                Tracker t = getTracker(ctx, trackerId);
                if(t != null) {
                    t.send(hitData);
                    return true;
                }
            } catch(ConcurrentModificationException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Drops the cached trackers and the advertising id, so nothing gathered before is sent with
     * later hits; new trackers are made on the next send.
     */
    public static void clearAnalyticsData() {
        synchronized (AnalyticsTracker.class) {
            trackers.clear();
            advertisingId = null;
        }
    }

    public static boolean isAnalyticsDisabled(Context ctx) {
        return SystemSectionPreferencesActivity.isAnalyticsDisabled(ctx);
    }

    /**
     * Builds a Google Analytics event on the app tracker; the label may be null, as sendEvent
     * passes it.
     */
    public static void sendEventWithLabel(Context context, String category, String action,
                                          String label) {
        if(context == null || isAnalyticsDisabled(context) || TrackerType.APP_TRACKER == null ||
                category == null || action == null)
            return;


        if(sendHit(context, TrackerType.APP_TRACKER, new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build())) {
        }
    }

    /**
     * Looks up a named static int in StringIds by reflection; any lookup or access failure yields
     * -1.
     */
    private static int getConfigInt(String id) {
        try {
            Field stringIDField = StringIds.class.getDeclaredField(id);

            if(stringIDField != null) {
                return stringIDField.getInt(stringIDField);
            }
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {

        }
        return -1;
    }

    public static void sendEvent(Context context, String category, String action) {
        sendEventWithLabel(context, category, action, null);
    }

    /**
     * Returns "LANDSCAPE" when DisplayUtil reports landscape, otherwise "PORTRAIT".
     */
    public static String getOrientation(Context context) {
        String orientation = "PORTRAIT";
        if(DisplayUtil.isLandscape(context))
            orientation = "LANDSCAPE";
        return orientation;
    }


    /**
     * Besides the activity-start report, sends a screen view named after the activity's simple
     * class name.
     */
    public static boolean reportActivityStart(Activity activity) {
        if(activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
            GoogleAnalytics.getInstance(activity.getApplicationContext()).reportActivityStart(activity);
            trackScreen(activity, activity.getClass().getSimpleName());
            return true;
        }
        return false;
    }

    public static boolean reportActivityStop(Activity activity) {
        if(activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
            GoogleAnalytics.getInstance(activity.getApplicationContext()).reportActivityStop(activity);
            return true;
        }
        return false;
    }

    /**
     * Forwards the pause to Adjust unless the activity is null or analytics are disabled;
     * resumeAdjust below mirrors this.
     */
    public static boolean pauseAdjust(Activity activity) {
        if (activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
            Adjust.onPause();
            return true;
        }
        return false;
    }

    public static boolean resumeAdjust(Activity activity) {
        if (activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
            Adjust.onResume();
            return true;
        }
        return false;
    }

    public static boolean trackScreen(Context ctx, String screen) {
        if(ctx == null || isAnalyticsDisabled(ctx))
            return false;

        Tracker t = getTracker(ctx,TrackerType.APP_TRACKER);
        if(t != null) {
            t.setScreenName(screen);
            t.send(new HitBuilders.AppViewBuilder().build());
            return true;
        }
        return false;
    }

    /**
     * Lazy singleton without locking; the first call runs every SDK setup in the constructor.
     */
    public static AnalyticsTracker getInstance() {
        if(instance == null)
            instance = new AnalyticsTracker();
        return instance;
    }

    /**
     * Starts Crashlytics through Fabric only when an app context exists and the user has not opted
     * out; a native-library load failure is swallowed and reported as false.
     */
    public static boolean initCrashlytics() {
        if(MeteoEarthApplication.getAppContext()==null || isAnalyticsDisabled(MeteoEarthApplication.getAppContext()))
            return false;
        try{
            Fabric.with(MeteoEarthApplication.getAppContext(), new Crashlytics());
            return true;
        }catch(UnsatisfiedLinkError e){
        }
        return false;

    }

    private static int getPropertyId() {
        try {
            Field stringIDField = StringIds.class.getDeclaredField("AnalyticsPropertyID");
            if(stringIDField != null)
                return stringIDField.getInt(stringIDField);
        }catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {

        }
        return -1;
    }

    private static void initAdjust() {
        // Always configured for the production environment with verbose logging.
        AdjustConfig config = new AdjustConfig(MeteoEarthApplication.getAppContext(), getAdjustToken(), "production");
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
    }

    private static String getAdjustToken() {
        if(adjustAppToken == null) {
            int id = getConfigInt("AdjustAppToken");
            // Unlike getPropertyId, which accepts any id other than -1, this falls back to the
            // default token when the id is zero as well as -1.
            adjustAppToken = MeteoEarthApplication.getAppContext().getString(id > 0 ? id: R.string.defaultAdjustAppToken);
        }
        return adjustAppToken;
    }

    private static void initFacebook() {
        try {
            // The Facebook SDK is set up only on API level 15 and above; a rejected background
            // task during setup is ignored.
            if (Build.VERSION.SDK_INT >= 15) {
                FacebookSdk.sdkInitialize(MeteoEarthApplication.getAppContext());
            }

        } catch (RejectedExecutionException e) {
        }

    }

    /**
     * Fetches the advertising id on an AsyncTask and stores it in the static field; if Play
     * services are missing or fail, the field keeps its prior value.
     */
    public void initAdvertisingId() {

        AsyncTask<Void, Integer, String> asyncTask = new AsyncTask<Void, Integer, String>() {
            private AdvertisingIdClient.Info adInfo;

            @Override
            protected String doInBackground(Void... voids) {

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MeteoEarthApplication.getAppContext());
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).
                    adInfo = null;
                    e.printStackTrace();
                }
                if (adInfo != null) {
                    try {
                        advertisingId = adInfo.getId();
                    } catch (NullPointerException e) {
                        advertisingId = null;
                        e.printStackTrace();
                    }
                }
                return advertisingId;
            }
        };
        asyncTask.execute();
    }
}
