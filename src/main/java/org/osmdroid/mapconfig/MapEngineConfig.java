/*
 * Loads the map service configuration and per-source forecast time lists over HTTP, using a file
 * cache in a caller-given directory, and offers lookups over the resulting tree of config groups.
 * Every request URL is the service base URL plus a method query and extra parameters. Downloads
 * read the whole body into memory, write it to the cache file and only then parse it, so the cache
 * holds the raw response. Cached files are used only while their modification time is within an
 * age limit, and the instance finders walk each group tree depth-first.
 */
package org.osmdroid.mapconfig;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Observer;

/**
 * Handle response from MapEngine Server.
 */
public class MapEngineConfig {
	/**
	 * Fixed from the default locale when the class loads, so language en and country US give
	 * config_enUS.xml even if the locale changes later.
	 */
	private static final String configFileName = "config_" + Locale.getDefault().getLanguage() + Locale.getDefault().getCountry()  + ".xml";
	private final MapServiceSettings settings;
	private final List<ConfigGroup> groups;
	/**
	 * Checked against the cache file's modification time in loadCachedConfig.
	 */
	private static long cacheMaxAgeMillis = 7 * 24 * 3600 * 1000L; // one week
	/**
	 * When non-null it replaces the built-in base for every request; it must end with a slash
	 * because MapService.php is appended directly.
	 */
	private static String baseUrlOverride;
	private static String getMapServiceUrl() {
		return getServiceBaseUrl() + "MapService.php";
	}

	private static String getServiceBaseUrl() {
		return baseUrlOverride != null ? baseUrlOverride : "http://mapservice.example/";
	}
	
	/**
	 * Adds the default language and, through getLocaleParam, the locale to the getParameters
	 * request.
	 */
	public static String getParametersUrl() {
		return String.format(Locale.ENGLISH, "%s&language=%s%s", 
				buildServiceUrl("getParameters"), Locale.getDefault().getLanguage(), getLocaleParam());
	}
	
