/*
 * Holds an ordered list of locations and notifies a set of listeners after each add or removal.
 * addLocation rejects null and any location of the same kind as one already held, while
 * removeLocation leaves the last entry in place. A list holding only an AutoLocation counts as
 * empty.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoriteList  {

	private final List<Location> locations = new ArrayList<Location>();

	private final Set<FavoritesListener> listeners = new HashSet<FavoritesListener>();
	
	public void defaults() {
		locations.clear();
		LogUtil.logVerbose("Favorites", "defaults()");
	}

	public interface FavoritesListener {

		void onFavoritesChanged(FavoriteList favorites);
	}
	
	/**
	 * Out-of-range indices, negative ones included, return null instead of throwing.
	 */
	public Location getLocationAt(int idx) {
		Location l = null;
		try {
			l = locations.get(idx);
		} catch (IndexOutOfBoundsException ex) {
			l = null;
		}
		return l;
	}
	
	public boolean isRemovable(int idx) {
		// Needs at least two entries, and an AutoLocation is never removable; unlike
		// getLocationAt, a bad index throws here.
		return size() >= 2 && !(locations.get(idx) instanceof AutoLocation);
	}
	
	public boolean isEmpty() {
		return locations.size()==0 || (locations.size()==1 && locations.get(0) instanceof AutoLocation);
	}
	
	public void notifyObservers() {
		synchronized (listeners) {
			for (FavoritesListener observer : listeners)
				if (observer!=null) observer.onFavoritesChanged(this);
		}
	}
	
	public int size() {
		return locations.size();
	}

	public synchronized boolean addLocation(Location location) {
		boolean bAdded = false;
		if (location!=null) {
			for (int i=0; i< locations.size(); i++) {
				if (getLocationAt(i).isSameKind(location)) 
						return false;
			}
			locations.add(location);
    		notifyObservers();
    		bAdded = true;
		}
		return bAdded;
	}

	public void removeLocation(Location location) {
		synchronized (this) {
			if (locations.size() > 1) {
	    		locations.remove(location);
	    		notifyObservers();
			}
		}
	}
	
}
