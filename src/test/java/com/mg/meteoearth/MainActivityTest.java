/*
 * Robolectric tests that drive MainActivity through GlobeScreen. Each test builds a screen, plays
 * frames so the views and the globe settle, then sends touches, clicks buttons or delivers
 * intents, and checks the EarthViewState that state() reads from the globe view. The screen field
 * is shared between a test and tearDown, which closes it afterwards. The time bar test also starts
 * a map server from the stubs/mapserver folder and stops it in a finally block.
 */
package com.mg.meteoearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evveza.meteoearth.preferences.BuySubscriptionActivity;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.MenuPopup;
import com.evveza.meteoearth.views.ImageToggleButton;
import com.evveza.meteoearth.views.Picker;
import com.evveza.meteoearth.views.layerview.settings.LayerSettings_CloudView;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.Layers;

import com.mg.meteoearth.stub.MapServerStub;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.MapViewIntent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so this starts null. tearDown closes it only when
     * the test got as far as building a screen.
     */
    private GlobeScreen screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
    }

    /**
     * Read again on each call rather than kept, so assertions see the settings object the globe
     * view holds at that moment.
     */
    private EarthViewState state() {
        return screen.earthView.settings;
    }

    private View find(int id) {
        return screen.activity.findViewById(id);
    }

    /**
     * A single-pointer event with no meta state, stamped with the current uptime. Callers pass the
     * same downTime to every event of one gesture so that DOWN, MOVE and UP are taken as one
     * gesture.
     */
    private static MotionEvent touch(int action, float x, float y, long downTime) {
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void opensGlobeScreenWithBarsAndGlobe() {
        // A null intent starts the screen as from the launcher. 1.5 seconds of frames lets the
        // bars lay out before their visibility is read.
        screen = new GlobeScreen(null).frames(1.5f);
        assertEquals(screen.activity, MainActivity.getInstance());
        assertEquals(screen.activity, MenuPopup.currentActivity);
        for (int id : new int[] { R.id.actionBar, R.id.timebar, R.id.toolbarVertical, R.id.layerviewVertical, R.id.earthview }) {
            assertEquals(View.VISIBLE, find(id).getVisibility());
        }
        // the renderer stand-in has started and answers for the globe in the middle of the view
        FloatRef lon = new FloatRef(), lat = new FloatRef();
        assertTrue(screen.earthView.getEarthCtrl().ScreenToGeoCoords(screen.earthView.getWidth() / 2f,
                screen.earthView.getHeight() / 2f, lon, lat));
        // Robolectric gives each test fresh preferences, so one launch counts as 1.
        assertEquals(1, MeteoEarthApplication.getDefaultPrefs().getInt("appCount", 0));
    }

    @Test
    public void dragPinchAndDoubleTapMoveTheGlobe() {
        screen = new GlobeScreen(null).frames(0.2f);
        float x = screen.earthView.getWidth() / 2f, y = screen.earthView.getHeight() / 2f;
        float offsetX = state().viewOffsetX;
        long down = SystemClock.uptimeMillis();
        screen.globe.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y, down));
        // Five moves of 20 px each drag 100 px to the right. The 20 ms sleeps and the frames
        // between them let time pass, as in a real drag.
        for (int i = 1; i <= 5; i++) {
            SystemClock.sleep(20);
            screen.globe.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x + i * 20, y, down));
            screen.frames(0.04f);
        }
        screen.globe.onTouchEvent(touch(MotionEvent.ACTION_UP, x + 100, y, down));
        screen.frames(0.2f);
        assertTrue(state().viewOffsetX > offsetX);

        float scale = state().viewScale;
        // Two pointers with ids 0 and 1. A pinch needs the second id to differ from the first.
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[1].id = 1;
        down = SystemClock.uptimeMillis();
        screen.globe.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 20, y, down));
        for (int i = 0; i <= 5; i++) {
            MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
            coords[0].x = x - 20 - i * 20;
            coords[1].x = x + 20 + i * 20;
            coords[0].y = coords[1].y = y;
            // On the first pass the second pointer goes down: ACTION_POINTER_DOWN joined with
            // index 1 shifted into the pointer index bits. Later passes spread the fingers from 40
            // px apart (x-20, x+20) to 240 px apart (x-120, x+120), which should zoom in.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Two pointers, meta and button state 0, x and y precision 1, then device, edge flags,
            // source and flags all 0.
            screen.globe.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            screen.frames(0.04f);
        }
        screen.frames(0.2f);
        assertTrue(state().viewScale > scale);

        // a double tap beside the centre brings that point to the centre
        FloatRef lon = new FloatRef(), lat = new FloatRef();
        // The geo point under (x+40, y+40) is read before the taps, so it can be compared with the
        // centre afterwards.
        screen.earthView.getEarthCtrl().ScreenToGeoCoords(x + 40, y + 40, lon, lat);
        down = SystemClock.uptimeMillis();
        // Two DOWN/UP pairs 50 ms apart at the same spot. Each tap has its own downTime, so they
        // count as two taps, not one long press.
        for (int tap = 0; tap < 2; tap++) {
            screen.globe.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x + 40, y + 40, down));
            screen.globe.onTouchEvent(touch(MotionEvent.ACTION_UP, x + 40, y + 40, down));
            SystemClock.sleep(50);
            down = SystemClock.uptimeMillis();
        }
        // Two seconds of frames let the move to the tapped point finish before the centre is read.
        screen.frames(2);
        FloatRef cLon = new FloatRef(), cLat = new FloatRef();
        screen.earthView.getEarthCtrl().ScreenToGeoCoords(x, y, cLon, cLat);
        // The centre must lie within 2 of the tapped point's longitude and latitude.
        assertEquals(lon.getValue(), cLon.getValue(), 2);
        assertEquals(lat.getValue(), cLat.getValue(), 2);
    }

    @Test
    public void toolbarTogglesChangeTheView() {
        screen = new GlobeScreen(null).frames(0.2f);
        View toolBar = find(R.id.toolbarVertical);
        // The buttons flip the state rather than set it, so each check compares with the value
        // read just before the click.
        boolean threeD = state().is3DEnabled();
        toolBar.findViewById(R.id.toggle3DButton).performClick();
        assertEquals(!threeD, state().is3DEnabled());
        boolean lighting = state().isLightingActive();
        toolBar.findViewById(R.id.toggleLightingButton).performClick();
        assertEquals(!lighting, state().isLightingActive());

        state().setLayerActive(Layers.Temperature, true);
        Picker picker = (Picker) find(R.id.picker);
        toolBar.findViewById(R.id.togglePickerButton).performClick();
        assertTrue(picker.isActive());
        toolBar.findViewById(R.id.togglePickerButton).performClick();
        assertFalse(picker.isActive());

        toolBar.findViewById(R.id.toggleClimateViewButton).performClick();
        assertTrue(state().isClimateView());
        // the time bar's climate button follows the view that the toolbar sets
        ImageToggleButton timeBarClimate = (ImageToggleButton) find(R.id.timebar).findViewById(R.id.toggleClimateViewButton);
        // The time bar button follows the state only after frames run, so frames are played before
        // each check.
        screen.frames(0.1f);
        assertTrue(timeBarClimate.getIsActive());
        toolBar.findViewById(R.id.toggleClimateViewButton).performClick();
        screen.frames(0.1f);
        assertFalse(timeBarClimate.getIsActive());
        // A third click turns climate view back on, so the lighting check below runs in climate
        // view.
        toolBar.findViewById(R.id.toggleClimateViewButton).performClick();
        assertTrue(state().isClimateView());
        // lighting has no meaning for the climate year
        assertFalse(toolBar.findViewById(R.id.toggleLightingButton).isEnabled());
    }

    @Test
    public void timeBarPlaysPausesAndScrubs() throws Exception {
        // Started before the screen is built. The finally block stops it even when an assertion
        // fails.
        MapServerStub server = MapServerStub.start(new File("stubs/mapserver"));
        try {
            screen = new GlobeScreen(null).frames(3);
            View timeBar = find(R.id.timebar);
            SeekBar seekBar = (SeekBar) timeBar.findViewById(R.id.timeSeekBar);
            TextView date = (TextView) timeBar.findViewById(R.id.dateTextView);
            ImageToggleButton play = (ImageToggleButton) timeBar.findViewById(R.id.togglePlayButton);

            // dragging the thumb on the phone screen selects that share of the forecast range,
            // which the date text shows as the time handed to the renderer
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
            // The forecast range the renderer reports. For a share s, the expected time is start +
            // s * range.
            long start = screen.earthView.getEarthCtrl().getStartDate().getTime();
            long range = screen.earthView.getEarthCtrl().getEndDate().getTime() - start;
            for (float share : new float[] { 0.25f, 1 }) {
                drag(seekBar, share);
                screen.frames(0.1f);
                // TimeSince1970 holds seconds, so it is multiplied by 1000 to compare with the
                // millisecond dates.
                long shown = screen.earthView.getEarthCtrl().TimeSince1970 * 1000;
                // The allowed error is range / 50, two percent of the range. For a 10-day range
                // that is about 4.8 hours.
                assertEquals(start + share * range, shown, range / 50.0);
                // The date text must be the shown time in the default locale's full date and short
                // time format.
                assertEquals(format.format(new Date(shown)), date.getText().toString());
            }
            // The thumb is left mid-range so that playing has room to move it forward.
            drag(seekBar, 0.5f);
            int progress = seekBar.getProgress();

            play.performClick();
            assertTrue(play.getIsActive());
            screen.frames(1);
            assertTrue(seekBar.getProgress() > progress);

            play.performClick();
            assertFalse(play.getIsActive());
            // After the pause the progress must not move during half a second of frames.
            int paused = seekBar.getProgress();
            screen.frames(0.5f);
            assertEquals(paused, seekBar.getProgress());
        } finally {
            server.stop();
        }
    }

    /**
     * Drags the thumb from the start of the track to the given share of it. The track width leaves
     * out the left and right padding. For example, width 500 with 20 px padding on each side gives
     * a 460 px track, so share 0.25 lands at x = 20 + 115 = 135. The events go through
     * dispatchTouchEvent, so the SeekBar's own touch handling and listeners run.
     */
    private static void drag(SeekBar seekBar, float share) {
        float y = seekBar.getHeight() / 2f;
        float x = seekBar.getPaddingLeft() + share * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long down = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, seekBar.getPaddingLeft(), y, down));
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, down));
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y, down));
    }

    @Test
    public void layerBarTogglesLayersAndSettingsPopupChangesState() {
        screen = new GlobeScreen(null).frames(0.2f);
        View layerBar = find(R.id.layerviewVertical);
        // The first row of the layer list is the temperature layer, as the assertion after the
        // click confirms.
        View firstRow = ((android.view.ViewGroup) layerBar.findViewById(R.id.layersLinearLayout)).getChildAt(0);
        View toggle = firstRow.findViewById(R.id.toggleLayerBtn);
        toggle.performClick();
        assertTrue(state().isLayerActive(Layers.Temperature));
        // The first row is read again after the click, so the second click goes to whichever row
        // view the bar holds now.
        toggle = ((android.view.ViewGroup) layerBar.findViewById(R.id.layersLinearLayout)).getChildAt(0).findViewById(R.id.toggleLayerBtn);
        toggle.performClick();
        assertFalse(state().isLayerActive(Layers.Temperature));

        // The cloud settings popup is built by hand with its layout. setMapViewProperties binds
        // its controls to the same state the test reads.
        MenuPopup popup = new MenuPopup(screen.activity, R.layout.layersettings_cloud, state());
        LayerSettings_CloudView cloudView = (LayerSettings_CloudView) popup.getContentView();
        cloudView.setMapViewProperties(state());
        popup.showAtAnchor(layerBar, android.view.Gravity.LEFT);
        // Runs the work the popup posted to the main looper, so it is showing before its button is
        // clicked.
        ShadowLooper.idleMainLooper();
        boolean high = state().isHighCloudLayerEnabled;
        cloudView.findViewById(R.id.toggleCloudLayerHigh).performClick();
        assertEquals(!high, state().isHighCloudLayerEnabled);
        popup.close();
    }

    @Test
    public void widgetIntentOpensScreenWithItsLayer() {
        // A widget-style intent asking for the precipitation layer. The screen is checked straight
        // after it is built, without playing frames.
        Intent intent = new MapViewIntent(MapViewIntent.Layer_Precipitation).createIntent("com.mg.meteoearth", MainActivity.class.getName());
        screen = new GlobeScreen(intent);
        assertTrue(state().isLayerActive(Layers.Precipitation));
        assertFalse(state().isLayerActive(Layers.Temperature));

        Intent wind = new MapViewIntent(MapViewIntent.Layer_Wind).createIntent("com.mg.meteoearth", MainActivity.class.getName());
        // Delivered to the running activity as a new intent. The wind layer must replace
        // precipitation, not join it.
        screen.controller.newIntent(wind);
        assertTrue(state().isLayerActive(Layers.Wind));
        assertFalse(state().isLayerActive(Layers.Precipitation));
    }

    @Test
    public void premiumButtonOfTheTimeBarOpensTheBuyScreen() {
        screen = new GlobeScreen(null).frames(0.2f);
        find(R.id.purchasePremiumButton).performClick();
        // Robolectric records activities started from the application instead of starting them, so
        // the buy screen's intent can be read here.
        Intent started = shadowOf(screen.activity.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(BuySubscriptionActivity.class.getName(), started.getComponent().getClassName());
    }
}
