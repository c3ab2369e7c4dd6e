/*
 * Settings panel for the wind layer: two mutually exclusive coloration toggles and a height slider
 * whose position maps to an altitude shown in the current altitude unit. The shared EarthViewState
 * must be set through setMapViewProperties before the view is attached, because onAttachedToWindow
 * reads it to seed the controls, size the panel and wire the listeners. User changes go either
 * into that state alone or, when MainActivity reports a remote earth view, into the settings of
 * both the main activity's earth view and the remote one. The slider stores a fraction in
 * heightLevel, and updateHeightText turns it back into a metric or imperial altitude.
 */
package com.evveza.meteoearth.views.layerview.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evveza.meteoearth.preferences.BuySubscriptionActivity;
import com.evveza.meteoearth.preferences.StoreTools;
import com.evveza.meteoearth.preferences.WeatherPreferences;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.MenuPopup;
import com.evveza.meteoearth.views.ImageToggleButton;
import com.evveza.meteoearthbase.utils.Display;
import com.mg.framework.talnelio.model.AltitudeUnits;
import com.mg.framework.talnelio.model.Converter;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.R;

public class LayerSettings_WindView extends LinearLayout implements MapViewPropertiesListener {

    private ImageToggleButton windSpeedToggle;
    private ImageToggleButton windTemperatureToggle;
    private SeekBar seekBar;
    private LabeledHeightSeekBar labeledHeightSeekBar;
    private TextView heightText;

    /**
     * Shared view state supplied by setMapViewProperties; it is null until then and stays null
     * outside edit mode, so it must be set before attach.
     */
    private EarthViewState mapViewProperties;

    public LayerSettings_WindView(Context context) {
        super(context);
    }

    public LayerSettings_WindView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayerSettings_WindView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Altitude ranges for the slider ends, picked by whether Settings reports metres; heightLevel
     * 0 maps to the minimum and 1 to the maximum.
     */
    final float minHeightMetric = 10;
    final float maxHeightMetric = 9200;
    final float minHeightImperial = 33;
    final float maxHeightImperial = 30000;

    /**
     * Interpolates linearly between the unit's bounds, e.g. metric with heightLevel 0.5 gives
     * (9200 - 10) * 0.5 + 10 = 4605, shown with no decimals followed by the unit label.
     */
    private void updateHeightText() {
        int altUnits = Settings.getInstance().getAltitudeUnit();
        boolean isMetric = altUnits == Converter.ALTI_M;
        float minVal = isMetric ? minHeightMetric : minHeightImperial;
        float maxVal = isMetric ? maxHeightMetric : maxHeightImperial;
        heightText.setText(String.format("%.0f " + AltitudeUnits.altitudeUnit(altUnits), (maxVal - minVal) * mapViewProperties.heightLevel + minVal));
    }

    private void initViews() {
        windSpeedToggle = (ImageToggleButton) findViewById(R.id.toggleWindSpeedColoration);
        windTemperatureToggle = (ImageToggleButton) findViewById(R.id.toggleWindTemperatureColoration);
        heightText = (TextView) findViewById(R.id.heightTextView);
        labeledHeightSeekBar = ((LabeledHeightSeekBar) findViewById(R.id.labeledheightSeekBar));
        seekBar = labeledHeightSeekBar.getSeekBar();


        windSpeedToggle.setIsActive(mapViewProperties.isWindSpeedColorationEnabled);
        windTemperatureToggle.setIsActive(mapViewProperties.isWindTemperatureColorationEnabled);
        // Converts the stored fraction to a slider position, e.g. 0.37 on a bar whose max is 100
        // rounds to 37.
        seekBar.setProgress(Math.round(mapViewProperties.heightLevel * seekBar.getMax()));

        // In portrait the left and right border widths are also taken off the panel height; in
        // landscape only the top and bottom borders are.
        boolean inLandscape = Display.isInLandscape(getContext());
        final int height;



        // Without a remote view the sizes come from the shared state; otherwise they come from the
        // main activity's earth view settings.
        if (MainActivity.getRemoteEarthView() == null) {
            height = (int) (mapViewProperties.resolutionY - mapViewProperties.bottomBorderHeight - mapViewProperties.topBorderHeight - (!inLandscape ? mapViewProperties.leftBorderWidth : 0) - (!inLandscape ? mapViewProperties.rightBorderWidth : 0));
        } else {
            height = (int) (mapViewProperties.mainActivity.getEarthView().settings.resolutionY - mapViewProperties.mainActivity.getEarthView().settings.bottomBorderHeight - mapViewProperties.mainActivity.getEarthView().settings.topBorderHeight - (!inLandscape ? mapViewProperties.mainActivity.getEarthView().settings.leftBorderWidth : 0) - (!inLandscape ? mapViewProperties.mainActivity.getEarthView().settings.rightBorderWidth : 0));
        }


        // A negative result is not applied, so the layout keeps its previous parameters; zero is
        // still applied.
        if (height > -1) {

            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        }

        boolean isMetric = Settings.getInstance().getAltitudeUnit() == Converter.ALTI_M;
        // Gives the labelled bar the same bounds that updateHeightText uses, so the labels and the
        // text agree.
        labeledHeightSeekBar.setHeights(isMetric ? minHeightMetric : minHeightImperial, isMetric ? maxHeightMetric : maxHeightImperial);
    }

