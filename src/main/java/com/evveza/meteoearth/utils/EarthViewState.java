/*
 * Holds the globe view's mutable state: camera scale and pixel offsets, forecast and climate layer
 * flags, display options and frame timing. A render loop calls update each frame with the surface
 * size. update measures and smooths the frame time, then applyMotion corrects offsets after a
 * resize and advances any bounds animation started by animateToBounds, centerAt or zoomTo through
 * the ViewTransform. It then applies decaying pan velocity, clamps vertical offset and zoom, and
 * mirrors the camera to a second screen. Layer setters enforce exclusion rules and notify
 * registered listeners, while loadSettings and saveRuntimeData share preference keys so the state
 * survives restarts.
 */
package com.evveza.meteoearth.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Toast;

import com.evveza.meteoearth.utils.storm.TropicalStormLayer;
import com.evveza.meteoearth.utils.tvcontrol.secondscreen.RemoteEarthView;
import com.evveza.meteoearthbase.DeviceCompatibility;
import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.ClimateDataType;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.TemperatureViewType;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;
import com.mg.meteoearth.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cloneable backs copyState, which replaces the per-instance animation helpers after the shallow
 * clone.
 */
public class EarthViewState implements Cloneable
{
  /**
   * Surface size in pixels, written at the start of each update; a zero in either makes
   * getViewBounds fall back to a fixed box.
   */
  public int resolutionX;
  public int resolutionY;
  /**
   * Set when storms are switched on before their data has loaded; this class never clears it.
   */
  public boolean isTropicalStormsLoading = false;

  public MainActivity mainActivity;

  /**
   * Surface size seen by the previous update, persisted so the first frame after a restart lets
   * adjustForResize rescale offsets from the old size.
   */
  private int lastResolutionX = 0;
  private int lastResolutionY = 0;

  /**
   * Screen insets in pixels; only 2D mode uses them, to bound vertical panning and the minimum
   * zoom.
   */
  public float topBorderHeight = 0;
  public float bottomBorderHeight = 0;
  public float leftBorderWidth = 0;
  public float rightBorderWidth = 0;

  /**
   * Zoom limits; applyMotion recomputes minScale every frame, and maxScale also sets the smallest
   * intermediate rectangle height, 180 / maxScale degrees, in animateToBounds.
   */
  public float minScale = 1;
  public float maxScale = 256;

  private boolean is3DEnabled = true;
  private boolean isLightingEnabled = true;
  /**
   * Flags indexed by enum ordinal; the NumLayers and NumClimateLayers entries only give the array
   * lengths and lie one past the last valid index.
   */
  private boolean isLayerActive[] = new boolean[MeteoEarthConstants.Layers.NumLayers.ordinal()];
  private boolean isLayerVisible[] = new boolean[MeteoEarthConstants.Layers.NumLayers.ordinal()];
  private boolean isClimateLayerActive[] = new boolean[MeteoEarthConstants.ClimateLayers.NumClimateLayers.ordinal()];

  /**
   * Horizontal pan multiplier set by applyMotion: 1 in 2D, and between 1 and 5 in 3D, growing as
   * the vertical offset moves away from the middle of its range.
   */
  public float latitudeCompensation = 1.0f;

  /**
   * Pan speed in offset units per second at scale 1; applyMotion divides it by viewScale and
   * decays it each frame.
   */
  public float panVelocityX = 0.0f;
  public float panVelocityY = 0.0f;

  /**
   * The point where viewOffsetX - resolutionX / (2 * viewScale) and viewOffsetY + resolutionY / (2
   * * viewScale) meet is the screen center; setViewScale, applyMotion and adjustForResize keep
   * that point fixed when the scale or size changes.
   */
  public float viewScale = 3;
  public float viewOffsetX = 0;
  public float viewOffsetY = 0;

  public float heightLevel = 0;
  public float countryBorderAlpha = 0.5f;
  public boolean isBenchmarkEnabled = false;
  public boolean isFavoritesEnabled = true;

  public boolean combineLayers = true;
  public boolean isSecondScreenOptionEnabled = false;

  public int playbackSpeedIndex = 0;

  public float cityLightsIntensity = 1.0f;
  public DeviceCompatibility.PerformanceLevel performanceLevel = DeviceCompatibility.PerformanceLevel.Unknown;
  public boolean isHighCloudLayerEnabled = true;
  public boolean isMediumCloudLayerEnabled = true;
  public boolean isLowCloudLayerEnabled = true;
  public boolean isThunderStormEnabled = true;
  public boolean isTemperatureOnWaterEnabled = false;
  public boolean isTemperatureOnLandEnabled = true;
  public boolean isWindTemperatureColorationEnabled = false;
  public boolean isWindSpeedColorationEnabled = true;

  /**
   * When true, applyMotion stops pushing camera values to the remote view.
   */
  public boolean isRemoteSyncSuspended = false;

  /**
   * Timing in seconds from System.nanoTime; lastFrameTime starts at 0, so the first measured delta
   * is huge and update caps it at 0.1 s.
   */
  private double lastFrameTime = 0.0;
  public double startTime = 0.0;
  public double elapsedTime = 0.0;
  public float deltaTime = 0.1f;
  public float smoothedDeltaTime = 0.1f;

  /**
   * Set by animateToBounds; cleared by stopViewAnimation, by setViewScale, or when applyMotion
   * sees the animation converge.
   */
  private boolean isViewAnimating = false;
  private TropicalStormLayer stormDataSource;

  private boolean isClimateViewEnabled = false;

  /**
   * temperatureViewType and climateDataType are derived from these selections and the active
   * climate layers, so changes should go through the setters that recompute them.
   */
  private AirTemperatureType airTemperatureType = AirTemperatureType.Min;
  private PrecipitationType precipitationType = PrecipitationType.NumDays;
  private TemperatureViewType temperatureViewType = TemperatureViewType.Forecast;
  public ClimateDataType climateDataType = ClimateDataType.NumDaysPrecipitation;

  /**
   * Notified in registration order by notifyListeners.
   */
  private List<ViewStateListener> viewStateListeners = new ArrayList<>();
  /**
   * Scratch objects reused across calls: animationProgress is filled by ViewTransform.advance, and
   * every getViewBounds call made with visibleBounds overwrites it.
   */
  private FloatRef animationProgress = new FloatRef();
  private RectF visibleBounds = new RectF();
  private ViewTransform viewTransform;

