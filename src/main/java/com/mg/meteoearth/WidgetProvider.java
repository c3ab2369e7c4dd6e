/*
 * Home-screen widget whose six buttons each open the map with one weather layer. Each button sends
 * a broadcast back to this provider with a layer name as its action. onReceive then maps that
 * action to a layer bit and starts MainActivity through a MapViewIntent built from that bit.
 */
package com.mg.meteoearth;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;

public class WidgetProvider extends AppWidgetProvider {
  /**
   * The actions are the layer enum names, which onReceive matches against the broadcast's action.
   */
  private static final String ACTION_TEMPERATURE = MeteoEarthConstants.Layers.Temperature.toString();
  private static final String ACTION_PRECIPITATION = MeteoEarthConstants.Layers.Precipitation.toString();
  private static final String ACTION_CLOUD = MeteoEarthConstants.Layers.CloudSimulation.toString();
  private static final String ACTION_WIND = MeteoEarthConstants.Layers.Wind.toString();
  private static final String ACTION_STORM = MeteoEarthConstants.Layers.TropicalStorms.toString();
  private static final String ACTION_ISOBAR = MeteoEarthConstants.Layers.Isobares.toString();

  private void openLayer(int layermask, Context context) {
    org.osmdroid.util.MapViewIntent layer = new org.osmdroid.util.MapViewIntent(layermask);
    if (layer != null) {
      context.startActivity(layer.createIntent(context.getPackageName(), "com.mg.meteoearth.MainActivity"));
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Calling super.onReceive first lets AppWidgetProvider dispatch update and other widget
    // broadcasts, whose actions match none of the layer names below.
    super.onReceive(context, intent);
    // The layer bits are temperature 1, precipitation 2, wind 4, cloud 8, isobars 16 and storms
    // 32. A null action matches nothing, because each constant sits on the left of equals.
    if (ACTION_TEMPERATURE.equals(intent.getAction())) {
      openLayer(1, context);
    } else if (ACTION_PRECIPITATION.equals(intent.getAction())) {
      openLayer(2, context);
    } else if (ACTION_CLOUD.equals(intent.getAction())) {
      openLayer(8, context);
    } else if (ACTION_WIND.equals(intent.getAction())) {
      openLayer(4, context);
    } else if (ACTION_STORM.equals(intent.getAction())) {
      openLayer(32, context);
    } else if (ACTION_ISOBAR.equals(intent.getAction())) {
      openLayer(16, context);
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    String pkg = context.getPackageName();
    RemoteViews widgetView = new RemoteViews(pkg, R.layout.widget_layout);
    ComponentName compName = new ComponentName(context, WidgetProvider.class);

    //set up intents
    widgetView.setOnClickPendingIntent(R.id.widget_ibtn_temp, createPendingIntent(context, ACTION_TEMPERATURE));
    widgetView.setOnClickPendingIntent(R.id.widget_ibtn_rain, createPendingIntent(context, ACTION_PRECIPITATION));
    widgetView.setOnClickPendingIntent(R.id.widget_ibtn_cloud, createPendingIntent(context, ACTION_CLOUD));
    widgetView.setOnClickPendingIntent(R.id.widget_ibtn_wind, createPendingIntent(context, ACTION_WIND));
    widgetView.setOnClickPendingIntent(R.id.widget_ibtn_storm, createPendingIntent(context, ACTION_STORM));
    widgetView.setOnClickPendingIntent(R.id.widget_ibtn_isobar, createPendingIntent(context, ACTION_ISOBAR));

    // Updating by component name gives every placed instance of the widget the same views, so
    // appWidgetIds is not needed.
    appWidgetManager.updateAppWidget(compName, widgetView);

  }

  protected PendingIntent createPendingIntent(Context context, final String action) {
    final Intent intent = new Intent(context, getClass());

    intent.setAction(action);
    // All six intents share request code 0 and flags 0. They stay distinct PendingIntents because
    // their actions differ, and Intent matching compares actions.
    int flags = 0;
    final PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, flags);

    return pending;

  }
}
