/*
 * Holds the user's settings in one lazily created instance, so every part of the app sees the same
 * values. The constructor reads each stored value once from the default shared preferences. Each
 * setter changes its field and writes it through save. save removes the key for null, stores Long
 * values as longs and stores everything else as text. Unit indices are therefore saved as strings
 * like "2", the same form the constructor reads back through getInteger. Favourites are not read
 * here; applyLoad replaces the list with one that writes its changes to a FavoritesHolder.
 */
package com.mg.framework.talnelio.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.R;

import java.util.Calendar;

/**
 * The user's settings: units, premium expiry, favourites and the current location. The values are
 * kept in the application's default shared preferences, under the keys the preference screens
 * write (unit lists store their index as a string).
 */
public class Settings {

	private static final String TAG = "Settings";

	static final String KEY_PREMIUM = "premium";
	static final String KEY_LOCATION = "location";
	static final String KEY_LOCALTIME = "localtime";
	static final String KEY_BACKGROUND_COLOR = "backgroundColor";
	static final String KEY_TEMPERATURE = "temperaturePref";
	static final String KEY_WIND = "windPref";
	static final String KEY_PRESSURE = "pressurePref";
	static final String KEY_PRECIPITATION = "precipitationPref";
	static final String KEY_ALTITUDE = "altitudePref";
	static final String KEY_CURRENT = "currentPref";

	/**
	 * Created on the first getInstance call and reused for the rest of the process.
	 */
	private static Settings instance;

	private int temperatureUnit, windUnit, pressureUnit, precipitationUnit, altitudeUnit, oceanCurrentUnit;
	private Calendar premium;
	private Location location;
	private boolean localtime = true;
	/**
	 * -1 stands for "no colour chosen"; hasBackgroundColor tests for exactly this value.
	 */
	private int backgroundColor = -1;
	private FavoriteList favorites = new FavoriteList();

	public static synchronized Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}

	Settings() {
		SharedPreferences prefs = getPrefs();
		// Without an application context nothing is read, and the fields keep their initial
		// values: units 0, no premium, local time on, background -1.
		if (prefs == null) {
			return;
		}
		// unset units take the defaults the preference screen shows
		Context context = WeatherApplication.getAppContext();
		temperatureUnit = getInteger(prefs.getString(KEY_TEMPERATURE, context.getString(R.string.prefs_temp_default)));
		windUnit = getInteger(prefs.getString(KEY_WIND, context.getString(R.string.prefs_wind_default)));
		pressureUnit = getInteger(prefs.getString(KEY_PRESSURE, context.getString(R.string.prefs_pressure_default)));
		precipitationUnit = getInteger(prefs.getString(KEY_PRECIPITATION, context.getString(R.string.prefs_precipitation_default)));
		altitudeUnit = getInteger(prefs.getString(KEY_ALTITUDE, context.getString(R.string.prefs_altitude_default)));
		oceanCurrentUnit = getInteger(prefs.getString(KEY_CURRENT, context.getString(R.string.prefs_current_default)));
		// A missing key or a value of 0 or less means no premium expiry.
		long time = prefs.getLong(KEY_PREMIUM, 0);
		if (time > 0) {
			premium = Calendar.getInstance();
			premium.setTimeInMillis(time);
		}
		location = Location.parseFromXml(prefs.getString(KEY_LOCATION, ""));
		localtime = prefs.getBoolean(KEY_LOCALTIME, true);
		backgroundColor = prefs.getInt(KEY_BACKGROUND_COLOR, -1);
	}

	private static SharedPreferences getPrefs() {
		Context context = WeatherApplication.getAppContext();
		return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void save(String key, Object value) {
		SharedPreferences prefs = getPrefs();
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		// Removing the key makes the constructor fall back to its defaults at the next start, for
		// example no premium.
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			editor.putString(key, value.toString());
		}
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// setters do not block.
		editor.apply();
	}

	/**
	 * Parses a stored number such as a unit index; anything unreadable gives 0.
	 */
	public static int getInteger(String value) {
		try {
			// Surrounding spaces are allowed: " 2 " gives 2. null, "" or "abc" log an error and
			// give 0.
			return Integer.parseInt(value.trim());
		} catch (NullPointerException | NumberFormatException e) {
			LogUtil.logError(TAG, "getInteger " + value);
			return 0;
		}
	}

	public static int round(float value) {
		return Math.round(value);
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
		save(KEY_LOCATION, location == null ? null : location.toXml());
	}

	/**
	 * Premium while the stored expiry lies in the future.
	 */
	public boolean isPremium() {
		// Checked against the current time on every call, so premium ends at the expiry without
		// any new setPremium call.
		return premium != null && premium.after(Calendar.getInstance());
	}

	public Calendar getPremium() {
		return premium;
	}

	/**
	 * @param premium the expiry, or null for no premium
	 */
	public void setPremium(Calendar premium) {
		this.premium = premium;
		// The millis are boxed to a Long, which save stores with putLong.
		save(KEY_PREMIUM, premium == null ? null : premium.getTimeInMillis());
	}

	public int getTemperatureUnit() {
		return temperatureUnit;
	}

	public int getWindUnit() {
		return windUnit;
	}

	public int getPressureUnit() {
		return pressureUnit;
	}

	public int getPrecipitationUnit() {
		return precipitationUnit;
	}

	public int getAltitudeUnit() {
		return altitudeUnit;
	}

	public int getOceanCurrentUnit() {
		return oceanCurrentUnit;
	}

	public void load(int temperature, int wind, int pressure, int precipitation) {
		temperatureUnit = temperature;
		windUnit = wind;
		pressureUnit = pressure;
		precipitationUnit = precipitation;
		// The int is boxed to an Integer and stored as the string the constructor parses.
		save(KEY_TEMPERATURE, temperature);
		save(KEY_WIND, wind);
		save(KEY_PRESSURE, pressure);
		save(KEY_PRECIPITATION, precipitation);
	}

	public void loadAltitudeUnit(int altitude) {
		altitudeUnit = altitude;
		save(KEY_ALTITUDE, altitude);
	}

	public void loadCurrentUnit(int current) {
		oceanCurrentUnit = current;
		save(KEY_CURRENT, current);
	}

	public boolean isLocaltime() {
		return localtime;
	}

	public boolean hasBackgroundColor() {
		return backgroundColor != -1;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public FavoriteList getFavorites() {
		return favorites;
	}

	/**
	 * The automatic location among the favourites, or null.
	 */
	public AutoLocation getAutoLocation() {
		// Returns the first AutoLocation in list order.
		for (int i = 0; i < favorites.size(); i++) {
			if (favorites.getLocationAt(i) instanceof AutoLocation) {
				return (AutoLocation) favorites.getLocationAt(i);
			}
		}
		return null;
	}

	/**
	 * Loads the favourites from the holder (its defaults when it has none stored) and writes them
	 * back to it on every later change.
	 */
	public synchronized void applyLoad(final FavoritesHolder holder) {
		FavoriteList list = new FavoriteList() {
			@Override
			public void notifyObservers() {
				super.notifyObservers();
				// Only the list that is currently installed writes back. A list replaced by a
				// later applyLoad no longer touches the holder.
				if (favorites == this) {
					holder.setFavorites(this);
				}
			}
		};
		if (!holder.isFavoritesUsable(list)) {
			FavoriteList defaults = holder.getFavorites();
			for (int i = 0; i < defaults.size(); i++) {
				// favorites is reassigned only afterwards, so changes made while copying the
				// defaults are not written back to the holder.
				list.addLocation(defaults.getLocationAt(i));
			}
		}
		favorites = list;
	}
}
