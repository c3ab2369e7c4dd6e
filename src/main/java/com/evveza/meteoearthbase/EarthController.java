/*
 * Bridges the Java side of a globe renderer to a native library, keeping view, layer and fade
 * state in fields and handing it to native calls once per frame. A caller sets the view with
 * setViewParameters and then calls render, which counts down a delayed native start-up, advances
 * streaming, eases the fade values, pushes layer flags, and runs the native Update and Render.
 * Public wrappers turn the native array-output calls into FloatRef and IntRef results. A static
 * list of live controllers lets one controller reset preview controllers on low-memory devices.
 * The streaming service, asset cache and POI renderer are created in the constructor and released
 * in shutdown.
 */
package com.evveza.meteoearthbase;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;

import com.evveza.meteoearthbase.streaming.StreamingService;
import com.evveza.meteoearthbase.utils.AssetCache;
import com.evveza.meteoearthbase.utils.Display;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.IntRef;
import com.evveza.meteoearthbase.utils.Texture;
import com.evveza.meteoearthbase.utils.TextureUtils;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.ClimateDataType;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.ClimateLayers;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.Layers;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.NauticalDataType;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.TemperatureViewType;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.TimeDataType;

import java.util.ArrayList;
import java.util.Date;

/**
 * Instances own one native renderer each; every constructed instance is registered in
 * aliveEarthControllers until shutdown removes it.
 */
public class EarthController
{
    private static String TAG = EarthController.class.getSimpleName();

    /**
     * The ordinal of each constant is the texture type id passed to the native LoadTexture, so
     * reordering these constants changes which id each skybox face, the flare and the moon are
     * sent with.
     */
    enum StaticTextureType { STT_SGL_SBF_Front,STT_SGL_SBF_Back,STT_SGL_SBF_Left,STT_SGL_SBF_Right,STT_SGL_SBF_Top, STT_SGL_SBF_Bottom, STT_SGL_SunFlare, STT_SGL_Moon };

    private native void Initialize(String meteoEarthRootDir, boolean reserved);
    private native void Render(float heightLevelIndex, float timeIndex, float timeIndexWaveHeight, float timeIndexCurrent, float deltaTime, float approxScreenSize, int screenDefaultDPI, int resolutionX, int resolutionY, float viewScale, float viewOffsetX, float viewOffsetY, float lerp2Dto3D, long timeSince1970, float borderAlpha, float spaceAlpha, float poiAlpha, float detailAlpha, boolean lightingEnabled, float topBorderHeight, float bottomBorderHeight, float cityLightIntensity, boolean redraw, boolean renderStateBordersOnly);
    private native void Update(int perfLevel, int customPerfLevel, boolean didSrcDataChange, int maxNumHeightLevel, int maxNumTime, int maxNumTimeWaveHeight, int maxNumTimeCurrent, float elapsedTime);
    synchronized native void Resume();
    synchronized native void Pause();
    private native void Shutdown();
    private native boolean IsInitialized();
    public native void LoadDataTexture(byte[] data, int length, int dataType, int fileType);
    private native boolean GetNextDataTextureToLoad(int[] typesHeightAndTimeIndex, int maxNumTimeIndices);
    private native void LoadElevationData(byte[] data1, byte[] data2);
    private native boolean GetNextWorldMapTileToLoad(int[] levelxy, int maxlevel, boolean allowCoarse);
    public native void LoadWorldMapTile(byte[] data, int index, int x, int y, boolean flipRedBlueChannels, int level, int maxlevel, int fileType);
    public native void ReleaseTiledDataLayer();
    public native void ResetTiledDataLayer();
    private native void SetLayers(boolean shouldRenderTemperature, boolean shouldRenderPrecipitation, boolean shouldRenderClouds, boolean shouldRenderWind, boolean shouldRenderIsobars, boolean shouldRenderHighClouds, boolean shouldRenderMediumClouds, boolean shouldRenderLowClouds, boolean shouldRenderThunderStorm,
                                 boolean windSpeedEnabled, boolean isWindTemperatureEnabled, boolean isTemperatureOnLand, boolean isTemperatureOnWater, boolean nauticalData,
                                 boolean oceanCurrentEnabled, int temperatureViewType, boolean climateDataEnabled, int climateDataType, boolean temp1, boolean temp2, int nauticalDataType);
    public native void SetNumPOIs(int numPOIs);
    public native void UpdatePOI(int index, float x, float y, boolean enabled);
    public native void UpdatePOIEx(int index, float x, float y, boolean enabled, float u1, float v1, float u2, float v2, float offsetX, float offsetY, boolean larger, float scale);
    public native void UpdatePOITexture(int[] pixelData, int width, int height);
    private native boolean IsWeatherDataComplete();
    private native boolean IsBackgroundDataComplete();
    public native boolean IsWorldMapVisible();
    public native float GetPOIAlpha(int index);
    public native boolean AllowPOITextureUpdate();
    native int[] GetScreenshotData();
    private native int[] GetDataColorLUT(int dataType, float[] rangeOutput);
    private native boolean GetDataAtGeoCoord(float longitude, float latitude, int dataTypeIndex, float[] dataTypeOutput);
    private native boolean GetDataAtGeoCoordAndTimeIndex(float longitude, float latitude, int timeIndex, int dataTypeIndex, float[] dataTypeOutput);
    private native boolean ScreenToGeoCoords(float viewX, float viewY, float[] geoCoordOutput);
    private native void GeoToScreenCoords(float longitude, float latitude, float[] viewCoordOutput);
    public native void UpdateVector(int type, int index, int width, int height, int len, float screenX, float screenY, float screenZ, float diffX, float diffY, float diffZ, float speed, float helpA, float helpB, float helpC);
    public native void UpdateVectorPoint(int type, int index, float screenX, float screenY, float screenZ);
    public native void SetNumVectors(int arrayX);
    public native void SetNumPersistentParticles(int numParticles);
    public native void SetParticleGeoPosition(int index, float x, float y);
    private native int TestPOIHit(float viewX, float viewY);
    private native void GetParticleGeoPosition(int index, float[] result);
    public native void AddCustomWind(float lonDeg, float latDeg, float dirX, float dirY, float dirZ);
    private synchronized native void LoadTexture(int width, int height, int[] data, int textureType);

