/*
 * Common base for the app's screens that reports lifecycle changes to AnalyticsTracker: resume and
 * pause go to its Adjust hooks, start and stop to its activity reporting.
 */
package com.mg.meteoearth;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.evveza.meteoearth.utils.AnalyticsTracker;

public abstract class BaseActivity extends Activity {
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AnalyticsTracker.pauseAdjust(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.resumeAdjust(this);
  }

  /**
   * The action bar's home button, where a screen shows it, closes the screen; screens with their
   * own handling override this.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();
    AnalyticsTracker.reportActivityStart(this);
  }

  @Override
  public void onStop() {
    // Stop is reported before super.onStop, mirroring onStart, which reports after super.onStart.
    // The tracker therefore sees the activity only while it is started.
    AnalyticsTracker.reportActivityStop(this);
    super.onStop();
  }
}
