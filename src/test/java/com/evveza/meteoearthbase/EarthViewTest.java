package com.evveza.meteoearthbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.ClimateDataType;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.ClimateLayers;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.Layers;
import com.mg.meteoearth.stub.MapServerStub;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * No GL thread draws under Robolectric: the tests call the view's renderer callbacks, and a small
 * parent applies its view each frame as the app's views do.
 */
@RunWith(RobolectricTestRunner.class)
public class EarthViewTest {
    private static final int WIDTH = 320, HEIGHT = 470;
    /**
     * Every GL10 call returns null except glGetString, which returns a fixed string, so frames run
     * without any real GL work.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> method.getName().equals("glGetString") ? "Stand-in GPU" : null);

    /** Plays the app's parent view: each update() hands its view to the controller. */
    private static class Parent implements IParentEarthView {
        EarthView view;
        float scale = 1, offsetX, offsetY;
        int updates;

        @Override
        public void update() {
            updates++;
            // The scale and offsets the tests set reach the controller on the next frame's update,
            // not when they are assigned.
            view.earthCtrl.setViewParameters(0, 0, 0, 0, 0.5f, scale, offsetX, offsetY, 0, 0);
        }

        @Override
        public boolean onHighFrequencyTouchEvent(MotionEvent event) {
            return true;
        }
    }