    public boolean IsPreview = false;
    /**
     * Shared by all instances; the constructor adds to it and shutdown removes from it, and
     * tryPerformDelayedInit walks it to find preview controllers.
     */
    static ArrayList<EarthController> aliveEarthControllers = new ArrayList<>();

    public long nativeInstancePtr;
    static
    {
        // Runs once when the class is loaded, so the native methods declared above resolve before
        // any instance exists.
        System.loadLibrary("meteoearthbase");
    }

    public boolean Is3DEnabled = true;
    public boolean IsLightingEnabled = true;
    public boolean IsPOIRenderingEnabled = false;
    public boolean IsWeatherDataComplete = false;
    public boolean IsBackgroundDataComplete = false;
    public float StateBorderAlpha = 0.5f;
    public float CityLightsIntensity = 1.0f;
    public boolean IsHighCloudLayerEnabled = true;
    public boolean IsMediumCloudLayerEnabled = true;
    public boolean IsLowCloudLayerEnabled = true;
    public boolean IsThunderStormEnabled = true;
    public boolean isWindSpeedEnabled = false;
    public boolean isWindTemperatureEnabled = true;
    public boolean isTemperatureOnLand = true;
    public boolean isTemperatureOnWater = false;
    public boolean renderStateBordersOnly = false;
    public TemperatureViewType temperatureViewType = TemperatureViewType.Forecast;
    public boolean isClimateDataEnabled = false;
    public ClimateDataType climateDataType = ClimateDataType.AmountPrecipitation;
    public NauticalDataType nauticalDataType = NauticalDataType.WaveHeight;
    public TropicalStormData tropicalStormData = null;
    public DeviceCompatibility.PerformanceLevel nativePerformanceLevel;
    public DeviceCompatibility.PerformanceLevel customPerformanceLevel;
    public VectorManager vectorMgr = null;

    private StreamingService streamingService;
    private AssetCache assetCache;
    private POIRenderer poiRenderer;

    private Context context;

    public int resolutionX;
    public int resolutionY;

