/*
 * Connects a MoPub banner to the shared NetworkAdapter contract. A lazily built static
 * BannerAdNetwork wraps one adapter. loadAd reads the request's key and size from AdRequestStore,
 * then either configures a MoPubView or reports a failure. getView and destroyView hand that view
 * out and tear it down. The MoPubListener created in loadAd carries the adTypeId and requestId, so
 * its callbacks refer back to the right request.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdConfig;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.mopub.mobileads.MoPubView;

import org.json.JSONException;

public class MoPubBanner extends NetworkAdapter {

    private static BannerAdNetwork cachedAd;

    private MoPubView moPubView;

    /**
     * The network is built once per process, and later calls return it whatever name or classes
     * they pass. When AdUtils.hasClasses rejects the classes, the network wraps a null adapter.
     */
    public static BannerAdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            MoPubBanner item = null;

            if (AdUtils.hasClasses(classes)) item = new MoPubBanner();

            cachedAd = new BannerAdNetwork(name, item).getNetwork();
        }

        return cachedAd;
    }

    @Override
    public void loadAd(Activity activity, int adTypeId, int requestId) throws JSONException {
        // A missing "mopub_key" makes getString throw JSONException, which ends the load. A
        // missing width or height falls back to 320 or 50; height is the inherited field.
        String key = AdRequestStore.requests.get(adTypeId).params.getString("mopub_key");
        int width = AdRequestStore.requests.get(adTypeId).params.optInt("width", 320);
        height = AdRequestStore.requests.get(adTypeId).params.optInt("height", 50);
        // A size larger than the screen in either dimension fails at once: 728x90 on a 360-wide
        // screen goes to notifyFailed.
        if (width <= AdRequestStore.getScreenWidth() && height <= AdRequestStore.getScreenHeight()) {
            moPubView = new MoPubView(activity);
            moPubView.setAdUnitId(key);
            moPubView.setAutorefreshEnabled(false);
            moPubView.setBannerAdListener(new MoPubListener(cachedAd, adTypeId, requestId));
            // Keywords and location are attached only when the app is not marked child-directed.
            // Null keywords are left unset.
            if (!AdConfig.isChildDirected) {
                String keywords = AdUtils.getUserSettings(activity).getKeywords();
                if (keywords != null) moPubView.setKeywords(keywords);
                moPubView.setLocation(AdUtils.getLocation(activity));
            }
            MoPubView view = moPubView;
            PinkiePie.DianePie();
        } else {
            AdRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
        }
    }

    @Override
    public void destroyView(View v) {
        // Only a MoPubView is destroyed; any other view passed in is ignored.
        if (v instanceof MoPubView) {
            ((MoPubView) v).destroy();
        }
    }

    @Override
    public ViewGroup getView() {
        return moPubView;
    }

}
