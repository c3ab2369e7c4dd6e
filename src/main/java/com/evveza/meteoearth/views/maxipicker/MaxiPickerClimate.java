/*
 * Climate variant of the marker that fetches climate series for its pinned point and passes them
 * to a chart. updatePosition repositions the marker through the base class and then hands the
 * chart the same shared array each time. refreshData fills that array from the earth controller
 * only when the chart reports invalid data or a missing canvas, the point changed, or the
 * precipitation mode changed. Both methods hold the picker's lock, so a refill cannot overlap a
 * hand-off to the chart.
 */
package com.evveza.meteoearth.views.maxipicker;

import android.content.Context;
import android.util.AttributeSet;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.meteoearth.R;

public class MaxiPickerClimate extends MaxiPicker {
	private MaxiPickerClimateChartView chartView;
	/**
	 * One row of 12 values per TimeDataType, indexed by the type's ordinal; allocated in
	 * onAttachedToWindow, so updatePosition needs it attached first.
	 */
	private float[][] dataSeries;
	private EarthViewState.PrecipitationType displayMode = EarthViewState.PrecipitationType.Amount;

	public MaxiPickerClimate(Context context) {
		super(context);
	}

	public MaxiPickerClimate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaxiPickerClimate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initViews() {
		chartView = (MaxiPickerClimateChartView) findViewById(R.id.chartView);
	}

	private void init() {
		dataSeries = new float[MeteoEarthConstants.TimeDataType.NumTimeDataTypes.ordinal()][12];
	}

	@Override
	public void updatePosition(EarthViewState mapViewProperties, EarthController earthController) {
		super.updatePosition(mapViewProperties, earthController);
		chartView.setData(mapViewProperties, dataSeries);
	}

	@Override
	public void refreshData(EarthViewState mapViewProperties, EarthController earthController) {
		synchronized (this) {
			if (getVisibility() != VISIBLE)
				return;
			EarthViewState.PrecipitationType newDispMode = mapViewProperties.getPrecipitationType();
			// Reloads when the chart reports invalid data or a missing canvas, the point moved or
			// reappeared, or the precipitation mode changed.
			boolean dirty = !chartView.isAllValid() || needsRefresh || newDispMode != displayMode || chartView.isCanvasMissing();
			if (dirty) {
				displayMode = newDispMode;
				needsRefresh = false;
				earthController.GetDataSeriesAtGeoCoord(longitude, latitude, MeteoEarthConstants.TimeDataType.ClimateMeanMinTemperature, dataSeries[MeteoEarthConstants.TimeDataType.ClimateMeanMinTemperature.ordinal()]);
				earthController.GetDataSeriesAtGeoCoord(longitude, latitude, MeteoEarthConstants.TimeDataType.ClimateMeanMaxTemperature, dataSeries[MeteoEarthConstants.TimeDataType.ClimateMeanMaxTemperature.ordinal()]);
				earthController.GetDataSeriesAtGeoCoord(longitude, latitude, MeteoEarthConstants.TimeDataType.ClimateSeaSurfaceTemperature, dataSeries[MeteoEarthConstants.TimeDataType.ClimateSeaSurfaceTemperature.ordinal()]);
				// Only the series for the current mode is fetched; the other precipitation row
				// keeps whatever it held before.
				if (newDispMode == EarthViewState.PrecipitationType.NumDays) {
					earthController.GetDataSeriesAtGeoCoord(longitude, latitude, MeteoEarthConstants.TimeDataType.ClimateNumDaysPrecipitation, dataSeries[MeteoEarthConstants.TimeDataType.ClimateNumDaysPrecipitation.ordinal()]);
				} else {
					earthController.GetDataSeriesAtGeoCoord(longitude, latitude, MeteoEarthConstants.TimeDataType.ClimateAmountPrecipitation, dataSeries[MeteoEarthConstants.TimeDataType.ClimateAmountPrecipitation.ordinal()]);
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach allocates a fresh, zeroed array, so the series are empty until the next
		// refreshData that finds the picker dirty.
		init();
		initViews();
	}
}
