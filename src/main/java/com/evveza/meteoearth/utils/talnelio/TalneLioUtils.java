/*
 * Builds the request URLs for the search, weather, observation and alert feeds, and for the static
 * help, legal and login pages. Static page URLs come from buildPageUrl, which joins a section name
 * with the device language. The instance methods that implement WeatherTextProvider also append
 * shared query parameters: language, a device id and the app version, with the last two cached in
 * fields after the first lookup. Login-related URLs add the device account name and an MD5 hash of
 * a fixed key followed by that name. getAccountName either checks a stored preference against the
 * account manager or reads the first account by reflection, depending on the platform.
 */
package com.evveza.meteoearth.utils.talnelio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evveza.meteoearth.preferences.StoreTools;
import com.evveza.meteoearth.utils.AccountManagerUtils;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.framework.talnelio.util.WeatherTextProvider;
import com.mg.meteoearth.MeteoEarthApplication;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Builds the URLs used to request data and pages from the talnelio servers
 */
public class TalneLioUtils implements WeatherTextProvider {

	/**
	 * May be null. getUdidParam then skips the lookup, and getVersionParam falls back through its
	 * NullPointerException handler.
	 */
	private final Context context;
	/**
	 * Cached "&version=..." fragment, set lazily on the first successful call and reused for this
	 * instance's lifetime.
	 */
	private String versionParam;
	/**
	 * Raw device id without the "&udid=" prefix, cached after the first lookup.
	 */
	private String udidParam;

	/**
	 * Creates a new URL builder
	 *
	 * @param context context used to read the app version and the device accounts
	 */
	public TalneLioUtils(final Context context) {
		this.context = context;
	}

	private static String getFeedScriptName() {
		return "WeatherFeed.php";
	}

	private static boolean isJsonSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Returns "&udid=<id>". It tries the system serial first, then "Emulator" plus a random int.
	 * Whichever value it gets is stored in udidParam, so later calls on the same instance send the
	 * same id. With a null context nothing is stored and the fixed zero id is returned on every
	 * call.
	 */
	private String getUdidParam() {
		if (udidParam == null || udidParam.equals("")) {
			if (context != null) {
				udidParam = getSerialNumber();

				if (udidParam == null || udidParam.equals("")) {
					udidParam = "Emulator" + new Random().nextInt();
				}
			}
		}

		if (udidParam == null || udidParam.equals("")) {
			return "&udid=000000000000000";
		} else {
			return String.format("&udid=%s", udidParam);
		}
	}