    private float heightLevelIndex;
    private float timeIndex;
    private float timeIndexWaveHeight;
    private float timeIndexCurrent;
    private float deltaTime;
    private float viewScale;
    private float viewOffsetX;
    private float viewOffsetY;
    public long TimeSince1970 = 0;
    private float topBorderHeight = 0.0f;
    private float bottomBorderHeight = 0.0f;

    private float currentStateborderAlpha = 0.0f;
    private float spaceAlpha = 0.0f;
    private float poiAlpha = 0.0f;
    private float detailAlpha = 0.0f;
    private float lerp2Dto3D = 1.0f;
    /**
     * Indexed by Layers ordinal; sized by the NumLayers constant, so every layer constant before
     * it has a slot and all start disabled.
     */
    private boolean[] isLayerEnabled = new boolean[Layers.NumLayers.ordinal()];
    private boolean[] isClimateLayerEnabled = new boolean[ClimateLayers.NumClimateLayers.ordinal()];

    /**
     * Seconds of accumulated deltaTime to wait before the native side is initialized; both the
     * constructor and initializeInternal restart the countdown from this value.
     */
    private final float InitDelay;
    private float delayedInitTimeLeft;
    /**
     * Holds -1 until initialize runs, then the id of the thread that called it.
     */
    private long renderThreadId;

    /**
     * Scratch output arrays reused by the wrappers below; each wrapper copies the values into its
     * refs before returning, so callers never hold these arrays.
     */
    private int[] levelxy = new int[3];
    private int[] typesHeightAndTimeIndex = new int[3];
    private float[] posXY = new float[2];
    private float[] longlat = new float[2];
    private float[] screenXYZ = new float[3];
    private float[] dataResult = new float[1];

    public EarthController(Context context)
    {
        // With InitDelay at 1.0 and frames of 0.016 s, tryPerformDelayedInit needs about 63 render
        // calls before the native Initialize runs.
        InitDelay = 1.0f;
        delayedInitTimeLeft = InitDelay;
        renderThreadId = -1;
        this.context = context;
        streamingService = new StreamingService(context, this);
        assetCache = new AssetCache(context);
        poiRenderer = new POIRenderer(context, this);
        vectorMgr = new VectorManager();
        aliveEarthControllers.add(this);
    }

    private void CheckThread()
    {
    }

    public void updatePOIs()
    {
        // Advances POI animation by the deltaTime last passed to setViewParameters, not by a
        // freshly measured time.
        poiRenderer.update(deltaTime);
    }

    public void setPOIs(ArrayList<POI> pois)
    {
        poiRenderer.setPOIs(pois);
    }

    public int getPOIIndex(POI poi)
    {
        return poiRenderer.getPOIIndex(poi);
    }

    public POI testPOIHit(float viewX, float viewY)
    {
        // The native hit test reports no hit as a negative index, which is mapped to null here; a
        // non-negative index is looked up in the POI renderer's list.
        int index = TestPOIHit(viewX, viewY);
        return index < 0 ? null : poiRenderer.getPOI(index);
    }

    public void GeoToScreenCoords(float longitude, float latitude, FloatRef viewX, FloatRef viewY)
    {
        // Passing null for the depth ref makes the five-argument overload skip writing the third
        // component.
        GeoToScreenCoords(longitude, latitude, viewX, viewY, null);
    }

    public void GeoToScreenCoords(float longitude, float latitude, FloatRef viewX, FloatRef viewY, FloatRef viewZ)
    {
        // The native call fills the three-element screenXYZ array with x, y and depth; the
        // coordinates are passed through without the degree-to-radian scaling that
        // GetDataAtGeoCoord applies.
        GeoToScreenCoords(longitude, latitude, screenXYZ);
        viewX.setValue(screenXYZ[0]);
        viewY.setValue(screenXYZ[1]);
        if (viewZ != null)
            viewZ.setValue(screenXYZ[2]);
    }

    public boolean ScreenToGeoCoords(float viewX, float viewY, FloatRef longitude, FloatRef latitude)
    {
        // Both refs are written even when isHit is false, so callers should check the return value
        // before using the coordinates.
        boolean isHit = ScreenToGeoCoords(viewX, viewY, longlat);
        longitude.setValue(longlat[0]);
        latitude.setValue(longlat[1]);
        return isHit;
    }

