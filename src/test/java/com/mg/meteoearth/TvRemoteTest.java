/*
 * Opens the globe screen through GlobeScreen as one of two TV devices chosen with TvDevice, drives
 * it with remote key events, and reads the popup menus that Robolectric records. Helpers press
 * keys, read the title and rows of the latest popup, and click rows. They idle the main looper
 * after each step so posted handlers have run. The tests cover the TV layout, the menu tree, layer
 * toggles and options, and wind options locked behind premium. They also cover panning, zooming
 * and time scrubbing with the arrows and media keys, and the two TV favourites screens. tearDown
 * clears the device, the screen and the stub server after every test.
 */
package com.mg.meteoearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evveza.meteoearth.preferences.WeatherPreferences;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.tvcontrol.amazonfiretv.AmazonFireTVActivity;
import com.evveza.meteoearth.utils.tvcontrol.androidtv.AndroidTVEditFavoritesActivity;
import com.evveza.meteoearth.views.favoriteview.FavoriteView;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.Layers;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.stub.MapServerStub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The globe screen on a TV (Android TV and Fire TV, see TvDevice): the remote's keys, the TV menus
 * and the TV favourites screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TvRemoteTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; tearDown closes it only when a test opened one.
     */
    private GlobeScreen screen;
    /**
     * Started only by the tests that need place data, and null otherwise.
     */
    private MapServerStub server;

    @After
    public void tearDown() {
        // TvDevice.reset runs on every teardown, even when no screen was opened, because set is
        // called statically.
        if (screen != null) {
            screen.close();
        }
        if (server != null) {
            server.stop();
        }
        TvDevice.reset();
    }

    private void open(String device) {
        // TvDevice.set runs first and its result is passed to the GlobeScreen constructor, so the
        // screen is built as that device.
        screen = new GlobeScreen(TvDevice.set(device), null).frames(0.2f);
    }

    private EarthViewState state() {
        // The globe's live view state, where tests read active layers, scale and option flags.
        return screen.earthView.settings;
    }

    private void press(int keyCode) {
        // Both down and up are sent, as a real key press gives; a handler that acts on release
        // would miss a lone down event.
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Drains posted work, so menus and state changes are visible to the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private View menu() {
        // Menus are popup windows, and the latest one recorded must still be showing.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private void closeMenu() {
        shadowOf(app).getLatestPopupWindow().dismiss();
        ShadowLooper.idleMainLooper();
    }

    private static String title(View menu) {
        return ((TextView) menu.findViewById(R.id.category)).getText().toString();
    }

    private static ListView list(View menu) {
        return (ListView) menu.findViewById(R.id.list);
    }

    /**
     * Each row as its toString text, in list order.
     */
    private static List<String> entries(View menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list(menu).getCount(); i++) {
            items.add(list(menu).getItemAtPosition(i).toString());
        }
        return items;
    }

    private static void choose(View menu, int position) {
        // The position also serves as the row id.
        list(menu).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Android TV: the menu key opens the mode menu, whose last entry is the main menu. */
    private View androidTvMainMenu() {
        // On androidtv the menu key first opens the mode menu, whose third entry leads to the main
        // menu.
        press(KeyEvent.KEYCODE_MENU);
        View modes = menu();
        assertEquals(List.of("Navigation mode", "Zoom mode", "Main menu"), entries(modes));
        choose(modes, 2);
        return menu();
    }

    /** Android TV: the layer list of the main menu, a key pressed on one of its rows. */
    private static void keyOnRow(View layerMenu, int row, int keyCode) {
        ListView rows = list(layerMenu);
        // a remote's key leaves touch mode, where a list has no selected row
        rows.requestFocusFromTouch();
        rows.setSelection(row);
        rows.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        rows.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }


    private RectF viewBounds() {
        RectF bounds = new RectF();
        // getViewBounds fills a rect that the caller supplies.
        state().getViewBounds(bounds);
        return bounds;
    }

    /** The difference of two longitudes, across the date line the short way. */
    private static float longitudeDelta(float a, float b) {
        // Adding 540 makes the value positive before the second modulo, because Java's % keeps the
        // sign of the dividend; the result lies in [-180, 180). For example, a = 170 and b = -170
        // give 340, then 880 % 360 = 160, minus 180 is -20. That is the 20 degrees across the date
        // line, not the 340 degrees the long way.
        return ((a - b) % 360 + 540) % 360 - 180;
    }

    @Test
    public void tvLayoutShowsTheGlobeWithoutTouchControls() {
        open("androidtv");
        // The touch-only toolbar, layer view, zoom controls and share button are all gone on TV.
        for (int id : new int[] { R.id.toolbarVertical, R.id.layerviewVertical, R.id.zoomCtrls, R.id.btnShare }) {
            assertEquals(View.GONE, screen.activity.findViewById(id).getVisibility());
        }
        // Quick settings is INVISIBLE rather than GONE, so it still takes up its space.
        assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.btnQuickSettings).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.tvControl_centerButtonClickHelper).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.tv_mode_information).getVisibility());
        assertEquals("Navigation", ((TextView) screen.activity.findViewById(R.id.mode)).getText().toString());
    }

    @Test
    public void fireTvMainMenuEntriesOpenTheirScreens() {
        open("firetv");
        // On firetv the menu key opens the main menu directly, with no mode menu first.
        press(KeyEvent.KEYCODE_MENU);
        View main = menu();
        assertEquals("Main menu", title(main));
        assertEquals(List.of("Select layer", "Select favorite", "View options", "Edit favorites", "Settings"), entries(main));

        choose(main, 0);
        assertEquals("Layer", title(menu()));
        assertEquals(6, list(menu()).getCount());
        // the main menu hides behind a submenu and comes back when it closes
        assertEquals(View.INVISIBLE, main.getVisibility());
        closeMenu();
        // Dismissing the submenu brings the main menu back, so another entry can be chosen without
        // pressing menu again.
        assertEquals(View.VISIBLE, main.getVisibility());

        choose(main, 1);
        assertEquals("Favourites", title(menu()));
        // The favourites submenu lists every saved favourite.
        assertEquals(Settings.getInstance().getFavorites().size(), list(menu()).getCount());
        closeMenu();

        choose(main, 2);
        View options = menu();
        assertEquals("View options", title(options));
        // The second-screen option is hidden here, while the full-screen switch is shown.
        assertEquals(View.GONE, options.findViewById(R.id.secondScreen).getVisibility());
        Switch fullScreen = (Switch) options.findViewById(R.id.fullScreenSwitch);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        fullScreen.setChecked(true);
        // Checking the switch applies full screen at once, without closing the menu.
        assertTrue(screen.activity.isFullScreen());
        // leaving full screen gives back the TV's layout, without the touch-only bars
        fullScreen.setChecked(false);
        assertEquals(View.GONE, screen.activity.findViewById(R.id.toolbarVertical).getVisibility());
        fullScreen.setChecked(true);
        // the info panel slides into the screen with a row a layer
        ((Switch) options.findViewById(R.id.info)).setChecked(true);
        View info = screen.activity.findViewById(R.id.info);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The panel's layer list has at least one row.
        assertTrue(((ListView) info.findViewById(R.id.layersListView)).getCount() > 0);
        closeMenu();

        choose(main, 3);
        // getNextStartedActivity pops from the queue, so each check sees only the activity that
        // its own entry started.
        assertEquals(AmazonFireTVActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        choose(main, 4);
        assertEquals(WeatherPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void layerToggledFromTheTvLayerList() {
        open("androidtv");
        choose(androidTvMainMenu(), 0);
        View layers = menu();
        assertEquals("Layer", title(layers));
        // Precipitation starts inactive; row 1 of the layer list is the precipitation row.
        assertFalse(state().isLayerActive(Layers.Precipitation));

        keyOnRow(layers, 1, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(state().isLayerActive(Layers.Precipitation));
        // A row freshly built by the adapter shows the checkbox state from the adapter's data, not
        // from a view that may be stale.
        View row = list(layers).getAdapter().getView(1, null, list(layers));
        assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        // only layers with options show the arrow
        assertEquals(View.INVISIBLE, row.findViewById(R.id.extension).getVisibility());

        // A second centre press turns the layer off again.
        keyOnRow(layers, 1, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(state().isLayerActive(Layers.Precipitation));
    }

    @Test
    public void layerOptionsMenuChangesTheGlobeState() {
        open("androidtv");
        choose(androidTvMainMenu(), 0);
        View layers = menu();
        // Right on row 0 opens that layer's options menu, titled Temperature.
        keyOnRow(layers, 0, KeyEvent.KEYCODE_DPAD_RIGHT);
        View options = menu();
        assertEquals("Temperature", title(options));
        assertFalse(state().isTemperatureOnWaterEnabled);
        ((RadioButton) options.findViewById(R.id.layerextension_temp_masked_active)).setChecked(true);
        assertTrue(state().isTemperatureOnWaterEnabled);
    }

    @Test
    public void windOptionsNeedPremium() {
        open("androidtv");
        choose(androidTvMainMenu(), 0);
        keyOnRow(menu(), 2, KeyEvent.KEYCODE_DPAD_RIGHT);
        View options = menu();
        assertEquals("Wind", title(options));
        SeekBar altitude = (SeekBar) options.findViewById(R.id.layerextension_wind_HightSeekBar);
        // Without premium, right on the altitude bar is refused: progress and heightLevel stay at
        // 0 and an alert is shown instead.
        altitude.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, altitude.getProgress());
        assertEquals(0, state().heightLevel, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        CheckBox byTemperature = (CheckBox) options.findViewById(R.id.layerextension_wind_temp);
        // The checkbox unchecks itself, and the coloration flag stays off.
        byTemperature.setChecked(true);
        assertFalse(byTemperature.isChecked());
        assertFalse(state().isWindTemperatureColorationEnabled);
    }

    @Test
    public void favouritePickedFromTheTvMenuCentresTheGlobe() throws Exception {
        // The stub server has to be running before the screen opens.
        server = MapServerStub.start(new File("stubs/mapserver"));
        open("firetv");
        FavoriteView favoriteView = (FavoriteView) screen.activity.findViewById(R.id.favoriteView);
        // The favourites arrive later, so the menu is not used until the favourites view has its
        // adapter.
        GlobeScreen.waitFor("favourites", () -> favoriteView.getAdapter() != null);
        press(KeyEvent.KEYCODE_MENU);
        choose(menu(), 1);
        View favourites = menu();
        // Tokyo's row is found by name rather than at a fixed position.
        int tokyo = entries(favourites).indexOf("Tokyo");
        choose(favourites, tokyo);
        // Choosing a favourite closes the menu.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        // frames(2) lets the move run before the centre is checked against Tokyo's longitude
        // 139.77 and latitude 35.67.
        screen.frames(2);
        screen.assertCentredOn(139.77f, 35.67f);
        // The favourites view selects the same row that was chosen in the menu.
        assertEquals(tokyo, favoriteView.getSelectedItemPosition());
    }

    @Test
    public void androidTvArrowsPanZoomAndScrubWhilePlaying() {
        open("androidtv");
        // One arrow press moves the centre by 80 / viewScale view units. At scale 2 that is 40, so
        // the shift gets smaller as the view zooms in.
        float scale = state().viewScale;
        RectF before = viewBounds();
        press(KeyEvent.KEYCODE_DPAD_UP);
        // frames(1.5f) lets the pan finish before the bounds are read, with a tolerance of 1.
        screen.frames(1.5f);
        assertEquals(before.centerY() + 80 / scale, viewBounds().centerY(), 1);
        assertEquals(before.centerX(), viewBounds().centerX(), 1);
        before = viewBounds();
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        screen.frames(1.5f);
        // Left moves centerX by -80 / scale. The check goes through longitudeDelta so that a wrap
        // past the date line still counts.
        assertEquals(0, longitudeDelta(before.centerX() - 80 / scale, viewBounds().centerX()), 1);

        // zoom mode: up and down zoom
        press(KeyEvent.KEYCODE_MENU);
        // Entry 1 of the mode menu switches to zoom mode, which shows in the mode label.
        choose(menu(), 1);
        assertEquals("Zoom", ((TextView) screen.activity.findViewById(R.id.mode)).getText().toString());
        press(KeyEvent.KEYCODE_DPAD_UP);
        // One up press in zoom mode multiplies viewScale by 1.05.
        assertEquals(scale * 1.05f, state().viewScale, 0.001f);

        // while the time bar plays, left and right scrub it by a fiftieth
        SeekBar time = (SeekBar) screen.activity.findViewById(R.id.timeSeekBar);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        int progress = time.getProgress();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // While playing, each right press adds getMax() / 50 in integer arithmetic. With a max of
        // 1000, two presses add 40 and one left press takes 20 back.
        assertEquals(progress + 2 * time.getMax() / 50, time.getProgress());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(progress + time.getMax() / 50, time.getProgress());
    }

    @Test
    public void fireTvKeysPanStepAndToggleFullScreen() {
        open("firetv");
        float scale = state().viewScale;
        RectF before = viewBounds();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        screen.frames(1.5f);
        // On firetv, right also pans east by 80 / scale.
        assertEquals(0, longitudeDelta(before.centerX() + 80 / scale, viewBounds().centerX()), 1);

        // paused, fast forward zooms in; playing, it scrubs
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // While paused, fast forward zooms by the same factor of 1.05 as the up key in zoom mode.
        assertEquals(scale * 1.05f, state().viewScale, 0.001f);
        SeekBar time = (SeekBar) screen.activity.findViewById(R.id.timeSeekBar);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        int progress = time.getProgress();
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(progress + time.getMax() / 50, time.getProgress());
        // While playing, fast forward scrubs one fiftieth and leaves the scale unchanged.
        assertEquals(scale * 1.05f, state().viewScale, 0.001f);

        // The window key toggles full screen, hiding the time bar and showing it again on the way
        // out.
        press(KeyEvent.KEYCODE_WINDOW);
        assertTrue(screen.activity.isFullScreen());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.timebar).getVisibility());
        press(KeyEvent.KEYCODE_WINDOW);
        assertFalse(screen.activity.isFullScreen());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.timebar).getVisibility());
        // leaving full screen keeps the touch-only bars hidden
        assertEquals(View.GONE, screen.activity.findViewById(R.id.toolbarVertical).getVisibility());
    }

    @Test
    public void tvFavouritesScreenAddsASearchedPlaceAndRemovesOne() throws Exception {
        server = MapServerStub.start(new File("stubs/mapserver"));
        // The device is set before this activity is built without GlobeScreen; tearDown still
        // resets it.
        TvDevice.set("androidtv");
        ActivityController<AndroidTVEditFavoritesActivity> controller = Robolectric.buildActivity(AndroidTVEditFavoritesActivity.class).setup();
        AndroidTVEditFavoritesActivity activity = controller.get();
        ExpandableListView list = activity.getExpandableListView();
        int favourites = Settings.getInstance().getFavorites().size();

        ((TextView) activity.findViewById(R.id.searchtext)).setText("Mun");
        activity.findViewById(R.id.search_button).performClick();
        // The progress view appears while the search runs and disappears once results are in,
        // which is what the wait watches for.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_progress).getVisibility());
        GlobeScreen.waitFor("search results", () -> activity.findViewById(R.id.search_progress).getVisibility() == View.GONE);
        // Munich is picked from the Cities group of the results, then the add is confirmed.
        clickChild(list, "Cities", "Munich");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(favourites + 1, Settings.getInstance().getFavorites().size());
        // The new favourite is appended at the index equal to the old count.
        assertEquals("Munich", Settings.getInstance().getFavorites().getLocationAt(favourites).getName());
        assertEquals("Added to your favorites", ShadowToast.getTextOfLatestToast());

        // Clicking it in the Favourites group and confirming removes it, back to the starting
        // count.
        clickChild(list, "Favourites", "Munich");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(favourites, Settings.getInstance().getFavorites().size());

        ((TextView) activity.findViewById(R.id.searchtext)).setText("xyzzy");
        activity.findViewById(R.id.search_button).performClick();
        GlobeScreen.waitFor("search answer", () -> activity.findViewById(R.id.search_progress).getVisibility() == View.GONE);
        // A search with no hits shows a toast instead of results.
        assertEquals("No place found", ShadowToast.getTextOfLatestToast());
        // The activity is taken through pause, stop and destroy so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    /** The TV favourites screens follow the current location only while they are in front. */
    @Test
    public void tvFavouritesScreensStopFollowingTheLocationWhilePaused() {
        String pkg = app.getPackageName();
        // One favourite, whose XML carries an auto element, is written directly into the
        // preferences under package-prefixed keys; commit() stores it synchronously.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(pkg + ".favoritecount", 1)
                .putString(pkg + ".fav0", "<location><continent>6</continent><country>44</country><id>21</id><uniqueId>18142779</uniqueId>"
                        + "<latitude>51.51</latitude><longitude>-0.13</longitude><name>London</name><auto/></location>")
                .commit();
        ((MeteoEarthApplication) app).onCreate();
        // After the application's onCreate has run again on these preferences, getAutoLocation
        // gives the object whose listeners are checked.
        AutoLocation current = Settings.getInstance().getAutoLocation();
        for (Class<? extends Activity> screen : List.of(AndroidTVEditFavoritesActivity.class, AmazonFireTVActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // Each screen is a listener while resumed, drops out when paused and is back after
            // resuming, checked over one pause and resume.
            assertTrue(current.listeners.contains(controller.get()));
            controller.pause();
            assertFalse(current.listeners.contains(controller.get()));
            controller.resume();
            assertTrue(current.listeners.contains(controller.get()));
            controller.pause().stop().destroy();
        }
    }

    /** Clicks the entry of a group of the TV favourites screen's list. */
    private static void clickChild(ExpandableListView list, String group, String name) {
        // Walks every group, and the inner loop only runs in the group with the wanted name.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; group.equals(adapter.getGroup(g)) && c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                if (child instanceof Location && name.equals(((Location) child).getName())) {
                    // The child's packed position is turned into the flat position that
                    // performItemClick expects, and the adapter supplies the child id.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(null, flat, adapter.getChildId(g, c));
                    return;
                }
            }
        }
        // Reached only when no Location child with that name exists in the group.
        throw new AssertionError(name + " not in " + group);
    }

    private static void confirm(int button) {
        // Acts on the newest alert dialog, which must be showing, then idles the looper so the
        // button's work has run.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