    private Parent parent;
    private EarthView view;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        parent = new Parent();
        view = new EarthView(context, parent);
        parent.view = view;
        // The controller gets its saved runtime state from a private preferences file before the
        // surface callbacks run.
        view.earthCtrl.restoreRuntimeData(context.getSharedPreferences("test", Context.MODE_PRIVATE));
        // Without a GL thread, the surface callbacks are called by hand. The 320 x 470 size is
        // what the screenshot test expects back.
        view.onSurfaceCreated(GL, null);
        view.onSurfaceChanged(GL, WIDTH, HEIGHT);
    }

    @After
    public void tearDown() {
        view.shutdown();
    }

    /** Draws frames until the background data is complete; returns how many it took. */
    private int drawUntilBackgroundComplete() {
        // Gives up after 20 frames and returns -1, which callers test with frames > 0.
        for (int frame = 1; frame <= 20; frame++) {
            view.onDrawFrame(GL);
            if (view.earthCtrl.IsBackgroundDataComplete)
                return frame;
        }
        return -1;
    }

    @Test
    public void framesLoadTheWorldMapFromTheAssetsOnceTheRendererStarts() {
        EarthController ctrl = view.earthCtrl;
        assertEquals(DeviceCompatibility.PerformanceLevel.Extreme, ctrl.nativePerformanceLevel);
        view.onDrawFrame(GL);
        // The first frame cannot complete the background data.
        assertFalse("the renderer starts after a second of frames", ctrl.IsBackgroundDataComplete);

        int frames = drawUntilBackgroundComplete();
        assertTrue("level-0 world-map tiles come from mes/textures/worldmap", frames > 0);
        assertTrue(ctrl.IsWorldMapVisible());
        assertTrue("no layer enabled, nothing to wait for", ctrl.IsWeatherDataComplete);
        // One update per frame: the single frame above plus the loop's frames. If the loop needed
        // 3, that makes 4 updates.
        assertEquals(frames + 1, parent.updates);
    }

    /**
     * With the map server up, frames stream the forecast temperature (time steps 0 and 1 of the
     * surface level) from MapService's GRIB files, and the climate precipitation and the world map
     * from the assets, until the enabled layers' data is complete.
     */
    @Test
    public void framesLoadLayerDataFromMapServiceAndTheAssets() throws Exception {
        MapServerStub server = MapServerStub.start(new File("stubs/mapserver"));
        try {
            // The view from setUp was created before the server started, so it is shut down before
            // a new one is made.
            view.shutdown();
            setUp(); // a new view whose MapService reaches the server at its first try
            EarthController ctrl = view.earthCtrl;
            ctrl.setLayer(Layers.Temperature, true);
            ctrl.setClimateLayer(ClimateLayers.Precipitation, true);
            ctrl.isClimateDataEnabled = true;
            ctrl.climateDataType = ClimateDataType.AmountPrecipitation;
            // Each pass idles the main looper so results posted there reach the controller, then
            // draws one frame. The whole wait is limited to 20 s.
            long end = System.currentTimeMillis() + 20000;
            do {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                view.onDrawFrame(GL);
            } while (!ctrl.IsWeatherDataComplete || !ctrl.IsBackgroundDataComplete);

            String grib = "stubs/mapserver/tiles.example/grib/t/0/t_0_0";
            byte[] first = Files.readAllBytes(Paths.get(grib + "0.grb"));
            // the cyclone XML may come from the cache that another service filled in this run
            assertTrue(ctrl.getTrafficInBytes() >= first.length + Files.size(Paths.get(grib + "6.grb")));
            FloatRef value = new FloatRef();
            // longitude first, as the pickers pass it: the north-west cell holds each file's first byte
            assertTrue(ctrl.GetDataAtGeoCoord(-170, 80, MeteoEarthConstants.DataType_Temperature, value));
            // Compares with the first byte of time step 0's file, which must be the value at this
            // cell.
            assertEquals(first[0], value.getValue(), 0);
            assertTrue(ctrl.GetDataAtGeoCoord(-170, 80, MeteoEarthConstants.DataType_ClimateData, value));
            assertEquals(Files.readAllBytes(Paths.get("src/main/assets/mes/climate/prec_amount/prec_amount_01.jp2"))[0],
                    value.getValue(), 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void screenPointTurnsToGeoCoordinatesAndBack() {
        // Halving the scale makes the globe small enough that the corner at (2, 2) falls off it.
        parent.scale = 0.5f;
        parent.offsetX = 100;
        parent.offsetY = -150;
        drawUntilBackgroundComplete();
        EarthController ctrl = view.earthCtrl;
        FloatRef lon = new FloatRef(), lat = new FloatRef(), x = new FloatRef(), y = new FloatRef(), depth = new FloatRef();

        // The screen-to-geo round trip must come back within 0.05 px.
        assertTrue(ctrl.ScreenToGeoCoords(180, 260, lon, lat));
        ctrl.GeoToScreenCoords(lon.getValue(), lat.getValue(), x, y, depth);
        assertEquals(180, x.getValue(), 0.05f);
        assertEquals(260, y.getValue(), 0.05f);
        assertTrue("a point on the globe faces the viewer", depth.getValue() > 0);

        assertFalse("a corner lies off the small globe", ctrl.ScreenToGeoCoords(2, 2, lon, lat));
    }

    @Test
    public void takeScreenshotHandsTheNextFrameToTheHandlerOnTheMainThread() {
        Bitmap[] shots = new Bitmap[1];
        int[] calls = new int[1];
        // Counting calls checks that the handler runs once, not once per frame.
        view.takeScreenshot(screenshot -> {
            shots[0] = screenshot;
            calls[0]++;
        });
        view.onDrawFrame(GL);
        ShadowLooper.idleMainLooper();
        // The request made before the renderer started stays pending and is served by a later
        // frame.
        assertNull("no picture before the renderer has started", shots[0]);

        drawUntilBackgroundComplete();
        view.onDrawFrame(GL);
        ShadowLooper.idleMainLooper();
        assertNotNull(shots[0]);
        assertEquals(1, calls[0]);
        assertEquals(WIDTH, shots[0].getWidth());
        assertEquals(HEIGHT, shots[0].getHeight());
        // the asset sky (6, 8, 26) around the globe, in Bitmap's ARGB order
        assertEquals(0xff06081a, shots[0].getPixel(0, 0));
    }

    @Test
    public void framesStopAfterShutdown() {
        drawUntilBackgroundComplete();
        int updates = parent.updates;
        view.shutdown();
        // After shutdown, neither a frame nor onResume may call the parent's update.
        view.onDrawFrame(GL);
        view.onResume();
        assertEquals(updates, parent.updates);
    }
}
