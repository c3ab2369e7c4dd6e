/*
 * Renders the globe on a second display from an EarthViewState that it shares with the code which
 * created it. Each update() call reads the renderer's time range and computes time-step scales. It
 * may recentre on a followed location, resizes the settings to the surface, and pushes every flag
 * and layer into earthCtrl. It then advances the storm and POI layers and shows or hides the
 * progress bar on the main thread. Touch events drive pan and pinch handlers that change the
 * shared settings. onDestroy, which detaching also triggers, clears earthCtrl and parentView.
 */
package com.evveza.meteoearth.utils.tvcontrol.secondscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.LocationPoiLayer;
import com.evveza.meteoearth.utils.gesture.PanGestureHandler;
import com.evveza.meteoearth.utils.gesture.PinchZoomHandler;
import com.evveza.meteoearth.utils.storm.TropicalStormLayer;
import com.evveza.meteoearth.utils.talnelio.AndroidFavoriteStorage;
import com.evveza.meteoearthbase.DeviceCompatibility.PerformanceLevel;
import com.evveza.meteoearthbase.EarthView;
import com.evveza.meteoearthbase.IParentEarthView;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.ClimateLayers;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.Layers;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.R;

import java.lang.ref.WeakReference;
import java.util.Date;

public class RemoteEarthView extends EarthView implements IParentEarthView {

  /**
   * The ordinal of the NumLayers sentinel equals the number of entries before it, so the loops
   * below never pass the sentinel itself to the renderer.
   */
  private final int numLayers = Layers.NumLayers.ordinal();
  private final int numClimateLayers = ClimateLayers.NumClimateLayers.ordinal();
  private final Layers[] layers = Layers.values();
  private final ClimateLayers[] climateLayers = ClimateLayers.values();
  public Date currentDate = new Date();
  public EarthViewState settings;
  private Handler handler;
  /**
   * Both dates start at the epoch and are overwritten in place, and only while the data service is
   * connected.
   */
  private Date startDate = new Date(0);
  private Date endDate = new Date(0);
  /**
   * The three scales hold the last result of computeTimeSteps and stay 0 until the first connected
   * update. timeIndex comes from setSelectedDate.
   */
  private float windScale = 0, waveHeightScale = 0, currentScale = 0, timeIndex = 0;
  private ProgressBar progressBar;

  private TropicalStormLayer tropicalStormMgr = null;

    private LocationPoiLayer mapOverlay = null;

    /**
     * creates a new derived EarthView instance
     *
     * @param context View context
     */
    public RemoteEarthView(Context context, EarthViewState settings) {
        // Passes no attribute set. The Settings singleton then loads favorites through storage
        // bound to the application context.
        super(context, null);
        Settings set = Settings.getInstance();
        set.applyLoad(new AndroidFavoriteStorage(context.getApplicationContext()));
        parentView = new WeakReference<IParentEarthView>(this);
        this.settings = settings;

        tropicalStormMgr = new TropicalStormLayer(context.getApplicationContext());
        mapOverlay = new LocationPoiLayer(context);
        // The handler is bound to the main looper, so the progress bar changes posted from
        // update() run on the UI thread.
        handler = new Handler(context.getMainLooper());
    }

