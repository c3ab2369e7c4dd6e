/*
 * Builds the globe screen: onCreate inflates the layout and gives the EarthView to every bar,
 * picker and panel. It then restores their saved runtime data and, on a TV device, installs a TV
 * control that receives the remote's keys. A static Instance lets other code reach this activity,
 * its EarthView and the second screen's remote view. settings starts as the EarthView's own state
 * and is replaced by setActiveState or setRemoteState, and only setActiveState also moves the
 * layer list's listener. The lifecycle callbacks forward resume, pause and shutdown to the
 * EarthView and action bar, and onPause also saves the runtime data that onCreate restored.
 */
package com.mg.meteoearth;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.MenuPopup;
import com.evveza.meteoearth.utils.tvcontrol.TvControlUtils;
import com.evveza.meteoearth.utils.tvcontrol.amazonfiretv.AmazonFireTVControl;
import com.evveza.meteoearth.utils.tvcontrol.androidtv.AndroidTVMenu;
import com.evveza.meteoearth.utils.tvcontrol.secondscreen.RemoteEarthView;
import com.evveza.meteoearth.utils.tvcontrol.secondscreen.SecondScreenController;
import com.evveza.meteoearth.views.ActionBar;
import com.evveza.meteoearth.views.EarthView;
import com.evveza.meteoearth.views.Picker;
import com.evveza.meteoearth.views.QuickSettings;
import com.evveza.meteoearth.views.ToolBar;
import com.evveza.meteoearth.views.favoriteview.FavoriteView;
import com.evveza.meteoearth.views.infoview.InfoView;
import com.evveza.meteoearth.views.layerview.LayerView;
import com.evveza.meteoearth.views.maxipicker.MaxiPicker;
import com.evveza.meteoearth.views.storm.StormListView;
import com.evveza.meteoearth.views.timebar.TimeBar;
import com.evveza.meteoearthbase.EarthView.ScreenshotHandler;
import com.mg.framework.talnelio.util.LogUtil;

import org.osmdroid.util.MapViewIntent;

