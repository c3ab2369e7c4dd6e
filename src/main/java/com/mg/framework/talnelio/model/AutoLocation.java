package com.mg.framework.talnelio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Virtual location, defined later by listeners.
 */
public abstract class AutoLocation extends Location {

	/**
	 * Public interface for callback when the location changed.
	 */
	public interface LocationListener2 {
		
		/**
		 * Callback when the location changed.
		 * 
		 * @param location 
		 * the location instance
		 */
		void onLocationChanged(Location location);
	};

	/**
	 * Public and mutable, so callers may edit it directly, bypassing the duplicate check in
	 * addListener.
	 */
	public final List<LocationListener2> listeners = new ArrayList<LocationListener2>();

	/**
	 * Constructor.
	 */
	public AutoLocation(int continent, int country, int cityId, double latitude, double longitude) {
		super(continent, country, cityId, latitude, longitude);
	}

	/**
	 * Add a listener to this location.
	 * 
	 * @param listener the listener to add.
	 */
	public void addListener(LocationListener2 listener) {
		// Prevents registering the same listener twice. The check uses equals, so equal listeners
		// count as duplicates.
		if (this.listeners.indexOf(listener) == -1) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Remove a listener from this location.
	 * 
	 * @param listener the listener to remove.
	 */
	public void removeListener(LocationListener2 listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Notify the listeners.
	 * 
	 * @param location the concrete instance location
	 */
	public void notifyListeners(Location location) {

		// Index loop re-reads size() on each pass, so listeners added during a callback are also
		// notified. Null entries are skipped.
		for(int count = 0; count < this.listeners.size(); count++) {
			LocationListener2 listener = this.listeners.get(count);
			if(listener != null) {
				listener.onLocationChanged(location);
			}
		}
	}

	/**
	 * Called to refresh the autolocation.
	 */
	public abstract void refresh();

	@Override
	public boolean isSameKind(Location other) {
		// Any two AutoLocations count as the same kind regardless of ids. Otherwise the Location
		// rules apply.
		return other instanceof AutoLocation || super.isSameKind(other);
	}


	@Override
	public String getExtraXml() {
		// Marks the location as automatic in the XML written by Location.toXml.
		return "<auto/>";
	}

	/**
	 * Whether this auto-location is enabled.
	 *
	 * @return true if the auto-location is enabled
	 */
	public abstract boolean isEnabled();
}
