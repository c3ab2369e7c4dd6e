/*
 * Builds the info panel's rows, one LayerInfo for each layer the earth view's settings mark as
 * active. In climate view only climate layers are checked; otherwise the forecast layers are
 * checked and a footer row without a name is appended. The caller must set earthView before
 * buildLayers. onAttachedToWindow creates the adapter over the shared list, so buildLayers may run
 * before or after attachment. In the layout editor a sample EarthView and two rows are created
 * instead.
 */
package com.evveza.meteoearth.views.infoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.views.EarthView;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.meteoearth.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one row per active layer. The adapter wraps this same list instance, so buildLayers
 * refills it without a new adapter and notifies it, so the list view shows the change.
 */
public class InfoView extends LinearLayout {
    /**
     * Must be set before buildLayers, which reads its settings and passes it to every LayerInfo to
     * fetch the spectrum.
     */
    public EarthView earthView;
    private ListView layerListView;
    private LayerAdapter adapter;
    private List<LayerInfo> layers = new ArrayList<>();

    public InfoView(Context context) {
        super(context);
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setupLayerList() {
        // setup layerlist
        layerListView = (ListView) findViewById(R.id.layersListView);

        // A new adapter is created on each attach, but it wraps the same layers list, so rows
        // already built show at once.
        adapter = new LayerAdapter(getContext(), layers);
        layerListView.setAdapter(adapter);
    }

    private void onViewsBound() {

    }

    /**
     * Each LayerInfo reads the earth view's colour table when it is constructed, so a row keeps
     * the data from build time until buildLayers runs again.
     */
    private void addClimateLayer(MeteoEarthConstants.ClimateLayers layer, InfoTypes.InfoType infoType, int nameResId, int textResId) {
        if (earthView.settings.isClimateLayerActive(layer)) {
            layers.add(new LayerInfo(infoType, nameResId, textResId, earthView));
        }
    }

    private void addLayer(MeteoEarthConstants.Layers layer, InfoTypes.InfoType infoType, int nameResId, int textResId) {
        if (earthView.settings.isLayerActive(layer)) {
            layers.add(new LayerInfo(infoType, nameResId, textResId, earthView));
        }
    }

    public void buildLayers() {
        // Clearing first lets buildLayers be called repeatedly without duplicating rows.
        layers.clear();
        if (earthView.settings.isClimateView()) {
            addClimateLayer(MeteoEarthConstants.ClimateLayers.AirTemperature, InfoTypes.InfoType.Temperature,
                    R.string.TemperatureMinMax, R.string.TemperatureMinMaxInfo);
            addClimateLayer(MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature, InfoTypes.InfoType.Temperature,
                    R.string.TemperatureSeaSurface, R.string.TemperatureSeaSurfaceInfo);
            addClimateLayer(MeteoEarthConstants.ClimateLayers.MeanSunshine, InfoTypes.InfoType.ClimateMeanDailySunshine,
                    R.string.MeanDailySunshine, R.string.MeanDailySunshineInfo);

            // Climate precipitation defaults to the number of rain days and switches to amount
            // only when the settings say Amount; both use the same climate layer flag.
            InfoTypes.InfoType infoType = InfoTypes.InfoType.ClimatePrecipitationNumDays;
            int nameResId = R.string.PrecipitationDays;
            int textResId = R.string.PrecipitationDaysInfo;

            if (earthView.settings.getPrecipitationType() == EarthViewState.PrecipitationType.Amount) {
                infoType = InfoTypes.InfoType.ClimatePrecipitationAmount;
                nameResId = R.string.PrecipitationAmount;
                textResId = R.string.PrecipitationAmountInfo;
            }

            addClimateLayer(MeteoEarthConstants.ClimateLayers.Precipitation, infoType, nameResId, textResId);

        } else {
            addLayer(MeteoEarthConstants.Layers.Temperature, InfoTypes.InfoType.Temperature,
                    R.string.layer_Temperature, R.string.layer_Temperature_Info);

            addLayer(MeteoEarthConstants.Layers.Precipitation, InfoTypes.InfoType.Precipitation,
                    R.string.layer_Precipitation, R.string.layer_Precipitation_Info);

            addLayer(MeteoEarthConstants.Layers.Wind, InfoTypes.InfoType.Wind,
                    R.string.layer_Wind, R.string.layer_Wind_Info);

            addLayer(MeteoEarthConstants.Layers.CloudSimulation, InfoTypes.InfoType.CloudSimulation,
                    R.string.layer_CloudCover, R.string.layer_CloudCover_Info);

            addLayer(MeteoEarthConstants.Layers.TropicalStorms, InfoTypes.InfoType.TropicalStorms,
                    R.string.layer_TropicalStorm, R.string.TropicalCycloneInfo);

            addLayer(MeteoEarthConstants.Layers.Isobares, InfoTypes.InfoType.Pressure,
                    R.string.layer_Isobars, R.string.layer_Isobars_Info);

            addLayer(MeteoEarthConstants.Layers.OceanCurrent, InfoTypes.InfoType.Current,
                    R.string.layer_Current, R.string.layer_Current_Info);

            // The footer's name id is 0, which makes the row hide its name. It is added whichever
            // layers are active.
            LayerInfo footer = new LayerInfo(InfoTypes.InfoType.BasicInfo, 0, R.string.layer_Footer_Info, earthView);
            layers.add(footer);
        }
        // adapter is null until onAttachedToWindow. The list is still filled, and the adapter
        // shows it once created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In the layout editor no caller sets earthView, so one is created here along with a
        // temperature row and the footer for the preview.
        if (isInEditMode()) {
            earthView = new EarthView(getContext());
            layers.add(new LayerInfo(InfoTypes.InfoType.Temperature, R.string.layer_Temperature, R.string.layer_Temperature_Info, earthView));
            LayerInfo footer = new LayerInfo(InfoTypes.InfoType.BasicInfo, 0, R.string.layer_Footer_Info, earthView);
            layers.add(footer);
        }

        setupLayerList();

        onViewsBound();
    }
}
