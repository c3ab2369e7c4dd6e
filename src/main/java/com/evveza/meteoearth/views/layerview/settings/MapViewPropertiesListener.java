/*
 * Lets a settings view receive the shared EarthViewState it edits.
 */
package com.evveza.meteoearth.views.layerview.settings;

import com.evveza.meteoearth.utils.EarthViewState;

public interface MapViewPropertiesListener {
	
	void setMapViewProperties(EarthViewState mapViewProperties);
}
