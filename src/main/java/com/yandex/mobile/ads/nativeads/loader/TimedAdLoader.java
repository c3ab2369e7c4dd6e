/*
 * Loads native ads, filters them and delays the next load through an expiry time stored under
 * prefKey. loadAd parses the response, filters it through AdFilter and, if the context is still
 * alive, saves an expiry taken from the response headers. It uses the empty-interval header for
 * empty results and the reload-timeout header for other 200 responses. isReady compares the clock
 * with that stored expiry, so each saved expiry controls when the source next reports ready.
 */
package com.yandex.mobile.ads.nativeads.loader;

import android.content.Context;

import com.yandex.mobile.ads.AdResponseHeader;
import com.yandex.mobile.ads.Utils;
import com.yandex.mobile.ads.nativeads.model.NativeAdResponse;
import com.yandex.mobile.ads.nativeads.parser.NativeAdResponseParser;
import com.yandex.mobile.ads.nativeads.parser.ResponseParser;
import com.yandex.mobile.ads.network.HeaderUtils;
import com.yandex.mobile.ads.network.http.NetworkResponse;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Map;

public class TimedAdLoader implements AdSource<NativeAdResponse> {

    private final String prefKey;
    private final WeakReference<Context> contextRef;
    private final ResponseParser<NativeAdResponse> cache;
    private final Clock clock;
    private final AdFilter filter;

    public TimedAdLoader(final Context pContext, final String pPrefKey) {
        this.prefKey = pPrefKey;
        this.contextRef = new WeakReference<Context>(pContext);
        this.clock = new Clock();
        this.filter = new AdFilter(pContext);
        this.cache = new NativeAdResponseParser();
    }

    public NativeAdResponse loadAd(final NetworkResponse pRequest) {
        final NativeAdResponse original = cache.parse(pRequest);
        final NativeAdResponse filtered = filter.filterAssets(original);
        final Context context = contextRef.get();
        if (null != context) {
            final int statusCode = pRequest.statusCode;
            final Map<String, String> responseHeaders = pRequest.headers;
            // 3600 seconds, one hour, is the fallback passed to HeaderUtils when the
            // reload-timeout header gives no value.
            final int reloadTimeout = HeaderUtils.getIntHeader(
                    responseHeaders,
                    AdResponseHeader.YMAD_RELOAD_TIMEOUT,
                    3600);
            // Emptiness is judged after filtering, so a response whose ads were all filtered out
            // uses the empty interval.
            if (isEmptyResponse(filtered, statusCode)) {
                // The empty interval falls back to the reload timeout. With no empty header and a
                // reload timeout of 600, the expiry is 600 seconds away.
                final int emptyTimeout = HeaderUtils.getIntHeader(
                        responseHeaders,
                        AdResponseHeader.YMAD_EMPTY_INTERVAL,
                        reloadTimeout);
                saveExpiry(context, emptyTimeout);
            } else if (HttpURLConnection.HTTP_OK == statusCode) {
                // Only a 200 response with ads gets here; a non-empty response with any other
                // status code leaves the stored expiry as it was.
                saveExpiry(context, reloadTimeout);
            }
        }
        return filtered;
    }

    void saveExpiry(final Context pContext, final int pTimeoutSec) {
        // The timeout is capped at 604800 seconds, which is 7 days. A timeout of 3600 gives now +
        // 3,600,000 ms, and 10,000,000 is cut to 604800. The int product therefore stays at most
        // 604,800,000, below the int limit.
        final int maxTimeout = Math.min(pTimeoutSec, 604800);
        final long expiryTime = maxTimeout * 1000 + clock.now();
        Utils.saveLong(pContext, prefKey, expiryTime);
    }

    @Override
    public boolean isReady() {
        final Context context = contextRef.get();
        boolean ready = false;
        if (null != context) {
            final long expiryTime = Utils.loadLong(context, prefKey);
            // A collected context means not ready; otherwise the source is ready once the current
            // time reaches the saved expiry.
            ready = clock.now() >= expiryTime;
        }
        return ready;
    }

    boolean isEmptyResponse(final NativeAdResponse pResponse, final int pStatusCode) {
        // A 204 status counts as empty even if parsing produced ads.
        return null == pResponse
                || HttpURLConnection.HTTP_NO_CONTENT == pStatusCode
                || Utils.isEmpty(pResponse.getNativeAds());
    }

    @Override
    public NativeAdResponse load(final NetworkResponse pRequest) {
        return loadAd(pRequest);
    }
}
