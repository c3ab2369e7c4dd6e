/*
 * Shows either a news page or an FAQ page in a WebView, chosen by the boolean extra
 * "NewsActivity.isNews", where missing extras mean FAQ. The title goes on the layout's TextView
 * and, from Honeycomb on, on the action bar, which then hides the layout's own title bar. The URL
 * comes from TalneLioUtils.getInfoUrl with the same flag, and JavaScript is enabled only for the
 * FAQ. A load error replaces the page with an inline HTML message, and tapped links stay inside
 * this WebView.
 */
package com.evveza.meteoearth.preferences;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evveza.meteoearth.utils.tvcontrol.TvControlUtils;
import com.evveza.meteoearth.utils.talnelio.TalneLioUtils;
import com.mg.meteoearth.R;
import com.mg.meteoearth.BaseActivity;

import java.util.Locale;

@Deprecated
public class NewsActivity extends BaseActivity {

	private WebView webView;

	@Override
	public void finish() {
		// Removes every child of the window's decor view, detaching the WebView, before the
		// activity finishes.
		ViewGroup vg = (ViewGroup) getWindow().getDecorView();
		if (vg != null)
			vg.removeAllViews();
		super.finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Before Honeycomb there is no action bar, so the window title is dropped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.news_webview);

		boolean news = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			news = bundle.getBoolean("NewsActivity.isNews");
		}

		TextView txt = (TextView) findViewById(R.id.newswebview_title);

		if (news) {
			if (txt != null)
				txt.setText(R.string.prefs_newsinfo);

		} else {
			if (txt != null)
				txt.setText((R.string.faq));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();

			if (actionBar != null) {
				if (news) {
					if (txt != null)
						actionBar.setTitle(R.string.prefs_newsinfo);
				} else {
					if (txt != null)
						actionBar.setTitle(R.string.faq);
				}
				// The Up arrow is shown except in TV mode, and tapping it reaches
				// onOptionsItemSelected, which finishes the activity.
				if (!TvControlUtils.isTvMode())
					actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
							ActionBar.DISPLAY_HOME_AS_UP);
				View view = findViewById(R.id.news_titlebar);
				if (view != null)
					view.setVisibility(View.GONE);
			}
		}

		webView = (WebView) findViewById(R.id.news_webview);
		webView.setWebViewClient(new NewsWebViewClient());

		Locale locale = Locale.getDefault();

		locale.getLanguage();

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings webSettings = webView.getSettings();

		webSettings.setSupportZoom(true);

		String infoUrl;

		if (news) {
			infoUrl = TalneLioUtils.getInfoUrl(true);
		} else {
			webSettings.setJavaScriptEnabled(true);
			infoUrl = TalneLioUtils.getInfoUrl(false);
		}

		webView.loadUrl(infoUrl);

	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Deprecated
	private class NewsWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// Builds the error page inline, using the localized download_failed string as its
			// message.
			String data = "<html style=\"background-color:#275FA9; color:white\">"
					+ "<body>"
					+ "<br>"
					+ "<div style=\" #position: absolute; #top: 50&#37;;"
					+ "display: table-cell; vertical-align: middle;\">"
					+ "<br><br><br><br><br>"
					+ getString(R.string.downlaod_failed)
					+ "<br></div></body></html>";
			webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}
}
