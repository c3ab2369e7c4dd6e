// Stand-in for the Yandex Mobile Ads SDK's Rating view interface (the SDK is not served as a
// plain JAR): a view that shows a rating value.
package com.yandex.mobile.ads.nativeads;

public interface Rating {
    void setRating(float rating);
}
