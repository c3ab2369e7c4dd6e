// Stand-in for the support library's WakefulBroadcastReceiver (served only as an AAR): a plain
// BroadcastReceiver; no subclass here starts a service, so no wake lock is taken.
package android.support.v4.content;

import android.content.BroadcastReceiver;

/**
 * Lacks the library's startWakefulService and completeWakefulIntent.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
