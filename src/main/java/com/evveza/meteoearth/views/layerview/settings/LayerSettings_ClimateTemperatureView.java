/*
 * Shows a two-item text choice for the climate temperature layer: item 0 selects maximum and item
 * 1 minimum air temperature, plus the base view's mask toggle. A selection goes to mapViewSettings
 * when no MainActivity instance exists. Otherwise it goes to the earth view's settings and the
 * main activity's settings.
 */
package com.evveza.meteoearth.views.layerview.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.evveza.meteoearth.utils.EarthViewState;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.R;

public class LayerSettings_ClimateTemperatureView extends LayerSettings_TextChoiceBaseView {
  public LayerSettings_ClimateTemperatureView(Context context) {
    super(context);
  }

  public LayerSettings_ClimateTemperatureView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LayerSettings_ClimateTemperatureView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected boolean showsMaskToggle() {
    return true;
  }

  @Override protected void onChoiceSelected(int index) {
    // Without a running MainActivity, only the injected state object is changed.
    if (MainActivity.getInstance() == null) {
      mapViewSettings
              .setAirTemperatureType(index == 0 ? EarthViewState.AirTemperatureType.Max : EarthViewState.AirTemperatureType.Min);
    }
    else {
      mapViewSettings.mainActivity.getEarthView().settings
              .setAirTemperatureType(index == 0 ? EarthViewState.AirTemperatureType.Max : EarthViewState.AirTemperatureType.Min);
      MainActivity.getInstance().settings
              .setAirTemperatureType(index == 0 ? EarthViewState.AirTemperatureType.Max : EarthViewState.AirTemperatureType.Min);
    }
  }

  @Override protected int getActiveChoiceIndex() {
    // Any type other than Max underlines the second choice.
    return mapViewSettings.getAirTemperatureType() == EarthViewState.AirTemperatureType.Max ? 0 : 1;
  }

  @Override protected String[] getChoices() {
    // The order must stay in step with the index mapping in onChoiceSelected.
    return new String[] { getContext().getString(R.string.maximum), getContext().getString(R.string.minimum) };
  }
}
