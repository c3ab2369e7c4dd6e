// Stand-in for Play services' old LocationClient (served only as an AAR). This host has no Play
// services (GooglePlayServicesUtil reports them missing), so it never connects: connect() reports
// the failure, there is no last location and no update is sent; callers fall back to the platform's
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.failedListener = failedListener;
    }

    public void connect() {
        failedListener.onConnectionFailed(new ConnectionResult());
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    public Location getLastLocation() {
        return null;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
    }
}
