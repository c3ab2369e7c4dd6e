/*
 * A point quadtree: each node keeps up to a fixed number of elements in an array. When that array
 * is full, insert splits the node into four child quadrants and hands the element to the first
 * child whose bounds contain its point. Elements already stored stay in the parent, since
 * subdivision never moves them. query visits only nodes whose bounds intersect the search
 * rectangle and passes each contained element to the callback.
 */
package org.osmdroid.tileprovider.util;

import android.graphics.Rect;

public class Quadtree<E extends IQuadtreeElement> {

	public interface IQuadQuery {
		/**
		 * @return true to continue searching
		 */
		public boolean entryInBounds(Object o);
	}

	private final QuadRect bounds;
	private E[] elements;
	private Quadtree<E> topLeft, topRight, botLeft, botRight;
	private final int elemPerQuad;

	public Quadtree(int x, int y, int w, int h, int maxElemPerQuad) {
		bounds = new QuadRect(x, y, w, h);
		// E is generic, so the array is created as the bound type and then cast.
		elements = (E[]) new IQuadtreeElement[maxElemPerQuad];
		elemPerQuad = maxElemPerQuad;
	}

	public boolean hasChildren() {
		return topLeft != null;
	}

	public boolean insert(E e) {
		boolean inserted = false;
		if (bounds.contains(e.getX(), e.getY())) {
			inserted = true;
			if (set(e)) {
				// do nothing
			} else {
				// On a later overflow the children already exist, and subdivide returns false
				// without replacing them.
				subdivide();
				if (topRight.insert(e)) {

				} else if (topLeft.insert(e)) {

				} else if (botRight.insert(e)) {

				} else if (botLeft.insert(e)) {

				} else {
					inserted = false;
				}
			}
		}

		return inserted;
	}

	public final int maxElem() {
		return elemPerQuad;
	}

	public void query(Rect bounds, IQuadQuery query) {
		if (this.bounds.intersects(bounds)) {
			for (IQuadtreeElement e : elements) {
				if (e != null) {
					if (bounds.contains(e.getX(), e.getY())) {
						if (query.entryInBounds(e)) {

						} else {
							// This ends the search in this node only; the parent still queries its
							// remaining children.
							return;
						}
					}
				}
			}
			if (hasChildren()) {
				topLeft.query(bounds, query);
				topRight.query(bounds, query);
				botLeft.query(bounds, query);
				botRight.query(bounds, query);
			}
		}
	}

	protected boolean set(E e) {
		boolean ok = false;
		for (int i = 0; i < maxElem(); i++) {
			if (elements[i] == null) {
				elements[i] = e;
				ok = true;
				break;
			} else {
				// try again
			}
		}
		return ok;
	}

	protected boolean subdivide() {
		if (hasChildren()) {
			return false;
		} else {
			int x = bounds.x;
			int y = bounds.y;
			// Halving uses integer division, so with an odd size the right and bottom children
			// take the remaining unit and together the children cover the whole node.
			int hw = bounds.width / 2;
			int hh = bounds.height / 2;

			topLeft = new Quadtree<E>(x, y, hw, hh, maxElem());
			topRight = new Quadtree<E>(x + hw, y, bounds.width - hw, hh, maxElem());
			botLeft = new Quadtree<E>(x, y + hh, hw, bounds.height - hh, maxElem());
			botRight = new Quadtree<E>(x + hw, y + hh, bounds.width - hw, bounds.height - hh, maxElem());

			return true;
		}
	}
}
