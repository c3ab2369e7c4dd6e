/*
 * Backup agent that adds the preferences file named below to Android key/value backup, registered
 * under the key in PREF_BACKUP_HELPER.
 */
package com.mg.meteoearth;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.mg.framework.talnelio.util.LogUtil;

public class UserDataBackupAgent extends BackupAgentHelper {
 @Override
 public void onCreate() {
    final String PREF_BACKUP_HELPER = "default_shared_preferences";
    LogUtil.logVerbose("UserDataBackupAgent", "onCreate()");
 
    int i = 1;
    i &= 3;
    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "com.mg.meteoearth_preferences");
    addHelper(PREF_BACKUP_HELPER, helper);
 }
}
