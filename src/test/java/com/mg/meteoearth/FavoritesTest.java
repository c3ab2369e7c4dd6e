/*
 * Drives the app's globe screen through GlobeScreen while MapServerStub serves stubs/mapserver. It
 * exercises the favourites spinner, FavoriteView, and its search popup: the search that waits for
 * a pause in typing, adding and deleting favourites, keeping them across a restart, centring the
 * globe on a picked favourite, the row's weather, local time and clock, and a current-location
 * favourite that follows new location fixes. openScreen must run before any helper that uses
 * favoriteView, and openSearch before any that read popup, because those fields are only set
 * there. After each test the screen is closed if it was opened, then the server is stopped.
 */
package com.mg.meteoearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evveza.meteoearth.views.favoriteview.FavoriteView;
import com.mg.framework.talnelio.model.FavoriteList;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.stub.MapServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The action bar's favourites and search against the feed stand-in (stubs/, FeedServer on
 * MapServerStub's server).
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MapServerStub server;
    private GlobeScreen screen;
    private FavoriteView favoriteView;
    private View popup;

    @Before
    public void startServer() throws Exception {
        server = MapServerStub.start(new File("stubs/mapserver"));
    }

    @After
    public void stop() {
        // screen is null only when a test ends before openScreen ran.
        if (screen != null) {
            screen.close();
        }
        server.stop();
    }


    /** Opens the globe screen and waits until the favourites spinner has its feed model. */
    private void openScreen() {
        screen = new GlobeScreen(null).frames(0.1f);
        favoriteView = (FavoriteView) screen.activity.findViewById(R.id.favoriteView);
        // The spinner's adapter arrives only once the feed has answered, so it is polled for
        // rather than read at once.
        GlobeScreen.waitFor("favourites", () -> favoriteView.getAdapter() != null);
    }

    /** Quits the app and starts it again: the application's start and a new globe screen. */
    private void restart() {
        // The old screen is closed first; calling onCreate again re-runs the application's start,
        // which reads the stored favourites afresh, so the new screen shows what was saved.
        screen.close();
        ((MeteoEarthApplication) app).onCreate();
        openScreen();
    }

    private void openSearch() {
        favoriteView.performClick();
        // Idling lets the click's work finish, so the popup is shown before getLatestPopupWindow
        // picks up the most recent one.
        ShadowLooper.idleMainLooper();
        popup = shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /**
     * No looper time passes here, so each caller decides how long the typing pause lasts.
     */
    private void type(String text) {
        ((EditText) popup.findViewById(R.id.searchEditText)).setText(text);
    }

    private ExpandableListAdapter results() {
        return ((ExpandableListView) popup.findViewById(R.id.searchListView)).getExpandableListAdapter();
    }

    /** Names of the entries of the result group with that title, empty when there is no such group. */
    private List<String> group(int title) {
        // A group is found by comparing its title with the string resource; children may be
        // Location objects or plain strings, and a Location contributes its name.
        List<String> names = new ArrayList<>();
        for (int g = 0; g < results().getGroupCount(); g++) {
            if (app.getString(title).equals(results().getGroup(g))) {
                for (int c = 0; c < results().getChildrenCount(g); c++) {
                    Object child = results().getChild(g, c);
                    names.add(child instanceof Location ? ((Location) child).getName() : (String) child);
                }
            }
        }
        return names;
    }

    /** Searches and waits for the answer, which always lists the favourites as well. */
    private void search(String text) {
        type(text);
        // One second of looper time covers the typing pause (900 ms is not enough, 1000 ms is),
        // after which the answer still has to come back from the server.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        GlobeScreen.waitFor("search results", () -> results().getGroupCount() > 0);
    }

    /** Clicks the add or delete icon of an entry of a result group. */
    private void clickAddDelete(int title, String name) {
        // The row is built through getChildView rather than taken from the list on screen, and the
        // click goes to its add or delete icon.
        for (int g = 0; g < results().getGroupCount(); g++) {
            if (app.getString(title).equals(results().getGroup(g))) {
                int child = group(title).indexOf(name);
                View row = results().getChildView(g, child, false, null, (ExpandableListView) popup.findViewById(R.id.searchListView));
                row.findViewById(R.id.addDeleteImageView).performClick();
            }
        }
    }

    private List<String> favourites() {
        // The spinner's items are Location objects, listed in adapter order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < favoriteView.getAdapter().getCount(); i++) {
            names.add(((Location) favoriteView.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void threeLettersShowMatchingPlacesAfterThePause() {
        openScreen();
        openSearch();
        type("ber");
        // 900 ms after typing the pause has not yet ended, so no search has been sent.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        // still typing: nothing is asked yet
        assertEquals(0, results().getGroupCount());
        // The result list is shown, though still empty.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.searchListView).getVisibility());
        // A further 100 ms makes the full second, and the search is sent.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        GlobeScreen.waitFor("search results", () -> results().getGroupCount() > 0);
        // "ber" matches exactly Berlin and Bern, in that order, while the favourites group still
        // lists Tokyo.
        assertEquals(List.of("Berlin", "Bern"), group(R.string.search_cites));
        assertTrue(group(R.string.search_favorites).contains("Tokyo"));
    }

    @Test
    public void shortOrUnknownQueriesShowNoPlaces() {
        openScreen();
        openSearch();
        // Two letters are below the three-letter minimum: even after 2 s nothing is asked, the
        // result list is hidden and the favourites list shows instead.
        type("be");
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(0, results().getGroupCount());
        assertEquals(View.GONE, popup.findViewById(R.id.searchListView).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.favouriteListView).getVisibility());

        // An unknown word gives an empty cities group, while the favourites group still lists all
        // 11 favourites.
        search("xyzzy");
        assertEquals(List.of(), group(R.string.search_cites));
        assertEquals(11, group(R.string.search_favorites).size());
    }

    @Test
    public void addedPlaceStaysAFavouriteAfterARestartUntilDeleted() {
        openScreen();
        openSearch();
        search("Mun");
        // Munich is added from the cities group of the results.
        clickAddDelete(R.string.search_cites, "Munich");
        assertTrue(favourites().contains("Munich"));

        restart();
        // After the restart there are 12 favourites, Munich last at index 11, so an added place
        // goes to the end.
        assertEquals(12, favourites().size());
        assertEquals("Munich", favourites().get(11));

        openSearch();
        search("Mun");
        // Deleting goes through the favourites group, where Munich now appears.
        clickAddDelete(R.string.search_favorites, "Munich");
        assertFalse(favourites().contains("Munich"));
        restart();
        // The removal is kept across a restart too, leaving the 11 favourites.
        assertFalse(favourites().contains("Munich"));
        assertEquals(11, favourites().size());
    }

    @Test
    public void pickingAFavouriteCentresTheGlobeOnIt() {
        openScreen();
        openSearch();
        ListView list = (ListView) popup.findViewById(R.id.favouriteListView);
        int tokyo = favourites().indexOf("Tokyo");
        // Tokyo's position in the popup list matches its position in the spinner; position and id
        // are both that index, with no row view given.
        list.performItemClick(null, tokyo, tokyo);
        screen.frames(2);
        // Longitude comes first: 139.77 E, 35.67 N.
        screen.assertCentredOn(139.77f, 35.67f);
        // The spinner's selection follows the pick.
        assertEquals(tokyo, favoriteView.getSelectedItemPosition());
    }

    @Test
    public void favouriteRowShowsFeedWeatherAndLocalTime() {
        // The default zone is changed for this test and restored in finally, so later tests see
        // the original one.
        TimeZone deviceZone = TimeZone.getDefault();
        // Sydney and Berlin keep summer time in opposite halves of the year
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        try {
            openScreen();
            // the first favourite, Berlin, is the spinner's row
            View row = favoriteView.getAdapter().getView(0, null, favoriteView);
            assertEquals("Berlin", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            TextView temperature = (TextView) row.findViewById(R.id.favorite_temperature);
            // The temperature shows "-" until the observation has arrived, so it is polled for
            // before its value is checked.
            GlobeScreen.waitFor("the observation", () -> !"-".equals(temperature.getText().toString()));
            assertEquals("4°C", temperature.getText().toString());
            // symbol 1999999 of the feed: a clear day, the sun of the compound symbols
            Bitmap symbol = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.favorite_symbol)).getDrawable()).getBitmap();
            // The centre pixel of the symbol must be opaque 0xffffcc00.
            assertEquals(0xffffcc00, symbol.getPixel(symbol.getWidth() / 2, symbol.getHeight() / 2));

            // The app's own time format is used with Berlin's zone; formatting just before and
            // just after the row is bound lets a minute change in between still pass.
            java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(app);
            format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            String before = format.format(new java.util.Date());
            String shown = ((TextView) favoriteView.getAdapter().getView(0, row, favoriteView).findViewById(R.id.timeTextView)).getText().toString();
            String after = format.format(new java.util.Date());
            assertTrue(shown + " is not Berlin's time " + before, shown.equals(before) || shown.equals(after));

            // the clock face's hour hand points at Berlin's hour too
            View clock = row.findViewById(R.id.analogClock);
            // Laying the clock out at 200 by 200 gives draw a size, so its face centre is at (100,
            // 100).
            clock.layout(0, 0, 200, 200);
            Bitmap face = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            clock.draw(new Canvas(face));
            Calendar berlin = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
            // Calendar.HOUR runs 0 to 11, and (hour + minute/60) / 12 turns is the hand's angle
            // clockwise from 12; at 3:30 that is 3.5/12 × 2π ≈ 1.833 rad.
            double turn = (berlin.get(Calendar.HOUR) + berlin.get(Calendar.MINUTE) / 60.0) / 12 * 2 * Math.PI;
            // A point 35 px along the hand must be white; y is subtracted because screen y grows
            // downward, so at 3:30 the pixel is (100+34, 100+9) = (134, 109).
            assertEquals(0xffffffff, face.getPixel(100 + (int) Math.round(35 * Math.sin(turn)), 100 - (int) Math.round(35 * Math.cos(turn))));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    /**
     * Builds a network fix at the given position with 500 m accuracy, time-stamped ageMillis
     * before now.
     */
    private static android.location.Location fix(double lat, double lon, long ageMillis) {
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(500);
        fix.setTime(System.currentTimeMillis() - ageMillis);
        return fix;
    }

    @Test
    public void currentLocationFavouriteFollowsANewFix() {
        // Permissions are granted and only the network provider is enabled, so the app can read
        // location and only network fixes reach it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // a fix from half an hour ago near Berlin
        shadowOf(locationManager).simulateLocation(fix(52.45, 13.30, 30 * 60 * 1000));
        // the stored favourites: the current location first, then London
        String pkg = app.getPackageName();
        // The favourites are written straight into the default preferences and committed
        // synchronously before the application's start reads them. fav0 carries the <auto/>
        // element, and the next assertions find it at index 0 as the auto location; its stored
        // name London gives way to Berlin once the half-hour-old fix is resolved.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(pkg + ".favoritecount", 2)
                .putString(pkg + ".fav0", "<location><continent>6</continent><country>44</country><id>21</id><uniqueId>18142779</uniqueId>"
                        + "<latitude>51.51</latitude><longitude>-0.13</longitude><name>London</name><auto/></location>")
                .putString(pkg + ".fav1", "<location><continent>6</continent><country>33</country><id>22960</id><uniqueId>1841939</uniqueId>"
                        + "<latitude>48.87</latitude><longitude>2.33</longitude><name>Paris</name></location>")
                .commit();
        ((MeteoEarthApplication) app).onCreate();
        FavoriteList favorites = Settings.getInstance().getFavorites();
        assertEquals(2, favorites.size());
        Location current = Settings.getInstance().getAutoLocation();
        // The auto location equals the favourite at index 0.
        assertEquals(current, favorites.getLocationAt(0));
        // The name changes only after the fix near Berlin has been turned into a place, so it is
        // polled for.
        GlobeScreen.waitFor("the current location", () -> "Berlin".equals(current.getName()));

        openScreen();
        View row = favoriteView.getAdapter().getView(0, null, favoriteView);
        // For the current location the first line shows the myLocation string instead of the
        // place's name, and the second line shows place, country and region.
        assertEquals(app.getString(R.string.myLocation), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Berlin, Germany, Berlin", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // the network provider reports the new position until it is taken
        GlobeScreen.waitFor("the new location", () -> {
            // A fresh fix with age 0 is posted on every poll, because the provider keeps reporting
            // the new position until the app takes it.
            shadowOf(locationManager).simulateLocation(fix(48.15, 11.60, 0));
            return "Munich".equals(current.getName());
        });
        // The latitude follows the new fix to within 0.01, and the id becomes that of the place
        // found there.
        assertEquals(48.15, current.getLatitude(), 0.01);
        assertEquals(18228267, current.getId());
        // Passing the old row as the view to reuse rebinds it with the updated location.
        row = favoriteView.getAdapter().getView(0, row, favoriteView);
        assertEquals("Munich, Germany, Bavaria", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
}
