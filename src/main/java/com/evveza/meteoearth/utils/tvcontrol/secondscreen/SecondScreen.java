package com.evveza.meteoearth.utils.tvcontrol.secondscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.evveza.meteoearth.utils.input.MultiPointerPanGestureDetector;
import com.evveza.meteoearth.utils.input.ScaleGestureDetector;
import com.evveza.meteoearth.views.EarthView;
import com.mg.framework.talnelio.plattform.Log;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.R;

/**
 * Mirrors the map on an external display through a Presentation. At most one presentation is
 * active at a time, and activePresentationDisplay marks which display it is on.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class SecondScreen {

    private final static String TAG = "SecondScreen";

    private MainActivity activity;
    private DisplayManager mDisplayManager;
    private RemoteEarthView remoteEarthView;

    /**
     * Keyed by display id. Entries are added on show/start and removed in the presentation's
     * onStop.
     */
    private final SparseArray<RemotePresentation> mActivePresentations =
            new SparseArray<RemotePresentation>();
    private Display activePresentationDisplay;

    public SecondScreen(MainActivity activity) {
        this.activity = activity;
        mDisplayManager =
                (DisplayManager) this.activity.getSystemService(Context.DISPLAY_SERVICE);
        // A null handler means callbacks run on the calling thread's looper.
        mDisplayManager.registerDisplayListener(mDisplayListener, null);
    }

    /**
     * Gets the currently selected presentation screen.
     * @return Returns the currently selected presentation or <code>null</code>.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public RemotePresentation getActivePresentation() {
        return activePresentationDisplay != null ? mActivePresentations.get(activePresentationDisplay.getDisplayId()) : null;
    }

    /**
     * Gets the presentation screens EarthView
     * @return Returns the RemoteEarthView
     */
    public RemoteEarthView getPresentationEarthView() { return this.remoteEarthView; }

    /**
     * Tells whether a remote EarthView exists
     * @return Returns true or false
     */
    public boolean hasRemoteEarthView() {
        return this.remoteEarthView != null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showHideAdditionalInformationView(View v) {
        try {
            getActivePresentation().showHideAdditionalInformationView(v);
        } catch (NullPointerException e) {
            Log.e(TAG, "ERROR: " + e + " in showHideAdditionalInformationView(View)");
        }
    }

    /**
     * Starts presentation on the given display
     * @param d The display
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void startPresentation(Display d) {
        // Ignores null or invalid displays, and ignores the call when a presentation is already
        // shown. A second display never replaces the first.
        if (d != null && d.isValid()) {
            // Show a new presentation if none is active
            if (activePresentationDisplay == null) {
                activePresentationDisplay = mDisplayManager.getDisplay(d.getDisplayId());
                RemotePresentation presentation = new RemotePresentation(
                        this.activity, d);
                presentation.show();
                mActivePresentations.put(d.getDisplayId(), presentation);
            }
        }
    }

    /**
     * Stops all activity
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void stopAllActivity() {
        // Unregistering first stops display changes from restarting the presentation while it is
        // torn down.
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
        stopPresentation();
    }

    /**
     * Stops the presentation
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void stopPresentation() {
        // dismiss() leads to onStop, which also clears the map entry and the remote view.
        if (activePresentationDisplay != null) {
            // Retrieve the active presentation screen
            RemotePresentation presentation = mActivePresentations.get(
                    activePresentationDisplay.getDisplayId());
            // If this is not null, stop it
            if (presentation != null) {
                // Dismiss presentation screen
                presentation.dismiss();
            }
            activePresentationDisplay = null;
        }
    }

    private final DisplayManager.DisplayListener mDisplayListener =
            new DisplayManager.DisplayListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onDisplayAdded(int displayId) {
                    Log.v(TAG, "DisplayAdded: " + displayId);
                }

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onDisplayChanged(int displayId) {
                    Log.v(TAG, "DisplayChanged: " + displayId);
                    // A display change is the point at which a presentation is started, and only
                    // when the user option is on.
                    if (activity.isSecondScreenOptionEnabled() && displayId != Display.DEFAULT_DISPLAY) {
                        startPresentation(mDisplayManager.getDisplay(displayId));
                    }
                }

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onDisplayRemoved(int displayId) {
                    Log.v(TAG, "DisplayRemoved: " + displayId);
                    // Compares by reference with the Display object returned by the manager.
                    if (activePresentationDisplay != null && activePresentationDisplay == mDisplayManager.getDisplay(displayId)) {
                        stopPresentation();
                    }
                }
            };

    /**
     * Private presentation screen class
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private final class RemotePresentation extends Presentation {
        private int displayId;
        private EarthView earthViewOnPhone;
        public RemotePresentation(Context context, Display display) {
            super(context, display);
            displayId = display.getDisplayId();
        }

        private void showHideAdditionalInformationView(View v) {
            final ViewGroup container = (ViewGroup) findViewById(R.id.secondscreen_container);
            if (container != null) {
                // info is a View which is already present in view group
                final View runningInfoView = container.findViewById(R.id.info);
                // If there is no info View being displayed
                if (runningInfoView == null) {
                    // Keep the view hidden until its slide-in animation starts
                    v.setVisibility(View.INVISIBLE);
                    v.setId(R.id.info);
                    v.setBackgroundColor(Color.argb(150, 0, 0, 0));
                    v.setPadding(0, 20, 30, 0);
                    container.addView(v);
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) v.getLayoutParams();
                    if (params != null) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        v.setLayoutParams(params);
                    }
                    Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_in_right);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    v.setVisibility(View.VISIBLE);
                    v.startAnimation(animation);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(runningInfoView.getContext(), R.anim.slide_out_right);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    runningInfoView.setVisibility(View.INVISIBLE);
                    runningInfoView.startAnimation(animation);
                    // Removal is deferred to the next animation frame so the slide-out can begin
                    // first.
                    runningInfoView.postOnAnimation(new Runnable() {
                        @Override
                        public void run() {
                            container.removeView(runningInfoView);
                        }
                    });
                }
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.secondscreen_remote_display);
            Log.v(TAG, "RemotePresentation.onCreate()");
        }

        @Override
        protected void onStart() {
            Log.v(TAG, "RemotePresentation.onStart()");
            // Add presentation to the active presentations SparseArray
            mActivePresentations.put(displayId, this);
            // Set the display the presentation is using as active display
            activePresentationDisplay = mDisplayManager.getDisplay(displayId);
            // Get the phone's EarthView
            earthViewOnPhone = activity.getEarthView();

            // Create the presentation EarthView object from the phone's MapViewParams
            remoteEarthView = new RemoteEarthView(this.getContext(), earthViewOnPhone.mvp);
            // Use the same tropical storm manager on the remote view as on the phone's view
            remoteEarthView.setTropicalStormMgr(earthViewOnPhone.getTropicalStormMgr());
            // Give the phone's earth view a clone of the remote view's MapViewParams
            try { earthViewOnPhone.mvp = remoteEarthView.mvp.getClone(); }
            catch (CloneNotSupportedException e) { Log.e(TAG,"ERROR: CloneNotSupportedException in RemotePresentation.onStart() -> " + e); }
            // Mark the remote view's MapViewParams as remote
            remoteEarthView.mvp.isRemote = true;
            remoteEarthView.mvp.activity.setLayerViews(remoteEarthView.mvp);
            // Set the remote EarthView id to our convenient id for addressing and animation purposes
            remoteEarthView.setId(R.id.earthview);
            // Get the presentations container and add the initialized remote earth view to it
            ViewGroup container = (ViewGroup) this.findViewById(R.id.secondscreen_container);
            // Index 0 puts the map under any overlay, such as the info view.
            if (container != null) { container.addView(remoteEarthView, 0); }

            // Reset the touch controls of the phone's view
            earthViewOnPhone.panGestureDetector = new MultiPointerPanGestureDetector(earthViewOnPhone.mvp);
            earthViewOnPhone.scaleDetector = new ScaleGestureDetector(earthViewOnPhone.mvp);

            earthViewOnPhone.setAllLayersInactive();
            // Mode 1 is passed as is. Together with inactive layers it reduces the phone's
            // rendering while the external display shows the map.
            earthViewOnPhone.setEarthViewRenderMode(1);

            // Set the LayerInfo popup parameter of the activity to the remote view's MapViewParams
            earthViewOnPhone.mvp.activity.setInfoLayerPopup(remoteEarthView.mvp);
            // Set the InfoView parameter of the activity to the phone's EarthView
            earthViewOnPhone.mvp.activity.setInfoView(earthViewOnPhone);
            super.onStart();
        }

        @Override
        protected void onStop() {
            Log.v(TAG, "RemotePresentation.onStop()");
            activity.setLayerViews(earthViewOnPhone.mvp);
            // Destroy the remote EarthView
            remoteEarthView.onDestroy();
            remoteEarthView = null;
            // Remove the presentation from the active presentations SparseArray
            mActivePresentations.delete(displayId);
            // Invalidate the active presentation display
            activePresentationDisplay = null;
            super.onStop();
        }
    }

    /**
     * Returns the display of the selected live-video media route, or null when that route has
     * none.
     */
    public static Display getPresentationDisplay(Activity activity) {
        MediaRouter mediaRouter = (MediaRouter) activity.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        return routeInfo.getPresentationDisplay();
    }

    /**
     * Opens the system's WiFi display settings, falling back to the Samsung and HTC
     * specific actions.
     *
     * @param context Context to open the system activity
     * @return Returns true or false in the end, based on success or error
     */
    public static boolean openSecondScreenSystemSettings(final Activity context) {
        boolean result = true;
        try {
            Log.v(TAG, "open WiFi display settings");
            context.startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));
        } catch (ActivityNotFoundException e) {
            try {
                Log.v(TAG, "open WiFi display settings for Samsung");
                context.startActivity(new Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG"));
            } catch (ActivityNotFoundException e2) {
                try {
                    Log.v(TAG, "open WiFi display settings for HTC");
                    context.startActivity(new Intent("com.htc.wifidisplay.CONFIGURE_MODE_NORMAL"));
                } catch (ActivityNotFoundException e3) {
                    Log.e(TAG, "ActivityNotFoundException" + e3.getMessage());
                    result = false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error" + e + " in openSecondScreenSystemSettings(Activity)");
            result = false;
        }
        return result;
    }
}
