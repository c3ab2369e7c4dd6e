package org.osmdroid.tileprovider.util;

import android.graphics.Rect;

/**
 * Bounds of a Quadtree node: origin x/y with width and height; the right and bottom edges are
 * outside.
 */
class QuadRect {
	final int x, y, width, height;

	QuadRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	boolean contains(int px, int py) {
		// Example: x 0 with width 4 contains 0 to 3, not 4.
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	boolean intersects(Rect r) {
		// A Rect's right and bottom are also outside, so rectangles that only touch along an edge
		// do not intersect.
		return r.left < x + width && x < r.right && r.top < y + height && y < r.bottom;
	}
}
