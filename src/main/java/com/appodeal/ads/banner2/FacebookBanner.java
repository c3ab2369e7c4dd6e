/*
 * Adapts an Audience Network AdView, with a 250-high rectangle size, to the MREC slot. load reads
 * facebook_key from the unit config and builds the view. It then reaches by reflection into the
 * view's internal ad controller, unregisters that controller's broadcast receiver from the
 * activity and sets one of its flags to false. Finally it turns off auto refresh and attaches a
 * listener bound to the shared AdNetwork. getView returns the view built by the last load, and
 * destroy releases a passed AdView.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.MrecAdapter;
import com.appodeal.ads.MrecManager;
import com.appodeal.ads.networks.FacebookHelper;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.internal.DisplayAdController;

import java.lang.reflect.Field;

import org.json.JSONException;

public class FacebookBanner extends MrecAdapter {
    private static AdNetwork instance;
    private AdView adView;

    public static AdNetwork getInstance(String adNetwork, String[] serviceActivities) {
        if (instance == null) {
            FacebookBanner adapter = null;
            if (AdUtils.hasActivities(serviceActivities)) {
                adapter = new FacebookBanner();
                adapter.setName(adNetwork);
            }
            instance = new AdNetwork(adNetwork, adapter);
        }
        return instance;
    }

    @Override
    public void load(Activity activity, int requestId, int sourceId) throws JSONException {
        String facebookKey = MrecManager.adUnits.get(requestId).config.getString("facebook_key");
        adView = new AdView(activity, facebookKey, AdSize.RECTANGLE_HEIGHT_250);
        // Any failure in this block is caught and logged, and the load continues with the view as
        // built. Failures include a missing field, a value of the wrong type, or a receiver that
        // is not registered with the activity.
        try {
            // Unregister the receiver held by the SDK's ad controller and reset its flag
            Field field = adView.getClass().getDeclaredField("e");
            // setAccessible is needed because these fields are not public. getDeclaredField finds
            // only fields declared on that exact class, not inherited ones.
            field.setAccessible(true);
            DisplayAdController adController = (DisplayAdController) field.get(adView);
            Field receiverField = adController.getClass().getDeclaredField("x");
            receiverField.setAccessible(true);
            activity.unregisterReceiver((BroadcastReceiver) receiverField.get(adController));
            Field disabledField = adController.getClass().getDeclaredField("y");
            disabledField.setAccessible(true);
            disabledField.set(adController, false);
        } catch (Exception e) {
            Appodeal.logException(e);
        }
        // Auto refresh is turned off so the view does not reload on its own after this load.
        adView.disableAutoRefresh();
        // The listener is bound to the static instance with this request and source id, so results
        // reach MrecManager through the shared AdNetwork.
        adView.setAdListener(new FacebookAdListener(instance, requestId, sourceId));
        AdView adViewToLoad = adView;
        PinkiePie.DianePie();
    }

    @Override
    public void destroy(View view) {
        if (view instanceof AdView) {
            ((AdView) view).destroy();
        }
    }

    @Override
    public String getSdkVersion() {
        return FacebookHelper.getVersion();
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }
}
