/*
 * A quick-settings panel whose switches and seek bars edit an EarthViewState and report each
 * change to analytics. When the view is attached, initViews copies the current values from
 * settings into the controls, and only afterwards does bindListeners register this object, so the
 * initial setChecked and setProgress calls trigger no callbacks. settings must be assigned before
 * attachment and panel before the more button is clicked; only the layout editor gets a fallback
 * state. When a main activity instance exists, seek bar changes are written through to the main
 * activity's state and to its earth view's state.
 */
package com.evveza.meteoearth.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evveza.meteoearth.preferences.WeatherPreferences;
import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.MenuPopup;
import com.evveza.meteoearthbase.DeviceCompatibility;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

public class QuickSettings extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private Switch benchmarkSwitch, favoritesSwitch, combineLayersSwitch, screencastSwitch;
    private SeekBar countryBordersSeekBar, playbackSpeedSeekBar, cityLightsSeekBar, qualityLevelSeekBar;
    private TextView playbackSpeedText, qualityLevelText;

    /**
     * Shared state edited by the controls; it is read in onAttachedToWindow, so it has to be set
     * before the view is attached.
     */
    public EarthViewState settings=null;
    /**
     * Popup hosting this panel; it is closed before the preferences screen opens.
     */
    public MenuPopup panel;

    public QuickSettings(Context c) {
        super(c);
    }
    public QuickSettings(Context c, AttributeSet attrs) {
        super(c, attrs);
    }
    public QuickSettings(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
    }

    /**
     * Maps the performance level to a label; any level other than Medium, High or Extreme,
     * including Low, falls to the default label.
     */
    private void updateQualityText() {
        Resources res=getContext().getResources();
        String levelStr="";
        switch(settings.performanceLevel) {
            case Medium: levelStr=res.getString(R.string.Quality_Level_Medium); break;
            case High: levelStr=res.getString(R.string.Quality_Level_High); break;
            case Extreme: levelStr=res.getString(R.string.Quality_Level_Extreme); break;
            default: levelStr=res.getString(R.string.Quality_Level_Low); break;
        }
        qualityLevelText.setText(res.getString(R.string.Quality_Level,levelStr));
    }

    private void initViews() {
        View countryOutlinesView=findViewById(R.id.countryBordersView);
        countryBordersSeekBar=(SeekBar)countryOutlinesView.findViewById(R.id.countryBordersSeekBar);
        // The alpha fraction is mapped onto the bar's range, so alpha 0.5 with a max of 100 gives
        // progress 50.
        countryBordersSeekBar.setProgress(Math.round(countryBordersSeekBar.getMax()*settings.countryBorderAlpha));

        benchmarkSwitch=(Switch)findViewById(R.id.benchmarkSwitch);
        benchmarkSwitch.setChecked(settings.isBenchmarkEnabled);

        favoritesSwitch=(Switch)findViewById(R.id.favoritesSwitch);
        favoritesSwitch.setChecked(settings.isFavoritesEnabled);

        combineLayersSwitch=(Switch)findViewById(R.id.combineLayersSwitch);
        combineLayersSwitch.setChecked(settings.combineLayers);

        screencastSwitch=(Switch)findViewById(R.id.secondScreen);
        screencastSwitch.setChecked(settings.isSecondScreenOptionEnabled);
        // The screencast option is hidden below API 17, although its checked state was still set
        // above.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) screencastSwitch.setVisibility(GONE);

        View playbackSpeedView=findViewById(R.id.playbackSpeedView);
        playbackSpeedText=(TextView)playbackSpeedView.findViewById(R.id.playbackSpeedTextView);
        playbackSpeedSeekBar=(SeekBar)playbackSpeedView.findViewById(R.id.playbackSpeedSeekBar);
        playbackSpeedSeekBar.setProgress(settings.playbackSpeedIndex);
        updatePlaybackText();

        View cityLightsView=findViewById(R.id.cityLightsView);
        cityLightsSeekBar=(SeekBar)cityLightsView.findViewById(R.id.cityLightsSeekBar);
        // Uses the same fraction-to-progress mapping as the border alpha.
        cityLightsSeekBar.setProgress(Math.round(cityLightsSeekBar.getMax()*settings.cityLightsIntensity));

        View qualityLevelView=findViewById(R.id.qualityLevelView);
        qualityLevelText=(TextView)qualityLevelView.findViewById(R.id.qualityLevelTextView);
        qualityLevelSeekBar=(SeekBar)qualityLevelView.findViewById(R.id.qualityLevelSeekBar);
        // Progress is the enum ordinal minus one, the reverse of onProgressChanged: the level at
        // ordinal 2 shows as progress 1.
        qualityLevelSeekBar.setProgress(settings.performanceLevel.ordinal()-1);
        updateQualityText();

        ((Button)findViewById(R.id.moreButton)).setOnClickListener(this);
    }

    /**
     * Every control shares this object as its listener, and the callbacks tell the controls apart
     * by identity.
     */
    private void bindListeners() {
        countryBordersSeekBar.setOnSeekBarChangeListener(this);
        benchmarkSwitch.setOnCheckedChangeListener(this);
        favoritesSwitch.setOnCheckedChangeListener(this);
        combineLayersSwitch.setOnCheckedChangeListener(this);
        screencastSwitch.setOnCheckedChangeListener(this);
        playbackSpeedSeekBar.setOnSeekBarChangeListener(this);
        cityLightsSeekBar.setOnSeekBarChangeListener(this);
        qualityLevelSeekBar.setOnSeekBarChangeListener(this);
    }

    private void updatePlaybackText() {
        Resources res=getContext().getResources();
        // The index is zero-based but shown one-based, so index 0 reads as speed 1.
        playbackSpeedText.setText(res.getString(R.string.Playback_Speed, settings.playbackSpeedIndex + 1));
    }

    private void trackToggle(String eventLabel, boolean enabled) {
        // Sends the label with ON or OFF under the main view category.
        AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(),"main view", eventLabel, enabled ? "ON" : "OFF");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor supplies no settings, so a placeholder state lets the controls render.
        if (isInEditMode()) {
            //show content in layout editor
            settings = new EarthViewState(null, null);
        }
        initViews();
        bindListeners();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch updates its own flag on the shared settings and reports the new state.
        if (buttonView==benchmarkSwitch) {
            settings.isBenchmarkEnabled = isChecked;
            trackToggle("toggle benchmark", isChecked);
        }
        else if (buttonView==favoritesSwitch) {
            settings.isFavoritesEnabled=isChecked;
            trackToggle("toggle show favorites", isChecked);
        }
        else if (buttonView==combineLayersSwitch) {
            settings.combineLayers=isChecked;
            trackToggle("toggle combine layer", isChecked);
        }
        else if (buttonView==screencastSwitch) {
            settings.isSecondScreenOptionEnabled=isChecked;
            // Starting or stopping a screencast needs the current activity to be the main
            // activity; otherwise only the flag changes.
            if (MenuPopup.currentActivity!=null && MenuPopup.currentActivity instanceof MainActivity) {
                if (isChecked) {
                    ((MainActivity)MenuPopup.currentActivity).startScreencast();
                }
                else {
                    ((MainActivity)MenuPopup.currentActivity).stopScreencast();
                }
            }
            trackToggle("toggle screencast",isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the more button registers this listener, so any click closes the popup and opens
        // the preferences screen.
        panel.close();
        //open preferences
        Intent intent = new Intent(getContext(), WeatherPreferences.class);
        getContext().startActivity(intent);
        AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(),"main view", "open more");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With a main activity instance, each value goes to that activity's settings and to the
        // earth view reached through this panel's settings.mainActivity; without one, only this
        // panel's settings change.
        if (seekBar==countryBordersSeekBar) {
            if (MainActivity.getInstance()!=null) {
                // Progress over max gives the fraction, so 25 of 100 becomes 0.25.
                MainActivity.getInstance().settings.countryBorderAlpha = (float) progress / seekBar.getMax();
                settings.mainActivity.getEarthView().settings.countryBorderAlpha = (float) progress / seekBar.getMax();
            }
            else {
                settings.countryBorderAlpha = (float) progress / seekBar.getMax();
            }
        }
        else if (seekBar==playbackSpeedSeekBar) {
            if (MainActivity.getInstance()!=null) {
                MainActivity.getInstance().settings.playbackSpeedIndex=progress;
                settings.mainActivity.getEarthView().settings.playbackSpeedIndex=progress;
            }
            else {
                settings.playbackSpeedIndex=progress;
            }
            updatePlaybackText();
        }
        else if (seekBar==cityLightsSeekBar) {
            if (MainActivity.getInstance()!=null) {
                MainActivity.getInstance().settings.cityLightsIntensity = (float) progress / seekBar.getMax();
                settings.mainActivity.getEarthView().settings.cityLightsIntensity = (float) progress / seekBar.getMax();
            }
            else {
                settings.cityLightsIntensity = (float) progress / seekBar.getMax();
            }
        }
        else if (seekBar==qualityLevelSeekBar) {
            if (MainActivity.getInstance()!=null) {
                // Adds one back to the progress to match initViews, so progress 0 selects the
                // level at ordinal 1.
                MainActivity.getInstance().settings.performanceLevel=DeviceCompatibility.PerformanceLevel.values()[progress+1];
                settings.mainActivity.getEarthView().settings.performanceLevel=DeviceCompatibility.PerformanceLevel.values()[progress+1];
            }
            else {
                settings.performanceLevel=DeviceCompatibility.PerformanceLevel.values()[progress+1];
            }
            updateQualityText();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { //nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Analytics are sent once when a drag ends, not on every progress step.
        if (seekBar==countryBordersSeekBar) {
            AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(), "quick settings", "change country border");
        }
        else if (seekBar==playbackSpeedSeekBar) {
            AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(),"quick settings","change playback speed");
        }
        else if (seekBar==cityLightsSeekBar) {
            AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(),"quick settings","change city lights");
        }
        else if (seekBar==qualityLevelSeekBar) {
            AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(),"quick settings","change quality level");
        }
    }
}
