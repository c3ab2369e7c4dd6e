package com.evveza.meteoearth.utils.intent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evveza.meteoearth.preferences.StoreTools;

/**
	Define the launcher of a specified activity of a specified application by intent implementation.
*/
public class AppLauncher extends ActivityLauncher
{
	/**
		Specify the package name of the application which's activity should launch.
	 */
	private String packageName;

	/**
		Specify the class name of the activity of the application which launches by this application launcher
	 */
	private String className;

	/**
		Construct an application launcher to launch a specified activity within the specified application.
		@param package_name	Specify the package name of the external application.
		@param class_name	Specify the activity class name within the external application.
	 */
	public AppLauncher(String package_name, String class_name)
	{
		// This launcher builds its intent from the package and class names, so the inherited
		// target class stays null.
		super(null);
		packageName = package_name;
		className = class_name;
	}

	/**
		Open a specified external application from market.
		@param package_name Specify the package name of the external application.
		@param c Context that launches the external application.
		@throws android.content.ActivityNotFoundException
		           If an activity cannot be found to handle the given
				   intent.
	 */
	public static void openExternalUrl(String package_name, Context c)
	{
		// A null context or package name returns without starting anything.
		if (c == null || package_name == null)
			return;

		// Only a failure of the store intent is caught. If the browser intent also finds no
		// handler, the exception reaches the caller.
		try
		{
			// create intent to market with the package name of the target
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StoreTools.buildStoreUrl(package_name)));
			// the throw source of the external application launcher
			c.startActivity(marketIntent);
		}catch (ActivityNotFoundException anfe)
		{
			// maybe no market available so we open the store page in a web browser
			Log.e("TargetPointExternalApp", anfe.getMessage());

			// use the static helper method to create an intent that starts the browser until
			// we are finally on the store page with our app.
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StoreTools.buildWebStoreUrl(package_name)));

			c.startActivity(webIntent);
		}
	}

	/**
	 * If the external activity cannot be resolved, for example because the app is not installed,
	 * this opens its store page instead.
	 */
	@Override
	public void launch(Activity activity)
	{
		if (activity == null)
			return;

		// create the intent from target and the activity
		Intent intent = createIntent(activity);
		if (intent != null)
			activity.startActivity(intent);
		else
			AppLauncher.openExternalUrl(packageName, activity);
	}

	@Override
	protected Intent createIntent(Activity activity)
	{
		Intent intent = null;
		// is target component set?
		if (packageName == null || className == null || activity == null)
			return intent;

		// The intent uses an explicit component in another package. It is returned only if the
		// package manager finds at least one matching activity.
		intent = new Intent(Intent.ACTION_MAIN);
		// if yes then create from the package and class name of the target
		intent.setClassName(packageName, className);

		// start in a new task and clear the top
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// look if the intent we created is resolve able, otherwise it's not installed or does not have the
		// required activity to start
		if (activity.getApplicationContext().getPackageManager().queryIntentActivities(intent, 0).size() <= 0)
			intent = null;

		return intent;
	}
}
