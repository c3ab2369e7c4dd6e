/*
 * Sends account, receipt, authorisation and promotion requests as form POSTs to one remote service
 * and passes the parsed replies to an Observer supplied by the caller. Each public request method
 * checks its required arguments, builds name/value pairs and hands them to postInBackground, which
 * counts the request and runs postData on a new thread. On the failures it catches, postData
 * returns an ApiResponse with code -2 instead of throwing. Static helpers parse the XML body and
 * turn an authorisation reply into an Authorisation with an expiry. One shared instance comes from
 * getInstance, and its request counter is guarded by that instance's lock.
 */
package com.mg.framework.talnelio.feed;

import com.mg.framework.talnelio.model.ApiResponse;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.tools.HttpRequest;
import com.mg.framework.talnelio.parser.ApiResponseParser;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extends Observable, but the request methods call the Observer passed to them directly rather
 * than going through registered observers.
 */
public class UserAuth extends Observable {

	/**
	 * Immutable result of parseAuthorisation; expiry is null whenever authorised is false.
	 */
	public static class Authorisation {
		private final boolean authorised;
		private final Calendar expiry;
		private final int errorCode;

		/**
		 * Package-private, so instances are built inside this package, for example by
		 * parseAuthorisation.
		 */
		Authorisation (boolean authorised, Calendar expiry, int errorCode) {
			this.errorCode = errorCode;
			this.authorised = authorised;
			this.expiry = expiry;
		}

		/// Returns if the purchase is authorised
		public boolean isAuthorised() { return authorised; }
		/// Returns the date and time when the authorisation expires, or null
		public Calendar getExpiry() { return expiry; }
	}

	/**
	 * Volatile plus the synchronized getInstance means every thread sees the one fully built
	 * instance.
	 */
	private static volatile UserAuth instance	= null;
	private int cachedCode 						= -1;
	/**
	 * Requests started by postInBackground and not yet finished; it is read and written only while
	 * holding this instance's monitor.
	 */
	private int activeRequests 					= 0;

	private UserAuth() {

	}

	public static synchronized UserAuth getInstance() {
		if (instance == null) {
			instance = new UserAuth();
		}
		return instance;
	}

	/**
	 * Code -1 marks arguments rejected before any network call, which differs from the -2 that
	 * postData uses for a failed or unparsable request.
	 */
	private ApiResponse newErrorResponse() {
		ApiResponse errResp = new ApiResponse();
		errResp.setResponseCode(-1);
		errResp.setMethod("authorisation");
		return errResp;
	}