    /**
     * Needs initViews to have run first, because every listener and the visibility call use the
     * fields it fills.
     */
    private void setupListeners() {

        // Turning either coloration on or off always turns the other one off and marks the other
        // toggle inactive, so at most one is enabled.
        windSpeedToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (MainActivity.getRemoteEarthView() == null) {
                    mapViewProperties.isWindSpeedColorationEnabled = !mapViewProperties.isWindSpeedColorationEnabled;
                    mapViewProperties.isWindTemperatureColorationEnabled = false;
                } else {
                    // The new value is derived from the shared state's flag, then written to both
                    // earth views so the two stay in step.
                    boolean b = !mapViewProperties.isWindSpeedColorationEnabled;
                    mapViewProperties.mainActivity.getEarthView().settings.isWindSpeedColorationEnabled = b;
                    mapViewProperties.mainActivity.getEarthView().settings.isWindTemperatureColorationEnabled = false;
                    MainActivity.getRemoteEarthView().settings.isWindSpeedColorationEnabled = b;
                    MainActivity.getRemoteEarthView().settings.isWindTemperatureColorationEnabled = false;
                }
                windTemperatureToggle.setIsActive(false);
            }
        });

        windTemperatureToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (MainActivity.getRemoteEarthView() == null) {
                    mapViewProperties.isWindTemperatureColorationEnabled = !mapViewProperties.isWindTemperatureColorationEnabled;
                    mapViewProperties.isWindSpeedColorationEnabled = false;
                } else {
                    boolean b = !mapViewProperties.isWindTemperatureColorationEnabled;
                    mapViewProperties.mainActivity.getEarthView().settings.isWindTemperatureColorationEnabled = b;
                    mapViewProperties.mainActivity.getEarthView().settings.isWindSpeedColorationEnabled = false;
                    MainActivity.getRemoteEarthView().settings.isWindTemperatureColorationEnabled = b;
                    MainActivity.getRemoteEarthView().settings.isWindSpeedColorationEnabled = false;
                }
                windSpeedToggle.setIsActive(false);
            }
        });

        // On unsupported devices no slider listener is set and the bar is hidden, so heightLevel
        // keeps whatever value it had.
        if (WeatherPreferences.isSupportedOnThisDevice()) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Touching the bar without premium opens the subscription screen for this
                    // feature.
                    if (!Settings.getInstance().isPremium()) {
                        StoreTools.startSubscription(MenuPopup.currentActivity, BuySubscriptionActivity.PremiumFeature.LayerSettingsWind);
                    }
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Without premium any move is pushed back to 0, so heightLevel ends at 0 for
                    // non-premium users.
                    if (!Settings.getInstance().isPremium()) {
                        if (progress != 0) {
                            seekBar.setProgress(0);
                        }
                    }

                    if (MainActivity.getRemoteEarthView() == null) {
                        // Reads the progress from the field rather than the argument; for example
                        // 37 of 100 stores 0.37.
                        mapViewProperties.heightLevel = (float) LayerSettings_WindView.this.seekBar.getProgress() / LayerSettings_WindView.this.seekBar.getMax();
                    } else {
                        mapViewProperties.mainActivity.getEarthView().settings.heightLevel = (float) LayerSettings_WindView.this.seekBar.getProgress() / LayerSettings_WindView.this.seekBar.getMax();
                        MainActivity.getRemoteEarthView().settings.heightLevel = (float) LayerSettings_WindView.this.seekBar.getProgress() / LayerSettings_WindView.this.seekBar.getMax();
                    }

                    updateHeightText();
                }
            });
        } else {
            labeledHeightSeekBar.setVisibility(INVISIBLE);
        }


    }

    /**
     * Runs when the view is attached, so the state and the child views must exist at that point.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor never supplies a state, so a placeholder is created there to let the
        // preview render.
        if (isInEditMode()) {
            mapViewProperties = new EarthViewState(null, null);
        }
        // Order matters: views are found first, listeners then use them, and the text needs
        // heightText and the state.
        initViews();
        setupListeners();
        updateHeightText();
    }

    @Override
    public void setMapViewProperties(EarthViewState mapViewProperties) {
        this.mapViewProperties = mapViewProperties;
    }
}
