/*
 * Loads MRAID creatives for the MREC slot in two steps. load reads the creative url and a
 * speed_limit (default 100) from the unit config. If speed_limit is -1 and the connection is not
 * reported fast, the load fails at once; otherwise an MraidAdRequest is started with this adapter
 * as its listener. The request calls back either onLoaded, which stores the html in adContent and
 * builds an MRAIDView, or onLoadFailed, which reports to MrecManager. getView returns that view,
 * which stays null until onLoaded succeeds.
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
import com.appodeal.ads.networks.MraidAdRequest;
import com.appodeal.ads.networks.MraidAdRequest.MraidAdListener;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidBanner extends MrecAdapter implements MraidAdListener {
    private static AdNetwork instance;
    private MRAIDView mraidView;

    public static AdNetwork getInstance(String adNetwork, String[] serviceActivities) {
        if (instance == null) {
            MraidBanner adapter = null;
            if (AdUtils.hasActivities(serviceActivities)) {
                adapter = new MraidBanner();
            }
            instance = new AdNetwork(adNetwork, adapter);
        }
        return instance;
    }

    /**
     * The request gets this adapter as its listener, so its results come back to onLoaded or
     * onLoadFailed.
     */
    MraidAdRequest createLoader(Activity activity, int requestId, int sourceId, String mraid, int speedLimit) {
        return new MraidAdRequest(activity, this, requestId, sourceId, mraid, speedLimit);
    }

    @Override
    public void onLoadFailed(int requestId, int sourceId) {
        MrecManager.get().onLoadFailed(requestId, sourceId, instance);
    }

    @Override
    public void load(Activity activity, int requestId, int sourceId) throws JSONException {
        String mraid = MrecManager.adUnits.get(requestId).config.getString("url");
        Integer speed_limit = MrecManager.adUnits.get(requestId).config.optInt("speed_limit", 100);
        // For example, speed_limit -1 on a slow connection fails without any request, while any
        // other value, including the default 100, is handed to the request.
        if (speed_limit == -1 && !AdUtils.getConnectionInfo(activity).isFast) {
            MrecManager.get().onLoadFailed(requestId, sourceId, instance);
        } else {
            createLoader(activity, requestId, sourceId, mraid, speed_limit).start();
        }
    }

    @Override
    public void destroy(View view) {
        if (view instanceof MRAIDView) {
            ((MRAIDView) view).destroy();
        }
    }

    @Override
    public void onLoaded(String html, int requestId, int sourceId) {
        try {
            adContent = html;
            // Uses Appodeal.currentActivity because this callback receives no activity. Any
            // exception from building the view is logged and reported as a failed load for the
            // same request and source.
            mraidView = createMraidView(Appodeal.currentActivity, instance, requestId, sourceId, null, 0, 300, 250, false);
            MRAIDView viewToLoad = mraidView;
            PinkiePie.DianePie();
        } catch (Exception e) {
            Appodeal.logException(e);
            MrecManager.get().onLoadFailed(requestId, sourceId, instance);
        }
    }

    @Override
    public ViewGroup getView() {
        if (mraidView != null) {
            MRAIDView viewToShow = mraidView;
            PinkiePie.DianePie();
        }
        return mraidView;
    }

    @Override
    public int getHeight() {
        return Math.round(250 * AdUtils.getDensity(Appodeal.context));
    }
}
