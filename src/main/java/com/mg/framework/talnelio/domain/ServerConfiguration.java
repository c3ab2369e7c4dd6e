/*
 * Holds base URLs for five services (xml, image, geo, user and weather), each kept as a server and
 * path pair read from a property list. The Object constructor stores the context through
 * updateData and then calls updateServer, which parses a downloaded plist in the app cache
 * directory. If any of the ten fields is still null or empty after that, it also parses a bundled
 * raw resource. updateServerFromPlist copies only non-empty values, so a later plist can replace
 * values but never blank them. The get*Service methods join server, path and command with no
 * separator, so any slashes must already be in the stored strings.
 */
package com.mg.framework.talnelio.domain;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import com.mg.framework.talnelio.model.Plist;
import com.mg.framework.talnelio.parser.PListParser;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ServerConfiguration {
	public static final String SERVER_CONFIGNAME = "serverconfig.plist";
	static final String TAG = "ServerConfiguration";

	private Context context;
	private String geoServer;
	private String geoPath;
	private String imageServer;
	private String imagePath;
	private String userServer;
	private String userPath;
	private String xmlServer;
	private String xmlPath;
	private String weatherServer;
	private String weatherPath;

	public ServerConfiguration() {

	}

	public ServerConfiguration(Object context) {
		updateData(context);
		// With -1 as the resource id, only the cached plist can fill the fields; when it is
		// missing or incomplete, the raw-resource lookup ends in the logged not-found branch.
		updateServer(-1);
	}

	/**
	 * Returns an empty string when there is no context or no telephony service; otherwise it
	 * returns whatever TelephonyManager gives.
	 */
	public String getDeviceId() {
		String result = "";
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				result = tm.getDeviceId();
			}
		}

		return result;
	}

	public String getGeoService(String command) {
		return geoServer + geoPath + command;
	}

	public String getImageService(String command) {
		return imageServer + imagePath + command;
	}

	/**
	 * Unlike the other getters, this one takes no command and returns only server plus path.
	 */
	public String getUserService() {
		return userServer + userPath;
	}

	public String getWeatherService(String command) {
		return weatherServer + weatherPath + command;
	}

	public String getXmlService(String command) {
        return xmlServer + xmlPath + command;
	}

	public final boolean isDebug() {
		return LogUtil.isDebuggable(context);
	}

	/**
	 * A null context is logged but not rejected, and a non-Context object is ignored, so any
	 * previously stored context stays in place.
	 */
	void updateData(Object context) {
		if (context == null) {
			LogUtil.logError(TAG, "Error updateData no data!");
		}

		if (context instanceof Context) {
			this.context = (Context) context;
		}
	}

	public void updateServer(int defaultResourceId) {
		if (context != null) {
			// Looks for the downloaded copy under SERVER_CONFIGNAME in the cache directory; a
			// missing file raises FileNotFoundException, which skips straight to the bundled
			// resource.
			File cachedServerConfig = new File(context.getCacheDir().getAbsolutePath(), SERVER_CONFIGNAME);
			try {
				InputStream inputStream = new FileInputStream(cachedServerConfig);
				Plist data = (Plist) new PListParser().parse(inputStream);
				LogUtil.logVerbose(TAG, "From file (downloaded)");
				updateServerFromPlist(data);

				// Fields start null, so if the cached plist lacks any key, the bundled resource is
				// read as well. Only a complete cached
				// set returns early.
				if (xmlServer != null && xmlServer.length() >0 && xmlPath != null && xmlPath.length() >0
						&& imageServer != null && imageServer.length() >0 && imagePath != null && imagePath.length() >0
						&& geoServer != null && geoServer.length() >0 && geoPath != null && geoPath.length() >0
						&& userServer != null && userServer.length() >0 && userPath != null && userPath.length() >0
						&& weatherServer != null && weatherServer.length() >0 && weatherPath != null && weatherPath.length() >0) {
					return;
				}
			} catch (FileNotFoundException e) {

			}

			// Default config file included in binary.
			try {
				LogUtil.logVerbose(TAG, "From resource id "+ defaultResourceId);
				// Values from the resource overwrite the cached ones for every key it defines with
				// a non-empty value, not only for the keys the cache lacked.
				InputStream defaultConfigStream = context.getResources().openRawResource(defaultResourceId);
				Plist data = (Plist) new PListParser().parse(defaultConfigStream);
				updateServerFromPlist(data);
			} catch (Resources.NotFoundException e1) {
				LogUtil.logError(TAG, "resource not found!");
			}
		} else {
			LogUtil.logError(TAG, "updateServer null context");
		}
	}

	public void updateServerFromPlist(Plist result) {
		// A null plist leaves every field unchanged.
		if (result != null && result instanceof Plist) {
			String value;
			
			// Each value is cast to String, so a non-string entry under one of these keys throws
			// ClassCastException.
			value = (String) result.get("XmlServer");
			if (value != null && value.length() > 0) {
				xmlServer = value;
			}
			// Logs the raw value even when it was null or empty and therefore not applied; only
			// the server keys are logged, not the paths.
			LogUtil.logVerbose(TAG, "XmlServer "+ value);

			value = (String) result.get("XmlPath");
			if (value != null && value.length() > 0) {
				xmlPath = value;
			}

			value = (String) result.get("ImageServer");
			if (value != null && value.length() > 0) {
				imageServer = value;
			}
			LogUtil.logVerbose(TAG, "ImageServer "+ value);
			
			value = (String) result.get("ImagePath");
			if (value != null && value.length() > 0) {
				imagePath = value;
			}

			value = (String) result.get("GeoServer");
			if (value != null && value.length() > 0) {
				geoServer = value;
			}
			LogUtil.logVerbose(TAG, "GeoServer "+ value);
			
			value = (String) result.get("GeoPath");
			if (value != null && value.length() > 0) {
				geoPath = value;
			}

			value = (String) result.get("UserServer");
			if (value != null && value.length() > 0) {
				userServer = value;
			}
			LogUtil.logVerbose(TAG, "UserServer "+ value);

			value = (String) result.get("UserPath");
			if (value != null && value.length() > 0) {
				userPath = value;
			}

			value = (String) result.get("WeatherServer");
			if (value != null && value.length() > 0) {
				weatherServer = value;
			}
			LogUtil.logVerbose(TAG, "WeatherServer "+ value);
			
			value = (String) result.get("WeatherPath");
			if (value != null && value.length() > 0) {
				weatherPath = value;
			}
		}
	}

}