    public boolean GetDataAtGeoCoord(float longitude, float latitude, int dataTypeIndex, FloatRef result)
    {
        CheckThread();
        // degrees to radians
        boolean isValid = GetDataAtGeoCoord(longitude * 0.017453292f, 0.017453292f * latitude, dataTypeIndex, dataResult);
        result.setValue(dataResult[0]);
        return isValid;
    }

    public void GetDataSeriesAtGeoCoord(float longitude, float latitude, TimeDataType dataType, float[] results)
    {
        CheckThread();
        // The length of results sets how many time indices are queried, from 0 to length minus 1;
        // an empty array makes no native calls.
        for (int timeIndex = 0; timeIndex < results.length; timeIndex++) {
            // degrees to radians; NaN where no data is available
            results[timeIndex] = GetDataAtGeoCoordAndTimeIndex(longitude * 0.017453292f, latitude * 0.017453292f, timeIndex, dataType.ordinal(), dataResult)
                    ? dataResult[0] : Float.NaN;
        }
    }

    public BitmapShader GetDataColorLUT(int dataType, FloatRef minValue, FloatRef maxValue, IntRef width, IntRef height)
    {
        // The native call fills range with the minimum and maximum data values; a null colour
        // array means no table exists for this type, and the refs are then left untouched.
        float[] range = new float[2];
        int[] colors = GetDataColorLUT(dataType, range);
        if (colors == null)
            return null;

        minValue.setValue(range[0]);
        maxValue.setValue(range[1]);
        // swap red and blue channels to get the ARGB layout expected by Bitmap
        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            // Bytes 0 and 2 are exchanged while alpha and green stay in place; for example
            // 0xFF0000FF becomes 0xFFFF0000.
            colors[i] = (color & 0xff) << 16 | (color >>> 24 & 0xff) << 24 | (color >>> 8 & 0xff) << 8
                    | (color >>> 16 & 0xff);
        }
        // The table is laid out as rows of at most 256 colours: 100 entries give 100 by 1, 256
        // give 256 by 1, and 1024 give 256 by 4.
        int lutWidth = colors.length <= 256 ? colors.length : 256;
        int lutHeight = Math.max(colors.length / 256, 1);
        width.setValue(lutWidth);
        height.setValue(lutHeight);
        Bitmap bitmap = Bitmap.createBitmap(colors, lutWidth, lutHeight, Bitmap.Config.ARGB_8888);
        // CLAMP on both axes makes lookups past either end reuse the edge colour instead of
        // wrapping.
        return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    public boolean GetNextDataTextureToLoad(IntRef dataType, IntRef heightLevel, IntRef timeIndex, int maxNumTimeIndices)
    {
        CheckThread();
        // The native call writes data type, height level and time index into the three slots,
        // which are copied out even when no texture is pending.
        boolean hasNext = GetNextDataTextureToLoad(typesHeightAndTimeIndex, maxNumTimeIndices);
        dataType.setValue(typesHeightAndTimeIndex[0]);
        heightLevel.setValue(typesHeightAndTimeIndex[1]);
        timeIndex.setValue(typesHeightAndTimeIndex[2]);
        return hasNext;
    }

    public boolean GetNextWorldMapTileToLoad(IntRef level, IntRef x, IntRef y, int maxlevel)
    {
        CheckThread();
        // Coarse tiles are not allowed from this wrapper; the three slots hold level, x and y in
        // that order.
        boolean hasNext = GetNextWorldMapTileToLoad(levelxy, maxlevel, false);
        level.setValue(levelxy[0]);
        x.setValue(levelxy[1]);
        y.setValue(levelxy[2]);
        return hasNext;
    }

    public void GetParticleGeoPosition(int index, FloatRef x, FloatRef y)
    {
        CheckThread();
        GetParticleGeoPosition(index, posXY);
        x.setValue(posXY[0]);
        y.setValue(posXY[1]);
    }

