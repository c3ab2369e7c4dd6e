/*
 * Enters a code in RedeemActivity and sends it from the keyboard, with the account fixture in
 * place. The test expects the refusal dialog's title and message, the progress indicator hidden
 * again, and premium still off.
 */
package com.evveza.meteoearth.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedeemActivityTest {
    @Test
    public void promotionCodeIsRefused() throws Exception {
        Application app = (Application) AccountFixture.setUp();
        // The permission is granted before the activity is built, so it can read the device's
        // accounts.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        RedeemActivity activity = Robolectric.buildActivity(RedeemActivity.class).setup().get();

        EditText code = activity.findViewById(R.id.redeem_code);
        code.setText("SPRING2026");
        // Triggers the keyboard's send action, the path through which the test expects the
        // activity to submit the code.
        code.onEditorAction(EditorInfo.IME_ACTION_SEND);

        // The refusal is waited for because it comes back through the main looper after a request
        // on another thread.
        AlertDialog dialog = AccountFixture.awaitDialog();
        assertEquals(activity.getString(R.string.code_not_accepted), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.code_not_accepted_details), shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.redeem_progress).getVisibility());
        assertFalse(Settings.getInstance().isPremium());
    }
}