	/**
	 * Reads the ro.serialno system property through the hidden SystemProperties.get(key, default),
	 * with a null default. It returns null below API 9 or on any reflection failure, so callers
	 * must handle null.
	 */
	public static String getSerialNumber() {
		String serialnum = null;
		if (Build.VERSION.SDK_INT < 9) {
			serialnum = null;
		} else {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				// get is static, so the receiver argument is ignored and passing the Class object
				// works.
				serialnum = (String) get.invoke(c, "ro.serialno", null);
			} catch (Exception ignored) {
			}
		}
		return serialnum;

	}

	/**
	 * If the package lookup throws NameNotFoundException, the field stays null. This call then
	 * returns null, and the next call retries the lookup.
	 */
	private String getVersionParam() {
		if (versionParam == null || versionParam.equals("")) {
			try {
				versionParam = "&version=" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException ignored) {
			} catch (NullPointerException ignored) {
				// no context available, fall back to a default version
				versionParam = "&version=3.0";
			}
		}
		return versionParam;
	}

	/**
	 * Uses the language code only, e.g. "en" gives "&lang=en". It is recomputed on every call, so
	 * a locale change applies at once.
	 */
	private static String getLanguageParam() {
		return "&lang=" + Locale.getDefault().getLanguage();
	}

	public static String getPrivacyUrl() {
		return buildPageUrl("wp_privacy");
	}

	public static String getTermsUrl() {
		return buildPageUrl("wp_terms");
	}

	public static String getLegalUrl() {
		return buildPageUrl("meteoearth_legal");
	}

	public static String getZendeskHelpUrl() {
		return "https://support.example/hc/categories/200738661";
	}

	public static String getHelpUrl() {
		return buildPageUrl("meteoearth_help");
	}

	public static String getHelpPageUrl() {
		return buildPageUrl("meteoearth_help");
	}

	/**
	 * Hex MD5 of key + message. For example, key "K" and message "a" hash "Ka". A null message is
	 * concatenated as the text "null".
	 */
	private String computeHash(String message, String key) {
		return md5(key + message);
	}

	public static String getWhatsNewUrl(String versionCode) {
		if (StoreTools.isAmazonBuild()) {
		}
		// Adds the caller's version after the page URL, e.g. "42" gives
		// "...loadSection=me-android_whatsnew&langCode=en&version=42".
		return buildPageUrl("me-android_whatsnew") + "&version=" + versionCode;
	}

	public static String getAccountName(final Context context) {
		String accountName;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && MeteoEarthApplication.isTargetSdk26OrAbove()) {
			// Returns the stored name only if an account with exactly that name still exists among
			// the accounts of the queried type; otherwise it falls through to null.
			accountName = MeteoEarthApplication.getDefaultPrefs().getString("com.mg.android.used.account.name", null);
			if (accountName != null) {
				AccountManager mAccountManager = AccountManager.get(context.getApplicationContext());
				final Account[] accounts = mAccountManager.getAccountsByType("com.google");
				for (final Account account : accounts) {
					if (account.name.equals(accountName)) {
						return accountName;
					}
				}
			}
		} else {
			// Below API 23, without agreement recorded by AccountManagerUtils, accounts are never
			// read.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !AccountManagerUtils.hasAgreed()) {
				return null;
			}
			// Reflection path: takes the name field of the first returned account and trims it.
			// Any reflection failure in the catch list yields null.
			try {
				final Class<?> accountManagerClass = Class.forName("android.accounts.AccountManager");
				final Class<?> accountClass = Class.forName("android.accounts.Account");
				final Method accountManagerGetMethod = accountManagerClass.getMethod("get", Context.class);
				final Method getAccountsByTypeMethod = accountManagerClass.getMethod("getAccountsByType", String.class);

				final Object accountManager = accountManagerGetMethod.invoke(accountManagerClass, context);
				if (accountManager != null) {
					Object[] results = (Object[]) getAccountsByTypeMethod.invoke(accountManager, "com.google");
					if (results != null && results.length > 0 && results[0] != null) {
						final Field accountName1 = accountClass.getDeclaredField("name");
						if (accountName1 != null) {
							final Object account = accountName1.get(results[0]);
							if (account instanceof String) {
								return ((String) account).trim();
							}
						}
					}
				}
			} catch (final ClassNotFoundException | SecurityException |
					IllegalArgumentException | NoSuchMethodException |
					IllegalAccessException | InvocationTargetException |
					NoSuchFieldException ignored) {
			}
		}
		return null;
	}

	public static String getInfoUrl(boolean consumer) {
		if (consumer) {
			// consumer selects the info page, with a different section on the store build flagged
			// by StoreTools; otherwise the FAQ page is used.
			return buildPageUrl(StoreTools.isAmazonBuild() ? "me-android_amazon_info" : "me-android_info");
		}
		return buildPageUrl("meteoearth_faq");
	}

	private static String buildPageUrl(String pageSection) {
		// The section is appended unencoded, e.g. "wp_terms" in English gives
		// "...pages.php?loadSection=wp_terms&langCode=en".
		return "http://pages.example/fileadmin/talnelio/pages.php?loadSection=" + pageSection + "&langCode=" + Locale.getDefault()
				.getLanguage();
	}

	public static String md5(String s) {
		// A null input gives "", and so does a missing MD5 algorithm.
		if (s == null) {
			return "";
		}
		String ret = "";
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255, which gives
				// "ff". The loop pads to two digits, e.g. 10 gives "a" and then "0a", so the
				// result is always 32 hex characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			ret = hexString.toString();

		} catch (final NoSuchAlgorithmException ignored) {
		}
		return ret;
	}

	@Override
	public boolean isAvailable() {
		// Always reports false.
		return false;
	}

	public String getRegisterUrl() {
		final StringBuilder builder = new StringBuilder();

		builder.append(String.format("%s%s%s", "https://", "secure.account.example", "/fileadmin/talnelio/login.php?"));
		builder.append("loadSection=androidRegister");
		builder.append("&langCode=" + Locale.getDefault().getLanguage());
		// accountName is added only when a name is found, but the hash below comes from a separate
		// lookup and is computed either way.
		String account = getAccountName(context);
		if (account != null) {
			builder.append(String.format("&accountName=%s", account));
		}
		builder.append(String.format("&hash=%s", computeHash(getAccountName(context), "HASH_SALT_PLACEHOLDER")));

		return builder.toString();
	}

	public String getPasswordForgottenUrl() {
		final StringBuilder builder = new StringBuilder();
		builder.append(String.format("%s%s%s", "https://", "secure.account.example", "/fileadmin/talnelio/login.php?"));
		builder.append("loadSection=androidPasswordForgotten");
		builder.append("&langCode=" + Locale.getDefault().getLanguage());
		// Appended unconditionally, so a null name is written as the text "null".
		builder.append(String.format("&accountName=%s", getAccountName(context)));
		builder.append(String.format("&hash=%s", computeHash(getAccountName(context), "HASH_SALT_PLACEHOLDER")));
		return builder.toString();
	}

	public String getLoginUrl() {
		final StringBuilder builder = new StringBuilder();
		builder.append(String.format("%s%s%s", "https://", "secure.account.example", "/fileadmin/talnelio/login.php?"));
		builder.append("loadSection=androidLogin");
		builder.append("&langCode=" + Locale.getDefault().getLanguage());
		builder.append(String.format("&accountName=%s", getAccountName(context)));
		builder.append(String.format("&hash=%s", computeHash(getAccountName(context), "HASH_SALT_PLACEHOLDER")));
		return builder.toString();
	}

	@Override
	public String formatString(String searchString, int currentAmount, int amount) {
		final StringBuilder builder = new StringBuilder();

		builder.append(String.format("%s%s.%s/talnelio/SearchFeed.php", "http://", "android", "feeds.example"));
		builder.append(String.format("?search=%s", URLEncoder.encode(searchString)));
		builder.append(String.format(Locale.ENGLISH, "&limit=%d", amount));
		builder.append(String.format(Locale.ENGLISH, "&offsetCity=%d", currentAmount));

		builder.append(getLanguageParam());
		builder.append(getUdidParam());
		builder.append(getVersionParam());

		return builder.toString();
	}

	@Override
	public String formatUnit(String searchString, int currentAmount) {
		// Fixed page size of 20 results.
		return formatString(searchString, currentAmount, 20);
	}

	@Override
	public String getDescription(Location location) {
		final StringBuilder builder = new StringBuilder();
		// The script name is constant, so the JSON flag below depends only on the API level (11
		// and up).
		String script = TalneLioUtils.getFeedScriptName();

		builder.append(String.format("http://%s.%s/talnelio/%s?", "android", "feeds.example", script));
		builder.append(getLocationParam(location));
		builder.append(getUdidParam());

		if (script.equals("WeatherFeed.php") && TalneLioUtils.isJsonSupported()) {
			builder.append("&json=1");
		}

		builder.append(getVersionParam());
		builder.append(getLanguageParam());
		// Only appended when premium, so the only value ever sent is "&premium=true".
		if (Settings.getInstance().isPremium()) {
			builder.append("&premium=" + String.valueOf(Settings.getInstance().isPremium()));
		}

		if (Settings.getInstance().hasBackgroundColor()) {
			// toHexString writes the color int as unsigned hex without "#", e.g. 0xFF336699 gives
			// "ff336699".
			builder.append(String.format("&bkgrd=%s", Integer.toHexString(Settings.getInstance().getBackgroundColor())));
		}

		return builder.toString();
	}

	@Override
	public String getLabel(Location location) {
		final StringBuilder builder = new StringBuilder();

		builder.append(String.format("%s%s.%s/talnelio/SearchFeed.php?", "http://", "android", "feeds.example"));
		// Country and city ids joined by "x", e.g. country 49 and city 1234 give "cid=49x1234".
		builder.append(String.format(Locale.ENGLISH, "cid=%dx%d", location.getCountry(), location.getCityId()));

		return builder.toString();
	}

	/**
	 * Uses the location id for cityless locations or any id other than -1 and 0. Otherwise it
	 * falls back to country and city, e.g. id 0, country 1, city 5 gives "cid=1x5".
	 */
	String getLocationParam(Location location) {
		if (location.isCityless()) {
			return String.format(Locale.ENGLISH, "lid=%d", location.getId());
		} else if (location.getId() != -1 && location.getId() != 0) {
			return String.format(Locale.ENGLISH, "lid=%d", location.getId());
		} else {
			return String.format(Locale.ENGLISH, "cid=%dx%d", location.getCountry(), location.getCityId());
		}
	}

	public String getObservationUrl(Location location) {
		final StringBuilder builder = new StringBuilder();

		// The query starts as "?&json=1&" on JSON-capable devices or "?&" otherwise, and the
		// location parameter follows.
		builder.append(String.format("%s%s/talnelio/ObsFeed.php?%s&", "http://", "observations.example", isJsonSupported() ? "&json=1" : ""));

		try {
			builder.append(getLocationParam(location));
		} catch (final IllegalArgumentException ignored) {
			// An IllegalArgumentException while building the location parameter yields an empty
			// URL instead of a partial one.
			return "";
		}

		builder.append(getUdidParam());
		builder.append(getVersionParam());
		builder.append(getLanguageParam());
		return builder.toString();
	}

	@Override
	public String getName(Location location) {
		// A null location selects the general alert-info feed, keyed by language and country.
		// Otherwise the per-location alert feed is keyed by lid.
		if (location == null) {
			return String.format("http://alerts.example/service/AlertInfoFeed.php?language=%s&locale=%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
		} else {
			final StringBuilder builder = new StringBuilder();

			builder.append(String.format("%s%s%s", "http://", "alerts.example", "/service/AlertFeed.php?"));
			builder.append(String.format(Locale.ENGLISH, "&lid=%d", location.getId()));

			// An id of 0 is only logged; the URL with lid=0 is still returned.
			if (location.getId() == 0) {
				LogUtil.logError("TalneLioUrlBuilder", "Not locationId for Location!!!");
			}

			return builder.toString();
		}
	}

	@Override
	public String formatRange(float latitude, float longitude) {
		final StringBuilder builder = new StringBuilder();
		builder.append(String.format("%s%s.%s/talnelio/SearchFeed.php?", "http://", "android", "feeds.example"));

		NumberFormat numberFormat = null;
		// US formatting keeps '.' as the decimal separator regardless of device locale. Values
		// keep at most three fraction digits, e.g. 52.52f gives "52.52".
		numberFormat = NumberFormat.getInstance(Locale.US);

		builder.append(String.format("next=%s,%s", numberFormat.format(latitude), numberFormat.format(longitude)));

		builder.append(getLanguageParam());

		builder.append(String.format(Locale.ENGLISH, "&limit=%d", 20));

		builder.append(getUdidParam());
		builder.append(getVersionParam());

		return builder.toString();
	}
}
