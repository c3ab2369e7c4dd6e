/*
 * Keeps the list of map points shown by an EarthController: saved favorites, a marker for the
 * device's own location, and webcams. Whenever the list is invalidated, it is rebuilt on a
 * background thread. The finished list is handed to the controller on the next update call, which
 * the owner repeats alongside onResume and onPause. Location fixes move the marker and can
 * recenter the map; a marker longitude below -180 means there is no fix yet.
 */
package com.evveza.meteoearth.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.POI;
import com.evveza.meteoearthbase.utils.Display;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.framework.talnelio.model.FavoriteList;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.R;

import java.util.ArrayList;

public class POIManager implements CoarseLocationProvider.CoarseLocationListener {

    /**
     * Starts true so that the first update builds a list.
     */
    private boolean updatePOIs = true;
    private POI myLocationPOI;
    private Context context;
    private CoarseLocationProvider clp;
    /**
     * Written by the worker thread under the lock, then consumed and cleared by update.
     */
    private ArrayList<POI> poisToSet = null;
    private boolean autoCenterOnMyLocation = false;
    private boolean locationChanged = false;
    private boolean addedWebCams = false;
    private boolean addedFavorites = false;
    /**
     * Incremented by each rebuild, and only the newest rebuild may publish. Example: if builds 1
     * and 2 are both running and build 1 finishes last, it sees 1 != 2 and its list is dropped.
     */
    private int poiGeneration = 0;
    /**
     * Set by the owner; while true, the next update centers the map once and clears it.
     */
    public boolean isFirstRunEver = false;

    public POIManager(Context context) {
        this.context = context;
        clp = new CoarseLocationProvider(context, this);
        // Draws a square bitmap with a filled circle centered in it, radius 0.4 × side. Example: a
        // side of 20 px gives a circle at (10, 10) with radius 8.
        int imgSize = Display.getPixels(context, 8);
        Bitmap bitmap = Bitmap.createBitmap(imgSize, imgSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(0xFF0000AA);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        canvas.drawCircle(0.5f * imgSize, 0.5f * imgSize, 0.4f * imgSize, paint);
        // -1000 is below the valid longitude range and marks "no fix yet" for every < -180 check
        // in this class. The marker also stays hidden until it is toggled.
        myLocationPOI = new POI(POI.Type.Point, bitmap, -1000, -1000, 1);
        myLocationPOI.occludesOthers = false;
        myLocationPOI.isVisible = false;
    }

    public void invalidatePOIs() {
        updatePOIs = true;
    }

    /**
     * The list is built in a fixed order: favorites, then the own-location marker, then webcams.
     */
    private void updatePOIs(final Object[] webCams) {

        final int generation;
        synchronized (this) {
            generation = ++poiGeneration;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                ArrayList<POI> pois = new ArrayList<POI>();
                // Read on the worker thread; update sets it from the map's favorites setting
                // before starting the rebuild.
                if (addedFavorites == true) {
                    FavoriteList favs = Settings.getInstance().getFavorites();
                    int size = favs.size();
                    for (int i = 0; i < size; i++) {
                        Location loc = favs.getLocationAt(i);
                        POI pt = new POI(loc.getName(), (float) loc.getLongitude(), (float) loc.getLatitude(), loc.getId());
                        pois.add(pt);
                    }
                }

                pois.add(myLocationPOI);

                // Records whether a webcam array was passed at all, even an empty one.
                addedWebCams = webCams != null;
                if (addedWebCams) {
                    for (int i = 0; i < webCams.length; i++) {
                        WebCamsTravel.WebCam webCam = (WebCamsTravel.WebCam) webCams[i];
                        Bitmap bmp = webCam.getPOIImage();
                        // Webcams without an image are left off the map.
                        if (bmp != null) {
                            POI pt = new POI(POI.Type.WebCam, bmp, (float) webCam.longitude, (float) webCam.latitude, (int) webCam.id);
                            pt.occludesOthers = false;
                            pt.autoPivot = false;
                            // The pivot sits at the bottom center, so the image stands on its
                            // point instead of being centered on it.
                            pt.pivotX = pt.img.getWidth() * 0.5f;
                            pt.pivotY = pt.img.getHeight();
                            pois.add(pt);
                        }
                    }
                }
                synchronized (POIManager.this) {
                    if (generation == poiGeneration) {
                        poisToSet = pois;
                    }
                }
            }
        };
        new Thread(task).start();
    }

    public boolean hasAddedWebCams() {
        return addedWebCams;
    }

    public void onResume() {
        clp.onResume();
    }

    public void onPause() {
        clp.onPause();
    }