    void LoadTexture(String fileName, StaticTextureType textureType)
    {
        // Reads the image through TextureUtils and forwards its width, height and pixel array
        // together with the enum ordinal as the type id.
        Texture texture = TextureUtils.LoadTextureFromFile(context, fileName);
        LoadTexture(texture.width, texture.height, texture.data, textureType.ordinal());
    }

    long lastStartDate = 0;
    long lastEndDate = 0;
    /**
     * Compares the streaming service's current start and end times with the last seen pair; on the
     * first call both stored values are 0, so any non-epoch range counts as a change. A change
     * clears tropicalStormData so that render parses the cyclone XML again.
     */
    private boolean didSrcDataChange()
    {
        long newStartDate = streamingService.getStartDate().getTime();
        long newEndDate = streamingService.getEndDate().getTime();
        if (newStartDate != lastStartDate || newEndDate != lastEndDate) {
            lastStartDate = newStartDate;
            lastEndDate = newEndDate;
            tropicalStormData = null;
            return true;
        }
        return false;
    }

    /**
     * Releases the Java-side services before the native instance, and only calls the native
     * Shutdown when the instance reports it is initialized. Afterwards streamingService,
     * assetCache, poiRenderer and context are null, so render and the delegating getters below
     * depend on them and are not to be called on this instance.
     */
    void shutdown()
    {
        synchronized (this) {
            shutdownExternalResources();

            if (IsInitialized())
                Shutdown();

            aliveEarthControllers.remove(this);
        }
    }

    void initialize()
    {
        synchronized (this) {
            initializeInternal();
        }
    }

    /**
     * If a native instance exists it is torn down and every fade value drops to 0, so borders,
     * space, POIs and detail fade back in after the next start-up; the completeness flags are
     * cleared for the same reason. The delay countdown restarts in both cases, and the calling
     * thread is recorded.
     */
    private void initializeInternal()
    {
        if (IsInitialized()) {
            Shutdown();
            poiRenderer.invalidate();
            topBorderHeight = 0;
            bottomBorderHeight = 0;
            currentStateborderAlpha = 0;
            spaceAlpha = 0;
            poiAlpha = 0;
            detailAlpha = 0;
            IsWeatherDataComplete = false;
            IsBackgroundDataComplete = false;
        }
        delayedInitTimeLeft = InitDelay;
        renderThreadId = Thread.currentThread().getId();
    }

    /**
     * streamingService and poiRenderer get their own shutdown calls before every reference is
     * dropped; assetCache and context are simply released.
     */
    private void shutdownExternalResources()
    {
        streamingService.shutdown();
        poiRenderer.shutdown();
        streamingService = null;
        assetCache = null;
        poiRenderer = null;
        context = null;
    }

    void updateResolution(int resolutionX, int resolutionY) {
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
    }

