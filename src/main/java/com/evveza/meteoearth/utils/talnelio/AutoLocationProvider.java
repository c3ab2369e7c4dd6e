/*
 * Keeps an automatic "current place" that follows the device, exposed through the AutoLocation
 * interface. A background thread picks the best last known platform fix and adopts it when it is
 * more than 3 km from the stored coordinates. It then reverse-geocodes a place name with the
 * platform Geocoder or OpenStreetMap Nominatim, and resolves that name or the coordinates to a
 * feed Location through a local cache or FeedProxy queries. Coordinates, names, the resolved
 * location and the cache persist in the default SharedPreferences between runs. A shared operation
 * counter keeps a second update thread from starting while one is running.
 */
package com.evveza.meteoearth.utils.talnelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.mg.framework.talnelio.util.LogUtil;
import com.mg.framework.talnelio.feed.FeedProxy;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationList;
import com.mg.meteoearth.R;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds its own lat/lon and names, but delegates ids, country, province and timezone to the
 * resolved autoLocation, returning 0 or "" until one is found.
 */
public class AutoLocationProvider extends AutoLocation {

	Context context;
	/**
	 * Feed locations keyed by their id; cacheLocation clears it at 511 entries, and
	 * saveState/restoreState persist at most 512 of them.
	 */
	SparseArray<Location> locationCache;
	Location autoLocation;
	/**
	 * Reverse-geocoded names; restoreState turns a stored empty sub name into null, while
	 * updateLocation and reverseGeocodeOsm may leave it as "".
	 */
	String geoName, subGeoName;
	/**
	 * Persisted once the platform Geocoder fails with "Service not Available", after which
	 * updateSearchName goes straight to OpenStreetMap.
	 */
	boolean suppressGeocoder;
	double lon, lat;
	long timestamp;
	LocationManager locationManager;
	/**
	 * Sentinel for "no position", far outside valid latitude and longitude; updateLocation returns
	 * null while either coordinate holds it.
	 */
	final double noCoordinate = 9999;
	/**
	 * Set whenever the coordinates move; updateLocation clears it only after a non-empty geoName
	 * is obtained, so a failed lookup is retried on the next run.
	 */
	boolean geoNameOutdated = false;
	/**
	 * Both start false, so log() writes nowhere unless one is changed.
	 */
	boolean debugLogging = false, fileLogging = false;
	private BufferedWriter logWriter;
	/**
	 * Optional hook that receives every position that locationListener processes.
	 */
	protected LocationListener singleUpdateListener;
	NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
	boolean hasFix;
	/**
	 * Number of running update threads, read and changed only inside synchronized(this).
	 */
	int operationCount;
	/**
	 * When non-null, index 0 replaces lat and index 1 replaces lon after a restore or a detected
	 * move.
	 */
	float[] presetPosition = null;
	private Thread updateThread;

	public AutoLocationProvider(Context context, boolean autoRefresh) {
		this(context, autoRefresh, 0, 0);
	}

