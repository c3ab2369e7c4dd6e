package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.PinkiePie;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.InterstitialRequestStore;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkAdapter;
import com.appodeal.ads.networks.StartAppHelper;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import org.json.JSONException;

/**
 * Wraps the StartApp SDK. loadAd initialises the SDK with the request's "app_id", disables the
 * splash screen, creates a StartAppAd, runs StartAppHelper.init, builds a StartAppListener for the
 * request and calls PinkiePie.DianePie(). showAd uses the ad and listener left by the latest
 * loadAd and calls PinkiePie.DianePieNull(). getNetworkName delegates to StartAppHelper, and
 * isCacheable returns true.
 */
public class StartAppInterstitial extends AdNetworkAdapter {
    private static AdNetwork cachedAd;

    private StartAppAd startAppAd;
    private StartAppListener listener;

    /**
     * The network is built once. When the classes are present, the adapter gets the name through
     * setName before it is wrapped.
     */
    public static AdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            AdNetworkAdapter network = null;

            if (AdUtils.hasClasses(classes)) {
                network = new StartAppInterstitial();
                network.setName(name);
            }

            cachedAd = new AdNetwork(name, getRequiredActivities(), network);
        }
        return cachedAd;
    }

    /**
     * These three activities are reported as required for this network.
     */
    private static String[] getRequiredActivities() {
        return new String[]{
                "com.startapp.android.publish.FullScreenActivity",
                "com.startapp.android.publish.OverlayActivity",
                "com.startapp.android.publish.list3d.List3DActivity"
        };
    }

    @Override
    public void showAd(Activity activity, int requestId) {
        // Both fields come from the last loadAd and are null if it never ran.
        StartAppAd ad = startAppAd;
        StartAppListener adListener = listener;
        PinkiePie.DianePieNull();
    }

    @Override
    public void loadAd(Activity activity, int adTypeId, int requestId) throws JSONException {
        // The SDK is initialised on every load, and a missing "app_id" throws JSONException before
        // anything else runs.
        StartAppSDK.init(activity, InterstitialRequestStore.requests.get(adTypeId).params.getString("app_id"), false);
        StartAppAd.disableSplash();
        startAppAd = new StartAppAd(activity);
        StartAppHelper.init(activity);
        listener = new StartAppListener(cachedAd, adTypeId, requestId);
        StartAppAd ad = startAppAd;
        StartAppAd.AdMode mode = StartAppAd.AdMode.FULLPAGE;
        StartAppListener adListener = listener;
        PinkiePie.DianePie();
    }

    @Override
    public String getNetworkName() {
        return StartAppHelper.getNetworkName();
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
}