    /**
     * Each frame first tries the delayed start-up and returns early until the native instance
     * exists, so nothing below runs during the first InitDelay seconds.
     */
    synchronized void render(boolean redraw)
    {
        tryPerformDelayedInit();

        if (!IsInitialized())
            return;

        streamingService.UpdateStreaming();

        int maxNumHeightLevel = 0, maxNumTime = 0, maxNumTimeWaveHeight = 0, maxNumTimeCurrent = 0;
        // When the data service is not connected all four counts stay 0, which makes
        // isWeatherDataValid false and so switches off lighting and fades out the space backdrop.
        if (isDataServiceConnected()) {
            maxNumHeightLevel = getMaxNumHeightLevels();
            maxNumTime = getMaxNumTimeIndices();
            maxNumTimeWaveHeight = getMaxNumTimeIndicesWaveHeight();
            maxNumTimeCurrent = getMaxNumTimeIndicesCurrent();
        }

        float targetLerp2Dto3D = this.Is3DEnabled ? 1.0f : 0.0f;
        // Exponential easing toward 1 in 3D and 0 in 2D; with deltaTime 0.05 the factor is 0.25,
        // so from 0 it goes to 0.25, then 0.4375. A deltaTime of 0.2 s or more reaches the target
        // in one frame.
        lerp2Dto3D = lerp2Dto3D + (targetLerp2Dto3D - lerp2Dto3D) * Math.min(deltaTime * 5.0f, 1.0f);

        // Borders and POIs only show when the globe is zoomed to a scale of at least 1, or 3D is
        // off, and the world map is visible.
        boolean isViewIn3DMode = (this.viewScale >= 1.0f || !Is3DEnabled) && IsWorldMapVisible();
        boolean isWeatherDataValid = (maxNumHeightLevel > 0) && (maxNumTime > 0);

        float targetStateBorderAlpha = isViewIn3DMode ? this.StateBorderAlpha : 0.0f;
        // The easing factor is clamped to 0 through 1, so a negative deltaTime freezes the value
        // and a long frame lands exactly on the target; borders and POIs ease at twice deltaTime,
        // space and detail at five times.
        currentStateborderAlpha = currentStateborderAlpha + (targetStateBorderAlpha - currentStateborderAlpha) * Math.min(Math.max(deltaTime * 2.0f, 0.0f), 1.0f);

        float targetPoiAlpha = isViewIn3DMode && IsPOIRenderingEnabled ? 1.0f : 0.0f;
        poiAlpha = poiAlpha + (targetPoiAlpha - poiAlpha) * Math.min(Math.max(deltaTime * 2.0f, 0.0f), 1.0f);

        float targetSpaceAlpha = IsLightingEnabled && isWeatherDataValid && this.Is3DEnabled ? 1.0f : 0.0f;
        spaceAlpha = spaceAlpha + (targetSpaceAlpha - spaceAlpha) * Math.min(Math.max(deltaTime * 5.0f, 0.0f), 1.0f);

        float targetDetailAlpha = IsWorldMapVisible() ? 1.0f : 0.0f;
        detailAlpha = detailAlpha + (targetDetailAlpha - detailAlpha) * Math.min(Math.max(deltaTime * 5.0f, 0.0f), 1.0f);

        // Nautical data or ocean currents force temperature off land and onto water, overriding
        // the caller's land and water flags.
        boolean isNauticalDataEnabled = isLayerEnabled[Layers.NauticalData.ordinal()] || isLayerEnabled[Layers.OceanCurrent.ordinal()];
        boolean isTemperatureOnLand = !isNauticalDataEnabled && this.isTemperatureOnLand;
        boolean isTemperatureOnWater = isNauticalDataEnabled || this.isTemperatureOnWater;

        // The temperature flag is set when the temperature layer or either climate temperature
        // layer is on; the two arguments after climateDataType are always passed as false.
        this.SetLayers(
                (
                        isLayerEnabled[Layers.Temperature.ordinal()]
                                || isClimateLayerEnabled[ClimateLayers.AirTemperature.ordinal()]
                                || isClimateLayerEnabled[ClimateLayers.SeaSurfaceTemperature.ordinal()]
                ),
                isLayerEnabled[Layers.Precipitation.ordinal()], isLayerEnabled[Layers.CloudSimulation.ordinal()], isLayerEnabled[Layers.Wind.ordinal()], isLayerEnabled[Layers.Isobares.ordinal()],
                this.IsHighCloudLayerEnabled, this.IsMediumCloudLayerEnabled, this.IsLowCloudLayerEnabled, this.IsThunderStormEnabled, this.isWindSpeedEnabled, this.isWindTemperatureEnabled,
                isTemperatureOnLand, isTemperatureOnWater, isLayerEnabled[Layers.NauticalData.ordinal()], isLayerEnabled[Layers.OceanCurrent.ordinal()], this.temperatureViewType.ordinal(),
                this.isClimateDataEnabled, this.climateDataType.ordinal(), false, false, this.nauticalDataType.ordinal());

        vectorMgr.updateVectorsWithDeltaTime(deltaTime, this);

        // Evaluated once per frame before Update, since it also resets tropicalStormData when the
        // date range has moved.
        boolean didSrcDataChange = didSrcDataChange();
        try {
            // Both performance levels are dereferenced here, so a null level throws inside the
            // try; the frame is then logged and skipped before Render.
            Update(nativePerformanceLevel.ordinal(), customPerformanceLevel.ordinal(), didSrcDataChange, maxNumHeightLevel, maxNumTime, maxNumTimeWaveHeight, maxNumTimeCurrent, deltaTime);
        }
        catch (java.lang.NullPointerException e) {
            Log.e(TAG,"ERROR: NullPointerException -> render(boolean) - " + e);
            return;
        }

        // Screen size, DPI and the resolution from updateResolution are read fresh each frame and
        // passed alongside the eased fade values.
        float approxScreenSize = Display.getApproxScreenSize(context);
        int screenDefaultDPI = context.getResources().getDisplayMetrics().densityDpi;
        Render(heightLevelIndex, timeIndex, timeIndexWaveHeight, timeIndexCurrent, deltaTime, approxScreenSize, screenDefaultDPI, resolutionX, resolutionY, viewScale, viewOffsetX, viewOffsetY, lerp2Dto3D, TimeSince1970, currentStateborderAlpha, spaceAlpha, poiAlpha, detailAlpha,
                IsLightingEnabled && isWeatherDataValid, topBorderHeight, bottomBorderHeight, CityLightsIntensity, redraw, renderStateBordersOnly);

        // The completeness flags are refreshed after Render so callers read the state of the frame
        // just drawn.
        IsWeatherDataComplete = IsWeatherDataComplete();
        IsBackgroundDataComplete = IsBackgroundDataComplete();

        String newTropicalStormXML = streamingService.getTropicalCycloneXML();
        // The XML is parsed at most once per date range: tropicalStormData stays set until
        // didSrcDataChange clears it.
        if (tropicalStormData == null && newTropicalStormXML != null) {
            tropicalStormData = new TropicalStormData(newTropicalStormXML);
        }
    }

