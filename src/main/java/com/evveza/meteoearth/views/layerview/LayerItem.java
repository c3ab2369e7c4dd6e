/*
 * Models one entry in the layer picker, for either a weather layer or a climate layer, with its
 * label, icons, optional settings layout and active and visible flags. Changes made through
 * setActive and setVisible are reported to one listener, which in LayerView writes them into the
 * shared view state.
 */
package com.evveza.meteoearth.views.layerview;

import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;

class LayerItem {
	
	/**
	 * Climate items hold the Layers.NumLayers sentinel here, and callers test it to tell the two
	 * kinds apart.
	 */
	public final MeteoEarthConstants.Layers layer;
	/**
	 * Weather items hold the ClimateLayers.NumClimateLayers sentinel here.
	 */
	public final MeteoEarthConstants.ClimateLayers climateLayer;
	public final int labelRes;
	private boolean active;
	public final int inactiveIconRes;
	public final int activeIconRes;
	/**
	 * Zero means the layer has no settings popup, and LayerView_LayerRow then disables the swipe
	 * gesture and highlight.
	 */
	public final int settingsLayoutRes;
	private boolean isVisible;
	private LayerItemListener listener;

	
	/** ctor for weather layers */
	public LayerItem(LayerItemListener listener, MeteoEarthConstants.Layers layer, boolean isActive, int labelResID, int inactiveIconRes, int activeIconRes, int settingsLayoutRes, boolean isVisible) {
		this.listener = listener;
		this.layer = layer;
		this.climateLayer = MeteoEarthConstants.ClimateLayers.NumClimateLayers;
		this.active = isActive;
		this.labelRes = labelResID;
		this.inactiveIconRes = inactiveIconRes;
		this.activeIconRes = activeIconRes;
		this.settingsLayoutRes = settingsLayoutRes;
		this.isVisible = isVisible;
	}

	/** ctor for climate layers */
	public LayerItem(LayerItemListener listener, MeteoEarthConstants.ClimateLayers layer, boolean isActive, int labelResID, int inactiveIconRes, int activeIconRes, int settingsLayoutRes) {
		this.listener = listener;
		this.layer = MeteoEarthConstants.Layers.NumLayers;
		this.climateLayer = layer;
		this.active = isActive;
		this.labelRes = labelResID;
		this.inactiveIconRes = inactiveIconRes;
		this.activeIconRes = activeIconRes;
		this.settingsLayoutRes = settingsLayoutRes;
		// Climate items have no visibility source, so they start shown.
		this.isVisible = true;
	}
	
	
	public boolean isShown() {
		return isVisible;
	}
	
	public void setActive(boolean newState) {
		// The listener is notified only on a real change, so applying the same state again from
		// the view state does not echo back into it.
		if (active != newState) {
			active = newState;
			if (listener != null) {
				listener.onActiveChanged(this);
			}
		}
	}
	
	public void setVisible(boolean newVisibility) {
		if (isVisible != newVisibility) {
			isVisible = newVisibility;
			if (listener != null) {
				listener.onVisibilityChanged(this);
			}
		}
	}
	
	public boolean getIsActive() {
		return active;
	}

	public static interface LayerItemListener {
		public void onActiveChanged(LayerItem item);
		public void onVisibilityChanged(LayerItem item);
	}
}
