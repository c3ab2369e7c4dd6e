/*
 * Builds a Facebook Audience Network banner for one ad request. getInstance lazily creates one
 * shared BannerAdNetwork and puts the adapter inside only when AdUtils.isAvailable accepts the
 * items. load reads "facebook_key" and chooses a 90 or 50 dp banner. Through reflection it then
 * reaches into the view's controller, unregisters a broadcast receiver and sets a boolean field to
 * false. Last, it turns off auto-refresh and attaches a listener bound to the shared instance.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.appodeal.ads.AdRequestStore;
import com.appodeal.ads.AdUtils;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerAdNetwork;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.networks.FacebookNetwork;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.internal.DisplayAdController;

import java.lang.reflect.Field;

import org.json.JSONException;

public class FacebookBanner extends NetworkAdapter {

    private static BannerAdNetwork instance;
    private AdView adView;

    public static BannerAdNetwork getInstance(String version, String[] items) {
        if (instance == null) {
            NetworkAdapter adNetwork = null;
            if (AdUtils.isAvailable(items)) {
                adNetwork = new FacebookBanner();
                adNetwork.setVersion(version);
            }
            instance = new BannerAdNetwork(version, adNetwork);
        }
        return instance;
    }

    @Override
    public void load(final Activity activity, int requestId, int nId) throws JSONException {
        String ke = AdRequestStore.configs.get(requestId).params.getString("facebook_key");
        float height = AdUtils.getScreenHeightDp(activity);
        // Only tablets taller than 720 dp get the 90 dp size; every other device gets 50 dp, and
        // adHeight records the same number.
        if (AdRequestStore.isTablet && height > 720) {
            adView = new AdView(activity, ke, AdSize.BANNER_HEIGHT_90);
            adHeight = 90;
        } else {
            adView = new AdView(activity, ke, AdSize.BANNER_HEIGHT_50);
            adHeight = 50;
        }
        // Unregister the SDK controller's internal receiver and clear its flag via reflection
        try {
            // The field names "e", "x" and "y" are used as they stand; if any lookup, cast or call
            // fails, the exception is logged and load goes on, keeping whatever steps already
            // succeeded.
            Field e = adView.getClass().getDeclaredField("e");
            e.setAccessible(true);
            DisplayAdController adDisplayController = (DisplayAdController) e.get(adView);
            Class<?> adDisplayControllerClass = adDisplayController.getClass();

            Field x = adDisplayControllerClass.getDeclaredField("x");
            x.setAccessible(true);
            // The receiver is unregistered from the activity passed to load; if it was not
            // registered there, unregisterReceiver throws and the catch below logs it.
            activity.unregisterReceiver((BroadcastReceiver) x.get(adDisplayController));

            Field y = adDisplayControllerClass.getDeclaredField("y");
            y.setAccessible(true);
            y.set(adDisplayController, false);
        } catch (Exception e) {
            Appodeal.logException(e);
        }
        // With auto-refresh disabled, the SDK does not reload the view on its own.
        adView.disableAutoRefresh();
        // Callbacks go to the shared instance with this requestId and nId.
        adView.setAdListener(new FacebookBannerListener(instance, requestId, nId));
        AdView loadingView = adView;
        PinkiePie.DianePie();
    }

    @Override
    public void destroy(View view) {
        // Only AdView instances are destroyed; other views are ignored.
        if (view instanceof AdView) {
            ((AdView) view).destroy();
        }
    }

    @Override
    public String getNetworkName() {
        return FacebookNetwork.getVersion();
    }

    @Override
    public ViewGroup getContainer() {
        // Null before the first load; each load replaces it.
        return adView;
    }
}
