/*
 * Turns push broadcasts that carry a "payload" extra into a system notification that opens
 * MainActivity with every push extra attached. When the "prefs_showswr_push" preference is off,
 * nothing is shown. The broadcast is aborted in both cases, so lower-priority receivers of the
 * ordered broadcast never see it. Broadcasts without a payload pass through untouched.
 */
package com.mg.meteoearth;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    public GcmBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getExtras() != null && intent.getExtras().containsKey("payload")) {
            // The preference defaults to true, so notifications appear until the user turns them
            // off.
            if (!PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("prefs_showswr_push", true))
                abortBroadcast();
            else {
                String title = intent.getExtras().getString("gcm.notification.title");
                String text = intent.getExtras().getString("gcm.notification.body");

                Intent resultIntent = new Intent(context, MainActivity.class);
                // If MainActivity is already in the task, the activities above it are finished
                // instead of stacking a new copy.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultIntent.putExtras(intent.getExtras());
                // FLAG_ONE_SHOT means the pending intent fires at most once. Its request code is the
                // notification id below, so each push keeps its own payload.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, text != null ? text.hashCode() : 0xDEAD, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.pw_notification)
                        .setContentTitle(title != null ? title : context.getString(R.string.app_name))
                        .setContentText(text != null ? text : "")
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setContentIntent(resultPendingIntent);

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Pushes with the same body text share an id, so a later one replaces the earlier
                // one. Pushes without a body all share 0xDEAD.
                mNotificationManager.notify(text != null ? text.hashCode() : 0xDEAD, mBuilder.build());
                abortBroadcast();
            }
        }
    }
}
