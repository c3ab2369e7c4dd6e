/*
 * Caches WeatherData per Location in memory, one map per instance, so lookups depend on Location's
 * equals and hashCode.
 */
package com.evveza.meteoearth.utils.talnelio;

import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.WeatherData;

import java.util.HashMap;
import java.util.Map;

public class WeatherSettingsStore {

  Map<Location,WeatherData> dataByLocation= new HashMap<>();

  public void put(Location locationInUse, WeatherData data)
  {
    dataByLocation.put(locationInUse,data);
  }

  public boolean contains(Location locationInUse) {
    // Returns false for a location stored with null data, which containsKey alone would report as
    // present.
    return dataByLocation!=null && dataByLocation.containsKey(locationInUse) && dataByLocation.get(locationInUse)!=null;
  }

  public WeatherData get(Location locationInUse) {
    return dataByLocation.get(locationInUse);
  }
}
