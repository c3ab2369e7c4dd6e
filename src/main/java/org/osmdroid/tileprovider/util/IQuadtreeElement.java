package org.osmdroid.tileprovider.util;

/**
 * Elements are placed in the quadtree by these integer coordinates.
 */
public interface IQuadtreeElement {
	/** X coordinate in quadtree used as base coordinate
	 * @return X coordinate of object
	 */
	int getX();

	/** Y coordinate in quadtree used as base coordinate
	 * @return Y coordinate of object
	 */
	int getY();
}
