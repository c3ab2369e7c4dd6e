/*
 * Shows a URL from the starting intent in a JavaScript-enabled WebView, with a progress bar and
 * the URL as the title. When a finished page's URL carries a "code" query parameter, its value is
 * returned as the "token" extra with RESULT_OK and the activity closes.
 */
package com.evveza.meteoearth.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_PROGRESS); //Must be called before adding content
        final WebView wv = new WebView(this);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Activity progress runs from 0 to 10000, so the WebView's 0 to 100 is scaled by
                // 100.
                setProgress(newProgress*100);
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String authToken = uri.getQueryParameter("code");
                if(authToken != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("token",authToken);
                    setResult(Activity.RESULT_OK,resultIntent);
                    WebViewActivity.this.finish();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setTitle(url);
            }
        });

        setContentView(wv);
        Intent startIntent = getIntent();
        // With no data URI on the intent, nothing is loaded and the view stays blank.
        if(startIntent.getData() != null)
            wv.loadUrl(startIntent.getDataString());
    }

}
