/*
 * Binds one toggle to the flag for showing temperature over water in an injected EarthViewState.
 * setMapViewProperties must run before attachment, because bindViews reads the flag straight away.
 */
package com.evveza.meteoearth.views.layerview.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.views.ImageToggleButton;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.R;

public class LayerSettings_TemperatureView extends LinearLayout implements MapViewPropertiesListener{
    private ImageToggleButton waterToggle;
    private EarthViewState mapViewSettings;

    public LayerSettings_TemperatureView(Context context) {
        super(context);
    }

    public LayerSettings_TemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayerSettings_TemperatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void bindViews() {
        // Shows the stored flag as the button's starting state.
        waterToggle = (ImageToggleButton)findViewById(R.id.toggleTemperatureOnWater);
        waterToggle.setIsActive(mapViewSettings.isTemperatureOnWaterEnabled);
    }

    private void bindListeners() {
        waterToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a MainActivity only the injected state changes; otherwise the negated
                // value goes to both settings objects.
                if (MainActivity.getInstance() == null) {
                    mapViewSettings.isTemperatureOnWaterEnabled = !mapViewSettings.isTemperatureOnWaterEnabled;
                }
                else {
                    // Read before either write so both objects get the same flipped value.
                    boolean newState = !mapViewSettings.isTemperatureOnWaterEnabled;
                    MainActivity.getInstance().settings.isTemperatureOnWaterEnabled = newState;
                    mapViewSettings.mainActivity.getEarthView().settings.isTemperatureOnWaterEnabled = newState;
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The preview has no injected state, so an empty one is built to avoid a null read.
        if (isInEditMode()) {
            mapViewSettings = new EarthViewState(null, null);
        }

        bindViews();
        bindListeners();
    }

    @Override
    public void setMapViewProperties(EarthViewState mapViewSettings) {
        this.mapViewSettings = mapViewSettings;
    }
}
