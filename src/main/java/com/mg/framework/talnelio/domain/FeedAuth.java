/*
 * Client for a form-encoded HTTP user service. Each request method builds name/value pairs with a
 * "method" field and the locale's language, and postDataBackground posts them on a new thread,
 * then hands the parsed ApiResponse, or null, to the caller's Observer on that thread. Token,
 * username and login time are shared session state: dologin routes its answer through
 * LoginParentObserver, which extracts the token and stamps the time, and most later calls send
 * that token. Calls that fail a precondition answer null at once on the caller's thread, and a
 * synchronized counter tracks requests in flight.
 */
package com.mg.framework.talnelio.domain;

import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.ApiResponse;
import com.mg.framework.talnelio.parser.ServiceResponseParser;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FeedAuth extends Observable
{
	/**
	 * Sent as appIdent with push registrations; appIdent picks the debug value only when config is
	 * non-null and reports debug mode.
	 */
	final static String APPIDENT = "com.example.alerts";
	final static String APPIDENT_DEBUG = "com.example.alerts.debug";
	final static String TAG = "FeedAuth";

	private ServerConfiguration config;
	
	/**
	 * Null before any login, filled from the login response and emptied by resetLogin; most
	 * requests send it.
	 */
	private String token;
	/**
	 * Number of background requests currently running, changed only through the synchronized
	 * addOperation and decOperation.
	 */
	private int operation;
	/**
	 * When the last login response was handled; null until then and kept by resetLogin. It is set
	 * together with token, so a non-empty token implies a stamp.
	 */
	private Calendar seconds;
	/**
	 * Set by dologin before the server answers, and cleared again if that login fails.
	 */
	private String username;

	public FeedAuth(ServerConfiguration config)
	{
		this.config = config;
		operation = 0;
	}

	/**
	 * Rejects DOCTYPE declarations when the parser supports that feature, and otherwise parses
	 * without the setting. Returns null after logging if the text is not well-formed or no builder
	 * can be made.
	 */
	public static Document getDocument(String str)
	{
		// GET XML document from STRING!
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e)
		{
			// parser without this feature
		}
		StringReader source = new StringReader(str);
		InputSource xml = new InputSource(source);

		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(xml);
		}
		catch (ParserConfigurationException e)
		{
			LogUtil.logError(TAG, e.getClass().getSimpleName() + " " + e.getMessage());
		}
		catch (SAXException e)
		{
			LogUtil.logError(TAG, e.getClass().getSimpleName() + " " + e.getMessage());
		}
		catch (IOException e)
		{
			LogUtil.logError(TAG, e.getClass().getSimpleName() + " " + e.getMessage());
		}

		return doc;
	}

	// Helper
	public static Document getDocumentFromStream(InputStream is)
	{
		// GET XML document from stream
		Document doc = null;
		// Same DOCTYPE rule and null-on-failure result as getDocument, but parsing straight from
		// the stream.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e)
		{
			// parser without this feature
		}

		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);
		}
		catch (ParserConfigurationException e)
		{
			LogUtil.logError(TAG, e.getClass().getSimpleName() + " " + e.getMessage());
		}
		catch (SAXException e)
		{
			LogUtil.logError(TAG, e.getClass().getSimpleName() + " " + e.getMessage());
		}
		catch (IOException e)
		{
			LogUtil.logError(TAG, e.getClass().getSimpleName() + " " + e.getMessage());
		}

		return doc;
	}

	// Helper
	public static StringBuilder inputStreamToString(InputStream is)
	{
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream

		BufferedReader rd;
		try
		{
			// Always decodes as UTF-8; on a read error the text gathered so far is returned.
			rd = new BufferedReader(new InputStreamReader(is, "UTF-8"), 4096);
			// Read response until the end
			while ((line = rd.readLine()) != null)
			{
				// Line breaks are dropped, so "a\nb" comes back as "ab".
				total.append(line);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			LogUtil.logError(TAG, "UnsupportedEncodingException " + e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Return full string
		return total;
	}

	/**
	 * Runs synchronously with 5-second connect and read timeouts, and returns a ApiResponse or
	 * null on any failure.
	 */
	private static Object postData(String url, List<NameValuePair> nameValuePairs)
	{
		// Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httppost.setParams(httpParameters);

		// Only the URL and the parameter names are logged, never the values.
		LogUtil.logVerbose(TAG, url);

		for (int i = 0; i < nameValuePairs.size(); i++)
		{
			LogUtil.logVerbose(TAG, nameValuePairs.get(i).getName());
		}
		Object returnobject = null;

		try
		{
			// Add your data
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			if (response != null)
			{
				InputStream is = response.getEntity().getContent();
				ServiceResponseParser parser = new ServiceResponseParser();
				returnobject = parser.parse(is);
				// The parser's result is returned only when it is an ApiResponse; any other type,
				// a null response and every caught error end in null.
				if ((returnobject != null) && (returnobject instanceof ApiResponse))
					return returnobject;
			}
		}
		catch (ClientProtocolException e)
		{
			LogUtil.logError(TAG, "ClientProtocolException " + e.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			LogUtil.logError(TAG, "UnsupportedEncodingException " + e.getMessage());
		}
		catch (IOException e)
		{
			LogUtil.logError(TAG, "IOException " + e.getMessage());
		}
		catch (OutOfMemoryError e)
		{
			LogUtil.logError(TAG, "OutOfMemoryError " + e.getMessage());
		}
		return null;
	}

	/**
	 * Starts one new thread per request. The counter rises before the post and falls before done
	 * is notified, so inOperation no longer counts this request by the time the observer runs, on
	 * the worker thread, with this FeedAuth as the observable.
	 */
	private void postDataBackground(final Observer done, final String uri, final List<NameValuePair> nameValuePairs)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				long l1 = System.currentTimeMillis();
				addOperation();
				Object ret = postData(uri, nameValuePairs);
				long l2 = System.currentTimeMillis();
				LogUtil.logVerbose(TAG, "downloadProcessing " + (l2 - l1) + "ms");
				decOperation();

				if (done != null)
				{
					done.update(FeedAuth.this, ret);
				}
			}
		};
		new Thread(runnable).start();
	}

	synchronized void addOperation()
	{
		operation++;
	}

	/**
	 * App identification sent with the push registration
	 *
	 */

	public final String appIdent()
	{
		if ((config != null) && config.isDebug())
			return APPIDENT_DEBUG;
		
		return APPIDENT;
	}

	/**
	 * Requires a non-empty token; without one, done receives null right away on the caller's
	 * thread and nothing is sent.
	 */
	public void changePassword(Observer done, String oldPassword, String newPassword)
	{
		if ((token != null) && (token.length() > 0))
		{
			List<NameValuePair> nameValuePairs;

			// Add your data
			nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("method", "changePassword"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("oldPassword", oldPassword));
			nameValuePairs.add(new BasicNameValuePair("newPassword", newPassword));
			nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
			postDataBackground(done, config.getUserService(), nameValuePairs);
		}
		else if (done != null)
			done.update(this, null);
	}

	synchronized void decOperation()
	{
		operation--;
	}

	/**
	 * Sends without a token check, passing the token as it stands; loc must be non-null because
	 * its id and name are read here.
	 */
	public void deleteAlertLocation(Observer done, Location loc)
	{
		List<NameValuePair> nameValuePairs;

		// Add your data
		nameValuePairs = new ArrayList<NameValuePair>(6);

		nameValuePairs.add(new BasicNameValuePair("method", "deleteAlertLocation"));

		nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("lid", "" + loc.getId()));
		nameValuePairs.add(new BasicNameValuePair("name", loc.getName()));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		postDataBackground(done, config.getUserService(), nameValuePairs);
	}

	/**
	 * Needs both a non-empty session token and a non-empty device token; if either is missing,
	 * done receives null and no request is made.
	 */
	public void deleteNotificationPushToken(Observer done, String deviceToken)
	{
		if ((token != null) && (token.length() > 0))
		{
			List<NameValuePair> nameValuePairs;

			// Add your data
			nameValuePairs = new ArrayList<NameValuePair>(6);

			nameValuePairs.add(new BasicNameValuePair("method", "deleteNotificationPushToken"));

			if ((deviceToken != null) && (deviceToken.length() > 0))
			{
				nameValuePairs.add(new BasicNameValuePair("deviceToken", deviceToken));
				nameValuePairs.add(new BasicNameValuePair("token", token));
				nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
				postDataBackground(done, config.getUserService(), nameValuePairs);
			}
			else
			{
				LogUtil.logError(TAG, "Missing deviceToken for deleteNotificationPushToken!");
				if (done != null)
					done.update(this, null);
			}
		}
		else if (done != null)
			done.update(this, null);
	}

	/**
	 * The username is stored before the server answers. LoginParentObserver then sets the token
	 * and login time on success, or clears both name and token on failure, before passing the
	 * result on to done.
	 */
	public void dologin(Observer done, String username, String password)
	{
		List<NameValuePair> nameValuePairs;

		// Add your data
		nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("method", "login"));
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		this.username = username;

		LoginParentObserver observer = new LoginParentObserver(done);
		postDataBackground(observer, config.getUserService(), nameValuePairs);
	}

	/**
	 * Works without a session: the token pair is skipped only while token is null, so after
	 * resetLogin an empty token value is still sent.
	 */
	public void forgotPassword(Observer done, String email)
	{
		List<NameValuePair> nameValuePairs;

		// Add your data
		nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("method", "forgotPassword"));
		if (token != null)
			nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		postDataBackground(done, config.getUserService(), nameValuePairs);
	}

	/**
	 * No token means null for done and no request.
	 */
	public void getAlertLocations(Observer done)
	{
		if ((token == null) || (token.length() <= 0))
		{
			if (done != null)
				done.update(this, null);
			return;
		}

		List<NameValuePair> nameValuePairs;

		// Add your data
		nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("method", "getAlertLocations"));

		nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		postDataBackground(done, config.getUserService(), nameValuePairs);
	}

	public void getAlertsByLocation(Observer done, Location loc)
	{

		if ((token == null) || (token.length() <= 0))
		{
			if (done != null)
				done.update(this, null);

			return;
		}

		List<NameValuePair> nameValuePairs;

		// Add your data
		nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("method", "getAlertsByLocation"));

		nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("lid", "" + loc.getId()));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		// Posts to the weather service endpoint for this method, not to the user service.
		postDataBackground(done, config.getWeatherService("getAlertsByLocation"), nameValuePairs);
	}

	public void getLocationInformation(Observer done, int locationId)
	{
		List<NameValuePair> nameValuePairs;

		// Add your data
		nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("method", "getLocationInformation"));

		nameValuePairs.add(new BasicNameValuePair("lid", "" + locationId));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		// Needs no session: no token is sent, and the request goes to the geo service endpoint.
		postDataBackground(done, config.getGeoService("getLocationInformation"), nameValuePairs);
	}

	/**
	 * Null until the first login response has been handled.
	 */
	public Calendar getLoginTime()
	{
		return seconds;
	}

	public void getNotification(Observer done)
	{
		List<NameValuePair> nameValuePairs;

		if ((token == null) || (token.length() <= 0))
		{
			if (done != null)
				done.update(this, null);
			return;
		}

		// Add your data
		nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("method", "getNotification"));

		nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		postDataBackground(done, config.getUserService(), nameValuePairs);

	}

	public CharSequence getToken()
	{
		return token;
	}

	public String getUsername()
	{
		return username;
	}

	/**
	 * Looks up item in two passes. First it checks descendant elements of the root named item and
	 * returns the text of the first one whose first child has a value. Then it checks the root's
	 * direct children. Elements have a null value under DOM, so this pass in effect returns the
	 * first non-empty text node under the root, whitespace included. For "<token>abc</token>" the
	 * root is token itself, the first pass finds nothing below it, and the second returns "abc";
	 * for "<r><token>abc</token></r>" the first pass returns "abc".
	 */
	String getValue(Document dom, String item)
	{
		// A null document, as getDocument returns for bad XML, yields null.
		if (dom != null && dom.getDocumentElement() != null)
		{
			NodeList nodes = dom.getDocumentElement().getElementsByTagName(item);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element value = (Element) nodes.item(i);
				// An element with no child is skipped, because getFirstChild() returns null.
				if (value.getFirstChild() != null && value.getFirstChild().getNodeValue() != null)
					return value.getFirstChild().getNodeValue();
			}

			nodes = dom.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				String name = nodes.item(i).getNodeName();
				String value = nodes.item(i).getNodeValue();
				if (name.equals(item) || name.equals("#text"))
					if (value != null && value.length() > 0) return value;
			}
		}
		return null;
	}

	/**
	 * Logs the current count on every call.
	 */
	public synchronized boolean inOperation()
	{
		LogUtil.logVerbose(TAG, "inOperation " + operation);
		return operation > 0;
	}

	public synchronized int inOperationCount()
	{
		return operation;
	}

	// True, if logged in and the token has not yet expired
	public boolean isLoggedIn()
	{
		boolean back = false;
		if ((token != null) && (username != null) && (token.length() != 0) && (username.length() != 0))
		{
			// Age in whole seconds since the login stamp, which is non-null here because a token
			// is only filled in together with it. Up to 3540 seconds (59 minutes) counts as logged
			// in, so an age of 3541 returns false and logs, without clearing the session.
			long seconds = (Calendar.getInstance().getTimeInMillis() - getLoginTime().getTimeInMillis()) / 1000;
			
			if (seconds > 3540)
				LogUtil.logError(TAG, "Token out of time - " + (Calendar.getInstance().getTimeInMillis() - getLoginTime().getTimeInMillis()) / 1000 + "sec");
			else
				back = true;
		}

		return back;
	}

	/**
	 * resetLogin runs just after the request is started, on the caller's thread, so the session is
	 * already empty before the server answers; the token was copied into the pair list first. With
	 * no token, done receives null and the session is still reset.
	 */
	public void logout(Observer done)
	{
		if ((token == null) || (token.length() <= 0))
		{
			if (done != null)
				done.update(this, null);
		}
		else
		{
			List<NameValuePair> nameValuePairs;

			// Add your data
			nameValuePairs = new ArrayList<NameValuePair>(6);

			nameValuePairs.add(new BasicNameValuePair("method", "logout"));

			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

			postDataBackground(done, config.getUserService(), nameValuePairs);
		}

		resetLogin();
	}

	/**
	 * Only username and promocode are checked, and promocode must be non-null because its length
	 * is read; password and email are sent as given.
	 */
	public void register(Observer done, String username, String password, String email, String promocode)
	{
		if ((username == null) || (username.length() <= 0) || (promocode.length() <= 0))
		{
			if (done != null)
				done.update(this, null);
		}
		else
		{
			List<NameValuePair> nameValuePairs;

			// Add your data
			nameValuePairs = new ArrayList<NameValuePair>(6);

			nameValuePairs.add(new BasicNameValuePair("method", "register"));

			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("promotionCode", promocode));
			nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
			postDataBackground(done, config.getUserService(), nameValuePairs);
		}
	}

	/**
	 * Empties the fields rather than nulling them and keeps the login time, so isLoggedIn turns
	 * false while getLoginTime still returns the old stamp.
	 */
	public void resetLogin()
	{
		username = "";
		token = "";
	}

	/**
	 * Sends without a token check, like deleteAlertLocation; loc must be non-null.
	 */
	public void setAlertLocation(Observer done, Location loc)
	{

		List<NameValuePair> nameValuePairs;

		// Add your data
		nameValuePairs = new ArrayList<NameValuePair>(6);

		nameValuePairs.add(new BasicNameValuePair("method", "setAlertLocation"));

		nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("lid", "" + loc.getId()));
		nameValuePairs.add(new BasicNameValuePair("name", loc.getName()));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		postDataBackground(done, config.getUserService(), nameValuePairs);
	}

	/**
	 * Type 1 selects email, 0 push and 2 none. Any other type, or push without a device token,
	 * answers null with no request. The token and language pairs come after the type-specific
	 * ones, and the token is not checked.
	 */
	public void setNotification(Observer done, int notificationtype, String deviceToken)
	{
		List<NameValuePair> nameValuePairs;

		// Add your data
		nameValuePairs = new ArrayList<NameValuePair>(6);

		if (notificationtype == 1)
		{
			nameValuePairs.add(new BasicNameValuePair("method", "setNotificationEmail"));
		}
		else if (notificationtype == 0)
		{
			nameValuePairs.add(new BasicNameValuePair("method", "setNotificationPush"));
			nameValuePairs.add(new BasicNameValuePair("type", "C2DM"));
			nameValuePairs.add(new BasicNameValuePair("appIdent", appIdent()));

			if ((deviceToken != null) && (deviceToken.length() > 0))
				nameValuePairs.add(new BasicNameValuePair("deviceToken", deviceToken));
			else
			{
				LogUtil.logError(TAG, "Missing deviceToken for setNotificationPush!");
				if (done != null)
					done.update(this, null);
				return;
			}
		}
		else if (notificationtype == 2)
		{
			nameValuePairs.add(new BasicNameValuePair("method", "setNotificationNone"));
		}
		else
		{
			LogUtil.logError(TAG, "Unknown notification");
			if (done != null)
				done.update(this, null);
			return;
		}

		nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		postDataBackground(done, config.getUserService(), nameValuePairs);
	}

	/**
	 * Unlike the push branch of setNotification, this sends the device token as given, without
	 * checking it.
	 */
	public void setNotificationPush(Observer done, String deviceToken)
	{
		if ((token != null) && (token.length() > 0))
		{
			List<NameValuePair> nameValuePairs;

			// Add your data
			nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("method", "setNotificationPush"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("type", "C2DM"));
			nameValuePairs.add(new BasicNameValuePair("deviceToken", deviceToken));
			nameValuePairs.add(new BasicNameValuePair("appIdent", appIdent()));
			nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
			postDataBackground(done, config.getUserService(), nameValuePairs);
		}
		else if (done != null)
			done.update(this, null);
	}
	/**
	 * Sits between dologin's request and the caller's observer, so the session fields are updated
	 * before the caller hears the result.
	 */
	class LoginParentObserver implements Observer
	{
		Observer parent;

		public LoginParentObserver(Observer parent)
		{
			this.parent = parent;
		}

		@Override
		public void update(Observable observable, Object data)
		{
			if ((data != null) && (data instanceof ApiResponse))
			{
				ApiResponse ret = (ApiResponse) data;
				LogUtil.logVerbose(TAG, "Login " + ret.getMessage());
				String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
				// The payload gets an XML declaration before parsing. If it is not well-formed,
				// getDocument gives null and token becomes null, yet the login time is still
				// stamped.
				Document dom = getDocument(xml + ret.getPayload());

				token = getValue(dom, "token");
				LogUtil.logVerbose(TAG, "token " + (token != null ? "received" : "missing"));
				seconds = Calendar.getInstance();
			}
			else
				resetLogin();

			// The caller receives the original data object, not the extracted token.
			if (parent != null)
				parent.update(observable, data);
		}
	}
}
