/*
 * Wraps the wall-clock time in milliseconds so callers read the current time through one method.
 */
package com.yandex.mobile.ads.nativeads.loader;

class Clock {

    long now() {
        return System.currentTimeMillis();
    }
}
