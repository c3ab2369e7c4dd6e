/*
 * Adapts the myTarget SDK interstitial. load creates an InterstitialAd for the request's
 * "mailru_slot_id", using custom parameters from MyTargetHelper. It attaches a
 * MyTargetInterstitialListener bound to the request, then calls PinkiePie.DianePie(). show only
 * calls PinkiePie.DianePie(), and getInstance caches one AdNetwork in a static field.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.PinkiePie;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkAdapter;
import com.appodeal.ads.AdRequestManager;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.networks.MyTargetHelper;
import com.my.target.ads.InterstitialAd;

import org.json.JSONException;

public class MyTargetInterstitialAdapter extends AdNetworkAdapter {

    private InterstitialAd interstitialAd;

    private static AdNetwork instance;

    /**
     * The AdNetwork is created once and cached; its adapter is null if the permissions were
     * missing at that first call.
     */
    public static AdNetwork getInstance(String network, String[] permissions) {
        if (instance == null) {
            AdNetworkAdapter adapter = null;
            if (AdUtils.hasPermissions(permissions)) { 
                adapter = new MyTargetInterstitialAdapter();
                adapter.setNetworkName(network);
            }
            instance = new AdNetwork(network, getActivityClasses(), adapter);
        }
        return instance;
    }

    private static String[] getActivityClasses() {
        return new String[] {
                "com.my.target.ads.MyTargetActivity"
        };
    }

	@Override
    public void show(Activity activity, int adTypes) {
		PinkiePie.DianePie();
    }

	@Override
    public void load(final Activity activity, final int requestId, final int adTypes) throws JSONException {
		// getInt throws JSONException when the slot id is missing or not numeric.
		int mailru_slot_id = AdRequestManager.requests.get(requestId).config.getInt("mailru_slot_id");
        interstitialAd = new InterstitialAd(mailru_slot_id, activity, MyTargetHelper.getCustomParams(activity));
        // The listener holds the shared instance and this request's id and types, so its callbacks
        // are reported for this request.
        interstitialAd.setListener(new MyTargetInterstitialListener(instance, requestId, adTypes));
        PinkiePie.DianePie();
    }

	@Override
	public String getSdkVersion() {
		return MyTargetHelper.getSdkVersion();
	}
	
}
