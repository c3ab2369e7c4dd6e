/*
 * Asks the user to pick a Google account on Android 8.0 (API 26) and later. It first shows a
 * dialog explaining why, and on OK it opens the system account chooser, preselecting the account
 * name passed in the launching intent if there is one. A chosen name is saved to the app
 * preferences and returned in the result extra "com.mg.android.selected.account.name". Cancel in
 * the dialog returns an empty name instead. Below API 26 the activity finishes at once without
 * setting a result.
 */
package com.evveza.meteoearth.utils.talnelio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

import java.util.Locale;

public class ChooseGoogleAccountActivity extends Activity {

  private String preselectedAccount;

  /**
   * This newChooseAccountIntent signature needs API 26; onCreate guards the call by finishing on
   * older versions.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private void launchAccountChooser() {
    // A null account means the chooser opens with nothing preselected.
    Account account = preselectedAccount != null ? new Account(preselectedAccount, "com.google") : null;

    Intent intent = AccountManager.newChooseAccountIntent(account, null, new String[]{"com.google"}, null, null, null, null);

    // Request code 111 must match the case handled in onActivityResult.
    startActivityForResult(intent, 111);
  }

  private void showAccountDialog() {
    DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();

        launchAccountChooser();
      }
    };

    DialogInterface.OnClickListener refuseListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();

        Intent data = new Intent();
        // An empty string marks an explicit refusal, unlike the null returned when the system
        // chooser is cancelled.
        data.putExtra("com.mg.android.selected.account.name", "");

        // The result is RESULT_OK even on refusal, so callers must look at the name extra to tell
        // the outcomes apart.
        setResult(Activity.RESULT_OK, data);
        finish();
      }
    };

    View dialogView = getLayoutInflater().inflate(R.layout.permission_description, null);

    TextView description = (TextView) dialogView.findViewById(R.id.description);

    if(description != null) {
      description.setText(String.format(getString(R.string.permission_rationale_account), getString(R.string.app_name)));
    }

    if (description != null) {
      description.setText(
        String.format(
          String.format(
            Locale.getDefault(),
            getString(R.string.permission_rationale_account),
            getString(R.string.app_name)
          )
        )
      );
    }

    new AlertDialog.Builder(this)
      .setView(dialogView)
      .setPositiveButton(this.getString(android.R.string.ok), acceptListener)
      .setNegativeButton(this.getString(android.R.string.cancel), refuseListener)
      .setCancelable(false)
      .create()
      .show();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    switch (requestCode) {
      case 111:
        String selectedAccountName = null;

        // If the chooser is cancelled, the name stays null and is returned as null with RESULT_OK.
        if (resultCode == RESULT_OK) {
          selectedAccountName =  intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

          SharedPreferences.Editor preferencesEditor = MeteoEarthApplication.getPrefsEditor();

          // The name is stored only when both the editor and a name are present; apply writes in
          // the background.
          if (preferencesEditor != null && selectedAccountName != null) {
            preferencesEditor.putString("com.mg.android.used.account.name", selectedAccountName);
            preferencesEditor.apply();
          }
        }

        Intent data = new Intent();
        data.putExtra("com.mg.android.selected.account.name", selectedAccountName);

        setResult(RESULT_OK, data);
        finish();

        break;
      default:
        super.onActivityResult(requestCode, resultCode, intent);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // With no result set, the caller receives the default RESULT_CANCELED.
    if (Build.VERSION.SDK_INT < 26) {
      finish();
    } else {
      if (getIntent() != null) {
        preselectedAccount = getIntent().getStringExtra("choose.account.intent.activity.pre.selected.account");
      }

      setContentView(R.layout.activity_choose_google_account);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // The dialog is shown from onStart, so it appears each time this method runs.
    showAccountDialog();
  }
}
