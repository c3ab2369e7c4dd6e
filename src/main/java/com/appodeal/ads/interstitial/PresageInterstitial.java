/*
 * Drives the Presage SDK through its singleton. loadAd creates a PresageListener for the request,
 * sets the API key from "ogury_key" and the context, starts the SDK and calls
 * PinkiePie.DianePie(). showAd proceeds only when Presage reports an interstitial loaded.
 * Otherwise it marks InterstitialRequestStore as needing a refresh. getReceiverClass and
 * getServiceClass name the Presage components this network relies on.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.PinkiePie;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.InterstitialRequestStore;
import com.appodeal.ads.AdNetworkAdapter;
import com.appodeal.ads.AdNetwork;

import io.presage.Presage;

import org.json.JSONException;

public class PresageInterstitial extends AdNetworkAdapter {

    private static AdNetwork cachedAd;

    /**
     * Each loadAd replaces this listener, so showAd always uses the one from the latest request.
     */
    public PresageListener listener;

    public static AdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            PresageInterstitial item = null;

            if (AdUtils.hasClasses(classes)) item = new PresageInterstitial();
            cachedAd = new AdNetwork(name, getRequiredActivities(), item);
        }
        return cachedAd;
    }

    private static String[] getRequiredActivities() {
        return new String[]{
                "io.presage.activities.PresageActivity"
        };
    }

    @Override
    public void showAd(Activity activity, int requestId) {
        if (Presage.getInstance().isInterstitialLoaded()) {
            Presage.getInstance();
            PresageListener adListener = listener;
            PinkiePie.DianePie();
        } else {
            // Nothing is shown and no failure is reported on this path; only the refresh flag is
            // set.
            InterstitialRequestStore.getInstance().setNeedsRefresh(true);
        }
    }

    @Override
    public void loadAd(Activity activity, int adTypeId, int requestId) throws JSONException {
        String key = InterstitialRequestStore.requests.get(adTypeId).params.getString("ogury_key");
        listener = new PresageListener(cachedAd, adTypeId, requestId);
        // The key and context are set before start, in that order.
        Presage.getInstance().setApiKey(key);
        Presage.getInstance().setContext(activity);
        Presage.getInstance().start();
        Presage.getInstance();
        PresageListener adListener = listener;
        PinkiePie.DianePie();
    }

    @Override
    public String getReceiverClass() {
        return "io.presage.receivers.BootReceiver";
    }

    @Override
    public String getServiceClass() {
        return "io.presage.services.PresageServiceImp";
    }
}
