// Stand-in for the Yandex Mobile Ads SDK's network reply type (the SDK is not served as a plain
// JAR); the ad sources take it as an argument and read nothing from it here.
package com.yandex.mobile.ads.network.http;

public class NetworkResponse {
}