    private void applySettingsToEarthCtrl() {
        // An NPE anywhere in the copy is caught and logged, so a partly applied frame is dropped
        // instead of crashing.
        try {
            if (earthCtrl != null && settings != null) {

                // Sync direction: an Unknown level in the settings adopts the renderer's level,
                // and any other level overrides the renderer.
                if (settings.performanceLevel == PerformanceLevel.Unknown) {
                    settings.performanceLevel = earthCtrl.customPerformanceLevel;
                } else {
                    earthCtrl.customPerformanceLevel = settings.performanceLevel;
                }

                float heightLevel = settings.getHeightLevel(earthCtrl, settings.heightLevel);

                earthCtrl.Is3DEnabled = settings.is3DEnabled();

                earthCtrl.IsLightingEnabled = settings.isLightingActive();

                // POIs are drawn if favorites are on, any POI is visible, or webcams have loaded.
                earthCtrl.IsPOIRenderingEnabled = settings.isFavoritesEnabled || mapOverlay.isPoiVisible() || mapOverlay.hasWebCamsLoaded();
                earthCtrl.StateBorderAlpha = settings.countryBorderAlpha;
                earthCtrl.CityLightsIntensity = settings.cityLightsIntensity;
                earthCtrl.IsHighCloudLayerEnabled = settings.isHighCloudLayerEnabled;
                earthCtrl.IsMediumCloudLayerEnabled = settings.isMediumCloudLayerEnabled;
                earthCtrl.IsLowCloudLayerEnabled = settings.isLowCloudLayerEnabled;
                earthCtrl.IsThunderStormEnabled = settings.isThunderStormEnabled;

                // An active sea surface temperature climate layer forces temperature onto water
                // and off land. For example, land enabled with SST active gives land false and
                // water true.
                earthCtrl.isTemperatureOnLand = settings.isTemperatureOnLandEnabled && !settings.isClimateLayerActive(ClimateLayers.SeaSurfaceTemperature);
                earthCtrl.isTemperatureOnWater = settings.isTemperatureOnWaterEnabled || settings.isClimateLayerActive(ClimateLayers.SeaSurfaceTemperature);
                earthCtrl.isWindSpeedEnabled = settings.isWindSpeedColorationEnabled;
                earthCtrl.isWindTemperatureEnabled = settings.isWindTemperatureColorationEnabled;
                earthCtrl.temperatureViewType = settings.getTemperatureViewType();

                earthCtrl.isClimateDataEnabled = settings.isPrecipitationClimateView();

                earthCtrl.climateDataType = settings.climateDataType;

                earthCtrl.setViewParameters(heightLevel, windScale, waveHeightScale, currentScale, settings.smoothedDeltaTime, // time
                        // steps
                        settings.viewScale, settings.viewOffsetX, settings.viewOffsetY,
                        // translate
                        0.0f, 0.0f); // rotate

                if (layers != null) {
                    for (int i = 0; i < numLayers; i++) {
                        earthCtrl.setLayer(layers[i], settings.isLayerActive(layers[i]));
                    }
                }

                if (climateLayers != null) {
                    for (int i = 0; i < numClimateLayers; i++) {
                        earthCtrl.setClimateLayer(climateLayers[i], settings.isClimateLayerActive(climateLayers[i]));
                    }
                }

            }
        } catch (NullPointerException ex) {
            LogUtil.logError("RemoteEarthView", ex + " in applySettingsToEarthCtrl(): Ups, something went wrong. Cannot finish this work");
        }
    }

  /**
   * The frame of the surface holder; update() reads its width and height.
   */
  public Rect getSurfaceRec() {
    return getHolder().getSurfaceFrame();
  }

    public TropicalStormLayer getTropicalStormMgr() {
        return tropicalStormMgr;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parent must be a RelativeLayout that contains R.id.progress, or the cast or the next
        // call throws.
        progressBar = ((RelativeLayout) getParent()).findViewById(R.id.progress);
        progressBar.setIndeterminate(true);
    }

    /**
     * Afterwards applySettingsToEarthCtrl, setSelectedDate and the progress runnable skip the
     * renderer.
     */
    public void onDestroy() {
        earthCtrl = null;
        parentView = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching releases the renderer and parent references through onDestroy.
        onDestroy();
    }

    @Override
    public boolean onHighFrequencyTouchEvent(MotionEvent event) {
        // New handlers are built for every event, so only the settings carry state between events.
        // Both handlers see each event, and a render is requested either way.
        PinchZoomHandler pinchHandler = new PinchZoomHandler(settings);
        boolean panHandled = new PanGestureHandler(settings).onTouchEvent(event);
        boolean zoomHandled = pinchHandler.onTouchEvent(event);
        requestRender();
        return panHandled || zoomHandled;
    }

