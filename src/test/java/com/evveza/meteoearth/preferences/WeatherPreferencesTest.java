/*
 * The first test sets the temperature list to value "2" and checks that its summary becomes "°F"
 * and that Settings reports unit 2 once the activity has paused. The second clicks the help entry
 * and follows the started intent into WebViewActivity. It then checks that the page's web view
 * loaded the help URL and that the action bar shows the help title.
 */
package com.evveza.meteoearth.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.webkit.WebView;

import com.evveza.meteoearth.utils.talnelio.TalneLioUtils;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeatherPreferencesTest {
    @Test
    public void temperatureListChangesTheUnitSettingsReports() {
        ActivityController<WeatherPreferences> controller = Robolectric.buildActivity(WeatherPreferences.class).setup();
        ListPreference list = (ListPreference) controller.get().findPreference("temperaturePref");
        // setValue changes the list without opening its dialog; the summary is expected to follow
        // the new value at once.
        list.setValue("2");
        assertEquals("°F", list.getSummary().toString());

        // The unit is checked only after pause, the point where the test expects the activity to
        // pass the list value into Settings.
        controller.pause();
        assertEquals(2, Settings.getInstance().getTemperatureUnit());
    }

    @Test
    public void helpEntryOpensTheWebViewOnItsPage() {
        WeatherPreferences activity = Robolectric.buildActivity(WeatherPreferences.class).setup().get();
        activity.findPreference("help").performClick(activity.getPreferenceScreen());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into WebViewActivity so that the URL and title it carries
        // can be checked.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        WebView webView = page.findViewById(R.id.news_webview);
        assertEquals(TalneLioUtils.getHelpPageUrl(), shadowOf(webView).getLastLoadedUrl());
        assertEquals(page.getString(R.string.prefs_help), page.getActionBar().getTitle().toString());
    }
}
