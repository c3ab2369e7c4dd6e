/*
 * Binds four toggle buttons, for high, medium and low cloud layers and lightning, to flags on an
 * EarthViewState. The state must be injected through setMapViewProperties before the view is
 * attached, because attaching reads it straight away. Each click writes the new flag to
 * mapViewSettings when there is no MainActivity. Otherwise it writes to both the earth view's
 * settings and the main activity's settings. It then calls syncCloudLayers, which keeps lightning
 * tied to the cloud layers.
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

public class LayerSettings_CloudView extends LinearLayout implements MapViewPropertiesListener{
    private ImageToggleButton highToggle, mediumToggle, lowToggle, lightningToggle;
    /**
     * Injected state read by every handler; in edit mode a fresh instance replaces it on attach.
     */
    private EarthViewState mapViewSettings;

    public LayerSettings_CloudView(Context context) {
        super(context);
    }

    public LayerSettings_CloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayerSettings_CloudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up the toggles and sets each one's shown state from the current flags.
     */
    private void bindViews() {
        highToggle = (ImageToggleButton)findViewById(R.id.toggleCloudLayerHigh);
        mediumToggle = (ImageToggleButton)findViewById(R.id.toggleCloudLayerMedium);
        lowToggle = (ImageToggleButton)findViewById(R.id.toggleCloudLayerLow);
        lightningToggle = (ImageToggleButton)findViewById(R.id.toggleLightning);

        highToggle.setIsActive(mapViewSettings.isHighCloudLayerEnabled);
        mediumToggle.setIsActive(mapViewSettings.isMediumCloudLayerEnabled);
        lowToggle.setIsActive(mapViewSettings.isLowCloudLayerEnabled);
        lightningToggle.setIsActive(mapViewSettings.isThunderStormEnabled);
    }

    /**
     * The three cloud handlers negate the stored flag, while the lightning handler copies the
     * button's own active state.
     */
    private void bindListeners() {
        highToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new value comes from mapViewSettings before any write, so each click flips
                // it once.
                boolean newState = !mapViewSettings.isHighCloudLayerEnabled;
                if (MainActivity.getInstance() == null) {
                    mapViewSettings.isHighCloudLayerEnabled = newState;
                }
                else {
                    mapViewSettings.mainActivity.getEarthView().settings.isHighCloudLayerEnabled = newState;
                    MainActivity.getInstance().settings.isHighCloudLayerEnabled = newState;
                }
                // false: a cloud change never switches the other layers back on, but it can turn
                // the lightning button off.
                syncCloudLayers(false);
            }
        });

        mediumToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean newState = !mapViewSettings.isMediumCloudLayerEnabled;
                if (MainActivity.getInstance() == null) {
                    mapViewSettings.isMediumCloudLayerEnabled = newState;
                }
                else {
                    mapViewSettings.mainActivity.getEarthView().settings.isMediumCloudLayerEnabled = newState;
                    MainActivity.getInstance().settings.isMediumCloudLayerEnabled = newState;
                }
                syncCloudLayers(false);
            }
        });

        lowToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean newState = !mapViewSettings.isLowCloudLayerEnabled;
                if (MainActivity.getInstance() == null) {
                    mapViewSettings.isLowCloudLayerEnabled = newState;
                }
                else {
                    mapViewSettings.mainActivity.getEarthView().settings.isLowCloudLayerEnabled = newState;
                    MainActivity.getInstance().settings.isLowCloudLayerEnabled = newState;
                }
                syncCloudLayers(false);
            }
        });

        lightningToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MainActivity.getInstance() == null) {
                    // The value is taken from the button rather than from the negated stored flag.
                    mapViewSettings.isThunderStormEnabled = lightningToggle.getIsActive();
                }
                else {
                    mapViewSettings.mainActivity.getEarthView().settings.isThunderStormEnabled = lightningToggle.getIsActive();
                    MainActivity.getInstance().settings.isThunderStormEnabled = lightningToggle.getIsActive();
                }
                // true lets enabling lightning with every cloud layer off turn all three layers
                // on.
                syncCloudLayers(true);
            }
        });
    }

    /**
     * Rules: if any cloud layer is on, the lightning button mirrors the thunderstorm flag. If none
     * is on but lightning was just enabled, all three layers are switched on. Otherwise the
     * lightning button is shown inactive. The thunderstorm flag itself is left unchanged in that
     * last case.
     */
    private void syncCloudLayers(boolean thunderStormChanged) {
        if (mapViewSettings.isLowCloudLayerEnabled || mapViewSettings.isMediumCloudLayerEnabled || mapViewSettings.isHighCloudLayerEnabled) {
            lightningToggle.setIsActive(mapViewSettings.isThunderStormEnabled);
        }
        else if (mapViewSettings.isThunderStormEnabled && thunderStormChanged) {
            if (MainActivity.getInstance() == null) {
                mapViewSettings.isLowCloudLayerEnabled = true;
                mapViewSettings.isMediumCloudLayerEnabled = true;
                mapViewSettings.isHighCloudLayerEnabled = true;
            }
            else {
                mapViewSettings.mainActivity.getEarthView().settings.isLowCloudLayerEnabled = true;
                MainActivity.getInstance().settings.isLowCloudLayerEnabled = true;
                mapViewSettings.mainActivity.getEarthView().settings.isMediumCloudLayerEnabled = true;
                MainActivity.getInstance().settings.isMediumCloudLayerEnabled = true;
                mapViewSettings.mainActivity.getEarthView().settings.isHighCloudLayerEnabled = true;
                MainActivity.getInstance().settings.isHighCloudLayerEnabled = true;
            }
            // The buttons are set by hand because the new flags were written without touching the
            // views.
            highToggle.setIsActive(true);
            mediumToggle.setIsActive(true);
            lowToggle.setIsActive(true);
        }
        else {
            lightningToggle.setIsActive(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The layout preview has no injected state, so a blank one is built to keep bindViews from
        // reading null.
        if (isInEditMode()) {
            mapViewSettings = new EarthViewState(null, null);
        }

        // Views must be bound before listeners, since the listeners use the toggle fields.
        bindViews();
        bindListeners();
    }

    @Override
    public void setMapViewProperties(EarthViewState mapViewSettings) {
        this.mapViewSettings = mapViewSettings;
    }
}
