/*
 * Drives Supersonic interstitials through the object returned by SupersonicFactory.getInstance().
 * load registers a SupersonicInterstitialListener for the request, then initializes interstitials
 * with the app key and a user id. The static initialized flag is set by the listener's
 * init-success callback. Once it is true, later loads call showReadyInterstitial right away
 * instead of waiting for that callback. show reports a show failure when no interstitial is ready.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.PinkiePie;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkAdapter;
import com.appodeal.ads.AdRequestManager;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.networks.SupersonicHelper;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.json.JSONException;

public class SupersonicInterstitialAdapter extends AdNetworkAdapter {

    Supersonic supersonic;
    /**
     * Static and never reset here, so once any initialization succeeds it stays true for all later
     * loads.
     */
    static boolean initialized;

    private static AdNetwork instance;

    public static AdNetwork getInstance(String network, String[] permissions) {
        if (instance == null) { 
            AdNetworkAdapter adapter = null;
            if (AdUtils.hasPermissions(permissions)) { 
                adapter = new SupersonicInterstitialAdapter();
                adapter.setNetworkName(network);
            }
            instance = new AdNetwork(network, getActivityClasses(), adapter).asSingleton();
        }
        return instance;
    }

    private static String[] getActivityClasses() {
        return new String[] {
        		"com.supersonicads.sdk.controller.ControllerActivity",
                "com.supersonicads.sdk.controller.InterstitialActivity",
                "com.supersonicads.sdk.controller.OpenUrlActivity"
        };
    }

    @Override
    public void show(final Activity activity, int adTypes) {
        // The supersonic field is assigned only in load.
        if (supersonic.isInterstitialReady()) { 
            PinkiePie.DianePie();
        } else { 
            AdRequestManager.getInstance().onShowFailed(true);
        }
    }

    @Override
    public void load(final Activity activity, final int requestId, final int adTypes) throws JSONException {
        String appKey = AdRequestManager.requests.get(requestId).config.getString("app_key");
        supersonic = createSupersonic();
        supersonic.setInterstitialListener(new SupersonicInterstitialListener(instance, requestId, adTypes));
        // Prefers the advertising id stored in the "appodeal" shared preferences and falls back to
        // AdUtils.getDeviceId when none is stored.
        String adId = activity.getSharedPreferences("appodeal", Context.MODE_PRIVATE).getString("advertisingId", null);
        if (adId == null) {
            adId = AdUtils.getDeviceId(activity);
        }
        supersonic.initInterstitial(activity, appKey, adId);
        // On the first load the flag is false, and the listener's onInterstitialInitSuccess makes
        // this call instead.
        if (initialized) {
            showReadyInterstitial();
        }
    }

	@Override
	public String getSdkVersion() {
		return SupersonicHelper.getSdkVersion();
	}

    void showReadyInterstitial() {
        PinkiePie.DianePie();
    }

    /**
     * Package-level hook around SupersonicFactory.getInstance(); load calls it on every load.
     */
    Supersonic createSupersonic() {
        return SupersonicFactory.getInstance();
    }

}
