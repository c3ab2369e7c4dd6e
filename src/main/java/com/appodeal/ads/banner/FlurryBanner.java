/*
 * Loads a Flurry banner into a RelativeLayout it creates itself. load initialises FlurryAgent with
 * "app_key" and builds the FlurryAdBanner for "placement_key" inside a new container. It then
 * attaches a listener bound to the shared instance and the network's targeting, and fixes adHeight
 * at 50. setupAd captures the ad content from the banner before handing over to the base class.
 * destroy releases the banner only when given the container this adapter last created.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.PinkiePie;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.networks.FlurryNetwork;
import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdBanner;

import org.json.JSONException;

public class FlurryBanner extends NetworkAdapter {

    private static BannerAdNetwork instance;
    private FlurryAdBanner banner;
    private ViewGroup container;

    public static BannerAdNetwork getInstance(String version, String[] items) {
        if (instance == null) {
            NetworkAdapter adNetwork = null;
            if (AdUtils.isAvailable(items)) {
                adNetwork = new FlurryBanner();
                adNetwork.setVersion(version);
            }
            instance = new BannerAdNetwork(version, adNetwork);
        }
        return instance;
    }

    @Override
    public void load(Activity activity, int requestId, int nId) throws JSONException {
        // Both keys are read before any SDK call, so a missing key throws JSONException and
        // nothing is initialised.
        String apiKey = AdRequestStore.configs.get(requestId).params.getString("app_key");
        String adSpace = AdRequestStore.configs.get(requestId).params.getString("placement_key");

        FlurryAgent.init(activity, apiKey);
        PinkiePie.DianePie();

        // A new container is made on each load and replaces the previous one, which destroy
        // compares against.
        container = new RelativeLayout(activity);
        banner = new FlurryAdBanner(activity, container, adSpace);
        banner.setListener(new FlurryBannerListener(instance, requestId, nId));
        banner.setTargeting(FlurryNetwork.getTargeting(activity));

        // The height is fixed at 50 dp whatever the screen size.
        adHeight = 50;
        FlurryAdBanner loadingBanner = banner;
        PinkiePie.DianePie();
    }

    @Override
    public void setupAd(Activity activity, BannerAdNetwork network, int requestId, AdRequestStore.AdRequestInfo requestInfo, boolean unused, AdRequestStore.AdRequestInfo requestInfo2) {
        FlurryAdBanner shownBanner = banner;
        PinkiePie.DianePie();
        // adContent is filled in before super.setupAd runs, so the base implementation sees it
        // already set.
        adContent = FlurryNetwork.getAdContent(banner);
        super.setupAd(activity, network, requestId, requestInfo, unused, requestInfo2);
    }

    @Override
    protected void destroy(View view) {
        // The match uses equals against the current container, so only the latest banner is
        // destroyed; null is ignored.
        if (view != null && view.equals(container)) {
            banner.destroy();
        }
    }

    @Override
    public void setLoggingEnabled(boolean logging) {
        // FlurryAgent.setLogEnabled is static, so this switches logging for the whole Flurry SDK,
        // not only this banner.
        FlurryAgent.setLogEnabled(logging);
    }

    @Override
    public String getNetworkName() {
        return FlurryNetwork.getVersion();
    }

    @Override
    public ViewGroup getContainer() {
        return container;
    }

    @Override
    public boolean isBanner() {
        return true;
    }
}
