package com.mg.meteoearth;

import android.content.Intent;

import com.evveza.meteoearth.views.EarthView;
import com.evveza.meteoearthbase.utils.FloatRef;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Opens the globe screen and plays the GL thread, which does not run under Robolectric: it calls
 * the globe's renderer callbacks and lets the main looper run what the frames post.
 */
public class GlobeScreen {
    /**
     * Every GL10 call returns null except glGetString, which answers with fixed text. A GL10
     * method that returns a primitive would throw NullPointerException on this proxy.
     */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> method.getName().equals("glGetString") ? "Stand-in GPU" : null);

    public final ActivityController<? extends MainActivity> controller;
    public final MainActivity activity;
    public final EarthView earthView;
    public final com.evveza.meteoearthbase.EarthView globe;

    public GlobeScreen(Intent intent) {
        this(MainActivity.class, intent);
    }

    public GlobeScreen(Class<? extends MainActivity> activityClass, Intent intent) {
        controller = Robolectric.buildActivity(activityClass, intent).setup();
        activity = controller.get();
        earthView = (EarthView) activity.findViewById(R.id.earthview);
        globe = (com.evveza.meteoearthbase.EarthView) earthView.getChildAt(0);
        // The GL callbacks come in the order a GLSurfaceView gives them: created, then changed
        // with the laid-out view's size, and only then frames.
        globe.onSurfaceCreated(GL, null);
        globe.onSurfaceChanged(GL, earthView.getWidth(), earthView.getHeight());
    }

    /** Draws frames for the given seconds of wall time, 25 a second, and runs what they post. */
    public GlobeScreen frames(float seconds) {
        // The frame count rounds up: 1.5 s gives 38 frames and 0.1 s gives 3.
        for (int i = 0; i < seconds * 25; i++) {
            try {
                // Real sleep, so anything the globe times by the wall clock moves about 40 ms per
                // frame.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            globe.onDrawFrame(GL);
            // Runs what the frame posted to the main thread before the next frame is drawn.
            ShadowLooper.idleMainLooper();
        }
        return this;
    }

    /** Checks that the middle of the globe view shows the given place, within 2 degrees. */
    public void assertCentredOn(float longitude, float latitude) {
        FloatRef lon = new FloatRef(), lat = new FloatRef();
        earthView.getEarthCtrl().ScreenToGeoCoords(earthView.getWidth() / 2f, earthView.getHeight() / 2f, lon, lat);
        Assert.assertEquals(longitude, lon.getValue(), 2);
        Assert.assertEquals(latitude, lat.getValue(), 2);
    }

    /** Lets the main looper run until the condition holds, failing after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline. The condition may be met by another thread, which the looper clock
        // does not drive.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round moves the main looper's clock by 50 ms and sleeps 20 ms of real time for
            // the other threads.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void close() {
        // Tests call this after each test so that no activity outlives it.
        controller.pause().stop().destroy();
    }
}
