package com.evveza.meteoearthbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface of the globe. Its renderer callbacks drive the EarthController on the GL thread:
 * surface created -> performance level and initialize, surface changed -> resolution, every frame
 * -> the parent's update(), render and the POI upload. Touches go to the parent.
 */
public class EarthView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Receives the picture of the next frame, on the main thread.
     */
    public interface ScreenshotHandler {
        public void onScreenshotTaken(Bitmap screenshot);
    }

    public EarthController earthCtrl;
    protected WeakReference<IParentEarthView> parentView;

    private final Handler mainHandler;
    private ScreenshotHandler pendingScreenshot;
    private boolean redraw = true;
    private boolean isShutdown = false;

    public EarthView(Context context, IParentEarthView parent) {
        super(context);
        // A weak reference, so the view does not keep its parent alive. Once the parent is gone,
        // frames and touches are ignored.
        parentView = new WeakReference<IParentEarthView>(parent);
        earthCtrl = new EarthController(context);
        mainHandler = new Handler(context.getMainLooper());
        // The client version must be set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        EarthController ctrl = earthCtrl;
        if (ctrl == null)
            return;
        ctrl.nativePerformanceLevel = DeviceCompatibility.getPerformanceLevel(gl);
        ctrl.initialize();
        // A new surface makes the next frame render with redraw set.
        redraw = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        EarthController ctrl = earthCtrl;
        if (ctrl != null)
            ctrl.updateResolution(width, height);
        redraw = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        EarthController ctrl = earthCtrl;
        IParentEarthView parent = parentView == null ? null : parentView.get();
        if (ctrl == null || parent == null)
            return;
        // The same lock as shutdown(), so the controller is not shut down in the middle of a
        // frame.
        synchronized (ctrl) {
            // shutdown() leaves the controller unusable; the GL thread may still ask for frames.
            if (isShutdown)
                return;
            parent.update();
            ctrl.render(redraw);
            ctrl.updatePOIs();
            redraw = false;
            // Taken after render, so the picture is this frame's.
            if (pendingScreenshot != null)
                deliverScreenshot(ctrl);
        }
    }

    /**
     * Hands the frame just rendered to the waiting handler; before the renderer has a picture it
     * waits for the next frame.
     */
    private void deliverScreenshot(EarthController ctrl) {
        int[] pixels = ctrl.GetScreenshotData();
        int width = ctrl.resolutionX, height = ctrl.resolutionY;
        // pendingScreenshot stays set on these returns, so the next frame tries again.
        if (pixels == null || pixels.length < width * height || width <= 0 || height <= 0)
            return;
        // swap red and blue channels: the renderer's ABGR to the ARGB expected by Bitmap
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            // Alpha and green stay; the low byte and bits 16..23 trade places. Example: 0x11223344
            // becomes 0x11443322.
            pixels[i] = (color & 0xff00ff00) | (color & 0xff) << 16 | (color >>> 16 & 0xff);
        }
        final Bitmap screenshot = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // Captured before the field is cleared; the handler runs on the main thread.
        final ScreenshotHandler handler = pendingScreenshot;
        pendingScreenshot = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onScreenshotTaken(screenshot);
            }
        });
    }

    public void takeScreenshot(ScreenshotHandler screenshotHandler) {
        pendingScreenshot = screenshotHandler;
        // Asks for a frame, so the screenshot is taken even while nothing else changes.
        requestRender();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        IParentEarthView parent = parentView == null ? null : parentView.get();
        // Without a parent the touch is not consumed.
        return parent != null && parent.onHighFrequencyTouchEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After shutdown, pause and resume no longer reach the controller.
        if (earthCtrl != null && !isShutdown)
            earthCtrl.Pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (earthCtrl != null && !isShutdown) {
            earthCtrl.Resume();
            earthCtrl.checkForDataUpdate();
        }
    }

    public void shutdown() {
        EarthController ctrl = earthCtrl;
        if (ctrl == null)
            return;
        synchronized (ctrl) {
            // Only the first call shuts the controller down; later calls change nothing.
            if (!isShutdown)
                ctrl.shutdown();
            isShutdown = true;
        }
    }
}
