/*
 * Shows a two-item text choice for the climate precipitation layer: item 0 selects the
 * number-of-days mode and item 1 the amount mode, plus the mask toggle from the base view. A
 * selection goes to mapViewSettings when no MainActivity instance exists. Otherwise it goes to
 * both the earth view's settings and the main activity's settings.
 */
package com.evveza.meteoearth.views.layerview.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.evveza.meteoearth.utils.EarthViewState;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.R;

public class LayerSettings_ClimatePrecipitationView extends LayerSettings_TextChoiceBaseView {
  public LayerSettings_ClimatePrecipitationView(Context context) {
    super(context);
  }

  public LayerSettings_ClimatePrecipitationView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LayerSettings_ClimatePrecipitationView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected boolean showsMaskToggle() {
    return true;
  }

  @Override protected void onChoiceSelected(int index) {
    // Without a running MainActivity, only the injected state is updated, as in the edit-mode
    // preview.
    if (MainActivity.getInstance() == null) {
      mapViewSettings
              .setPrecipitationType(index == 0 ? EarthViewState.PrecipitationType.NumDays : EarthViewState.PrecipitationType.Amount);
    }
    else {
      mapViewSettings.mainActivity.getEarthView().settings
              .setPrecipitationType(index == 0 ? EarthViewState.PrecipitationType.NumDays : EarthViewState.PrecipitationType.Amount);
      MainActivity.getInstance().settings
              .setPrecipitationType(index == 0 ? EarthViewState.PrecipitationType.NumDays : EarthViewState.PrecipitationType.Amount);
    }
  }

  @Override protected int getActiveChoiceIndex() {
    // Any type other than NumDays underlines the second choice.
    return mapViewSettings.getPrecipitationType() == EarthViewState.PrecipitationType.NumDays ? 0 : 1;
  }

  @Override protected String[] getChoices() {
    // The order must match the indexes used in onChoiceSelected and getActiveChoiceIndex.
    return new String[] { getContext().getString(R.string.PrecipitationDays), getContext().getString(R.string.PrecipitationAmount) };
  }
}
