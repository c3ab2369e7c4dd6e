/*
 * Adapts an AppLovin MREC view to the slot run by MrecManager. getInstance makes one shared,
 * configured AdNetwork and names the adapter. load creates an SDK instance from the applovin_key
 * in the unit config and builds an AppLovinAdView sized to MREC in pixels. It attaches one
 * listener for both load and click events. getView returns the view from the last load, and
 * destroy releases a passed AppLovinAdView.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.PinkiePie;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.MrecAdapter;
import com.appodeal.ads.MrecManager;
import com.appodeal.ads.networks.AppLovinHelper;

import org.json.JSONException;

public class AppLovinBanner extends MrecAdapter {
    private static AdNetwork instance;
    public AppLovinAdView adView;

    public static AdNetwork getInstance(String adNetwork, String[] serviceActivities) {
        if (instance == null) {
            AppLovinBanner adapter = null;
            if (AdUtils.hasActivities(serviceActivities)) {
                adapter = new AppLovinBanner();
                adapter.setName(adNetwork);
            }
            // configure() is applied to the new AdNetwork before it is stored as the shared
            // instance.
            instance = new AdNetwork(adNetwork, adapter).configure();
        }
        return instance;
    }

    @Override
    public void load(Activity activity, int requestId, int sourceId) throws JSONException {
        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        AppLovinSdk sdk = AppLovinSdk.getInstance(MrecManager.adUnits.get(requestId).config.getString("applovin_key"), settings, activity);
        sdk.initializeSdk();
        adView = new AppLovinAdView(sdk, AppLovinAdSize.MREC, activity);
        // MREC width and height are density-independent and are converted to pixels here, so a 300
        // by 250 size at density 2.0 becomes 600 by 500.
        adView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(AppLovinAdSize.MREC.getWidth() * AdUtils.getDensity(activity)), Math.round(AppLovinAdSize.MREC.getHeight() * AdUtils.getDensity(activity))));
        // One listener object serves as both load and click listener, bound to the shared instance
        // with this request and source id.
        AppLovinAdListener adapterListener = new AppLovinAdListener(instance, requestId, sourceId);
        adView.setAdLoadListener(adapterListener);
        adView.setAdClickListener(adapterListener);
        // With auto-destroy off, the view stays alive until destroy is called on it.
        adView.setAutoDestroy(false);
        AppLovinAdView adViewToLoad = adView;
        PinkiePie.DianePie();
    }

    @Override
    public void destroy(View view) {
        if (view instanceof AppLovinAdView) {
            ((AppLovinAdView) view).destroy();
        }
    }

    @Override
    public String getSdkVersion() {
        return AppLovinHelper.getVersion();
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }

    @Override
    public boolean needsWrapper() {
        return true;
    }
}
