/*
 * Gives a quadtree element integer pixel x and y coordinates.
 */
package org.osmdroid.mapconfig;

public interface PixelPoint extends org.osmdroid.tileprovider.util.IQuadtreeElement {

	int getX();
	
	int getY();
}
