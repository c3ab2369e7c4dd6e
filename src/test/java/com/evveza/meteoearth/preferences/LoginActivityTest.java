package com.evveza.meteoearth.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.mg.framework.talnelio.feed.UserAuth;
import com.mg.meteoearth.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        AccountFixture.setUp();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String user, String password) {
        ((EditText) activity.findViewById(R.id.login_user)).setText(user);
        ((EditText) activity.findViewById(R.id.login_pass)).setText(password);
        activity.findViewById(R.id.login_doregister).performClick();
    }

    @Test
    public void emptyUserNameIsShakenAndNothingIsSent() {
        logIn("", "secret");
        EditText user = activity.findViewById(R.id.login_user);
        assertNotNull(user.getAnimation());
        assertTrue(user.hasFocus());
        assertFalse(UserAuth.getInstance().isBusy());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginIsRefusedByTheAccountService() throws Exception {
        logIn("someone", "secret");
        AlertDialog dialog = AccountFixture.awaitDialog();
        assertEquals(activity.getString(R.string.login_failed), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.login_check), shadowOf(dialog).getMessage().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LoginActivity.HasNameAccount", false));
    }
}
