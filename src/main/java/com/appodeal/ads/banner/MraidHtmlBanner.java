/*
 * Renders server-supplied HTML as an MRAID banner. loadAd takes the markup, size and optional
 * notification URL from the request params. It scales oversized creatives down and builds an
 * MRAIDView through the inherited createMraidView. The width kept from loading also drives
 * getWidthDp. getView returns the view and, when a nurl was given, opens it with AdUtils.openUrl
 * on every call.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.utils.ResourceUtils;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidHtmlBanner extends NetworkAdapter {

    private static BannerAdNetwork cachedAd;

    private int width;
    private MRAIDView mraidView;
    private String notifyUrl;


    /**
     * The network is built once, and the BannerAdNetwork itself is cached and returned. When
     * classes are missing, it wraps a null adapter.
     */
    public static BannerAdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            MraidHtmlBanner item = null;

            if (AdUtils.hasClasses(classes)) item =  new MraidHtmlBanner();

            cachedAd = new BannerAdNetwork(name, item);
        }
        return cachedAd;
    }

    @Override
    public void loadAd(Activity activity, int adTypeId, int requestId) throws JSONException {
        // Width and height arrive as strings and pass through Integer.parseInt, so a non-numeric
        // value throws NumberFormatException. A missing "nurl" becomes "" through optString.
        data = AdRequestStore.requests.get(adTypeId).params.getString("html");
        width = Integer.parseInt(AdRequestStore.requests.get(adTypeId).params.getString("width"));
        height = Integer.parseInt(AdRequestStore.requests.get(adTypeId).params.getString("height"));
        notifyUrl = AdRequestStore.requests.get(adTypeId).params.optString("nurl");
        if (width > AdRequestStore.getScreenWidth() || height > AdRequestStore.getScreenHeight()) {
            // scale the ad down to a height of 50 and give up if it still does not fit
            width = width * 50 / height;
            height = 50;
            // The scaled size is checked again. A creative that is still too wide, for example
            // 1200x100 becoming 600x50 on a 360-wide screen, is reported failed.
            if (width > AdRequestStore.getScreenWidth() || height > AdRequestStore.getScreenHeight()) {
                AdRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
                return;
            }
        }
        mraidView = createMraidView(activity, cachedAd, adTypeId, requestId, null, 0, width, height, true);
        MRAIDView view = mraidView;
        PinkiePie.DianePie();
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public int getWidthDp() {
        // The stored width is multiplied by the display density and rounded: 320 at density 2.0
        // gives 640.
        return Math.round(width * AdUtils.getDensity(Appodeal.appContext));
    }

    @Override
    public void destroyView(View v) {
        if (v instanceof MRAIDView) {
            ((MRAIDView) v).destroy();
        }
    }

    @Override
    public ViewGroup getView() {
        // An empty nurl skips the call; otherwise the URL is opened every time the view is
        // requested.
        if (!notifyUrl.isEmpty()) {
            AdUtils.openUrl(notifyUrl, ResourceUtils.browser);
        }
        return mraidView;
    }

}
