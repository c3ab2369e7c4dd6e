/*
 * Adapts a Google Mobile Ads InterstitialAd. getInstance registers the network with AdActivity as
 * its required activity. loadAd builds the ad from the request's admob_key. Its AdRequest.Builder
 * carries the child-directed flag, test devices in test mode, and the location when the builder
 * supports it. An AdMobListener is attached to the ad. showAd works on the adView from the last
 * loadAd, and isCacheable returns true.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.location.Location;

import com.PinkiePie;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdConfig;
import com.appodeal.ads.InterstitialRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.AdNetworkAdapter;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.TestSettings;
import com.appodeal.ads.networks.DeviceHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;

public class AdMobInterstitial extends AdNetworkAdapter {

    private static AdNetwork cachedAd;

    private InterstitialAd adView;

    public static AdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            AdMobInterstitial item = null;

            if (AdUtils.hasClasses(classes)) item = new AdMobInterstitial();

            cachedAd = new AdNetwork(name, getRequiredActivities(), item);
        }
        return cachedAd;
    }

    /**
     * A fresh array is returned on each call, listing the single activity this network needs
     * declared.
     */
    private static String[] getRequiredActivities() {
        return new String[]{
                "com.google.android.gms.ads.AdActivity"
        };
    }

    @Override
    public void showAd(Activity activity, int requestId) {
        InterstitialAd interstitialAd = adView;
        PinkiePie.DianePie();
    }

    @Override
    public void loadAd(Activity activity, int requestId, int adTypeId) throws JSONException {
        // The second parameter, named requestId here, is the one that indexes the request table.
        // AdMobListener receives both values in the same order.
        String adUnitId = InterstitialRequestStore.requests.get(requestId).params.getString("admob_key");
        adView = new InterstitialAd(activity);
        adView.setAdUnitId(adUnitId);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // The flag is always set, to true or false, so every request states its child-directed
        // treatment.
        adRequestBuilder.tagForChildDirectedTreatment(AdConfig.isChildDirected);
        // In test mode the device's own id and one fixed id are both registered as test devices.
        if (TestSettings.testMode) {
            adRequestBuilder.addTestDevice(DeviceHelper.getDeviceId(activity));
            adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        }
        try {
            // getDeclaredMethod looks only at methods declared on the builder's own class. If
            // setLocation is not found, NoSuchMethodException skips the call below and is logged,
            // so the load continues without a location.
            adRequestBuilder.getClass().getDeclaredMethod("setLocation", Location.class);
            adRequestBuilder.setLocation(AdUtils.getLocation(activity));
        } catch (NoSuchMethodException e) {
            Appodeal.logException(e);
        }
        adRequestBuilder.build();
        adView.setAdListener(new AdMobListener(cachedAd, requestId, adTypeId));
        InterstitialAd interstitialAd = adView;
        PinkiePie.DianePie();
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
}
