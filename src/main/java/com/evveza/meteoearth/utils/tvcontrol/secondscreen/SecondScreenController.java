/*
 * Puts the globe on a secondary display. A DisplayManager listener is registered in the
 * constructor and unregistered in release(). When a non-default display changes and the activity
 * wants a presentation, showPresentation creates a RemotePresentation. Its onStart builds a
 * RemoteEarthView on the main view's settings object, gives the main view a copy, and adds the
 * remote view to the layout. onStop restores the main state and destroys the remote view. At most
 * one display is tracked, in display, which guards against a second presentation.
 */
package com.evveza.meteoearth.utils.tvcontrol.secondscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.ViewGroup;

import com.evveza.meteoearth.utils.gesture.PanGestureHandler;
import com.evveza.meteoearth.utils.gesture.PinchZoomHandler;
import com.evveza.meteoearth.views.EarthView;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.R;

/**
 * Controller for second screen features.
 */
@SuppressWarnings({"deprecation",})
@TargetApi(17)
public class SecondScreenController {
  // Presentations are keyed by display id. They are added by showPresentation and onStart and
  // removed by onStop.
  private final SparseArray<RemotePresentation> presentations = new SparseArray<RemotePresentation>();
  private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
    @Override
    public void onDisplayAdded(int displayId) {
      LogUtil.logVerbose("SecondScreen", "DisplayAdded: " + displayId);
    }

