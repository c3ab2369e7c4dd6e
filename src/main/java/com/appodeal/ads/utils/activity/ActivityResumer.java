/*
 * After a one-second delay on the main thread, reads the app's running activities from
 * ActivityThread's private mActivities map through reflection. It then adds a c_2 view, built with
 * the given controller, to the content root of each listed, unpaused activity. Each reflective
 * step is null-checked. Any exception, whether from scheduling or from the delayed work, goes to
 * Appodeal.a, so a failed lookup leaves the screen unchanged.
 */
package com.appodeal.ads.utils.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.utils.activity.b_2;
import com.appodeal.ads.utils.activity.c_2;
import com.appodeal.ads.utils.d;

import java.lang.reflect.Field;
import java.util.Map;

public class ActivityResumer {
	public ActivityResumer(final b_2 controller) {
		try {
			// After a delay, look up the running activities through ActivityThread and add the view
			// to every listed activity that is not paused
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
						if (activityThreadClass != null) {
							Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(
									(Object[]) null);
							if (activityThread != null) {
								Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
								if (activitiesField != null) {
									activitiesField.setAccessible(true);
									Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
									// The loop runs only when more than one activity record is
									// held; with one record, or none, nothing is added.
									if (activities != null && activities.size() > 1) {
										for (Object activityRecord : activities.values()) {
											Class<?> activityRecordClass = activityRecord.getClass();
											if (activityRecordClass != null) {
												Field activityInfoField = activityRecordClass
														.getDeclaredField("activityInfo");
												if (activityInfoField != null) {
													activityInfoField.setAccessible(true);
													ActivityInfo activityInfo = (ActivityInfo) activityInfoField
															.get(activityRecord);
													// Only records whose activity class name is
													// contained in d.a go further; a record with no
													// activityInfo is skipped.
													if (activityInfo != null
															&& d.a.contains(activityInfo.name)) {
														Field pausedField = activityRecordClass
																.getDeclaredField("paused");
														if (pausedField != null) {
															pausedField.setAccessible(true);
															// Paused records are skipped, so the view goes only
															// onto activities that are resumed when the lookup
															// runs.
															if (!pausedField.getBoolean(activityRecord)) {
																Field activityField = activityRecordClass
																		.getDeclaredField("activity");
																activityField.setAccessible(true);
																Activity activity = (Activity) activityField
																		.get(activityRecord);
																ViewGroup root = (ViewGroup) activity
																		.findViewById(android.R.id.content);
																// The content root is passed twice, as the second
																// and the fifth argument, along with the controller
																// and the value 3.
																c_2 window = new c_2(activity,
																		root, controller,
																		3, root);
																root.addView(window, new FrameLayout.LayoutParams(
																		ViewGroup.LayoutParams.WRAP_CONTENT,
																		ViewGroup.LayoutParams.WRAP_CONTENT,
																		Gravity.CENTER_VERTICAL));
																// Raising the view after adding it keeps it above
																// the activity's own content children.
																window.bringToFront();
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						Appodeal.a(e);
					}
				}
			}, 1000);
		} catch (Exception e) {
			Appodeal.a(e);
		}
	}
}
