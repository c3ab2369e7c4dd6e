/*
 * Wraps a quadtree covering the whole globe in millionths of a degree. size() returns a counter
 * kept by add() rather than asking the tree.
 */
package org.osmdroid.tileprovider.util;

import android.graphics.Rect;

public class CityLayerList {
	
	private int count;
	private Quadtree<CityEntry> mEntries;
	
	public CityLayerList() {
		mEntries = new Quadtree<CityEntry>(-180000000,-90000000, 360000000, 180000000,16);
		count = 0;
	}
	
	public void add(CityEntry entry) {
		count++;
		mEntries.insert(entry);
	}
	
	public void query(Rect r, Quadtree.IQuadQuery q) {
		mEntries.query(r, q);
	}
	
	public int size() {
		return count;
	}
}
