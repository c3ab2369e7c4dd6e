/*
 * Adapts the InMobi SDK interstitial to the mediation layer. load initializes the SDK with the
 * request's "acc_id" and creates an InMobiInterstitial for "placement_id". It gives the
 * interstitial an InMobiInterstitialListener bound to the request and tags it with extras before
 * calling PinkiePie.DianePie(). show acts only when the interstitial reports ready. Consent and
 * the SDK version go through InMobiHelper.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.PinkiePie;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdNetworkAdapter;
import com.appodeal.ads.AdRequestManager;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.networks.InMobiHelper;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class InMobiInterstitialAdapter extends AdNetworkAdapter {

    private InMobiInterstitial interstitial;
    private static AdNetwork instance;

    /**
     * The adapter exists only when permissions are granted and is given the network name. The
     * AdNetwork is cached even with a null adapter.
     */
    public static AdNetwork getInstance(String network, String[] permissions) {
        if (instance == null) {
            AdNetworkAdapter adapter = null;
            if (AdUtils.hasPermissions(permissions)) { 
                adapter = new InMobiInterstitialAdapter();
                adapter.setNetworkName(network);
            }
            instance = new AdNetwork(network, getActivityClasses(), adapter);
        }
        return instance;
    }

    /**
     * InMobi display activity name handed to the AdNetwork.
     */
    private static String[] getActivityClasses() {
        return new String[] {
                "com.inmobi.rendering.InMobiAdActivity"
        };
    }

	@Override
    public void show(Activity activity, int adTypes) {
		// If the ad is not ready nothing happens, and no show failure is reported.
		if (interstitial.isReady()) {
			adMarkup = InMobiHelper.getAdMarkup(interstitial);
			PinkiePie.DianePie();
		}
    }

	@Override
    public void load(final Activity activity, final int requestId, final int adTypes) throws JSONException {
		// getString throws JSONException when either id is missing; Long.parseLong throws
		// NumberFormatException for a non-numeric placement id.
		String acc = AdRequestManager.requests.get(requestId).config.getString("acc_id");
		String pid = AdRequestManager.requests.get(requestId).config.getString("placement_id");
		InMobiSdk.init(activity, acc);
		InMobiHelper.configure(activity);
		
		interstitial = new InMobiInterstitial(activity, Long.parseLong(pid),
                new InMobiInterstitialListener(instance, requestId, adTypes));
		
		// The extras carry the "c_appodeal" marker and the Appodeal version.
		Map<String, String> args = new HashMap<String, String>();
        args.put("tp", "c_appodeal");
        args.put("tp-ver", Appodeal.getVersion());
        interstitial.setExtras(args);
		
		PinkiePie.DianePie();
    }
	
	@Override
	public void setUserConsent(boolean consent) {
		InMobiHelper.setUserConsent(consent);
	}

	@Override
	public String getSdkVersion() {
		return InMobiHelper.getSdkVersion();
	}

	@Override
	public String getReceiverClass() {
		return "com.inmobi.commons.core.utilities.uid.ImIdShareBroadCastReceiver";
	}
	
}
