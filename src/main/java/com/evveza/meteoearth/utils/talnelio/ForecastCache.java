/*
 * Holds one forecast per Location in a HashMap, so lookups rely on Location's equals and hashCode.
 * contains is true only when a non-null forecast is stored, while get returns null on a miss.
 */
package com.evveza.meteoearth.utils.talnelio;

import com.mg.framework.talnelio.model.WeatherData;
import com.mg.framework.talnelio.model.Location;

import java.util.HashMap;
import java.util.Map;

public class ForecastCache {

	Map<Location, WeatherData> cache = new HashMap<Location, WeatherData>();
	
	public ForecastCache() {
	}

	public void add(Location location, WeatherData forecast) {
		cache.put(location, forecast);		
	}

	public boolean contains(Location location) {
		if (cache != null && cache.containsKey(location) && cache.get(location) != null)
			return true;
		return false;
	}

	public WeatherData get(Location selectedLocation) {
		return cache.get(selectedLocation);
	}

}
