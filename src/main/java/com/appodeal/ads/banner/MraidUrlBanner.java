/*
 * Fetches an MRAID banner through MraidRequest and keeps the parts of the last response for reuse.
 * loadAd clears the previous markup and view, then starts a request with this adapter as listener
 * and usePair set. onResponse records the response's url, data and token, checks the size against
 * the screen and, when content is present, builds the MRAIDView. saveResponse copies the recorded
 * values into the retry fields. retryLoad and loadFallback then start listener-less requests from
 * those fields, so until saveResponse runs they pass nulls.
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
import com.appodeal.ads.networks.MraidRequest;
import com.appodeal.ads.networks.MraidRequest.MraidRequestListener;
import com.appodeal.ads.networks.MraidResponse;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidUrlBanner extends NetworkAdapter implements MraidRequestListener {
    private static BannerAdNetwork cachedAd;

    private MRAIDView mraidView;
    /**
     * These three fields change only in saveResponse.
     */
    String retryUrl;
    String retryData;
    String retryToken;
    /**
     * onResponse overwrites these on every response, even one that then fails the size or content
     * check.
     */
    String responseUrl;
    String responseData;
    String responseToken;

    public static BannerAdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            MraidUrlBanner item = null;

            if (AdUtils.hasClasses(classes)) item = new MraidUrlBanner();

            cachedAd = new BannerAdNetwork(name, item);
        }
        return cachedAd;
    }

    MraidRequest createRequest(MraidRequestListener listener, int adTypeId, int requestId, String url, String baseUrl, boolean usePair) {
        return new MraidRequest(listener, adTypeId, requestId, url, baseUrl, usePair);
    }

    @Override
    public void retryLoad(int adTypeId) {
        // This request has no listener, requestId 0 and usePair false. The saved data goes in as
        // the url and the saved url as the base url.
        createRequest(null, adTypeId, 0, retryData, retryUrl, false).start();
    }

    @Override
    public void reportFailure(int adTypeId, int requestId) {
        AdRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
    }

    @Override
    public void loadAd(Activity activity, int adTypeId, int requestId) throws JSONException {
        // Clearing first means getView returns null, not the previous ad, until the new response
        // builds a view.
        data = null;
        mraidView = null;
        createRequest(this, adTypeId, requestId, AdRequestStore.requests.get(adTypeId).params.getString("url"), null, true).start();
    }

    @Override
    public void destroyView(View v) {
        if (v instanceof MRAIDView) {
            ((MRAIDView) v).destroy();
        }
    }

    @Override
    public void onResponse(MraidResponse response, int adTypeId, int requestId) {
        try {
            // The values are recorded before any check, so saveResponse can copy them even after
            // this load fails.
            responseUrl = response.url;
            responseData = response.data;
            responseToken = response.token;
            // There are two failure paths: a size larger than the screen, or a response with no
            // content.
            if (response.width <= AdRequestStore.getScreenWidth() && response.height <= AdRequestStore.getScreenHeight()) {
                if (response.content != null) {
                    data = response.content;
                    // Only height goes into the inherited field; width is passed straight to
                    // createMraidView.
                    height = response.height;
                    mraidView = createMraidView(Appodeal.context, cachedAd, adTypeId, requestId, null, 0, response.width, response.height, true);
                    MRAIDView view = mraidView;
                    PinkiePie.DianePie();
                } else {
                    AdRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
                }
            } else {
                AdRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
            }
        } catch (Exception e) {
            Appodeal.logException(e);
            // Exceptions from building the view are logged and reported as a failure of this
            // request.
            AdRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
        }
    }

    @Override
    public void loadFallback(int adTypeId) {
        // This works like retryLoad but sends the saved token as the url.
        createRequest(null, adTypeId, 0, retryToken, retryUrl, false).start();
    }

    @Override
    public ViewGroup getView() {
        return mraidView;
    }

    @Override
    public void saveResponse() {
        retryUrl = responseUrl;
        retryData = responseData;
        retryToken = responseToken;
    }


}
