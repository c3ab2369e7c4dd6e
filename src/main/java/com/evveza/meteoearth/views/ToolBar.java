/*
 * Keeps a bar of image toggle buttons in step with an earth view's settings. The 3D, lighting and
 * climate buttons flip the matching setting, copy the change to a remote earth view when one
 * exists, and report it to analytics. Buttons are looked up and wired when the bar is attached to
 * a window, so earthView must be assigned before then, except in edit mode. Setting changes come
 * back through onViewStateChanged to refresh the buttons, and every rendered frame posts a picker
 * button refresh onto the main thread. Detaching unregisters both listeners and drops the earth
 * view reference.
 */
package com.evveza.meteoearth.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.tvcontrol.secondscreen.RemoteEarthView;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

public class ToolBar extends RelativeLayout implements EarthViewState.ViewStateListener, EarthView.EarthViewListener {
    /**
     * Assigned by the owner before attach and set to null on detach.
     */
    public EarthView earthView;
    /**
     * Read by refreshPicker but never assigned here, so the owner must set it before the first
     * frame arrives.
     */
    public Picker picker;

    private ImageToggleButton toggle3DButton;
    private ImageToggleButton toggleLightingButton;
    private ImageToggleButton togglePickerButton;
    private ImageToggleButton toggleClimateButton;
    /**
     * Bound to the main looper in init; carries the picker refreshes posted from onFrame.
     */
    private Handler handler;
    /**
     * A single Runnable instance, reused for every post.
     */
    private Runnable pickerUpdater;

    public ToolBar(Context context) {
        super(context);
    }

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Initializes the buttons.
     */
    private void initButtons() {
        toggle3DButton = (ImageToggleButton) findViewById(R.id.toggle3DButton);
        toggleLightingButton = (ImageToggleButton) findViewById(R.id.toggleLightingButton);
        togglePickerButton = (ImageToggleButton) findViewById(R.id.togglePickerButton);
        toggleClimateButton = (ImageToggleButton) findViewById(R.id.toggleClimateViewButton);
        // Initial button states are copied from the current settings, because the state listener
        // only reports later changes.
        toggle3DButton.setIsActive(earthView.settings.is3DEnabled());
        toggleLightingButton.setIsActive(earthView.settings.isLightingActive());
        toggleClimateButton.setIsActive(earthView.settings.isClimateView());
    }

    /**
     * Sets up listeners for the button presses.
     */
    private void setupListeners() {
        // Both registrations are undone in onDetachedFromWindow, so each attach pairs with one
        // detach.
        earthView.settings.addListener(this);
        earthView.addFrameListener(this);

        if (toggle3DButton != null) {
            toggle3DButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onToggle3DClicked(v);

                }
            });
        }

        if (toggleLightingButton != null) {
            toggleLightingButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onToggleLightingClicked(v);
                }
            });
        }

        togglePickerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // togglePicker returns the new picker state, and the button is set from it
                // directly; no settings callback is involved.
                boolean active = earthView.togglePicker();
                togglePickerButton.setIsActive(active);
                AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "toggle picker", active
                        ? "ON" : "OFF");
            }
        });

        if (toggleClimateButton != null) {
            toggleClimateButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onToggleClimateClicked(v);
                }
            });
        }
    }

    private void refreshPicker() {
        // Guards against a refresh that was queued before onDetachedFromWindow cleared earthView
        // and runs afterwards.
        if (earthView != null) {
            togglePickerButton.setIsActive(picker.isActive());
            // The picker button can only be used while the settings report at least one active
            // data layer.
            togglePickerButton.setEnabled(earthView.settings.hasActiveDataLayers());
        }
    }

    private void init() {
        // A handler on the main looper lets the refresh touch views on the main thread, whatever
        // thread calls onFrame.
        handler = new Handler(getContext().getMainLooper());

        pickerUpdater = new Runnable() {
            @Override
            public void run() {
                refreshPicker();
            }
        };
    }

    @Override
    public void onViewStateChanged(EarthViewState state) {
        toggle3DButton.setIsActive(state.is3DEnabled());
        toggleLightingButton.setIsActive(state.isLightingActive());
        toggleClimateButton.setIsActive(state.isClimateView());
        // Lighting cannot be toggled while climate view is on.
        toggleLightingButton.setEnabled(!state.isClimateView());
    }

    /**
     * Posts a refresh of the picker button to the main thread.
     */
    @Override
    public void onFrame(float frameTimeInMs) {
        // Every frame queues one refresh; the posts are not merged.
        handler.post(pickerUpdater);
    }

    /**
     * Will toggle 3D on the earth view
     *
     * @param view the toggle button view
     */
    public void onToggle3DClicked(View view) {
        // With a remote view, the new value comes from the remote's state, for example remote 3D
        // off gives true. That value is then written to both the remote and the main activity's
        // earth view. Analytics afterwards reads the local earthView.
        RemoteEarthView remoteView = MainActivity.getRemoteEarthView();
        if (remoteView != null) {
            boolean enabled = !remoteView.settings.is3DEnabled();
            remoteView.settings.set3DEnabled(enabled);
            remoteView.settings.mainActivity.getEarthView().settings
                    .set3DEnabled(enabled);
        } else {
            earthView.settings.set3DEnabled(!earthView.settings.is3DEnabled());
        }
        AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "toggle 3d", earthView.settings
                .is3DEnabled() ? "ON" : "OFF");
    }

    /**
     * Will turn on/off the lighting on the earth view.
     *
     * @param view the toggle button view
     */
    public void onToggleLightingClicked(View view) {
        // Here the local state is the source: local lighting on gives false, which is written
        // locally and then copied to any remote view.
        boolean enabled = !earthView.settings.isLightingActive();
        earthView.settings.setLightingEnabled(enabled);
        RemoteEarthView remoteView = MainActivity.getRemoteEarthView();
        if (remoteView != null) {
            remoteView.settings.setLightingEnabled(enabled);
        }
        AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "toggle daylight", earthView.settings
                .isLightingActive() ? "ON" : "OFF");
    }

    /**
     * Will turn on/off for climate view
     *
     * @param view the toggle button view
     */
    public void onToggleClimateClicked(View view) {
        // Same pattern as lighting: the local climate flag is inverted, then mirrored to the
        // remote view if present.
        boolean enabled = !earthView.settings.isClimateView();
        earthView.settings.setClimateView(enabled);
        RemoteEarthView remoteView = MainActivity.getRemoteEarthView();
        if (remoteView != null) {
            remoteView.settings.setClimateView(enabled);
        }
        String onOff = earthView.settings.isClimateView() ? "ON" : "OFF";
        AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "toggle climate", onOff);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The layout editor has no owner to assign earthView, so one is created to let the setup
        // below run.
        if (isInEditMode()) {
            earthView = new EarthView(getContext());
        }

        // Order matters: init creates the handler before setupListeners registers the frame
        // listener that posts to it, and initButtons must find the buttons before listeners are
        // attached to them.
        init();
        initButtons();
        setupListeners();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Relies on earthView still being set at this point.
        earthView.settings.removeListener(this);
        earthView.removeFrameListener(this);
        earthView = null;
    }
}
