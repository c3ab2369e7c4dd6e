/*
 * Runs the user account screen, where the device is linked to or unlinked from a named account
 * through a user name and password form. tryLogin goes through the permission or privacy step that
 * suits the platform level before register hands the form values and the device's Google account
 * name to UserAuth.transferAccount. Results come back through update as ApiResponse objects: a
 * "transfer" code either marks the device as linked or leads to an error dialog. A boolean in
 * default SharedPreferences holds the linked state, and updateButtonVisibility reads it to choose
 * which buttons show. The entered user name is written back to preferences on pause.
 */
package com.evveza.meteoearth.preferences;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evveza.meteoearth.utils.AccountManagerUtils;
import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.PermissionUtils;
import com.evveza.meteoearth.utils.tvcontrol.TvControlUtils;
import com.evveza.meteoearth.utils.talnelio.ChooseGoogleAccountActivity;
import com.evveza.meteoearth.utils.talnelio.TalneLioUtils;
import com.mg.framework.talnelio.feed.FeedProxy;
import com.mg.framework.talnelio.feed.UserAuth;
import com.mg.framework.talnelio.model.ApiResponse;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;
import com.mg.meteoearth.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.w3c.dom.Document;

public class LoginActivity extends BaseActivity
        implements PermissionUtils.PermissionCallback, Observer
{
	/**
	 * Log tag passed to every LogUtil call in this class.
	 */
	private final static String TAG = "LoginActivity";

	//Preference keys for the stored credentials and account state
	private final static String USERNAME_FIELD_ID = "LoginActivity.Username";
	/**
	 * Key that is only removed or set to an empty string here; onResume reads it but falls back to
	 * the text already in the field.
	 */
	private final static String PASSWORD_FIELD_ID = "LoginActivity.Password";
	/**
	 * True once a transfer returns code 1 or 403; removed by disconnectDevice. hasNameAccount
	 * reads it to decide the button layout.
	 */
	private final static String HAS_NAME_ACCOUNT_ID =
									"LoginActivity.HasNameAccount";

	/**
	 * Request code that ties the permission request in tryLogin to the matching case in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_ACCOUNTS = 254;

	/**
	 * Holds the single account permission; the rationale text given here is empty, and tryLogin
	 * passes its own formatted rationale when it asks.
	 */
	private static final List<PermissionUtils.PermissionRequest> REQUIRED_PERMISSIONS = new ArrayList<>(Arrays.asList(
			new PermissionUtils.PermissionRequest(Manifest.permission.GET_ACCOUNTS, "")
	));

	/**
	 * Gives the register, forgot-password and login URLs for the web view intents; set in
	 * onCreate, and showLoginError creates one if it is still null.
	 */
	private TalneLioUtils accountHelper;

	private Button registerButton;
	private Button disconnectAccountButton;
	private Button createAccountButton;
	private Button forgotPasswordButton;
	private Button changePasswordButton;

	private View loginInfoView;

	/**
	 * All three builders open WebViewActivity with the same two extras, a page URL and a title,
	 * and differ only in the URL getter and title string.
	 */
	public static Intent buildCreateAccountIntent(final Activity ctx, TalneLioUtils accountHelper) {
		Intent i = new Intent(ctx, WebViewActivity.class);
		i.putExtra("com.mg.android.webgoto", accountHelper.getRegisterUrl());
		i.putExtra("com.mg.android.webtitle", ctx.getString(R.string.user_create_new_account));
		return i;
	}

	public static Intent buildForgotPasswordIntent( final Activity ctx, TalneLioUtils accountHelper) {
		Intent i = new Intent(ctx, WebViewActivity.class);
		i.putExtra("com.mg.android.webgoto", accountHelper.getPasswordForgottenUrl());
		i.putExtra("com.mg.android.webtitle",ctx.getString(R.string.user_forgot_password));
		return i;
	}

	public static Intent buildManageAccountIntent( final Activity ctx, TalneLioUtils accountHelper) {
		Intent i = new Intent(ctx, WebViewActivity.class);
		i.putExtra("com.mg.android.webgoto", accountHelper.getLoginUrl());
		i.putExtra("com.mg.android.webtitle", ctx.getString(R.string.manage_account));
		return i;
	}

	/**
	 * Handles an "error" response: reads the code attribute of the error element and shows the
	 * matching dialog.
	 */
	private void showErrorFromResponse(ApiResponse response) {
		final Document xml = UserAuth.parseXml(response.getResponse());

		// Stays 0 when the value is missing or not a number, so showLoginError falls through to a
		// dialog with only a title and an OK button.
		int _code = 0;
		try {
			_code = Integer.parseInt(UserAuth.findValue(xml, "error", "code"));
		}
		catch (NumberFormatException e) {
		}
		final int code = _code;

		// Switches to the main thread because the dialog and button updates touch views, whatever
		// thread delivered the response.
		this.runOnUiThread(new Runnable() {
			public void run() {
				showLoginError(code);
			}
		});
	}

	private boolean hasNameAccount() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean(HAS_NAME_ACCOUNT_ID, false);
	}

	/**
	 * Picks the dialog text from the server code. For example, 405 offers a button into the
	 * account management page, 402 and 404 get a fixed message, and any other code shows only the
	 * title.
	 */
	private void showLoginError(int code) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.login_failed));

			if (code == 405) { //too many devices, suggest deleting a device
				// The dialog may appear before onCreate has set the helper, so one is created here
				// for the manage-account intent.
				if (accountHelper == null) {
					accountHelper = new TalneLioUtils(this);
				}
				builder.setMessage(this.getString(R.string.too_many_devices));
				builder.setPositiveButton(R.string.user_account, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = buildManageAccountIntent(LoginActivity.this, accountHelper);
						startActivity(intent);
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			}
			else {  //just use default code for unknown code
				if (code == 402) {
					builder.setMessage(this.getString(R.string.login_check));
				}
				else if (code == 404) {
					builder.setMessage(this.getString(R.string.device_is_already_assigned_to_a_different_user));
					}

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			}
			builder.show();

			// Refreshes the buttons after a failed attempt, since tryLogin may have run before the
			// linked flag changed.
			updateButtonVisibility();
		}
		catch (android.view.WindowManager.BadTokenException e) {
			// Thrown when the window is gone, for example when the activity finished while the
			// request was running; the error is only logged.
			LogUtil.logError(TAG, e + " in displayError(int): it seems that activity is not running anymore");
		}
	}

	/**
	 * Does nothing until onCreate has found all six views, because each branch below sets every
	 * one of them.
	 */
	private void updateButtonVisibility()
	{
		if (this.disconnectAccountButton == null ||
				this.registerButton == null ||
				this.changePasswordButton == null ||
				this.createAccountButton == null ||
				this.forgotPasswordButton == null ||
				this.loginInfoView == null) return;

		// Linked state shows only disconnect and change password. The unlinked state shows
		// register, forgot password and the info text, and shows create account only when Settings
		// reports premium.
		if (this.hasNameAccount()) {
			//state logged in:
			//show disconnect button
			this.disconnectAccountButton.setVisibility(View.VISIBLE);
			//hide register button
			this.registerButton.setVisibility(View.GONE);
			//show change password button
			this.changePasswordButton.setVisibility(View.VISIBLE);
			//hide create account button
			this.createAccountButton.setVisibility(View.GONE);
			//hide password forgotton button
			this.forgotPasswordButton.setVisibility(View.GONE);
			//hide login info text
			this.loginInfoView.setVisibility(View.GONE);
		}
		else
		{
			//logged out state
			this.createAccountButton.setVisibility(Settings.getInstance().isPremium()?View.VISIBLE:View.GONE);
			this.disconnectAccountButton.setVisibility(View.GONE);
			this.changePasswordButton.setVisibility(View.GONE);
			this.forgotPasswordButton.setVisibility(View.VISIBLE);
			this.registerButton.setVisibility(View.VISIBLE);
			this.loginInfoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the screen; used when the account permission is denied and when the privacy dialog is
	 * cancelled.
	 */
	@Override
	public void onRationaleConfirmed(int requestCode) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.logVerbose(TAG, "OnCreate");

		this.setContentView(R.layout.login);

		// The layout is set before this check, so on an unsupported device the activity finishes
		// right after inflating.
		if (!WeatherPreferences.isSupportedOnThisDevice())
		{
			this.finish();
			return;
		}

		final ActionBar bar = this.getActionBar();
		if (null != bar) {
			bar.setTitle(R.string.user_account);
			// The up arrow is shown only outside TV mode.
			if (!TvControlUtils.isTvMode())
			{
				bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
						ActionBar.DISPLAY_HOME_AS_UP);
			}
		}

		accountHelper = new TalneLioUtils(this);

		registerButton = (Button) this.findViewById(R.id.login_doregister);
		if (registerButton != null)
		{
			registerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					tryLogin();
				}
			});
		}

		disconnectAccountButton = (Button) this.findViewById(R.id.login_disconnectaccount);
		if ( disconnectAccountButton != null)
		{
			disconnectAccountButton.setOnClickListener(new View.OnClickListener()
			{
				  @Override
				  public void onClick(View v)
				  {
					  //confirm do disconnect
					  AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					  // Asks for confirmation first, because disconnectDevice wipes the stored
					  // name, password key, premium state and feed cache.
					  builder.setMessage(LoginActivity.this.getString(R.string.resetting_the_device_will_delete_account_credentials))
							  .setCancelable(false)
							  .setPositiveButton(LoginActivity.this.getString(R.string.do_it), new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int id) {
									  disconnectDevice();
								}
							  })
							  .setNegativeButton(LoginActivity.this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int id) {
									  dialog.cancel();
								}
							  });
					  AlertDialog alert = builder.create();
					  alert.setTitle(LoginActivity.this.getString(R.string.remove_device_from_account));
					  alert.show();
				}
			});
		}

		createAccountButton = (Button) this.findViewById(R.id.login_createaccount);
		if (createAccountButton != null)
		{
			createAccountButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Without a Google account on the device, the user is sent to set one up
					// before the register page can be used.
					if (TalneLioUtils.getAccountName(LoginActivity.this)==null)
					{
						openGoogleAccountSetup();
					}
					else {
						//launch internal web view with create account page
						startActivity(LoginActivity.buildCreateAccountIntent(LoginActivity.this, accountHelper));
					}
				}
			});
		}

		forgotPasswordButton = (Button) this.findViewById(R.id.login_forgotpass);
		if (forgotPasswordButton != null)
		{
			forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
				//launch internal web view with forgot password page
					startActivity(LoginActivity.buildForgotPasswordIntent(LoginActivity.this, accountHelper));
				}
			});
		}


		changePasswordButton = (Button) this.findViewById(R.id.login_changepass);
		if (changePasswordButton != null)
		{
			changePasswordButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					//launch internal web view with manage account page
					startActivity(LoginActivity.buildManageAccountIntent(LoginActivity.this, accountHelper));
				}
			});
		}

		loginInfoView=  this.findViewById(R.id.login_txt);


		//Support Keyboard action button
	    EditText pass = ((EditText) this.findViewById(R.id.login_pass));
	    // Both the IME send action and IME_NULL, which a hardware Enter key reports, start a login
	    // and hide the keyboard; returning false lets the default handling run too.
	    pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) 
				{
					tryLogin();

					EditText pass = ((EditText) findViewById(R.id.login_pass));
					if(pass != null) //hide soft input
					{
						InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(pass.getWindowToken(), 0);
					}
				}
				return false;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        // The action bar home button closes the screen; any other item goes to the superclass.
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        	this.finish();
        	break;
        default:
        	ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saves on every pause, so the typed user name survives leaving the screen even without a
		// login.
		saveCredentials();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_ACCOUNTS:
				// When the account permission is granted, tryLogin runs again after 1000 ms, which
				// goes straight to register this time.
				if (PermissionUtils.areGranted(permissions, grantResults, REQUIRED_PERMISSIONS))
				{
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							tryLogin();
						}
					}, 1000);
				} else
				{
					onRationaleConfirmed(requestCode);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		final EditText user = ((EditText) this.findViewById(R.id.login_user));
		// An empty string is used when no user name was saved yet.
		user.setText(prefs.getString(USERNAME_FIELD_ID, ""));

		final EditText password = ((EditText) this.findViewById(R.id.login_pass));
		// The current field text is the default, so when no stored password exists the field keeps
		// what was typed.
		password.setText(prefs.getString(PASSWORD_FIELD_ID, password.getText().toString()));

		// Runs after the fields are filled so the buttons match the stored linked flag whenever
		// the screen returns.
		this.updateButtonVisibility();
	}

	@Override
	public void update(Observable observable, Object data)
	{
		if (data instanceof ApiResponse)
		{
			ApiResponse response = (ApiResponse) data;
			// The transfer reply carries a result code: 1 means newly linked and 403 means already
			// linked to this user; any other value is an error.
			if (response.getMethod().equals("transfer"))
			{
				LogUtil.logVerbose(TAG, "transfer " + response.getResponse());

				// An XML declaration is put in front of the raw response before parsing it.
				Document xml = UserAuth.parseXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + response.getResponse());

				//parse response for error code
				int errorCode = 0;
				try
				{
					// The code stays 0 when the transfer element or its code is missing or not a
					// number, and 0 goes on to showLoginError.
					errorCode = Integer.parseInt(UserAuth.findValue(xml,
							"transfer", "code"));
				} catch (NumberFormatException e)
				{
					LogUtil.logVerbose(TAG, "NumberFormatException " + e.getMessage()); //ignore
				}

				// Resets the shared UserAuth instance after each transfer reply, before any dialog
				// is shown.
				UserAuth.getInstance().reset();

				// Label is "E_SUCESS" for code 1 and otherwise the formatted code, for example
				// "res: 405".
				AnalyticsTracker.sendEventWithLabel(this.getApplicationContext(),
						"preferences", "Userlogin", errorCode == 1 ? "E_SUCESS" :
								String.format("res: %d", errorCode));

				final AlertDialog.Builder successDialog =
						new AlertDialog.Builder(this);

				final int finalErrorCode = errorCode;
				this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Only codes 1 and 403 count as success; every other code, 0 included,
						// shows the error dialog and skips the success path.
						if (finalErrorCode != 1 && finalErrorCode != 403)
						{
							showLoginError(finalErrorCode);
							return;
						}
						successDialog.setTitle(
								LoginActivity.this.getString(R.string.success));

						if (finalErrorCode == 1)
						{
							successDialog.setMessage(
									LoginActivity.this.getString(R.string.device_now_associated_with_account));
							//set name account to true
							final SharedPreferences prefs =
									PreferenceManager.getDefaultSharedPreferences(
											LoginActivity.this);
							// commit writes at once, so the updateButtonVisibility call at the end
							// of this runnable already sees the linked state.
							final SharedPreferences.Editor e = prefs.edit();
							e.putBoolean(HAS_NAME_ACCOUNT_ID, true);
							e.commit();

							//store the entered credentials
							LoginActivity.this.saveCredentials();

							// do check for license state in login activity
							PremiumStateActivity.startPremiumCheck(LoginActivity.this,
									new PremiumStateActivity.PremiumObserver(
											LoginActivity.this));
						} else if (finalErrorCode == 403)
						{
							// Already-linked case: it sets the same flag and starts the premium
							// check, but does not save the credentials.
							successDialog.setMessage(
									LoginActivity.this.getString(R.string.device_was_already_associated_with_you_user));
							//set name account to true
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
									LoginActivity.this);
							final SharedPreferences.Editor e = prefs.edit();
							e.putBoolean(HAS_NAME_ACCOUNT_ID, true);
							e.commit();

							//do check for license state in login activity
							PremiumStateActivity.startPremiumCheck(LoginActivity.this,
									new PremiumStateActivity.PremiumObserver(
											LoginActivity.this));
						}

						// Shown after the preference writes and before the button refresh.
						successDialog.show();

						LoginActivity.this.updateButtonVisibility();
					}
				});
			}

			// A response whose method is "error" goes to showErrorFromResponse, which reads the
			// code from the error element instead of the transfer element.
			if (response.getMethod().equals("error"))
			{
				this.showErrorFromResponse(response);
			}
		}
	}

	/**
	 * Synchronized so taps, keyboard actions and the delayed retry cannot run this at the same
	 * time. On API 26+ with a target of 26+ it opens the Google account chooser with request code
	 * 138 when no account name is known. Below API 23 it shows the privacy dialog once. In other
	 * cases, for example API 26 with a lower target, it asks for the account permission at run
	 * time.
	 */
	synchronized void tryLogin()
	{
		//check target sdk and functionality based on that
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && MeteoEarthApplication.isTargetSdk26OrAbove())
		{
			if(TalneLioUtils.getAccountName(getApplicationContext())==null)
			{
				Intent intent =new Intent(this, ChooseGoogleAccountActivity.class);
				startActivityForResult(intent,138);
			}
			else
			{
				register();
			}
		}
		else
		{
			// Below API 23 permissions are granted at install, so only the privacy agreement is
			// checked; cancelling it closes the screen.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				if (!AccountManagerUtils.hasAgreed())
				{
					AccountManagerUtils.showPrivacyDialog(
							LoginActivity.this,
							new AccountManagerUtils.AccountCallback()
							{
								@Override
								public void onCancel()
								{
									LoginActivity.this.onRationaleConfirmed(
											REQUEST_ACCOUNTS);
								}

								@Override
								public void onAgree()
								{
									LoginActivity.this.register();
								}
							});
				} else register();
			} else
			{
				// A true return leads straight to register. Otherwise the system result comes back
				// through onRequestPermissionsResult with REQUEST_ACCOUNTS.
				if (PermissionUtils.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_ACCOUNTS,
						String.format(Locale.getDefault(),
								this.getString(R.string.permission_rationale_account),
								this.getString(R.string.app_name))))
				{
					register();
				}
			}
		}
		// Runs on every path, even when register was only queued behind a dialog or permission
		// prompt.
		this.updateButtonVisibility();
	}

	/**
	 * Tries the Google account setup screen first and, if it is missing, a market search for this
	 * app's package; when neither activity exists, nothing happens.
	 */
	void openGoogleAccountSetup() {
		try {
			final Intent intent = new Intent();
			intent.setClassName("com.google.android.gsf", "com.google.android.gsf.login.AccountIntroActivity");
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				String packageName = getPackageName();
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://search?q=pname:" + packageName)));
			} catch (ActivityNotFoundException ae) {
			}
		}
	}

	/**
	 * Does nothing while UserAuth is busy, so repeated taps do not send a second transfer. The
	 * request carries the typed user name, the password and the device's Google account name.
	 */
	private void register()
	{
		UserAuth u = UserAuth.getInstance();
		if(!u.isBusy())
		{
			if(TalneLioUtils.getAccountName(this)==null)
			{
				openGoogleAccountSetup();
			}
			else
			{
				// validateInput shakes the empty field and blocks the request; the count of active
				// requests is logged either way.
				if(this.validateInput())
				{
					u.transferAccount(this,(((EditText) this
							.findViewById(R.id.login_user)).getText().toString()),
							(((EditText) this
									.findViewById(R.id.login_pass)).getText().toString()),
							TalneLioUtils.getAccountName(this.getBaseContext()));
				}
				LogUtil.logVerbose(TAG, "isOperation " + u.getActiveRequests());
			}
		}
	}
	
	/**
	 * Like register, it does nothing while UserAuth is busy. It asks the server to remove the
	 * account, drops premium state, logs the change and clears the feed cache before resetting
	 * preferences and the form.
	 */
	void disconnectDevice()
	{
		synchronized(this)
		{
			UserAuth u = UserAuth.getInstance();
			if(!u.isBusy())
			{
				u.removeAccount(this, TalneLioUtils.getAccountName(this));
				Settings.getInstance().setPremium(null);
				//log analytics event
				AnalyticsTracker.sendEventWithLabel(this.getApplicationContext(),
						"main view", "Settings changed",
						"doDisconnectDevice -> setPremium(null)");

				// A null Calendar is passed to clearCache.
				FeedProxy.getInstance(new TalneLioUtils(this)).clearCache((Calendar) null);

				SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);

				// Removes the premium key and the linked flag, and blanks both credential keys.
				// The fields are then refilled from preferences, which now hold empty strings, and
				// the buttons switch to the unlinked layout.
				final SharedPreferences.Editor e = prefs.edit();
				e.remove("premium");
				e.remove(HAS_NAME_ACCOUNT_ID);
				e.putString(USERNAME_FIELD_ID, "");
				e.putString(PASSWORD_FIELD_ID, "");
				e.apply();

				((EditText) LoginActivity.this.findViewById(R.id.login_user)).setText(prefs.getString(USERNAME_FIELD_ID, ""));
				((EditText) LoginActivity.this.findViewById(R.id.login_pass)).setText(prefs.getString(PASSWORD_FIELD_ID, ""));

				this.updateButtonVisibility();
			}
		}
	}

	/**
	 * Stores the entered user name permanently; the password is not stored.
	 */
	void saveCredentials()
	{
		final SharedPreferences.Editor e =
				PreferenceManager.getDefaultSharedPreferences(this).edit();

		// Only when an editor came back does it write the current user name field.
		if (e != null)
		{
			final EditText username = (EditText) this.findViewById(R.id.login_user);
			e.putString(USERNAME_FIELD_ID, username.getText().toString());

			// a password that an older version stored is removed
			e.remove(PASSWORD_FIELD_ID);

			e.apply();
		}
	}
	
    /**
     * Checks the user name first and checks the password only when the name is present, so at most
     * one field gets focus and the shake animation.
     */
    boolean validateInput()
    {
        boolean valid = true;
        
        EditText t;
        t = (EditText) this.findViewById(R.id.login_user);
        if(t.getText().toString().length()==0) {
        	//show formerror
        	t.requestFocus();
        	Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        	t.startAnimation(shake);
        	valid = false;
		}
        else
        {
            t = (EditText) this.findViewById(R.id.login_pass);
            if(t.getText().toString().length()==0)
            {
            	//show formerror
            	t.requestFocus();
            	Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            	t.startAnimation(shake);
            	valid = false;
            }
        }	
        return valid;
    }
}