    /**
     * Until the native instance exists, deltaTime is subtracted each call; once the countdown
     * reaches 0 or below, the native side is started on the following call.
     */
    synchronized void tryPerformDelayedInit()
    {
        if (!IsInitialized()) {
            if (delayedInitTimeLeft > 0)
                delayedInitTimeLeft -= deltaTime;
            else {
                // The total memory is queried once and cached in the static field for all
                // controllers; totalMem>>20 turns bytes into megabytes, so 2147483648 bytes give
                // 2048. Below Jelly Bean the value stays 0, which counts as low memory.
                if (totalDeviceMemoryInMegaBytes == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.getMemoryInfo(memoryInfo);
                    totalDeviceMemoryInMegaBytes = memoryInfo.totalMem>>20;
                }

                // on low-memory devices, shut down the preview renderers before the main renderer initializes
                if (totalDeviceMemoryInMegaBytes < 1024) {
                    // Iterates over an array copy of the shared list, and skips this controller
                    // and any controller that is not a preview.
                    for (Object ecObj : aliveEarthControllers.toArray()) {
                        EarthController ec = (EarthController)ecObj;
                        if (ec != this && ec.IsPreview) {
                            // keep the preview's render thread id across the reset
                            synchronized (ec) {
                                long renderThreadId = ec.renderThreadId;
                                // Tearing down the preview's native instance and restarting its
                                // countdown frees memory for this controller; initializeInternal
                                // overwrites renderThreadId with the current thread, hence the
                                // save and restore around it.
                                ec.initializeInternal();
                                ec.renderThreadId = renderThreadId;
                            }
                        }
                    }
                }

                String assetPathToRoot = assetCache.getRootDir();
                // The asset cache root directory is handed to the native side first, and the
                // textures and elevation data below are loaded only after Initialize.
                Initialize(assetPathToRoot, false);
                LoadTexture("textures/skybox/front.png", StaticTextureType.STT_SGL_SBF_Front);
                LoadTexture("textures/skybox/back.png", StaticTextureType.STT_SGL_SBF_Back);
                LoadTexture("textures/skybox/left.png", StaticTextureType.STT_SGL_SBF_Left);
                LoadTexture("textures/skybox/right.png", StaticTextureType.STT_SGL_SBF_Right);
                LoadTexture("textures/skybox/top.png", StaticTextureType.STT_SGL_SBF_Top);
                LoadTexture("textures/skybox/bottom.png", StaticTextureType.STT_SGL_SBF_Bottom);
                LoadTexture("textures/sun/lensflare0.png", StaticTextureType.STT_SGL_SunFlare);
                LoadTexture("textures/moon/moon.jpg", StaticTextureType.STT_SGL_Moon);

                // Both elevation files are read as raw bytes from the asset base and passed
                // together in one native call.
                byte[] elevation1Data = TextureUtils.LoadRawFileFromAssetBase(this.context, "elevation/elevation_ecmwf_ref.jp2");
                byte[] elevation2Data = TextureUtils.LoadRawFileFromAssetBase(this.context, "elevation/elevation_srtm.jp2");
                LoadElevationData(elevation1Data, elevation2Data);
            }
        }
    }

