/*
 * Starts the WebViewActivity with the page URL, title, extra text, cache value and back-stack flag
 * carried as intent extras; the inherited launch() starts whatever this createIntent override
 * returns and does nothing when it returns null.
 */
package com.evveza.meteoearth.utils.intent;

import android.app.Activity;
import android.content.Intent;

import com.evveza.meteoearth.preferences.WebViewActivity;

public class InfoPopup extends ActivityLauncher
{
	private String url;
	private String title;
	private String additionalText;
	private String cache;
	private boolean backStack = false;

	public InfoPopup(String url, String title, String additionaltext, String cache, boolean backStack)
	{
		super(WebViewActivity.class);
		this.url = url;
		this.title = title;
		this.additionalText = additionaltext;
		this.cache = cache;
		this.backStack = backStack;
	}

	@Override
	protected Intent createIntent(Activity activity)
	{
		Intent intent = null;
		// is target component set?
		if (targetClass != null && activity != null)
		{
			// if yes then create from context 'activity' and the target class
			intent = new Intent(activity, targetClass);

			// Null and empty strings are skipped, so the receiving activity sees no extra at all
			// rather than an empty value.
			if (url != null && !url.equals(""))
			{
				intent.putExtra("com.mg.android.webgoto", url);
			}

			if (title != null && !title.equals(""))
			{
				intent.putExtra("com.mg.android.webtitle", title);
			}

			if (additionalText != null && !additionalText.equals(""))
			{
				intent.putExtra("com.mg.android.webadditionaltext", additionalText);
			}

			if (cache != null && !cache.equals(""))
			{
				intent.putExtra("com.mg.android.webgotocache", cache);
			}

			// The back-stack flag is always put, even when false, unlike the string extras above.
			intent.putExtra("com.mg.android.webbackstack", backStack);

			// we want to clear such tasks
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return intent;
	}
}