    @Override
    public void onDisplayChanged(int displayId) {
      LogUtil.logVerbose("SecondScreen", "DisplayChanged: " + displayId);
      boolean showPresentation = mainActivity.shouldShowPresentation();
      // The built-in screen is never used as the presentation target.
      if (showPresentation && displayId != Display.DEFAULT_DISPLAY) {
        showPresentation(displayManager.getDisplay(displayId));
      }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
      LogUtil.logVerbose("SecondScreen", "DisplayRemoved: " + displayId);
      // This compares references: the presentation is dismissed only if the removed id resolves to
      // the same Display object that is tracked.
      if (display != null && display == displayManager.getDisplay(displayId)) {
        dismissPresentation();
      }
    }
  };
  private MainActivity mainActivity;
  private DisplayManager displayManager;
  private RemoteEarthView remoteEarthView;
  // The display now presenting, or null when there is none.
  private Display display;

  public SecondScreenController(MainActivity activity) {
    mainActivity = activity;
    // Get the display manager service.
    displayManager = (DisplayManager) mainActivity.getSystemService(Context.DISPLAY_SERVICE);
    // Listen for changes to the displays.
    displayManager.registerDisplayListener(displayListener, null);
  }

  public static Display getPresentationDisplay(Activity activity) {

    // Look for a suitable remote display on the selected live video route.
    MediaRouter mediaRouter = (MediaRouter) activity.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    MediaRouter.RouteInfo selectedRoute = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
    // This can be null when the selected live video route has no presentation display.
    return selectedRoute.getPresentationDisplay();
  }

  // Tries three settings intents in order, and each failure falls through to the next. It returns
  // false only when all three throw.
  public static boolean openWifiDisplaySettings(Activity mainActivity) {
    try {
      LogUtil.logVerbose("SecondScreen", "open WiFi display settings");
      mainActivity.startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));

    } catch (Exception e1) {
      // fallback for Samsung devices
      try {
        LogUtil.logVerbose("SecondScreen", "open WiFi display settings for Samsung");
        mainActivity.startActivity(new Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG"));

      } catch (Exception e2) {
        // fallback for HTC devices
        try {
          LogUtil.logVerbose("SecondScreen", "open WiFi display settings for HTC");
          mainActivity.startActivity(new Intent("com.htc.wifidisplay.CONFIGURE_MODE_NORMAL"));

        } catch (Exception e3) {
          LogUtil.logError("SecondScreen", "ActivityNotFoundException" + e3.getMessage());
          return false;
        }

      }
    }
    return true;
  }

  public RemoteEarthView getRemoteEarthView() {
    return remoteEarthView;
  }

  public boolean hasRemoteEarthView() {
      return (remoteEarthView != null);
  }

  public void dismissPresentation() {
    // Does nothing without a tracked display. The display is cleared even when no presentation is
    // stored for it.
    if (display != null) {

      RemotePresentation presentation = presentations.get(display.getDisplayId());
      if (presentation != null) {
        presentation.dismiss();
      }

      display = null;
    }
  }

  public void release() {
    // The listener is unregistered first, so no display change can start a new presentation during
    // teardown.
    displayManager.unregisterDisplayListener(displayListener);
    dismissPresentation();
  }

  public void showPresentation(Display picked) {
    if (picked != null && picked.isValid()) {
      // A call for another display is ignored until the current one is dismissed or stopped.
      if (display == null) {
        display = displayManager.getDisplay(picked.getDisplayId());

        RemotePresentation presentation = new RemotePresentation(mainActivity, picked);
        presentation.show();

        // onStart stores the same presentation under the same id again, so this entry is simply
        // overwritten.
        presentations.put(picked.getDisplayId(), presentation);
      }

    }
  }

  /**
   * The presentation to show on the secondary display.
   */
  private final class RemotePresentation extends Presentation {
    private EarthView mainEarthView;
    private int displayId;

    public RemotePresentation(Context context, Display display) {
      super(context, display);
      displayId = display.getDisplayId();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.secondscreen_remote_display);

      LogUtil.logVerbose("SecondScreen", "RemotePresentation.onCreate()");
    }

    @Override
    protected void onStart() {
      LogUtil.logVerbose("SecondScreen", "RemotePresentation.onStart()");
        presentations.put(displayId, this);
        display = displayManager.getDisplay(displayId);
      mainEarthView = mainActivity.getEarthView();
        // The remote view takes the main view's settings object itself, and the main view
        // continues on a copy. If copyState throws, the error is logged and both views keep
        // sharing one object.
        remoteEarthView = new RemoteEarthView(getContext(), mainEarthView.settings);
        remoteEarthView.setTropicalStormMgr(mainEarthView.getTropicalStormMgr());
      try {
          mainEarthView.settings = remoteEarthView.settings.copyState();
      } catch (CloneNotSupportedException e) {
          LogUtil.logError("SecondScreen", "ERROR: CloneNotSupportedException in RemotePresentation.onStart() -> " + e);
      }
        // The remote settings become the active state, with remote sync suspended.
        remoteEarthView.settings.isRemoteSyncSuspended = true;
        remoteEarthView.settings.mainActivity.setActiveState(remoteEarthView.settings);

        remoteEarthView.setId(R.id.earthview);
        ViewGroup container = (ViewGroup) findViewById(R.id.secondscreen_container);
        if(container != null) {
            // Index 0 places the globe behind the container's other children.
            container.addView(remoteEarthView, 0);
        }

        // New gesture handlers bind to the main view's new settings, so touches on the device move
        // its own view. All its layers are switched off.
        mainEarthView.panHandler = new PanGestureHandler(mainEarthView.settings);
        mainEarthView.scaleHandler = new PinchZoomHandler(mainEarthView.settings);
        mainEarthView.setAllLayersInactive();
        mainEarthView.setEarthViewRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);


        // The activity gets the remote settings as its remote state before the main view is
        // attached again.
        mainEarthView.settings.mainActivity.setRemoteState(remoteEarthView.settings);
        mainEarthView.settings.mainActivity.attachEarthView(mainEarthView);

      super.onStart();
    }

    @Override
    protected void onStop() {
      LogUtil.logVerbose("SecondScreen", "RemotePresentation.onStop()");

        // The main settings become active again before the remote view drops its renderer.
        mainActivity.setActiveState(mainEarthView.settings);

        remoteEarthView.onDestroy();
        remoteEarthView = null;

        // Clearing the entry and the display lets showPresentation open a new presentation later.
        presentations.delete(displayId);
        display = null;

        super.onStop();
    }

  }
}
