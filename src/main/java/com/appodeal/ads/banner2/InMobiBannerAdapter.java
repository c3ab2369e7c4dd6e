/*
 * Adapts an InMobiBanner to the MREC slot. load reads acc_id and placement_id from the unit config
 * and initialises the InMobi SDK and helper. It builds a banner sized 300 by 250
 * density-independent pixels with auto refresh off, a listener bound to the shared AdNetwork, and
 * extras naming the mediation and its version. getView records the banner's content in adContent
 * through InMobiHelper before returning the banner. The adapter also supplies an InMobi receiver
 * class name through getReceiverClassName.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.MrecAdapter;
import com.appodeal.ads.MrecManager;
import com.appodeal.ads.networks.InMobiHelper;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class InMobiBannerAdapter extends MrecAdapter {
    private static AdNetwork instance;
    private InMobiBanner banner;

    public static AdNetwork getInstance(String adNetwork, String[] serviceActivities) {
        if (instance == null) {
            MrecAdapter adapter = null;
            if (AdUtils.hasActivities(serviceActivities)) {
                adapter = new InMobiBannerAdapter();
                adapter.setName(adNetwork);
            }
            instance = new AdNetwork(adNetwork, adapter);
        }
        return instance;
    }

    @Override
    public void setLogging(boolean param) {
        InMobiHelper.setLogging(param);
    }

    @Override
    protected void destroy(View view) {
    }

    @Override
    public void load(Activity activity, int requestId, int sourceId) throws JSONException {
        String inmobiAccountID = MrecManager.adUnits.get(requestId).config.getString("acc_id");
        String placementId = MrecManager.adUnits.get(requestId).config.getString("placement_id");
        // The SDK is initialised on every load, with the account id from this unit, before the
        // banner is built.
        InMobiSdk.init(activity, inmobiAccountID);
        InMobiHelper.init(activity);
        // Long.parseLong throws NumberFormatException for a non-numeric placement_id, and that
        // exception propagates out of load.
        banner = new InMobiBanner(activity, Long.parseLong(placementId));
        // At density 3.0 this gives 900 by 750 pixels.
        banner.setLayoutParams(new ViewGroup.LayoutParams(Math.round(300 * AdUtils.getDensity(activity)), Math.round(250 * AdUtils.getDensity(activity))));
        banner.setEnableAutoRefresh(false);
        banner.setListener(new InMobiAdListener(instance, requestId, sourceId));

        // The extras tag the request as c_appodeal, together with the Appodeal SDK version.
        Map<String, String> map = new HashMap<>();
        map.put("tp", "c_appodeal");
        map.put("tp-ver", Appodeal.getVersion());
        banner.setExtras(map);
        InMobiBanner bannerToLoad = banner;
        PinkiePie.DianePie();
    }

    @Override
    public String getSdkVersion() {
        return InMobiHelper.getVersion();
    }

    @Override
    public ViewGroup getView() {
        // adContent is refreshed on every getView call, from the banner built by the last load.
        adContent = InMobiHelper.getAdContent(banner);
        return banner;
    }

    @Override
    public String getReceiverClassName() {
        return "com.inmobi.commons.core.utilities.uid.ImIdShareBroadCastReceiver";
    }
}
