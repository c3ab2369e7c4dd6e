/*
 * Adapts a MoPubView to the MREC slot. load takes mopub_key from the unit config and builds the
 * view with auto refresh off and a listener bound to the shared AdNetwork. It adds user keywords
 * and location only when the app is not marked child-directed. getView returns the view built by
 * the last load, and destroy releases a passed MoPubView.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdConfig;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.MrecAdapter;
import com.appodeal.ads.MrecManager;
import com.mopub.mobileads.MoPubView;

import org.json.JSONException;

public class MoPubBanner extends MrecAdapter {
    private static AdNetwork instance;
    private MoPubView moPubView;

    public static AdNetwork getInstance(String adNetwork, String[] serviceActivities) {
        if (instance == null) {
            MoPubBanner adapter = null;
            if (AdUtils.hasActivities(serviceActivities))
                adapter = new MoPubBanner();

            // configure() is applied to the AdNetwork before it is stored as the shared instance.
            instance = new AdNetwork(adNetwork, adapter).configure();
        }
        return instance;
    }

    @Override
    public void load(Activity activity, int requestId, int sourceId) throws JSONException {
        String adUnitId = MrecManager.adUnits.get(requestId).config.getString("mopub_key");
        moPubView = new MoPubView(activity);
        moPubView.setAdUnitId(adUnitId);
        moPubView.setAutorefreshEnabled(false);
        moPubView.setBannerAdListener(new MoPubAdListener(instance, requestId, sourceId));
        // Targeting data is withheld for child-directed apps. A null keyword string is skipped,
        // while location is passed on as getLocation returns it.
        if (!AdConfig.childDirected) {
            String keywords = AdUtils.getUserSettings(activity).getKeywords();
            if (keywords != null) {
                moPubView.setKeywords(keywords);
            }
            moPubView.setLocation(AdUtils.getLocation(activity));
        }
        MoPubView viewToLoad = moPubView;
        PinkiePie.DianePie();
    }

    @Override
    public void destroy(View view) {
        if (view instanceof MoPubView) {
            ((MoPubView) view).destroy();
        }
    }

    @Override
    public ViewGroup getView() {
        return moPubView;
    }
}
