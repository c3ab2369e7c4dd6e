/*
 * Delivers the device's location to one listener. It uses the Play Services LocationClient when
 * Play Services is available and the platform LocationManager otherwise. The owner drives it
 * through onResume and onPause: onResume connects the client and at once reports any cached fix.
 * When the connection completes, onConnected asks for a single fresh update, which
 * onLocationChanged forwards to the listener.
 */
package com.evveza.meteoearth.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class CoarseLocationProvider implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

    private Context context;
    /**
     * Must be non-null, because onResume and onLocationChanged call it without a check.
     */
    private CoarseLocationListener locationListener;
    /**
     * Null when Play Services was unavailable at construction. Every use checks for this, so the
     * provider then relies only on the LocationManager fallback.
     */
    private LocationClient locationClient;

    public interface CoarseLocationListener {
        void onLocationChanged(Location location);
    }

    public CoarseLocationProvider(Context context, CoarseLocationListener locationListener) {
        this.context = context;
        this.locationListener = locationListener;

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
            locationClient = new LocationClient(context, this, this);
    }

    public void onPause() {
        if (locationClient != null)
            locationClient.disconnect();
    }

    public void onResume() {
        if (locationClient != null)
            locationClient.connect();

        Location location = getLastLocation();
        if (location != null)
            locationListener.onLocationChanged(location);
    }

    /**
     * Uses the client's fix if it is connected. Otherwise it takes the newer of the platform's
     * last GPS and network fixes by getTime, or whichever one exists. Example: a GPS time of 5000
     * against a network time of 4000 returns the GPS fix. Any exception, such as a missing
     * permission or a null manager, yields null.
     */
    public Location getLastLocation() {
        Location location = null;
        if (locationClient != null && locationClient.isConnected())
            location = locationClient.getLastLocation();

        if (location == null) { // fall back to plain old location api
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (network != null)
                    location = network;
                else
                    location = gps;
                if (gps != null && network != null)
                    location = gps.getTime() > network.getTime() ? gps : network;
            } catch (Exception ex) {
                location = null;
            }
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        locationListener.onLocationChanged(location);
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (locationClient != null) {
            LocationRequest request = LocationRequest.create();
            // One update per connection; a later connect triggers onConnected again, and that
            // requests another update.
            request.setNumUpdates(1);
            locationClient.requestLocationUpdates(request, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onDisconnected() {
    }
}