/**
 * The globe screen: hosts the EarthView with its bars, pickers and panels, and connects them.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to the activity being
     * destroyed, so a newer instance created before an older one is destroyed keeps its reference;
     * the static getters return null while it is null.
     */
    public static MainActivity Instance;

    /** The state the screen's controls act on: the globe's, or the second screen's while one shows. */
    public EarthViewState settings;

    /**
     * All getters read this field, and attachEarthView can replace it after onCreate.
     */
    private EarthView earthView;
    private ActionBar actionBar;
    private TimeBar timeBar;
    private InfoView infoView;
    private LayerView layerView;
    private TvControlUtils tvControl;
    private ViewGroup contentContainer;
    private SecondScreenController secondScreen;
    /**
     * True while the bars are hidden; only setFullScreen changes it.
     */
    private boolean fullScreen;

    public static MainActivity getInstance() {
        return Instance;
    }

    public static EarthView getEarthView() {
        // Null before the first onCreate, after onDestroy, and during onCreate until the layout
        // has been inflated.
        return Instance != null ? Instance.earthView : null;
    }

    public static RemoteEarthView getRemoteEarthView() {
        // Null when no screencast controller exists or when the controller reports no remote view.
        return Instance != null && Instance.secondScreen != null ? Instance.secondScreen.getRemoteEarthView() : null;
    }

    public static boolean isSecondScreenActive() {
        return getRemoteEarthView() != null;
    }

    /**
     * While a second screen shows the globe, this screen only steers it.
     */
    public static boolean isSplitViewActive() {
        return isSecondScreenActive();
    }

    /**
     * An overlay shown over the globe instead of it; this screen has none.
     */
    public static Object getActiveOverlay() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before the layout is inflated, so code reached during setup through
        // getInstance() already sees this activity, while getEarthView() still returns null until
        // earthView is assigned below.
        Instance = this;
        MenuPopup.currentActivity = this;
        MenuPopup.currentToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

        MeteoEarthApplication application = (MeteoEarthApplication) getApplication();
        application.incrementAppStartCount();
        application.checkPremiumState();
        SessionManager.getInstance().init(this);

        setContentView(R.layout.main);
        contentContainer = (ViewGroup) findViewById(R.id.content_container);
        earthView = (EarthView) findViewById(R.id.earthview);
        // settings starts as the same object the EarthView holds; setActiveState and
        // setRemoteState later replace only this field.
        settings = earthView.settings;
        settings.mainActivity = this;

        // A single Picker instance is shared by the EarthView, the vertical toolbar and the time
        // bar.
        Picker picker = (Picker) findViewById(R.id.picker);
        earthView.picker = picker;
        earthView.defaultPicker = (MaxiPicker) findViewById(R.id.forecastPicker);
        earthView.webcamPicker = (MaxiPicker) findViewById(R.id.webcamPicker);
        earthView.altPicker = (MaxiPicker) findViewById(R.id.climatePicker);
        earthView.fpsLabel = (TextView) findViewById(R.id.fpsLabel);
        earthView.trafficLabel = (TextView) findViewById(R.id.trafficLabel);
        earthView.webCamLabel = (TextView) findViewById(R.id.webCamLabel);
        earthView.connectionIssueButton = (ImageButton) findViewById(R.id.connectionIssueButton);
        earthView.toolButton = (ImageButton) findViewById(R.id.btnInfo);
        earthView.zoomControls = (ZoomControls) findViewById(R.id.zoomCtrls);
        earthView.controlsLayout = (LinearLayout) findViewById(R.id.controlsLayout);
        earthView.favoriteView = (FavoriteView) findViewById(R.id.favoriteView);
        earthView.stormListView = (StormListView) findViewById(R.id.stormListView);

        actionBar = (ActionBar) findViewById(R.id.actionBar);
        actionBar.earthView = earthView;
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbarVertical);
        toolBar.earthView = earthView;
        toolBar.picker = picker;
        timeBar = (TimeBar) findViewById(R.id.timebar);
        timeBar.earthView = earthView;
        timeBar.picker = picker;
        infoView = (InfoView) findViewById(R.id.info);
        infoView.earthView = earthView;
        layerView = (LayerView) findViewById(R.id.layerviewVertical);
        // The layer list reads and observes the state through mapProperties; setActiveState later
        // moves it to another state.
        layerView.mapProperties = settings;

        SharedPreferences prefs = MeteoEarthApplication.getDefaultPrefs();
        // Restored before handleIntent runs, so a map view intent's viewport, applied afterwards,
        // replaces the saved one.
        earthView.restoreRuntimeData(prefs);
        timeBar.restoreRuntimeData(prefs);
        // a TV's remote drives the screen through its menus; the info panel slides into the container
        if (AmazonFireTVControl.isAmazonFireTV()) {
            tvControl = new AmazonFireTVControl(this, contentContainer);
        } else if (AndroidTVMenu.isTvDevice()) {
            tvControl = new AndroidTVMenu(this, contentContainer);
        }
        // The panel is detached only when a TV control exists; on touch devices it stays in the
        // layout and onInfoClick toggles its visibility.
        if (tvControl != null) {
            contentContainer.removeView(infoView);
        }
        // Handles the launch intent; intents delivered later arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this newest intent instead of the launch one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A widget's map view intent shows its layers; a push message's extras are logged and the app
     * simply opens on the globe.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // tryCreateFromIntent returns null for an intent that carries no map view data, such as
        // one opened from a push message.
        MapViewIntent mapViewIntent = MapViewIntent.tryCreateFromIntent(intent);
        if (mapViewIntent != null) {
            earthView.applyMapViewport(mapViewIntent);
        }
        // Each key is checked on its own, so an intent carrying two of them logs and sends two
        // analytics events; removing the extra keeps a later handleIntent on the same Intent
        // object from counting it again.
        for (String key : new String[] { "payload", "PUSH_RECEIVE_EVENT", "com.mg.neteoearth" }) {
            if (intent.hasExtra(key)) {
                // getStringExtra returns null when the extra is not a string, so the log then
                // shows "null".
                LogUtil.logVerbose(TAG, "push " + key + ": " + intent.getStringExtra(key));
                AnalyticsTracker.sendEvent(this, "push", "open");
                intent.removeExtra(key);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The field is static and can be set by other code, so it is set again each time this
        // screen returns to the front.
        MenuPopup.currentActivity = this;
        earthView.onResume();
        actionBar.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        earthView.onPause();
        actionBar.onPause();
        // Both the EarthView and the time bar write into one editor, so their state is queued with
        // a single asynchronous apply, and the backup request follows it.
        SharedPreferences.Editor editor = MeteoEarthApplication.getPrefsEditor();
        earthView.saveRuntimeData(editor);
        timeBar.saveRuntimeData(editor);
        editor.apply();
        MeteoEarthApplication.requestBackup();
    }

    @Override
    protected void onDestroy() {
        // The second screen is released before the EarthView shuts down.
        stopScreencast();
        earthView.shutdown();
        if (Instance == this) {
            Instance = null;
        }
        super.onDestroy();
    }

    /**
     * The TV remote's keys go to the TV control's hooks: arrows pan, zoom or scrub, fast forward and
     * rewind step, play/pause plays the time bar, the window key toggles full screen, menu opens the
     * menus.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a TV control, every key goes to the default handling.
        TvControlUtils tv = tvControl;
        if (tv == null) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            // Each arrow calls both its pan hook and its move hook, leaving what each one does to
            // the TV control; returning true marks the key as handled.
            case KeyEvent.KEYCODE_DPAD_UP: tv.panUp(); tv.moveUp(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: tv.panDown(); tv.moveDown(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: tv.panLeft(); tv.moveLeft(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: tv.panRight(); tv.moveRight(); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: tv.stepForward(); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND: tv.stepBackward(); return true;
            // The time bar itself toggles playing, and the TV timeline is refreshed afterwards so
            // it shows the new state.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: timeBar.togglePlaying(); tv.refreshTimeline(); return true;
            case KeyEvent.KEYCODE_WINDOW: tv.toggleFullScreen(); return true;
            case KeyEvent.KEYCODE_MENU: tv.showMainMenuOnUiThread(); tv.showModeMenuAsync(); return true;
            default: return super.onKeyDown(keyCode, event);
        }
    }

    public ActionBar getMainActionBar() {
        return actionBar;
    }

    public ViewGroup getContentContainer() {
        return contentContainer;
    }

    /** The info panel, its rows built for the layers shown now (the TV menus slide it in). */
    public View getInfoView() {
        // The rows are rebuilt on every call, so they match the layers shown at that moment.
        infoView.buildLayers();
        return infoView;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void onInfoClick(View view) {
        // Opening rebuilds the rows and sends an analytics event; closing only hides the panel.
        if (infoView.getVisibility() == View.VISIBLE) {
            infoView.setVisibility(View.GONE);
        } else {
            infoView.buildLayers();
            infoView.setVisibility(View.VISIBLE);
            AnalyticsTracker.sendEvent(this, "main view", "open info");
        }
    }

    public void onLocateMeClick(View view) {
        earthView.updateOverlayState();
    }

    public void onShareClick(View view) {
        earthView.takeScreenshot(new ScreenshotHandler() {
            @Override
            public void onScreenshotTaken(Bitmap screenshot) {
                // insertImage returns a content URI string, or null when storing fails; with null
                // the share carries only the subject and text.
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), screenshot,
                        getString(R.string.share_subject), getString(R.string.share_text));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                if (path != null) {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                }
                // A chooser is shown each time, so the user picks the target app for every share.
                startActivity(Intent.createChooser(share, getString(R.string.share_title)));
                AnalyticsTracker.sendEvent(MainActivity.this, "main view", "share");
            }
        });
    }

    public void onQuickSettingsClick(View view) {
        // The popup and its content use earthView.settings rather than the settings field, so
        // quick settings change the globe's state even while a second screen's state is active.
        MenuPopup popup = new MenuPopup(this, R.layout.quick_settings, earthView.settings);
        QuickSettings quickSettings = (QuickSettings) popup.getContentView();
        quickSettings.settings = earthView.settings;
        quickSettings.panel = popup;
        popup.showAtAnchor(view, Gravity.BOTTOM | Gravity.RIGHT);
    }

    public void onConnectionIssueClick(View view) {
        // The listener is null, so the OK button only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.Network_Connection_Issue_Title)
                .setMessage(R.string.Network_Connection_Issue_Text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Hides the bars so the globe fills the screen; the full screen button stays to come back.
     */
    public void onFullscreenClick(View view) {
        setFullScreen(!fullScreen);
    }

    public void onCloseFullscreenClick(View view) {
        setFullScreen(false);
    }

    private void setFullScreen(boolean on) {
        fullScreen = on;
        int visibility = on ? View.GONE : View.VISIBLE;
        // Only these four views are toggled; the full screen and close buttons keep their
        // visibility.
        for (int id : new int[] { R.id.actionBar, R.id.timebar, R.id.toolbarVertical, R.id.layerviewVertical }) {
            findViewById(id).setVisibility(visibility);
        }
        if (on) {
            // The info panel is hidden when full screen starts but is not shown again when it
            // ends.
            infoView.setVisibility(View.GONE);
        } else if (tvControl != null) {
            // a TV's layout hides the touch-only bars again
            tvControl.updateLayout();
        }
    }

    /**
     * Shows the globe on a presentation display, or opens the system's display settings to
     * connect one; the controller follows displays added later.
     */
    public void startScreencast() {
        // Created lazily and kept across calls until stopScreencast releases it.
        if (secondScreen == null) {
            secondScreen = new SecondScreenController(this);
        }
        // Null when no presentation display is connected, which sends the user to the display
        // settings instead.
        Display display = SecondScreenController.getPresentationDisplay(this);
        if (display != null) {
            secondScreen.showPresentation(display);
        } else {
            SecondScreenController.openWifiDisplaySettings(this);
        }
    }

    public void stopScreencast() {
        // After release the field is cleared, so the next startScreencast builds a new controller.
        if (secondScreen != null) {
            secondScreen.release();
            secondScreen = null;
        }
    }

    public boolean shouldShowPresentation() {
        // Reads the globe's own state, not the settings field, which may hold the second screen's
        // state.
        return earthView.settings.isSecondScreenOptionEnabled;
    }

    /** The state the controls act on; the layer list shows and switches it. */
    public void setActiveState(EarthViewState state) {
        // The layer list stops listening to the old state before it is switched, otherwise it
        // would keep receiving that state's changes; onViewStateChanged then refreshes it at once
        // without waiting for a change.
        settings = state;
        layerView.mapProperties.removeListener(layerView);
        layerView.mapProperties = state;
        state.addListener(layerView);
        layerView.onViewStateChanged(state);
    }

    public void setRemoteState(EarthViewState state) {
        // Unlike setActiveState, this leaves the layer list bound to its current state.
        settings = state;
    }

    public void attachEarthView(EarthView view) {
        // Replaces only this field; the bars and pickers wired in onCreate keep the view they were
        // given.
        earthView = view;
    }
}
