/*
 * Serves MRAID banners fetched from a URL at a configured size. load reads "url" and takes width
 * and height from the config, defaulting to 320 by 50. It fails at once if the size exceeds
 * AdRequestStore's maximums, and applies a "speed_limit" gate before starting an MraidAdRequest
 * with this adapter as listener. The request calls back onAdLoaded with the markup, or calls fail.
 * onAdLoaded checks the size again and builds the MRAIDView with the current activity;
 * getContainer returns that view.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.networks.MraidAdRequest;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidBannerUrl extends NetworkAdapter implements MraidAdRequest.MraidAdListener {

    private static BannerAdNetwork instance;
    private MRAIDView mraidView;
    private int width;

    public static BannerAdNetwork getInstance(String version, String[] items) {
        if (instance == null) {
            NetworkAdapter adNetwork = null;
            if (AdUtils.isAvailable(items)) {
                adNetwork = new MraidBannerUrl();
            }
            instance = new BannerAdNetwork(version, adNetwork);
        }
        return instance;
    }

    /**
     * Builds a request that reports back to this adapter, carrying the speed limit through to it.
     */
    MraidAdRequest createRequest(Activity activity, int requestId, int nId, String url, int speedLimit) {
        return new MraidAdRequest(activity, this, requestId, nId, url, speedLimit);
    }

    @Override
    public void fail(int requestId, int nId) {
        AdRequestStore.get().onLoadFailed(requestId, nId, instance);
    }

    @Override
    public void load(Activity activity, int requestId, int nId) throws JSONException {
        String url = AdRequestStore.configs.get(requestId).params.getString("url");

        // optInt falls back to 320 and 50 when the keys are missing or not numeric.
        width = AdRequestStore.configs.get(requestId).params.optInt("width", 320);
        adHeight = AdRequestStore.configs.get(requestId).params.optInt("height", 50);

        if (width > AdRequestStore.getMaxWidth() || adHeight > AdRequestStore.getMaxHeight()) {
            AdRequestStore.get().onLoadFailed(requestId, nId, instance);
            return;
        }

        // A limit of -1 only allows loading on a fast connection
        Integer speedLimit = AdRequestStore.configs.get(requestId).params.optInt("speed_limit", 100);
        // Only -1 triggers the connection check; any other value, including the default 100, goes
        // to the request unchanged.
        if (speedLimit == -1 && !AdUtils.getConnectionInfo(activity).isFast) {
            AdRequestStore.get().onLoadFailed(requestId, nId, instance);
        } else {
            createRequest(activity, requestId, nId, url, speedLimit).start();
        }
    }

    @Override
    public void destroy(View view) {
        if (view instanceof MRAIDView) {
            ((MRAIDView) view).destroy();
        }
    }

    @Override
    public void onAdLoaded(String result, int requestId, int nId) {
        try {
            adContent = result;
            // The size is checked again against the maximums as they stand when the markup
            // arrives.
            if (width > AdRequestStore.getMaxWidth() || adHeight > AdRequestStore.getMaxHeight()) {
                AdRequestStore.get().onLoadFailed(requestId, nId, instance);
            } else {
                // The callback carries no activity, so the view is built with
                // Appodeal.currentActivity, no package name and an expiry of 0.
                mraidView = createMraidView(Appodeal.currentActivity, instance, requestId, nId, null, 0, width, adHeight, false);
                MRAIDView loadingView = mraidView;
                PinkiePie.DianePie();
            }
        } catch (Exception e) {
            Appodeal.logException(e);
            AdRequestStore.get().onLoadFailed(requestId, nId, instance);
        }
    }

    @Override
    public ViewGroup getContainer() {
        // Null until a load has succeeded; when null, nothing is called and null is returned.
        if (mraidView != null) {
            MRAIDView shownView = mraidView;
            PinkiePie.DianePie();
        }
        return mraidView;
    }
}
