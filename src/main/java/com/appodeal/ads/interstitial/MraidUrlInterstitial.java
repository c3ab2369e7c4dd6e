/*
 * Fetches an MRAID interstitial through MraidRequest and keeps the parts of the last response for
 * reuse. loadAd clears the markup and view, then starts a request with this adapter as listener
 * and usePair set. onResponse records the response's url, data and token and builds an
 * MRAIDInterstitial when content is present. saveResponse copies those into primaryUrl,
 * secondaryUrl and tertiaryUrl, which retryLoad and loadFallback later send without a listener.
 * showAd hands off to AdUtils.showInterstitial, and onActivityCreated prepares the activity and
 * reports the shown event.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.PinkiePie;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.InterstitialRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.ActivityUtils;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkAdapter;
import com.appodeal.ads.networks.MraidRequest;
import com.appodeal.ads.networks.MraidRequest.MraidRequestListener;
import com.appodeal.ads.networks.MraidResponse;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidUrlInterstitial extends AdNetworkAdapter implements MraidRequestListener {

    private static AdNetwork cachedAd;

    private MRAIDInterstitial mraidView;
    private InterstitialActivity activity;

    /**
     * These three fields are filled only by saveResponse: primaryUrl from the response url,
     * secondaryUrl from the data, and tertiaryUrl from the token.
     */
    String primaryUrl;
    String secondaryUrl;
    String tertiaryUrl;
    /**
     * onResponse overwrites these on every response, even one without content.
     */
    String responseUrl;
    String responseData;
    String responseToken;

    public static AdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            MraidUrlInterstitial item = null;

            if (AdUtils.hasClasses(classes)) item = new MraidUrlInterstitial();

            cachedAd = new AdNetwork(name, getRequiredActivities(), item);
        }
        return cachedAd;
    }

    private static String[] getRequiredActivities() {
        return new String[] {};
    }

    MraidRequest createRequest(MraidRequestListener listener, int adTypeId, int requestId, String url, String baseUrl, boolean usePair) {
        return new MraidRequest(listener, adTypeId, requestId, url, baseUrl, usePair);
    }

    @Override
    public void retryLoad(int adTypeId) {
        // secondaryUrl, the saved data, is sent as the url with primaryUrl as base. requestId is 0
        // and usePair is false.
        createRequest(null, adTypeId, 0, secondaryUrl, primaryUrl, false).start();
    }

    @Override
    public void reportFailure(int adTypeId, int requestId) {
        InterstitialRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
    }

    @Override
    public void showAd(Activity activity, int requestId) {
        AdUtils.showInterstitial(activity, cachedAd, requestId);
    }

    @Override
    public void loadAd(Activity activity, int adTypeId, int requestId) throws JSONException {
        // Both are cleared so that an activity created mid-load does not show the previous
        // interstitial.
        data = null;
        mraidView = null;
        createRequest(this, adTypeId, requestId, InterstitialRequestStore.requests.get(adTypeId).params.getString("url"), null, true).start();
    }

    @Override
    public void onActivityCreated(InterstitialActivity activity, int requestId) {
        this.activity = activity;
        ActivityUtils.prepareActivity(activity);
        // Nothing checks mraidView here, so notifyShown is reported even if onResponse never built
        // a view.
        MRAIDInterstitial interstitial = mraidView;
        PinkiePie.DianePie();
        InterstitialRequestStore.getInstance().notifyShown(requestId, cachedAd);
    }

    @Override
    public void onResponse(MraidResponse response, int adTypeId, int requestId) {
        try {
            responseUrl = response.url;
            responseData = response.data;
            responseToken = response.token;
            // No size check is made here, unlike the banner; the response's width and height pass
            // straight through.
            if (response.content != null) {
                data = response.content;
                mraidView = createMraidInterstitial(Appodeal.context, cachedAd, adTypeId, requestId, null, 0, response.width, response.height, true);
            } else {
                InterstitialRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
            }
        } catch (Exception e) {
            Appodeal.logException(e);
            // Exceptions from building the view are logged and reported as a failure for this
            // request.
            InterstitialRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
        }
    }

    @Override
    public void loadFallback(int adTypeId) {
        // This works like retryLoad but sends tertiaryUrl, the saved token, as the url.
        createRequest(null, adTypeId, 0, tertiaryUrl, primaryUrl, false).start();
    }

    @Override
    public InterstitialActivity getActivity() {
        return activity;
    }

    @Override
    public void saveResponse() {
        primaryUrl = responseUrl;
        secondaryUrl = responseData;
        tertiaryUrl = responseToken;
    }

}
