/*
 * Contract for location-based label, description and name texts plus range, keyed-string and unit
 * formatting, with an availability flag.
 */
package com.mg.framework.talnelio.util;

import com.mg.framework.talnelio.model.Location;

public interface WeatherTextProvider {
    
    String getLabel(Location location);
    
    String getDescription(Location location);
    
    String getName(Location location);
    
    String formatRange(float min, float max);
    
    String formatString(String key, int min, int max);
    
    String formatUnit(String key, int number);
    
    boolean isAvailable();

}