	/**
	 * Runs on whatever thread calls it and blocks for the whole HTTP round trip; it always returns
	 * a non-null ApiResponse carrying tag as its user data.
	 */
	private static Object postData(String baseUrl, List<NameValuePair> params, Object tag) {
		ApiResponse resp = null;
		int httpErrorCode = -1;
		try {
			HttpRequest request = new HttpRequest(baseUrl, params, HttpRequest.HttpMethod.POST);
			String response = request.getResponseString();
			httpErrorCode = request.getResponseCode();
			// The body is re-encoded as UTF-8 bytes because the parser reads from a stream, not a
			// String.
			InputStream input = new ByteArrayInputStream(response.getBytes("UTF-8"));
			// Only an ApiResponse result is used; any other parser result leaves resp null and
			// falls through to the -2 response below.
			Object obj = new ApiResponseParser().parse2(input);
			if (obj instanceof ApiResponse) {
				resp = (ApiResponse) obj;
				resp.setHttpResponseCode(httpErrorCode);
				// append the request parameters as "(name=value,...)"
				StringBuilder strButl = new StringBuilder();
				strButl.append(response);
				// For params action=a and accountname=b this appends "(action=a,accountname=b)";
				// an empty list appends nothing.
				for (int k = 0; k < params.size(); ++k) {
					if (k == 0) strButl.append("(");
					strButl.append(params.get(k).getName() + "=" + params.get(k).getValue());
					strButl.append(k+1 >= params.size() ? ")" : ",");
				}
				// The debug info holds the URL, the raw body and every parameter value as sent.
				resp.setDebugInfo(baseUrl + " " + strButl.toString());
			}
		} catch (KeyManagementException | NoSuchAlgorithmException e1) {
			LogUtil.logError("UserAuth", "ERROR_1: " + e1 + " in postDataNEW(...)");
			e1.printStackTrace();
		} catch (ClientProtocolException e2) {
			LogUtil.logError("UserAuth", "ERROR_2: " + e2 + " in postDataNEW(...)");
			httpErrorCode = -2;
		} catch (UnsupportedEncodingException e3) {
			LogUtil.logError("UserAuth", "ERROR_3: " + e3 + " in postDataNEW(...)");
		} catch (IOException e4) {
			LogUtil.logError("UserAuth", "ERROR_4: " + e4 + " in postDataNEW(...)");
		} catch (OutOfMemoryError e5) {
			LogUtil.logError("UserAuth", "ERROR_5: " + e5 + " in postDataNEW(...)");
		} catch (SecurityException e6) {
			LogUtil.logError("UserAuth", "ERROR_6: " + e6 + " in postDataNEW(...)");
		} catch (IllegalArgumentException e7) {
			LogUtil.logError("UserAuth", "ERROR_7: " + e7 + " in postDataNEW(...)");
		}
		// HTTP code here stays -1 if no code was read, becomes -2 after a ClientProtocolException,
		// or keeps the real code if the failure came after it was read.
		if (resp == null) {
			resp = new ApiResponse();
			resp.setResponseCode(-2);
			resp.setHttpResponseCode(httpErrorCode);
		}
		// Set on success and failure alike, so an observer can match any reply to the tag it
		// passed.
		resp.setUserData(tag);
		return resp;
	}

