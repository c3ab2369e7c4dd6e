/*
 * Loads an MRAID interstitial from the "url" in the request config. load starts an MraidAdRequest
 * with this adapter as its listener. loadHtml then builds a fixed-size MRAIDInterstitial from the
 * returned HTML, and reportFailure reports the load failure. show opens the shared interstitial
 * activity, and onActivityReady stores that activity and reports the show.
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
import com.appodeal.ads.networks.MraidAdRequest;
import com.appodeal.ads.networks.MraidAdRequest.MraidAdListener;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidInterstitialAdapter extends AdNetworkAdapter implements MraidAdListener {

    private MRAIDInterstitial mraidInterstitial;
    private InterstitialActivity interstitialActivity;
    private static AdNetwork instance;

    /**
     * Cached once, with a null adapter when permissions are missing; later calls return the same
     * AdNetwork.
     */
    public static AdNetwork getInstance(String network, String[] permissions) {
        if (instance == null) {
            AdNetworkAdapter adapter = null;
            if (AdUtils.hasPermissions(permissions)) {
                adapter = new MraidInterstitialAdapter();
            }
            instance = new AdNetwork(network, getActivityClasses(), adapter);
        }
        return instance;
    }

    private static String[] getActivityClasses() {
        return new String[] {};
    }

    /**
     * The speed limit from load arrives here as the timeout argument.
     */
    MraidAdRequest createRequest(Activity activity, int requestId, int adTypes, String mraidUrl, int timeout) {
        return new MraidAdRequest(activity, this, requestId, adTypes, mraidUrl, timeout);
    }

    @Override
    public void reportFailure(int requestId, int adTypes) {
        AdRequestManager.getInstance().onLoadFailed(requestId, adTypes, instance);
    }

    @Override
    public void show(Activity activity, int adTypes) {
        AdUtils.showInterstitialActivity(activity, instance, adTypes);
    }

    @Override
    public void load(final Activity activity, final int requestId, final int adTypes) throws JSONException {
        // Cleared first, so that an interstitial from an earlier request does not remain when this
        // load fails or is still fetching.
        mraidInterstitial = null;
        String mraidUrl = AdRequestManager.requests.get(requestId).config.getString("url");
        // speed_limit defaults to 100. The value -1 allows loading only on Wi-Fi: without Wi-Fi
        // the load fails at once, and on Wi-Fi -1 is passed on as the timeout.
        Integer speedLimit = AdRequestManager.requests.get(requestId).config.optInt("speed_limit", 100);
        if (speedLimit == -1) { 
            if (!AdUtils.getConnectionInfo(activity).isWifi) {
                AdRequestManager.getInstance().onLoadFailed(requestId, adTypes, instance);
                return;
            }
        }
        MraidAdRequest r = createRequest(activity, requestId, adTypes, mraidUrl, speedLimit);
        r.start();
    }

    /**
     * onShown is reported whether or not loadHtml built an interstitial.
     */
    @Override
    public void onActivityReady(InterstitialActivity activity, int adTypes) {
        interstitialActivity = activity;
        ActivityUtils.setupActivity(activity);
        PinkiePie.DianePie();
        AdRequestManager.getInstance().onShown(adTypes, instance);
    }

    @Override
    public void loadHtml(String html, int requestId, int adTypes) {
        try {
            this.adMarkup = html;
            // The size is fixed at 320x480, with no package, zero expiry and preload off, on
            // Appodeal.currentActivity. Any exception is logged and reported as a load failure.
            mraidInterstitial = createMraidInterstitial(Appodeal.currentActivity, instance, requestId, adTypes, null, 0, 320, 480, false);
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
