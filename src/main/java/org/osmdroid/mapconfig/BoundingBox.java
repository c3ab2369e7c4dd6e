/*
 * Holds a geographic box given by two corner coordinates and tests whether a point falls inside
 * it; the nested screen rectangle does the same kind of inclusive test in pixels.
 */
package org.osmdroid.mapconfig;

public class BoundingBox {
	public final double latitude1;
	public final double longitude1;
	public final double latitude2;
	public final double longitude2;

	/**
	 * Only left and top are set by the constructor; right and bottom start at 0 until assigned, so
	 * contains returns false while left or top is positive.
	 */
	public static class ScreenRect {
		protected final int left;
		public int right;
		public final int top;
		public int bottom;

		public ScreenRect(final int pLeft, final int pTop) {
			left = pLeft;
			top = pTop;
		}

		public boolean contains(int x, int y) {
			if (left > right || top > bottom)
				return false;

			return (x >= left && x <= right && y >= top && y <= bottom);
 		}
	}
	
	public ScreenRect[] rects;
	
	public BoundingBox(final double latitude1, final double longitude1, final double latitude2, final double longitude2) {
		
		this.latitude1 = latitude1;
		this.longitude1 = longitude1;
		this.latitude2 = latitude2;
		this.longitude2 = longitude2;
	}

	/**
	 * latitude1 is the upper and latitude2 the lower bound, longitude1 the west and longitude2 the
	 * east bound; reversed bounds contain nothing, and edges count as inside, so (10, 5) lies in
	 * the box 20, 0, 10, 5.
	 */
	public boolean containsPoint(final double latitude, double longitude) {
		
		if (latitude2 > latitude1 || longitude1 > longitude2)
			return false;
		
		return (latitude >= latitude2 && latitude <= latitude1 && longitude >= longitude1 && longitude <= longitude2);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		String ls = System.getProperty("line.separator");

		buf.append(getClass().getName()).append(" Object {").append(ls);

		buf.append(" latitude1: ").append(this.latitude1);
		buf.append(" longitude1: ").append(this.longitude1);
		buf.append(" latitude2: ").append(this.latitude2);
		buf.append(" longitude2: ").append(this.longitude2);
		buf.append(" rect: ").append(this.rects);
		
		buf.append("}");

		return buf.toString();
	}
}
