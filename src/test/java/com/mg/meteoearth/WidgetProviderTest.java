/*
 * Checks WidgetProvider from the home screen's side. A proxy put in as the widget service captures
 * the RemoteViews the provider pushes. The receiver's meta-data must name the widget layout. An
 * update broadcast for widget id 7 must produce views with that layout. Those views are then
 * inflated and each of the six layer buttons is clicked, and every button must start MainActivity
 * with a MapViewIntent that sets its own layer bit and none of the others checked.
 */
package com.mg.meteoearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.android.internal.appwidget.IAppWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.MapViewIntent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void updateFillsTheWidgetAndEachButtonOpensItsLayer() throws Exception {
        // the home screen's side of updateAppWidget(ComponentName, RemoteViews), which Robolectric leaves out
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // A one-element array, so the lambda can store the captured views.
        RemoteViews[] shown = new RemoteViews[1];
        // Every call to the service returns null. Only updateAppWidgetProvider for this provider
        // is recorded, with args[0] as the component and args[1] as the views.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
                new Class<?>[] { IAppWidgetService.class }, (proxy, method, args) -> {
                    if (method.getName().equals("updateAppWidgetProvider")
                            && ((ComponentName) args[0]).getClassName().equals(WidgetProvider.class.getName())) {
                        shown[0] = (RemoteViews) args[1];
                    }
                    return null;
                }));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WidgetProvider.class);
        // Id 7 is bound to the provider so the manager knows it before the update names it.
        shadowOf(manager).bindAppWidgetId(7, info.provider);
        // the home screen finds the widget through the receiver's meta-data
        XmlResourceParser xml = app.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips the prolog to the root element, which must be the appwidget-provider tag.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals("appwidget-provider", xml.getName());
        // The initialLayout attribute in the android namespace. It gives 0 if missing, which would
        // fail against the layout id.
        assertEquals(R.layout.widget_layout, xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));

        // The broadcast targets the provider's component directly. Idling the looper delivers it
        // before the capture is checked.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7 }));
        ShadowLooper.idleMainLooper();
        assertNotNull("no widget update", shown[0]);
        assertEquals(R.layout.widget_layout, shown[0].getLayoutId());

        // Inflates the captured views into a real view tree, so clicking a button fires the intent
        // set on it.
        View widget = shown[0].apply(app, new FrameLayout(app));
        int[][] buttons = { { R.id.widget_ibtn_temp, MapViewIntent.Layer_Temperature },
                { R.id.widget_ibtn_rain, MapViewIntent.Layer_Precipitation }, { R.id.widget_ibtn_cloud, MapViewIntent.Layer_Clouds },
                { R.id.widget_ibtn_wind, MapViewIntent.Layer_Wind }, { R.id.widget_ibtn_storm, MapViewIntent.Layer_TropicalStorms },
                { R.id.widget_ibtn_isobar, MapViewIntent.Layer_Pressure } };
        for (int[] button : buttons) {
            widget.findViewById(button[0]).performClick();
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull("button " + app.getResources().getResourceEntryName(button[0]) + " opens nothing", started);
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            MapViewIntent layers = MapViewIntent.tryCreateFromIntent(started);
            // Checks bits 1, 2, 4, 8, 16 and 32 in turn. Only the button's own layer may be set;
            // for example, the rain button must set Layer_Precipitation and no other of these
            // bits.
            for (int layer = 1; layer <= 32; layer <<= 1) {
                assertEquals(app.getResources().getResourceEntryName(button[0]) + " layer " + layer, layer == button[1],
                        layers.isLayerSet(layer));
            }
        }
    }
}
