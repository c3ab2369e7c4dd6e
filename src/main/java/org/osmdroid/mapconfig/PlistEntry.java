/*
 * Holds one parsed place: coordinates in millionths of a degree, name, level, id and free data.
 * getX and getY return longitude and latitude, not the x and y fields.
 */
package org.osmdroid.mapconfig;

import org.osmdroid.api.IGeoPoint;

/**
 * Generic data holder class for plist parser output
 */
public class PlistEntry implements IGeoPoint, PixelPoint {
    public int latitudeE6;
    public int longitudeE6;

    public int x;
    public int y;

    public String name;
    public int level;
    public int id;
    public Object data;

    @Override
    public int getLatitudeE6() {
        return latitudeE6;
    }

    @Override
    public int getLongitudeE6() {
        return longitudeE6;
    }

    @Override
    public int getX() {
        return (int) longitudeE6;
    }

    @Override
    public int getY() {
        return (int) latitudeE6;
    }

    public boolean isAtOrBelowLevel(int levelValue) {
        return (level <= levelValue);
    }
}
