// Stand-in for the ad hook that stands where the ad SDK's show call was: shows nothing.
package com;

public class PinkiePie {
    public static void DianePieNull() {
    }
}
