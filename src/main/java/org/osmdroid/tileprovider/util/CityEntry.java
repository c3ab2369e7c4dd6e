/*
 * Holds one city record that CityLayerParser fills in and a quadtree indexes. Longitude serves as
 * x and latitude as y, both in millionths of a degree.
 */
package org.osmdroid.tileprovider.util;

import org.osmdroid.api.IGeoPoint;

public class CityEntry implements IQuadtreeElement,IGeoPoint {

	public int id;
	public int level;
	public String name;
	public int latitudeE6;
	public int longitudeE6;
	public int x, y;
	public int icon;
	public Object data;
	
	
	/** 
	 * Returns true if city is drawn on zoom level levelZoom
	 */
	public boolean displayOnLevel(int levelZoom) {
		return level <= levelZoom;
	}

	@Override
	public int getX() {
		return longitudeE6;
	}

	@Override
	public int getY() {
		return latitudeE6;
	}

	@Override
	public int getLatitudeE6() {
		return latitudeE6;
	}

	@Override
	public int getLongitudeE6() {
		return longitudeE6;
	}
}
