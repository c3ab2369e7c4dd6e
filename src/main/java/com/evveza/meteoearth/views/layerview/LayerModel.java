/*
 * Describes one entry of the layer view, which is either a regular layer or a climate layer. Each
 * entry has name and image resource ids, a settings layout id, and active and visible flags. Each
 * constructor fills the kind it does not use with NumLayers or NumClimateLayers, so comparing
 * against those values tells which kind a model is. The setters change a flag only when the new
 * value differs, and then notify the listener if one is set.
 */
package com.evveza.meteoearth.views.layerview;

import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;

/**
 * this class contains all metadata to display a layer in the layerview
 */
class LayerModel{

   /**
    * Both callbacks run after the flag has been changed, so the model passed in already reports
    * the new value.
    */
   public interface LayerModelListener {
       void onIsActiveChanged(LayerModel model);

       void onIsVisibleChanged(LayerModel model);
   }

    public final MeteoEarthConstants.Layers layer;
    public final MeteoEarthConstants.ClimateLayers climateLayer;
    private boolean isActive;
    private boolean isVisible;
    public final int layerNameResourceId;
    public final int inactiveImagaResourceId;
    public final int activeImagaResourceId;
    public final int settingsViewLayout;
    /**
     * May be null; both setters check for null before calling it.
     */
    private LayerModelListener listener;

    /**
     * Climate-layer constructor; a model built this way always starts visible.
     */
    public LayerModel(LayerModelListener listener, MeteoEarthConstants.ClimateLayers climateLayer, boolean isActive, int layerNameResourceId, int inactiveImagaResourceId, int activeImagaResourceId, int settingsViewLayout) {
        this.listener = listener;
        this.layer = MeteoEarthConstants.Layers.NumLayers;
        this.climateLayer = climateLayer;
        this.isActive = isActive;
        this.layerNameResourceId = layerNameResourceId;
        this.inactiveImagaResourceId = inactiveImagaResourceId;
        this.activeImagaResourceId = activeImagaResourceId;
        this.settingsViewLayout = settingsViewLayout;
        this.isVisible = true;
    }

    /**
     * Regular-layer constructor; here the caller chooses the starting visibility.
     */
    public LayerModel(LayerModelListener listener, MeteoEarthConstants.Layers layer, boolean isActive, int layerNameResourceId, int inactiveImagaResourceId, int activeImagaResourceId, int settingsViewLayout, boolean isVisible) {
        this.listener = listener;
        this.layer = layer;
        this.climateLayer = MeteoEarthConstants.ClimateLayers.NumClimateLayers;
        this.isActive = isActive;
        this.layerNameResourceId = layerNameResourceId;
        this.inactiveImagaResourceId = inactiveImagaResourceId;
        this.activeImagaResourceId = activeImagaResourceId;
        this.settingsViewLayout = settingsViewLayout;
        this.isVisible = isVisible;
    }

    public boolean IsVisible()
    {
        return this.isVisible;
    }

    public void SetIsActive(boolean active)
    {
        // Setting the current value does nothing and sends no notification; for example,
        // SetIsActive(true) on an active model returns at once.
        if(isActive!=active)
        {
            isActive=active;
            if(listener!=null)
            {
                listener.onIsActiveChanged(this);
            }
        }
    }

    public void SetIsVisible(boolean visible)
    {
        // As with SetIsActive, the listener only hears of a real change.
        if(isVisible!=visible)
        {
            isVisible=visible;
            if(listener!=null)
            {
                listener.onIsVisibleChanged(this);
            }
        }
    }

    public boolean getIsActive()
    {
        return isActive;
    }
}
