/*
 * A titled web panel whose title and URL may be set before or after the view is attached. The
 * setters store the value and apply it at once only if the child views have already been found.
 * onAttachedToWindow finds the children and applies whatever was stored.
 */
package com.evveza.meteoearth.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mg.meteoearth.R;

import java.util.Locale;

public class TitledWebView extends LinearLayout {
    private TextView titleText;
    private WebView webView;
    private int titleResId;
    private String url;

    public TitledWebView(Context context) {
        super(context);
    }

    public TitledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View titlebarView=findViewById(R.id.titleBar);
        titleText=(TextView)titlebarView.findViewById(R.id.titleTextView);
        webView=(WebView)findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        if (titleResId!=0) titleText.setText(titleResId);
        if (url!=null) webView.loadUrl(url);
    }

    public void setTitle(int resId) {
        titleResId=resId;
        if (titleText!=null) titleText.setText(resId);
    }

    public void setUrlUnlocalized(String baseUrl) {
        // baseUrl is a format pattern filled with the device language code; for example,
        // help_%s.html becomes help_de.html on a German device.
        url=String.format(baseUrl,Locale.getDefault().getLanguage());
        if (webView!=null) webView.loadUrl(url);
    }

    public void setUrlComplete(String url) {
        this.url=url;
        if (webView!=null) webView.loadUrl(this.url);
    }
}
