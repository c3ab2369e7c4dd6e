/*
 * Shows one dialog at a time with a title, a web page loaded from a given URL and an OK button.
 * show dismisses any earlier dialog kept in the static field, inflates the layout and attaches a
 * WebViewClient. That client toggles a progress view, swaps failed main-frame loads for a locally
 * built error page, and sends store links and links containing "zendesk" to other apps. The dialog
 * is stretched to the screen width just before it is shown.
 */
package com.evveza.meteoearth.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.mg.meteoearth.R;

public class WhatsNewTools {

	/**
	 * Static so a later show call or the OK button can reach whichever dialog is current.
	 */
	private static Dialog whatsNewDialog = null;

	public WhatsNewTools() {
		super();
	}

	public static void show(Activity activity, String title, String url) {
		if (activity == null) {
			return;
		}
		// The old dialog's window may already be gone; the resulting IllegalArgumentException is
		// logged and the dialog is replaced anyway.
		if (whatsNewDialog != null) {
			try {
				whatsNewDialog.dismiss();
			} catch (IllegalArgumentException iae) {
				Log.e("WhatsNewTools", iae + " in show(...) -> "
						+ "might be that dialog is not attached to window manager");
			}
		}
		whatsNewDialog = new Dialog(activity);
		try {
			// inflate layout
			View whatsnewMainLayout = View.inflate(activity, R.layout.whatsnew_webview_v2, null);
			// set title
			final TextView tv = (TextView) whatsnewMainLayout.findViewById(R.id.whats_new_title);
			// Each view is optional; a layout missing an id simply skips that part.
			if (tv != null) {
				tv.setText(title);
			}
			final WebView wv = (WebView) whatsnewMainLayout.findViewById(R.id.more_webview);
			if (wv != null) {
				wv.setWebViewClient(new WhatsNewWebClient(activity.getResources(), whatsnewMainLayout,
						activity));
				wv.getSettings().setJavaScriptEnabled(true);
				wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				wv.loadUrl(url);
			}
			// set ok button
			final Button okButton = (Button) whatsnewMainLayout.findViewById(R.id.whats_new_ok);
			if (okButton != null) {
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Dismisses the dialog held in the static field when clicked, which is the
						// one most recently shown.
						if (whatsNewDialog != null) {
							whatsNewDialog.dismiss();
						}

					}
				});
			}
			// A window feature must be requested before setContentView, or Android throws an
			// AndroidRuntimeException, which the catch below logs.
			whatsNewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			whatsNewDialog.setContentView(whatsnewMainLayout);
			whatsNewDialog.setCanceledOnTouchOutside(true);
			whatsNewDialog.setCancelable(true);

			/*
			 * fit width to the screen
			 */
			fitDialogWidth(activity);
			whatsNewDialog.show();
		} catch (AndroidRuntimeException are) {
			Log.e("WhatsNewTools", are + " in show(...) -> " + "can not show WhatsNew window");
		}
	}

	/**
	 * Starts the intent only when some activity resolves it, so no ActivityNotFoundException is
	 * thrown.
	 */
	private static void openUri(String uri, Activity activity) {
		if (uri != null && activity != null) {
			Uri whatsNewUri = Uri.parse(uri);
			Intent intent = new Intent(Intent.ACTION_VIEW, whatsNewUri);
			if (intent.resolveActivity(activity.getPackageManager()) != null)
				activity.startActivity(intent);
		}
	}

	private static class WhatsNewWebClient extends WebViewClient {

		private View progressView;
		private final Activity activity;
		private final Resources resources;

		/**
		 * progressView stays null when the layout or its progress id is absent, and
		 * setProgressHidden then does nothing.
		 */
		public WhatsNewWebClient(Resources resources, final View whatsNewMainLayout, Activity activity) {
			super();
			if (whatsNewMainLayout != null) {
				this.progressView = whatsNewMainLayout.findViewById(R.id.more_webviewprogress);
			}
			this.activity = activity;
			this.resources = resources;
		}

		private void setProgressHidden(boolean hidden) {
			if (progressView != null) {
				progressView.setVisibility(hidden ? View.GONE : View.VISIBLE);
			}
		}

		private String buildErrorPage() {
			// Masking drops the alpha byte so only the RGB part goes into the CSS colour.
			String colorHex = Integer.toHexString(resources.getColor(R.color.accentColor) & 0x00FFFFFF);
			String html = "<html style=\"background-color:#" + colorHex
					+ "; color:white\"><body><br><div style=\" "
					+ "#display: table-cell; vertical-align: middle;\"><br>"
					+ resources.getString(R.string.downlaod_failed) + "<br></div></body></html>";
			return html;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setProgressHidden(true);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			setProgressHidden(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			String html = buildErrorPage();
			view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			setProgressHidden(true);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (!request.isForMainFrame()) {
				return;
			}
			String html = buildErrorPage();
			view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			setProgressHidden(true);
		}

		/**
		 * Returning true means the link was handed to another app. If no app handles a market
		 * link, one with host "details" and query "id=x" is instead loaded as the store's
		 * apps/details?id=x web page.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean urlOverrided = false;
			if ("market".equals(Uri.parse(url).getScheme()) || (Uri.parse(url).getHost() != null && Uri.parse(url).getHost().contains("play.google.com"))) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					((Activity) view.getContext()).startActivity(intent);
					urlOverrided = true;
				} catch (ActivityNotFoundException anfe) {
					// Redirect to the generic Google Play site when the
					// "market://" scheme could not be handled
					Uri parseUri = Uri.parse(url);
					view.loadUrl("http://play.google.com/store/apps/" + parseUri.getHost() + "?"
							+ parseUri.getQuery());
				}
			} else if (url.contains("zendesk")) {
				openUri(url, activity);
				urlOverrided = true;
			} else {
				view.loadUrl(url);
			}
			return urlOverrided;
		}
	}

	/**
	 * Applied after setContentView and before show; an IllegalArgumentException from setLayout
	 * leaves the default width.
	 */
	private static void fitDialogWidth(Activity activity) {
		/*
		 * work around to make the dialog fit the screen in width
		 */
		if (whatsNewDialog != null && activity != null) {
			Window win = whatsNewDialog.getWindow();
			if (win != null) {
				try {
					win.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				} catch (IllegalArgumentException iae) {
					// ignore
				}
			}
		}
	}

}
