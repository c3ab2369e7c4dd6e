package org.osmdroid.tileprovider.util;

/**
 * Latitude/longitude rectangle of a MapArea: latitude1/longitude1 is the north-west corner,
 * latitude2/longitude2 the south-east one. rect caches, per zoom level, the tiles it covers.
 */
public class MapBoundingRect {
	public double latitude1, longitude1, latitude2, longitude2;
	public MapBlockRect[] rect;

	/** Edges count as inside. */
	public boolean contains(double latitude, double longitude) {
		// Example: latitude1 50, latitude2 40 contains 45 and both edges. A rectangle whose
		// longitude1 exceeds longitude2 contains nothing.
		return latitude <= latitude1 && latitude >= latitude2 && longitude >= longitude1 && longitude <= longitude2;
	}

	/** Tile range: left/top given at construction, right/bottom set afterwards; edges count as inside. */
	public static class MapBlockRect {
		public final int left, top;
		public int right, bottom;

		public MapBlockRect(int left, int top) {
			this.left = left;
			this.top = top;
		}

		public boolean contains(int x, int y) {
			// Until right and bottom are assigned they are 0, so only tiles at or left of column 0
			// and above row 0 can match.
			return x >= left && x <= right && y >= top && y <= bottom;
		}
	}
}