	/**
	 * restoreState runs before startBackgroundUpdate, so the first background run starts from
	 * persisted coordinates and cache. locationManager is assigned only after the thread has
	 * started; requestLocationUpdates fetches it itself if it is still null.
	 */
	public AutoLocationProvider(Context context, boolean autoRefresh, double defaultLat, double defaultLon) {
		super(0, 0, 0, defaultLat, defaultLon);
		this.context = context.getApplicationContext();
		locationCache = new SparseArray<Location>();
		lon = noCoordinate;
		lat = noCoordinate;
		timestamp = 0;
		hasFix = false;
		restoreState();
		operationCount = 0;
		startBackgroundUpdate();
		log("AutoLocationProvider()");
		// The debug log is opened for appending and, if that fails, reopened truncated; lines
		// logged before it opens go only to logcat.
		if (LogUtil.isDebuggable(this.context) && fileLogging) {
			String filename = Environment.getExternalStorageDirectory() + "/AutoLocationProvider.txt";

			try {
				logWriter = new BufferedWriter(new FileWriter(filename, true));
			} catch (IOException e) {
				LogUtil.logError("AutoLocationProvider", "IOException " + e.getMessage());
				try {
					logWriter = new BufferedWriter(new FileWriter(filename, false));
				} catch (IOException e2) {
					LogUtil.logError("AutoLocationProvider", "IOException " + e2.getMessage());
				}
			}
		}
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Skips when an update or listener thread is running; otherwise increments the counter before
	 * the thread starts, so a caller that arrives later sees the operation in progress.
	 */
	private void startBackgroundUpdate() {
		if (isInOperation()) {
			log("backgroundUpdate canceld (still running) "
					+ android.text.format.DateFormat.getTimeFormat(context.getApplicationContext()).format(Calendar.getInstance().getTime()));
			return;
		}
		beginOperation();

		final Runnable task = new Runnable() {

			@Override
			public void run() {
				// Random tag shared by every log line of one run, so interleaved runs can be told
				// apart.
				int trackCount = new Random().nextInt(99999);
				long startTime = System.currentTimeMillis();
				// Snapshot taken before the update, compared afterwards to decide whether
				// listeners need to hear about a change.
				Location oldAutoLocation = autoLocation;

				log(trackCount + ": backgroundUpdate()");

				// Start - time
				DateFormat df = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
				log(trackCount + ": Starttime " + df.format(Calendar.getInstance().getTime()));

				try {
				// Order matters: updateGeoPosition refreshes lat/lon and geoNameOutdated, which
				// updateLocation reads.
				updateGeoPosition(trackCount);
				updateLocation();
				if (autoLocation != null) {
					// Check if in autoLocation really was an update
					if (oldAutoLocation != null && autoLocation.isSameKind(oldAutoLocation)) {
						log(trackCount + ": Same!!! " + autoLocation.getName() + " - " + oldAutoLocation.getName());
					} else {
						notifyListeners(autoLocation);
						log(trackCount + ": notify() " + autoLocation.getName());
					}
				}
				// State is saved after every run, including runs that found nothing new.
				saveState();
				} finally {
				// endOperation runs even if something above throws, so operationCount is always
				// decremented and later updates are not skipped.
				endOperation();
				}

				long endTime = System.currentTimeMillis();
				log(trackCount + ": Execution time was " + (endTime - startTime) + " ms.");

				// End - time
				log(trackCount + ": Endtime " + df.format(Calendar.getInstance().getTime()));

				log(trackCount + ": backgroundUpdate END");
				// Logged after endOperation, so this normally shows false unless a listener thread
				// has started meanwhile.
				log(trackCount + ": inOperation " + isInOperation());

			}
		};
		updateThread = new Thread(task);
		updateThread.start();
	}

	/**
	 * Geocoder.isPresent exists from API 9, so it is called through reflection; older versions and
	 * any reflection failure count as present, leaving the real Geocoder call to decide.
	 */
	private boolean isGeocoderPresent() {
		if (Build.VERSION.SDK_INT >= 9) {
			try {
				Method m = Class.forName("android.location.Geocoder").getMethod("isPresent");
				return (Boolean) m.invoke(null, (Object[]) null);
			} catch (Exception e) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Fields serve as defaults when a key is missing. A stored timestamp of 0 means no position
	 * was ever saved, so the coordinates go back to the sentinel even if floats were stored.
	 */
	private void restoreState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		geoName = prefs.getString(String.format("%s.autoname", "com.mg.talnelio"), geoName);
		subGeoName = prefs.getString(String.format("%s.subautoname", "com.mg.talnelio"), subGeoName);
		if (subGeoName != null && subGeoName.equals("")) {
			subGeoName = null;
		}
		log("RESTORE " + geoName + " -  " + subGeoName);
		lat = prefs.getFloat(String.format("%s.autolat", "com.mg.talnelio"), (float) lat);
		lon = prefs.getFloat(String.format("%s.autolon", "com.mg.talnelio"), (float) lon);
		if (autoLocation == null) {
			autoLocation = Location.parseFromXml(prefs.getString(String.format("%s.autoloc", "com.mg.talnelio"), ""));
		}
		suppressGeocoder = prefs.getBoolean("supressGeocoder", false);
		timestamp = prefs.getLong(String.format("%s.timestamp", "com.mg.talnelio"), 0);
		if (timestamp == 0) {
			lon = noCoordinate;
			lat = noCoordinate;
		}
		if (presetPosition != null) {
			lat = presetPosition[0];
			lon = presetPosition[1];
			geoNameOutdated = true;
		}

		// Cache entries sit under consecutive keys autoc0, autoc1 and so on; reading stops at the
		// first empty one, the terminator that saveState writes.
		for (int idx = 0; idx < 512; idx++) {
			String locationXml = prefs.getString(String.format(Locale.US, "%s.autoc%d", "com.mg.talnelio", idx), "");
			if (locationXml.equals("")) {
				break;
			}
			Location loc = Location.parseFromXml(locationXml);
			cacheLocation(loc);
		}
		log("loadCache " + locationCache.size());
	}

	/**
	 * Commits synchronously, which is acceptable because callers run on the background update
	 * thread.
	 */
	private void saveState() {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
		editor.putString(String.format("%s.autoname", "com.mg.talnelio"), geoName);
		editor.putString(String.format("%s.subautoname", "com.mg.talnelio"), (subGeoName != null) ? subGeoName : "");
		if (noCoordinate != lat) {
			editor.putFloat(String.format("%s.autolat", "com.mg.talnelio"), (float) lat);
		}
		if (noCoordinate != lat) {
			editor.putFloat(String.format("%s.autolon", "com.mg.talnelio"), (float) lon);
		}
		if (autoLocation != null) {
			editor.putString(String.format(Locale.US, "%s.autoloc", "com.mg.talnelio"), autoLocation.toXml());
		}
		editor.putLong(String.format("%s.timestamp", "com.mg.talnelio"), timestamp);

		// Example: a cache of 3 entries writes autoc0 to autoc2 and then an empty autoc3, so
		// restoreState ignores any longer list left from an earlier save.
		int storeCount = Math.min(locationCache.size(), 512);
		for (int idx = 0; idx < storeCount; idx++) {
			editor.putString(String.format(Locale.US, "%s.autoc%d", "com.mg.talnelio", idx), locationCache.valueAt(idx).toXml());
		}

		editor.putString(String.format("%s.autoc%d", "com.mg.talnelio", storeCount), "");
		editor.commit();
	}

	// Determines the best (nearest) Location match for a given search term and current coordinates
	// Returns a match only if more than one location was found while the distance to lat/lon is less then 50km
	private Location findMatchingLocation(String searchTerm, final double lat, final double lon) {
		// The FeedProxy is built on a fixed Location with no current location set; only the search
		// term and the 25 passed below steer the query.
		if (searchTerm == null)
			return null;

		FeedProxy feedProxy = FeedProxy.forLocation(new Location(6, 49, 10168, 52.53369903564453, 13.377880096435547), new TalneLioUtils(context));
		feedProxy.setStorageDirectory(context.getCacheDir().getAbsolutePath());
		feedProxy.setCurrentLocation(null);

		Object ret = feedProxy.fetchSearchSynchronized(searchTerm, 25);
		if (ret == null || !(ret instanceof LocationList))
			return null;

		int bestIndex = -1;
		double bestDistance = -1;
		int matchCount = 0;
		float[] result = new float[1];
		LocationList locations = (LocationList) ret;

		// Every result is cached, even those whose name does not start with the search term.
		for (int idx = 0; idx < locations.getLocationCount(0); idx++) {
			cacheLocation(locations.getLocationAt(0, idx));
			Location loc = locations.getLocationAt(0, idx);

			if (loc == null || !loc.getName().startsWith(searchTerm)) {
				continue;
			}

			matchCount++;
			loc = locations.getLocationAt(0, idx);
			if (loc == null)
				continue;
			LocationList.geodesicInverse(loc.getLatitude(), loc.getLongitude(), lat, lon, result);

			// Only a result strictly nearer than the best so far is considered. Example: prefix
			// matches at 12 km and 80 km give matchCount 2 and pick the 12 km one; a single match
			// at 10 km gives matchCount 1 and null.
			if (bestDistance != -1 && bestDistance <= result[0])
				continue;

			if (result[0] < 50000) {
				bestDistance = result[0];
				bestIndex = idx;
				log("#" + idx + " Pick " + loc.getName() + " (" + loc.getCountryName() + ")" + " - distance " + bestDistance);
			} else {
				log("Bigger distance " + loc.getName() + " (" + loc.getCountryName() + ")" + " - distance " + result[0]);
			}
		}

		log("matchs " + matchCount + " - bestmatch " + bestIndex + " / 0");
		// Only consider a match nearer then 50km
		if (matchCount > 1 && bestIndex != -1) {
			Location loc = ((LocationList) ret).getLocationAt(0, bestIndex);
			if (loc != null) {
				log("AUTO TARGET - " + loc.getName() + " (" + loc.getCountryName() + ")");
			}
			return loc;
		}
		return null;
	}

	/**
	 * Scans the cache for names containing the term within 15 km of the current lat/lon.
	 * maxDistance is not lowered, so when several qualify the one visited last, in ascending
	 * SparseArray key order, is returned.
	 */
	private Location findNearestByName(String searchTerm) {
		if (searchTerm == null || searchTerm.equals(""))
			return null;

		Location nearest = null;
		float maxDistance = (float) 15000; // Default search distance in meters
		float[] result = new float[1];
		Location other;
		for (int idx = 0, cnt = locationCache.size(); idx < cnt; idx++) {
			other = locationCache.valueAt(idx);
			if (!other.getName().contains(searchTerm)) {
				continue;
			}
			LocationList.geodesicInverse(other.getLatitude(), other.getLongitude(), lat, lon, result);
			float ll = maxDistance;
			if (ll > result[0]) {
				nearest = other;
				log("findNearestName MATCH " + searchTerm + "=>" + nearest.getName() + " - distance " + result[0] + "m");
			}
		}
		return nearest;
	}

	/**
	 * Picks the best last known fix over all enabled providers using isBetterLocation. Example: a
	 * fix 20 minutes old and 5 km from the stored position triggers an update request and is
	 * adopted. A fix older than 6 hours triggers the request but is not adopted.
	 */
	private void updateGeoPosition(int trackId) {
		log(trackId + ": updateGeoPosition");

		float[] result = new float[1];
		boolean forceUpdate = false;
		LocationManager locman = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locman != null) {
			List<String> providers = locman.getProviders(true);
			android.location.Location best = null;
			if (providers != null) {
				for (int i = providers.size() - 1; i >= 0; i--) {
					android.location.Location test = locman.getLastKnownLocation(providers.get(i));
					if (test != null && isBetterLocation(test, best)) {
						best = test;
					}
				}
			}
			if (best != null) {
				double lat = best.getLatitude();
				double lon = best.getLongitude();

				log(trackId + ": Provider " + best.getProvider());
				log(trackId + ": Accuracy " + best.getAccuracy());
				Date d = new Date(best.getTime());
				log(trackId + ": Time " + android.text.format.DateFormat.getTimeFormat(context.getApplicationContext()).format(d));
				log(trackId + ": Date " + android.text.format.DateFormat.getDateFormat(context.getApplicationContext()).format(d));
				// Absolute difference, so a fix stamped in the future is measured the same way as
				// an old one.
				long delta = Math.abs((best.getTime() - Calendar.getInstance().getTime().getTime()));
				log(trackId + ": Timedelta " + delta);
				// If the fix is older than 15min
				if (delta > 15 * 60 * 1000) {
					// Request location updates
					requestLocationUpdates();
					forceUpdate = true;
				}

				if (delta < 6 * 60 * 60 * 1000) {
					hasFix = true;
					// Stored coordinates and timestamp move only when the new fix is more than 3
					// km away, so small drift keeps the previous place name.
					LocationList.geodesicInverse(lat, lon, this.lat, this.lon, result);
					if (result[0] > 3000.0) {
						log(trackId + ": NEW LOCATION DETECTED (>3.0km) => reset geo name");
						this.lat = lat;
						this.lon = lon;
						this.timestamp = best.getTime();
						geoNameOutdated = true;
					} else {
						log(trackId + ": SMALL Distance " + result[0] + " - " + this.lat + " / " + this.lon);
					}
				} else {
					log(trackId + ": Geo position to old..." + new Date(best.getTime()));
				}
			} else {
				log(trackId + ": NO GEO LOCATION AVAILABLE");
				hasFix = false;
				// Listeners receive this provider itself, so they can show the unlocated state
				// through getName and isEnabled.
				notifyListeners(this);
				// Request location updates
				requestLocationUpdates();
				forceUpdate = true;
			}
		} else {
			log(trackId + ": NO locationManager!");
		}

		// Still up to date?
		if (!forceUpdate) {
			// When no update was requested above, coordinates stored more than an hour ago also
			// cause a request.
			long timeDiff = Calendar.getInstance().getTimeInMillis() - timestamp;
			if (timeDiff > 1 * 60 * 60 * 1000) { // Only if older than 1 hour
				// Request location updates
				log(trackId + ": updateGeoPosition - timestamp to old - force refresh");
				requestLocationUpdates();
				forceUpdate = true;
			}
		}
		log(trackId + ": updateGeoPosition END");
	}

	/**
	 * Sets subGeoName as a side effect and returns the city part. When the lookup fails the array
	 * holds a single null, so geoName becomes null and subGeoName "".
	 */
	private String reverseGeocodeOsm(double lat, double lon) {
		OsmGeocoder osmgc = new OsmGeocoder(context, Locale.getDefault());
		String[] ret = osmgc.reverseGeocode(lat, lon);
		if (ret.length > 1) {
			subGeoName = ret[1];
		} else {
			subGeoName = "";
		}
		return ret[0];
	}

	class OsmGeocoder {

		Locale locale;

		OsmGeocoder(Context ctx, Locale locale) {
			super();
			this.locale = locale;
		}

		/**
		 * Numbers are formatted with Locale.US so the query uses a decimal point. Any network
		 * failure leaves an empty body, which JSONObject rejects; json stays null and a
		 * one-element array holding null is returned.
		 */
		String[] reverseGeocode(double lat, double lon) {
			NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
			String query = "http://nominatim.openstreetmap.org/reverse?format=json" + "&lat=" + numberFormat.format(lat) + "&lon=" + numberFormat.format(lon)
					+ "&accept-language=" + locale.getLanguage() + "&email=android@app.example" + "&zoom=14&addressdetails=1";
			LogUtil.logVerbose("OSMGeocoder", query);
			HttpGet httpGet = new HttpGet(query);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.useragent", "android@app.example");

			StringWriter writer = new StringWriter();
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				InputStream is = httpResponse.getEntity().getContent();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				int result;
				char[] chars = new char[512];
				while ((result = isr.read(chars)) != -1) {
					writer.write(chars, 0, result);
				}
			} catch (ClientProtocolException e) {
				LogUtil.logError("OSMGeocoder", "ClientProtocolException " + e.getMessage());
			} catch (IOException e) {
				LogUtil.logError("OSMGeocoder", "IOException " + e.getMessage());
			}
			JSONObject json = null;
			try {
				json = new JSONObject(writer.toString());
			} catch (JSONException e) {
				LogUtil.logError("OSMGeocoder", "JSONException " + e.getMessage());
			}
			try {
				String suburb = "";
				String cityName = "";
				if (json != null) {
					// A response without "address" throws here and is caught below, giving the
					// one-element null result.
					Object address = json.get("address");
					if (address instanceof JSONObject) {
						JSONObject jaddress = ((JSONObject) address);
						try {
							// City falls back to state; the suburb below falls back to
							// city_district. A second element is returned only when a suburb name
							// was found.
							cityName = jaddress.getString("city");
						} catch (JSONException e) {
							LogUtil.logError("OSMGeocoder", "JSONException " + e.getLocalizedMessage());
						}
						if (cityName == null || cityName.equals("")) {
							try {
								cityName = jaddress.getString("state");
							} catch (JSONException e) {
								LogUtil.logError("OSMGeocoder", "JSONException " + e.getLocalizedMessage());
							}
						}
						// subloc
						try {
							suburb = jaddress.getString("suburb");
						} catch (JSONException e) {
							LogUtil.logError("OSMGeocoder", "JSONException " + e.getLocalizedMessage());
						}
						if (suburb == null || suburb.length() == 0) {
							try {
								suburb = jaddress.getString("city_district");
							} catch (JSONException e) {
								LogUtil.logError("OSMGeocoder", "JSONException " + e.getLocalizedMessage());
							}
						}
					}
					LogUtil.logVerbose("OSMGeocoder", "city_name " + cityName);
					if (suburb != null && !suburb.equals("")) {
						return new String[] { cityName, suburb };
					} else {
						return new String[] { cityName };
					}
				}
			} catch (JSONException e) {
				LogUtil.logError("OSMGeocoder", "JSONException " + e.getMessage());
			}
			return new String[1];
		}

	}

