/*
 * Forwards Supersonic interstitial callbacks to AdRequestManager for a single request, using the
 * shared AdNetwork, the request id and the ad types. Init and load failures become onLoadFailed.
 * Readiness becomes onLoaded after SupersonicHelper.onAdLoaded. Show success, show failure, click
 * and close go to the matching manager calls, and open is ignored.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdRequestManager;
import com.appodeal.ads.networks.SupersonicHelper;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.InterstitialListener;

class SupersonicInterstitialListener implements InterstitialListener {

    private final int requestId;
    private final AdNetwork adNetwork;
    private final int adTypes;

    SupersonicInterstitialListener(AdNetwork adNetwork, int requestId, int adTypes) {
        this.adNetwork = adNetwork;
        this.requestId = requestId;
        this.adTypes = adTypes;
    }

    @Override
    public void onInterstitialClick() {
        AdRequestManager.getInstance().onClicked(requestId, adNetwork);
    }

    @Override
    public void onInterstitialClose() {
        AdRequestManager.getInstance().onClosed(requestId, adNetwork);
    }

    @Override
    public void onInterstitialInitFailed(SupersonicError error) {
        AdRequestManager.getInstance().onLoadFailed(requestId, adTypes, adNetwork);
    }

    @Override
    public void onInterstitialInitSuccess() {
        // Sets the adapter's static flag so later loads call showReadyInterstitial themselves,
        // then calls it for this load. The cast needs the network's adapter to be a
        // SupersonicInterstitialAdapter.
        SupersonicInterstitialAdapter.initialized = true;
        ((SupersonicInterstitialAdapter) adNetwork.getAdapter()).showReadyInterstitial();
    }

    @Override
    public void onInterstitialLoadFailed(SupersonicError error) {
        AdRequestManager.getInstance().onLoadFailed(requestId, adTypes, adNetwork);
    }

    @Override
    public void onInterstitialOpen() {
    }

    @Override
    public void onInterstitialReady() {
        // Any exception from SupersonicHelper.onAdLoaded is swallowed so that onLoaded is still
        // reported.
        try {
            SupersonicHelper.onAdLoaded(adNetwork.getAdapter());
        } catch(Exception e) { } 
        AdRequestManager.getInstance().onLoaded(requestId, adTypes, adNetwork);
    }

    @Override
    public void onInterstitialShowFailed(SupersonicError error) {
        // The request id is not passed here, only the flag true.
        AdRequestManager.getInstance().onShowFailed(true);
    }

    @Override
    public void onInterstitialShowSuccess() {
        AdRequestManager.getInstance().onShown(requestId, adNetwork);
    }

}