  public EarthViewState(ViewTransform viewTransform, TropicalStormLayer stormDataSource)
  {
    this.viewTransform = viewTransform;
    this.stormDataSource = stormDataSource;

    // Initial layers: only Wind is active, and every layer is visible except WebCams.
    isLayerActive[MeteoEarthConstants.Layers.Wind.ordinal()] = true;
    for (int i = 0, len = isLayerVisible.length; i < len; ++i)
      isLayerVisible[i] = true;

    isLayerVisible[MeteoEarthConstants.Layers.WebCams.ordinal()] = false;
    // elapsedTime in update counts from here until resetStartTime is called.
    startTime = currentTimeSeconds();
  }

  /**
   * Monotonic clock unaffected by wall-clock changes; only differences between readings are
   * meaningful.
   */
  private double currentTimeSeconds()
  {
    return System.nanoTime() * 1e-9;
  }

  /**
   * Called synchronously after layer, visibility, 3D, lighting and climate-view changes; camera
   * moves and loadSettings do not notify.
   */
  public static interface ViewStateListener
  {
    public void onViewStateChanged(EarthViewState viewState);
  }

  /**
   * Maps altitude, a fraction of the span from the lowest to the highest pressure level's height,
   * to a fractional level index by linear interpolation between the two levels that bracket the
   * requested height. A negative altitude or at most one level gives 0, and heights above the last
   * level give numLevels - 1. Example with level heights 0, 1000 and 3000 and altitude 0.5: the
   * requested height 1500 lies between levels 1 and 2, so the result is 1 + 500 / 2000 = 1.25.
   */
  public float getHeightLevel(EarthController c, float altitude)
  {
    final int numLevels = c.getMaxNumHeightLevels();
    if (numLevels <= 1 || altitude < 0)
      return 0;

    float minHeight = heightAtPressureLevel(c, 0);
    float maxHeight = heightAtPressureLevel(c, numLevels - 1);

    // A top level whose height falls between 9000 and 9200 is stretched to 9200, so an altitude
    // near 1 requests a height above that level and returns the last index.
    if (maxHeight > 9000 && maxHeight < 9200)
      maxHeight = 9200;

    float requestedHeight = minHeight + (maxHeight - minHeight) * altitude;
    int currentLevel;

    // The loop stops with currentLevel at the lower bracketing level and maxHeight at the next
    // level's height; because it reassigns maxHeight, the stretched value above only affects
    // requestedHeight.
    for (currentLevel = 0; currentLevel < numLevels - 1; ++currentLevel)
    {
      float nextLevelHeight = heightAtPressureLevel(c, currentLevel + 1);
      maxHeight = nextLevelHeight;
      if (nextLevelHeight < requestedHeight)
        minHeight = nextLevelHeight;
      else
        break;
    }

    // Reached only when every level is below the requested height, since maxHeight then holds the
    // last level's height.
    if (requestedHeight > maxHeight)
      return numLevels - 1;

    return currentLevel + (requestedHeight - minHeight) / (maxHeight - minHeight);
  }

  private float heightAtPressureLevel(EarthController c, int level)
  {
    int pressureForThisLevel = c.getPressureLevel(1, level);
    // A pressure at or below 10 is replaced by 1013 before conversion, so such a level gets the
    // height pressureToAltitude gives for 1013.
    if (pressureForThisLevel <= 10)
      pressureForThisLevel = 1013;
    double altitude = pressureToAltitude(pressureForThisLevel);
    return (float) altitude;
  }

  // Standard atmosphere: pressure in hPa to altitude
  private double pressureToAltitude(double pressure)
  {
    // Non-positive pressure returns a fixed ceiling instead of reaching Math.pow with a zero or
    // negative base.
    if (pressure <= 0)
      return 44330.7607d;

    return (Math.pow(pressure / 1013.25d, 0.1902630958088845d) - 1d) / -2.25577e-05d;
  }

  /**
   * Restores state from preferences using the keys written by saveRuntimeData, with current field
   * values as defaults, so a missing key leaves its field unchanged. With isForFavorite true, the
   * camera position and last surface size are kept, so applying a favorite changes layers and
   * options but not where the view points. It ends by re-deriving the temperature view and climate
   * data types, and it notifies no listeners.
   */
  public void loadSettings(SharedPreferences sp, boolean isForFavorite)
  {
    if (!isForFavorite)
    {
      // Non-finite stored values are rejected so that NaN or infinity cannot reach the bounds and
      // animation math.
      viewScale = finiteOr(sp.getFloat("viewScale", 3), viewScale);
      viewOffsetX = finiteOr(sp.getFloat("viewOffsetX", 0), viewOffsetX);
      viewOffsetY = finiteOr(sp.getFloat("viewOffsetY", 0), viewOffsetY);
    }

    heightLevel = sp.getFloat("heightLevel", heightLevel);
    is3DEnabled = sp.getBoolean("is3DEnabled", is3DEnabled);
    isLightingEnabled = sp.getBoolean("isLightingEnabled", isLightingEnabled);
    countryBorderAlpha = sp.getFloat("countryBorderAlpha", countryBorderAlpha);
    isBenchmarkEnabled = sp.getBoolean("isBenchmarkEnabled", isBenchmarkEnabled);
    isFavoritesEnabled = sp.getBoolean("isFavoritesEnabled", isFavoritesEnabled);
    isSecondScreenOptionEnabled = sp.getBoolean("isSecondScreenOptionEnabled", isSecondScreenOptionEnabled);

    combineLayers = sp.getBoolean("combineLayers", combineLayers);
    playbackSpeedIndex = sp.getInt("playbackSpeedIndex", playbackSpeedIndex);
    cityLightsIntensity = sp.getFloat("cityLightsIntensity", cityLightsIntensity);
    isHighCloudLayerEnabled = sp.getBoolean("isHighCloudLayerEnabled", isHighCloudLayerEnabled);
    isMediumCloudLayerEnabled = sp.getBoolean("isMediumCloudLayerEnabled", isMediumCloudLayerEnabled);
    isLowCloudLayerEnabled = sp.getBoolean("isLowCloudLayerEnabled", isLowCloudLayerEnabled);
    isThunderStormEnabled = sp.getBoolean("isThunderStormEnabled", isThunderStormEnabled);
    isTemperatureOnWaterEnabled = sp.getBoolean("isTemperatureOnWaterEnabled", isTemperatureOnWaterEnabled);
    isTemperatureOnLandEnabled = sp.getBoolean("isTemperatureOnLandEnabled", isTemperatureOnLandEnabled);
    isWindTemperatureColorationEnabled = sp.getBoolean("isWindTemperatureColorationEnabled", isWindTemperatureColorationEnabled);
    isWindSpeedColorationEnabled = sp.getBoolean("isWindSpeedColorationEnabled", isWindSpeedColorationEnabled);

    isClimateViewEnabled = sp.getBoolean("isClimateViewEnabled", isClimateViewEnabled);

    if (!isForFavorite)
    {
      lastResolutionX = sp.getInt("lastResolutionX", lastResolutionX);
      lastResolutionY = sp.getInt("lastResolutionY", lastResolutionY);
    }
    // values()[...] throws for an out-of-range ordinal and the catch keeps the current value; if
    // only the precipitation index is bad, the air temperature type has already been applied.
    // Stored ordinals depend on enum declaration order.
    try
    {
      airTemperatureType = AirTemperatureType.values()[sp.getInt("climateAirTemperatureType", airTemperatureType.ordinal())];
      precipitationType =  PrecipitationType.values()[sp.getInt("climatePrecipitationType", precipitationType.ordinal())];
    }
    catch (Exception ex)
    {
      // Invalid stored values keep the current types
    }

    // Keys carry the array index, which is the enum ordinal, so reordering or inserting enum
    // constants makes stored flags land on other layers.
    for (int i = 0, len = isLayerActive.length; i < len; ++i)
      isLayerActive[i] = sp.getBoolean("isLayerActive_" + i, isLayerActive[i]);

    for (int i = 0, len = isClimateLayerActive.length; i < len; ++i)
      isClimateLayerActive[i] = sp.getBoolean("isClimateLayerActive_" + i, isClimateLayerActive[i]);

    // Runs after the climate flags and types are loaded, because both derived types depend on
    // them.
    updateTemperatureViewType();
    updateClimateDataType();
  }