	/**
	 * Null is ignored. At 511 entries the whole cache is dropped before inserting, so it never
	 * holds more than the 512 slots saveState can persist. An existing id is replaced, not
	 * duplicated.
	 */
	private void cacheLocation(Location loc) {
		if (loc == null)
			return;

		if (locationCache.size() >= 511) {
			locationCache.clear();
		}
		locationCache.put(loc.getId(), loc);
	}

	/**
	 * Asks the platform Geocoder for up to 3 addresses and keeps the nearest one that has a usable
	 * name. If it returns none, geoName stays "" and no OpenStreetMap lookup is made.
	 */
	private String updateSearchName(double lat, double lon) {
		if (isGeocoderPresent() && !suppressGeocoder) {
			try {
				Geocoder gcd = new Geocoder(context, Locale.getDefault());
				log("Search for " + lat + ", " + lon);
				List<Address> addr = gcd.getFromLocation(lat, lon, 3);
				subGeoName = "";
				geoName = "";

				if (geoName == null || geoName.equals("")) {
					Address target = null;
					for (int idx = 0; addr != null && idx < addr.size(); idx++) {
						if (addr != null && !(addr.isEmpty()) && (addr.get(idx) != null) && isBetterAddress(target, addr.get(idx))) {
							target = addr.get(idx);
						}
					}
					if (target != null) {
						// geoName prefers locality, then admin area, then sub admin area;
						// subGeoName prefers sub-locality, then locality, and is dropped when it
						// repeats geoName.
						geoName = target.getLocality();
						if (geoName == null || geoName.equals("")) {
							geoName = target.getAdminArea();
						}
						if (geoName == null || geoName.equals("")) {
							geoName = target.getSubAdminArea();
						}
						if (subGeoName == null || subGeoName.equals("")) {
							subGeoName = target.getSubLocality();
						}
						if (subGeoName == null || subGeoName.equals("")) {
							subGeoName = target.getLocality();
						}
						if (geoName != null && subGeoName != null && subGeoName.equals(geoName)) {
							subGeoName = null; // omit the subGeoName
						}
					}
				}

				if (addr == null || addr.isEmpty() || (addr.get(0) == null)) {
					log("updateSearchName empty!");
				}
			} catch (IOException e) {
				log("IOEception updateSearchName " + e.getMessage());
				// Only this exact message turns the platform Geocoder off for good; every
				// IOException still falls back to OpenStreetMap for this lookup.
				if (e.getMessage().equals("Service not Available")) {
					Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
					editor.putBoolean("supressGeocoder", true);
					editor.commit();
					suppressGeocoder = true;
					log("GeoCoder not present (avoid using it)");
				}
				geoName = reverseGeocodeOsm(lat, lon);
				log("updateOsmSearchName " + geoName + " - " + subGeoName);
			}
		} else {
			log("updateSearchName isPresent=false!");
			geoName = reverseGeocodeOsm(lat, lon);
		}
		return geoName;
	}

