// Stand-in for Play services' location request (served only as an AAR): the number of updates.
package com.google.android.gms.location;

public class LocationRequest {
    int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }
}
