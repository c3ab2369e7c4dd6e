/*
 * Hosts the layer picker. On attach it builds seven weather items and three climate items from the
 * shared EarthViewState, shows the set that matches the current view mode in a ListView or,
 * without one, in a LinearLayout of adapter rows, and wires the 3D and lighting toggles. Item
 * toggles are written back into the state and mirrored to the remote earth view when one is
 * connected. State changes resync the item flags, swap the shown set when the mode changes and
 * rebuild the rows. mapProperties has to be assigned before the view is attached, because init
 * reads it at once.
 */
package com.evveza.meteoearth.views.layerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.DeviceUtils;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.MenuPopup;
import com.evveza.meteoearth.utils.tvcontrol.secondscreen.RemoteEarthView;
import com.evveza.meteoearth.views.ImageToggleButton;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class LayerView extends RelativeLayout implements EarthViewState.ViewStateListener, LayerItem.LayerItemListener {
	
	private List<LayerItem> weatherLayers;
	private List<LayerItem> climateLayers;
	/**
	 * The adapter displays this list; it is cleared and refilled in place rather than replaced, so
	 * the adapter always sees the current set.
	 */
	private List<LayerItem> visibleLayers;

	/**
	 * Public so the owner can inject the shared state before attach; it is set to null on detach.
	 */
	public EarthViewState mapProperties;
	private LayerRowAdapter layerAdapter;
	private ListView layersListView;
	private ImageToggleButton toggle3DButton;
	private ImageToggleButton toggleLightingButton;
	
    public LayerView(Context context) {
        super(context);
    }

    public LayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    
    /**
     * Runs after init so that visibleLayers exists; the toggle buttons are assumed present because
     * they are dereferenced without a check.
     */
    private void initViews() {
    	layersListView = (ListView)findViewById(R.id.layersListView);
    	toggle3DButton = (ImageToggleButton)findViewById(R.id.toggle3DButton);
    	toggleLightingButton = (ImageToggleButton)findViewById(R.id.toggleLightingButton);

		toggle3DButton.setIsActive(mapProperties.is3DEnabled());
		toggleLightingButton.setIsActive(mapProperties.isLightingActive());
		
		// Limited devices hide both render toggles, though their state is still set above.
		if (DeviceUtils.isLimitedDevice(getContext())) {
			toggle3DButton.setVisibility(View.GONE);
			toggleLightingButton.setVisibility(View.GONE);
		}
    	
    	// The adapter is told it is vertical exactly when a ListView was found.
    	layerAdapter = new LayerRowAdapter(getContext(), visibleLayers, mapProperties, layersListView != null);
    	if (layersListView != null) {
    		layersListView.setAdapter(layerAdapter);
    	} else {
	        LinearLayout layersLinearLayout = (LinearLayout)findViewById( R.id.layersLinearLayout );
	        if ( layersLinearLayout != null ) {
		        // Each row is built once from a null convertView and added as a fixed child.
		        for ( int i = 0 ; i < visibleLayers.size() ; i++ ) {
		        	layersLinearLayout.addView(layerAdapter.getView(i, null, null));
		        }
	        }
    	}
    }
    
    private void bindListeners() {
		if (toggle3DButton != null) {
			toggle3DButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggle3D(v);
				}
			});
		}

		if (toggleLightingButton != null) {
			toggleLightingButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleLighting(v);
				}
			});
		}
    }
    
    private boolean isClimateLayerActive(MeteoEarthConstants.ClimateLayers layer) {
    	return mapProperties.isClimateLayerActive(layer);
    }
    
    /**
     * Builds both lists from the state's current values; a settings layout of 0 marks layers
     * without a settings popup. Constructing items fires no callbacks, since only setActive and
     * setVisible notify.
     */
    private void init() {

		weatherLayers = new ArrayList<LayerItem>();
		
		
		weatherLayers.add(new LayerItem(this, MeteoEarthConstants.Layers.Temperature, isLayerActive(MeteoEarthConstants.Layers.Temperature), R.string.layer_Temperature, R.drawable.layer_temperature_inactive, R.drawable.layer_temperature_active, R.layout.layersettings_temperature, mapProperties.isLayerVisible(MeteoEarthConstants.Layers.Temperature)));
		weatherLayers.add(new LayerItem(this, MeteoEarthConstants.Layers.Precipitation, isLayerActive(MeteoEarthConstants.Layers.Precipitation), R.string.layer_Precipitation, R.drawable.layer_precipitation_inactive, R.drawable.layer_precipitation_active, 0, mapProperties.isLayerVisible(MeteoEarthConstants.Layers.Precipitation)));
		weatherLayers.add(new LayerItem(this, MeteoEarthConstants.Layers.CloudSimulation, isLayerActive(MeteoEarthConstants.Layers.CloudSimulation), R.string.layer_CloudCover, R.drawable.layer_cloud_inactive, R.drawable.layer_cloud_active, R.layout.layersettings_cloud, mapProperties.isLayerVisible(MeteoEarthConstants.Layers.CloudSimulation)));
		weatherLayers.add(new LayerItem(this, MeteoEarthConstants.Layers.Wind, isLayerActive(MeteoEarthConstants.Layers.Wind), R.string.layer_Wind, R.drawable.layer_wind_inactive, R.drawable.layer_wind_active, R.layout.layersettings_wind, mapProperties.isLayerVisible(MeteoEarthConstants.Layers.Wind)));
		weatherLayers.add(new LayerItem(this, MeteoEarthConstants.Layers.TropicalStorms, isLayerActive(MeteoEarthConstants.Layers.TropicalStorms), R.string.layer_TropicalStorm, R.drawable.layer_storm_inactive, R.drawable.layer_storm_active, 0, mapProperties.isLayerVisible(MeteoEarthConstants.Layers.TropicalStorms)));
		weatherLayers.add(new LayerItem(this, MeteoEarthConstants.Layers.Isobares, isLayerActive(MeteoEarthConstants.Layers.Isobares), R.string.layer_Isobars, R.drawable.layer_isobar_inactive, R.drawable.layer_isobar_active, 0, mapProperties.isLayerVisible(MeteoEarthConstants.Layers.Isobares)));
		weatherLayers.add(new LayerItem(this, MeteoEarthConstants.Layers.WebCams, isLayerActive(MeteoEarthConstants.Layers.WebCams), R.string.layer_Webcam, R.drawable.layer_webcam, R.drawable.layer_webcam_active, 0, mapProperties.isLayerVisible(MeteoEarthConstants.Layers.WebCams)));
		
		
		climateLayers = new ArrayList<LayerItem>();
		climateLayers.add(new LayerItem(this, MeteoEarthConstants.ClimateLayers.AirTemperature, isClimateLayerActive(MeteoEarthConstants.ClimateLayers.AirTemperature), R.string.MinMaxTemperature, R.drawable.layer_temperature_inactive, R.drawable.layer_temperature_active, R.layout.layersettings_climate_temperature));
		climateLayers.add(new LayerItem(this, MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature, isClimateLayerActive(MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature), R.string.SeaSurfaceTemperature, R.drawable.layer_watertemp_inactive, R.drawable.layer_watertemp_active, 0));
		climateLayers.add(new LayerItem(this, MeteoEarthConstants.ClimateLayers.Precipitation, isClimateLayerActive(MeteoEarthConstants.ClimateLayers.Precipitation), R.string.layer_Precipitation, R.drawable.layer_precipitation_inactive, R.drawable.layer_precipitation_active, R.layout.layersettings_climate_precipitation));
		
		// Copies the chosen list, so later clear and addAll calls on visibleLayers leave the two
		// source lists intact.
		if (mapProperties.isClimateView()) {
			visibleLayers = new ArrayList<LayerItem>(climateLayers);
		} else {
			visibleLayers = new ArrayList<LayerItem>(weatherLayers);
		}
		
		// Registered last, after the lists exist, because onViewStateChanged reads visibleLayers.
		mapProperties.addListener(this);
    }
    
    private boolean isLayerActive(MeteoEarthConstants.Layers layer) {
    	return mapProperties.isLayerActive(layer);
    }
    
	
	@Override
	public void onViewStateChanged(EarthViewState props) {
		toggle3DButton.setIsActive(props.is3DEnabled());
		toggleLightingButton.setIsActive(props.isLightingActive());
		toggleLightingButton.setEnabled(!props.isClimateView());
		
		// Infers the shown mode from the first item, since weather items carry the
		// NumClimateLayers sentinel; both source lists are non-empty, so index 0 exists.
		boolean isClimateLayerVisible = (visibleLayers.get(0).climateLayer != MeteoEarthConstants.ClimateLayers.NumClimateLayers);
		boolean isClimateView = props.isClimateView();
		
		// swap the list when the shown layers don't match the current view mode
		if (isClimateLayerVisible ^ isClimateView) {
			// Example: weather rows shown (false) while the state is in climate view (true) gives
			// true, so the climate items replace them; equal flags leave the list alone.
			visibleLayers.clear();
			if (props.isClimateView()) {
				visibleLayers.addAll(climateLayers);
			} else {
				visibleLayers.addAll(weatherLayers);
			}
		}
		
		// setVisible re-enters this method through onVisibilityChanged and setActive writes into
		// the state; a ConcurrentModificationException during the loop is logged and the remaining
		// items are skipped.
		try {
			for (LayerItem item : visibleLayers) {
				boolean isActive;
				if (item.layer != MeteoEarthConstants.Layers.NumLayers) {
					isActive = props.isLayerActive(item.layer);
				} else {
					isActive = props.isClimateLayerActive(item.climateLayer);
				}
				
				// Captured before setActive so a change from inactive to active can be detected,
				// which shows a short toast with the layer's label.
				boolean wasActive = item.getIsActive();
				
				item.setActive(isActive);
				// Climate items are always marked visible.
				item.setVisible((item.layer != MeteoEarthConstants.Layers.NumLayers) ? props.isLayerVisible(item.layer) : true);
				
				if (!wasActive && isActive) {
		    		MenuPopup.currentToast.setDuration(Toast.LENGTH_SHORT);
		    		MenuPopup.currentToast.setText(item.labelRes);
		    		MenuPopup.currentToast.show();
				}
			}
		} catch (ConcurrentModificationException e) {
			LogUtil.logError("LayerView", "ERROR: " + e + " in onLayerDataChanged(MapViewProperties)");
		}

    	// A ListView only redraws its rows from the updated items, while the LinearLayout's fixed
    	// children are removed and rebuilt for the possibly swapped set.
    	if (layersListView != null) {
    		layersListView.invalidateViews();
    	} else {
	        LinearLayout layersLinearLayout = (LinearLayout)findViewById( R.id.layersLinearLayout );
	        if ( layersLinearLayout != null ) {
	        	layersLinearLayout.removeAllViews();
		        for ( int i = 0 ; i < visibleLayers.size() ; i++ ) {
		        	layersLinearLayout.addView(layerAdapter.getView(i, null, null));
		        }
		        layersLinearLayout.invalidate();
	        }
    	}
		
		
	}
	
	/**
	 * The sentinel in item.layer routes the new active flag to the weather or climate setter, both
	 * locally and on the remote view when one is connected.
	 */
	@Override
	public void onActiveChanged(LayerItem item) {
		
		RemoteEarthView view = MainActivity.getRemoteEarthView();
		if ( item.layer != MeteoEarthConstants.Layers.NumLayers ) {
			mapProperties.setLayerActive(item.layer, item.getIsActive());
			if ( view != null ) {
				view.settings.setLayerActive( item.layer, item.getIsActive() );
			}
		} else {
			mapProperties.setClimateLayerActive(item.climateLayer, item.getIsActive());
			if ( view != null ) {
				view.settings.setClimateLayerActive( item.climateLayer, item.getIsActive() );
			}
		}
	
	}
	
	/**
	 * Any visibility change triggers a full resync and row rebuild against the current state.
	 */
	@Override
	public void onVisibilityChanged(LayerItem item) {
		onViewStateChanged(mapProperties);
	}

	
	
	/**
	 * With a remote view connected, the new value is taken from the remote settings and written to
	 * both the remote settings and the main activity's earth view settings; otherwise only the
	 * local state flips. The analytics label reads the local state afterwards.
	 */
	public void toggle3D( View view ) {
		
		RemoteEarthView tvView = MainActivity.getRemoteEarthView();
		if ( tvView != null ) {
			boolean enabled = !tvView.settings.is3DEnabled();
			tvView.settings.set3DEnabled( enabled );
			tvView.settings.mainActivity.getEarthView().settings.set3DEnabled( enabled );
		} else {
			boolean enabled = !mapProperties.is3DEnabled();
			mapProperties.set3DEnabled(enabled);
		}
		
		AnalyticsTracker.sendEventWithLabel( MeteoEarthApplication.getInstance(), "main view", "toggle 3d", ( mapProperties.is3DEnabled() ) ? "ON" :"OFF" );
		
	}

	/**
	 * Unlike toggle3D, the new value always comes from the local state and is then mirrored to the
	 * remote view.
	 */
	public void toggleLighting( View view ) {
		
		boolean newLightingValue = !mapProperties.isLightingActive();
		
		mapProperties.setLightingEnabled( newLightingValue );
		RemoteEarthView tvView = MainActivity.getRemoteEarthView();
		if ( tvView != null ) {
			tvView.settings.setLightingEnabled(newLightingValue);
		}
		
		AnalyticsTracker.sendEventWithLabel( MeteoEarthApplication.getInstance(), "main view", "toggle daylight", ( mapProperties.isLightingActive() ) ?  "ON" : "OFF" );
		
	}
    
	

	/**
	 * In the layout editor a placeholder state is created so init has one to read. The order
	 * matters: init builds the lists and registers the listener, initViews needs visibleLayers,
	 * and bindListeners needs the buttons that initViews finds.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (isInEditMode()) {
			mapProperties = new EarthViewState(null, null);
		}
		
        init();
        
        initViews();
        
        bindListeners();
	}

	/**
	 * Unregisters and drops the state, so mapProperties must be assigned again before the view is
	 * attached again.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		mapProperties.removeListener(this);
		mapProperties = null;
	}
	
}