	/**
	 * Returns the cached location nearest to the given point within 15 km, or null. maxDistance
	 * shrinks with each hit. Example: entries at 9 km and then 4 km end with the 4 km one.
	 */
	private Location findNearestGeo(double lat, double lon) {
		float[] result = new float[1];
		Location nearestLocation = null;
		float maxDistance = 15000; // Default search distance in meters
		Location other;
		for (int idx = 0, cnt = locationCache.size(); idx < cnt; idx++) {
			other = locationCache.valueAt(idx);
			LocationList.geodesicInverse(other.getLatitude(), other.getLongitude(), lat, lon, result);
			if (maxDistance > result[0]) {
				nearestLocation = other;
				maxDistance = result[0];
				log("findNearestGeo MATCH " + nearestLocation.toKey() + " - distance " + maxDistance + "m");
			}
		}
		return nearestLocation;
	}

	@Override
	public void refresh() {
		startBackgroundUpdate();
		if (!hasFix) {
			requestLocationUpdates();
		}
	}

	/**
	 * Resolution order is cache by name, then cache by distance, then feed name search. If geoName
	 * is empty or all three fail, the feed is queried by coordinates with "&auto=1" and its first
	 * entry is used. autoLocation is overwritten even when the result is null.
	 */
	public Location updateLocation() {
		if (lat == noCoordinate || lon == noCoordinate) {
			return null;
		}
		if (geoNameOutdated) {
			updateSearchName(lat, lon);
			geoNameOutdated = (geoName == null || geoName.equals(""));
			if (subGeoName != null && subGeoName.equals(geoName)) {
				subGeoName = "";
			}
			// Logs the position and names as a GPX-style waypoint stamped with the current time.
			String track = String.format("<wpt lat=\"%s\" lon=\"%s\"><desc><![CDATA[%s]]></desc><name>%d</name></wpt>", numberFormat.format(lat),
					numberFormat.format(lon), geoName + "-" + subGeoName, Calendar.getInstance().getTimeInMillis());
			log(track);
		}
		Location loc = null;
		if (geoName != null && !geoName.equals("")) {
			loc = findNearestByName(geoName);
			if (loc != null) {
				log("CACHE HIT (findNearestName) " + loc.getName());
			}

			if (loc == null) {
				loc = findNearestGeo(lat, lon);
				if (loc != null) {
					log("CACHE HIT (findNearestGeo) " + loc.getName());
				}
			}

			if (loc == null) {
				loc = findMatchingLocation(geoName, lat, lon);
			}
		} else {
			loc = null;
			log("NO GEO NAME!");
		}
		if (loc == null) {
			FeedProxy feedProxy = FeedProxy.forLocation(new Location(6, 49, 10168, 52.53369903564453, 13.377880096435547), new TalneLioUtils(context));
			feedProxy.setStorageDirectory(context.getCacheDir().getAbsolutePath());
			feedProxy.setCurrentLocation(null);

			Object ret = feedProxy.fetchFeed((float) lat, (float) lon, "&auto=1");
			if (ret != null && ret instanceof LocationList) {
				LocationList locations = (LocationList) ret;
				for (int idx = 0; idx < locations.getLocationCount(0); idx++) {
					cacheLocation(locations.getLocationAt(0, idx));
				}
				loc = ((LocationList) ret).getLocationAt(0, 0);
				if (loc != null) {
					log("AutoLocation nearest search - " + loc.getName() + " (" + loc.getCountryName() + ")");
				}
			}
		}
		autoLocation = loc;
		return loc;
	}

