/*
 * Screen where the user types a promotion code and submits it through the UserAuth singleton, with
 * a progress wheel shown until a reply arrives. Replies come in as Observer notifications to
 * update. That method switches to the UI thread, hides the wheel and opens a dialog for one of
 * three outcomes: rejected code, granted entitlements, or no entitlements. On every resume the
 * screen asks for the account permission on API 23 and up, or for privacy consent on older
 * versions. Refusing either one finishes the activity.
 */
package com.evveza.meteoearth.preferences;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evveza.meteoearth.utils.AccountManagerUtils;
import com.evveza.meteoearth.utils.PermissionUtils;
import com.evveza.meteoearth.utils.talnelio.TalneLioUtils;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.framework.talnelio.feed.UserAuth;
import com.mg.framework.talnelio.model.ApiResponse;
import com.mg.meteoearth.BaseActivity;
import com.mg.meteoearth.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class RedeemActivity extends BaseActivity implements PermissionUtils.PermissionCallback, Observer {

	public static final String TAG = "RedeemActivity";
	/**
	 * The single permission that is requested and checked under REQUEST_GET_ACCOUNTS, kept in the
	 * list form that PermissionUtils takes.
	 */
	private static final List<PermissionUtils.PermissionRequest> REQUIRED_PERMISSIONS = new ArrayList<>(Arrays.asList(
			new PermissionUtils.PermissionRequest(android.Manifest.permission.GET_ACCOUNTS, "")));
	/**
	 * Request code that links the permission request to its result callback and to
	 * onRationaleConfirmed; results with any other code go to the superclass.
	 */
	private static final int REQUEST_GET_ACCOUNTS = 222;

    // For the option menu.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true when the home button is handled here; any other item returns whatever the
		// superclass returns.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Stopping this activity == moving one level up in action bar
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Submits the code unless UserAuth is missing or already busy; in that case the call is only
	 * logged and dropped. Locking on the activity keeps the busy check and the start of the
	 * request together when two callers race. An empty code is not sent; instead the input field
	 * is focused and shaken. Example: pressing send with nothing entered shows the shake, while
	 * entering "ABC" shows the wheel and starts the evaluation.
	 */
	void sendCode(final String code) {
		synchronized (this) {
			LogUtil.logVerbose(TAG, "SYNCHRONIZED sendcode - BEGIN");
			final UserAuth userAuth = UserAuth.getInstance();
			if (userAuth != null && !userAuth.isBusy()) {
				if (code.length() > 0) {
					// show the progress wheel
					findViewById(R.id.redeem_progress).setVisibility(View.VISIBLE);
					// Passes this activity, the app's package name and the stored account name;
					// the wheel stays visible until update hides it.
					UserAuth.getInstance().evaluatePromotionCode(RedeemActivity.this, code, getPackageName(), TalneLioUtils.getAccountName(getBaseContext()));
				} else {
					// error message: code can't be empty
					EditText t = (EditText) findViewById(R.id.redeem_code);
					t.requestFocus();
					t.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
				}
				LogUtil.logVerbose(TAG, "SYNCHRONIZED sendcode - END");
			} else {
				LogUtil.logVerbose(TAG, "SYNCHRONIZED sendcode - ABORT");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.logVerbose(TAG, "onCreate()");
		// Hide the window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.redeem);

		TextView t = (TextView) findViewById(R.id.redeem_title);
		if (t != null) {
			t.setText(R.string.redeem_codename);
		}

		// Set the standard Actionbar with home button
		ActionBar actionBar = getActionBar();
		// When an action bar exists it shows the title and up arrow, so the layout's own title bar
		// is hidden to avoid showing the title twice.
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.redeem_codename));
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
			final View statusBar = findViewById(R.id.redeem_titlebar);
			if (statusBar != null) {
				statusBar.setVisibility(View.GONE);
			}
		}

		t = (TextView) findViewById(R.id.redeem_conditions);
		// The whole conditions text is underlined so it reads as a link; tapping it opens the
		// promotion page in a browser.
		SpannableString mySpannableString = new SpannableString(getText(R.string.redeem_conditions));
		mySpannableString.setSpan(new UnderlineSpan(), 0, mySpannableString.length(), 0);
		if (t != null) {
			t.setText(mySpannableString);
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPromoPage();
				}
			});
		}

		final EditText codeField = (EditText) findViewById(R.id.redeem_code);
		if (codeField != null) {
			codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					// IME_NULL covers a hardware enter key as well as the send action; all other
					// editor actions are ignored.
					if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
						// the soft keyboard's enter key was pressed
						final String code = codeField.getText().toString();
						sendCode(code);
						final EditText t = (EditText) findViewById(R.id.redeem_code);
						if (t != null) {
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(t.getWindowToken(), 0);
						}
					}
					// Returning false lets the editor still apply its default handling of the
					// action.
					return false;
				}
			});
		}
	}

    void openPromoPage() {
        // The device language code, for example "de", selects the page language.
        String languageCode = Locale.getDefault().getLanguage();

        String url = "http://www.weather-promo.example/fileadmin/promo/pages.php?loadSection=wpapromo&langCode=" + languageCode;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_GET_ACCOUNTS: {
				// Any denied permission ends the screen through the same path as a refused
				// rationale.
				if (!PermissionUtils.areGranted(permissions, grantResults, REQUIRED_PERMISSIONS)) {
					onRationaleConfirmed(REQUEST_GET_ACCOUNTS);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

    @Override
    public void onRationaleConfirmed(int requestCode) {
        // Only the account permission request closes the activity; any other code does nothing
        // here.
        if (requestCode == REQUEST_GET_ACCOUNTS) {
            finish();
        }
    }

    @Override
    protected void onResume() {
		super.onResume();

		// Before API 23 permissions are granted at install time, so an in-app privacy consent is
		// asked for instead, and only if it has not already been given.
		if (Build.VERSION.SDK_INT < 23) {
			if (!AccountManagerUtils.hasAgreed()) {
				AccountManagerUtils.showPrivacyDialog(this, new AccountManagerUtils.AccountCallback() {
					@Override
					public void onAgree() {
					}

					@Override
					public void onCancel() {
						// Cancelling the consent dialog finishes the activity; agreeing needs no
						// further action.
						onRationaleConfirmed(REQUEST_GET_ACCOUNTS);
					}
				});
			}
		} else {
			//request permissions
			PermissionUtils.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_GET_ACCOUNTS,
					String.format(
							Locale.getDefault(),
							getString(R.string.permission_rationale_account),
							getString(R.string.app_name))
			);
		}
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Only ApiResponse notifications are handled; anything else, including null, is ignored.
        if (data != null && data instanceof ApiResponse) {
            final ApiResponse apiResponse = (ApiResponse) data;

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

			// The notification may arrive off the main thread, so the view change and the dialog
			// run on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// hide the progress wheel
					findViewById(R.id.redeem_progress).setVisibility(View.GONE);

					// A method of "error" means the code was rejected. Otherwise a non-empty
					// entitlement list counts as success, and an empty or missing list counts as a
					// failed download.
					if (apiResponse.getMethod().equals("error")) {
						// code not accepted
						dialogBuilder.setTitle(getString(R.string.code_not_accepted));
						dialogBuilder.setMessage(getString(R.string.code_not_accepted_details));
						dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
					} else if (apiResponse.getEntitlements() != null && !apiResponse.getEntitlements().isEmpty()) {
						// download succeeded: code valid
						SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
						// On success the stored reminder entry is removed, so later reads of that
						// key fall back to their default.
						pref.remove("com.mg.meteoearth.Reminder");
						pref.apply();
						dialogBuilder.setTitle(getString(R.string.code_accepted));
						dialogBuilder.setMessage(getString(R.string.code_accepted_details));
						dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming starts a premium-state check with an observer bound
								// to this activity, then closes the screen.
								PremiumStateActivity.startPremiumCheck(getApplicationContext(), new PremiumStateActivity.PremiumObserver(RedeemActivity.this));
								RedeemActivity.this.finish();
								dialog.cancel();
							}
						});
					} else {
						// no entitlements received
						LogUtil.logVerbose(TAG, "error code " + apiResponse.getResponseCode());
						dialogBuilder.setTitle(getString(R.string.code_not_accepted));
						dialogBuilder.setMessage(getString(R.string.downlaod_failed));
						dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
					}
					// All three outcomes share a cancelable dialog, so back or a tap outside also
					// dismisses it.
					dialogBuilder.setCancelable(true);
					dialogBuilder.show();
				}
			});
		}
    }

}
