/*
 * Shows the header and detail text of one premium feature and opens the store page for the
 * subscription. onCreate reads the feature name from the launching intent and resolves it to a
 * PremiumFeature constant. It fills the two text views from that constant's string resources and
 * sets up the action bar. The buy button sends an ACTION_VIEW intent for the store URL; if no app
 * on the device can open it, the error is only logged.
 */
package com.evveza.meteoearth.preferences;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.BaseActivity;
import com.mg.meteoearth.R;

/**
 * Buy screen: tells what the premium feature the user asked for offers and leads to the app's
 * page in the store of this build, where the subscription is bought.
 */
public class BuySubscriptionActivity extends BaseActivity {

	/**
	 * The value must be exactly the name() of a PremiumFeature constant, because onCreate resolves
	 * it with valueOf.
	 */
	public static final String EXTRA_FEATURE = "BuySubscriptionActivity.feature";

	/** The premium features a free user runs into. */
	public enum PremiumFeature {
		MoreDays(R.string.pf_moredays_header, R.string.pf_moredays_detailed),
		LayerSettingsWind(R.string.pf_layersettingswind_header, R.string.pf_layersettingswind_detailed);

		/**
		 * String resource ids, not text; onCreate passes them to TextView.setText(int), which
		 * looks the text up.
		 */
		final int header;
		final int detail;

		PremiumFeature(int header, int detail) {
			this.header = header;
			this.detail = detail;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_subscription);

		String name = getIntent().getStringExtra(EXTRA_FEATURE);
		// Without the extra the screen describes MoreDays.
		PremiumFeature feature = name == null ? PremiumFeature.MoreDays : PremiumFeature.valueOf(name);
		((TextView) findViewById(R.id.buy_header)).setText(feature.header);
		((TextView) findViewById(R.id.buy_detail)).setText(feature.detail);

		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setTitle(R.string.pf_title);
			// Passing DISPLAY_HOME_AS_UP as both the options and the mask turns on the up arrow
			// and leaves every other display flag as it was.
			bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		}

		findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// StoreTools chooses the URL from the context, so the page matches the store
					// this build is for.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreTools.getMarketURL(BuySubscriptionActivity.this))));
				} catch (ActivityNotFoundException e) {
					// startActivity throws this when no installed app handles the URL; the screen
					// simply stays open.
					LogUtil.logError("BuySubscriptionActivity", "no store app: " + e.getMessage());
				}
			}
		});
	}
}
