/*
 * Loads an MRAID banner in two stages. First, loadAd checks the requested size against the screen
 * and starts a PairRequest for the configured URL. Then onLoaded, the PairRequestListener
 * callback, takes the markup from the pair's first element and builds the MRAIDView. The pair's
 * second element fills NetworkSettings.secret only while that is still null, and the value then
 * goes into later PairRequests. The size check, reportFailure and exceptions inside onLoaded all
 * end in AdRequestStore.notifyFailed.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.networks.PairRequest;
import com.appodeal.ads.networks.PairRequest.PairRequestListener;
import com.appodeal.ads.networks.NetworkSettings;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidPairBanner extends NetworkAdapter implements PairRequestListener {
    private static BannerAdNetwork cachedAd;

    private int width;
    private MRAIDView mraidView;

    public static BannerAdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            MraidPairBanner item = null;
            if (AdUtils.hasClasses(classes)) item = new MraidPairBanner();
            cachedAd = new BannerAdNetwork(name, item);
        }
        return cachedAd;
    }

    /**
     * The request carries whatever NetworkSettings.secret holds at this moment, which is null
     * until a response has supplied it.
     */
    PairRequest createRequest(int adTypeId, int requestId, String url) {
        return new PairRequest(this, adTypeId, requestId, url, NetworkSettings.secret);
    }

    @Override
    public void reportFailure(int adTypeId, int requestId) {
        AdRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
    }

    @Override
    public void loadAd(Activity activity, int adTypeId, int requestId) throws JSONException {
        String url = AdRequestStore.requests.get(adTypeId).params.getString("url");
        // Width and height are kept in fields because onLoaded runs later and sizes the view from
        // them. They default to 320x50.
        width = AdRequestStore.requests.get(adTypeId).params.optInt("width", 320);
        height = AdRequestStore.requests.get(adTypeId).params.optInt("height", 50);
        if (width <= AdRequestStore.getScreenWidth() && height <= AdRequestStore.getScreenHeight()) {
            createRequest(adTypeId, requestId, url).start();
        } else {
            AdRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
        }
    }

    @Override
    public void onLoaded(Pair<String, String> response, int adTypeId, int requestId) {
        try {
            // The first non-null second value is stored, and later responses never overwrite it.
            if (NetworkSettings.secret == null && response.second != null) {
                NetworkSettings.secret = response.second;
            }
            data = response.first;
            // The callback has no Activity, so the view is built with Appodeal.context.
            mraidView = createMraidView(Appodeal.context, cachedAd, adTypeId, requestId, null, 0, width, height, true);
            MRAIDView view = mraidView;
            PinkiePie.DianePie();
        } catch (Exception e) {
            Appodeal.logException(e);
            AdRequestStore.getInstance().notifyFailed(adTypeId, requestId, cachedAd);
        }
    }

    @Override
    public void destroyView(View v) {
        if (v instanceof MRAIDView){
            ((MRAIDView) v).destroy();
        }
    }

    @Override
    public ViewGroup getView() {
        return mraidView;
    }
}
