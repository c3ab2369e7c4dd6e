package com.evveza.meteoearth.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mg.meteoearth.MeteoEarthApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for runtime permissions: check what is missing, optionally explain why, then hand
 * the request to the system.
 */
public class PermissionUtils {

	public static interface PermissionCallback{
		void onRationaleConfirmed(int requestCode);
	}
	
	/**
	 * Helper class to handle permissions in a simple way
	 */
	public static class PermissionRequest{
		public final String permission;
		public final String description;
		
		/**
		 * The string is resolved once, here, through the application context, so the text is fixed
		 * at construction time.
		 */
		public PermissionRequest(String permission, int descResourceId){
			this.permission = permission;
			this.description = MeteoEarthApplication.getAppContext().getResources().getString(descResourceId);
		}
		
		public PermissionRequest(String permission, String description){
			this.permission = permission;
			this.description = description;
		}
	}
	
	/**
	 * Check if permission is missing and add it to required and rationale lists
	 * @param context Context
	 * @param request PermissionRequest to check and add to \param required
	 * @param required List of permission requests where not granted (if needed) permission will be added
	 * @param rationale List of required permissions for which the system suggests no rationale
	 */
	private static void collectMissing(Activity context, final PermissionRequest request, List<PermissionRequest> required,
			List<PermissionRequest> rationale){
		// Null arguments are silently ignored, so nothing is added for them.
		if (context == null || request == null || required == null || rationale == null) {
			return;
        }

        if (ContextCompat.checkSelfPermission(context,request.permission) != PackageManager.PERMISSION_GRANTED) {
        	required.add(request);
            // shouldShowRequestPermissionRationale is also false before a permission was ever
            // asked, so the rationale list holds first-time requests as well as "don't ask again"
            // ones.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context,request.permission)) {
            	rationale.add(request);
            }
        }
	}
	
	/**
	 * Shows rationale dialog to confirm understanding and propose option to grant permissions
	 * @param activity Activity to show the dialog on
	 * @param description Dialog message to show
	 * @param permissions Array of permissions for request
	 * @param requestCode Request code of the permission request
	 */
	private static void showRationale(final Activity activity, String description, final String permissions[], final int requestCode){
		// Nothing is shown for null arguments, so no request is made either.
		if (activity == null || description == null || permissions == null)
			return;
		
		OnClickListener ok = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The request is sent only when the user confirms the dialog, with every missing
				// permission and the caller's request code.
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
			}
		};
		
		OnClickListener cancel = null;
		if (activity instanceof PermissionCallback){
			cancel = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((PermissionCallback)activity).onRationaleConfirmed(requestCode);					
				}
			};			
		}
		
		
		// The dialog cannot be cancelled, so only its buttons close it.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
				.setMessage(description)
				.setPositiveButton(activity.getString(android.R.string.ok), ok)
								.setCancelable(false);
		if (cancel != null)
			dialogBuilder.setNegativeButton(activity.getString(android.R.string.cancel), cancel);
		dialogBuilder
				.create()
				.show();
	}

	/**
	 * Request permission from list. 
	 * @param context
	 * @param permissions List of PermissionRequest 
	 * @param requestCode Code of request
	 * @param rationale Default short rationale title. Used to add to short permission rationale description
	 * @return false if any of permissions is rejected and true if all are granted
	 */
	public static boolean requestPermissions(Activity context, List<PermissionRequest> permissions,
			int requestCode, String rationale){
		
		// Below Android M, permissions are granted at install time, so there is nothing to ask
		// for.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Invalid input reports "not granted" rather than throwing.
        if (context == null || permissions == null || permissions.size() < 1 || rationale == null) {
            return false;
        }


        //collect all missing and rationale required permissions
        List<PermissionRequest> rationalePermissions = new ArrayList<>();
        List<PermissionRequest> missingPermissions = new ArrayList<>();		
		for (PermissionRequest request : permissions) {
			collectMissing(context, request, missingPermissions, rationalePermissions);
		}
		
		if (missingPermissions.size() > 0) {
			String [] missingArr = new String[missingPermissions.size()];
			for (int i=0;i<missingPermissions.size(); ++i) {
				missingArr[i] = missingPermissions.get(i).permission;
			}

			if (rationalePermissions.size()>0){
				//collect description
				StringBuilder builder = new StringBuilder(rationale);
				builder.append("\n");
				
				// Message layout: the rationale title, a blank line, then one arrow-bulleted line
				// for each non-empty description of a permission in the rationale list.
				for (int i=0;i<rationalePermissions.size(); ++i) {
					if(!rationalePermissions.get(i).description.isEmpty())
						builder.append("\n\u27A4 ").append(rationalePermissions.get(i).description);
				}

				showRationale(context, builder.toString(), missingArr, requestCode);
				// The request now continues from the dialog, and its result arrives later with
				// requestCode.
				return false;//all permissions will be passed to rationale dialog
			}
			
			ActivityCompat.requestPermissions(context, missingArr, requestCode);
		}else
			return true;		//if here then all permissions granted
		
		// The system request is pending; the answer comes through the activity's permission result
		// callback.
		return false;
	}
	
	/**
	 * Serves for checking the results of a permission request
	 * @param permissions Requested permissions
	 * @param grantResults Results
	 * @param required List of required explicitly 
	 * @return true if all permissions from \param required are granted (ones missing from the results count as granted), false otherwise
	 */
	public static boolean areGranted(String permissions[], int[] grantResults, List<PermissionRequest> required){
		// Returns true only when every permission in required is granted. Null input returns
		// false.
		if (permissions == null || grantResults == null|| required == null )
			return false;
		
		Map<String, Integer> result = new HashMap<>();
		
		//init with granted
		for (PermissionRequest request : required)
			result.put(request.permission, PackageManager.PERMISSION_GRANTED);
		
		for (int i = 0; i < permissions.length; i++) {
			result.put(permissions[i], grantResults[i]);
		}
		
		for (PermissionRequest current : required){
			 if (result.get(current.permission)!=PackageManager.PERMISSION_GRANTED)
				 return false;
		}
		
		return true;
	}
	
}
