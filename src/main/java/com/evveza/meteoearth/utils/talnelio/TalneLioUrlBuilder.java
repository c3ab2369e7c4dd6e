/*
 * Builds the HTTP and HTTPS request URLs that the weather framework reaches through the URLBuilder
 * interface. These cover forecast, widget, image, search, location, alert and account pages. Most
 * feed methods start from a host made of PLATFORM and BASEURL, then append a location selector
 * from locationString. They then add the query pieces from UID, Version and languageSpecific. UID
 * and Version compute their text once per instance and cache it in fields, so later URLs reuse the
 * same device id and version. Account pages add an MD5 hash of mySecret followed by the account
 * name that getAccountName finds through reflection.
 */
package com.evveza.meteoearth.utils.talnelio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mg.framework.talnelio.domain.ServerConfiguration;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.plattform.Log;
import com.mg.framework.talnelio.plattform.URLBuilder;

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
 * This Builder is responsible for building the server URLs for the weather framework
 *
 */
public class TalneLioUrlBuilder implements
		URLBuilder {

	static final String TAG = "TalneLioUrlBuilder";
	static final boolean USE_DEBUG_SERVICE = false;

	private static final String PROTOCOL = "http://";
	private static final String REMIUM = "remium";
	private static final String PROTOCOLSECURE = "https://";
	private static final String PLATFORM = "android";
	private static final String WEATHER_FEED = "WeatherFeed.php";
	public static final String BASEURL = "forecast.example";
	
	private Context context;
	private String uid;
	private String versionStr;
	private static final int SEARCHLIMIT = 20;
	
	private static final String ALERT_SERVICE_SERVER = "alerts.forecast.example";
	private static final String ALERT_SERVICE_PATH = "/service/AlertFeed.php?";
	
	static final String USERSERVICE = "secure.forecast.example"; 
	static final String BASEPAGE = "/fileadmin/talnelio/login.php?";
	
	/**
	 * Prefix fed to createHashWithUID for every account page, so the hash is md5(mySecret +
	 * accountName).
	 */
	private String mySecret = "YOUR_HASH_SECRET";
	
	private String createHashWithUID(String uid, String secret) {
		return md5(secret + uid);
	}
	
	public TalneLioUrlBuilder(Context context) {
		this.context = context;
	}

	static String languageSpecific() {
		return "&lang=" + Locale.getDefault().getLanguage();
	}

	private static String dataFeed() {
		return  WEATHER_FEED;
	}
	
	// build the http:// path 
	private static String fileadminPage(String page) {
		// Plain page URL with a section name and the device language, e.g. section wpprivacy on a
		// German device ends in "loadSection=wpprivacy&langCode=de".
		return "http://www.forecast.example/fileadmin/talnelio/pages.php?loadSection="+ page + "&langCode=" + Locale.getDefault().getLanguage();
	}

	/**
	 * 
	 * @return true if the datafeed uses the new querystring format
	 */
	public static boolean isNewFeed() {
		// Compares the name dataFeed returns with WEATHER_FEED; because dataFeed returns that
		// constant, widgetFeed takes its WeatherFeed.php branch.
		return  WEATHER_FEED.equals(dataFeed());
	}
	
	static boolean isJson() {
		// JSON output is requested only on API level 11 and above; phoneFeed and widgetFeed add
		// "&json=1" only when this holds.
		return Build.VERSION.SDK_INT >= 11;
	}
	
	String locationString(Location loc) {
		// POIs and locations with a real id (not -1 or 0) are addressed by id, e.g. id 42 gives
		// "lid=42". Any other location falls back to country and city, e.g. country 5 and city 17
		// give "cid=5x17". Locale.ENGLISH keeps the digits ASCII whatever the device locale.
		if (loc.isPoi()) {
			return String.format(Locale.ENGLISH,"lid=%d", loc.getId());
		} else if (loc.getId() != -1 && loc.getId() != 0) {
			return String.format(Locale.ENGLISH, "lid=%d" ,loc.getId());
		} else {
			return String.format(Locale.ENGLISH,"cid=%dx%d" , loc.getCountry(), loc.getCity());
		}
	}


	public static String newsFaqPage(boolean news) {
		if (news) {
			return fileadminPage("wpandroid_info");
		} else {
			return fileadminPage("wpandroid_faq");
		}		
	}
	public static String promotionPage() {
		return fileadminPage("wpapromo");
	}
		
	String plattformSpecific() {
		return "";
	}
	
	String UID() {
		// Resolves the device id once and caches it in uid. The hardware serial is tried first,
		// and a random "Emulator" id is used when none is found. nextInt may be negative, giving
		// e.g. "Emulator-123". With no context and no cached id, the fixed zero id is returned
		// instead.
		if (uid == null || uid.equals("")) {
			if (context!=null) {
				uid = getAndroidSerial();
				if (uid == null || uid.equals("")) {
					// generate a random id in emulator-mode
					uid = "Emulator" + new Random().nextInt();
				}
			}
		}
		if (uid != null && !uid.equals(""))
			return String.format("&udid=%s", uid);
		
		return "&udid=000000000000000";
	}

	String Version() {
		// Caches "&version=<versionName>" in versionStr after the first successful package lookup.
		// A NullPointerException, e.g. from a null context, falls back to "&version=3.0".
		if (versionStr == null || versionStr.equals("")) {
			String appVersion = "3.0";
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				appVersion = packageInfo.versionName;
				versionStr = "&version=" + appVersion ; 
			} catch (PackageManager.NameNotFoundException e) {
			} catch ( NullPointerException e) {
				versionStr = "&version=3.0";
			}
			 
		}
	
		return versionStr ;
	}
	
	
	@Override
	public String alertService(Location loc) {
		String aleartUrl;
		if (loc == null) {
			 // Without a location the info feed is built from language and country alone, e.g.
			 // "...AlertInfoFeed.php?language=de&locale=AT".
			 aleartUrl = String.format("%s%s/service/AlertInfoFeed.php?language=%s&locale=%s",PROTOCOL, ALERT_SERVICE_SERVER ,Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
		} else {
			aleartUrl = String.format("%s%s%s",PROTOCOL, ALERT_SERVICE_SERVER, ALERT_SERVICE_PATH); 
			// ALERT_SERVICE_PATH already ends in "?", so this yields "...AlertFeed.php?&lid=42".
			// An invalid id is only logged below; the URL is still returned with it.
			aleartUrl += String.format(Locale.ENGLISH,"&lid=%d", loc.getId());
			if (loc.getId() == Location.INVALID_ID) {
				Log.e(TAG, "Not locationId for Location!!!");
			}
						
		}		
		return aleartUrl; 
	}

	public String loginPage() {
		 
		// getAccountName is called twice: once for the accountName parameter and once inside the
		// hash input.
		String buildUrl = String.format("%s%s%s", PROTOCOLSECURE, USERSERVICE, BASEPAGE);
		buildUrl +="loadSection="+ PLATFORM + "Login";
		buildUrl += "&langCode=" + Locale.getDefault().getLanguage();
		buildUrl += String.format("&accountName=%s", getAccountName(context)) ;
		buildUrl += String.format("&hash=%s", createHashWithUID(getAccountName(context), mySecret));
		
		return buildUrl;
	}
	
	public String registerPage() {
		StringBuilder buildUrl = new StringBuilder();
		
		buildUrl.append(String.format("%s%s%s", PROTOCOLSECURE, USERSERVICE, BASEPAGE));
		buildUrl.append("loadSection="+ PLATFORM + "Register");
		buildUrl.append("&langCode=" + Locale.getDefault().getLanguage());
		
		String accountName =getAccountName(context);
		// The accountName parameter is left out when no account is found, but the hash is still
		// computed from a fresh getAccountName call.
		if (accountName != null) {
			buildUrl.append(String.format("&accountName=%s",accountName )) ;
		}
	 
		buildUrl.append(String.format("&hash=%s", createHashWithUID(getAccountName(context), mySecret)));
		
		return buildUrl.toString();
	}
	
	public String passwordPage() {
		String buildUrl = String.format("%s%s%s", PROTOCOLSECURE, USERSERVICE, BASEPAGE);
		buildUrl +="loadSection="+ PLATFORM + "PasswordForgotten"; 
		buildUrl += "&langCode=" + Locale.getDefault().getLanguage();
		buildUrl += String.format("&accountName=%s",getAccountName(context)) ;
		buildUrl += String.format("&hash=%s", createHashWithUID(getAccountName(context), mySecret));
		
		return buildUrl;
	}
	@Override
	public String imageFeed(Location loc, int imagecount, int prgImgCount) {
		String buildUrl = String.format("%s%s.%s/talnelio/imageFeed.php?", PROTOCOL, PLATFORM, BASEURL);
		
		buildUrl += String.format(Locale.ENGLISH,"country=%d", loc.getCountry());
		
 
		// NumberFormat for Locale.US gives a dot separator and at most three fraction digits by
		// default, e.g. longitude 11.57823 becomes "11.578".
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		buildUrl += String.format(Locale.ENGLISH,"&lon=%s&lat=%s", nf.format(loc.getLongitude()),nf.format( loc.getLatitude()));
		buildUrl += String.format(Locale.ENGLISH,"&numImg=%d",imagecount);
		buildUrl += String.format(Locale.ENGLISH,"&numProgImg=%d",prgImgCount);
		buildUrl += "&quality=highres";
		buildUrl += UID();
		buildUrl += plattformSpecific();
		buildUrl += Version();
		buildUrl += languageSpecific();
		return buildUrl;
	}
	
	@Override
	public String imageFeedPremium(Location loc, int imagecount,
			int prgImgCount, int count) {
		// Same URL as imageFeed with the precipitation radar flag appended.
		String buildUrl = imageFeed(loc, imagecount, prgImgCount);
		
		buildUrl += "&showPrecRadar=1";
		
		return buildUrl;
	}
	


	@Override
	public String locationId(Location loc) {
		String result = String.format("%s%s.%s/talnelio/SearchFeed.php?", PROTOCOL, PLATFORM,BASEURL);
		result += String.format(Locale.ENGLISH, "cid=%dx%d", loc.getCountry(), loc.getCity());
		return result;
	}

	@Override
		public String locationInfo(Location loc) {
		StringBuilder buildUrl = new StringBuilder();
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		
		// Locations with a real id query LocationInfoFeed; those without query CityInfoFeed with a
		// cid selector from locationString.
		if (loc.getId() != -1 && loc.getId() != 0) {
			buildUrl.append(String.format("%s%s.%s/talnelio/LocationInfoFeed.php?", PROTOCOL, PLATFORM,BASEURL));
		} else {
			buildUrl.append(String.format("%s%s.%s/talnelio/CityInfoFeed.php?", PROTOCOL, PLATFORM,BASEURL));
		}
		
		
		buildUrl.append(locationString(loc));
		buildUrl.append(String.format("&lon=%s&lat=%s",nf.format(loc.getLongitude()), nf.format(loc.getLatitude())));
		buildUrl.append(languageSpecific());
		buildUrl.append(UID());
		buildUrl.append(Version());
                
		return buildUrl.toString();
	}

	@Override
	public String moreContent() {
		String buildUrl = String.format("%s%s.%s/talnelio/getFeaturedContent.php?", PROTOCOL, PLATFORM, BASEURL);
		// Language and country are joined with an underscore, e.g. "langCode=de_AT".
		buildUrl+="langCode="+Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry();
		return buildUrl;
	}

	@Override
	public String nearestLocation(float longitude, float latitude) {
		String buildUrl = String.format("%s%s.%s/talnelio/SearchFeed.php?", PROTOCOL, PLATFORM, BASEURL);
		
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		
		
		// Latitude comes before longitude in the "next" parameter, the reverse of the method's
		// argument order; e.g. longitude 13.4, latitude 52.5 give "next=52.5,13.4".
		buildUrl += String.format("next=%s,%s",nf.format(latitude),nf.format(longitude));
		buildUrl += languageSpecific();
		buildUrl += String.format(Locale.ENGLISH,"&limit=%d",SEARCHLIMIT);
		buildUrl += UID();
		buildUrl += Version();
		
		return buildUrl;
	}
	
	public String privatePolicy() {
		return fileadminPage("wpprivacy");
	}
	@Override
	public String phoneFeed(Location loc) {
		
		StringBuilder buildUrl = new StringBuilder();
		String dataFeed = dataFeed();
		buildUrl.append(String.format("http://%s.%s/talnelio/%s?", PLATFORM,BASEURL, dataFeed));
		buildUrl.append(locationString(loc));
		buildUrl.append(UID());
		if (dataFeed().equals(WEATHER_FEED) && isJson()) {
			buildUrl.append("&json=1");
		}
		buildUrl.append(Version());
		buildUrl.append(languageSpecific());
		
		// The premium flag is only appended when true, so it always reads "&premium=true".
		if (Settings.getInstance().isPremium()) {
			buildUrl.append("&premium="+ String.valueOf(Settings.getInstance().isPremium()));
		}
		
		if (Settings.getInstance().hasBackgroundColor())  {
			// Color printed as unsigned hex without a leading "#", e.g. 0xFF336699 becomes
			// "bkgrd=ff336699".
			buildUrl.append(String.format("&bkgrd=%s", Integer.toHexString(Settings.getInstance().getBackgroundColor())));
		}
		return buildUrl.toString();
	}
	
	@Override
	public String versionCheck() {
		return null;
	}

	@Override
	public String versionContent() {
		return null;
	}
	
	public static String md5(String s) {
		// A null input gives an empty string, and so does a missing MD5 algorithm, since the catch
		// leaves result empty. getBytes uses the platform default charset.
		if (s == null) {
			return "";
		}
		String result = "";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads each byte to two hex digits so the output is 32 characters, e.g. byte 0x0A
				// gives "a" and is padded to "0a".
				while (h.length() < 2){
					h = "0" + h;
				}
				hexString.append(h);
			}
			result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}

	public static String getAccountName(Context context) {
		Class<?> managerClass;
		Class<?> accountClass;
		try {
			// AccountManager and Account are reached through reflection, so this method only looks
			// them up at runtime. A missing class is logged at verbose level and null is returned.
			managerClass = Class.forName("android.accounts.AccountManager");
			accountClass= Class.forName("android.accounts.Account");
		
			Method getMethod = managerClass.getMethod("get", Context.class);
			Method accountMethod = managerClass.getMethod("getAccountsByType", String.class);
			
			Object manager = getMethod.invoke(managerClass, context);
			
			if (manager != null) {				
				// Asks for accounts of the type named by this string and reads the public name
				// field of the first entry only. The name is returned trimmed; null is returned
				// when there are no accounts or when any reflective step throws.
				Object res = accountMethod.invoke(manager, "com.google");
							
				if (res != null) {
					Object[] accounts = (Object[]) res;
					if (accounts != null && accounts.length > 0 && accounts[0] != null) {
						
						Field nameField = accountClass.getDeclaredField("name");
						if (nameField != null) {
							Object name = nameField.get(accounts[0]);
							if (name instanceof String) {
								return ((String) name).trim();
							}
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			Log.v(TAG, "android.accounts.AccountName missing");
		} catch (SecurityException e) {
			Log.e(TAG, e.getClass().getName());
		} catch (NoSuchMethodException e) {
			Log.e(TAG, e.getClass().getName());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.getClass().getName());
		} catch (IllegalAccessException e) {
			Log.e(TAG, e.getClass().getName());
		} catch (InvocationTargetException e) {
			Log.e(TAG, e.getClass().getName());
		} catch (NoSuchFieldException e) {
			Log.e(TAG, e.getClass().getName());
		}
		return null;
	}
	
	public static String getAndroidSerial() {
		String serial = null;
		// Below API level 9 no lookup is attempted and null is returned. Otherwise
		// SystemProperties.get is called reflectively for ro.serialno with a null default. Any
		// exception is swallowed and also leaves the result null.
		if (Build.VERSION.SDK_INT >= 9) {		
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				 serial = (String) get.invoke(c, "ro.serialno", null);
				
			} catch (Exception ignored) {
			}
		}
		return serial; 
	}
	
	
	@Override
	public String searchFeed(String search, int offset) {
		// Delegates with SEARCHLIMIT (20) as the page size.
		return searchFeed(search, offset, SEARCHLIMIT);
	}
	
	@Override
	public String searchFeed(String search, int offset, int count) {
		String buildUrl = String.format("%s%s.%s/talnelio/SearchFeed.php", PROTOCOL, PLATFORM, BASEURL);
		// encode the name
		String name = URLEncoder.encode(search);
		buildUrl += String.format("?search=%s", name);
		buildUrl += String.format(Locale.ENGLISH,"&limit=%d", count);
		buildUrl += String.format(Locale.ENGLISH,"&offsetCity=%d", offset);
		buildUrl += languageSpecific();
		buildUrl += UID();
		buildUrl += Version();
		return buildUrl;
	}

	@Override
	public String widgetFeed(Location loc) {
		StringBuilder buildUrl = new StringBuilder();
		if (TalneLioUrlBuilder.isNewFeed() ) {
			// The format ends in "&" so locationString can be appended directly, e.g.
			// "...WeatherFeed.php?widget=1&json=1&lid=42".
			buildUrl.append(String.format("%s%s.%s/talnelio/WeatherFeed.php?widget=1%s&",PROTOCOL, PLATFORM,BASEURL,isJson()? "&json=1" : ""));
		} else {
			buildUrl.append(String.format("%s%s.%s/talnelio/WidgetFeed.php?", PROTOCOL, PLATFORM,BASEURL));
		}
				
		buildUrl.append(locationString(loc));
		buildUrl.append(UID());
		buildUrl.append(Version());
		buildUrl.append(languageSpecific());
		return buildUrl.toString();
	}

	 
	@Override
	public ServerConfiguration  getConfig() {
		return null;
	}

	@Override
	public String serverConfig() {
		return null;
	}

}
