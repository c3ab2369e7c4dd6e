/*
 * Robolectric tests that drive the globe activity through GlobeScreen, which opens MainActivity
 * and plays the renderer's frames by hand, while a MapServerStub serves the files under
 * stubs/mapserver. Each test switches layers or options on the live EarthViewState, waits with
 * waitFor or loaded until data is in and the view is still, then acts through clicks or synthetic
 * MotionEvents. It checks view visibility and text, drawn pixels, started intents and the
 * renderer's fields. Expected data values are computed by dataAt from the same grid bytes the
 * server serves, so the assertions follow those files rather than fixed numbers.
 */
package com.mg.meteoearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.evveza.meteoearth.preferences.WeatherPreferences;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.WebViewActivity;
import com.evveza.meteoearth.views.Picker;
import com.evveza.meteoearth.views.maxipicker.MaxiPicker;
import com.evveza.meteoearth.views.maxipicker.MaxiPickerClimateChartView;
import com.evveza.meteoearthbase.DeviceCompatibility.PerformanceLevel;
import com.evveza.meteoearthbase.POI;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.ClimateLayers;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.Layers;
import com.mg.framework.talnelio.model.AltitudeUnits;
import com.mg.framework.talnelio.model.Converter;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.stub.MapServerStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The globe screen's info panel, crosshair picker, callouts, quick settings, storm list and
 * webcams, with the map-server, feed and webcam stand-ins (stubs/) up.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobePanelsTest {

    /** Berlin; the stand-in's webcam 1010 stands there too. */
    private static final float LON = 13.3777f, LAT = 52.5163f;

    /**
     * The shadow of this application records started activities and popup windows, which tests
     * read right after a click.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MapServerStub server;
    private GlobeScreen screen;

    @Before
    public void open() throws Exception {
        // The server starts before the screen, so requests made by the frames drawn on opening
        // have something to answer them.
        server = MapServerStub.start(new File("stubs/mapserver"));
        // frames(0.2f) draws 0.2 × 25 = 5 frames, sleeping 40 ms before each.
        screen = new GlobeScreen(null).frames(0.2f);
    }

    @After
    public void close() {
        // The activity is torn down before the server stops, so it is never left running against a
        // stopped server.
        screen.close();
        server.stop();
    }

    /**
     * The renderer reads this live state on later frames, so a change made here shows up only
     * after frames are drawn.
     */
    private EarthViewState state() {
        return screen.earthView.settings;
    }

    private View find(int id) {
        return screen.activity.findViewById(id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Unlike GlobeScreen.waitFor, which only idles the looper, this draws one frame per round
     * (0.04 s × 25 = 1). Conditions that depend on rendering can therefore progress. A condition
     * that already holds returns at once without drawing.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The 20 s deadline is wall time, and a timeout fails the test with the awaited
            // thing's name.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            screen.frames(0.04f);
        }
    }

    /** Waits until the shown layers' data is loaded and the view stands still (a first start zooms to a favourite). */
    private void loaded() {
        // at() is only meaningful once the view has stopped moving, so every test that taps or
        // presses a place calls this first.
        waitFor("the data and view", () -> screen.earthView.getEarthCtrl().IsWeatherDataComplete && !state().isViewAnimating());
    }

    /** Where a place is on the globe view. */
    private float[] at(float lon, float lat) {
        FloatRef x = new FloatRef(), y = new FloatRef();
        // The result is in the globe view's own coordinates. Anything dispatched through the
        // activity must add the view's window offset, as the picker test does.
        screen.earthView.getEarthCtrl().GeoToScreenCoords(lon, lat, x, y);
        return new float[] { x.getValue(), y.getValue() };
    }

    /**
     * The value of a data file of the map-server stand-in at a place: its bytes are a grid over the
     * globe, twice as wide as high, row 0 at the north pole (the renderer stand-in reads them so).
     */
    private static int dataAt(String file, float lon, float lat) throws Exception {
        byte[] data = Files.readAllBytes(Paths.get("stubs/mapserver/tiles.example/grib", file));
        // The grid is twice as wide as high, so length = 2 × rows², and rows = sqrt(length / 2).
        // For example, 20000 bytes gives 100 rows of 200. Math.max keeps rows at least 1 for a
        // tiny file, so the division cannot be by zero.
        int rows = Math.max(1, (int) Math.sqrt(data.length / 2.0)), cols = data.length / rows;
        // Example with 100 × 200: Berlin's row is (90 − 52.5163) / 180 × 100 = 20.8, so 20, and
        // its column is (13.3777 + 180) / 360 × 200 = 107.4, so 107. That reads byte 20 × 200 +
        // 107 = 4107, and & 0xff turns the signed byte into 0–255.
        return data[(int) ((90 - lat) / 180 * rows) * cols + (int) ((lon + 180) / 360 * cols)] & 0xff;
    }

    /**
     * Both events of a gesture pass the same downTime so they form one gesture. Meta state is 0.
     */
    private static MotionEvent touch(int action, float x, float y, long downTime) {
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private void longPress(float[] point) {
        long down = SystemClock.uptimeMillis();
        screen.globe.onTouchEvent(touch(MotionEvent.ACTION_DOWN, point[0], point[1], down));
        // Advancing the main looper a second between down and up lets delayed callbacks posted by
        // the down run while the touch is still held. This is what separates a long press from a
        // tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.globe.onTouchEvent(touch(MotionEvent.ACTION_UP, point[0], point[1], down));
        screen.frames(0.2f);
    }

    private void tap(float[] point) {
        long down = SystemClock.uptimeMillis();
        screen.globe.onTouchEvent(touch(MotionEvent.ACTION_DOWN, point[0], point[1], down));
        screen.globe.onTouchEvent(touch(MotionEvent.ACTION_UP, point[0], point[1], down));
        // Here the up follows the down at once, and only then is the looper idled, so delayed
        // handling of the tap runs before the frames.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.frames(0.2f);
    }

    /**
     * The view must already be laid out with a non-zero size, since Bitmap.createBitmap rejects a
     * zero width or height.
     */
    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Bounds are in the parent's coordinates, so for a child of the chart they pick out its pixels
     * in the chart's bitmap.
     */
    private static Rect bounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Only exact ARGB matches count, so blended edge pixels are missed, and callers use the result
     * as a lower bound.
     */
    private static int count(Bitmap bitmap, Rect area, int color) {
        int n = 0;
        for (int y = area.top; y < area.bottom; y++)
            for (int x = area.left; x < area.right; x++)
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
        return n;
    }

    /**
     * Reads the names of the rows the list has laid out, including the footer, whose name is
     * empty.
     */
    private List<String> infoRows() {
        ListView list = (ListView) find(R.id.info).findViewById(R.id.layersListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(text(list.getChildAt(i), R.id.layerNameTextView));
        return names;
    }

    @Test
    public void infoPanelListsTheActiveLayersWithTheirSpectra() {
        state().setLayerActive(Layers.Temperature, true);
        loaded();
        // The same button opens and closes the panel.
        find(R.id.btnInfo).performClick();
        screen.frames(0.2f);
        assertEquals(View.VISIBLE, find(R.id.info).getVisibility());
        // the footer row has no name
        assertEquals(List.of("Temperature", "Wind", ""), infoRows());

        ListView list = (ListView) find(R.id.info).findViewById(R.id.layersListView);
        View spectrum = list.getChildAt(0).findViewById(R.id.infoSpectrumView);
        assertEquals(View.VISIBLE, spectrum.getVisibility());
        // the renderer's colour table runs from blue at the lowest value to red at the highest
        Bitmap bar = drawn(spectrum);
        // Both samples are at a quarter of the height: one at x = 1 and one three quarters across,
        // for example x = 300 on a 400-px bar.
        int low = bar.getPixel(1, bar.getHeight() / 4), high = bar.getPixel(spectrum.getWidth() - spectrum.getWidth() / 4, bar.getHeight() / 4);
        assertTrue(Color.blue(low) > 200 && Color.red(low) < 50);
        assertTrue(Color.red(high) > 150 && Color.blue(high) < 100);
        // Row 2 is the footer, which shows no spectrum.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.infoSpectrumView).getVisibility());

        // closed, a layer added, opened again: the list follows
        find(R.id.btnInfo).performClick();
        assertEquals(View.GONE, find(R.id.info).getVisibility());
        // The layer changes while the panel is closed, so reopening must rebuild the list.
        // Precipitation is listed before Wind although it was activated last, so the order does
        // not follow activation.
        state().setLayerActive(Layers.Precipitation, true);
        find(R.id.btnInfo).performClick();
        screen.frames(0.2f);
        assertEquals(List.of("Temperature", "Precipitation", "Wind", ""), infoRows());
    }

    @Test
    public void pickerShowsTheValueAtItsPlaceAndCanBeDragged() throws Exception {
        // With Wind off, Temperature is the only layer, so the picker shows its value.
        state().setLayerActive(Layers.Wind, false);
        state().setLayerActive(Layers.Temperature, true);
        loaded();
        find(R.id.togglePickerButton).performClick();
        screen.frames(0.2f);
        Picker picker = (Picker) find(R.id.picker);
        assertEquals(View.VISIBLE, picker.getVisibility());

        // drag the crosshair from the middle of the globe to Berlin
        int[] window = new int[2];
        screen.earthView.getLocationInWindow(window);
        // The crosshair's centre is its translation plus pivot in the globe view's coordinates,
        // plus the view's window offset for activity dispatch.
        float fromX = picker.getTranslationX() + picker.getPivotX() + window[0], fromY = picker.getTranslationY() + picker.getPivotY() + window[1];
        float[] to = at(LON, LAT);
        long down = SystemClock.uptimeMillis();
        screen.activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, fromY, down));
        // A move halfway to the target comes before the final move, so the gesture is a drag over
        // several steps.
        screen.activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, (fromX + to[0] + window[0]) / 2, (fromY + to[1] + window[1]) / 2, down));
        screen.activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, to[0] + window[0], to[1] + window[1], down));
        screen.activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, to[0] + window[0], to[1] + window[1], down));
        screen.frames(0.3f);
        // The crosshair's centre must end within 1 px of Berlin's screen x.
        assertEquals(to[0], picker.getTranslationX() + picker.getPivotX(), 1);

        Settings units = Settings.getInstance();
        // The expected text is the grid byte at Berlin passed through the app's formatter in the
        // current temperature unit.
        assertEquals(AltitudeUnits.formatTemperature(dataAt("t/0/t_0_00.grb", LON, LAT), units.getTemperatureUnit()), text(picker, R.id.dataTextView));
        assertEquals(AltitudeUnits.temperatureUnit(units.getTemperatureUnit()), text(picker, R.id.unitTextView));

        // The picker stays put, so after switching layers it must re-read the new layer at the
        // same place.
        state().setLayerActive(Layers.Temperature, false);
        state().setLayerActive(Layers.Precipitation, true);
        loaded();
        screen.frames(0.2f);
        assertEquals(AltitudeUnits.formatPrecipitation(dataAt("preca/0/preca_0_00.grb", LON, LAT), units.getPrecipitationUnit()), text(picker, R.id.dataTextView));
        assertEquals(AltitudeUnits.precipitationUnit(units.getPrecipitationUnit()), text(picker, R.id.unitTextView));
    }

    @Test
    public void longPressPinsAForecastCalloutWithTheDataOfThePlace() throws Exception {
        // Favourites are off, so the press lands on the globe rather than on the favourite name
        // the next test finds near Berlin.
        state().isFavoritesEnabled = false;
        state().setLayerActive(Layers.Temperature, true);
        state().setLayerActive(Layers.Precipitation, true);
        state().setLayerActive(Layers.CloudSimulation, true);
        loaded();
        View callout = find(R.id.forecastPicker);
        assertEquals(View.INVISIBLE, callout.getVisibility());

        longPress(at(LON, LAT));
        assertEquals(View.VISIBLE, callout.getVisibility());
        // Coordinates show to one decimal with hemisphere letters: 52.5163 becomes N 52.5 and
        // 13.3777 becomes E 13.4.
        assertEquals("N 52.5 / E 13.4", text(callout, R.id.titleTextView));
        Settings units = Settings.getInstance();
        assertEquals(AltitudeUnits.formatTemperature(dataAt("t/0/t_0_00.grb", LON, LAT), units.getTemperatureUnit()) + " "
                + AltitudeUnits.temperatureUnit(units.getTemperatureUnit()), text(callout, R.id.temperatureTextView));
        // The speed is the magnitude of the u and v components divided by 0.52. For example, u = 3
        // and v = 4 give 5 / 0.52 ≈ 9.6 before unit conversion.
        float u = dataAt("u/0/u_0_00.grb", LON, LAT), v = dataAt("v/0/v_0_00.grb", LON, LAT);
        assertEquals(AltitudeUnits.formatSpeed((float) Math.sqrt(u * u + v * v) / 0.52f, units.getWindUnit()) + " "
                + AltitudeUnits.windSpeedUnit(units.getWindUnit()), text(callout, R.id.windTextView));
        assertEquals(View.VISIBLE, callout.findViewById(R.id.windArrow).getVisibility());
        // The weather symbol must be a BitmapDrawable with a bitmap, or the cast or the check
        // fails.
        assertNotNull(((BitmapDrawable) ((ImageView) callout.findViewById(R.id.weatherSymbol)).getDrawable()).getBitmap());

        // a tap beside it removes it
        tap(at(LON - 40, LAT - 40));
        assertEquals(View.INVISIBLE, callout.getVisibility());
    }

    @Test
    public void tappingAFavouritePinsTheCalloutToItAndItsButtonOpensThePartnerAppOrItsStorePage() throws Exception {
        loaded();
        // Favourite names appear only some frames after loading, so the test waits until a hit
        // test at that point returns a Name POI.
        waitFor("favourite names on the globe", () -> {
            float[] berlin = at(13.37788f, 52.5337f);
            POI hit = screen.earthView.getEarthCtrl().testPOIHit(berlin[0], berlin[1]);
            return hit != null && hit.type == POI.Type.Name;
        });
        tap(at(13.37788f, 52.5337f));
        View callout = find(R.id.forecastPicker);
        assertTrue(((MaxiPicker) callout).isPinned());
        assertEquals("Berlin", text(callout, R.id.titleTextView));

        // the partner app is not installed: its store page
        callout.findViewById(R.id.talnelioImageButton).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.mg.android", store.getDataString());

        // installed: it opens on the callout's place
        ComponentName partner = new ComponentName("com.mg.android", "com.mg.android.Start");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(partner);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(partner, launcher);
        callout.findViewById(R.id.talnelioImageButton).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(partner, started.getComponent());
        // The location extra is checked only for the place's name.
        assertTrue(started.getStringExtra("com.mg.talnelio.locationvalue").contains("Berlin"));
    }

    @Test
    public void climateCalloutChartsTheYearOfItsPlace() {
        // The climate view is switched on before its layer is activated.
        find(R.id.toggleClimateViewButton).performClick();
        state().setClimateLayerActive(ClimateLayers.AirTemperature, true);
        loaded();
        longPress(at(LON, LAT));
        View callout = find(R.id.climatePicker);
        assertEquals(View.VISIBLE, callout.getVisibility());
        // Only one callout shows at a time; the climate callout replaces the forecast one.
        assertEquals(View.INVISIBLE, find(R.id.forecastPicker).getVisibility());

        // temperatures as lines above, precipitation days as bars below
        MaxiPickerClimateChartView chart = (MaxiPickerClimateChartView) callout.findViewById(R.id.chartView);
        // The plots are taken by position in the chart: 0 for temperatures and 2 for
        // precipitation.
        View temperatures = chart.getChildAt(0), precipitation = chart.getChildAt(2);
        // The check waits until at least 21 pixels of the line colour and 201 of the bar colour
        // are drawn inside each plot's bounds. It redraws the chart on every check.
        waitFor("the charts", () -> chart.isAllValid() && temperatures.getHeight() > 0
                && count(drawn(chart), bounds(temperatures), 0xFF00DD00) > 20 && count(drawn(chart), bounds(precipitation), 0xFF007FFF) > 200);
        assertTrue(temperatures.getHeight() > precipitation.getHeight());

        // the highs of the place's year: Berlin's July is warmer than its January; points 1 and 7 are January and July
        XYSeries highs = ((XYPlot) temperatures).getSeriesSet().stream().filter(series -> "tmax".equals(series.getTitle())).findFirst().get();
        float january = highs.getY(1).floatValue();
        assertTrue(highs.getY(7).floatValue() > january);
        // near the equator January is warmer than at Berlin
        longPress(at(LON, 5));
        // highs is not fetched again, so this relies on the same series object being updated for
        // the new place.
        waitFor("the equator's chart", () -> highs.getY(1).floatValue() > january);
    }

    /** Shows the webcam layer and waits until Berlin's webcam is a POI on the globe. */
    private POI webcamAtBerlin() {
        state().isFavoritesEnabled = false;
        state().setLayerActive(Layers.WebCams, true);
        loaded();
        // A one-element array lets the lambda hand out the POI it found.
        POI[] hit = new POI[1];
        waitFor("the webcam POI", () -> {
            float[] point = at(LON, LAT);
            // The hit test is 10 px above Berlin's screen point, the same offset the tap test
            // uses.
            hit[0] = screen.earthView.getEarthCtrl().testPOIHit(point[0], point[1] - 10);
            return hit[0] != null;
        });
        return hit[0];
    }

    @Test
    public void aWebcamInViewBecomesAPoi() {
        POI webcam = webcamAtBerlin();
        assertEquals(POI.Type.WebCam, webcam.type);
        assertEquals(1010, webcam.id);
        assertEquals(View.VISIBLE, find(R.id.webCamLabel).getVisibility());
        // its image is the service's picture of it
        assertTrue(webcam.img.getWidth() > 100);
    }

    @Test
    public void tappingAWebcamOpensItsCalloutAndItsPreviewTheWebPage() {
        webcamAtBerlin();
        float[] point = at(LON, LAT);
        // The tap uses the same 10-px offset at which the hit test found the webcam.
        tap(new float[] { point[0], point[1] - 10 });
        View callout = find(R.id.webcamPicker);
        assertEquals(View.VISIBLE, callout.getVisibility());
        assertEquals(View.INVISIBLE, find(R.id.forecastPicker).getVisibility());
        assertEquals("Berlin: Brandenburg Gate", text(callout, R.id.webCamTitleTextView));
        ImageView preview = (ImageView) callout.findViewById(R.id.previewImageButton);
        // The preview counts as loaded only when it is a bitmap at least 128 px wide.
        waitFor("the preview", () -> preview.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() >= 128);

        // The click must start WebViewActivity with the webcam's page address as its data.
        preview.performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://www.webcams.travel/webcam/1010", page.getDataString());
    }

    @Test
    public void eachQuickSettingChangesTheViewState() {
        find(R.id.btnQuickSettings).performClick();
        screen.frames(0.1f);
        View panel = shadowOf(app).getLatestPopupWindow().getContentView();
        // the panel keeps its width, though it wraps its content
        assertEquals(260 * app.getResources().getDisplayMetrics().density, panel.getWidth(), 1);

        // Each switch is checked against its value before the click, so the test holds whatever
        // the defaults are.
        boolean benchmark = state().isBenchmarkEnabled, favourites = state().isFavoritesEnabled, combine = state().combineLayers;
        panel.findViewById(R.id.benchmarkSwitch).performClick();
        panel.findViewById(R.id.favoritesSwitch).performClick();
        panel.findViewById(R.id.combineLayersSwitch).performClick();
        assertEquals(!benchmark, state().isBenchmarkEnabled);
        assertEquals(!favourites, state().isFavoritesEnabled);
        assertEquals(!combine, state().combineLayers);
        // Two clicks must turn the option on and then off again.
        panel.findViewById(R.id.secondScreen).performClick();
        assertTrue(state().isSecondScreenOptionEnabled);
        panel.findViewById(R.id.secondScreen).performClick();
        assertFalse(state().isSecondScreenOptionEnabled);

        ((SeekBar) panel.findViewById(R.id.countryBordersSeekBar)).setProgress(30);
        ((SeekBar) panel.findViewById(R.id.cityLightsSeekBar)).setProgress(0);
        ((SeekBar) panel.findViewById(R.id.playbackSpeedSeekBar)).setProgress(2);
        // Border alpha is progress / 100, so 30 gives 0.3.
        assertEquals(0.3f, state().countryBorderAlpha, 0.001f);
        assertEquals(0f, state().cityLightsIntensity, 0.001f);
        // The index stays 2, while its label counts from 1 and reads 3.
        assertEquals(2, state().playbackSpeedIndex);
        assertEquals("Playback speed: 3", text(panel, R.id.playbackSpeedTextView));
        // a seek to the end of the quality bar is the highest level there is
        SeekBar quality = (SeekBar) panel.findViewById(R.id.qualityLevelSeekBar);
        // SeekBar clamps progress above its maximum, so this lands on the top level.
        quality.setProgress(quality.getMax() + 5);
        assertEquals(PerformanceLevel.Extreme, state().performanceLevel);
        assertEquals("Quality: extreme", text(panel, R.id.qualityLevelTextView));

        // the globe takes them on the next frame
        screen.frames(0.6f);
        // 0.6 s is 15 frames, after which the renderer has taken the new values.
        assertEquals(0.3f, screen.earthView.getEarthCtrl().StateBorderAlpha, 0.001f);
        assertEquals(PerformanceLevel.Extreme, screen.earthView.getEarthCtrl().customPerformanceLevel);
        assertEquals(View.VISIBLE, find(R.id.fpsLabel).getVisibility());

        // The more button must close the popup and open the preferences screen.
        panel.findViewById(R.id.moreButton).performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(WeatherPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stormListShowsTheStormsOfTheCycloneFeed() {
        // The list stays hidden until the storm layer is on.
        ViewGroup list = (ViewGroup) find(R.id.stormListView);
        assertEquals(View.GONE, list.getVisibility());
        state().setLayerActive(Layers.TropicalStorms, true);
        // Frames are drawn while waiting, since the feed arrives only after the layer is on.
        waitFor("the storm list", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getChildCount());
        String row = ((TextView) list.getChildAt(0)).getText().toString();
        assertTrue(row, row.startsWith("ALPHA  Tropical storm\n"));
        // the feed's 50 kn of wind, in the wind unit of the settings
        int unit = Settings.getInstance().getWindUnit();
        // The feed's 50 kn are converted to the settings' wind unit and rounded before matching.
        assertTrue(row, row.contains("Wind " + Math.round(Converter.getWind(50, unit)) + " " + Converter.windUnit(unit)));

        // a tap on a storm's row centres the globe on it: BRAVO in the West Pacific, then ALPHA in the Atlantic
        float[][] storms = { { -60, 20 }, { 140, 15 } };
        // BRAVO is clicked first, so the click on ALPHA must move the view away again, which shows
        // each click recentres.
        for (int i : new int[] { 1, 0 }) {
            list.getChildAt(i).performClick();
            screen.frames(0.2f);
            waitFor("the view", () -> !state().isViewAnimating());
            // The centre must be within 2 degrees of the storm in longitude and latitude.
            screen.assertCentredOn(storms[i][0], storms[i][1]);
        }

        // Turning the layer off must hide the list again after a few frames.
        state().setLayerActive(Layers.TropicalStorms, false);
        screen.frames(0.2f);
        assertEquals(View.GONE, list.getVisibility());
    }
}
