/*
 * Serves MRAID banners set up with inline HTML or a markup URL, with an optional frequency cap.
 * load reads display settings into fields and checks the "freq" cap. It rejects configs that have
 * neither markup nor URL, then sizes the ad. It then either builds the MRAIDView straight from the
 * HTML or starts an MraidHtmlRequest, whose onAdLoaded builds the view from the fetched markup
 * using the same fields. getContainer counts a show against the cap, tags the view with segment
 * and placement ids and returns it; trackFinish forwards to the view.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdNetworkConfig;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.networks.MraidHtmlRequest;
import com.appodeal.ads.utils.FrequencyManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidBannerFrequency extends NetworkAdapter implements MraidHtmlRequest.MraidFrequencyListener {

    private static BannerAdNetwork instance;
    /**
     * Non-null only while a cap applies and has allowed loading; getContainer counts each show
     * against it.
     */
    private FrequencyManager.AdFrequencyCap frequencyLimit;
    private MRAIDView mraidView;
    private int width;

    private String packageName;
    private String baseUrl;
    private long expiry;
    private boolean preload;
    private boolean tagged;

    public static BannerAdNetwork getInstance(String version, String[] items) {
        if (instance == null) {
            NetworkAdapter adNetwork = null;
            if (AdUtils.isAvailable(items)) {
                adNetwork = new MraidBannerFrequency();
            }
            instance = new BannerAdNetwork(version, adNetwork);
        }
        return instance;
    }

    MraidHtmlRequest createRequest(int requestId, int nId, String url) {
        return new MraidHtmlRequest(this, requestId, nId, url);
    }

    @Override
    public void fail(int requestId, int nId) {
        AdRequestStore.get().onLoadFailed(requestId, nId, instance);
    }

    @Override
    public void load(Activity activity, int requestId, int nId) throws JSONException {
        // optJSONObject gives null when "freq" is absent, which means no cap.
        JSONObject freq = AdRequestStore.configs.get(requestId).params.optJSONObject("freq");

        packageName = AdRequestStore.configs.get(requestId).params.optString("package");
        expiry = AdRequestStore.configs.get(requestId).params.optLong("expiry");
        // When the keys are absent, preload defaults to true and baseUrl to null, while expiry
        // becomes 0, tagged false and packageName an empty string.
        preload = AdRequestStore.configs.get(requestId).params.optBoolean("preload", true);
        baseUrl = AdRequestStore.configs.get(requestId).params.optString("base_url", null);
        tagged = AdRequestStore.configs.get(requestId).params.optBoolean("tag");

        if (freq != null) {
            frequencyLimit = createFrequencyCap(activity, freq, packageName);
            // A cap that forbids showing clears the field, marks the config as capped and reports
            // a failed load before any content is read.
            if (!frequencyLimit.canShow(activity)) {
                frequencyLimit = null;
                AdRequestStore.configs.get(requestId).markCapped();
                AdRequestStore.get().onLoadFailed(requestId, nId, instance);
                return;
            }
        } else {
            frequencyLimit = null;
        }

        adContent = AdRequestStore.configs.get(requestId).params.optString("html");
        String url = AdRequestStore.configs.get(requestId).params.optString("mraid_url");

        boolean b_top = AdRequestStore.configs.get(requestId).params.optBoolean("top", false);
        if (b_top) {
            url = AdUtils.appendTopParams(activity, url);
        }

        // Content and URL each count as missing when null, empty or a single space; with both
        // missing, the load fails.
        if ((adContent == null || adContent.isEmpty() || adContent.equals(" ")) && (url == null || url.isEmpty() || url.equals(" "))) {
            AdRequestStore.get().onLoadFailed(requestId, nId, instance);
            return;
        }

        // Width and height are required strings; a missing key throws JSONException, and a
        // non-numeric value throws NumberFormatException.
        width = Integer.parseInt(AdRequestStore.configs.get(requestId).params.getString("width"));
        adHeight = Integer.parseInt(AdRequestStore.configs.get(requestId).params.getString("height"));

        // Too large: scale down to a height of 50 keeping the aspect ratio
        if (width > AdRequestStore.getMaxWidth() || adHeight > AdRequestStore.getMaxHeight()) {
            // Integer division: 600 by 100 becomes 600*50/100 = 300 by 50 and passes a 320 max
            // width, while 728 by 90 becomes 404 by 50 and fails; a height of 0 reaching this line
            // throws ArithmeticException.
            width = width * 50 / adHeight;
            adHeight = 50;
            if (width > AdRequestStore.getMaxWidth() || adHeight > AdRequestStore.getMaxHeight()) {
                AdRequestStore.get().onLoadFailed(requestId, nId, instance);
                return;
            }
        }

        // When HTML is present it is used directly and the URL is ignored; the URL is fetched only
        // when HTML is missing.
        if (adContent == null || adContent.isEmpty() || adContent.equals(" ")) {
            createRequest(requestId, nId, url).start();
        } else {
            mraidView = createMraidView(activity, instance, requestId, nId, packageName, expiry, width, adHeight, preload, frequencyLimit, baseUrl, tagged);
            MRAIDView loadingView = mraidView;
            PinkiePie.DianePie();
        }

    }

    @Override
    public void destroy(View view) {
        if (view instanceof MRAIDView) {
            ((MRAIDView) view).destroy();
        }
    }

    @Override
    public int getScaledWidth() {
        // Converts the dp width to pixels; 300 dp at density 2.0 gives 600.
        return Math.round(width * AdUtils.getDensity(Appodeal.appContext));
    }

    @Override
    public boolean isBanner() {
        return true;
    }

    @Override
    public void onAdLoaded(String result, int requestId, int nId, String session) {
        try {
            adContent = result;
            // The fields read here are whatever the most recent load set, so a later load changes
            // what this callback builds.
            mraidView = createMraidView(Appodeal.currentActivity, instance, requestId, nId, packageName, expiry, width, adHeight, preload, frequencyLimit, baseUrl, tagged);
            MRAIDView loadingView = mraidView;
            PinkiePie.DianePie();
        } catch (Exception e) {
            Appodeal.logException(e);
            AdRequestStore.get().onLoadFailed(requestId, nId, instance);
        }
    }

    @Override
    public void trackFinish() {
        if (mraidView != null) {
            // Does nothing when no view has been built.
            mraidView.trackAppodealXFinish();
        }
    }

    @Override
    public ViewGroup getContainer() {
        if (frequencyLimit != null) {
            // Each call counts one show against the cap, so calling getContainer twice counts
            // twice.
            frequencyLimit.onShow(Appodeal.appContext);
        }
        String segment = "";
        if (!AdRequestStore.configs.isEmpty()) {
            // The segment comes from the last config in the list, which need not be the one that
            // loaded this view; it is empty when the list is empty or that entry is null.
            AdNetworkConfig it = AdRequestStore.configs.get(AdRequestStore.configs.size() - 1);
            segment = it != null ? String.valueOf(it.segmentId) : "";
        }
        // The placement id is an empty string when no placement is set.
        String placement = AdRequestStore.placement != null ? String.valueOf(AdRequestStore.placement.getId()) : "";
        if (mraidView != null) {
            mraidView.setSegmentAndPlacement(segment, placement);
            MRAIDView shownView = mraidView;
            PinkiePie.DianePie();
        }
        return mraidView;
    }
}
