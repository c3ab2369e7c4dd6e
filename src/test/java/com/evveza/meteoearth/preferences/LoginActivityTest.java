/*
 * Drives LoginActivity under Robolectric through its user and password fields and its login
 * button, then checks the result on screen, in UserAuth and in the default shared preferences. The
 * account fixture is prepared before each activity is built. Most tests use the activity from
 * setUp, but the pause test builds its own so it can drive the lifecycle. Dialog checks read the
 * newest alert dialog after waiting for it or after idling the main looper.
 */
package com.evveza.meteoearth.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.evveza.meteoearth.utils.WhatsNewTools;
import com.mg.framework.talnelio.feed.UserAuth;
import com.mg.framework.talnelio.model.ApiResponse;
import com.mg.meteoearth.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // The fixture is set up first so it is ready when setup() takes the activity through
        // create, start and resume.
        AccountFixture.setUp();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Sets both fields before the click, so the activity sees the full pair when it reads them.
     */
    private void logIn(String user, String password) {
        ((EditText) activity.findViewById(R.id.login_user)).setText(user);
        ((EditText) activity.findViewById(R.id.login_pass)).setText(password);
        activity.findViewById(R.id.login_doregister).performClick();
    }

    @Test
    public void emptyUserNameIsShakenAndNothingIsSent() {
        logIn("", "secret");
        EditText user = activity.findViewById(R.id.login_user);
        // With an empty user name the field gets an animation and takes focus, UserAuth stays idle
        // and no alert appears, so the login stops before any request is made.
        assertNotNull(user.getAnimation());
        assertTrue(user.hasFocus());
        assertFalse(UserAuth.getInstance().isBusy());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginIsRefusedByTheAccountService() throws Exception {
        logIn("someone", "secret");
        // The refusal is checked on the dialog returned by AccountFixture.awaitDialog: it must
        // have the login_failed title and the login_check message.
        AlertDialog dialog = AccountFixture.awaitDialog();
        assertEquals(activity.getString(R.string.login_failed), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.login_check), shadowOf(dialog).getMessage().toString());
        // The flag is read with false as the default, so a refused login passes whether the key is
        // false or missing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LoginActivity.HasNameAccount", false));
    }

    /** Pausing stores the user name but not the password, which stays in its field. */
    @Test
    public void pauseStoresTheUserNameButNotThePassword() {
        // Builds a second activity with its own controller, because the one from setUp gives no
        // lifecycle control.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.login_user)).setText("someone");
        ((EditText) login.findViewById(R.id.login_pass)).setText("secret");
        // The name is written on pause, and resume follows so the password field can be checked
        // after a full round trip.
        controller.pause().resume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals("someone", prefs.getString("LoginActivity.Username", null));
        // Uses contains rather than a null check, so even an empty stored password fails the test.
        assertFalse(prefs.contains("LoginActivity.Password"));
        assertEquals("secret", ((EditText) login.findViewById(R.id.login_pass)).getText().toString());
    }

    /** A transfer answer that confirms no association is a failed login, not a success. */
    @Test
    public void unconfirmedTransferIsAFailedLogin() {
        // A hand-built answer to the transfer method with code 0, passed straight to update with
        // no observable, so no account request is made.
        ApiResponse response = new ApiResponse();
        response.setMethod("transfer");
        response.appendResponse("<transfer code=\"0\"/>");
        activity.update(null, response);
        // The looper is drained so that any UI work the update posted has run before the latest
        // dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_failed), shadowOf(dialog).getTitle().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LoginActivity.HasNameAccount", false));
    }

    /** Links on the privacy page that name no host, such as mail addresses, do not crash it. */
    @Test
    public void privacyPageTakesLinksWithoutHost() {
        WhatsNewTools.show(activity, "Privacy", "about:blank");
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.more_webview);
        // Returning false lets the WebView load the host-less link itself, and the call must get
        // there without throwing.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:info@example.com"));
    }
}
