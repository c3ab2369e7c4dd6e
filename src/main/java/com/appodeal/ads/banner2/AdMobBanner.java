/*
 * Adapts an AdMob AdView to the MREC slot run by MrecManager. getInstance builds one shared
 * AdNetwork for the process. load reads admob_key from the config of the requested ad unit and
 * builds a medium-rectangle AdView. It prepares a request builder with child-directed, test-device
 * and location settings, then attaches a listener tied to the shared instance, request id and
 * source id. getView returns the view made by the last load, so load must run first, and destroy
 * releases whichever AdView the caller passes in.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdConfig;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AppodealSettings;
import com.appodeal.ads.MrecAdapter;
import com.appodeal.ads.MrecManager;
import com.appodeal.ads.networks.DeviceHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;

public class AdMobBanner extends MrecAdapter {
    private static AdNetwork instance;
    private AdView adView;

    public static AdNetwork getInstance(String adNetwork, String[] serviceActivities) {
        // The first call fixes the shared AdNetwork, and later calls return it whatever name or
        // activities they pass. When the required service activities are absent, the AdNetwork is
        // made with a null adapter.
        if (instance == null) {
            AdMobBanner adapter = null;
            if (AdUtils.hasActivities(serviceActivities))
                adapter = new AdMobBanner();

            instance = new AdNetwork(adNetwork, adapter);
        }
        return instance;
    }

    @Override
    public void load(Activity activity, int requestId, int sourceId) throws JSONException {
        // Throws JSONException when the unit config lacks admob_key, so no view is created in that
        // case.
        String adUnitId = MrecManager.adUnits.get(requestId).config.getString("admob_key");
        adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.tagForChildDirectedTreatment(AdConfig.childDirected);
        // In test mode the current device's test id is added, along with a fixed second id.
        if (AppodealSettings.testMode) {
            builder.addTestDevice(DeviceHelper.getTestDeviceId(activity));
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        }
        try {
            // The location is only set when this builder version has setLocation
            builder.getClass().getDeclaredMethod("setLocation", Location.class);
            builder.setLocation(AdUtils.getLocation(activity));
        } catch (NoSuchMethodException e) {
            Appodeal.logException(e);
        }
        builder.build();
        // The listener holds the static instance rather than this adapter, so callbacks report
        // through the shared AdNetwork.
        adView.setAdListener(new AdMobAdListener(instance, requestId, sourceId));
        AdView adViewToLoad = adView;
        PinkiePie.DianePie();
    }

    @Override
    public void destroy(View view) {
        // Views of any other type are ignored.
        if (view instanceof AdView) {
            ((AdView) view).destroy();
        }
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