  /**
   * Returns fallback for NaN or either infinity; for example, finiteOr(NaN, 3) gives 3.
   */
  private float finiteOr(float v, float fallback)
  {
    return Float.isNaN(v) || Float.isInfinite(v) ? fallback : v;
  }

  /**
   * Recomputes the derived temperature view type at once; no listeners are notified.
   */
  public void setAirTemperatureType(AirTemperatureType type)
  {
    airTemperatureType = type;
    updateTemperatureViewType();
  }

  public void setPrecipitationType(PrecipitationType type)
  {
    precipitationType = type;
    updateClimateDataType();
  }

  /**
   * Outside climate view the type is always Forecast. Inside it, SeaSurface wins when that climate
   * layer is on; otherwise Min gives MeanMin, and both Max and MinMax give MeanMax.
   */
  private void updateTemperatureViewType()
  {
    if (isClimateViewEnabled)
    {
      if (isClimateLayerActive(MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature))
        temperatureViewType = TemperatureViewType.SeaSurface;
      else
      {
        if (airTemperatureType == AirTemperatureType.Min)
          temperatureViewType = TemperatureViewType.MeanMin;
        else
          temperatureViewType = TemperatureViewType.MeanMax;
      }
    }
    else
      temperatureViewType = TemperatureViewType.Forecast;
  }

  /**
   * Sunshine takes precedence over precipitation, and the precipitation type then picks between
   * day count and amount. Unlike the temperature type, this ignores whether climate view is on.
   */
  private void updateClimateDataType()
  {
    if (isClimateLayerActive(MeteoEarthConstants.ClimateLayers.MeanSunshine))
    {
      climateDataType = ClimateDataType.NumHoursSunshine;
    }
    else
    {
      if (precipitationType == PrecipitationType.NumDays)
        climateDataType = ClimateDataType.NumDaysPrecipitation;
      else
        climateDataType = ClimateDataType.AmountPrecipitation;
    }
  }

  public void addListener(ViewStateListener listener)
  {
    viewStateListeners.add(listener);
  }

  /**
   * Climate layers are mutually exclusive: activating one clears all the others first, while
   * deactivating clears only that one and leaves the derived types unchanged. Activation also
   * records sea-surface-temperature use with the session manager and sends an analytics event;
   * listeners are notified either way.
   */
  public void setClimateLayerActive(MeteoEarthConstants.ClimateLayers layer, boolean active)
  {
    if (active)
    {
      if (layer == MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature)
        SessionManager.getInstance().registerSeaSurfaceTemperatureUse(MeteoEarthApplication.getAppContext());
      for (int i = 0, len = isClimateLayerActive.length; i < len; ++i)
        isClimateLayerActive[i] = false;
    }

    isClimateLayerActive[layer.ordinal()] = active;

    if (active)
    {
      // Only the derived type that depends on the activated layer is recomputed.
      switch (layer)
      {
        case Precipitation: case MeanSunshine:
          updateClimateDataType();
          break;
        case AirTemperature: case SeaSurfaceTemperature:
          updateTemperatureViewType();
          break;
      }
    }

    if (active)
      AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "activate layer", layer.name());