    public void restoreRuntimeData(SharedPreferences prefs)
    {
        // The stored int is used as an index into the enum values, so it must be a valid ordinal;
        // when nothing is stored the Unknown level is used.
        customPerformanceLevel = DeviceCompatibility.PerformanceLevel.values()[prefs.getInt("performanceLevel", DeviceCompatibility.PerformanceLevel.Unknown.ordinal())];
    }

    public void saveRuntimeData(SharedPreferences.Editor editor)
    {
        // Pairs with restoreRuntimeData through the same key; customPerformanceLevel must be set
        // before saving, as its ordinal is taken directly.
        editor.putInt("performanceLevel", customPerformanceLevel.ordinal());
    }

    public void setLayer(Layers layer, boolean isEnabled)
    {
        // Only records the flag; render reads it and forwards the combined layer set to the native
        // side on the next frame.
        isLayerEnabled[layer.ordinal()] = isEnabled;
    }

    public boolean isLayerActive(Layers layer)
    {
        return isLayerEnabled[layer.ordinal()];
    }

    public void setClimateLayer(ClimateLayers layer, boolean isEnabled)
    {
        // The air and sea surface temperature slots feed the temperature flag that render passes
        // to SetLayers.
        isClimateLayerEnabled[layer.ordinal()] = isEnabled;
    }

    /**
     * Meant to be called before each render: deltaTime drives every fade and the start-up
     * countdown, so a deltaTime of 0 keeps the countdown from ever finishing.
     */
    public void setViewParameters(float heightLevelIndex, float timeIndex, float timeIndexWaveHeight, float timeIndexCurrent, float deltaTime,
                                  float viewScale, float viewOffsetX, float viewOffsetY, float topBorderHeight, float bottomBorderHeight)
    {
        this.heightLevelIndex = heightLevelIndex;
        this.timeIndex = timeIndex;
        this.timeIndexWaveHeight = timeIndexWaveHeight;
        this.timeIndexCurrent = timeIndexCurrent;
        this.deltaTime = deltaTime;
        this.viewScale = viewScale;
        this.viewOffsetX = viewOffsetX;
        this.viewOffsetY = viewOffsetY;
        this.topBorderHeight = topBorderHeight;
        this.bottomBorderHeight = bottomBorderHeight;
    }

    /**
     * These delegate to the streaming service; render uses the four max-count getters each frame
     * while connected.
     */
    void checkForDataUpdate() { streamingService.checkForDataUpdate(); }
    public boolean hasConnectionIssues() { return  streamingService.hasConnectionIssues(); }
    public long getTrafficInBytes() { return streamingService.getTraffic(); }
    public boolean isDataServiceConnected() { return streamingService.isDataServiceConnected(); }
    public Date getStartDate() { return streamingService.getStartDate(); }
    public Date getEndDate() { return streamingService.getEndDate(); }
    public int getPressureLevel(int heightLevel, int heightLevelSeaLevel) { return  streamingService.getPressureLevel(heightLevel, heightLevelSeaLevel); }
    public int getMaxNumHeightLevels() { return streamingService.getMaxNumHeightLevels(); }
    public int getMaxNumTimeIndices() { return  streamingService.getMaxNumTimeIndices(); }
    public int getMaxNumTimeIndicesWaveHeight() { return  streamingService.getMaxNumTimeIndicesWaveHeight(); }
    public int getMaxNumTimeIndicesCurrent() { return  streamingService.getMaxNumTimeIndicesCurrent(); }

    /**
     * Cached once in tryPerformDelayedInit and shared across all controllers; 0 means not yet
     * measured or not measurable.
     */
    static long totalDeviceMemoryInMegaBytes = 0;
}
