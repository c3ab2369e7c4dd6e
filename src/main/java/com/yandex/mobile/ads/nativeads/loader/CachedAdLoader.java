/*
 * Parses a network response into a native ad response with no filtering and no timing. It reports
 * ready at any moment, and load delegates to loadAd, which hands the response to the parser.
 */
package com.yandex.mobile.ads.nativeads.loader;

import com.yandex.mobile.ads.nativeads.model.NativeAdResponse;
import com.yandex.mobile.ads.nativeads.parser.NativeAdResponseParser;
import com.yandex.mobile.ads.nativeads.parser.ResponseParser;
import com.yandex.mobile.ads.network.http.NetworkResponse;

public class CachedAdLoader implements AdSource<NativeAdResponse> {

    private final ResponseParser<NativeAdResponse> cache = new NativeAdResponseParser();

    public NativeAdResponse loadAd(final NetworkResponse pRequest) {
        return cache.parse(pRequest);
    }

    @Override
    public boolean isReady() {
        // No expiry is kept, so this source never reports that a load must wait.
        return true;
    }

    @Override
    public NativeAdResponse load(final NetworkResponse pRequest) {
        return loadAd(pRequest);
    }
}
