/*
 * Loads MRAID creatives for the MREC slot with frequency capping and a size taken from config.
 * load copies the package, expiry, preload, base_url and tag settings into fields and checks an
 * optional freq cap. It then either builds an MRAIDView directly from inline html or starts an
 * MraidHtmlRequest for mraid_url; that request's onLoaded callback builds the view from the same
 * fields. getView records a show on the cap and passes segment and placement ids to the view. The
 * fields hold only the latest load's settings, and the callback reads them when it runs.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdUnit;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.MrecAdapter;
import com.appodeal.ads.MrecManager;
import com.appodeal.ads.networks.MraidHtmlRequest;
import com.appodeal.ads.networks.MraidHtmlRequest.MraidFrequencyListener;
import com.appodeal.ads.utils.frequency.AdFrequencyCap;

import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidInterstitial extends MrecAdapter implements MraidFrequencyListener {
    private static AdNetwork instance;
    private MRAIDView mraidView;

    /**
     * These settings are stored by load and reused by onLoaded when the html arrives later.
     */
    private boolean preload, tagged;
    private String packageName, baseUrl;
    /**
     * Null when the unit has no freq object or the cap blocked the last load. getView records a
     * show only when it is set.
     */
    private AdFrequencyCap frequencyCap;
    private long expiry;
    private int width, height;

    public static AdNetwork getInstance(String adNetwork, String[] serviceActivities) {
        if (instance == null) {
            MraidInterstitial adapter = null;
            if (AdUtils.hasActivities(serviceActivities)) {
                adapter = new MraidInterstitial();
            }
            instance = new AdNetwork(adNetwork, adapter);
        }
        return instance;
    }

    MraidHtmlRequest createLoader(int requestId, int sourceId, String mraid) {
        return new MraidHtmlRequest(this, requestId, sourceId, mraid);
    }

    @Override
    public void onLoadFailed(int requestId, int sourceId) {
        MrecManager.get().onLoadFailed(requestId, sourceId, instance);
    }

    @Override
    public void load(Activity activity, int requestId, int sourceId) throws JSONException {
        // optJSONObject returns null when freq is absent or is not an object, and in that case no
        // cap is applied.
        JSONObject freq = MrecManager.adUnits.get(requestId).config.optJSONObject("freq");

        packageName = MrecManager.adUnits.get(requestId).config.optString("package");
        expiry = MrecManager.adUnits.get(requestId).config.optLong("expiry");
        preload = MrecManager.adUnits.get(requestId).config.optBoolean("preload", true);
        // base_url defaults to null, not to an empty string.
        baseUrl = MrecManager.adUnits.get(requestId).config.optString("base_url", null);
        tagged = MrecManager.adUnits.get(requestId).config.optBoolean("tag");

        if (freq != null) {
            frequencyCap = createFrequencyCap(activity, freq, packageName);

            // When the cap refuses a show, the unit is marked skipped and reported as failed
            // before html or size is read. Width and height therefore keep their previous values.
            if (!frequencyCap.canShow(activity)) {
                frequencyCap = null;
                MrecManager.adUnits.get(requestId).markSkipped();
                MrecManager.get().onLoadFailed(requestId, sourceId, instance);
                return;
            }
        } else {
            frequencyCap = null;
        }

        adContent = MrecManager.adUnits.get(requestId).config.optString("html");
        String mraid = MrecManager.adUnits.get(requestId).config.optString("mraid_url");

        // When top is set, AdUtils adds its top parameter to the mraid url before the emptiness
        // check below.
        if (MrecManager.adUnits.get(requestId).config.optBoolean("top", false))
            mraid = AdUtils.appendTopParameter(activity, mraid);

        // A null, empty or single-space value counts as absent, and the load fails only when both
        // html and mraid_url are absent. For example, html " " with a non-empty mraid_url goes to
        // the request branch.
        if ((adContent == null || adContent.isEmpty() || adContent.equals(" ")) && (mraid == null || mraid.isEmpty() || mraid.equals(" "))) {
            MrecManager.get().onLoadFailed(requestId, sourceId, instance);
        } else {
            // width and height are required: a missing key throws JSONException and a non-numeric
            // value throws NumberFormatException, both before any view or request is made.
            width = Integer.parseInt(MrecManager.adUnits.get(requestId).config.getString("width"));
            height = Integer.parseInt(MrecManager.adUnits.get(requestId).config.getString("height"));
            // Inline html takes precedence over mraid_url when both are present.
            if (adContent == null || adContent.isEmpty() || adContent.equals(" ")) {
                createLoader(requestId, sourceId, mraid).start();
            } else {
                mraidView = createMraidViewWithCap(activity, instance, requestId, sourceId, packageName, expiry, width, height, preload, frequencyCap, baseUrl, tagged);
                MRAIDView viewToLoad = mraidView;
                PinkiePie.DianePie();
            }
        }
    }

    @Override
    public void destroy(View view) {
        if (view instanceof MRAIDView) {
            ((MRAIDView) view).destroy();
        }
    }

    @Override
    public int getWidth() {
        // For example, width 320 at density 2.0 gives 640 pixels. Before any load reaches this
        // point, the fields are 0.
        return Math.round(width * AdUtils.getDensity(Appodeal.context));
    }

    @Override
    public int getHeight() {
        return Math.round(height * AdUtils.getDensity(Appodeal.context));
    }

    @Override
    public void trackFinish() {
        // Does nothing until a view has been built.
        if (mraidView != null)
            mraidView.trackAppodealXFinish();
    }

    @Override
    public void onLoaded(String html, int requestId, int sourceId, String baseUrl) {
        try {
            // The fetched html replaces adContent. The view is built from the settings load stored
            // in fields, with Appodeal.currentActivity as its activity, and a build failure is
            // logged and reported as a failed load.
            this.adContent = html;
            mraidView = createMraidViewWithCap(Appodeal.currentActivity, instance, requestId, sourceId, packageName, expiry, width, height, preload, frequencyCap, this.baseUrl, tagged);
            MRAIDView viewToLoad = mraidView;
            PinkiePie.DianePie();
        } catch (Exception e) {
            Appodeal.logException(e);
            MrecManager.get().onLoadFailed(requestId, sourceId, instance);
        }
    }

    @Override
    public ViewGroup getView() {
        // Each call counts as a show on the frequency cap, even when mraidView is null.
        if (frequencyCap != null)
            frequencyCap.onShown(Appodeal.context);

        String segmentId = "";
        // The segment comes from the last entry in MrecManager.adUnits. An empty list or a null
        // entry leaves it as an empty string, and a null placement gives an empty placement id.
        if (!MrecManager.adUnits.isEmpty()) {
            AdUnit lastAdUnit = MrecManager.adUnits.get(MrecManager.adUnits.size() - 1);
            segmentId = lastAdUnit != null ? String.valueOf(lastAdUnit.segmentId) : "";
        }
        String placementId = MrecManager.placement != null ? String.valueOf(MrecManager.placement.getId()) : "";

        // Segment and placement ids are set on the view before it is returned.
        if (mraidView != null) {
            mraidView.setSegmentAndPlacement(segmentId, placementId);
            MRAIDView viewToShow = mraidView;
            PinkiePie.DianePie();
        }
        return mraidView;
    }

    @Override
    public boolean needsWrapper() {
        return true;
    }
}
