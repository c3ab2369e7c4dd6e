/*
 * Loads an MRAID interstitial in two stages. loadAd clears the old view, stores the requested
 * width and height and starts a PairRequest for the configured URL. onLoaded receives the pair,
 * keeps its first element as markup, fills NetworkSettings.secret from the second if unset, and
 * builds an MRAIDInterstitial. showAd hands off to AdUtils.showInterstitial. onActivityCreated
 * keeps and prepares the activity, calls PinkiePie.DianePie() and reports the shown event.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.util.Pair;

import com.PinkiePie;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.InterstitialRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.ActivityUtils;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkAdapter;
import com.appodeal.ads.networks.PairRequest;
import com.appodeal.ads.networks.PairRequest.PairRequestListener;
import com.appodeal.ads.networks.NetworkSettings;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidPairInterstitial extends AdNetworkAdapter implements PairRequestListener {

    private static AdNetwork cachedAd;

    private MRAIDInterstitial mraidView;
    private InterstitialActivity activity;

    private int width;
    private int height;

    public static AdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            MraidPairInterstitial item = null;

            if (AdUtils.hasClasses(classes)) item = new MraidPairInterstitial();

            cachedAd = new AdNetwork(name, getRequiredActivities(), item);
        }
        return cachedAd;
    }

    private static String[] getRequiredActivities() {
        return new String[] {};
    }

    /**
     * The request carries the current NetworkSettings.secret, which is null until some response
     * has supplied it.
     */
    PairRequest createRequest(int adTypeId, int requestId, String url) {
        return new PairRequest(this, adTypeId, requestId, url, NetworkSettings.secret);
    }

    @Override
    public void showAd(Activity activity, int requestId) {
        AdUtils.showInterstitial(activity, cachedAd, requestId);
    }

    @Override
    public void reportFailure(int adTypeId, int requestId) {
        InterstitialRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
    }

    @Override
    public void loadAd(Activity activity, int adTypeId, int requestId) throws JSONException {
        // Clearing first means an activity created before the new response arrives sees a null
        // view, not the previous one.
        mraidView = null;
        String url = InterstitialRequestStore.requests.get(adTypeId).params.getString("url");
        // The size is stored because the later onLoaded callback sizes the interstitial from these
        // fields. A non-numeric value throws NumberFormatException.
        width = Integer.parseInt(InterstitialRequestStore.requests.get(adTypeId).params.getString("width"));
        height = Integer.parseInt(InterstitialRequestStore.requests.get(adTypeId).params.getString("height"));
        createRequest(adTypeId, requestId, url).start();
    }

    @Override
    public void onLoaded(Pair<String, String> response, int adTypeId, int requestId) {
        // Only the first non-null second value is stored, and later responses leave it unchanged.
        if (NetworkSettings.secret == null && response.second != null) {
            NetworkSettings.secret = response.second;
        }
        data = response.first;
        // Unlike the banner variant, this callback has no try/catch. An exception here leaves the
        // method without a notifyFailed call.
        mraidView = createMraidInterstitial(Appodeal.context, cachedAd, adTypeId, requestId, null, 0, width, height, true);
    }

    @Override
    public void onActivityCreated(InterstitialActivity activity, int requestId) {
        this.activity = activity;
        ActivityUtils.prepareActivity(activity);
        // There is no null check here, so notifyShown is reported whether or not a view was built.
        MRAIDInterstitial interstitial = mraidView;
        PinkiePie.DianePie();
        InterstitialRequestStore.getInstance().notifyShown(requestId, cachedAd);
    }

    @Override
    public InterstitialActivity getActivity() {
        return activity;
    }
}