  @Override
  public void onPause() {
    super.onPause();
    mapOverlay.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    mapOverlay.onResume();
  }

  public void setSelectedDate(float timeIndex, Date date) {
    this.timeIndex = timeIndex;
    currentDate.setTime(date.getTime());
    if (earthCtrl != null) {
      // The renderer takes seconds, computed by integer division. For example, 1500 ms gives 1.
      earthCtrl.TimeSince1970 = (date.getTime() / 1000);
    }
  }

    public void setTropicalStormMgr(TropicalStormLayer tropicalStormMgr) {
    this.tropicalStormMgr = tropicalStormMgr;
  }

  @Override
  public void update() {
    // Time scales are refreshed only while connected. Otherwise the previous values stay in use.
    if (earthCtrl.isDataServiceConnected()) {
      startDate.setTime(earthCtrl.getStartDate().getTime());
      endDate.setTime(earthCtrl.getEndDate().getTime());
      float oldScale = windScale;
      float[] tmp = settings.computeTimeSteps(startDate, endDate, timeIndex, earthCtrl.getMaxNumTimeIndices(),
              earthCtrl.getMaxNumTimeIndicesWaveHeight(), earthCtrl.getMaxNumTimeIndicesCurrent());
      windScale = tmp[0];
      waveHeightScale = tmp[1];
      currentScale = tmp[2];

      // The int casts compare only whole parts. For example, 2.9 to 3.1 resets the start time, but
      // 3.1 to 3.8 does not.
      if ((int) oldScale != (int) windScale) settings.resetStartTime();
    }

    if (mapOverlay.isFollowingLocation() && !settings.isViewAnimating()) {
        Context context = getContext();
        SharedPreferences mSharedPreferences = context.getSharedPreferences("wallpaper_settings", Context.MODE_MULTI_PROCESS);
        // The current viewScale is the default, so a missing key gives a delta of 0 and no
        // recentre.
        float preferenceWallpaperViewScale = mSharedPreferences.getFloat("wallpaper_scale", settings.viewScale);
        // only relocate when delta is big enough
        if (Math.abs(preferenceWallpaperViewScale - settings.viewScale) > 0.01) {
            mapOverlay.centerOnPoi(settings, preferenceWallpaperViewScale);
        }
    }

      Rect mSurfaceRec = getSurfaceRec();

      // Settings are sized to this frame's surface before applySettingsToEarthCtrl copies them, so
      // the renderer gets current values.
      settings.update(mSurfaceRec.width(), mSurfaceRec.height());
      applySettingsToEarthCtrl();

      // The storm and POI layers update after the renderer has received this frame's settings.
      tropicalStormMgr.update(settings.smoothedDeltaTime, currentDate, earthCtrl);
      mapOverlay.update(settings, null, earthCtrl);

      boolean windLayerVisible = settings.isLayerActive(Layers.Wind);

      boolean cloudLayerVisible = (settings.isLayerActive(Layers.CloudSimulation) && settings.isThunderStormEnabled);

      // reset the start time when neither wind nor thunderstorm clouds are shown
      if (!(windLayerVisible || cloudLayerVisible)) {
        settings.resetStartTime();
      }

      setRenderMode(RENDERMODE_CONTINUOUSLY);

      // only update the progress bar when its visibility does not match the loading state
      if (progressBar != null && earthCtrl != null && (progressBar.getVisibility() == View.VISIBLE) == earthCtrl.IsBackgroundDataComplete) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Both are checked again because onDestroy can clear earthCtrl before the posted
            // runnable runs.
            if (progressBar != null && earthCtrl != null) {
              progressBar.setVisibility(earthCtrl.IsBackgroundDataComplete ? View.GONE : View.VISIBLE);
            }
          }
        });
      }
    }
}