    public void toggleMyLocation(final MapViewProperties mvp) {
        // With no fix yet, toggling only shows a toast.
        if (myLocationPOI.longitude < -180) {
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.you_could_not_be_located), Toast.LENGTH_LONG).show();
        } else {
            // The marker hides only when it is visible, on screen and viewScale is at least 10. In
            // every other case it becomes visible and the map recenters on it at scale 1.
            myLocationPOI.isVisible = !myLocationPOI.isVisible || !mvp.isLocationOnScreen(myLocationPOI.longitude, myLocationPOI.latitude) || mvp.viewScale < 10;
            if (myLocationPOI.isVisible) {
                mvp.centerOnLocation(myLocationPOI.longitude, myLocationPOI.latitude, 1f);
            }
        }
    }

    public void setAutoCenterOnMyLocation(boolean autoCenter) {
        this.autoCenterOnMyLocation = autoCenter;
    }

    public boolean getAutoCenterOnMyLocation() {
        return autoCenterOnMyLocation;
    }

    public boolean isMyLocationVisible() {
        return myLocationPOI.isVisible;
    }

    public void setMyLocationVisibility(boolean isVisible) {
        myLocationPOI.isVisible = isVisible;
    }

    public void centerOnMyLocation(final MapViewProperties mvp, float viewScale) {
        if (!(myLocationPOI.longitude < -180)) {
            mvp.centerOnLocationWithScale(myLocationPOI.longitude, myLocationPOI.latitude, viewScale);
        }
    }

    /**
     * The order matters: a finished list is published first, then a change to the favorites
     * setting forces a rebuild, then the marker's position and visibility are pushed, then the map
     * auto-centers, and last comes the one-time first-run centering.
     */
    public void update(final MapViewProperties mvp, final WebCamsTravel wct, final EarthController ec) {

        Object[] webCams = null;
        if (poisToSet != null) {
            ec.setPOIs(poisToSet);
            poisToSet = null;
        }
        if (addedFavorites != mvp.isFavoritesEnabled) {
            addedFavorites = mvp.isFavoritesEnabled;
            invalidatePOIs();
        }

        if (updatePOIs) {
            // Webcams are fetched only when the webcam layer is active; otherwise null is passed
            // and the rebuilt list has none.
            if (wct != null && mvp.isLayerActive(MeteoEarthConstants.Layers.WebCams))
                webCams = wct.getWebCams();
            updatePOIs(webCams);
            updatePOIs = false;
        }

        // The marker is updated only when the controller returns a non-negative index for it.
        int idx = ec.getPOIIndex(myLocationPOI);

        if (idx >= 0) {
            ec.UpdatePOI(idx, myLocationPOI.longitude, myLocationPOI.latitude, myLocationPOI.isVisible);
        }
        // Set by onLocationChanged; auto-centering keeps the current viewScale.
        if (locationChanged == true) {
            if (autoCenterOnMyLocation == true) {
                mvp.centerOnLocationWithScale(myLocationPOI.longitude, myLocationPOI.latitude, mvp.viewScale);
            }
            locationChanged = false;
        }
        if(isFirstRunEver) {
            // Cleared before the task starts, so the centering runs only once.
            isFirstRunEver = false;
            new AsyncTask<Void, Void, Location>() {

                @Override
                protected Location doInBackground(Void... params) {
                    Location location = null;
                    // Prefers the device's own fix. Without one, it uses the first favorite whose
                    // id is non-zero. Own location is shown at scale 0.15 and a favorite at 0.05.
                    if (!(myLocationPOI.longitude < -180)) {
                        location = new MyLocation(myLocationPOI.latitude, myLocationPOI.longitude);
                    } else {
                        // first favorite with a valid id, if any
                        FavoriteList favs = Settings.getInstance().getFavorites();
                        int size = favs.size();
                        for (int i = 0; i < size; i++) {
                            Location fav = favs.getLocationAt(i);
                            if (fav.getId() != 0) {
                                location = fav;
                                break;
                            }
                        }
                    }
                    return location;
                }

                @Override
                protected void onPostExecute(Location location) {
                    if (location != null)
                        mvp.centerOnLocation(location, location instanceof MyLocation ? .15f : 0.05f);
                }

            }.execute();
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Stored as floats, narrowed from the doubles the platform reports.
        myLocationPOI.longitude = (float) location.getLongitude();
        myLocationPOI.latitude = (float) location.getLatitude();
        locationChanged = true;
    }

    /**
     * A separate subclass lets onPostExecute tell the device's own location apart from a favorite
     * by instanceof.
     */
    class MyLocation extends Location {

        public MyLocation(double latitude, double longitude) {
            super(0, 0, 0, latitude, longitude);
        }

    }
}