    notifyListeners();
  }

  /**
   * On activation, rules run in this order: storm data availability, pairwise exclusions when
   * combineLayers is on or clearing every non-storm layer when it is off, then cloud sublayer
   * recovery. The flag is written afterwards, activation is logged, and listeners are notified.
   * Deactivation skips the whole rule block.
   */
  public void setLayerActive(MeteoEarthConstants.Layers layer, boolean active)
  {
    if (active)
    {
      if (layer == MeteoEarthConstants.Layers.TropicalStorms)
      {
        SessionManager.getInstance().setLayerCombinationUsed(MeteoEarthApplication.getAppContext(), true);

        // Storms with no data are refused with a toast once loading has finished; while data is
        // not yet loaded the layer is switched on anyway and isTropicalStormsLoading is set.
        if (!stormDataSource.hasData())
        {
          if (stormDataSource.isLoaded())
          {
            MenuPopup.currentToast.setDuration(Toast.LENGTH_LONG);
            MenuPopup.currentToast.setText(R.string.no_tropical_storms);
            MenuPopup.currentToast.show();
            active = false;
          }
          else {
            isTropicalStormsLoading = true;
            MenuPopup.currentToast.setDuration(Toast.LENGTH_LONG);
            MenuPopup.currentToast.setText("...");
            MenuPopup.currentToast.show();
          }
        }
        // Activating storms while no layer is active also activates Wind.
        if (active && !hasAnyLayerActive())
          isLayerActive[MeteoEarthConstants.Layers.Wind.ordinal()] = true;
      }
      // Pairs that cannot be combined are Wind with OceanCurrent, OceanCurrent with Temperature,
      // and Temperature with NauticalData; the newly activated layer wins.
      if (combineLayers && active)
      {
        switch (layer)
        {
          case Wind:
            isLayerActive[MeteoEarthConstants.Layers.OceanCurrent.ordinal()] = false;
            break;
          case OceanCurrent:
            isLayerActive[MeteoEarthConstants.Layers.Wind.ordinal()] = false;
            isLayerActive[MeteoEarthConstants.Layers.Temperature.ordinal()] = false;
            break;
          case Temperature:
            isLayerActive[MeteoEarthConstants.Layers.NauticalData.ordinal()] = false;
            isLayerActive[MeteoEarthConstants.Layers.OceanCurrent.ordinal()] = false;
            break;
          case NauticalData:
            isLayerActive[MeteoEarthConstants.Layers.Temperature.ordinal()] = false;
            break;
        }
      }

      // Single-layer mode clears every flag except TropicalStorms before the requested layer is
      // set below, so storms can remain on beside the one layer.
      if (!combineLayers)
      {
        for (int i = 0, len = isLayerActive.length; i < len; ++i)
        {
          if (i == MeteoEarthConstants.Layers.TropicalStorms.ordinal())
            continue;
          isLayerActive[i] = false;
        }
      }
      else
      {
        // Records combination use when any layer other than the requested one is already on.
        int ln = layer.ordinal();
        for (int i = 0, len = isLayerActive.length; i < len; ++i)
        {
          if (ln != i && isLayerActive[i])
            SessionManager.getInstance().setLayerCombinationUsed(MeteoEarthApplication.getAppContext(), true);
        }
      }

      // Activating cloud simulation while all three cloud sublayers are off turns all three back
      // on.
      if (layer == MeteoEarthConstants.Layers.CloudSimulation && !isHighCloudLayerEnabled && !isMediumCloudLayerEnabled && !isLowCloudLayerEnabled)
      {
        isHighCloudLayerEnabled = true;
        isMediumCloudLayerEnabled = true;
        isLowCloudLayerEnabled = true;
      }
    }
    isLayerActive[layer.ordinal()] = active;

    if (active)
      AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "activate layer", layer.name());

    notifyListeners();
  }

  private void notifyListeners()
  {
    // Index loop that calls each listener with this instance on the caller's thread.
    for (int i = 0; i < viewStateListeners.size(); ++i)
      viewStateListeners.get(i).onViewStateChanged(this);
  }

  public void centerOnLocation(Location location)
  {
    // A height of 0 makes centerOnCoordinates ask zoomTo for a total scale of 0, which pans
    // without changing the visible size.
    centerOnLocation(location, 0);
  }

  public void centerOnLocation(Location location, float height)
  {
    centerOnCoordinates((float)location.getLongitude(), (float)location.getLatitude(), height);
  }

  public boolean isClimateLayerActive(MeteoEarthConstants.ClimateLayers layer)
  {
    return isClimateLayerActive[layer.ordinal()];
  }

  public boolean isLayerVisible(MeteoEarthConstants.Layers layer)
  {
    return isLayerVisible[layer.ordinal()];
  }

  /**
   * Converts rawTime into fractional step indices for the precipitation, cloud and wind series,
   * returned in that order, and may move firstTimeStep and lastTimeStep in place to the window
   * being played. Each step count must exceed 1 for the step spacing to be finite. The free
   * version with more than one day of data plays a single day. Otherwise, when now lies inside the
   * range, the window runs from now to the end; outside the range, rawTime is returned for all
   * three series.
   */
  public float[] computeTimeSteps(Date firstTimeStep, Date lastTimeStep, float rawTime,
                                  int precipitationSteps, int cloudSteps, int windSteps)
  {
    long currentTimeMillis = System.currentTimeMillis();
    double timeIntervalInSeconds = 0.001 * (lastTimeStep.getTime() - firstTimeStep.getTime());
    double currentTimeInSeconds = 0.001 * (currentTimeMillis - firstTimeStep.getTime());
    double remainingTimeInSeconds = timeIntervalInSeconds - currentTimeInSeconds;

    double timePerPrecipitationCalculation = timeIntervalInSeconds / (precipitationSteps - 1);
    double timePerCloudCalculation = timeIntervalInSeconds / (cloudSteps - 1);
    double timePerWindCalculation = timeIntervalInSeconds / (windSteps -1);

    boolean isFreeVersion = !Settings.getInstance().isPremium();
    float normalizedTimeStepPrecipitation;
    float normalizedTimeStepCloud;
    float normalizedTimeStepWind;

    // Example: a 5-day range with 41 precipitation steps gives 10800 s per step, daysVisible 5 and
    // 8 steps per day, which the free branch raises to 9.
    double secondsPerDay = 86400.0;
    double daysVisible = (timeIntervalInSeconds / secondsPerDay);
    int precipitationStepsPerDay = (int) ((precipitationSteps - 1) / daysVisible);
    int cloudStepsPerDay = (int) ((cloudSteps - 1) / daysVisible);
    int windStepsPerDay = (int) ((windSteps - 1) / daysVisible);

    if (isFreeVersion && timeIntervalInSeconds > secondsPerDay)
    {
      precipitationStepsPerDay += 1;
      cloudStepsPerDay += 1;
      windStepsPerDay += 1;

      // After the first step, the seconds since it plus rawTime of a day are divided by the step
      // spacing. With the example spacing, now 1.5 days in and rawTime 0.5 give (129600 + 43200) /
      // 10800 = 16.
      if (currentTimeInSeconds > 0)
      {
        double normalizedSeconds = currentTimeInSeconds + rawTime * secondsPerDay;

        normalizedTimeStepPrecipitation = (float) (normalizedSeconds / timePerPrecipitationCalculation);
        normalizedTimeStepCloud = (float) (normalizedSeconds / timePerCloudCalculation);
        normalizedTimeStepWind = (float) (normalizedSeconds / timePerWindCalculation);
        firstTimeStep.setTime(currentTimeMillis);
        lastTimeStep.setTime(currentTimeMillis + Math.round(1000 * secondsPerDay));
      }
      else
      {
        // Before the first step, rawTime scales over stepsPerDay - 1 steps: in the example (9 - 1)
        // * 0.5 = 4, and the window is set to 8 steps of 10800 s, one day.
        normalizedTimeStepPrecipitation = (precipitationStepsPerDay - 1) * rawTime;
        normalizedTimeStepCloud = (cloudStepsPerDay - 1) * rawTime;
        normalizedTimeStepWind = (windStepsPerDay - 1) * rawTime;

        lastTimeStep.setTime(firstTimeStep.getTime() + Math.round((precipitationStepsPerDay - 1) * timePerPrecipitationCalculation * 1000));
      }
    }
    else
    {
      // For premium users, or free users with at most one day of data, rawTime 0 maps to the
      // current moment and 1 to the end of the range.
      if (remainingTimeInSeconds > 0 && remainingTimeInSeconds < timeIntervalInSeconds)
      {
        double normalizedSeconds = currentTimeInSeconds + rawTime * remainingTimeInSeconds;

        normalizedTimeStepPrecipitation = (float) (normalizedSeconds / timePerPrecipitationCalculation);
        normalizedTimeStepCloud = (float) (normalizedSeconds / timePerCloudCalculation);
        normalizedTimeStepWind = (float) (normalizedSeconds / timePerWindCalculation);

        firstTimeStep.setTime(currentTimeMillis);
        lastTimeStep.setTime(currentTimeMillis + Math.round(1000 * remainingTimeInSeconds));
      }
      else
      {
        normalizedTimeStepPrecipitation = normalizedTimeStepCloud = normalizedTimeStepWind = rawTime;
      }
    }

    return new float[] { normalizedTimeStepPrecipitation, normalizedTimeStepCloud, normalizedTimeStepWind };
  }

  /**
   * Clamps to [minScale, maxScale] and shifts offsets so the point at the screen center stays put.
   * Example: at 1000 x 800, going from scale 2 to 4 gives scaleFactor (2 - 4) / 8 = -0.25, so
   * viewOffsetX moves by -125 and viewOffsetY by +100. Any running animation is stopped so it does
   * not keep rescaling, and no listeners are notified.
   */
  public void setViewScale(float viewScale)
  {
    float oldViewScale = this.viewScale;
    this.viewScale = viewScale;
    this.viewScale = Math.min(this.viewScale, maxScale);
    this.viewScale = Math.max(this.viewScale, minScale);

    float scaleFactor = (oldViewScale - this.viewScale) / (oldViewScale * this.viewScale);
    float offsetX = resolutionX * 0.5f * scaleFactor;
    float offsetY = resolutionY * -0.5f * scaleFactor;
    this.viewOffsetX += offsetX;
    this.viewOffsetY += offsetY;

    stopViewAnimation();
  }

  public void removeListener(ViewStateListener listener)
  {
    viewStateListeners.remove(listener);
  }

  public void setLayerVisible(MeteoEarthConstants.Layers layer, boolean visible)
  {
    isLayerVisible[layer.ordinal()] = visible;

    notifyListeners();
  }

  public void set3DEnabled(boolean enabled)
  {
    is3DEnabled = enabled;

    notifyListeners();
  }

  public void setLightingEnabled(boolean enabled)
  {
    isLightingEnabled = enabled;

    notifyListeners();
  }

  public boolean isLayerActive(MeteoEarthConstants.Layers layer)
  {
    return isLayerActive[layer.ordinal()];
  }

  /**
   * Captures the current bounds and hands them, the target and an optional intermediate rectangle
   * to viewTransform.reset; applyMotion then advances the transform each frame until the view
   * converges or stopViewAnimation is called.
   */
  public void animateToBounds(RectF newBounds)
  {
    getViewBounds(visibleBounds);

    // When the target is not visible, the animation passes through a zoomed-out view between both areas.
    RectF zoomedOutBounds = null;

    if (!RectF.intersects(visibleBounds, newBounds))
    {
      float oldCenterX = visibleBounds.centerX();
      float oldCenterY = visibleBounds.centerY();
      float newCenterX = newBounds.centerX();
      float newCenterY = newBounds.centerY();
      float dX = newCenterX - oldCenterX;
      float dY = newCenterY - oldCenterY;

      // dX takes the short way round the date line: centers at 170 and -170 give dX -340,
      // corrected to 20.
      if (dX > 180.0f) dX -= 360.0f;
      if (dX < -180) dX += 360;
      float zoomedOutCenterX = oldCenterX + dX * 0.5f;
      float zoomedOutCenterY = oldCenterY + dY * 0.5f;

      float distance = (float) Math.sqrt(dX * dX + dY * dY);
      // Example: a 50 degree move gives factor 1.5, so the intermediate rectangle is three times
      // the current width and height; moves under about 17 degrees clamp to 0.5 and moves over 100
      // to 3.
      float distanceRatio = 0.03f * distance;
      distanceRatio = Math.min(Math.max(distanceRatio, 0.5f), 3.0f);
      float zoomedOutWidth = distanceRatio * (visibleBounds.width() + visibleBounds.width());
      float zoomedOutHeight = distanceRatio * (visibleBounds.height() + visibleBounds.height());

      // Keeps the height between 180 / maxScale and 180 degrees, scaling the width with it to
      // preserve the aspect ratio.
      if (zoomedOutHeight < 180.0f / maxScale)
      {
        float ratio = zoomedOutWidth / zoomedOutHeight;
        zoomedOutHeight = 180.0f / maxScale;
        zoomedOutWidth = ratio * zoomedOutHeight;
      }
      else if (zoomedOutHeight > 180.0f)
      {
        float ratio = zoomedOutWidth / zoomedOutHeight;
        zoomedOutHeight = 180.0f;
        zoomedOutWidth = ratio * zoomedOutHeight;
      }

      zoomedOutBounds = new RectF(zoomedOutCenterX - zoomedOutWidth * 0.5f,
          zoomedOutCenterY - zoomedOutHeight * 0.5f,
          zoomedOutCenterX + zoomedOutWidth * 0.5f,
          zoomedOutCenterY + zoomedOutHeight * 0.5f);
    }

    viewTransform.reset(visibleBounds, newBounds, zoomedOutBounds);
    isViewAnimating = true;
  }

  /**
   * Converts the camera into degrees, with top the smaller latitude value. Example: 1000 x 500 at
   * scale 1 with zero offsets gives aspect 2, width 360, height 180, left -180 and top -90, the
   * whole map. Only left is wrapped into -180..180, so right may exceed 180.
   */
  public void getViewBounds(RectF result)
  {
    // Before the first update the size is unknown, so a fixed 20 by 20 degree box around 0, 0 is
    // returned.
    if (resolutionX == 0 || resolutionY == 0)
    {
      result.left	= -10;
      result.top		= -10;
      result.right	= +10;
      result.bottom	= +10;
    }
    else
    {
      float aspectRatio = (float) resolutionX / resolutionY;
      float scaleX = viewScale * 2, scaleY = viewScale * 2;
      float offsetX = viewOffsetX / resolutionX, offsetY = viewOffsetY / resolutionY;
      float width = 360.0f / scaleX * aspectRatio;
      float height = 360.0f / scaleY;
      float left  = -aspectRatio * offsetX * 180.0f - 180.0f;
      float top   = offsetY * 180.0f - 90.0f;

      if (left  < -180) left  += 360;
      if (left  > +180) left  -= 360;

      result.left = left;
      result.top = top;
      result.right = left + width;
      result.bottom = top + height;
    }
  }

  public void restoreRuntimeData(SharedPreferences sp)
  {
    loadSettings(sp, false);
  }

  /**
   * Writes every persisted field to the editor without committing, so the caller must apply or
   * commit; keys must stay in step with loadSettings.
   */
  public void saveRuntimeData(Editor editor)
  {
    editor.putFloat("viewScale", viewScale);
    editor.putFloat("viewOffsetX", viewOffsetX);
    editor.putFloat("viewOffsetY", viewOffsetY);
    editor.putFloat("heightLevel", heightLevel);
    editor.putBoolean("is3DEnabled", is3DEnabled);
    editor.putBoolean("isLightingEnabled", isLightingEnabled);
    editor.putFloat("countryBorderAlpha", countryBorderAlpha);
    editor.putBoolean("isBenchmarkEnabled", isBenchmarkEnabled);
    editor.putBoolean("isFavoritesEnabled", isFavoritesEnabled);
    editor.putBoolean("combineLayers", combineLayers);
    editor.putBoolean("isSecondScreenOptionEnabled", isSecondScreenOptionEnabled);
    editor.putInt("playbackSpeedIndex", playbackSpeedIndex);
    editor.putFloat("cityLightsIntensity", cityLightsIntensity);
    editor.putBoolean("isHighCloudLayerEnabled", isHighCloudLayerEnabled);
    editor.putBoolean("isMediumCloudLayerEnabled", isMediumCloudLayerEnabled);
    editor.putBoolean("isLowCloudLayerEnabled", isLowCloudLayerEnabled);
    editor.putBoolean("isThunderStormEnabled", isThunderStormEnabled);
    editor.putBoolean("isTemperatureOnWaterEnabled", isTemperatureOnWaterEnabled);
    editor.putBoolean("isTemperatureOnLandEnabled", isTemperatureOnLandEnabled);
    editor.putBoolean("isWindTemperatureColorationEnabled", isWindTemperatureColorationEnabled);
    editor.putBoolean("isWindSpeedColorationEnabled", isWindSpeedColorationEnabled);
    editor.putBoolean("isClimateViewEnabled", isClimateViewEnabled);
    editor.putInt("lastResolutionX", lastResolutionX);
    editor.putInt("lastResolutionY", lastResolutionY);
    editor.putInt("climateAirTemperatureType", airTemperatureType.ordinal());
    editor.putInt("climatePrecipitationType", precipitationType.ordinal());

    for (int i = 0, len = isLayerActive.length; i < len; ++i)
      editor.putBoolean("isLayerActive_" + i, isLayerActive[i]);

    for (int i = 0, len = isClimateLayerActive.length; i < len; ++i)
      editor.putBoolean("isClimateLayerActive_" + i, isClimateLayerActive[i]);
  }

  /**
   * Per-frame entry point. lastResolution is written only after applyMotion, so adjustForResize
   * inside it still sees the previous frame's size.
   */
  public void update(int resX, int resY)
  {
    resolutionX = resX;
    resolutionY = resY;

    double timeInSeconds = currentTimeSeconds();
    deltaTime = (float) (timeInSeconds - lastFrameTime);
    lastFrameTime = timeInSeconds;
    elapsedTime = timeInSeconds - startTime;

    // Caps deltas at 0.1 s and smooths them exponentially with factor 0.1: from 0.1 with a 0.02 s
    // frame, the smoothed value becomes 0.092.
    deltaTime = Math.min(deltaTime, 0.1f);
    smoothedDeltaTime += (deltaTime - smoothedDeltaTime) * 0.1f;

    applyMotion(smoothedDeltaTime);

    lastResolutionX = resolutionX;
    lastResolutionY = resolutionY;
  }

  /**
   * Inclusive test against the bounds from getViewBounds, compared without longitude wrapping.
   */
  public boolean isPointVisible(float longitude, float latitude)
  {
    getViewBounds(visibleBounds);

    return visibleBounds.left <= longitude &&
        visibleBounds.top <= latitude &&
        visibleBounds.right >= longitude &&
        visibleBounds.bottom >= latitude;
  }

  /**
   * The steps run in a fixed order: resize correction, latitude compensation, one animation step,
   * pan and deceleration, vertical and zoom clamping, horizontal wrapping, then remote mirroring.
   * The clamps come after the animation and pan so they correct this frame's movement.
   */
  private void applyMotion(float seconds)
  {
    adjustForResize();

    float minViewOffsetY;
    float maxViewOffsetY;

    // In 3D the screen center may move vertically from 0 to resolutionY; in 2D the limits also
    // depend on the border heights.
    if (is3DEnabled())
    {
      minViewOffsetY = -resolutionY / viewScale * 0.5f;
      maxViewOffsetY = resolutionY - resolutionY / viewScale * 0.5f;
    }
    else
    {
      minViewOffsetY = -bottomBorderHeight / viewScale;
      maxViewOffsetY = resolutionY - (resolutionY - topBorderHeight) / viewScale;
    }

    if (is3DEnabled())
    {
      // scaleAngle maps the offset range to -π/2..π/2, and compensation is 1 / |cos| with cos
      // floored at 0.2, so it runs from 1 at the middle to 5 at the limits.
      float scaleAngle = (float) Math.PI * ((viewOffsetY - minViewOffsetY) / (maxViewOffsetY - minViewOffsetY) - 0.5f);
      latitudeCompensation = 1.0f / Math.max(Math.abs((float) Math.cos(scaleAngle)), 0.2f);
    }
    else
    {
      latitudeCompensation = 1.0f;
    }

    if (isViewAnimating)
    {
      // Move to target bounds and compute scaling factor
      RectF targetBounds = viewTransform.advance(seconds, animationProgress);
      getViewBounds(visibleBounds);

      // Squaring and taking the root gives the absolute height ratio; a ratio above 1 means the
      // view is larger than the target, so the scale grows.
      float targetSize = targetBounds.height() * targetBounds.height();
      float visibleSize = visibleBounds.height() * visibleBounds.height();
      float scaling = (float) Math.sqrt(visibleSize / targetSize);

      PointF targetCenter = new PointF(targetBounds.centerX(), targetBounds.centerY());
      PointF visibleCenter = new PointF(visibleBounds.centerX(), visibleBounds.centerY());

      float oldScale = viewScale;
      viewScale *= scaling;

      // When the scale hits a limit, the center step and the convergence test are skipped for that
      // frame.
      if (viewScale > maxScale)
      {
        viewScale = maxScale;
      }
      else if (viewScale < minScale)
      {
        viewScale = minScale;
      }
      else
      {
        float deltaX = targetCenter.x - visibleCenter.x;
        float deltaY = targetCenter.y - visibleCenter.y;

        // The longitude difference is wrapped the short way round; X is subtracted and Y added to
        // match the signs getViewBounds uses for each axis.
        if (deltaX > 180) deltaX -= 360;
        if (deltaX < -180) deltaX += 360;

        viewOffsetX -= deltaX;
        viewOffsetY += deltaY;

        // Keep the screen center fixed while scaling
        float scaleFactor = (oldScale - viewScale) / (oldScale * viewScale);
        viewOffsetX += resolutionX * 0.5f * scaleFactor;
        viewOffsetY -= resolutionY * 0.5f * scaleFactor;

        // Finishes once the transform reports over 99% progress, the scale ratio is within 1% and
        // the center is within 0.01 degrees.
        if (animationProgress.getValue() > 0.99f && scaling > 0.99f && scaling < 1.01 &&
            deltaX * deltaX + deltaY * deltaY < 0.0001f)
        {
          isViewAnimating = false;
        }
      }
    }

    // Apply movement
    viewOffsetX += panVelocityX * seconds / viewScale * latitudeCompensation;
    viewOffsetY += panVelocityY * seconds / viewScale;

    // Decelerate pan
    float deceleration = (float) Math.pow(0.9f, 30 * seconds);
    panVelocityX *= deceleration;
    panVelocityY *= deceleration;

    // Prevent the view from panning out of range
    if (viewOffsetY < minViewOffsetY)
    {
      viewOffsetY += (minViewOffsetY - viewOffsetY) * Math.min(1, seconds * 10);

      if (isViewAnimating)
        viewOffsetY = minViewOffsetY;
    }

    if (viewOffsetY > maxViewOffsetY)
    {
      viewOffsetY += (maxViewOffsetY - viewOffsetY) * Math.min(1, seconds * 10);

      if (isViewAnimating)
        viewOffsetY = maxViewOffsetY;
    }

    // Prevent overly excessive zoom out
    minScale = is3DEnabled() ? 0.2f : (resolutionY - topBorderHeight - bottomBorderHeight) / resolutionY;

    // Eases the scale toward minScale at the same rate, shifting viewOffsetX with the
    // center-preserving factor; Y is not corrected here.
    if (viewScale < minScale)
    {
      float targetScale = viewScale + (minScale - viewScale) * Math.min(1, seconds * 10);
      float correctionFactor = (viewScale - targetScale) / (viewScale * targetScale);
      viewOffsetX += correctionFactor * (resolutionX * 0.5f);
      viewScale = targetScale;
    }

    // Wrap the horizontal offset into range
    final float maxOffsetX = 2 * resolutionY;

    while (viewOffsetX < -maxOffsetX)
      viewOffsetX += maxOffsetX;

    while (viewOffsetX > maxOffsetX)
      viewOffsetX -= maxOffsetX;

    // Mirror the view onto the second screen
    if (!isRemoteSyncSuspended && MainActivity.isSecondScreenActive())
    {
      RemoteEarthView v = MainActivity.getRemoteEarthView();
      if (v == null || v.settings.isViewAnimating)
        return;

      Rect surfaceRect = MainActivity.getRemoteEarthView().getSurfaceRec();
      float ratio = (float)surfaceRect.height() / (float)resolutionY;
      float offsetX = (viewOffsetX - (0.5f * resolutionX / viewScale)) * ratio;
      float offsetY = (viewOffsetY + (0.5f * resolutionY / viewScale)) * ratio;

      v.settings.viewOffsetX = offsetX + (0.5f * surfaceRect.width() / viewScale);
      v.settings.viewOffsetY = offsetY - (0.5f * surfaceRect.height() / viewScale);
      v.settings.viewScale = viewScale;
    }
  }

  /**
   * Zooms in by two around the point: the new half-width is a quarter of the current width, so a
   * 40 degree wide view animates to 20 degrees centered on the point.
   */
  public void centerAt(float longitude, float latitude)
  {
    getViewBounds(visibleBounds);

    float currentWidth = visibleBounds.width();
    float currentHeight = visibleBounds.height();
    float newHalfWidth = 0.5f * (currentWidth * 0.5f);
    float newHalfHeight = 0.5f * (currentHeight * 0.5f);

    RectF newBounds = new RectF(longitude - newHalfWidth,
        latitude - newHalfHeight,
        longitude + newHalfWidth,
        latitude + newHalfHeight);

    animateToBounds(newBounds);
  }

  /**
   * Excludes TropicalStorms, which only hasActiveDataLayersAndStorms includes; layers listed in
   * neither method count in neither.
   */
  public boolean hasActiveDataLayers()
  {
    return (isLayerActive(MeteoEarthConstants.Layers.Precipitation)
        || isLayerActive(MeteoEarthConstants.Layers.CloudSimulation)
        || isLayerActive(MeteoEarthConstants.Layers.Temperature)
        || isLayerActive(MeteoEarthConstants.Layers.Wind)
        || isLayerActive(MeteoEarthConstants.Layers.Isobares)
        || isLayerActive(MeteoEarthConstants.Layers.OceanCurrent)
        || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.AirTemperature)
        || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.MeanSunshine)
        || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.Precipitation)
        || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature));
  }

  public boolean hasActiveDataLayersAndStorms()
  {
    return (isLayerActive(MeteoEarthConstants.Layers.Precipitation)
        || isLayerActive(MeteoEarthConstants.Layers.CloudSimulation)
        || isLayerActive(MeteoEarthConstants.Layers.Temperature)
        || isLayerActive(MeteoEarthConstants.Layers.Wind)
        || isLayerActive(MeteoEarthConstants.Layers.Isobares)
        || isLayerActive(MeteoEarthConstants.Layers.TropicalStorms)
        || isLayerActive(MeteoEarthConstants.Layers.OceanCurrent)
        || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.AirTemperature)
        || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.MeanSunshine)
        || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.Precipitation)
        || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature));
  }

  public void stopViewAnimation()
  {
    isViewAnimating = false;
  }

  public boolean isViewAnimating()
  {
    return isViewAnimating;
  }

  /**
   * Object.clone copies fields shallowly. The view transform and storm source are replaced by
   * their own copies, and the scratch progress and bounds get fresh instances, so animating the
   * copy leaves this instance's helpers alone.
   */
  public EarthViewState copyState() throws CloneNotSupportedException
  {
    EarthViewState state = (EarthViewState) clone();
    state.viewTransform = viewTransform.copy();
    state.stormDataSource = stormDataSource.copy();
    state.animationProgress = new FloatRef();
    state.visibleBounds = new RectF();
    return state;
  }

  public boolean is3DEnabled()
  {
    return is3DEnabled;
  }

  /**
   * Lighting is off in climate view whatever the stored flag says; the flag is kept for when
   * forecast view returns.
   */
  public boolean isLightingActive()
  {
    return isLightingEnabled && !isClimateViewEnabled;
  }

  public boolean isClimateView()
  {
    return isClimateViewEnabled;
  }

  public TemperatureViewType getTemperatureViewType()
  {
    return temperatureViewType;
  }

  /**
   * Sunshine counts here too, matching updateClimateDataType, where sunshine and precipitation
   * share the climateDataType field.
   */
  public boolean isPrecipitationClimateView()
  {
    return isClimateView() &&
           (isClimateLayerActive(MeteoEarthConstants.ClimateLayers.MeanSunshine) ||
             isClimateLayerActive(MeteoEarthConstants.ClimateLayers.Precipitation));
  }

  /**
   * Checks forecast layers only; climate layers are ignored.
   */
  public boolean hasAnyLayerActive()
  {
    boolean hasActiveLayer = false;

    for (int i = 0; i < MeteoEarthConstants.Layers.NumLayers.ordinal(); ++i)
    {
      if (isLayerActive[i])
      {
        hasActiveLayer = true;
        break;
      }
    }

    return hasActiveLayer;
  }

  /**
   * Stored by ordinal, so declaration order matters; updateTemperatureViewType distinguishes only
   * Min.
   */
  public enum AirTemperatureType
  {
    Min,
    Max,
    MinMax
  }

  /**
   * Stored by ordinal; NumDays maps to the day-count data type, Amount to the precipitation
   * amount.
   */
  public enum PrecipitationType
  {
    NumDays,
    Amount
  }

  public AirTemperatureType getAirTemperatureType() { return airTemperatureType; }
  public PrecipitationType getPrecipitationType() { return precipitationType; }

  /**
   * Switching mode clears every forecast and climate layer, shows a toast naming the new mode and
   * recomputes the temperature view type; calling it with the current mode does nothing.
   * climateDataType is not recomputed here.
   */
  public void setClimateView(boolean enabled)
  {
    if (isClimateViewEnabled == enabled)
      return;

    for (int i = 0; i < MeteoEarthConstants.Layers.NumLayers.ordinal(); ++i)
      isLayerActive[i] = false;

    for (int i = 0; i < MeteoEarthConstants.ClimateLayers.NumClimateLayers.ordinal(); ++i)
      isClimateLayerActive[i] = false;

    int titleResource = enabled ? R.string.ClimateView : R.string.ForecastView;
    MenuPopup.currentToast.setDuration(Toast.LENGTH_SHORT);
    MenuPopup.currentToast.setText(titleResource);
    MenuPopup.currentToast.show();

    isClimateViewEnabled = enabled;
    updateTemperatureViewType();
    notifyListeners();
  }

  public void centerOnCoordinates(final float longitude, final float latitude, final float scale)
  {
    // scale is a fraction of maxScale: 0.5 with maxScale 256 asks for total scale 128, a height of
    // 180 / 128, about 1.4 degrees.
    float totalScale = maxScale * scale;
    zoomTo(longitude, latitude, totalScale);
  }

  /**
   * Builds a rectangle centered on the point with height 180 / totalScale and the current aspect
   * ratio, then animates to it; a total scale of 0 or less keeps the current size and only pans.
   * Example: totalScale 4 gives a 45 degree tall rectangle, so latitude 10 spans -12.5 to 32.5.
   */
  public void zoomTo(final float longitude, final float latitude, final float totalScale)
  {
    RectF vr = new RectF();
    getViewBounds(vr);

    float aspectRatio = vr.width() / vr.height();
    float height = totalScale > 0 ? 180.0f / totalScale : vr.height();
    float width = totalScale > 0 ? aspectRatio * height : vr.width();

    height *= 0.5f;
    width *= 0.5f;

    RectF r = new RectF(longitude - width,
        latitude - height,
        longitude + width,
        latitude + height);

    animateToBounds(r);
  }

  // Keeps the view centered when the surface size changes
  void adjustForResize()
  {
    if (lastResolutionX == resolutionX && lastResolutionY == resolutionY)
      return;

    // Skipped when no previous size is known, as on the very first frame.
    if (lastResolutionX == 0 || lastResolutionY == 0)
      return;

    float viewHeight = resolutionY;
    float oldViewHeight = lastResolutionY;
    float factor = viewHeight / oldViewHeight;

    // Moves the offsets to the old screen center, scales them by the height ratio, then moves back
    // by the new half size. Example at scale 1, going from 1000 x 800 to 2000 x 1600 with offset X
    // 0: 0 - 500 = -500, times 2 = -1000, plus 1000 = 0.
    viewOffsetX -= lastResolutionX * 0.5f / viewScale;
    viewOffsetY += lastResolutionY * 0.5f / viewScale;

    viewOffsetX *= factor;
    viewOffsetY *= factor;

    viewOffsetX += resolutionX * 0.5f / viewScale;
    viewOffsetY -= resolutionY * 0.5f / viewScale;
  }

  public void resetStartTime()
  {
    // elapsedTime restarts from zero at the next update.
    startTime = currentTimeSeconds();
  }
}
