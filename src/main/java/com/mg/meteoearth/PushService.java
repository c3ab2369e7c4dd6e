/*
 * Turns incoming Firebase messages into system notifications while the push preference is on. Only
 * messages whose data carry a "payload" entry produce a notification, and tapping it opens
 * MainActivity with that payload as an extra. On Android O and above, when the app also targets O,
 * the notification is posted on a channel created here.
 */
package com.mg.meteoearth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushService extends FirebaseMessagingService {
  /**
   * Returns an empty id before Android O or when there is no manager. Creating a channel whose id
   * already exists does not add a second one, so repeating this for every message still leaves a
   * single channel.
   */
  private String createNotificationChannel(NotificationManager notificationManager) {
    String channelId = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
      CharSequence channelName = getString(R.string.pushmsg);
      String channelDescription = getString(R.string.pushmsg);
      int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
      channelId = "com.mg.meteoearchnotification_channel_push_message";
      NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
      notificationChannel.setDescription(channelDescription);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(
        ContextCompat.getColor(getApplicationContext(), android.R.color.white));
      notificationChannel.enableVibration(false);

      notificationManager.createNotificationChannel(notificationChannel);
    }
    return channelId;
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Any exception below is swallowed, for example one from a message without a notification
    // part, and that message then shows nothing.
    try {
      if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getBoolean("prefs_showswr_push", true)) {
        if (remoteMessage != null) {
          String message = remoteMessage.getNotification().getBody();
          String title = remoteMessage.getNotification().getTitle();

          // Every data entry is logged at debug level, including the payload.
          for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            Log.d("PushService", "key, " + entry.getKey() + " value " + entry.getValue());
          }

          String payload = remoteMessage.getData().get("payload");
          if (payload != null) {
            Bundle bundle = new Bundle();
            bundle.putString("payload", payload);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtras(bundle);
            // FLAG_ONE_SHOT lets the intent fire once. CLEAR_TOP reuses a running MainActivity
            // instead of stacking another. The request code is the notification id below, and
            // FLAG_UPDATE_CURRENT gives it the newest message's payload.
            PendingIntent pendingIntent = PendingIntent
              .getActivity(this, title != null ? title.hashCode() : 0xdead, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
              .setSmallIcon(R.drawable.pw_notification)
              .setContentTitle(
                (title != null ? title : getString(R.string.app_name)))
              .setContentText(
                (message != null ? message : ""))
              .setAutoCancel(true)
              .setSound(defaultSoundUri)
              .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getApplicationInfo()
                != null && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(createNotificationChannel(notificationManager));
              }
              // The id is the title's hash, or 0xdead when there is no title. A message with the
              // same title therefore replaces the earlier notification instead of adding another.
              notificationManager.notify((title != null ? title.hashCode() : 0xdead), notificationBuilder.build());
            }
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

}
