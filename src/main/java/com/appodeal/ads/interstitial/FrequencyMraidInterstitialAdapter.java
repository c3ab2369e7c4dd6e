/*
 * Loads an MRAID interstitial from the request's JSON config and can gate it with a frequency cap
 * built from the "freq" object. load either builds the MRAIDInterstitial at once from inline
 * "html" markup, or starts an MraidHtmlRequest for "mraid_url" with this adapter as its listener.
 * loadHtml then builds the interstitial from the fetched markup, and reportFailure reports the
 * failure. The package, expiry, size, preload, base URL, tag and cap fields are set in load and
 * reused by loadHtml, so load must run first for a request. show opens the shared interstitial
 * activity, and onActivityReady attaches segment and placement data and reports the show.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.PinkiePie;
import com.appodeal.ads.ActivityUtils;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkAdapter;
import com.appodeal.ads.AdRequestManager;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.networks.MraidHtmlRequest;
import com.appodeal.ads.networks.MraidHtmlRequest.MraidFrequencyListener;
import com.appodeal.ads.utils.FrequencyUtils.AdFrequencyCap;

import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class FrequencyMraidInterstitialAdapter extends AdNetworkAdapter implements MraidFrequencyListener {

    private MRAIDInterstitial mraidInterstitial;
    private InterstitialActivity interstitialActivity;
    private AdFrequencyCap frequencyCap;
    /**
     * Shared AdNetwork, created lazily by getInstance; every success or failure is reported
     * against it.
     */
    private static AdNetwork instance;
    /**
     * Width through tag hold the settings from load so that the asynchronous loadHtml path can
     * build the interstitial with the same values.
     */
    private int width;
    private int height;
    private String packageName;
    private long expiry;
    private boolean preload;
    private String baseUrl;
    private boolean tag;

    /**
     * The AdNetwork is built and cached even when permissions are missing, with a null adapter.
     * Later calls return the cached one, so another call with other permissions never adds an
     * adapter.
     */
    public static AdNetwork getInstance(String network, String[] permissions) {
        if (instance == null) { 
            FrequencyMraidInterstitialAdapter adapter = null;
            if (AdUtils.hasPermissions(permissions)) { 
                adapter = new FrequencyMraidInterstitialAdapter();
            }
            instance = new AdNetwork(network, getActivityClasses(), adapter);
        }
        return instance;
    }

    private static String[] getActivityClasses() {
        return new String[] {};
    }

    MraidHtmlRequest createRequest(int requestId, int adTypes, String mraidHtml) {
        return new MraidHtmlRequest(this, requestId, adTypes, mraidHtml);
    }

    @Override
    public void reportFailure(int requestId, int adTypes) {
        AdRequestManager.getInstance().onLoadFailed(requestId, adTypes, instance);
    }

    @Override
    public boolean isPreloadEnabled() {
        return true;
    }
    
    @Override
    public void show(Activity activity, int adTypes) {
        // The cap is non-null only if load kept it, and the show is recorded on it before the
        // activity opens.
        if (frequencyCap != null) {
            frequencyCap.onShow(activity);
        }
        AdUtils.showInterstitialActivity(activity, instance, adTypes);
    }

    @Override
    public void trackFinish() {
        if (mraidInterstitial != null) {
            mraidInterstitial.trackAppodealXFinish();
        }
    }

    @Override
    public void load(final Activity activity, final int requestId, final int adTypes) throws JSONException {
        // The opt* reads give defaults for missing keys: preload defaults to true and base_url to
        // null; package is an empty string, expiry 0 and tag false.
        JSONObject freq = AdRequestManager.requests.get(requestId).config.optJSONObject("freq");
        packageName = AdRequestManager.requests.get(requestId).config.optString("package");
        expiry = AdRequestManager.requests.get(requestId).config.optLong("expiry");
        preload = AdRequestManager.requests.get(requestId).config.optBoolean("preload", true);
        baseUrl = AdRequestManager.requests.get(requestId).config.optString("base_url", null);
        tag = AdRequestManager.requests.get(requestId).config.optBoolean("tag");
        if (freq != null) {
            frequencyCap = createFrequencyCap(activity, freq, packageName);
            // If the cap already forbids a show, the cap is dropped, the request is marked skipped
            // and reported failed, and no markup is fetched.
            if (!frequencyCap.canShow(activity)) {
                frequencyCap = null;
                AdRequestManager.requests.get(requestId).skip();
                AdRequestManager.getInstance().onLoadFailed(requestId, adTypes, instance);
                return;
            }
        } else {
            // Clearing it stops a cap from an earlier request from applying to this one.
            frequencyCap = null;
        }
        adMarkup = AdRequestManager.requests.get(requestId).config.optString("html");
        String mraidHtml = AdRequestManager.requests.get(requestId).config.optString("mraid_url");
        // With "top" set, the URL is passed through AdUtils.getTopUrl before it is checked.
        if (AdRequestManager.requests.get(requestId).config.optBoolean("top", false)) {
            mraidHtml = AdUtils.getTopUrl(activity, mraidHtml);
        }
        // A value counts as present only when it is non-null, non-empty and not a single space.
        // Inline markup wins over the URL, and if neither is present the load fails.
        if ((adMarkup != null && !adMarkup.isEmpty() && !adMarkup.equals(" ")) || (mraidHtml != null && !mraidHtml.isEmpty() && !mraidHtml.equals(" "))) {
            // Size is required here: getString throws JSONException when a key is missing, and
            // parseInt throws on non-numeric text; "320" gives 320.
            width = Integer.parseInt(AdRequestManager.requests.get(requestId).config.getString("width"));
            height = Integer.parseInt(AdRequestManager.requests.get(requestId).config.getString("height"));
            if (adMarkup != null && !adMarkup.isEmpty() && !adMarkup.equals(" ")) {
                mraidInterstitial = createMraidInterstitial(activity, instance, requestId, adTypes, packageName, expiry, width, height, preload, frequencyCap, baseUrl, tag);
            } else {
                // Asynchronous path: the fields stored above are what loadHtml uses when the HTML
                // arrives.
                MraidHtmlRequest r = createRequest(requestId, adTypes, mraidHtml);
                r.start();
            }
        } else { 
            AdRequestManager.getInstance().onLoadFailed(requestId, adTypes, instance);
        }
    }

    @Override
    public void onActivityReady(InterstitialActivity activity, int adTypes) {
        interstitialActivity = activity;
        ActivityUtils.setupActivity(activity);
        if (mraidInterstitial != null) {
            // adTypes is used here as the key into AdRequestManager.requests. onShown is reported
            // only when an interstitial was built.
            String segmentId = String.valueOf(AdRequestManager.requests.get(adTypes).segmentId);
            // Uses an empty placement id when no placement is set; afd is copied only when
            // positive.
            String placementId = AdRequestManager.placement != null ? String.valueOf(AdRequestManager.placement.getId()) : "";
            mraidInterstitial.setSegmentAndPlacement(segmentId, placementId);
            if (AdRequestManager.afdValue > 0) {
                mraidInterstitial.afd = AdRequestManager.afdValue;
            }
            PinkiePie.DianePie();
            AdRequestManager.getInstance().onShown(adTypes, instance);
        }
    }

    @Override
    public void loadHtml(String html, int requestId, int adTypes, String url) {
        try {
            this.adMarkup = html;
            // Built on Appodeal.currentActivity rather than the activity passed to load. Any
            // exception is logged and turned into a load failure for this request.
            mraidInterstitial = createMraidInterstitial(Appodeal.currentActivity, instance, requestId, adTypes, packageName, expiry, width, height, preload, frequencyCap, baseUrl, tag);
        } catch (Exception e) {
            Appodeal.logException(e);
            AdRequestManager.getInstance().onLoadFailed(requestId, adTypes, instance);
        }
    }

    @Override
    public InterstitialActivity getInterstitialActivity() {
        return interstitialActivity;
    }

}
