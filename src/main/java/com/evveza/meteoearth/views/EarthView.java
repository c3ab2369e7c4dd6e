/*
 * Embeds the native globe view and acts as its IParentEarthView parent, joining gesture input,
 * saved settings and child widgets to the EarthController. On each update() callback it reads the
 * data service's date range, advances the shared EarthViewState, copies that state into the
 * controller through applyEarthSettings, steps storms, gestures, pickers and overlays, then posts
 * refreshUi to a main-looper Handler that syncs the widgets. Touches reach the GestureDetector
 * first; events it does not consume go to the pan and pinch handlers, which change the same
 * settings. The webcam manager reports changes back through onWebcamsChanged.
 */
package com.evveza.meteoearth.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.LocationPoiLayer;
import com.evveza.meteoearth.utils.MenuPopup;
import com.evveza.meteoearth.utils.ViewTransform;
import com.evveza.meteoearth.utils.WebcamManager;
import com.evveza.meteoearth.utils.WebcamManager.LoadState;
import com.evveza.meteoearth.utils.gesture.PanGestureHandler;
import com.evveza.meteoearth.utils.gesture.PinchZoomHandler;
import com.evveza.meteoearth.utils.storm.TropicalStormLayer;
import com.evveza.meteoearth.views.favoriteview.FavoriteView;
import com.evveza.meteoearth.views.maxipicker.MaxiPicker;
import com.evveza.meteoearth.views.maxipicker.MaxiPickerWebcam;
import com.evveza.meteoearth.views.storm.StormListView;
import com.evveza.meteoearthbase.DeviceCompatibility.PerformanceLevel;
import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.EarthView.ScreenshotHandler;
import com.evveza.meteoearthbase.IParentEarthView;
import com.evveza.meteoearthbase.POI;
import com.evveza.meteoearthbase.utils.Display;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.IntRef;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.ClimateLayers;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.Layers;
import com.mg.framework.talnelio.model.FavoriteList;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;
import com.mg.meteoearth.SessionManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * The public widget fields are never assigned in this class, but refreshUi, restoreRuntimeData and
 * saveRuntimeData dereference them, so whoever builds the layout must set them before the first
 * frame or restore.
 */
public class EarthView extends RelativeLayout implements WebcamManager.WebcamListener, IParentEarthView {
	/**
	 * refreshUi calls this with true when weather data becomes incomplete, and with false once the
	 * data has stayed complete for the length of the retry countdown.
	 */
	public interface VisibilityListener {
		public void onVisibilityChanged(boolean bVisible);
	}
	
	/**
	 * Fired from updateTimeRange only when the start or end date differs from the range last
	 * reported.
	 */
	public interface DatesListener {
		public void onDatesChanged(Date startDate, Date endDate);
	}
	
	/**
	 * Called at the end of every update() with the smoothed frame time in seconds.
	 */
	public interface EarthViewListener {
		public void onFrame(float secSinceLastFrame);
	}
	
	/**
	 * Returning true from any callback here makes onHighFrequencyTouchEvent skip the pan and pinch
	 * handlers for that event and damp the pan momentum instead.
	 */
	private class TapListener extends SimpleOnGestureListener {
	    @Override
		public boolean onDoubleTap(MotionEvent e) {
	    	boolean bApplied = false;
            FloatRef lon = new FloatRef();
            FloatRef lat = new FloatRef();

            // When the point is off the globe the conversion fails, the double tap is not
            // consumed, and the event falls through to the pan and pinch handlers.
            if (earthCtrl.ScreenToGeoCoords(e.getX(), e.getY(), lon, lat)) {
                settings.centerAt(lon.getValue(), lat.getValue());
                bApplied = true;
            }
	    	
	    	return bApplied;
	    }
	    
	    @Override
		public boolean onDown(MotionEvent e) {
	    	return super.onDown(e);
	    }
	    
	    @Override
		public void onLongPress(MotionEvent e) {
	    	FloatRef lon = new FloatRef();
	    	FloatRef lat = new FloatRef();
	    	
	        // Pinning needs both a current picker and a point on the globe. Clearing
	        // webCamSelected makes the next refreshUi switch back to the default or climate
	        // picker.
	        if (activePicker != null &&
	            earthCtrl.ScreenToGeoCoords(e.getX(), e.getY(), lon, lat)) {
	            webCamSelected = false;
	    		activePicker.pinToCoordinates(settings, earthCtrl, lon.getValue(), lat.getValue());
	        }

	        // The event is logged even when nothing was pinned.
	        AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(), "main view", "long press world");

