/*
 * Holds the map's view and display state (zoom, pan offsets, layer switches, climate-view options
 * and rendering toggles) and advances it once per frame. Each frame, update(resolutionX,
 * resolutionY) measures and smooths the frame time, then calls updateOffsets. updateOffsets adapts
 * to a resize, follows an animated view-rect transition driven by the SceneManager, applies pan
 * inertia, clamps and wraps the offsets, and mirrors the view to the second screen. The layer and
 * mode setters enforce premium and exclusivity rules and then notify every registered
 * LayerDataListener synchronously. The state round-trips through SharedPreferences under fixed
 * keys via saveRuntimeData and restoreRuntimeData, and getCurrentViewRectGeoCoords converts the
 * pixel offsets into the longitude/latitude rectangle that all geographic helpers work from.
 */
package com.evveza.meteoearth.utils;

import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Toast;

import com.evveza.meteoearth.preferences.StoreTools;
import com.evveza.meteoearth.utils.storm.TropicalStormManager;
import com.evveza.meteoearth.utils.tvcontrol.secondscreen.RemoteEarthView;
import com.evveza.meteoearthbase.DeviceCompatibility;
import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements Cloneable so getClone can start from Object.clone's field-by-field copy and then
 * replace the members that must not be shared.
 */
public class MapViewProperties implements Cloneable
{
    public MainActivity activity;

    /**
     * Supplies the interpolated target rectangle on every animated frame and receives the start of
     * each transition; getClone gives the copy its own clone of it.
     */
    private SceneManager sceneMgr;
    private TropicalStormManager tropicalStormMgr;

    /**
     * Called synchronously, in registration order, after the layer, 3D, lighting and climate-view
     * setters change state.
     */
    public interface LayerDataListener
    {
        void onLayerDataChanged(MapViewProperties sender);
    }

    /**
     * Records a storm activation requested while storm data is still loading; this class only ever
     * sets it to true.
     */
    public boolean activateTropicalStormsOnLoaded = false;

    public int resolutionX;
    public int resolutionY;
    /**
     * Size seen by the previous update, or restored from preferences; while either is 0,
     * adaptForOrientationChange does nothing.
     */
    private int lastResolutionX = 0;
    private int lastResolutionY = 0;
    public float topBorderHeight = 0; //pixels
    public float bottomBorderHeight = 0; //pixels
    public float topToolbarHeight = 0; //pixels
    public float layerBarSize = 0; //pixels

    // lowest zoom-out level depends on the available screen height and is set during
    //    execution (see updateOffsets function).
    public float minScale = 1.0f;
    public float maxScale = 64;
    private boolean is3DEnabled = true;
    private boolean isLightingEnabled = true;
    /**
     * Indexed by enum ordinal and sized by the NumLayers sentinel, so adding an enum constant
     * before the sentinel grows the array automatically.
     */
    private boolean[] isLayerActive = new boolean[MeteoEarthConstants.Layers.NumLayers.ordinal()];
    private boolean[] isLayerVisible = new boolean[MeteoEarthConstants.Layers.NumLayers.ordinal()];
    private boolean[] isClimateLayerActive = new boolean[MeteoEarthConstants.ClimateLayers.NumClimateLayers.ordinal()];

    /**
     * Multiplies horizontal panning in 3D so that a swipe near a pole moves the view further;
     * recomputed each frame in updateOffsets and reset to 1 in 2D.
     */
    public float scrollFactor3D = 1;
    /**
     * Pixels per second, divided by viewScale when applied, and decayed every frame so a fling
     * coasts to a stop.
     */
    public float panVelocityX = 0;
    public float panVelocityY = 0;

    /**
     * The visible geographic height is 180 / viewScale degrees (see getCurrentViewRectGeoCoords).
     * The centre-keeping zooms preserve viewOffsetX - 0.5 * resolutionX / viewScale.
     */
    public float viewScale = 3;
    public float viewOffsetX = 0;
    public float viewOffsetY = 0;
    public float heightLevel = 0;
    public float countryBorderAlpha = 0.5f;
    public boolean isBenchmarkEnabled = false;
    public boolean isFavoritesEnabled = true;
    public boolean combineLayers = false;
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

	public boolean isRemote = false;		//false: local rendering, true: remote (presentation) rendering

    /**
     * Starts at 0, so the first update sees a huge raw delta, which the 0.1 s clamp absorbs.
     */
    private double lastTime = 0;
    public double startTime = 0;
    public double upTime = 0;
    public float deltaTime = 1 / 10.0f;
    /**
     * Exponential moving average of deltaTime; this, not the raw delta, is the time step fed to
     * updateOffsets.
     */
    public float smoothFrameDuration = deltaTime;

    private boolean isViewRectAnimated = false;
    private boolean isClimateViewEnabled = false;

    public enum ClimateAirTemperatureType {
        Min,
        Max,
        MinMax
    }
    public static enum ClimatePrecipitationType {
        NumDays,
        Amount
    }
    /**
     * Only meaningful in climate view; both are persisted by ordinal, so reordering the enum
     * constants changes what stored preferences mean.
     */
    private ClimateAirTemperatureType climateAirTemperatureType = ClimateAirTemperatureType.Min;
    private ClimatePrecipitationType climatePrecipitationType = ClimatePrecipitationType.NumDays;
    // NOTE: temperatureViewType depends on the climate scene. Otherwise it is set to Forecast
    private MeteoEarthConstants.TemperatureViewType temperatureViewType = MeteoEarthConstants.TemperatureViewType.Forecast;
    public MeteoEarthConstants.ClimateDataType climateDataType = MeteoEarthConstants.ClimateDataType.NumDaysPrecipitation;

    /**
     * Plain list with no duplicate check, so a listener added twice is notified twice.
     */
    private ArrayList<LayerDataListener> layerDataListeners = new ArrayList<LayerDataListener>();

    // Temporary helpers reused by the following functions
    FloatRef animProgress = new FloatRef();
    RectF currentViewRect = new RectF();

	/**
	 * Monotonic clock in seconds, good only for differences such as deltaTime and upTime, not for
	 * wall-clock time.
	 */
	private double currentTime()
	{
		return System.nanoTime() * 1e-9;		//current time in seconds
	}

	/**
	 * Used when restoring preferences so that a stored NaN or infinity falls back to the value
	 * already in memory instead of corrupting the view.
	 */
	private float ensureFloatIsValid(float f, float defaultValue)
	{
		if ( Float.isNaN(f) || Float.isInfinite(f) )
			return defaultValue;
		else
			return f;
	}