	@Override
	public void setCoordinates(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	public String getExtraXml() {
		return "<auto/>";
	}

	@Override
	public int getId() {
		return (autoLocation != null) ? autoLocation.getId() : 0;
	}

	@Override
	public int getContinent() {
		return (autoLocation != null) ? autoLocation.getContinent() : 0;
	}

	@Override
	public int getCountry() {
		return (autoLocation != null) ? autoLocation.getCountry() : 0;
	}

	@Override
	public int getCityId() {
		return (autoLocation != null) ? autoLocation.getCityId() : 0;
	}

	@Override
	public double getLatitude() {
		return lat;
	}

	@Override
	public double getLongitude() {
		return lon;
	}

	@Override
	public String getName() {
		if (geoName != null && !geoName.equals("")) {
			if (LogUtil.isDebuggable(context)) {
				if (subGeoName == null || subGeoName.equals("")) {
					return geoName;
				} else {
					return geoName + " (" + subGeoName + ")";
				}
			} else {
				return geoName;
			}
		}
		return (autoLocation != null) ? autoLocation.getName() : (hasFix ? "-" : context.getString(R.string.you_could_not_be_located));
	}

	@Override
	public String getProvinceName() {
		return (autoLocation != null) ? autoLocation.getProvinceName() : "";
	}

	@Override
	public String getCountryName() {
		return (autoLocation != null) ? autoLocation.getCountryName() : "";
	}

	@Override
	public String getTimezone() {
		return (autoLocation != null) ? autoLocation.getTimezone() : "";
	}

	@Override
	public void setNames(String name, String provinceName, String countryName) {
		geoName = name;
	}

	/**
	 * Picks the best enabled coarse provider and seeds lat/lon/timestamp from its last known fix,
	 * without the 3 km check and without marking the name outdated. It then registers
	 * locationListener for updates every 5 seconds on the main looper.
	 */
	void requestLocationUpdates() {
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		if (locationManager != null) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				LogUtil.logVerbose("AutoLocationProvider", "start requestLocationUpdates");
				android.location.Location goodloc = locationManager.getLastKnownLocation(provider);
				if (goodloc != null) {

					this.lat = goodloc.getLatitude();
					this.lon = goodloc.getLongitude();
					this.timestamp = goodloc.getTime();
					this.hasFix = true;
					LogUtil.logVerbose("AutoLocationProvider", "getLastKnownLocation " + this.lat + "/" + this.lon + " " + (new Date(goodloc.getTime())));

				}
				locationManager.requestLocationUpdates(provider, 5000, 0, locationListener, context.getMainLooper());
			} else {
				LogUtil.logVerbose("AutoLocationProvider", "requestLocationUpdates FAILED - No Provider!");
			}
		} else {
			LogUtil.logVerbose("AutoLocationProvider", "startUpdateRequest NO locationManager");
		}
	}

	@Override
	public boolean isEnabled() {
		return hasFix;
	}

	/**
	 * Runs on the main looper and moves work to a thread guarded by the shared operation counter.
	 * The registration is removed only after a callback is processed, so callbacks arriving during
	 * a running update are dropped without unregistering.
	 */
	protected LocationListener locationListener = new LocationListener() {

    	public void onLocationChanged(final  android.location.Location location) {
    		if (isInOperation()) {
    			DateFormat df = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
    			log("backgroundUpdatePosition canceld (still running) " + df.format(Calendar.getInstance().getTime()));
    			return;
    		}
    		beginOperation();

			Runnable task = new Runnable() {
				public void run() {
					LogUtil.logVerbose("AutoLocationProvider", "Single Location Update Received: " + location.getLatitude() + "," + location.getLongitude());

					try {
					if (singleUpdateListener != null && location != null) {
						singleUpdateListener.onLocationChanged(location);
						LogUtil.logVerbose("AutoLocationProvider", "singeUpdateListener onLocationChanged " );
					}
					hasFix = true;
					float[] distance = new float[1];
					LocationList.geodesicInverse(location.getLatitude(), location.getLongitude(), lat, lon, distance);
					// Same 3 km rule as updateGeoPosition; after a move the location is resolved
					// and listeners notified directly, without comparing it to the previous one.
					if (distance[0] > 3000.0) {
						log("NEW LOCATION DETECTED (>3.0km) => reset geo name");
						lat = location.getLatitude();
						lon = location.getLongitude();
						timestamp = location.getTime();
						geoNameOutdated = true;
						if (presetPosition != null) {
							lat = presetPosition[0];
							lon = presetPosition[1];
						}
						updateLocation();
						if (autoLocation != null) {
							notifyListeners(autoLocation);
							LogUtil.logVerbose("AutoLocationProvider", "notify() " + autoLocation.getName());
						}
					} else {
						LogUtil.logVerbose("AutoLocationProvider", "Not to far away " + distance[0]);
					}
					if (locationManager != null && locationListener != null) {
						locationManager.removeUpdates(locationListener);
					}
					} finally {
					endOperation();
					}
				}
			};
			updateThread = new Thread(task);
			updateThread.start();

		}

		public void onProviderDisabled(String provider) {
			LogUtil.logVerbose("AutoLocationProvider", "singeUpdateListener onProviderDisabled " + provider);
		}

		public void onProviderEnabled(String provider) {
			LogUtil.logVerbose("AutoLocationProvider", "onProviderEnabled " + provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			LogUtil.logVerbose("AutoLocationProvider", "statusChanged " + provider);
		}
	};

	void beginOperation() {
		synchronized (this) {
			operationCount++;
		}
	}

	void endOperation() {
		synchronized (this) {
			operationCount--;
		}
	}

	/**
	 * Note that check and increment are separate locked sections; each method locks only its own
	 * step.
	 */
	public boolean isInOperation() {
		synchronized (this) {
			LogUtil.logVerbose("AutoLocationProvider", "inOperation " + operationCount);
			return operationCount > 0;
		}
	}

	/**
	 * The first non-null candidate always wins. After that a candidate needs a locality, admin
	 * area or sub admin area name and must lie strictly nearer to the current lat/lon. Example: a
	 * candidate 2 km away replaces one 5 km away; an unnamed one never does.
	 */
	boolean isBetterAddress(Address oldAddr, Address newAddr) {
		if (oldAddr == null) {
			return true;
		}
		if (newAddr == null) {
			return false;
		}
		String namePart = newAddr.getLocality();
		if (namePart == null || namePart.equals("")) {
			namePart = newAddr.getAdminArea();
		}
		if (namePart == null || namePart.equals("")) {
			namePart = newAddr.getSubAdminArea();
		}
		if (namePart == null || namePart.equals("")) {
			return false;
		}

		float[] oldDistance = new float[2];
		LocationList.geodesicInverse(oldAddr.getLatitude(), oldAddr.getLongitude(), lat, lon, oldDistance);
		float[] newDistance = new float[2];
		LocationList.geodesicInverse(newAddr.getLatitude(), newAddr.getLongitude(), lat, lon, newDistance);
		return (newDistance[0] < oldDistance[0]);
	}

	/**
	 * Writes to the debug log first, then to logcat when debugLogging is on; write errors are
	 * ignored.
	 */
	void log(String msg) {
		if (logWriter != null) {
			try {
				logWriter.write(msg + "\r\n");
				logWriter.flush();
			} catch (IOException e) {
			}
		}
		if (debugLogging) {
			LogUtil.logVerbose("AutoLocationProvider", msg);
		}
	}

	/**
	 * Within a 2 minute window a more accurate fix wins, otherwise a newer one. Accuracy is
	 * compared as truncated ints. Example: a fix 1 minute older with accuracy 10 m against 20 m
	 * wins; at 30 m against 20 m it loses.
	 */
	protected boolean isBetterLocation(android.location.Location location, android.location.Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		if (location == null) {
			return false;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000;
		boolean isSignificantlyOlder = timeDelta <= -2 * 60 * 1000;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		if (isSignificantlyNewer) {
			return true;
			// If the new location is two minutes or more older, it must be worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isMoreAccurate = accuracyDelta < 0;

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate && !isSignificantlyOlder) {
			return true;
		} else if (isNewer && !isSignificantlyOlder) {
			return true;
		}

		return false;
	}

}