	        super.onLongPress(e);
	    }
	    
	    @Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    	boolean onScroll = false;

	        return onScroll;
	    }

	    /**
	     * Hitting a favourite's name label pins the picker to that stored location and consumes
	     * the tap. Hitting a webcam fills the webcam picker. Any other tap while a picker is shown
	     * removes it, and the tap is never consumed.
	     */
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
            // has picker?
            boolean hasPickerActive = activePicker != null;
            // poi hit ?
            POI hit = earthCtrl.testPOIHit(e.getX(), e.getY());

            if (hit != null) {
                if (hasPickerActive && hit.type == POI.Type.Name) {
                    FavoriteList favList = Settings.getInstance().getFavorites();
                    Location hitLocation = null;
                    // Favourites are matched by id with a linear scan. When no favourite matches,
                    // the picker is left in place rather than removed.
                    for (int i = 0, size = favList.size(); i < size; ++i) {
                        Location loc = favList.getLocationAt(i);
                        if (loc.getId() == hit.id) {
                            hitLocation = loc;
                            break;
                        }
                    }
                    if (hitLocation != null) {
                        activePicker.pinToLocation(settings, earthCtrl, hitLocation);
                        webCamSelected = false;
                        return true;
                    }
                    hasPickerActive = false;
                } else if (hit.type == POI.Type.WebCam) {
                    // This cast requires webcamPicker to be a MaxiPickerWebcam.
                    MaxiPickerWebcam webCamPicker = (MaxiPickerWebcam) webcamPicker;
                    webCamPicker.setWebCamData(hit.id, webcamManager);
                    // The currently active picker is pinned here. Setting webCamSelected makes the
                    // next refreshUi make webcamPicker active, and pinFromPicker then moves this
                    // pin over to it.
                    activePicker.pinToCoordinates(settings, earthCtrl, hit.longitude, hit.latitude);
                    webCamSelected = true;
                    hasPickerActive = false;
                }
            }

            if (hasPickerActive) {
                	activePicker.remove();
            }

            return super.onSingleTapUp(e);
	    }
	}
	
	/**
	 * The NumLayers and NumClimateLayers entries act as counts, so the loops below cover every
	 * entry before them and skip the sentinel itself.
	 */
	private static final int layerCount = Layers.NumLayers.ordinal();
	private static final int climateLayerCount = ClimateLayers.NumClimateLayers.ordinal();
	private static final Layers[] layers = Layers.values();
	private static final ClimateLayers[] climateLayers = ClimateLayers.values();
	
	// Child views
	private com.evveza.meteoearthbase.EarthView baseView;
	public TextView fpsLabel;
	public TextView trafficLabel;
	public TextView webCamLabel;
	public ImageButton connectionIssueButton;
	public ImageButton toolButton;
	public ZoomControls zoomControls;
    public LinearLayout controlsLayout;
	public Picker picker;
	/**
	 * refreshUi reselects this on each run from altPicker, webcamPicker or defaultPicker, so
	 * assigning it anywhere else lasts only until the next refresh.
	 */
	public MaxiPicker activePicker;
	public MaxiPicker defaultPicker;
	public MaxiPicker webcamPicker;
	public MaxiPicker altPicker;
	public FavoriteView favoriteView;
    public StormListView stormListView;
	
	public PinchZoomHandler scaleHandler;
	public PanGestureHandler panHandler;
	private GestureDetector gestureDetector;
	
	private Handler handler;
	private Runnable updateTask;
	private Runnable highZoomTask;
	private LocationPoiLayer overlayManager;
	private WebcamManager webcamManager;

	private EarthController earthCtrl;
	private DatesListener datesListener;
	/**
	 * Records which side of SessionManager.DEFAULT_SCALE the zoom was on, so highZoomTask is
	 * posted once per upward crossing instead of on every frame.
	 */
	private boolean zoomedIn = false;
	/**
	 * Counts refreshUi runs after the weather data becomes complete. It drops below zero while the
	 * data stays complete.
	 */
	private int retryCountdown = 0;
	
	private ArrayList<VisibilityListener> visibilityListeners
		= new ArrayList<VisibilityListener>();
	private ArrayList<EarthViewListener> frameListeners
		= new ArrayList<EarthViewListener>();
	
	/**
	 * Zero means the unit has not been read yet, so the first refresh records the preference
	 * without refreshing the favourites.
	 */
	private int temperatureUnit = 0;
	
	public EarthViewState settings;
	public Date currentDate = new Date();
	/**
	 * Set through setSelectedDate; the three indices after it are derived from it in
	 * updateTimeRange and passed to the renderer.
	 */
	private float timeIndex = 0;
	private float temperatureIndex = 0;
	private float waveHeightIndex = 0;
	private float currentIndex = 0;
	private TropicalStormLayer tropicalStormManager = null;
	
	/**
	 * Chooses the webcam picker. refreshUi clears it in climate view or when the webcam layer is
	 * off.
	 */
	private boolean webCamSelected = false;
	private boolean hadConnectionIssues = false;
	/**
	 * Cleared on detach so that refreshUi tasks that are already posted do nothing.
	 */
	private boolean isAttached = true;
	private long lastFpsUpdate = 0;
	/**
	 * Reused on every frame through setTime and then passed to updateTimeRange.
	 */
	private Date startDate = new Date(0);
	private Date endDate = new Date(0);
	/**
	 * A value of -1 cannot match any byte count, so the traffic label is rewritten on the next
	 * refresh.
	 */
	private long lastTraffic = -1;
	/**
	 * Starting at the epoch means the first real range always differs from these values and gets
	 * reported.
	 */
	Date lastStartDate = new Date(0);
	Date lastEndDate = new Date(0);
	
	/**
	 * Each constructor runs init, which builds the state and, outside the layout editor, the
	 * native view.
	 */
	public EarthView(Context context) {
		super(context);
		init();
	}
	
	public EarthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EarthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Applies all view-relevant settings to the native renderer.
	 */
	private void applyEarthSettings() {
		// Split screen is only considered once the settings have a main activity.
		boolean isSplitScreen = settings.mainActivity != null
				&& MainActivity.isSplitViewActive();
		// The performance level is synced both ways: an Unknown setting takes the controller's
		// value, and any other setting overrides it.
		if (settings.performanceLevel == PerformanceLevel.Unknown) {
			settings.performanceLevel = earthCtrl.customPerformanceLevel;
		} else {
			earthCtrl.customPerformanceLevel = settings.performanceLevel;
		}
		
		// Stays 0 in split screen, so the native view gets no height level there.
		float heightLevel = 0;
		earthCtrl.Is3DEnabled = settings.is3DEnabled();
		if (!isSplitScreen) {
			heightLevel = settings.getHeightLevel(earthCtrl, settings.heightLevel);
			earthCtrl.IsLightingEnabled = settings.isLightingActive();
			// POIs are drawn if favourites, location POIs or loaded webcams need them.
			earthCtrl.IsPOIRenderingEnabled = settings.isFavoritesEnabled || overlayManager.isPoiVisible() || overlayManager.hasWebCamsLoaded();
			earthCtrl.StateBorderAlpha = settings.countryBorderAlpha;
			earthCtrl.CityLightsIntensity = settings.cityLightsIntensity;
			earthCtrl.IsHighCloudLayerEnabled = settings.isHighCloudLayerEnabled;
			earthCtrl.IsMediumCloudLayerEnabled = settings.isMediumCloudLayerEnabled;
			earthCtrl.IsLowCloudLayerEnabled = settings.isLowCloudLayerEnabled;
			
			earthCtrl.IsThunderStormEnabled = settings.isThunderStormEnabled;
			// The sea-surface temperature climate layer takes temperature off land and forces it
			// onto water.
			earthCtrl.isTemperatureOnLand = settings.isTemperatureOnLandEnabled && !settings.isClimateLayerActive(ClimateLayers.SeaSurfaceTemperature);
			earthCtrl.isTemperatureOnWater = settings.isTemperatureOnWaterEnabled || settings.isClimateLayerActive(ClimateLayers.SeaSurfaceTemperature);
			earthCtrl.isWindSpeedEnabled = settings.isWindSpeedColorationEnabled;
			earthCtrl.isWindTemperatureEnabled = settings.isWindTemperatureColorationEnabled;
			earthCtrl.temperatureViewType = settings.getTemperatureViewType();
			
			earthCtrl.isClimateDataEnabled = settings.isPrecipitationClimateView();
			earthCtrl.climateDataType = settings.climateDataType;
			
			earthCtrl.renderStateBordersOnly = false;
		} else if(earthCtrl.IsBackgroundDataComplete && earthCtrl.IsWeatherDataComplete) {
			// Always render state borders if nothing else.
			earthCtrl.renderStateBordersOnly = true;
			earthCtrl.IsThunderStormEnabled = settings.isThunderStormEnabled;
		}
		earthCtrl.setViewParameters(heightLevel, temperatureIndex,  waveHeightIndex, currentIndex, settings.smoothedDeltaTime, settings.viewScale, settings.viewOffsetX, settings.viewOffsetY, settings.topBorderHeight, settings.bottomBorderHeight);
		
		// In split screen the per-layer flags are left as they were.
		if (!isSplitScreen) {
			// Layers color coding
			for (int i=0; i<layerCount; ++i)
				earthCtrl.setLayer(layers[i], settings.isLayerActive(layers[i]));
			
			// Climate layers
			for (int i=0; i<climateLayerCount; ++i)
				earthCtrl.setClimateLayer(climateLayers[i], settings.isClimateLayerActive(climateLayers[i]));
		}
	}
	
	private void refreshUi() {
		// This runs on the main looper from updateTask. The widget fields must be assigned by this
		// point.
		if (!isAttached)
			return;
		
		// A failed webcam connection turns the layer off and hides its switch. A connected manager
		// shows the switch and refreshes the webcams for the current view.
		if (webcamManager.getLoadState() == LoadState.Failed) {
			if (settings.isLayerActive(Layers.WebCams))
				settings.setLayerActive(Layers.WebCams, false);
			
			if (settings.isLayerVisible(Layers.WebCams))
				settings.setLayerVisible(Layers.WebCams, false);
		} else if (webcamManager.getLoadState() == LoadState.Connected) {
			if (!settings.isLayerVisible(Layers.WebCams))
				settings.setLayerVisible(Layers.WebCams, true);

			if (settings.isLayerActive(Layers.WebCams))
				webcamManager.updateView(settings);
		}

		// Asks the overlay to reload whenever its webcam state disagrees with the layer setting,
		// in either direction.
		if (overlayManager.hasWebCamsLoaded() != settings.isLayerActive(Layers.WebCams)) {
			overlayManager.requestWebCamRefresh();
		}
		
		if (webCamLabel != null) {
			webCamLabel.setTranslationX(0);
			webCamLabel.setTranslationY(settings.topBorderHeight);
			webCamLabel.setVisibility(settings.isLayerActive(Layers.WebCams) ? VISIBLE : GONE);
		}
		
		// Once storms finish loading, the layer is switched off and on again so it is activated
		// again with the loaded data.
		if (settings.isTropicalStormsLoading && tropicalStormManager.isLoaded()) {
			settings.isTropicalStormsLoading = false;
			settings.setLayerActive(Layers.TropicalStorms, false);
			settings.setLayerActive(Layers.TropicalStorms, true);
		}
		
		// The &= can only clear the flag; it is set only by a webcam tap.
		webCamSelected &= !settings.isClimateView() && settings.isLayerActive(Layers.WebCams);
		
		MaxiPicker oldActive = activePicker;
		activePicker = settings.isClimateView() ? altPicker : (webCamSelected ? webcamPicker : defaultPicker);
		// A pin on the picker being replaced carries over to the new one, so switching into or out
		// of climate view keeps the pinned spot.
		if (activePicker != oldActive && oldActive != null && oldActive.isPinned()) {
			activePicker.pinFromPicker(settings, earthCtrl, oldActive);
		}

		long curTime = System.currentTimeMillis();
		// The benchmark labels are refreshed at most every 500 ms.
		if (curTime - lastFpsUpdate >= 500) {
			lastFpsUpdate = curTime;
			if (settings.isBenchmarkEnabled) {
				Resources res = getContext().getResources();
				String text = formatFps(res, getContext());
				fpsLabel.setText(text);
				long traffic = earthCtrl.getTrafficInBytes() + webcamManager.getBytesDownloaded();
				if (lastTraffic != traffic) {
					lastTraffic = traffic;
					text = formatTraffic(res, getContext());
					trafficLabel.setText(text);
				}
				// On first display, each label's width is fixed from sample text (60 fps and an
				// 850 MB traffic size) so the labels do not resize as the numbers change.
				if (fpsLabel.getVisibility() != VISIBLE) {
					text = res.getString(R.string.fps, 60);
					fpsLabel.setWidth((int) Math.ceil(fpsLabel.getPaint().measureText(text)));
					text = res.getString(R.string.traffic, Formatter.formatShortFileSize(getContext(), 850*1024*1024));
					trafficLabel.setWidth((int) Math.ceil(trafficLabel.getPaint().measureText(text)));
					fpsLabel.setVisibility(VISIBLE);
					trafficLabel.setVisibility(VISIBLE);
				}
			} else {
				fpsLabel.setVisibility(GONE);
				trafficLabel.setVisibility(GONE);
			}
		}

		// The controls are hidden while the world map is shown or while split view is active.
		controlsLayout.setVisibility((earthCtrl.IsWorldMapVisible() || MainActivity.isSplitViewActive()) ? GONE : VISIBLE);
		
		picker.updateView(settings, earthCtrl);
		activePicker.updatePosition(settings, earthCtrl);
		
		if (toolButton != null) {
			toolButton.setEnabled(settings.hasActiveDataLayersAndStorms());
		}

        // storm simulation?
        if (settings.isLayerActive(MeteoEarthConstants.Layers.TropicalStorms) && tropicalStormManager.hasData()) {
            stormListView.setVisibility(VISIBLE);

            stormListView.bindStorms(settings, earthCtrl, tropicalStormManager);
            final boolean isInLandscape = Display.isInLandscape(getContext());
            // The list sits at the bottom of the globe, above the bottom border. In portrait the
            // right border width is also taken from Y; in landscape the list is moved left by that
            // width instead. For example, height 1000, list 200, border 50 and bottom 100 in
            // portrait give 1000-200-50-100 = 650.
            stormListView.setTranslationY((baseView.getHeight() - stormListView.getHeight()) - (isInLandscape ? 0 : settings.rightBorderWidth) - settings.bottomBorderHeight);
            stormListView.setTranslationX(isInLandscape ? -settings.rightBorderWidth : 0);
        } else {
            stormListView.setVisibility(GONE);
        }


		boolean hasConnectionIssues = earthCtrl.hasConnectionIssues();
		connectionIssueButton.setVisibility(hasConnectionIssues ? VISIBLE : GONE);
		
		// When the renderer's connection comes back after an issue, a webcam connection that had
		// failed is tried again.
		if (hadConnectionIssues && !hasConnectionIssues
				&& webcamManager.getLoadState() == LoadState.Failed)
		{
			webcamManager.connect();
		}
		
		hadConnectionIssues = hasConnectionIssues;
		
		Settings preferences = Settings.getInstance();
		if (temperatureUnit == 0) {
			temperatureUnit = preferences.getTemperatureUnit();
		}
		
		int newTemperatureUnit = preferences.getTemperatureUnit();
		if (temperatureUnit != newTemperatureUnit) {
			temperatureUnit = newTemperatureUnit;
			
			if (favoriteView != null) {
				favoriteView.refreshAdapter();
			}
		}
		
		// Notify listeners when the weather data loading state changes.
		boolean requiresRefresh = !earthCtrl.IsWeatherDataComplete;
		// The countdown is reset to 10 on every refresh with incomplete data. It notifies true
		// only if the countdown had already run out (<= 0). After the data is complete, nine
		// refreshes take it down to 1, and the tenth notifies false and leaves it at 0.
		boolean needsRefresh = false;
		if (requiresRefresh) {
			needsRefresh = retryCountdown <= 0;
			retryCountdown = 10;
		} else {
			needsRefresh = retryCountdown == 1;
			--retryCountdown;
		}
		if (needsRefresh) {
			for (VisibilityListener l : visibilityListeners)
				l.onVisibilityChanged(retryCountdown > 0);
		}
		
		// Each zoom button is disabled at its scale limit.
		if (zoomControls.getVisibility() == VISIBLE) {
			zoomControls.setIsZoomInEnabled(settings.viewScale < settings.maxScale);
			zoomControls.setIsZoomOutEnabled(settings.viewScale > settings.minScale);
		}
	}
	
	/**
	 * Uses lastTraffic, so refreshUi sets that field before calling this. In portrait only the
	 * size is shown; in landscape it goes through the traffic string resource.
	 */
	private String formatTraffic(Resources res, Context context) {
		String text = Formatter.formatShortFileSize(context, lastTraffic);
		if (!Display.isInLandscape(context)) {
			return text;
		} else {
			return res.getString(R.string.traffic, text);
		}
	}

	/**
	 * computeTimeSteps returns one index each for temperature, wave height and current, each
	 * within that data's own step count.
	 */
	private void updateTimeRange(Date startDate, Date endDate) {
		float[] newTimeIndices = settings.computeTimeSteps(startDate, endDate,
				timeIndex,
				earthCtrl.getMaxNumTimeIndices(),
				earthCtrl.getMaxNumTimeIndicesWaveHeight(),
				earthCtrl.getMaxNumTimeIndicesCurrent());
		
		temperatureIndex = newTimeIndices[0];
		waveHeightIndex = newTimeIndices[1];
		currentIndex = newTimeIndices[2];
		
		// The stored dates are updated only when a listener is set, so a listener set later still
		// receives the current range.
		if ((!startDate.equals(lastStartDate) || !endDate.equals(lastEndDate))
				&& datesListener != null) {
			
			datesListener.onDatesChanged(startDate, endDate);
			lastStartDate.setTime(startDate.getTime());
			lastEndDate.setTime(endDate.getTime());
		}
		
		// Climate view overrides the temperature index with a scaled timeIndex. For example,
		// timeIndex 0.5 gives 5.5.
		if (settings.isClimateView()) {
			temperatureIndex = timeIndex * 11.0f;
		}
	}

	/**
	 * The frame rate is the inverse of the smoothed frame time, for example 0.02 s gives 50. In
	 * landscape the value goes through the fps string resource.
	 */
	private String formatFps(Resources res, Context context) {
		if (!Display.isInLandscape(context)) {
			return String.valueOf(Math.round(1.0f / settings.smoothedDeltaTime));
		} else {
			return res.getString(R.string.fps, Math.round(1.0f / settings.smoothedDeltaTime));
		}
	}
	
	private void init() {
		// Set static popup anchor view.
		MenuPopup.anchorView = EarthView.this;

		// The state and the storm layer are created even in the layout editor. Everything below is
		// skipped there, which leaves earthCtrl, handler and the managers null.
		ViewTransform viewTransform = new ViewTransform();
		tropicalStormManager = new TropicalStormLayer(getContext());
		settings = new EarthViewState(viewTransform,
				tropicalStormManager);
		if (!isInEditMode()) {
			baseView = new com.evveza.meteoearthbase.EarthView(getContext(), this);
			earthCtrl = baseView.earthCtrl;
			
			addView(baseView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        gestureDetector = new GestureDetector(getContext(), new TapListener());
	        
	        scaleHandler = new PinchZoomHandler(settings);
	        panHandler = new PanGestureHandler(settings);
	        
	        // Bound to the main looper, so posted UI work runs on the main thread whichever thread
	        // calls update().
	        handler = new Handler(getContext().getMainLooper());
	        updateTask = new Runnable() {
				@Override public void run() {
					refreshUi();
				}
			};
			
			// Enables ads and shows one if it is ready. update() posts this when the zoom first
			// reaches DEFAULT_SCALE.
			highZoomTask = new Runnable() {
				@Override
				public void run() {
					SessionManager.getInstance().setAdsEnabled(getContext(), true);
                    SessionManager.getInstance().showAdIfLoaded(getContext());
				}
			};
	        
			overlayManager = new LocationPoiLayer(getContext());
	        webcamManager = new WebcamManager(getContext(), this);
	        // The webcam connection starts right away; results come back through onWebcamsChanged.
	        webcamManager.connect();
		}
	}
	
	public void refreshOverlay() {
		overlayManager.requestWebCamRefresh();
	}
	
	/**
	 * Returns true when the picker was centred on screen. It is centred only if a data layer is
	 * active and the picker is inactive, off screen or fully transparent; otherwise the picker is
	 * removed.
	 */
	public boolean togglePicker() {
		// data available and picker inactive/offscreen/alpha==0 ?
		if (settings.hasActiveDataLayers()
				&& (!picker.isActive() || !picker.isOnScreen(settings) || picker.getAlpha() == 0)) {
			picker.centerOnScreen(settings, earthCtrl);
			return true;
		}

		picker.remove();
		return false;
	}

	public void updateOverlayState() {
		overlayManager.toggleLocationPoi(settings);
	}
	
	/**
	 * In the layout editor, any layer other than 0 gets a fixed four-colour preview strip with a
	 * range of -64 to 64. Layer 0 there, or a missing controller, gives null.
	 */
	public BitmapShader GetDataColorLUT(int layer, FloatRef minVal, FloatRef maxVal,
			IntRef elemCount, IntRef numRepetitions)
	{
		BitmapShader result = null;

		if (isInEditMode() && layer != 0)
		{
			int[] colors = new int[4];
			colors[0] = 0xffffffff;
			colors[1] = 0xff000080;
			colors[2] = 0xff00a040;
			colors[3] = 0xff802000;
			Bitmap lut = Bitmap.createBitmap(colors, colors.length, 1, Config.ARGB_8888);
			minVal.setValue(-64.0f);
			maxVal.setValue(64.0f);
			elemCount.setValue(colors.length);
			numRepetitions.setValue(1);
			// The colour axis is clamped and the other axis repeats.
			result = new BitmapShader(lut, TileMode.CLAMP, TileMode.REPEAT);
		}
		else
		{
			result = earthCtrl == null ? null :
				earthCtrl.GetDataColorLUT(layer, minVal, maxVal, elemCount, numRepetitions);
		}
		
		return result;
	}
	
	public void addVisibilityListener(VisibilityListener visibilityListener) {
		visibilityListeners.add(visibilityListener);
	}
	
	public void addFrameListener(EarthViewListener frameListener) {
		frameListeners.add(frameListener);
	}
	
	/**
	 * Leaves climate view, then sets each of the six layers active or inactive from the intent's
	 * flags, so the result does not depend on the earlier layer state. Temperature is then shown
	 * on land only.
	 */
	public void applyMapViewport(org.osmdroid.util.MapViewIntent mapPos) {
        settings.setClimateView(false);
    	// Bounds are only animated when useTargetViewRect is set. The RectF has the west edge first, latitude +
    	// height as top and latitude as bottom.
    	if (mapPos.useTargetViewRect) {
    		// For example, longitude 10, latitude 40, width 5 and height 3 give the rectangle (10,
    		// 43, 15, 40).
    		settings.animateToBounds(new RectF(mapPos.longitude, mapPos.latitude + mapPos.height,
    				mapPos.longitude + mapPos.width, mapPos.latitude));
    	}
        settings.setLayerActive(MeteoEarthConstants.Layers.Temperature, mapPos.isLayerSet(1));
        settings.setLayerActive(MeteoEarthConstants.Layers.Precipitation, mapPos.isLayerSet(2));
        settings.setLayerActive(MeteoEarthConstants.Layers.Wind, mapPos.isLayerSet(4));
        settings.setLayerActive(MeteoEarthConstants.Layers.CloudSimulation, mapPos.isLayerSet(8));
        settings.setLayerActive(MeteoEarthConstants.Layers.Isobares, mapPos.isLayerSet(16));
        settings.setLayerActive(MeteoEarthConstants.Layers.TropicalStorms, mapPos.isLayerSet(32));
        settings.isTemperatureOnWaterEnabled = false;
        settings.isTemperatureOnLandEnabled = true;
	}
	
	public void removeVisibilityListener(VisibilityListener visibilityListener) {
		visibilityListeners.remove(visibilityListener);
	}
	
	public void removeFrameListener(EarthViewListener frameListener) {
		frameListeners.remove(frameListener);
	}
	
	public EarthController getEarthCtrl() {
		return earthCtrl;
	}
	
	public TropicalStormLayer getTropicalStormMgr() {
		return tropicalStormManager;
	}
	
	/**
	 * The overlay is reloaded only while the webcam layer is active.
	 */
	@Override
	public void onWebcamsChanged(WebcamManager manager) {
		if (settings.isLayerActive(Layers.WebCams)) {
			overlayManager.requestWebCamRefresh();
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The traffic text format depends on orientation, so the label is forced to be rebuilt.
		lastTraffic = -1;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttached = false;
	}
	
	@Override
	public boolean onHighFrequencyTouchEvent(MotionEvent event) {
		// The method always reports the event as handled. Consumed taps damp the pan momentum, and
		// all other events feed the pan and pinch handlers.
		if (gestureDetector.onTouchEvent(event)) {
			panHandler.momentumDamping = 0.2f;
		} else {
			panHandler.onTouchEvent(event);
			scaleHandler.onTouchEvent(event);
		}
		return true;
	}
	
	public void onPause() {
		// Removes any shown picker before pausing the native view and the overlay.
		if (activePicker != null)
			activePicker.remove();
		if (baseView != null)
			baseView.onPause();
		overlayManager.onPause();
	}
	
	public void onResume() {
		if (baseView != null)
			baseView.onResume();
		overlayManager.onResume();
		// Recomputing this means resuming at high zoom does not post highZoomTask again.
		zoomedIn = settings.viewScale >= SessionManager.DEFAULT_SCALE;
	}
	
	/**
	 * Needs earthCtrl, favoriteView and zoomControls to be set.
	 */
	public void restoreRuntimeData(SharedPreferences prefs) {
		settings.restoreRuntimeData(prefs);
		earthCtrl.restoreRuntimeData(prefs);
		favoriteView.restoreRuntimeData(prefs);
		
		// The restored height level is reset to 0.
		settings.heightLevel = 0;
		
		// Auto-zoom is requested only when the "didRunBefore" flag that saveRuntimeData writes is
		// missing, which is the case on first run.
		overlayManager.pendingAutoZoom = !prefs.contains("didRunBefore");
		
		zoomControls.setZoomSpeed(30);
		zoomControls.setOnZoomInClickListener(new ZoomControls.OnClickListener() {
			@Override public void onClick(View v) {
				// Each click changes the scale by 3%, for example 2.0 becomes 2.06 when zooming in
				// or 1.94 when zooming out.
				settings.setViewScale(settings.viewScale*1.03f);
			}
		});
		zoomControls.setOnZoomOutClickListener(new ZoomControls.OnClickListener() {
			@Override public void onClick(View v) {
				settings.setViewScale(settings.viewScale*.97f);
			}
		});
	}
	
	public void saveRuntimeData(Editor editor) {
		settings.saveRuntimeData(editor);
		earthCtrl.saveRuntimeData(editor);
        favoriteView.saveRuntimeData(editor);
		
		editor.putBoolean("didRunBefore", true);
	}
	
	/**
	 * Only the controller is changed and the settings are left alone, so the next
	 * applyEarthSettings outside split screen turns the configured layers back on.
	 */
	public void setAllLayersInactive() {
		if (earthCtrl != null) {
			for (int i=0; i<layerCount; ++i)
				earthCtrl.setLayer(layers[i], false);
			
			for (int i=0; i<climateLayerCount; ++i)
				earthCtrl.setClimateLayer(climateLayers[i], false);
		}
	}
	
	public void setDatesChangedListener(DatesListener datesListener) {
		this.datesListener = datesListener;
	}
	
	public void setEarthViewRenderMode(int renderMode) {
		if (baseView != null)
			baseView.setRenderMode(renderMode);
	}
	
	/**
	 * The controller takes whole seconds, so for example 1500 ms becomes 1. currentDate is the
	 * public Date object updated in place.
	 */
	public void setSelectedDate(float timeIndex, Date date) {
		this.timeIndex = timeIndex;
		long time = date.getTime();
		currentDate.setTime(time);
		earthCtrl.TimeSince1970 = time / 1000;
	}
	
	public void shutdown() {
		baseView.shutdown();
	}
	
	public void takeScreenshot(ScreenshotHandler screenshotHandler) {
		baseView.takeScreenshot(screenshotHandler);
	}

	@Override
	public void update() {
		// The time range is recomputed only while the data service is connected; otherwise the
		// previous indices stay.
		if (earthCtrl.isDataServiceConnected()) {
			startDate.setTime(earthCtrl.getStartDate().getTime());
			endDate.setTime(earthCtrl.getEndDate().getTime());
			updateTimeRange(startDate, endDate);
		}

		// The state is advanced before applyEarthSettings so the controller gets this frame's
		// values.
		settings.update(getWidth(), getHeight());
		applyEarthSettings();

        // update storm list
        if(MainActivity.getActiveOverlay() == null)
            tropicalStormManager.update(settings.smoothedDeltaTime, currentDate, earthCtrl);
		
		panHandler.update(settings.smoothedDeltaTime);
		scaleHandler.update(settings.smoothedDeltaTime);
		
		if (picker != null)
			picker.updateData(settings, earthCtrl);
		if (activePicker != null)
			activePicker.refreshData(settings, earthCtrl);
		
		overlayManager.update(settings, webcamManager, earthCtrl);
		handler.post(updateTask);
		
		// Update views with extra behavior.
		for (int i = 0, size = frameListeners.size(); i < size; ++i) {
			EarthViewListener ts = frameListeners.get(i);
			ts.onFrame(settings.smoothedDeltaTime);
		}
		
		// Crossing DEFAULT_SCALE from below posts highZoomTask once. Going back below the scale
		// re-arms it.
		if (!zoomedIn && settings.viewScale >= SessionManager.DEFAULT_SCALE) {
			zoomedIn = true;
			handler.post(highZoomTask);
		}
		
		if (zoomedIn && settings.viewScale < SessionManager.DEFAULT_SCALE) {
			zoomedIn = false;
		}
	}
}
