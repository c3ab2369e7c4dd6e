/*
 * Delivers push messages as the platform would, by resolving the service or receiver that the
 * manifest registers for each action. It then checks what lands in Robolectric's
 * NotificationManager and which activity each notification's tap starts. The messaging-service
 * event and the c2dm broadcast must both give two notifications, one per title, each opening
 * MainActivity with its newest payload. Neither path posts anything once the push preference is
 * off. Two more tests cover a receiver that handles an opened push and a token refresh reaching
 * the notify stub server.
 */
package com.mg.meteoearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mg.meteoearth.stub.MapServerStub;
import com.mg.meteoearth.stub.NotifyServer;
import com.mg.meteoearth.stub.account.AccountServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The Robolectric application, used for preferences, for system services and for the queue of
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A push as the messaging side hands it over: notification part plus data. */
    private static Intent push(String action, String title, String payload) {
        // The body is the title plus " on the coast", which is what the notification text is
        // checked against.
        Intent intent = new Intent(action).putExtra("gcm.notification.title", title)
                .putExtra("gcm.notification.body", title + " on the coast").putExtra("from", "12345");
        // A null payload leaves the extra out entirely; this is how a test sends a message that
        // must post nothing.
        return payload != null ? intent.putExtra("payload", payload) : intent;
    }

    /** Starts the service that the manifest registers for the intent's action, as the SDK does. */
    @SuppressWarnings("unchecked")
    private void deliverToService(Intent intent) throws Exception {
        // Restricts resolution to this app's own manifest.
        intent.setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull(intent.getAction() + " has no service", info);
        // The resolved class name is loaded by reflection; the cast is unchecked, and
        // resolveService returns only service entries.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        // Runs one full lifecycle (create, one start command with start id 1, then destroy), so
        // work done only in onStartCommand is covered.
        Robolectric.buildService(service, intent).create().startCommand(0, 1).destroy();
    }

    private List<Notification> notifications() {
        // Read fresh on every call, because posting and cancelling change the shadow's list.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Opens the two posted notifications, "Frost alert" first, as taps do: each opens MainActivity
     * with its own newest message's payload.
     */
    private void assertEachOpensMainActivityWithItsPayload() throws Exception {
        // Three payloads went in under two titles, so exactly two notifications means a repeated
        // title replaces its older notification.
        assertEquals(2, notifications().size());
        for (String title : new String[] { "Frost alert", "Storm warning" }) {
            // Looked up by title rather than by index, so the test does not depend on the order
            // notifications were posted in.
            Notification notification = notifications().stream()
                    .filter(n -> title.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())).findFirst().get();
            assertEquals(title + " on the coast", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // send() fires the PendingIntent as a tap would; getNextStartedActivity then pops the
            // intent it started from the shadow's queue.
            notification.contentIntent.send();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            // Storm warning was sent first with storm-0 and then with storm-1, so its notification
            // must carry storm-1, the newer one.
            assertEquals(title.equals("Frost alert") ? "frost-2" : "storm-1", opened.getStringExtra("payload"));
        }
    }

    private void turnPushOff() {
        // commit() writes synchronously, so the flag is off before the next delivery reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_showswr_push", false).commit();
    }

    @Test
    public void messageWithPayloadPostsNotificationOpeningMainActivity() throws Exception {
        deliverToService(push("com.google.firebase.MESSAGING_EVENT", "Storm warning", null));
        // A message without a payload posts nothing.
        assertTrue(notifications().isEmpty());

        deliverToService(push("com.google.firebase.MESSAGING_EVENT", "Storm warning", "storm-0"));
        deliverToService(push("com.google.firebase.MESSAGING_EVENT", "Storm warning", "storm-1"));
        deliverToService(push("com.google.firebase.MESSAGING_EVENT", "Frost alert", "frost-2"));
        Notification notification = notifications().get(0);
        assertEquals("com.mg.meteoearchnotification_channel_push_message", notification.getChannelId());
        // The channel must really exist in the NotificationManager, not just be named on the
        // notification.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEachOpensMainActivityWithItsPayload();

        // Clears the earlier notifications, so the emptiness check that follows sees only what
        // arrives with push turned off.
        app.getSystemService(NotificationManager.class).cancelAll();
        turnPushOff();
        deliverToService(push("com.google.firebase.MESSAGING_EVENT", "Storm warning", "storm-1"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void gcmBroadcastWithPayloadPostsNotificationOpeningMainActivity() throws Exception {
        // This intent is kept so it can be sent again after push is turned off.
        Intent gcm = push("com.google.android.c2dm.intent.RECEIVE", "Storm warning", "storm-1").addCategory(app.getPackageName());
        app.sendOrderedBroadcast(push("com.google.android.c2dm.intent.RECEIVE", "Storm warning", "storm-0").addCategory(app.getPackageName()), null);
        // Each ordered broadcast is idled through before the next is sent, which keeps storm-0,
        // storm-1 and frost-2 in order.
        ShadowLooper.idleMainLooper();
        app.sendOrderedBroadcast(gcm, null);
        ShadowLooper.idleMainLooper();
        app.sendOrderedBroadcast(push("com.google.android.c2dm.intent.RECEIVE", "Frost alert", "frost-2").addCategory(app.getPackageName()), null);
        ShadowLooper.idleMainLooper();
        assertEachOpensMainActivityWithItsPayload();

        app.getSystemService(NotificationManager.class).cancelAll();
        turnPushOff();
        app.sendOrderedBroadcast(gcm, null);
        ShadowLooper.idleMainLooper();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void openedPushwooshPushLaunchesTheApp() throws Exception {
        // A broadcast aimed directly at NotificationReceiver, with a title and JSON userdata.
        Intent opened = new Intent().setClass(app, NotificationReceiver.class).putExtra("title", "Storm warning")
                .putExtra("userdata", "{\"layers\":4}");
        app.sendBroadcast(opened);
        ShadowLooper.idleMainLooper();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Valid JSON userdata is passed on under the com.mg.neteoearth extra, the title goes
        // inside the PUSH_RECEIVE_EVENT JSON, and no CLEAR_TOP flag is set.
        assertEquals(4, new JSONObject(launch.getStringExtra("com.mg.neteoearth")).getInt("layers"));
        assertEquals("Storm warning", new JSONObject(launch.getStringExtra("PUSH_RECEIVE_EVENT")).getString("title"));
        assertFalse((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // with custom data that is no JSON object the app still opens, on top of a cleared task
        app.sendBroadcast(new Intent().setClass(app, NotificationReceiver.class).putExtra("title", "Storm warning")
                .putExtra("userdata", "layers=4"));
        ShadowLooper.idleMainLooper();
        launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Userdata that is not JSON drops the data extra, and CLEAR_TOP is set instead.
        assertFalse(launch.hasExtra("com.mg.neteoearth"));
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void refreshedTokenReachesTheNotifyHost() throws Exception {
        // The stub servers are started before the token event is delivered.
        MapServerStub server = MapServerStub.start(new File("stubs/mapserver"));
        AccountServer.start();
        try {
            deliverToService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").putExtra("token", "token-42"));
            // The delivered token becomes the token that FirebaseInstanceId returns.
            assertEquals("token-42", FirebaseInstanceId.getInstance().getToken());
            // The registration is not finished when the service returns, so the test polls until
            // the notify stub has recorded the token.
            GlobeScreen.waitFor("the registration", () -> NotifyServer.tokens().containsKey("token-42"));
            assertEquals("com.example.alerts", NotifyServer.tokens().get("token-42"));
        } finally {
            server.stop();
        }
    }
}
