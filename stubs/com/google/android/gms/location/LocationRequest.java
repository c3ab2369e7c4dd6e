// Stand-in for Play services' LocationRequest (served only as an AAR): holds the number of updates asked for.
package com.google.android.gms.location;

public class LocationRequest {
    private int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
