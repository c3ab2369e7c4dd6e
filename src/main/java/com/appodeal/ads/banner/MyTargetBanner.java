/*
 * Wraps a myTarget banner. loadAd sizes a MyTargetView 50 dp tall and either full width or 320 dp
 * wide. It then initialises the view with the slot id and user data and attaches a
 * MyTargetListener. showAd starts the view, stores its bid token in data and hands over to the
 * inherited showAd. getNetworkName delegates to MyTargetHelper.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdRequestStore.AdRequestInfo;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.networks.MyTargetHelper;
import com.my.target.ads.MyTargetView;

import org.json.JSONException;

public class MyTargetBanner extends NetworkAdapter {

    private static BannerAdNetwork cachedAd;

    private MyTargetView myTargetView;

    /**
     * The network is built once. When the classes are present, the adapter also receives the name
     * through setName before it is wrapped.
     */
    public static BannerAdNetwork getInstance(String name, String[] classes) {
        if (cachedAd == null) {
            NetworkAdapter item = null;

            if (AdUtils.hasClasses(classes)) {
                item = new MyTargetBanner();
                item.setName(name);
            }

            cachedAd = new BannerAdNetwork(name, item);
        }
        return cachedAd;
    }

    @Override
    public void loadAd(Activity activity, int adTypeId, int requestId) throws JSONException {
        // A missing or non-numeric "mailru_slot_id" makes getInt throw JSONException before any
        // view exists.
        int slotId = AdRequestStore.requests.get(adTypeId).params.getInt("mailru_slot_id");

        myTargetView = new MyTargetView(activity);
        height = 50;
        // The dp sizes are converted to pixels by density. At 3.0 the view is 150 px tall, and 960
        // px wide when not full width.
        if (AdRequestStore.isFullWidth) {
            myTargetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(height * AdUtils.getDensity(activity))));
        } else {
            myTargetView.setLayoutParams(new ViewGroup.LayoutParams(Math.round(320 * AdUtils.getDensity(activity)), Math.round(height * AdUtils.getDensity(activity))));
        }
        myTargetView.init(slotId, MyTargetHelper.getUserData(activity), false);
        myTargetView.setListener(new MyTargetListener(cachedAd, adTypeId, requestId));
        MyTargetView view = myTargetView;
        PinkiePie.DianePie();
    }

    @Override
    public void showAd(Activity activity, BannerAdNetwork network, int adTypeId, AdRequestInfo requestInfo, boolean isPrecache, AdRequestInfo precacheRequest) {
        // showAd needs a prior loadAd, since it uses that view. The view is started before the
        // token is read, and data is set before super.showAd runs.
        myTargetView.start();
        this.data = MyTargetHelper.getBidToken(myTargetView);
        super.showAd(activity, network, adTypeId, requestInfo, isPrecache, precacheRequest);
    }

    @Override
    public void destroyView(View v) {
        if (v instanceof MyTargetView) {
            ((MyTargetView) v).destroy();
        }
    }

    @Override
    public ViewGroup getView() {
        return myTargetView;
    }

    @Override
    public String getNetworkName() {
        return MyTargetHelper.getNetworkName();
    }
}