    /**
     * Starts with only the Wind layer active and every layer visible except WebCams; startTime
     * anchors upTime.
     */
    public MapViewProperties(SceneManager aScene, TropicalStormManager aTSManager)
    {
    	sceneMgr = aScene;
    	tropicalStormMgr = aTSManager;
        isLayerActive[MeteoEarthConstants.Layers.Wind.ordinal()] = true;
        
        for (int i=0; i<isLayerVisible.length; i++)
        	isLayerVisible[i] = true;
        isLayerVisible[MeteoEarthConstants.Layers.WebCams.ordinal()] = false;

        startTime = currentTime();
    }

	/**
	 * Object.clone copies references, so the layer arrays, the listener list and activity are
	 * shared between the original and the copy. Only the two managers and the scratch objects are
	 * replaced, which means toggling a layer on one also changes the other.
	 */
	public MapViewProperties getClone() throws CloneNotSupportedException
	{
    	MapViewProperties result = (MapViewProperties)this.clone();
   		result.sceneMgr = sceneMgr.getClone();
   		result.tropicalStormMgr = tropicalStormMgr.getClone();
   		result.animProgress = new FloatRef();
   		result.currentViewRect = new RectF();
   		return result;
	}

    /**
     * Index-based loop over the live list; listeners receive this instance as the sender.
     */
    private void onLayerDataChanged()
    {
        for (int i = 0; i < layerDataListeners.size(); i++)
            layerDataListeners.get(i).onLayerDataChanged(this);
    }

	void adaptForOrientationChange()
	{
        // Reacts when either dimension changed and a previous size is known, so the map centre stays
        // put on a rotation as well as on a one-axis resize.
        if ((resolutionX != lastResolutionX || resolutionY != lastResolutionY) && lastResolutionX != 0 && lastResolutionY != 0)
        {
            // Converts the offset to a centre-relative value using the old size, rescales it by
            // the height ratio, then converts back with the new size. Example: 1000x600 becomes
            // 600x1000 at viewScale 2. X first drops by 250 and Y rises by 150, both are
            // multiplied by 1000/600, then X rises by 150 and Y drops by 250.
            float scaleRatio = (float) resolutionY / (float) lastResolutionY;

            viewOffsetX -= 0.5f * lastResolutionX / viewScale;
            viewOffsetY += 0.5f * lastResolutionY / viewScale;
            viewOffsetX *= scaleRatio;
            viewOffsetY *= scaleRatio;
            viewOffsetX += 0.5f * resolutionX / viewScale;
            viewOffsetY -= 0.5f * resolutionY / viewScale;

        }

	}

    /**
     * Inverts the standard-atmosphere pressure formula with p in hPa: 1013.25 gives 0 m and 500
     * gives about 5575 m. For p at or below 0 it returns the formula's limit as p approaches 0,
     * which is (0 - 1) / -2.25577e-05, about 44331 m.
     */
    private double pressureToHeightInM(double p)
    {
        // barometric formula of the standard atmosphere, p in hPa
        if (p <= 0)
            return 44330.7607;

        return (Math.pow(p / 1013.25, 0.1902630958088845) - 1.0) / -2.25577e-05;
    }

    /**
     * Maps a 0..1 fraction of the altitude span between the lowest and highest level to a
     * fractional level index by linear interpolation between the two enclosing levels. Example:
     * three levels at 0, 1500 and 3000 m with 0.25 give a target of 750 m, found between levels 0
     * and 1, which returns 0.5. A negative fraction, or fewer than two levels, returns 0.
     */
    public float computeHeightLevelIndexFromLinearAltitude(EarthController aEarthController, float aAltitudePercent)
    {
        int maxNumLevels = aEarthController.getMaxNumHeightLevels();
        if (maxNumLevels <= 1 || aAltitudePercent < 0)
            return 0;

        float minAltitude = getHeightInMAtHeightLevelIndex(aEarthController, 0);
        float maxAltitude = getHeightInMAtHeightLevelIndex(aEarthController, maxNumLevels - 1);
        // A top level whose height lands between 9000 and 9200 m is treated as 9200, so a fraction
        // of 1.0 overshoots it and returns the top index exactly.
        if (maxAltitude > 9000 && maxAltitude < 9200)
            maxAltitude = 9200;
        float targetAltitude = minAltitude + aAltitudePercent * (maxAltitude - minAltitude);

        // find the pair of levels enclosing the target altitude
        float brBaseAltitude = minAltitude;
        float brNextAltitude = 0.0f;
        int i;
        for (i = 0; i < maxNumLevels - 1; i++)
        {
            brNextAltitude = getHeightInMAtHeightLevelIndex(aEarthController, i + 1);
            if (brNextAltitude >= targetAltitude)
                break;
            brBaseAltitude = brNextAltitude;
        }

        // The target lies above every level, for example a fraction above 1, so it clamps to the
        // top index.
        if (targetAltitude > brNextAltitude)
            return maxNumLevels - 1;

        // Fraction of the way from the lower to the upper enclosing level, plus the lower index i.
        return (targetAltitude - brBaseAltitude) / (brNextAltitude - brBaseAltitude) + i;
    }

    /**
     * Pressure values of 10 or less are replaced by 1013 hPa, which converts to roughly 2 m, so an
     * unavailable level sits at about sea level.
     */
    private float getHeightInMAtHeightLevelIndex(EarthController aEarthController, int aIndex)
    {
        int pressureLevel = aEarthController.getPressureLevel(1, aIndex);
        if (pressureLevel <= 10)
        {
            // Level is not available --> use standard pressure at sea level
            pressureLevel = 1013;
        }

        return (float)pressureToHeightInM(pressureLevel);
    }