	/**
	 * If UTF-8 encoding is reported unsupported the result is empty and the locale parameter is
	 * left out.
	 */
	private static String getLocaleParam() {
		String localeParam = "";
		try {
			localeParam = String.format(Locale.ENGLISH, "&locale=%s_%s", Locale.getDefault().getLanguage(), URLEncoder.encode(Locale.getDefault().getCountry(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			
		}
		return localeParam;
	}
	
	/**
	 * Tries the cache file first, counting it only if modified within the last 300000 ms, and
	 * otherwise downloads. A downloaded body is cached and then parsed into source.timestamps,
	 * while a cache hit returns the parsed list without storing it there. A non-200 status or any
	 * I/O, argument or security failure returns null.
	 */
	public static DtgList loadDtgs(final ForecastSource source, String productId, String cacheDir) {
		final String srcName = source.id() + ".xml";
	
		if (cacheDir != null) {
			final File f = new File(cacheDir, srcName);
			try {
				// A missing file reports lastModified 0, which fails the age test, so the download
				// runs instead.
				Calendar c = Calendar.getInstance();
				// If there is no max age requirement OR the timestamps are still young enough - load from cache
				if (300000 > 0 ? f.lastModified() >= c.getTimeInMillis() - 300000 : true) 
					return new DtgXmlParser(source.timestamps).parse(new BufferedInputStream(new FileInputStream(f), 2048));
			} catch (FileNotFoundException e) {}
			
		}
		
		// could not get from file cache
		
		try {
			final String url = getDtgsUrl(source.id, productId);
			final HttpURLConnection client = (HttpURLConnection)(new URL(url).openConnection());
			client.setConnectTimeout(5000);
			client.setReadTimeout(5000);
			client.setRequestMethod("GET");
			client.setRequestProperty("User-Agent", "MAPENGINE_ANDROID");
			client.connect();
			
			final int statusCode = client.getResponseCode();
			if (statusCode != 200) {
				Log.v("MapEngineConfig", "missings Dtgs " + url);
				return null;
			}
			
			final InputStream inputStream = new BufferedInputStream(client.getInputStream());
			
			// The body is read fully before caching, and a failed read returns null here, so no
			// partial response is written to the cache.
			final byte[] result = readAllBytes(inputStream);
			inputStream.close();
			if (result == null)
				throw new IOException("Incomplete response");

			if (cacheDir != null)
				writeToFile(cacheDir + File.separatorChar + srcName, new ByteArrayInputStream(result));
			
			source.timestamps = new DtgXmlParser(source.timestamps).parse(new ByteArrayInputStream(result));
			
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}

		return source.timestamps;
	}
	
	/**
	 * A young enough cached config is returned at once, after notifying the observer with it.
	 * Otherwise the config is downloaded; without an observer it is then replaced by a parse of
	 * the cache file just written, and kept as downloaded if that file is missing.
	 */
	public static MapEngineConfig loadConfig(String url, String cacheDir, Observer observer) {
		MapEngineConfig config = null;

		if (cacheDir != null) {
			// check whether cache file is too old:
			config = loadCachedConfig(cacheDir);
			if (config != null) {
				if (observer != null) {
					observer.update(null, config);
				}
				return config;
			}
		}
		config = loadConfigSafe(url, cacheDir);
		if(observer != null) {
			// The observer receives null when the download fails.
			observer.update(null, config);
		} else {
			File f = new File(cacheDir, configFileName);
			try {
				config = new ConfigXmlParser().parse(new BufferedInputStream(new FileInputStream(f), 2048));
			} catch (FileNotFoundException e) {
			}
		}
		return config;
	}
	
	public MapEngineConfig() {
		settings = new MapServiceSettings();
		groups = new ArrayList<ConfigGroup>();
	}

	public MapEngineConfig(MapServiceSettings settings) {
		this.settings = settings;
		groups = new ArrayList<ConfigGroup>();
	}

	/**
	 * Returns the first group, depth-first, that owns a layer with this id; layers are scanned
	 * until getLayer gives null, so a null entry inside the list ends that scan.
	 */
	private static ConfigGroup findGroupById(ConfigGroup node, String id) {
		ConfigGroup result = null;
		if (node != null) {
			// check groups own layers, if needed
			int layersCount = 0;
			while (node.getLayer(layersCount) != null) {
				if (node.getLayer(layersCount) != null
						&& node.getLayer(layersCount).id.equals(id)) {
					return node;
				}
				layersCount++;
			}
			// check subgroups
				for (int i=0; i<node.groupCount(); i++) {
					result = findGroupById(node.getGroup(i), id);
					if (result != null) {
						return result;
					}
				}
		}
		return result;
	}

	/**
	 * A node matching both type and name is returned without looking at its children; otherwise
	 * children are searched in list order and the first match wins.
	 */
	private static ConfigGroup findGroupByName(ConfigGroup node, String name, int type) {
		ConfigGroup result = null;
		if (node != null) {
			if (node.getType() == type && node.name.equals(name)) {
				result = node;
			} else if (node.getGroups() != null) {
				Iterator<ConfigGroup> it = node.getGroups().iterator();
				while (it.hasNext()) {
					result = findGroupByName(it.next(), name, type);
					if (result != null) {
						break;
					}
				}
			}
		}
		return result;
	}

	// URL for retrieving the XML config from MapService using the "getParameters" request.
	public static String getVersionedParametersUrl(String version, String packageName) {
		// Package names containing the listed string are mapped to one shared product id.
		String id = packageName;
		if (packageName.contains("com.mg.meteoearth.ultimata")) {
			id = "com.mg.meteoearth";
		}
		return String.format(Locale.ENGLISH, "%s&version=" + version + "&productid=" + id + "&language=%s%s", 
				buildServiceUrl("getParameters"), Locale.getDefault().getLanguage(), getLocaleParam());
	}

	/**
	 * Get URL listing all available DTGs for the given parameter
	 * 
	 * @param parameterId parameter as used in map requests
	 * @param productId optional product id, omitted from the URL when null
	 * @return absolute URL as a String
	 */
	public static String getDtgsUrl(String parameterId, String productId) {
		// parameterId "wind" with a null productId gives
		// "<base>MapService.php?method=getDtgsForParameter&parameter=wind".
		return String.format(Locale.ENGLISH, "%s&parameter=%s%s", buildServiceUrl("getDtgsForParameter"), parameterId,
				(productId != null ? "&productid=" + productId : ""));

	}

	public static String getGribParametersUrl(String version, String packageName) {
		String id = packageName;
		if (packageName.contains("com.mg.meteoearth.ultimata")) {
			id = "com.mg.meteoearth";
		}
		// Unlike the parameters URLs, this one carries no language or locale.
		return buildServiceUrl("getGribParameters") + "&version=" + version + "&productid=" + id;
	}

	/** 
	 * Set the maximum cache age.  If the cached config is older than this specified value in milliseconds, then new data is fetched
	 * and the cache updated.  A value of zero or less removes the age limit, so the cached config is always used.
	 * Default is one week.
	 * @param millis maximum age of the cached config in milliseconds
	 */
	public static void setCacheMaxAgeMillis(long millis) {
		cacheMaxAgeMillis = millis;
	}
	
	/**
	 * Turns a MissingResourceException from fetchConfig into a logged null result.
	 */
	private static MapEngineConfig loadConfigSafe(String url, String cacheDir) {
		MapEngineConfig config = null;
		try {
			config = fetchConfig(url, cacheDir);
		} catch (MissingResourceException e) {
			Log.e("MapEngineConfig", e.getClass().getSimpleName(), e);
		}
		return config;
	}
	/**
	 * A non-200 status throws MissingResourceException, while I/O, security and out-of-memory
	 * failures return null. The body is written to the cache file before parsing, so any complete
	 * 200 response replaces the cached config.
	 */
	protected static MapEngineConfig fetchConfig(String url, String cacheDir)
			throws MissingResourceException {
		MapEngineConfig config = null;
		try {
			final HttpURLConnection client = (HttpURLConnection)(new URL(url).openConnection());
			client.setConnectTimeout(5000);
			client.setReadTimeout(5000);
			client.setRequestMethod("GET");
			client.setRequestProperty("User-Agent", "MAPENGINE_ANDROID");
			client.connect();
			
			final int statusCode = client.getResponseCode();
			if (statusCode != 200) {
				Log.e("MapEngineConfig", "Missing config " + statusCode + " - " + url);
				throw new MissingResourceException("Status code wrong", MapEngineConfig.class.getSimpleName(), url);
			}

			final InputStream inputStream = new BufferedInputStream(client.getInputStream());
			if (inputStream == null)
				throw new MissingResourceException("No getEntity", MapEngineConfig.class.getSimpleName(), url);

			final byte[] result = readAllBytes(inputStream);
			inputStream.close();
			if (result == null)
				throw new IOException("Incomplete response");

			if (cacheDir != null)
				writeToFile(cacheDir + File.separatorChar + configFileName, new ByteArrayInputStream(result));

			config = new ConfigXmlParser().parse(new ByteArrayInputStream(result));
		} 
		catch (OutOfMemoryError e) { } 
		catch (IOException e) { } 
		catch (SecurityException e) { }
		return config;
	}
	
	/**
	 * Copies one byte at a time; an I/O error ends the copy without notice.
	 */
	private static void writeToFile(String fileName, InputStream src) {
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			int ch = 0;
			while ((ch = src.read()) != -1)
				out.write(ch);
			
			out.close();
		} catch (IOException e) {
		}
	}

	/**
	 * The method is the first query parameter, so callers append further ones with &.
	 */
	private static String buildServiceUrl(String method) {
		return String.format(Locale.ENGLISH, "%s?method=%s", getMapServiceUrl(), method);
	}

	/**
	 * Returns null when the file is missing or older than cacheMaxAgeMillis; with a limit of zero
	 * or less any existing file is parsed.
	 */
	private static MapEngineConfig loadCachedConfig(String cacheDir) {
		final File f = new File(cacheDir, configFileName);
		try {
			Calendar c = Calendar.getInstance();
			// If there is no max age requirement OR the timestamps are still young enough - load from cache
			if (cacheMaxAgeMillis > 0 ? f.lastModified() >= c.getTimeInMillis() - 
					cacheMaxAgeMillis : true) 
				return new ConfigXmlParser().parse(new BufferedInputStream(new FileInputStream(f), 2048));
		} catch (FileNotFoundException e2) {}
		return null;
	}
	
	/**
	 * A read error ends the copy and returns null, so a partial body is never used.
	 */
	private static byte[] readAllBytes(final InputStream src) {
		
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		final byte[] buf = new byte[1024];
		
		int len;
		
		try {
			while ((len = src.read(buf)) > -1)
				out.write(buf, 0, len);
			
			out.flush();
		} catch (IOException e) {
			return null;
		}

		return out.toByteArray();
	}
	
	public MapServiceSettings getSettings() {
		return settings;
	}

	public List<ConfigGroup> getGroups() {
		return groups;
	}

	/**
	 * Null nodes are ignored; the index must lie between 0 and the current size.
	 */
	public void insertGroup(int index, ConfigGroup node) {
		if (node != null)
			this.groups.add(index, node);
	}

	public void addGroup(ConfigGroup node) {
		if (node != null)
			this.groups.add(node);
	}

	/**
	 * Prepends settings.iconBaseUrl when set, so icon a.png with base b/ gives b/a.png; without a
	 * base the bare name is returned.
	 */
	public String getIconUrl(ConfigGroup group) {
		String imgName = group.getIconImg();
		if (imgName == null) 
			return null;

		String url = imgName;
		if (settings.iconBaseUrl != null) {
			url = settings.iconBaseUrl + imgName;
		}

		return url;
	}


	/**
	 * Same as getIconUrl, but uses the hi-res name that ConfigGroup derives from the normal icon
	 * name.
	 */
	public String getIconHiresUrl(ConfigGroup group) {
		String imgName = group.getIconHiresImg();
		if (imgName == null)
			return null;

		String url = imgName;
		if (settings.iconBaseUrl != null) {
			url = settings.iconBaseUrl + imgName;
		}

		return url;
	}

	/**
	 * Searches each top-level group in order and returns the group owning a layer with this id, or
	 * null.
	 */
	public ConfigGroup findGroup(String id) {
		ConfigGroup group = null;
		for (ConfigGroup g : groups) {
			group = findGroupById(g, id);
			if (group != null) {
				return group;
			}
		}
		return null;
	}

	public ConfigGroup findGroupOfType1(String groupName) {
		return findGroupOfType(groupName, 1);
	}

	public ConfigGroup findGroupOfType3(String groupName) {
		return findGroupOfType(groupName, 3);
	}

	public ConfigGroup getGroup(int index) throws ArrayIndexOutOfBoundsException {
		return this.groups.get(index);
	}

	public int groupCount() {
		return this.groups.size();
	}

	/**
	 * Returns the first group matching both name and type across the top-level trees, or null.
	 */
	public ConfigGroup findGroupOfType(String groupName, int type) {
		ConfigGroup group = null;
		for (ConfigGroup g : groups) {
			group = findGroupByName(g, groupName, type);
			if (group != null) {
				break;
			}
		}
		return group;
	}

	public static class MapServiceSettings {

		public String backgroundBaseUrl;
		public String overlayBaseUrl;
		public String iconBaseUrl;
		public String extension;
		/**
		 * Default level range is 0 to 5.
		 */
		public int minLevel = 0;
		public int maxLevel = 5;
		public int version = 0;

		/**
		 * Adds a trailing slash when missing, so a/b becomes a/b/; null stays null.
		 */
		public String getBaseUrl() {
			String url = backgroundBaseUrl;
			return url != null && url.lastIndexOf('/') != url.length() - 1 ? url + "/" : url;
		}

		@Override
		public String toString() {
			String ls = System.getProperty("line.separator");

			String ret = getClass().getName() + " Object {" + ls
					+ " version: " + version
					+ " backgroundBaseURL: " + backgroundBaseUrl
					+ " overlayBaseURL: " + overlayBaseUrl
					+ " iconBaseURL: " + iconBaseUrl
					+ " extension: " + extension
					+ " minLevel: " + minLevel
					+ " maxLevel: " + maxLevel
					+ "}";
			return ret;
		}
	}
}
