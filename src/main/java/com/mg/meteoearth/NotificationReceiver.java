/*
 * Turns an incoming push broadcast into an app launch. PushManagerImpl.preHandlePush supplies the
 * payload bundle, which is converted to JSON. If the payload holds a "userdata" object, the
 * launcher activity is started with the bundle, the whole payload as a string and the userdata
 * string. Otherwise openAppWithoutAction starts it without the userdata extra.
 * PushManagerImpl.postHandlePush runs only after a launch has been attempted.
 */
package com.mg.meteoearth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mg.framework.talnelio.util.LogUtil;
import com.pushwoosh.internal.PushManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcast receiver that receives push notifications (from the Pushwoosh SDK)
 * and opens the app with the push payload.
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) 
        {

		    // A null bundle ends handling here, so no activity starts and postHandlePush is
		    // skipped.
		    Bundle extras = PushManagerImpl.preHandlePush(context, intent);
		    if(extras != null) {

                JSONObject eventData = PushManagerImpl.bundleToJSON(extras);

                boolean appOpenAction = false;


                try {

                    // If the "userdata" key is missing or not an object, JSONException is thrown
                    // and the fallback launch below runs instead.
                    JSONObject data = eventData.getJSONObject("userdata");
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // Unlike the fallback, these flags leave out CLEAR_TOP, so activities
                        // above the launcher one stay in place.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        launchIntent.putExtras(extras);
                        launchIntent.putExtra("PUSH_RECEIVE_EVENT", eventData.toString());

                        launchIntent.putExtra("com.mg.neteoearth", data.toString());

                        context.startActivity(launchIntent);

                    // This is reached only when getJSONObject succeeded and startActivity
                    // returned, so the fallback launch cannot also run.
                    appOpenAction = true;


                } catch (JSONException e) {
                    LogUtil.logVerbose("NotificationReceiver", e + "in onReceive: can not process payload -> open the app without special action");
                }

                // payload could not be processed: just open the app
                if (appOpenAction == false) {
                    openAppWithoutAction(context, extras, eventData);
                }

                // This runs after either launch path and is paired with the preHandlePush call
                // above.
                PushManagerImpl.postHandlePush(context, intent);
		    }
        }
	}

	private void openAppWithoutAction(Context context, Bundle extras, JSONObject eventData) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With CLEAR_TOP plus SINGLE_TOP, a running launcher activity is brought to the front, the
        // activities above it are finished, and the intent goes to that activity's onNewIntent.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.putExtras(extras);
        launchIntent.putExtra("PUSH_RECEIVE_EVENT", eventData.toString());
        context.startActivity(launchIntent);
    }
	
}
