package com.evveza.meteoearth.utils.intent;

import android.app.Activity;
import android.content.Intent;

/**
	Activity launcher to create and start an intent on an platform dependent implementation.
 */
public class ActivityLauncher
{
	/**
		Target class to start by intent. Assigned by constructor.
	 */
	protected Class<?> targetClass;

	/**
		Create an intent launcher to a specified target class.
		@param target The target class that the launcher starts if it is called.
	 */
	public ActivityLauncher(Class<?> target)
	{
		targetClass = target;
	}

	/**
		Launch a specified activity to create and start an intent from it.
		@param activity The parent activity that launches the activity specified by the initialized target.
				If it is invalid then nothing happens.
	 */
	public void launch(Activity activity)
	{
		// A null activity is ignored, so callers need not check it first.
		if (activity == null)
			return;

		// create the intent from target and the activity
		Intent intent = createIntent(activity);
		// createIntent returns null when nothing can be started; launch then does nothing.
		if (intent != null)
			activity.startActivity(intent);
	}

	/**
		Create and return the intent which starts the activity.
		@param activity Activity that starts the target activity.
		@return The intent which starts the target class. It returns null if something is not configured correct.
	 */
	protected Intent createIntent(Activity activity)
	{
		// Stays null unless both a target class and an activity are present.
		Intent intent = null;
		// is target component set?
		if (targetClass != null && activity != null)
		{
			// if yes then create from context 'activity' and the target class
			intent = new Intent(activity, targetClass);

			// we want to clear such tasks
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return intent;
	}
}
