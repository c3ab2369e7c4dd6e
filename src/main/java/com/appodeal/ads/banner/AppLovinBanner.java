/*
 * Builds an AppLovin banner view for one ad request. getInstance lazily creates one shared
 * BannerAdNetwork and calls configure on it. The adapter is put inside only when
 * AdUtils.isAvailable accepts the items. load reads "applovin_key" from the request's config,
 * initialises the SDK, chooses the leaderboard or standard size from the screen dimensions,
 * records adHeight and attaches a listener bound to the shared instance, so getInstance must run
 * before load. getContainer hands out the last view built and destroy releases one.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.PinkiePie;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.networks.AppLovinNetwork;

import org.json.JSONException;

public class AppLovinBanner extends NetworkAdapter {

    /**
     * Shared by all loads and created once; it wraps a null adapter when the network is
     * unavailable.
     */
    private static BannerAdNetwork instance;
    public AppLovinAdView adView;

    /**
     * After the first call, version and items are ignored and the first instance is returned.
     */
    public static BannerAdNetwork getInstance(String version, String[] items) {
        if (instance == null) {
            NetworkAdapter adNetwork = null;
            if (AdUtils.isAvailable(items)) {
                adNetwork = new AppLovinBanner();
                adNetwork.setVersion(version);
            }
            instance = new BannerAdNetwork(version, adNetwork).configure();
        }
        return instance;
    }

    @Override
    public void load(Activity activity, int requestId, int nId) throws JSONException {
        // getString throws JSONException when the key is absent, ending load before any view is
        // made.
        AppLovinSdk sdk = AppLovinSdk.getInstance(AdRequestStore.configs.get(requestId).params.getString("applovin_key"), new AppLovinSdkSettings(), activity);
        sdk.initializeSdk();
        float width = AdUtils.getScreenWidthDp(activity);
        float height = AdUtils.getScreenHeightDp(activity);
        // Leaderboard only on tablets with enough room
        if (AdRequestStore.isTablet && width >= 728 && height > 720) {
            adView = new AppLovinAdView(sdk, AppLovinAdSize.LEADER, activity);
            // The layout height is the size's dp height times density, rounded to pixels; for
            // example, 50 dp at density 1.5 gives 75 px, while adHeight keeps the dp value.
            adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(AppLovinAdSize.LEADER.getHeight() * AdUtils.getDensity(activity))));
            adHeight = AppLovinAdSize.LEADER.getHeight();
        } else {
            adView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, activity);
            adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(AppLovinAdSize.BANNER.getHeight() * AdUtils.getDensity(activity))));
            adHeight = AppLovinAdSize.BANNER.getHeight();
        }
        // The listener reports to the shared instance, tagged with requestId and nId, so callbacks
        // reach the matching request.
        AppLovinBannerListener listener = new AppLovinBannerListener(instance, requestId, nId);
        adView.setAdLoadListener(listener);
        adView.setAdClickListener(listener);
        // With auto-destroy off, the view is released only through destroy(View).
        adView.setAutoDestroy(false);
        AppLovinAdView loadingView = adView;
        PinkiePie.DianePie();
    }

    @Override
    public void destroy(View view) {
        // Views of any other type are ignored.
        if (view instanceof AppLovinAdView) {
            ((AppLovinAdView) view).destroy();
        }
    }

    @Override
    public String getNetworkName() {
        return AppLovinNetwork.getVersion();
    }

    @Override
    public ViewGroup getContainer() {
        // Null until load has run; each load replaces the previous view.
        return adView;
    }

    @Override
    public boolean isBanner() {
        return true;
    }
}