    /**
     * Must run after resolutionX/Y are updated and before lastResolutionX/Y are, because
     * adaptForOrientationChange compares the two pairs.
     */
    private void updateOffsets(float aTimeStep_s)
    {
        adaptForOrientationChange();
		float minOffsetY;
        // Vertical offset limits. In 3D, resolutionY 1000 at viewScale 2 gives min -250 and max
        // 750. In 2D the limits keep the map edges at the border heights.
        if (is3DEnabled()) {
            minOffsetY = (-resolutionY/viewScale) * 0.5f;
        } else {
            minOffsetY = (-bottomBorderHeight / viewScale);
        }
        float maxOffsetY;
        if (is3DEnabled()) {
            maxOffsetY = resolutionY - (resolutionY / viewScale) * 0.5f;
        } else {
            maxOffsetY = resolutionY - ((resolutionY-topBorderHeight) / viewScale);
        }
        // Normalises the offset to 0..1 between the limits and takes the cosine of its distance
        // from the middle. At the middle the factor is 1; at either limit the cosine is 0 and is
        // floored at 0.2, so the factor peaks at 5.
        if (is3DEnabled())
		{
			//Construct a scrollFactor that grows when the center of the screen approaches the north pole or south pole.
	    	scrollFactor3D = 1.0f / Math.max(Math.abs((float)Math.cos(((viewOffsetY-minOffsetY)/(maxOffsetY-minOffsetY)-0.5f)*(float)Math.PI)),0.2f);
		}
        else
            scrollFactor3D = 1.0f;
		
        // The scene manager advances the animation by the time step, writes its progress into
        // animProgress and returns the rectangle to show now.
        if (isViewRectAnimated)
        {
            // In this block we handle the animated movement from the current view rect to the target view rect

            // first retrieve the current and target view rect corners
            RectF targetViewRect = sceneMgr.getUpdatedViewRect(aTimeStep_s, animProgress);
            getCurrentViewRectGeoCoords(currentViewRect);

            //    compute the ratio of the current height to the target height
            float scaleRatio = (float)Math.sqrt(currentViewRect.height() * currentViewRect.height() / (targetViewRect.height() * targetViewRect.height()));
            //    also center the two view rects around the translation vector	(t = center2 - center1)
            PointF targetViewCenter = new PointF(targetViewRect.centerX(), targetViewRect.centerY());
            PointF currentViewCenter = new PointF(currentViewRect.centerX(), currentViewRect.centerY());

            // scaleRatio is current height over target height, and the geographic height is 180 /
            // viewScale, so multiplying viewScale by the ratio lands exactly on the target height.
            // Example: a current height of 90 and a target of 45 give a ratio of 2, so the scale
            // goes from 2 to 4. When the scale hits a limit, the translation and the stop check
            // are skipped for that frame.
            float prevViewScale = viewScale;
            viewScale *= scaleRatio;
            // limit the zoom
            if (viewScale > maxScale)
                viewScale = maxScale;
            else if (viewScale < minScale)
                viewScale = minScale;
            else
            {
                // compute the translation that has to be applied so that after the scale transformation, the center of the view rect is the
                //    same as that of the target rectangle.
                PointF t = new PointF(targetViewCenter.x - currentViewCenter.x, targetViewCenter.y - currentViewCenter.y);

                //    avoid crossing date line
                if (t.x > 180)
                    t.x -= 360;
                // Takes the shorter way around the globe: a longitude gap of 300 becomes -60.
                if (t.x < -180)
                    t.x += 360;

                // The signs follow getCurrentViewRectGeoCoords, where longitude falls as
                // viewOffsetX grows and latitude rises with viewOffsetY.
                viewOffsetX -= t.x;
                viewOffsetY += t.y;

                // the center of the view shouldn't shift, so we have to correct for the scale transformation which does a transformation around the
                //    center with the center as a fixed point
                float s = (prevViewScale - viewScale) / (prevViewScale * viewScale);
                // s equals 1/new - 1/old, which keeps the screen centre fixed. Example: a scale
                // going from 2 to 4 gives s = -0.25, so with resolutionX 1000 the X offset moves
                // by -125.
                viewOffsetX += 0.5f * resolutionX * s;
                viewOffsetY -= 0.5f * resolutionY * s;

                // stop the animation once the target has been reached
                if (animProgress.getValue() > 0.99f)
                {
                    // The animation ends only when progress is past 0.99, the height is within 1%
                    // of the target and the centre shift is below 0.01 in length.
                    if (scaleRatio > 0.99f && scaleRatio < 1.01)
                    {
                        if (t.x*t.x + t.y*t.y < 1e-4f)
                        {
                            isViewRectAnimated = false;
                        }
                    }
                }
            }
        }

        // Dividing by viewScale makes a fling move the same screen distance at any zoom; only X
        // gets the pole-dependent 3D factor.
        viewOffsetX += panVelocityX * aTimeStep_s / viewScale * scrollFactor3D;
        viewOffsetY += panVelocityY * aTimeStep_s / viewScale;
        // Frame-rate independent decay: 0.9 per 1/30 s, so a 0.1 s step keeps 0.9^3 = 0.729 of the
        // velocity.
        float factor = (float)Math.pow(0.9f, 30*aTimeStep_s);

        panVelocityX *= factor;
        panVelocityY *= factor;

        //pull viewOffsetY back into its limits
        if (viewOffsetY < minOffsetY)
        {
            // Soft clamp that moves the offset a fraction min(1, 10·dt) of the way back; at dt
            // 0.05 it closes half the gap. An active animation snaps to the limit instead.
            viewOffsetY += (minOffsetY - viewOffsetY) * Math.min(1, 10 * aTimeStep_s);

            if (isViewRectAnimated)
                viewOffsetY = minOffsetY;
        }

        if (viewOffsetY > maxOffsetY)
        {
            viewOffsetY += (maxOffsetY - viewOffsetY) * Math.min(1, 10 * aTimeStep_s);

            if (isViewRectAnimated)
                viewOffsetY = maxOffsetY;
        }

        // 2D cannot zoom out beyond the space between the borders: resolutionY 1000 with 100-pixel
        // borders gives 0.8. 3D allows 0.2.
        minScale = is3DEnabled() ? 0.2f : ((float)resolutionY - topBorderHeight - bottomBorderHeight) / (float)resolutionY;

        if (viewScale < minScale)
        {
            float prevViewScale = viewScale;
            viewScale += (minScale - viewScale) * Math.min(1, 10 * aTimeStep_s);
            float s2 = (prevViewScale - viewScale) / (prevViewScale * viewScale);
            // Same centre-keeping correction as in the animation block, applied to X only.
            viewOffsetX += 0.5f * resolutionX * s2;
        }

        // wrap viewOffsetX into a cyclic range so that it doesn't lose resolution
        float xRange = 2 * resolutionY;
        // Keeps viewOffsetX within ±2·resolutionY, a step that keeps the float small without
        // changing the visible longitude.
        while (viewOffsetX < -xRange)
            viewOffsetX += xRange;
        while (viewOffsetX > xRange)
            viewOffsetX -= xRange;

		// Only the local instance pushes its view to the second screen, and it does so only while
		// that screen's own view is not animating.
		if ((!isRemote) && (activity != null)&&(MainActivity.isSecondScreenActive()))
		{
			//transfer values into presentation mode if needed
			RemoteEarthView presentationEarthView = MainActivity.getRemoteEarthView();
			if (presentationEarthView != null)
			{
				EarthViewState remoteMVP = presentationEarthView.settings;
				if (!remoteMVP.isViewAnimating())
				{
					Rect rec = presentationEarthView.getSurfaceRec();
					// Carries the centre-relative offset over to the remote surface in proportion
					// to its height, then re-adds half the remote size, keeping the same zoom and
					// centre.
					float scale = (float)rec.height() / (float)resolutionY;
					float newX  = scale * (viewOffsetX - 0.5f * resolutionX/viewScale);
					float newY = scale * (viewOffsetY + 0.5f * resolutionY/viewScale);
					remoteMVP.viewOffsetX = newX + 0.5f * rec.width()/viewScale;
					remoteMVP.viewOffsetY = newY - 0.5f * rec.height()/viewScale;
					remoteMVP.viewScale = viewScale;
				}
			}
		}
    }

