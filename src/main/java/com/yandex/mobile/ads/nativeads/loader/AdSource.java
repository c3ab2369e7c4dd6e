/*
 * Contract for a source that says whether it may load now and turns a network response into a
 * result of type T.
 */
package com.yandex.mobile.ads.nativeads.loader;

import com.yandex.mobile.ads.network.http.NetworkResponse;

public interface AdSource<T> {

    boolean isReady();

    T load(NetworkResponse request);
}
