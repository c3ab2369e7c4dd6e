/*
 * Serves MRAID banners whose size is known only after download. load starts a MraidSizedRequest
 * for the config's "url", with this adapter as listener. The request later calls onAdLoaded with
 * the markup and a width and height pair, or calls fail. onAdLoaded keeps the content and builds
 * an MRAIDView only if the size fits within AdRequestStore's maximums. Otherwise, or on any
 * exception, it reports a failed load to AdRequestStore.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.networks.MraidSizedRequest;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidBanner extends NetworkAdapter implements MraidSizedRequest.MraidSizedListener {

    private static BannerAdNetwork instance;
    private MRAIDView mraidView;

    public static BannerAdNetwork getInstance(String version, String[] items) {
        if (instance == null) {
            NetworkAdapter adNetwork = null;
            if (AdUtils.isAvailable(items)) {
                adNetwork = new MraidBanner();
            }
            instance = new BannerAdNetwork(version, adNetwork);
        }
        return instance;
    }

    /**
     * Builds a request that reports back to this adapter for the given requestId and nId.
     */
    MraidSizedRequest createRequest(int requestId, int nId, String valueUrl) {
        return new MraidSizedRequest(this, requestId, nId, valueUrl);
    }

    @Override
    public void fail(int requestId, int nId) {
        // The failure is recorded against the shared instance.
        AdRequestStore.get().onLoadFailed(requestId, nId, instance);
    }

    @Override
    public void load(Activity activity, int requestId, int nId) throws JSONException {
        createRequest(requestId, nId, AdRequestStore.configs.get(requestId).params.getString("url")).start();
    }

    @Override
    public void onAdLoaded(Pair<String, Pair<Integer, Integer>> data, int requestId, int nId) {
        try {
            adContent = data.first;
            // data.second holds width, then height; for example, (320, 50) passes when both
            // maximums are at least that, and adHeight keeps 50.
            int width = data.second.first;
            adHeight = data.second.second;
            if (width <= AdRequestStore.getMaxWidth() && adHeight <= AdRequestStore.getMaxHeight()) {
                // The callback carries no activity, so the view is built with
                // Appodeal.currentActivity.
                mraidView = createMraidView(Appodeal.currentActivity, instance, requestId, nId, null, 0, width, adHeight, true);
                MRAIDView loadingView = mraidView;
                PinkiePie.DianePie();
            } else {
                AdRequestStore.get().onLoadFailed(requestId, nId, instance);
            }
        } catch (Exception e) {
            // Any exception, including a null pair while unboxing or a failed view creation, is
            // logged and turned into a load failure.
            Appodeal.logException(e);
            AdRequestStore.get().onLoadFailed(requestId, nId, instance);
        }
    }

    @Override
    public void destroy(View view) {
        if (view instanceof MRAIDView) {
            ((MRAIDView) view).destroy();
        }
    }

    @Override
    public ViewGroup getContainer() {
        // Null until an ad that fits has loaded.
        return mraidView;
    }
}
