package com.evveza.meteoearth.preferences;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.evveza.meteoearth.utils.DeviceUtils;
import com.evveza.meteoearth.utils.talnelio.TalneLioUtils;
import com.mg.framework.talnelio.feed.UserAuth;
import com.mg.framework.talnelio.model.ApiResponse;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.BaseActivity;
import com.mg.meteoearth.R;

import java.text.DateFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Premium status screen. Its static check asks the account service for the authorisation of this
 * device's account; the answer sets the premium expiry in Settings.
 */
public class PremiumStateActivity extends BaseActivity {

	/**
	 * Sent with every authorisation request as the feature asked about.
	 */
	static final String FEATURE_NAME = "premium";

	/**
	 * Applies the service's answer: an authorisation sets its expiry, anything else clears premium.
	 * A request that failed on the way gives back the state Settings already holds.
	 */
	public static class PremiumObserver implements Observer {
		protected final Context context;

		public PremiumObserver(Context context) {
			this.context = context;
		}

		@Override
		public void update(Observable observable, Object data) {
			// Only an ApiResponse changes Settings; any other notification object leaves it as it
			// is.
			if (data instanceof ApiResponse) {
				UserAuth.Authorisation authorisation = UserAuth.parseAuthorisation((ApiResponse) data);
				Settings.getInstance().setPremium(authorisation.isAuthorised() ? authorisation.getExpiry() : null);
			}
		}
	}

	/**
	 * The answer reaches the observer on a worker thread, or at once when there is no account.
	 */
	public static void startPremiumCheck(Context context, PremiumObserver observer) {
		UserAuth.getInstance().getAuthorisation(observer, TalneLioUtils.getAccountName(context), context.getPackageName(), FEATURE_NAME);
	}

	private TextView statusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium_state);
		statusView = (TextView) findViewById(R.id.premium_status);

		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setTitle(R.string.user_status_premium);
			if (!DeviceUtils.isTvDevice(this)) {
				bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
			}
		}
		// Shows the stored state at once; the check started in onResume redraws it when the answer
		// comes.
		showState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new check on every resume. The observer first stores the answer through super.update,
		// then redraws.
		startPremiumCheck(getApplicationContext(), new PremiumObserver(this) {
			@Override
			public void update(Observable observable, Object data) {
				super.update(observable, data);
				// update may run on a worker thread, and showState touches views, so it must go to
				// the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showState();
					}
				});
			}
		});
	}

	void showState() {
		Settings settings = Settings.getInstance();
		// isPremium is true only with a stored expiry in the future, so getPremium is not null
		// below.
		if (settings.isPremium()) {
			statusView.setText(getString(R.string.active_until) + " "
					+ DateFormat.getDateInstance().format(settings.getPremium().getTime()));
		} else {
			statusView.setText(R.string.inactive);
		}
	}
}
