/*
 * Checks that the manifest names UserDataBackupAgent as the backup agent, and that once created
 * the agent has registered exactly one helper. That helper is a SharedPreferencesBackupHelper
 * under the key default_shared_preferences, and it covers the default preferences file.
 */
package com.mg.meteoearth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserDataBackupAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backsUpTheDefaultPreferences() throws Exception {
        // the platform starts the agent that the manifest names
        assertEquals(UserDataBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        // Writing one value and committing it puts the default preferences file on disk, which the
        // last assertion relies on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_showswr_push", false).commit();

        UserDataBackupAgent agent = Robolectric.buildBackupAgent(UserDataBackupAgent.class).create().get();
        // the platform's helpers write through native code that Robolectric lacks: read what the agent set up
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        assertEquals(1, helpers.size());
        BackupHelper helper = helpers.get("default_shared_preferences");
        assertTrue(helper instanceof SharedPreferencesBackupHelper);
        // The names of the preference files the helper backs up. It must be exactly the default
        // preferences file.
        String[] groups = ReflectionHelpers.getField(helper, "mPrefGroups");
        assertArrayEquals(new String[] { PreferenceManager.getDefaultSharedPreferencesName(app) }, groups);
        assertTrue(app.getSharedPreferencesPath(groups[0]).isFile());
    }
}