	/**
	 * Returns the first node named nodeName, searched depth first; if that node has no value of
	 * its own, it returns that node's attKey attribute instead. It returns null when doc, the node
	 * or the attribute is missing.
	 */
	public static String findValue(Document doc, String nodeName, String attKey) {
		if (doc != null) {
			Element root = doc.getDocumentElement();
			Node node = findNode(root, nodeName);
			if (node != null) {
				// A DOM Element reports a null node value, so for elements the attribute branch
				// below is the one that produces the result.
				String nodeText = node.getNodeValue();
				if (nodeText != null) {
					return nodeText;
				}
				if (node.getAttributes() != null && node.getAttributes().getNamedItem(attKey) != null) {
					nodeText = node.getAttributes().getNamedItem(attKey).getNodeValue();
					if (nodeText != null) {
						return nodeText;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns at once; the observer is notified later on the new thread, not on the caller's
	 * thread.
	 */
	private void postInBackground(final Observer observer, final String baseUrl, final List<NameValuePair> params, final Object tag) {
		// Counted before the thread starts, so isBusy is already true when this method returns.
		beginRequest();
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				System.currentTimeMillis();
				Object obj = postData(baseUrl, params, tag);
				// Decremented before the observer runs, so an observer that checks isBusy no
				// longer sees this request as active.
				endRequest();
				if (observer != null) {
					observer.update(UserAuth.this, obj);
				}
			}
		};
		Thread thr = new Thread(runner, "UserAuth");
		thr.start();
	}

	/**
	 * Like findValue, but falls back to the first child that has the same name or is a text node
	 * with a non-empty value, which gives the text content of an element such as <msg>hi</msg>.
	 */
	public static String getNodeText(Document doc, String nodeName) {
		if (doc != null) {
			Element root = doc.getDocumentElement();
			Node node = findNode(root, nodeName);
			if (node != null) {
				String text = node.getNodeValue();
				if (text != null) {
					return text;
				}
				NodeList list = node.getChildNodes();
				for (int k = 0; k < list.getLength(); ++k) {
					Node item = list.item(k);
					if (item != null) {
						String nm = item.getNodeName();
						String val = item.getNodeValue();
						short type = item.getNodeType();
						if (nm.equals(nodeName) || type == Node.TEXT_NODE) {
							if (val.length() > 0) {
								return val;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Overwrites the response code with the numeric code attribute of the first error element, if
	 * one parses.
	 */
	public static void applyErrorCode(ApiResponse response) {
		// The body gets an XML declaration here, so parseXml sees "<?xml" and does not add a
		// second one.
		Document doc = parseXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + response.getResponse());
		try {
			String errString = UserAuth.findValue(doc, "error", "code");
			// A missing attribute makes findValue return null, and Integer.parseInt then throws
			// NumberFormatException, so the response code is left unchanged.
			int code = Integer.parseInt(errString);
			response.setResponseCode(code);
		} catch (NumberFormatException nfe) {}
	}

	/**
	 * Returns the parsed Document, or null when the text cannot be parsed.
	 */
	public static Document parseXml(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		try {
			// If the factory does not support these features, the exception is ignored and parsing
			// goes ahead with the factory defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException pce) {}
		DocumentBuilder db;
		StringReader sreader = null;
		// Adds a UTF-8 declaration only when the text does not already contain one.
		if (xml.contains("<?xml")) {
			sreader = new StringReader(xml);
		} else {
			sreader = new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
		}
		InputSource isourse = new InputSource(sreader);
		try {
			db = dbf.newDocumentBuilder();
			// Only a DOMException leads to the second attempt; a SAXException or IOException
			// leaves doc null.
			doc = db.parse(isourse);
		} catch (ParserConfigurationException pce) {
		} catch (SAXException se) {
		} catch (IOException ioe) {
		} catch (DOMException de) {
			// retry with the content wrapped in a root element
			sreader = new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + xml + "</root>");
			isourse = new InputSource(sreader);
			try {
				db = dbf.newDocumentBuilder();
				doc = db.parse(isourse);
			} catch (ParserConfigurationException pce1) {
			} catch (SAXException se1) {
			} catch (IOException ioe1) {
			} catch (DOMException de1) {
			}
		}
		return doc;
	}


	/**
	 * Reads fixed character positions: year at 0 to 3, month at 5 to 6, day at 8 to 9, hour at 11
	 * to 12 and minute at 14 to 15; seconds and the trailing zone letter are not read.
	 */
	public static Calendar parseDate(String strDate) {
		// 2010-09-15T00:00:00Z
		Calendar dte = Calendar.getInstance();
		// Setting GMT first makes the fields set below count as GMT time.
		dte.setTimeZone(TimeZone.getTimeZone("GMT"));
		dte.set(Calendar.YEAR, Integer.parseInt(strDate.substring(0, 4)));
		dte.set(Calendar.DAY_OF_YEAR, 0);
		int month = Integer.parseInt(strDate.substring(5, 7));
		// Calendar months start at zero, so a month of 09 becomes 8; a month of 00 stays 0.
		if (month > 0) --month;
		dte.set(Calendar.MONTH, month);
		dte.set(Calendar.DAY_OF_MONTH, Integer.parseInt(strDate.substring(8, 10)));
		// Clearing the time fields means that if the hour or minute does not parse, the result is
		// midnight GMT on that day.
		dte.clear(Calendar.MILLISECOND);
		dte.clear(Calendar.HOUR_OF_DAY);
		dte.clear(Calendar.MINUTE);
		dte.clear(Calendar.SECOND);
		try {
			dte.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strDate.substring(11, 13)));
			dte.set(Calendar.MINUTE, Integer.parseInt(strDate.substring(14, 16)));
		} catch (NumberFormatException e) { }
		return dte;
	}

	/**
	 * Code -2 means no usable reply arrived, so the locally stored premium state is used in place
	 * of the server's answer.
	 */
	public static Authorisation parseAuthorisation(ApiResponse response) {
		int bool = 0;
		Calendar expiry = null;
		int errCode = 0;
		int amountLeft = 0;
		String valUntil = "";
		if (response.getResponseCode() != -2) {
			Document doc = parseXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + response.getResponse());
			try {
				String amountLs = findValue(doc, "authorisation", "amountLeft");
				// authorised is parsed before amountLeft, so a missing amountLeft leaves bool set
				// and amountLeft at 0.
				bool = Integer.parseInt(findValue(doc, "authorisation", "authorised"));
				amountLeft = Integer.parseInt(amountLs);
			} catch (NumberFormatException nfe) {
			}
			if (doc != null) {
				// Without a validUntil attribute this is null, which the expiry step below treats
				// like an empty string.
				valUntil = findValue(doc, "authorisation", "validUntil");
			}
			try {
				String errString = findValue(doc, "error", "code");
				errCode = Integer.parseInt(errString);
			} catch (NumberFormatException nfe) {
			}
			// authorised is parsed again so that bool is still set when the earlier block stopped
			// early.
			try {
				String boolText = findValue(doc, "authorisation", "authorised");
				bool = Integer.parseInt(boolText);
			} catch (NumberFormatException nfe) {
			}
			// Example: authorised 1, amountLeft 30 and no validUntil gives an expiry 30 minutes
			// after now; any other authorised value leaves expiry null.
			if (bool == 1) {
				expiry = Calendar.getInstance();
				if (valUntil == null || valUntil.equals("")) {
					expiry.add(Calendar.MINUTE, amountLeft);
				} else {
					// An explicit validUntil takes precedence over amountLeft.
					expiry = parseDate(valUntil);
				}
			}
		} else {
			bool = Settings.getInstance().isPremium() ? 1 : 0;
			expiry = Settings.getInstance().getPremium();
		}
		Authorisation aut = new Authorisation(bool == 1, expiry, errCode);
		return aut;
	}

	/**
	 * Depth-first search in document order that starts with the node itself; a child whose name
	 * matches is returned before any of that child's descendants are searched.
	 */
	private static Node findNode(Node node, String nodeName) {
		if (node != null) {
			if (node.getNodeName().equals(nodeName)) {
				return node;
			}
			NodeList list = node.getChildNodes();
			// Only element children are descended into, so text and attribute-free leaves end the
			// search on their branch.
			for (int k = 0; k < list.getLength(); ++k) {
				Node item = list.item(k);
				if (item.getNodeName().equals(nodeName)) {
					return item;
				} else if (item.getNodeType() == Node.ELEMENT_NODE) {
					Node subItem = findNode(item, nodeName);
					if (subItem != null) {
						return subItem;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Ends with "?" so each caller appends its query directly, and the action is sent both in the
	 * query and in the POST body.
	 */
	private static String getBaseUrl() {
		return "https://webauth.forecast-provider.example/service/?";
	}

	/**
	 * Each call must be paired with exactly one endRequest, or isBusy stays true.
	 */
	synchronized void beginRequest() {
		++activeRequests;
	}


	void endRequest() {
		synchronized(this) {
			--activeRequests;
		}
	}


	/**
	 * True while any background request from postInBackground is running; validateReceiptSync is
	 * not counted.
	 */
	public boolean isBusy() {
		synchronized(this) {
			return activeRequests > 0;
		}
	}

	/**
	 * Sets cachedCode back to its initial -1.
	 */
	public void reset() {
		this.cachedCode = -1;
	}


	public int getActiveRequests() {
		synchronized(this) {
			return activeRequests;
		}
	}

	/**
	 * A null accountName sends nothing and notifies the observer at once, on the caller's thread,
	 * with the -1 error response.
	 */
	public void removeAccount(Observer p_observer, String accountName) {
		String baseUrl = getBaseUrl();
		if (accountName == null) {
			if (p_observer != null) {
				p_observer.update(this, newErrorResponse());
			}
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("action", "removeAccountFromUser"));
		params.add(new BasicNameValuePair("accountname", accountName));
		postInBackground(p_observer, baseUrl + "action=removeAccountFromUser", params, null);
	}
	
	public void checkAccountAssigned(Observer p_observer, String accountName, String username, String password) {
		String baseUrl = getBaseUrl();
		if (accountName == null || username == null || password == null) {
			if (p_observer != null) {
				p_observer.update(this, newErrorResponse());
			}
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("action", "isAccountAssignedToUser"));
		params.add(new BasicNameValuePair("accountname", accountName));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		postInBackground(p_observer, baseUrl + "action=isAccountAssignedToUser", params, null);
	}

	/**
	 * Only accountName, signature and productName are checked for null; transactionId and data are
	 * sent as given.
	 */
	public void validateReceipt(Observer p_observer, String transactionId, String data, String signature, String accountName, Object tag, String productName) {
		String baseUrl = getBaseUrl();

		if (accountName == null || signature == null || productName == null) {
			if (p_observer != null) {
				p_observer.update(this, newErrorResponse());
			}
			return;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("action", "validateAndroidMarketPlaceReceiptForAccount"));
		params.add(new BasicNameValuePair("signeddata", data));
		params.add(new BasicNameValuePair("signature", signature));
		params.add(new BasicNameValuePair("accountname", accountName));
		params.add(new BasicNameValuePair("transactionId", transactionId));

		// An empty productName passes the null check above but is left out of the request.
		if (productName != null && productName.length() > 0) {
			params.add(new BasicNameValuePair("productname", productName));
		}
		// tag is handed on to postData so the observer can tell which receipt a reply belongs to.
		postInBackground(p_observer, baseUrl + "reflection=validation&action=validateAndroidMarketPlaceReceiptForAccount", params, tag);
	}

	/**
	 * Does the same validation as validateReceipt but blocks the calling thread, notifies the
	 * observer there, and also returns the reply; it sends no transactionId.
	 */
	public Object validateReceiptSync(Observer p_observer, String transactionId, String data, String signature, String accountName, Object tag, String productName) {
		Object obj;
		String baseUrl = getBaseUrl();

		if (signature == null || signature == null || accountName == null || accountName == null || productName == null) {
			obj = newErrorResponse();
			if (p_observer != null) {
				p_observer.update(this, obj);
			}
			return obj;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("action", "validateAndroidMarketPlaceReceiptForAccount"));
		params.add(new BasicNameValuePair("signeddata", data));
		params.add(new BasicNameValuePair("signature", signature));
		params.add(new BasicNameValuePair("accountname", accountName));

		if (productName != null && productName.length() > 0) {
			if ("com.mg.weatherprohd".equals(productName)) {
				// the HD product name is sent as the base product name
				params.add(new BasicNameValuePair("productname", "com.mg.android"));
			} else {
				params.add(new BasicNameValuePair("productname", productName));
			}
		}
		System.currentTimeMillis();
		// Called directly rather than through postInBackground, so activeRequests does not change.
		obj = postData(baseUrl + "reflection=validation&action=validateAndroidMarketPlaceReceiptForAccount", params, tag);
		if (p_observer != null) {
			p_observer.update(this, obj);
		}
		return obj;
	}

	/**
	 * Needs all three arguments; the reply can be turned into an Authorisation with
	 * parseAuthorisation.
	 */
	public void getAuthorisation(Observer p_observer, String accountName, String productName, String featureName) {
		String baseUrl = getBaseUrl();

		if (accountName == null || productName == null || featureName == null) {
			if (p_observer != null) {
				p_observer.update(this, newErrorResponse());
			}
			return;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("action", "getAuthorisationForAccount"));
		params.add(new BasicNameValuePair("accountname", accountName));
		params.add(new BasicNameValuePair("productname", productName));
		params.add(new BasicNameValuePair("featurename", featureName));
		postInBackground(p_observer, baseUrl + "action=getAuthorisationForAccount", params, null);
	}

	/**
	 * No argument is checked for null before the request is sent.
	 */
	public void evaluatePromotionCode(Observer p_observer, String code, String productName, String accountName) {
		String baseUrl = getBaseUrl();
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
			params.add(new BasicNameValuePair("action", "evaluatePromotionCodeForAccount"));
			params.add(new BasicNameValuePair("code", code));
			params.add(new BasicNameValuePair("productname", productName));
			params.add(new BasicNameValuePair("accountname", accountName));
			postInBackground(p_observer, baseUrl + "reflection=promotion&action=evaluatePromotionCodeForAccount", params, null);
	}

	/**
	 * As in evaluatePromotionCode, the arguments are posted without any null check.
	 */
	public void transferAccount(Observer p_observer, String username, String password, String accountName) {
		String baseUrl = getBaseUrl();
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("action", "transferAccountToUser"));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("accountname", accountName));
		postInBackground(p_observer, baseUrl + "action=transferAccountToUser", params, null);
	}
}
