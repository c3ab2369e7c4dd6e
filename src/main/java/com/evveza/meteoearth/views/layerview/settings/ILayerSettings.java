package com.evveza.meteoearth.views.layerview.settings;

import com.evveza.meteoearth.utils.MapViewProperties;

/**
 * base interface for layer settings
 */
public interface ILayerSettings {
    /**
     * Gives the settings view the map properties it reads and changes.
     */
    void setMapViewProperties(MapViewProperties mapViewProperties);
}
