package org.osmdroid.mapconfig;

/**
 * A point given as integer pixel coordinates.
 */
public interface PixelPoint {

	int getX();
	
	int getY();
}
