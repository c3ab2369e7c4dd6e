/*
 * Persists the user's favourite locations in the default shared preferences and tries to work out
 * the device's current place. save writes each non-null entry under a key made of the package
 * name, ".fav" and a running index, then writes the count. load reads that many keys back with
 * Location.fromString and turns the first entry marked <auto/> into an AutoLocationProvider.
 * detectLocation reverse-geocodes the last known fix and passes the address to findLocation, which
 * matches it against feed search results or falls back to a feed lookup by coordinates.
 */
package com.evveza.meteoearth.utils.talnelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.SearchFeed;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FavoriteLoader implements com.mg.framework.talnelio.model.FavoriteLoader
{
	static final String TAG = "AndroidFavoriteLoader";
	Context context;
	final String FAVORITE_BASE;
	final String FAVORITE_COUNT;
	final String FAVORITE_PREFS;

	/**
	 * Every preference key shares the package name as its prefix, for example
	 * "<package>.favoritecount" for the stored count.
	 */
	public FavoriteLoader(final Context context)
	{
		this.context = context.getApplicationContext();
		FAVORITE_BASE = context.getPackageName();
		FAVORITE_COUNT = FAVORITE_BASE + ".favoritecount";
		FAVORITE_PREFS = FAVORITE_BASE + ".favorites";
	}

	/**
	 * Resolves a geocoded address to a feed Location. The place name is the locality, else the
	 * admin area, else the sub-admin area; with none of these, or with no context or proxy, it
	 * returns null. Candidates in group 0 whose name starts with that name are counted. Among
	 * those whose country or province is a prefix of the address's country name, the nearest one
	 * within 50000 of the given coordinates is picked. The pick is returned only when more than
	 * one candidate matched the name; otherwise the first result of a coordinate lookup is
	 * returned.
	 */
	private Location findLocation(final Address address, final double latitude, final double longitude) {
		if(address != null) { 
			if(!address.equals("")) {
				String uniqueName = address.getLocality();
				if(uniqueName == null)
					uniqueName = address.getAdminArea();
				if(uniqueName == null)
					uniqueName = address.getSubAdminArea();
				if(uniqueName != null) {
					// A fixed Location is handed to FeedProxy.getInstance; the matching below uses
					// only the search results and the coordinates passed in.
					Location tmpLocation = new Location(6, 49, 10168, 52.53369903564453, 13.377880096435547);
					if(context == null)
						return null;
					FeedProxy feedProxy = FeedProxy.getInstance(new TalneLioUrlBuilder(context), tmpLocation);
					if(feedProxy == null)
						return null;
					feedProxy.setCacheDir(context.getCacheDir().getAbsolutePath());
					Object result = feedProxy.fetchSearchSynchronized(uniqueName, 50);

					if(result != null && result instanceof SearchFeed) {
						int index = -1;
						float results[] = new float[1];
						double myDistance = -1;
						int matches = 0;
						for(int i = 0; i < ((SearchFeed)result).getCount(0); i++) {
							if(((SearchFeed)result).getAt(0, i) != null && ((SearchFeed)result).getAt(0, i).getName().startsWith(uniqueName)) {
								// matches counts every name match, including ones later dropped by
								// the country or distance test, so a single name match always goes
								// to the coordinate lookup below.
								matches++;
								if(address != null && address.getCountryName() != null) {
									Location locationOfChoice = ((SearchFeed)result).getAt(0, i);
									if(locationOfChoice != null) {
										String c1 = address.getCountryName() != null ? address.getCountryName() : "";
										String c2 = locationOfChoice.getCountryname() != null ? locationOfChoice.getCountryname() : "";
										String c3 = locationOfChoice.getProvince() != null ? locationOfChoice.getProvince() : "";
										if(c1.startsWith(c2) || c1.startsWith(c3)) {
											// The distance between the candidate and the given
											// coordinates is written into results[0].
											SearchFeed.computeDistanceAndBearing(locationOfChoice.getLatitude(), locationOfChoice.getLongitude(), latitude, longitude, results);

											// myDistance starts at -1, so the first candidate under
											// 50000 metres is taken. Later ones replace it only
											// while they are under 50000 metres and closer than the
											// current best.
											if((myDistance == -1 || myDistance > results[0]))
											{
												if(results[0] < 50000) {
													index = i;
													myDistance = results[0];
													android.util.Log.v(TAG, "#" + i + " Pick " + locationOfChoice.getName() + " (" + locationOfChoice.getCountryname() + ") - distance " + myDistance);
												} else {
													android.util.Log.v(TAG, "Bigger distance " + locationOfChoice.getName() + " (" + locationOfChoice.getCountryname() + ") - distance " + results[0]);
												}
											}
										}
									}
								}
							}
						}
						// Example: three "Paris" name matches with two of them within 50000
						// returns the nearer of those two; a single name match leaves the choice
						// to the coordinate lookup.
						android.util.Log.v(TAG, "matchs " + matches + " - bestmatch " + index + " / 0");

						android.util.Log.v(TAG, "Country " + address.getCountryName());
						// heraustfinden welches das richtige von vielen exakten ist
						if(matches > 1 && index != -1) {
							// mehere die auf rel. kurze distanz passen
							// auswahl einer Location
							Location loc = ((SearchFeed)result).getAt(0, index);
							if(loc != null)
								android.util.Log.v(TAG, "AUTO TARGET - " + loc.getName() + " (" + loc.getCountryname() + ")");
							return loc;
						} else {
							// Reached when no candidate passed the tests or the name matched at
							// most once. The coordinates are narrowed to float, and the first
							// entry of group 0 is returned, which may be null.
							Object result2 = feedProxy.fetchLocationSynchronized((float)latitude, (float)longitude, "");
							if(result2 != null && result2 instanceof SearchFeed) {
								Location loc = ((SearchFeed)result2).getAt(0, 0);
								if(loc != null)
									android.util.Log.v(TAG, "AUTO TARGET - " + loc.getName() + " (" + loc.getCountryname() + ")");
								return loc;
							} else
								android.util.Log.v(TAG, "AUTO TARGET - null");
						}
					}
				}
			}
		}
		return null;
	}
	@Override
	public Favorites defaults()
	{
		Favorites rc = new Favorites();
		android.util.Log.v(TAG, "defaults()");
		// Each call builds a new list of the same eleven cities.
		rc.add(new Location(10168, 6, 49, "Germany", 52.5337f, 13.37788f, "Berlin", "Berlin", "Europe/Berlin", 18228265));
		rc.add(new Location(21, 6, 44, "United Kingdom", 51.51f, -0.13f, "London", "England", "Europe/London", 18142779));
		rc.add(new Location(4825, 6, 31, "Netherlands", 52.370197f, 4.890444f, "Amsterdam", "North Holland", "Europe/Amsterdam", 1812872));
		rc.add(new Location(22960, 6, 33, "France", 48.87f, 2.33f, "Paris", "Ile-de-France", "Europe/Paris", 1841939));
		rc.add(new Location(144, 4, 111, "USA", 40.714268f, -74.005974f, "New York", "NY", "America/New_York", 18821026));
		rc.add(new Location(167, 4, 111, "USA", 37.77493f, -122.41942f, "San Francisco", "CA", "America/Los_Angeles", 18821049));
		rc.add(new Location(5, 5, 64, "New Zealand", -36.85f, 174.76f, "Auckland", "", "Pacific/Auckland", 18432222));
		rc.add(new Location(38, 1, 927, "South Africa", -33.93f, 18.46f, "Cape Town", "Western Cape", "Africa/Johannesburg", 181707981));
		rc.add(new Location(133, 2, 86, "China", 31.23f, 121.47f, "Shanghai", "", "Asia/Shanghai", 18434735));
		rc.add(new Location(54, 3, 18, "Argentinia", -34.61f, -58.37f, "Buenos Aires", "", "America/Argentina/Buenos_Aires", 18324543));
		rc.add(new Location(233, 2, 181, "Japan", 35.67f, 139.77f, "Tokyo", "", "Asia/Tokyo", 181199783));
		return rc;
	}

	/**
	 * Providers are scanned from the end of the enabled list, and only the first one that has a
	 * last known fix is used. With no such fix at all, the method returns null.
	 */
	Location detectLocation() {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if(locationManager != null) {
			List<String> providers = locationManager.getProviders(true);
			if(providers == null)
				return null;
			for(int i = providers.size() - 1; i >= 0; i--) {
				if(locationManager.getLastKnownLocation(providers.get(i)) != null) {
					Geocoder geocoder;
					List<Address> addresses = null;
					try {
						geocoder = new Geocoder(context, Locale.getDefault());
						android.util.Log.v(TAG, "Search for " + (locationManager.getLastKnownLocation(providers.get(i))).getLatitude() + "  / "
								+ (locationManager.getLastKnownLocation(providers.get(i))).getLongitude());
						addresses = geocoder.getFromLocation((locationManager.getLastKnownLocation(providers.get(i))).getLatitude(), (locationManager
								.getLastKnownLocation(providers.get(i))).getLongitude(), 1);

					} catch(IOException e) {
						android.util.Log.e(TAG, "IOEception detectLocation " + e.getMessage());
					} catch(IllegalArgumentException e) {
						android.util.Log.e(TAG, "IllegalArgumentException detectLocation " + e.getMessage());
					} catch(NullPointerException e) {
						android.util.Log.e(TAG, "NullPointerException detectLocation " + e.getMessage());
					}
					// Only a failed geocoder call, which leaves addresses null, reaches the feed
					// lookup by coordinates. An empty list or a null first address goes straight
					// to the break.
					if(addresses == null || addresses.isEmpty() || addresses.get(0) == null) {
						if(addresses == null) {
							Location tmpLocation = new Location(6, 49, 10168, 52.53369903564453, 13.377880096435547);
							FeedProxy feedProxy = FeedProxy.getInstance(new TalneLioUrlBuilder(context), tmpLocation);
							feedProxy.setCacheDir(context.getCacheDir().getAbsolutePath());

							Object result2 = feedProxy.fetchLocationSynchronized(
									(float)(locationManager.getLastKnownLocation(providers.get(i))).getLatitude(),
									(float)(locationManager.getLastKnownLocation(providers.get(i))).getLongitude(), "");
							if(result2 != null && result2 instanceof SearchFeed) {
								Location loc = ((SearchFeed)result2).getAt(0, 0);
								if(loc != null)
									android.util.Log.v(TAG, "AUTO TARGET - " + loc.getName() + " (" + loc.getCountryname() + ")");
								return loc;
							}
						}
						// The break ends the provider loop, so later providers are not tried and
						// null is returned.
						break;
					}
					return findLocation(addresses.get(0), locationManager.getLastKnownLocation(providers.get(i)).getLatitude(), locationManager.getLastKnownLocation(providers.get(i)).getLongitude());
				}
			}
		}
		android.util.Log.v(TAG, "NO AUTO TARGET");
		return null;
	}

	/**
	 * Both load overloads and save are synchronized on the same instance, so calls made through
	 * one loader do not overlap.
	 */
	@Override
	public synchronized boolean load(Favorites favorites)
	{
		return load(favorites, true);
	}

	/**
	 * Entries are appended to the given Favorites, so the result is true whenever the list is
	 * non-empty afterwards, even if it already held items or nothing was stored. A missing count
	 * reads as -1 and loads nothing, and an entry that Location.fromString turns into null is
	 * skipped.
	 */
	public synchronized boolean load(Favorites favorites, boolean nesting)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final int count = prefs.getInt(FAVORITE_COUNT, -1);
		boolean auto = false;
		if(count > 0) {
			for(int i = 0; i < count; i++) {
				// Locale.US keeps the index digits identical to those written by save, whatever
				// the device locale.
				final String tagName = String.format(Locale.US, "%s.fav%d", FAVORITE_BASE, i);
				final String persistedString = prefs.getString(tagName, "");
				final Location fav = Location.fromString(persistedString);
				if(fav != null) {
					// only the first auto entry becomes an auto location provider
					if(!auto && persistedString.contains("<auto/>")) {
						// The parsed fav is not added here; the auto entry is represented by a new
						// AutoLocationProvider instead.
						AutoLocationProvider adml = new AutoLocationProvider(context, true);
						favorites.add(adml);
						auto = true;
					} else {
						favorites.add(fav);
					}
				}
			}
		}
		android.util.Log.v(TAG, "load count " + favorites.size());
		return favorites.size() > 0;
	}

	@Override
	public synchronized void save(Favorites favorites)
	{
		// Null entries are skipped and the index advances only on a write, so keys stay
		// contiguous: [A, null, B] is stored as fav0=A and fav1=B with a count of 2. Keys left
		// over from a longer earlier list are not removed, but load reads only up to the stored
		// count.
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();

		int savedCount = 0;
		final int size = favorites.size();
		for(int i = 0; i < size; i++) {
			final String prefName = String.format(Locale.US, "%s.fav%d", FAVORITE_BASE, savedCount);
			final Location location = favorites.get(i);
			if(editor != null && location != null) {
				String persistenceString = location.persistenceString();
				editor.putString(prefName, persistenceString);
				savedCount++;
			}
		}

		editor.putInt(FAVORITE_COUNT, savedCount);
		android.util.Log.v(TAG, "save count " + savedCount);
		// commit writes synchronously, so the data is stored by the time save returns.
		editor.commit();
	}
}
