package com.evveza.meteoearth.preferences;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evveza.meteoearth.utils.DeviceUtils;
import com.mg.meteoearth.BaseActivity;
import com.mg.meteoearth.R;

/**
 * Shows a web page inside the app with the extras that InfoPopup and LoginActivity put: the page
 * ("com.mg.android.webgoto"), its title, an additional text shown under the title, a page to fall
 * back to when the first fails to load ("com.mg.android.webgotocache"), and whether the back key
 * steps back through the visited pages.
 */
public class WebViewActivity extends BaseActivity {

	private WebView webView;
	private boolean backStack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_webview);

		final Intent intent = getIntent();
		final String url = intent.getStringExtra("com.mg.android.webgoto");
		final String title = intent.getStringExtra("com.mg.android.webtitle");
		final String additionalText = intent.getStringExtra("com.mg.android.webadditionaltext");
		final String fallbackUrl = intent.getStringExtra("com.mg.android.webgotocache");
		backStack = intent.getBooleanExtra("com.mg.android.webbackstack", false);

		final TextView titleView = (TextView) findViewById(R.id.newswebview_title);
		titleView.setText(title);
		final ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setTitle(title);
			bar.setSubtitle(additionalText);
			if (!DeviceUtils.isTvDevice(this)) {
				bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
			}
			// With an action bar the title and additional text show there and the layout's own
			// title bar is hidden. Without one, the additional text is appended to the title view.
			findViewById(R.id.news_titlebar).setVisibility(View.GONE);
		} else if (additionalText != null) {
			titleView.append(" " + additionalText);
		}

		webView = (WebView) findViewById(R.id.news_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The fallback is tried once. When it fails too, failingUrl equals fallbackUrl and
				// the error text is shown instead of another load.
				if (fallbackUrl != null && !fallbackUrl.equals(failingUrl)) {
					view.loadUrl(fallbackUrl);
				} else {
					view.loadDataWithBaseURL(null, "<html><body>" + getString(R.string.downlaod_failed) + "</body></html>",
							"text/html", "UTF-8", null);
				}
			}
		});
		// Without a page the view stays blank.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		// Without the back-stack extra, back closes the screen even when the page has history.
		if (backStack && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
