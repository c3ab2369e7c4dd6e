package com.evveza.meteoearth.utils.talnelio;

import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;

import java.util.HashMap;
import java.util.Map;

/**
 * Unbounded map from location to forecast; the key relies on Location's equals and hashCode.
 */
public class ForecastCache {

	Map<Location, Forecast> cache = new HashMap<Location, Forecast>();
	
	public ForecastCache() {
	}

	public void add(Location location, Forecast forecast) {
		cache.put(location, forecast);		
	}

	/**
	 * Also returns false when the key is present but mapped to null.
	 */
	public boolean contains(Location location) {
		if (cache != null && cache.containsKey(location) && cache.get(location) != null)
			return true;
		return false;
	}

	public Forecast get(Location selectedLocation) {
		return cache.get(selectedLocation);
	}

}
