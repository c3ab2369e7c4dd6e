/*
 * Loads an InMobi banner at a fixed 320 by 50 dp. load initialises the SDK with "acc_id", applies
 * InMobiHelper's configuration and builds the banner for a numeric "placement_id". It sizes the
 * banner in pixels, disables auto-refresh and attaches a listener tied to the shared instance. It
 * also passes two extras: "tp" and "tp-ver", the latter set to Appodeal.getVersion(). getContainer
 * refreshes adContent from the banner each time before returning it.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.networks.InMobiHelper;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class InMobiBanner2 extends NetworkAdapter {

    private static BannerAdNetwork instance;
    private InMobiBanner banner;

    public static BannerAdNetwork getInstance(String version, String[] items) {
        if (instance == null) {
            NetworkAdapter adNetwork = null;
            if (AdUtils.isAvailable(items)) {
                adNetwork = new InMobiBanner2();
                adNetwork.setVersion(version);
            }
            instance = new BannerAdNetwork(version, adNetwork);
        }
        return instance;
    }

    @Override
    public void load(Activity activity, int requestId, int nId) throws JSONException {
        String accountId = AdRequestStore.configs.get(requestId).params.getString("acc_id");
        String placementId = AdRequestStore.configs.get(requestId).params.getString("placement_id");

        InMobiSdk.init(activity, accountId);
        InMobiHelper.configure(activity);

        adHeight = 50;

        // Long.parseLong throws NumberFormatException for a non-numeric id; that is not a
        // JSONException and surfaces only after the SDK was already initialised.
        banner = new InMobiBanner(activity, Long.parseLong(placementId));
        // Pixels are dp times density, rounded; at density 2.0 this gives 640 by 100 px.
        banner.setLayoutParams(new ViewGroup.LayoutParams(Math.round(320 * AdUtils.getDensity(activity)), Math.round(adHeight * AdUtils.getDensity(activity))));
        // Auto-refresh is off, so the banner shows only what this load fetched.
        banner.setEnableAutoRefresh(false);
        banner.setListener(new InMobiBannerListener(instance, requestId, nId));

        Map<String, String> map = new HashMap<String, String>();
        map.put("tp", "c_appodeal");
        map.put("tp-ver", Appodeal.getVersion());
        banner.setExtras(map);

        InMobiBanner loadingBanner = banner;
        PinkiePie.DianePie();
    }

    @Override
    protected void destroy(View view) {

    }

    @Override
    public void setLoggingEnabled(boolean logging) {
        InMobiHelper.setLogging(logging);
    }

    @Override
    public String getNetworkName() {
        return InMobiHelper.getVersion();
    }

    @Override
    public String getReceiverName() {
        return "com.inmobi.commons.core.utilities.uid.ImIdShareBroadCastReceiver";
    }

    @Override
    public ViewGroup getContainer() {
        // adContent is refreshed on each call; before any load, banner is null.
        adContent = InMobiHelper.getAdContent(banner);
        return banner;
    }
}
