/*
 * Keeps the globe's points of interest in step with the user's location, favorites and webcams. A
 * CoarseLocationProvider feeds onLocationChanged, which moves a single location marker and sets a
 * flag. update, called each frame, hands finished POI lists to the EarthController, rebuilds them
 * on a background thread when flagged, pushes the marker position, follows the location and runs a
 * one-time auto-zoom. Coordinates below -180 mean no location is known yet.
 */
package com.evveza.meteoearth.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

public class LocationPoiLayer implements CoarseLocationProvider.CoarseLocationListener {
	private Context context;
	private POI locationPoi;
	private CoarseLocationProvider locationProvider;

	private boolean needsWebCamRefresh = true;

	private ArrayList<POI> pendingPois = null;
	/**
	 * Bumped for each rebuild so that only the newest background result is published.
	 */
	private int poiGeneration = 0;

	private boolean followLocation = false;
	private boolean locationUpdated = false;
	private boolean hasWebCams = false;
	private boolean showFavorites = false;
	/**
	 * Set from outside; the next update consumes it and runs a single auto-zoom.
	 */
	public boolean pendingAutoZoom = false;

	/**Handles display updating and manipulation of POI data*/
	public LocationPoiLayer(Context context) {
		this.context = context;
		this.locationProvider = new CoarseLocationProvider(context,this);

		// Draws the marker: a dark blue dot with a drop shadow in an 8-density-pixel square.
		final int poiSize = Display.getPixels(context, 8);
		Bitmap poiBitmap = Bitmap.createBitmap(poiSize, poiSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(poiBitmap);
		Paint paint = new Paint();

		paint.setColor(0xFF0000AA);
		paint.setShadowLayer(2f, 1, 1, 0xFF000000);

		c.drawCircle(poiSize * .5f, poiSize * .5f, poiSize * .4f, paint);
		// Starts at -1000,-1000, outside the valid longitude range, which the other methods read
		// as location unknown.
		locationPoi = new POI(POI.Type.Point, poiBitmap, -1000f, -1000f, 1);
		locationPoi.occludesOthers = false;
		locationPoi.isVisible = false;

	}

	/**
	 * Builds the new POI list off the calling thread; pois may be null, which leaves out webcams.
	 */
	private void loadPois(final Object[] pois) {
		final int generation;
		synchronized (this) {
			generation = ++poiGeneration;
		}
		Runnable source = new Runnable() {

			public void run() {
				ArrayList<POI> newPois = new ArrayList<POI>();
				if (showFavorites) {
					FavoriteList favorites = Settings.getInstance()
							.getFavorites();
					int favCount = favorites.size();
					for (int i = 0; i < favCount; i++) {
						com.mg.framework.talnelio.model.Location l = favorites
								.getLocationAt(i);
						POI favPoi = new POI(l.getName(),
								(float) l.getLongitude(),
								(float) l.getLatitude(), l.getId());
						newPois.add(favPoi);
					}
				}

				// The location marker is always in the list, so getPOIIndex in update can find it
				// after each rebuild.
				newPois.add(locationPoi);

				// True for any non-null array, even if no webcam has an image yet.
				hasWebCams = pois != null;
				if (hasWebCams) {

					for (int i = 0; i < pois.length; i++) {
						final WebcamManager.Webcam wc = (WebcamManager.Webcam) pois[i];
						final Bitmap img = wc.getPoiImage();
						if (img != null) {
							POI poi = new POI(POI.Type.WebCam, img,
									(float) wc.longitude,
									(float) wc.latitude, (int) wc.id);
							poi.occludesOthers = false;
							poi.autoPivot = false;
							// Pivot at bottom centre so the image's lower edge sits on the
							// webcam's coordinate.
							poi.pivotX = poi.img.getWidth() * 0.5f;
							poi.pivotY = poi.img.getHeight();
							newPois.add(poi);
						}
					}
				}
				synchronized (LocationPoiLayer.this) {
					// A slower, older rebuild that finishes after a newer one started is dropped
					// here.
					if (generation == poiGeneration) {
						pendingPois = newPois;
					}
				}
			}
		};
		Thread t = new Thread(source);
		t.start();
	}

	/**Zooms the view to the location POI, if a location is known
	 * @param minZoom zoom to apply
	 */
	public void centerOnPoi(EarthViewState viewState, float minZoom) {
		if (!(locationPoi.longitude < -180f)) {
			viewState.zoomTo(locationPoi.longitude, locationPoi.latitude,
					minZoom);
		}
	}

	/**Called every frame, performs visual updates to POI and data refresh into the EarthController
	 * @param webcamManager  Null manager suppresses webcams
	 * */
	public void update(final EarthViewState viewState,
			WebcamManager webcamManager, EarthController earthController) {
		// The list from the background thread reaches the controller here, on the caller's thread.
		if (pendingPois != null) {
			earthController.setPOIs(pendingPois);
			pendingPois = null;
		}

		// Toggling favorites reuses the webcam refresh flag, so the whole list is rebuilt.
		if (showFavorites != viewState.isFavoritesEnabled) {
			showFavorites = viewState.isFavoritesEnabled;
			requestWebCamRefresh();
		}

		if (needsWebCamRefresh) {
			if (webcamManager != null
					&& viewState.isLayerActive(MeteoEarthConstants.Layers.WebCams)) {
				loadPois(webcamManager.getCachedWebcams());
			} else
				loadPois(null);
			needsWebCamRefresh = false;
		}

		if (earthController != null) {
			int poiId = earthController.getPOIIndex(locationPoi);
			if (poiId >= 0)
				earthController.UpdatePOI(poiId, locationPoi.longitude,
						locationPoi.latitude, locationPoi.isVisible);
		}

		// Following keeps the current viewScale and only pans to the new position.
		if (locationUpdated) {
			if (followLocation)
				viewState.zoomTo(locationPoi.longitude, locationPoi.latitude,
						viewState.viewScale);
			locationUpdated = false;
		}

		if (pendingAutoZoom) {
			// show the best location available to the user once
			pendingAutoZoom = false;

			class ZoomToAutoLocationTask extends AsyncTask<Void,Integer,Location> {

				@Override
				protected Location doInBackground(Void... params) {
					return findLocation(params);
				}

				protected Location findLocation(Void... voids) {
					Location autoLocation = null;
					// With no known location, the first favorite whose id is not zero is used
					// instead.
					if(!(locationPoi.longitude >= -180)) {
						//Show first available favorite
						FavoriteList favorites = Settings.getInstance().getFavorites();
						int count = favorites.size();
						for(int i=0;i < count;i++) {
							Location loc = favorites.getLocationAt(i);
							if(loc.getId() != 0) {
								autoLocation = loc;
								break;
							}
						}
					}

					else {
						//Try to show real location
						autoLocation = new MyLocation(locationPoi.latitude, locationPoi.longitude);
					}
					return autoLocation;
				}

				@Override
				protected void onPostExecute(Location result) {
					onLocationFound(result);
				}

				protected void onLocationFound(Location target) {
					if (target != null) {
						// A real location is centred with 0.15 and a favorite with 0.05.
						viewState.centerOnLocation(target, target
								instanceof MyLocation ? 0.15f : 0.05f);
					}
				}

				class MyLocation extends Location {
					public MyLocation(double latitude, double longitude) {
						// Id and the two other leading values are zero; the class exists so
						// onLocationFound can tell a real location from a favorite.
						super(0, 0, 0, latitude, longitude);
					}
				}
			}
			ZoomToAutoLocationTask task = new ZoomToAutoLocationTask();
			task.execute();
		}

	}

	/**Show/Hide POI*/
	public void toggleLocationPoi(EarthViewState globeState) {
		// toggle location visibility
		if (locationPoi.longitude < -180f)
			Toast.makeText(context.getApplicationContext(),
					context.getString(R.string.you_could_not_be_located),
					Toast.LENGTH_LONG).show();
		else {
			// The marker is hidden only if it is visible, on screen and viewScale is at least 10;
			// otherwise it becomes visible and is centred at scale 1, so a visible marker that is
			// off screen is recentred rather than hidden.
			locationPoi.isVisible = !(locationPoi.isVisible
					&& globeState.isPointVisible(locationPoi.longitude,
							locationPoi.latitude) && !(globeState.viewScale < 10f));
			if (locationPoi.isVisible)
				globeState.centerOnCoordinates(locationPoi.longitude,
						locationPoi.latitude, 1f);
		}
	}

	public void setPoiVisible(boolean visible) {
		locationPoi.isVisible = visible;
	}

	public void setFollowLocation(boolean isEnabled) {
		followLocation = isEnabled;
	}

	@Override
	public void onLocationChanged(android.location.Location newLocation) {
		// Only stored here; update applies the change on its next call.
		locationPoi.longitude = (float) newLocation.getLongitude();
		locationPoi.latitude = (float) newLocation.getLatitude();
		locationUpdated = true;
	}

	public void onPause() {
		locationProvider.onPause();
	}

	public void onResume() {
		locationProvider.onResume();
	}

	public boolean isPoiVisible() {
		return locationPoi.isVisible;
	}

	public boolean hasWebCamsLoaded() {
		return hasWebCams;
	}

	public boolean isFollowingLocation() {
		return followLocation;
	}

	/**Flags the POIs for reloading on the next update*/
	public void requestWebCamRefresh() {
		needsWebCamRefresh = true;
	}
}
