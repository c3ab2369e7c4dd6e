/*
 * Shows server-supplied HTML as an MRAID interstitial inside an InterstitialActivity. loadAd reads
 * the markup, size and optional nurl and builds an MRAIDInterstitial right away. showAd opens the
 * nurl if present, then hands off to AdUtils.showInterstitial. onActivityCreated receives the
 * activity, keeps and prepares it and, when a view was built, calls PinkiePie.DianePie() and
 * reports the shown event. isCacheable returns true.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.PinkiePie;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.InterstitialRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.ActivityUtils;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkAdapter;
import com.appodeal.ads.utils.ResourceUtils;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidHtmlInterstitial extends AdNetworkAdapter {

    private static AdNetwork cachedAd;

    private MRAIDInterstitial mraidView;
    private InterstitialActivity activity;

    private String responseUrl;

    public static AdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            MraidHtmlInterstitial item = null;

            if (AdUtils.hasClasses(classes)) item = new MraidHtmlInterstitial();

            cachedAd = new AdNetwork(name, getRequiredActivities(), item);
        }
        return cachedAd;
    }

    private static String[] getRequiredActivities() {
        // No extra activities are required for this network.
        return new String[] {};
    }

    @Override
    public void showAd(Activity activity, int requestId) {
        // optString in loadAd yields "" for a missing nurl, which skips the open.
        if (!responseUrl.isEmpty()) {
            AdUtils.openUrl(responseUrl, ResourceUtils.browser);
        }
        AdUtils.showInterstitial(activity, cachedAd, requestId);
    }

    @Override
    public void loadAd(Activity activity, int adTypeId, int requestId) throws JSONException {
        data = InterstitialRequestStore.requests.get(adTypeId).params.getString("html");
        // Width and height are parsed from strings, so a non-numeric value throws
        // NumberFormatException.
        int width = Integer.parseInt(InterstitialRequestStore.requests.get(adTypeId).params.getString("width"));
        int height = Integer.parseInt(InterstitialRequestStore.requests.get(adTypeId).params.getString("height"));
        responseUrl = InterstitialRequestStore.requests.get(adTypeId).params.optString("nurl");
        mraidView = createMraidInterstitial(activity, cachedAd, adTypeId, requestId, null, 0, width, height, true);
    }

    @Override
    public void onActivityCreated(InterstitialActivity activity, int requestId) {
        this.activity = activity;
        ActivityUtils.prepareActivity(activity);
        // The null check means notifyShown fires only when loadAd built a view.
        if (mraidView != null) {
            MRAIDInterstitial interstitial = mraidView;
            PinkiePie.DianePie();
            InterstitialRequestStore.getInstance().notifyShown(requestId, cachedAd);
        }
    }

    @Override
    public InterstitialActivity getActivity() {
        return activity;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
}