    /**
     * Sea surface temperature takes priority; otherwise the Min setting picks MeanMin, and both
     * Max and MinMax pick MeanMax. Outside climate view the type is always Forecast.
     */
    private void updateTemperatureViewType()
    {
        if (isClimateViewEnabled)
        {
            if (isClimateLayerActive(MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature))
                temperatureViewType = MeteoEarthConstants.TemperatureViewType.SeaSurface;
            else if (climateAirTemperatureType == ClimateAirTemperatureType.Min)
                temperatureViewType = MeteoEarthConstants.TemperatureViewType.MeanMin;
            else
                temperatureViewType = MeteoEarthConstants.TemperatureViewType.MeanMax;
        }
        else
            temperatureViewType = MeteoEarthConstants.TemperatureViewType.Forecast;
    }

    public void addLayerDataListener(LayerDataListener aListener)
	{
    	layerDataListeners.add(aListener);
	}

	/**
	 * Same set as allowPicker plus active tropical storms.
	 */
	public boolean allowInfo()
	{
    return (
            isLayerActive(MeteoEarthConstants.Layers.Precipitation)
                    || isLayerActive(MeteoEarthConstants.Layers.CloudSimulation)
                    || isLayerActive(MeteoEarthConstants.Layers.Temperature)
                    || isLayerActive(MeteoEarthConstants.Layers.Wind)
                    || isLayerActive(MeteoEarthConstants.Layers.Isobares)
                    || isLayerActive(MeteoEarthConstants.Layers.TropicalStorms)
                    || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.AirTemperature)
                    || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.MeanSunshine)
                    || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.Precipitation)
                    || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature));
	}

	/**
	 * Every forecast data layer except tropical storms, or any climate layer, enables the picker.
	 */
	public boolean allowPicker()
	{
    return (
            isLayerActive(MeteoEarthConstants.Layers.Precipitation)
                    || isLayerActive(MeteoEarthConstants.Layers.CloudSimulation)
                    || isLayerActive(MeteoEarthConstants.Layers.Temperature)
                    || isLayerActive(MeteoEarthConstants.Layers.Wind)
                    || isLayerActive(MeteoEarthConstants.Layers.Isobares)
                    || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.AirTemperature)
                    || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.MeanSunshine)
                    || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.Precipitation)
                    || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature));
	}

    /**
     * zoomFraction is a fraction of maxScale; at 0 the current zoom is kept (see
     * centerOnLocationWithScale).
     */
    public void centerOnLocation(float lon, float lat, float zoomFraction)
    {
        centerOnLocationWithScale(lon, lat, maxScale * zoomFraction);
    }

    public void centerOnLocation(Location l)
    {
        centerOnLocation(l, 0.0f);
    }

	public void centerOnLocation(Location l, float zoomFraction)
	{
		centerOnLocation((float)l.getLongitude(),(float)l.getLatitude(), zoomFraction );
	}

    /**
     * Builds a target rectangle centred on lon/lat and starts an animated transition to it; the
     * current view is not changed directly.
     */
    public void centerOnLocationWithScale(float lon, float lat, float aDesiredViewScale)
    {
        RectF currentViewRectGeoCoords = new RectF();
        getCurrentViewRectGeoCoords(currentViewRectGeoCoords);
        float currentAspectRatio = currentViewRectGeoCoords.width() / currentViewRectGeoCoords.height();

        float newHalfHeightDeg;
        // A positive scale gives a height of 180 / scale degrees, matching
        // getCurrentViewRectGeoCoords: scale 4 gives 45°. A scale of 0 or less keeps both the
        // current height and width.
        if (aDesiredViewScale > 0)
            newHalfHeightDeg = 90.0f * 2.0f / aDesiredViewScale;
        else
            newHalfHeightDeg = currentViewRectGeoCoords.height();

        // The width follows the current aspect ratio so the target rectangle has the screen's
        // shape.
        float newHalfWidthDeg = newHalfHeightDeg * currentAspectRatio;
        if (aDesiredViewScale <= 0)
            newHalfWidthDeg = currentViewRectGeoCoords.width();

        newHalfWidthDeg *= 0.5f;
        newHalfHeightDeg *= 0.5f;

        RectF newViewRect = new RectF(lon - newHalfWidthDeg, lat - newHalfHeightDeg, lon + newHalfWidthDeg, lat + newHalfHeightDeg);
        startAnimationToViewRect(newViewRect);
    }

	/**
	 * The target rectangle is half the current width and height, centred on the tapped point,
	 * which doubles the zoom.
	 */
	public void doubleZoomOnTargetCoords(float lon, float lat)
	{
        getCurrentViewRectGeoCoords(currentViewRect);
        
		float newHalfWidthDeg = currentViewRect.width() * 0.5f;
		float newHalfHeightDeg = currentViewRect.height() * 0.5f;

		RectF newViewRect = new RectF(lon - newHalfWidthDeg * 0.5f,
				lat - newHalfHeightDeg * 0.5f,
				lon + newHalfWidthDeg * 0.5f,
				lat + newHalfHeightDeg * 0.5f);
		
		//    set animation progress of view rect animation through sceneMgr
		startAnimationToViewRect(newViewRect);
	}

	/**
	 * Example: 1000x500 pixels, viewScale 1, offsets 0. The aspect is 2, the width is 360/2·2 =
	 * 360 and the height is 180, so the rectangle spans -180..180 and -90..90. top holds the
	 * smaller latitude.
	 */
	public void getCurrentViewRectGeoCoords(RectF aCurrentViewRect)
	{
        if (resolutionX != 0 && resolutionY != 0)
        {
            float aspect = resolutionX / (float)resolutionY;
            float zoomX = 2 * viewScale;
            float zoomY = 2 * viewScale;
            float sx = viewOffsetX / resolutionX;
            float sy = viewOffsetY / resolutionY;

            float fLinWidth = 360.0f / zoomX * aspect;
            float fHeight = 360.0f / zoomY;

            float fViewPosX = (-sx * aspect) * 180 - 180;
            float fViewPosY = sy * 180 - 90;

            // The left edge is wrapped only once into -180..180; the right edge can exceed 180.
            if (fViewPosX < -180)
                fViewPosX += 360;
            else if (fViewPosX > 180)
                fViewPosX -= 360;

            aCurrentViewRect.left = fViewPosX;
            aCurrentViewRect.top = fViewPosY;
            aCurrentViewRect.right = fViewPosX + fLinWidth;
            aCurrentViewRect.bottom = fViewPosY + fHeight;
        }
        else {
            //Avoid NaN values in case this method is called before the view
            // properties have been set by a call to update(resolutionX,resolutionY)
            //Return a small arbitrary rectangle around (0, 0) coordinates
            aCurrentViewRect.left = -10;
            aCurrentViewRect.top = -10;
            aCurrentViewRect.right = 10;
            aCurrentViewRect.bottom = 10;
        }
	}

    public MeteoEarthConstants.TemperatureViewType getTemperatureViewType()
    {
        return temperatureViewType;
    }

    public ClimateAirTemperatureType getClimateAirTemperatureType()
    {
        return climateAirTemperatureType;
    }

    public ClimatePrecipitationType getClimatePrecipitationType()
    {
        return climatePrecipitationType;
    }

    public boolean is3DEnabled()
    {
        return is3DEnabled;
    }

    /**
     * Scans every slot and stops at the first active one; returns false when none is active.
     */
    public boolean isAnyClimateLayerActive()
    {
        for (int i = 0; i < MeteoEarthConstants.ClimateLayers.NumClimateLayers.ordinal(); i++)
        {
            if (isClimateLayerActive[i])
                return true;
        }

        return false;
    }

    public boolean isAnyLayerActive()
    {
        for (int i = 0; i < MeteoEarthConstants.Layers.NumLayers.ordinal(); i++)
            if (isLayerActive[i])
                return true;

        return false;
    }

    public boolean isClimateLayerActive(MeteoEarthConstants.ClimateLayers aLayer)
    {
        return isClimateLayerActive[aLayer.ordinal()];
    }

    /**
     * True only in climate view with sunshine or precipitation active, so temperature climate data
     * is excluded.
     */
    public boolean isClimateNonTemperatureDataEnabled()
    {
        return isClimateViewEnabled() && (isClimateLayerActive(MeteoEarthConstants.ClimateLayers.MeanSunshine) || isClimateLayerActive(MeteoEarthConstants.ClimateLayers.Precipitation));
    }

    public boolean isClimateViewEnabled()
    {
        return isClimateViewEnabled;
    }

    public boolean isLayerActive(MeteoEarthConstants.Layers aLayer)
    {
        return isLayerActive[aLayer.ordinal()];
    }

    public boolean isLayerVisible(MeteoEarthConstants.Layers aLayer)
    {
        return isLayerVisible[aLayer.ordinal()];
    }

	/**
	 * Climate view always reports lighting off, whatever the stored setting.
	 */
	public boolean isLightingEnabled()
	{
    return isLightingEnabled && !isClimateViewEnabled;
	}

	/**
	 * Compares raw coordinates against the current rectangle without adding or subtracting 360,
	 * and reuses the shared scratch rectangle.
	 */
	public boolean isLocationOnScreen(float fLon, float fLat)
	{
		getCurrentViewRectGeoCoords(currentViewRect);

        return (currentViewRect.left <= fLon
                && currentViewRect.top <= fLat
                && currentViewRect.right >= fLon
                && currentViewRect.bottom >= fLat);
	}

    public boolean isViewRectAnimated()
    {
        return isViewRectAnimated;
    }

    /**
     * Changes start and end in place and returns fDelta converted to a time-step index.
     * Non-premium users get at most one day; otherwise a window already underway is moved to start
     * now.
     */
    public float limitStartEndDates(Date start, Date end, float fDelta, int aAllNumTimeSteps)
    {
        long currentDateMS = System.currentTimeMillis();

        double oldDiffS = (end.getTime() - start.getTime()) * 0.001;
        double fromStartToCurrentTime_s = (currentDateMS - start.getTime()) * 0.001;
        double fromCurrentTimeToEnd_s = oldDiffS - fromStartToCurrentTime_s;
        double timeResolution = oldDiffS / (aAllNumTimeSteps - 1); // how much time does one step represent
        
        boolean isPremium = Settings.getInstance().isPremium();
        boolean isOldRequest = isPremium == false && oldDiffS > 86400; // only allow around 1 day forecast for non-premium users
        // Steps per day plus one. Example: 49 steps over 172800 s give 48/2 = 24, then 25 after
        // the increment, with a timeResolution of 3600 s.
        int maxUsableTimeSteps = (int)((aAllNumTimeSteps - 1) / (oldDiffS / 86400));

        if (isOldRequest)
        {
            maxUsableTimeSteps += 1;

            if (fromStartToCurrentTime_s > 0)
            {
                // The window has started: it becomes now to now + 24 h, and fDelta is read as a
                // fraction of a day plus the elapsed time, in steps from the original start.
                fDelta = (float)((fDelta * 24.0 * 3600 + fromStartToCurrentTime_s) / timeResolution);
                double newDuration_s = 24 * 3600;
                start.setTime(currentDateMS);
                end.setTime(currentDateMS + Math.round(newDuration_s * 1000));
            }
            else
            {
                // The window lies in the future: it keeps its start and is cut to
                // (maxUsableTimeSteps - 1) steps, with fDelta scaled to that step count.
                fDelta *= (maxUsableTimeSteps - 1);
                end.setTime(start.getTime() + Math.round((maxUsableTimeSteps - 1) * timeResolution * 1000));
            }
        }
        else
        {
            if (fromCurrentTimeToEnd_s > 0 && fromCurrentTimeToEnd_s < oldDiffS)
            {
                // Example: 10 h over 11 steps (3600 s each), now 4 h in and fDelta 0.5: (0.5·21600
                // + 14400) / 3600 = 7.
                fDelta = (float)((fDelta * fromCurrentTimeToEnd_s + fromStartToCurrentTime_s) / timeResolution);
                double newDuration_s = fromCurrentTimeToEnd_s;
                start.setTime(currentDateMS);
                end.setTime(currentDateMS + Math.round(newDuration_s * 1000));
            }
        }

        return fDelta;
    }

    public void removeLayerDataListener(LayerDataListener aListener)
	{
    	layerDataListeners.remove(aListener);
	}

	public void resetTime()
	{
	    startTime = currentTime();
	}

	public void restoreRuntimeData(SharedPreferences aPrefs)
	{
		restoreRuntimeData(aPrefs, false);
	}

	/**
	 * A remote instance keeps its own zoom, offsets and last resolution, taking only display
	 * settings and layer states.
	 */
	public void restoreRuntimeData(SharedPreferences aPrefs, boolean aIsRemote)
	{
        if (!aIsRemote)
        {
            // The key defaults are overridden by ensureFloatIsValid only for NaN or infinity; a
            // missing key yields 3 and 0 and 0.
            viewScale = ensureFloatIsValid(aPrefs.getFloat("viewScale", 3.0f), viewScale);
            viewOffsetX = ensureFloatIsValid(aPrefs.getFloat("viewOffsetX", 0.0f), viewOffsetX);
            viewOffsetY = ensureFloatIsValid(aPrefs.getFloat("viewOffsetY", 0.0f), viewOffsetY);
        }
        heightLevel = aPrefs.getFloat("heightLevel", heightLevel);
		is3DEnabled = aPrefs.getBoolean("is3DEnabled", is3DEnabled);
        isLightingEnabled = aPrefs.getBoolean("isLightingEnabled", isLightingEnabled);
        countryBorderAlpha = aPrefs.getFloat("countryBorderAlpha", countryBorderAlpha);
        isBenchmarkEnabled = aPrefs.getBoolean("isBenchmarkEnabled", isBenchmarkEnabled);
        isFavoritesEnabled = aPrefs.getBoolean("isFavoritesEnabled", isFavoritesEnabled);
        isSecondScreenOptionEnabled = aPrefs.getBoolean("isSecondScreenOptionEnabled", isSecondScreenOptionEnabled);
        // A stored combineLayers is honoured only while the user is premium.
        combineLayers = aPrefs.getBoolean("combineLayers", combineLayers) && Settings.getInstance().isPremium();

        playbackSpeedIndex = aPrefs.getInt("playbackSpeedIndex", playbackSpeedIndex);
        cityLightsIntensity = aPrefs.getFloat("cityLightsIntensity", cityLightsIntensity);

        isHighCloudLayerEnabled = aPrefs.getBoolean("isHighCloudLayerEnabled", isHighCloudLayerEnabled);
        isMediumCloudLayerEnabled = aPrefs.getBoolean("isMediumCloudLayerEnabled", isMediumCloudLayerEnabled);
        isLowCloudLayerEnabled = aPrefs.getBoolean("isLowCloudLayerEnabled", isLowCloudLayerEnabled);
        isThunderStormEnabled = aPrefs.getBoolean("isThunderStormEnabled", isThunderStormEnabled);
        isTemperatureOnWaterEnabled = aPrefs.getBoolean("isTemperatureOnWaterEnabled", isTemperatureOnWaterEnabled);
        isTemperatureOnLandEnabled = aPrefs.getBoolean("isTemperatureOnLandEnabled", isTemperatureOnLandEnabled);
        isWindTemperatureColorationEnabled = aPrefs.getBoolean("isWindTemperatureColorationEnabled", isWindTemperatureColorationEnabled);
        isWindSpeedColorationEnabled = aPrefs.getBoolean("isWindSpeedColorationEnabled", isWindSpeedColorationEnabled);
        isClimateViewEnabled = aPrefs.getBoolean("isClimateViewEnabled", isClimateViewEnabled);
        if (!aIsRemote)
        {
            lastResolutionX = aPrefs.getInt("lastResolutionX", lastResolutionX);
            lastResolutionY = aPrefs.getInt("lastResolutionY", lastResolutionY);
        }

        try
        {
            // An ordinal outside the enum throws and is ignored; if the first lookup throws, the
            // second is skipped and both keep their current values.
            climateAirTemperatureType = ClimateAirTemperatureType.values()[aPrefs.getInt("climateAirTemperatureType", climateAirTemperatureType.ordinal())];
            climatePrecipitationType = ClimatePrecipitationType.values()[aPrefs.getInt("climatePrecipitationType", climatePrecipitationType.ordinal())];
        }
        //ignore stored enum ordinals that are out of range
        catch(Exception e)
        {}

        // Keys are numbered by ordinal, so reordering the layer enums remaps stored states.
        for (int i = 0; i < isLayerActive.length; i++)
            isLayerActive[i] = aPrefs.getBoolean("isLayerActive_" + i, isLayerActive[i]);

        for (int i = 0; i < isClimateLayerActive.length; i++)
            isClimateLayerActive[i] = aPrefs.getBoolean("isClimateLayerActive_" + i, isClimateLayerActive[i]);

        // These derived values are not stored, so they are recomputed from the restored switches.
        updateTemperatureViewType();
        updateClimateDataType();
	}

    /**
     * Mirrors restoreRuntimeData key for key; nothing is persisted until the caller applies or
     * commits the editor.
     */
    public void saveRuntimeData(SharedPreferences.Editor aPrefsEditor)
	{
        aPrefsEditor.putFloat("viewScale", viewScale);
        aPrefsEditor.putFloat("viewOffsetX", viewOffsetX);
        aPrefsEditor.putFloat("viewOffsetY", viewOffsetY);
        aPrefsEditor.putFloat("heightLevel", heightLevel);
        aPrefsEditor.putBoolean("is3DEnabled", is3DEnabled);
        aPrefsEditor.putBoolean("isLightingEnabled", isLightingEnabled);
        aPrefsEditor.putFloat("countryBorderAlpha", countryBorderAlpha);
        
        aPrefsEditor.putBoolean("isBenchmarkEnabled", isBenchmarkEnabled);
        aPrefsEditor.putBoolean("isFavoritesEnabled", isFavoritesEnabled);
        aPrefsEditor.putBoolean("combineLayers", combineLayers);
        aPrefsEditor.putBoolean("isSecondScreenOptionEnabled", isSecondScreenOptionEnabled);

        aPrefsEditor.putInt("playbackSpeedIndex", playbackSpeedIndex);
        aPrefsEditor.putFloat("cityLightsIntensity", cityLightsIntensity);

        aPrefsEditor.putBoolean("isHighCloudLayerEnabled", isHighCloudLayerEnabled);
        aPrefsEditor.putBoolean("isMediumCloudLayerEnabled", isMediumCloudLayerEnabled);
        aPrefsEditor.putBoolean("isLowCloudLayerEnabled", isLowCloudLayerEnabled);
        aPrefsEditor.putBoolean("isThunderStormEnabled", isThunderStormEnabled);
        aPrefsEditor.putBoolean("isTemperatureOnWaterEnabled", isTemperatureOnWaterEnabled);
        aPrefsEditor.putBoolean("isTemperatureOnLandEnabled", isTemperatureOnLandEnabled);
        aPrefsEditor.putBoolean("isWindTemperatureColorationEnabled", isWindTemperatureColorationEnabled);
        aPrefsEditor.putBoolean("isWindSpeedColorationEnabled", isWindSpeedColorationEnabled);
        aPrefsEditor.putBoolean("isClimateViewEnabled", isClimateViewEnabled);
        aPrefsEditor.putInt("lastResolutionX", lastResolutionX);
        aPrefsEditor.putInt("lastResolutionY", lastResolutionY);
        aPrefsEditor.putInt("climateAirTemperatureType", climateAirTemperatureType.ordinal());
        aPrefsEditor.putInt("climatePrecipitationType", climatePrecipitationType.ordinal());

        for (int i = 0; i < isLayerActive.length; i++)
            aPrefsEditor.putBoolean("isLayerActive_" + i, isLayerActive[i]);

        for (int i = 0; i < isClimateLayerActive.length; i++)
            aPrefsEditor.putBoolean("isClimateLayerActive_" + i, isClimateLayerActive[i]);
    }

    public void setClimateAirTemperatureType(ClimateAirTemperatureType aType)
    {
        climateAirTemperatureType = aType;
        updateTemperatureViewType();
    }

    /**
     * Sunshine wins; otherwise the precipitation type chooses between days and amount.
     */
    private void updateClimateDataType()
    {
        if (isClimateLayerActive(MeteoEarthConstants.ClimateLayers.MeanSunshine))
            climateDataType = MeteoEarthConstants.ClimateDataType.NumHoursSunshine;
        else
        {
            if (climatePrecipitationType == ClimatePrecipitationType.NumDays)
                climateDataType = MeteoEarthConstants.ClimateDataType.NumDaysPrecipitation;
            else
                climateDataType = MeteoEarthConstants.ClimateDataType.AmountPrecipitation;
        }
    }

    public void setClimatePrecipitationType(ClimatePrecipitationType aType)
    {
        climatePrecipitationType = aType;
        updateClimateDataType();
    }

	/**
	 * Listeners are notified even when the value does not change.
	 */
	public void setIs3DEnabled(boolean fEnabled)
	{
        is3DEnabled = fEnabled;
        onLayerDataChanged();
	}

    /**
     * Turning a climate layer on clears every other climate layer first, so at most one is active.
     * Sea surface temperature for non-premium users opens the purchase screen and changes nothing.
     */
    public void setIsClimateLayerActive(MeteoEarthConstants.ClimateLayers aLayer, boolean aState)
    {
        boolean allow = true;
        if (aState)
        {
            if (aLayer == MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature && Settings.getInstance().isPremium() == false)
            {
                allow = false;
                StoreTools.startBuyingActivity(Popup.mainActivity);
            }

            if (allow)
            {
                // only allow one climate data layer
                for (int i = 0; i < isClimateLayerActive.length; i++)
                    isClimateLayerActive[i] = false;
            }
        }

        if (allow)
        {
            isClimateLayerActive[aLayer.ordinal()] = aState;
            if (aState)
            {
                // Only activation refreshes the derived types; switching a layer off leaves
                // temperatureViewType and climateDataType as they were.
                switch (aLayer)
                {
                    case AirTemperature:
                    case SeaSurfaceTemperature:
                        updateTemperatureViewType();
                        break;
                    case MeanSunshine:
                    case Precipitation:
                        updateClimateDataType();
                        break;
                }
            }
        }
        // Reached even when activation was refused, so listeners still fire.
        onLayerDataChanged();
    }

    /**
     * Does nothing when the mode is unchanged. A switch clears all forecast and climate layers,
     * shows a status toast, then recomputes the temperature type.
     */
    public void setIsClimateViewEnabled(boolean aIsEnabled)
    {
        if (isClimateViewEnabled != aIsEnabled)
        {
            // Disable all layers when changing between forecast and climate view
            for (int i = 0; i < MeteoEarthConstants.Layers.NumLayers.ordinal(); i++)
                isLayerActive[i] = false;

            for (int i = 0; i < MeteoEarthConstants.ClimateLayers.NumClimateLayers.ordinal(); i++)
                isClimateLayerActive[i] = false;

            int stringID = aIsEnabled ? R.string.ClimateView : R.string.ForecastView;
            Popup.statusToast.setDuration(Toast.LENGTH_SHORT);
            Popup.statusToast.setText(stringID);
            Popup.statusToast.show();

            isClimateViewEnabled = aIsEnabled;
            updateTemperatureViewType();
            onLayerDataChanged();
        }
    }

    /**
     * Storms can combine with any layer; other layers are exclusive unless combineLayers is set,
     * and even then storms stay on.
     */
    public void setIsLayerActive(MeteoEarthConstants.Layers aLayer, boolean aState)
    {
        if (aState)
        {
            if (aLayer == MeteoEarthConstants.Layers.TropicalStorms)
            {
                // Non-premium: open the purchase screen and force the state to false.
                if (Settings.getInstance().isPremium() == false)
                {
                    aState = false;
                    StoreTools.startBuyingActivity(Popup.mainActivity);
                }
                else
                {
                    if (!tropicalStormMgr.hasData())
                    {
                        // Loading has finished with no storms: show a message and refuse.
                        if (tropicalStormMgr.isLoaded())
                        {
                            Popup.statusToast.setDuration(Toast.LENGTH_LONG);
                            Popup.statusToast.setText(R.string.no_tropical_storms);
                            Popup.statusToast.show();

                            aState = false;
                        }
                        else
                        {
                            // Still loading: keep the request active and note that it is pending.
                            activateTropicalStormsOnLoaded = true;
                            Popup.statusToast.setDuration(Toast.LENGTH_LONG);
                            Popup.statusToast.setText("...");
                            Popup.statusToast.show();
                        }
                    }
                }

                // Storms are shown together with wind when no other layer is active.
                if (aState && !isAnyLayerActive())
                    isLayerActive[MeteoEarthConstants.Layers.Wind.ordinal()] = true;
            }
            else if (combineLayers == false)
            {
                for (int i = 0; i < isLayerActive.length; i++)
                {
                    if (i != MeteoEarthConstants.Layers.TropicalStorms.ordinal())
                        isLayerActive[i] = false;
                }
            }

            if (aLayer == MeteoEarthConstants.Layers.CloudSimulation)
            {
                // Activating clouds with every sub-layer off would show nothing, so all three are
                // switched back on.
                if (isHighCloudLayerEnabled == false && isMediumCloudLayerEnabled == false && isLowCloudLayerEnabled == false)
                {
                    isHighCloudLayerEnabled = true;
                    isMediumCloudLayerEnabled = true;
                    isLowCloudLayerEnabled = true;
                }
            }
        }

        // Also reached for deactivation, which always succeeds, and listeners always fire.
        isLayerActive[aLayer.ordinal()] = aState;
        onLayerDataChanged();
    }
    
    public void setIsLayerVisible(MeteoEarthConstants.Layers aLayer, boolean aState)
    {
        isLayerVisible[aLayer.ordinal()] = aState;
        onLayerDataChanged();
    }

    public void setLightingEnabled(boolean isEnabled)
    {
        isLightingEnabled = isEnabled;

        onLayerDataChanged();
    }
	
	/**
	 * When the current and target rectangles do not overlap, an intermediate "elevator" rectangle
	 * centred between them is passed along; otherwise null is passed.
	 */
	public void startAnimationToViewRect(RectF aTargetViewRect)
	{
		//Calculate a view-rect elevator in order to transform the current view-rect to the target view-rect
		getCurrentViewRectGeoCoords(currentViewRect);

		RectF viewRectElevator = null;
		//In case the two rectangles intersect, no elevator is needed and viewRectElevator stays null
		if (!RectF.intersects(currentViewRect, aTargetViewRect))
		{
			//get current view center and target view center
			float sx = currentViewRect.centerX();
			float sy = currentViewRect.centerY();
			float ex = aTargetViewRect.centerX();
			float ey = aTargetViewRect.centerY();

			//Avoid crossing date line
			float dx = ex - sx;
			float dy = ey - sy;
			if (dx > 180)
				 dx -= 360;
			if (dx < -180)
				 dx += 360;
			//get longitude/latitude of the midpoint between both centers
			float vx = sx + 0.5f * dx;
			float vy = sy + 0.5f * dy;

			//Calculates an appropriate zoom level based on the way to travel
			float s = (float)Math.sqrt(dx*dx + dy*dy);
			// The size factor grows with the travel distance and is clamped to 0.5..3. 100° of
			// travel gives 3, making the elevator 6 times the current size; 10° gives 0.3, which
			// becomes 0.5, so the elevator equals the current size.
			s = Math.min(Math.max(0.03f * s, 0.5f),3);

			float viewRectElevatorWidth = (currentViewRect.width() + currentViewRect.width()) * s;
			float viewRectElevatorHeight = (currentViewRect.height() + currentViewRect.height()) * s;
			// The elevator height is kept between 180 / maxScale and 180 degrees while the aspect
			// ratio is preserved.
			if ((viewRectElevatorHeight) < 180.0f/maxScale)
			{
				float scale = (viewRectElevatorWidth / viewRectElevatorHeight);
				viewRectElevatorHeight = 180.0f/maxScale;
				viewRectElevatorWidth = scale * viewRectElevatorHeight;
			}
			else if (viewRectElevatorHeight > 180)
			{
				float scale = (viewRectElevatorWidth / viewRectElevatorHeight);
				viewRectElevatorHeight = 180.0f;
				viewRectElevatorWidth = scale * 180.0f;
			}

			viewRectElevator = new RectF(vx - 0.5f * viewRectElevatorWidth,
					vy - 0.5f * viewRectElevatorHeight, vx + 0.5f
							* viewRectElevatorWidth, vy + 0.5f * viewRectElevatorHeight);
		}

		//Update view rectangle
		sceneMgr.startSmoothViewTransition(currentViewRect, aTargetViewRect, viewRectElevator);

		// From now on updateOffsets follows the scene manager until the target is reached, the
		// animation is stopped, or zoomOnCenter is called.
		isViewRectAnimated = true;
	}

	public void stopViewRectAnimation()
	{
		isViewRectAnimated = false;
	}

	/**
	 * Call once per frame with the current surface size.
	 */
	public void update(int aResolutionX, int aResolutionY)
	{
		resolutionX = aResolutionX;
		resolutionY = aResolutionY;
		
		double currentTime = currentTime();
		deltaTime = (float)(currentTime - lastTime);
		lastTime = currentTime;
		upTime = currentTime - startTime;		//time since start

		// clamp the frame time
        deltaTime = Math.min(deltaTime, 0.1f);

		// Smooths the frame time by 10% per frame: 0.1 with a new delta of 0.016 becomes 0.0916.
		smoothFrameDuration = smoothFrameDuration + 0.1f * (deltaTime - smoothFrameDuration);
		updateOffsets(smoothFrameDuration);
		
		// Stored only after updateOffsets so that the resize check compared the new size with the
		// previous one.
		lastResolutionX = resolutionX;
		lastResolutionY = resolutionY;
	}

	/**
	 * Clamps to minScale..maxScale, keeps the screen centre fixed and cancels any running view
	 * animation.
	 */
	public void zoomOnCenter(float newZoom)
	{
		float prevZoom = viewScale;
		viewScale = newZoom;
		viewScale = Math.min(viewScale, maxScale);
		viewScale = Math.max(viewScale, minScale);

		// s equals 1/new - 1/old: going from 2 to 4 with resolutionX 1000 moves X by -125 and Y by
		// +62.5 at resolutionY 500.
		float s = (prevZoom - viewScale) / (prevZoom * viewScale);
		float moveX = 0.5f * resolutionX * s;
		float moveY = -0.5f * resolutionY * s;
		viewOffsetX += moveX;
		viewOffsetY += moveY;

		stopViewRectAnimation();
	} 
}
