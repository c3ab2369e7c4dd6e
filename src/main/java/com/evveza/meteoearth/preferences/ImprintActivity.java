/*
 * Shows a deprecated about screen. On creation it inflates a web-view layout and sets the about
 * title. On API 11 and later, when an action bar exists, the title moves to the bar and the
 * layout's own title bar is hidden. The page is an inline HTML string built with the current year
 * and the app version, then loaded into the WebView. The home item closes the activity; other menu
 * items go to the base class.
 */
package com.evveza.meteoearth.preferences;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evveza.meteoearth.utils.tvcontrol.TvControlUtils;
import com.mg.meteoearth.R;
import com.mg.meteoearth.BaseActivity;

import java.util.Calendar;

@Deprecated
public class ImprintActivity extends BaseActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.news_webview);

        final TextView titleView = (TextView) findViewById(R.id.newswebview_title);
        // The null check lets the screen open even when the layout has no such view.
        if (null != titleView) titleView.setText(R.string.prefs_about);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar bar = this.getActionBar();
            if (null != bar) {
                bar.setTitle(R.string.prefs_about);
                if (!TvControlUtils.isTvMode()) {
                    // Because the mask equals the flag, only the home-as-up bit changes and the
                    // other display options keep their values.
                    bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                            ActionBar.DISPLAY_HOME_AS_UP);
                }

                // Hide default title bar
                final View view = findViewById(R.id.news_titlebar);
                // The layout's title bar is hidden only when an action bar exists, so older
                // devices keep it as the visible title.
                if (null != view) view.setVisibility(View.GONE);
            }
        }

        final WebView webView = (WebView) findViewById(R.id.news_webview);
        // 0 is the inside-overlay scrollbar style, which draws scrollbars over the content without
        // reserving padding.
        webView.setScrollBarStyle(0);
        String body = "<html style=\"background-color:#303030; color:white; a{color:#00bfff; text-decoration:underline}\">"
                + "<style>a{color:#00bfff; text-decoration:underline}</style><body>Copyright 2010-"
                + Calendar.getInstance().get(Calendar.YEAR)
                + "<br><br>Example Weather Company<br>Sample Street 1<br>D-00000 Sample City<br>Germany"
                + "<br><br>General Manger: Max Example<br>Registered in Sample City<br>Sample Court, HRB 00000<br>"
                + "UstIDNr: DE000000000<br><br>Responsible for content: Max Example<br><br>"
                + "<a href=\"http://www.webcams.travel\">Webcams provided by webcams.travel</a>"
                + "<br><br><div style=\"text-align:right; padding:10px;\">Version: "
                + StoreTools.getVersion() + "</div></body></html>";
        // The null base URL makes the page resolve against about:blank, so only absolute links
        // work.
        webView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        switch (item.getItemId()) {
            // The up affordance closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                finish();
                break;

            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }
}
