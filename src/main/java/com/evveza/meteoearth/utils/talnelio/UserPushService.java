/*
 * Registers a device's push-notification token with a remote service by posting a form-encoded
 * body and checking both the HTTP status and a status attribute in the XML reply. RequestBuilder
 * collects name/value pairs and joins them into the body. register adds language, region and type
 * pairs and hands the body to postEvent, which prefixes SERVICE_URL and calls post. post writes
 * the body, reads and parses the reply, and throws IOException when the status is not 1. postEvent
 * turns any IOException into a false return.
 */
package com.evveza.meteoearth.utils.talnelio;

import android.util.Log;

import com.mg.framework.talnelio.domain.UserAuth;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UserPushService {

	static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
	/**
	 * Applied only as the connect timeout, in getConnection; no read timeout is set here.
	 */
	static final int TIMEOUT_MS = 4 * 1000;
	static final String TAG = "UserPushService";

	public static final String SERVICE_URL =  "https://notify.forecast.example/";
	
	private UserPushService() {
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}

	protected static HttpURLConnection getConnection(String url)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		if (conn != null) {
			conn.setConnectTimeout(TIMEOUT_MS);

		}
		return conn;
	}

	/**
	 * Returns the open connection so the caller can still read its response code. An IOException
	 * while writing or reading is only logged and leaves statusOk true, so the connection is
	 * returned and postEvent's response-code check decides the outcome.
	 */
	protected static HttpURLConnection post(String url, String contentType,
			String body) throws IOException {
		if (url == null || body == null) {
			throw new IllegalArgumentException("arguments cannot be null");
		}
		// Encoded with the platform default charset; this byte count is what the fixed-length
		// streaming mode below expects to be written.
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = getConnection(url);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setFixedLengthStreamingMode(bytes.length);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		OutputStream out;
		// post the request
		out = conn.getOutputStream();
		StringBuilder result = new StringBuilder();
		boolean statusOk = true;
		try {
			out.write(bytes);
			InputStream is = conn.getInputStream();

			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String str = null;
			while ((str = br.readLine()) != null) {
				result.append(str);
			}

			StringReader reader = new StringReader(result.toString());
			InputSource inputSource = new InputSource(reader);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputSource);

			// A status of "1" passes. Any other number, such as "0", is logged and makes post
			// throw IOException after the finally block.
			if (doc != null) {
				String status = UserAuth.getValueAttributes(doc, "response",
						"status");
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric
				// status; that case is caught below and also fails the call.
				int statuscode = Integer.parseInt(status);
				if (statuscode != 1) {
					Log.e(TAG, "ERROR " + statuscode);
					statusOk = false;
				}
			}

		} catch (IOException ioe) {
			Log.e(TAG, "Error posting " + ioe.getMessage());
		} catch (NumberFormatException nfe) {
			Log.e(TAG, "Error converting res " + result.toString());
			statusOk = false;
		} catch (SAXException sax) {
			Log.e(TAG, "Error converting res " + result.toString());
		} catch (ParserConfigurationException conf) {
			Log.e(TAG, "Error converting res " + result.toString());
			
		} finally {
			Log.v(TAG, "result " + result.toString());
			close(out);
		}
		if (!statusOk) {
			throw new IOException("ERROR status " + result.toString());
		}

		return conn;
	}

	private static boolean postEvent(String service, String data) {
		boolean ok = false;
		// Make sure the service returns an OK status
		try {
			String url = SERVICE_URL + service;
			HttpURLConnection conn;
			conn = post(url, CONTENT_TYPE, data);
			// True only when post did not throw and the server answered 200.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ok = true;
			}
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getClass().getSimpleName() +" " + ioe.getMessage());
		}
		return ok;
	}

	public static boolean register(RequestBuilder data) { 
		// Appends lang, region and type after the pairs already in the builder; debug adds
		// nothing. For token("abc").ident("x") the body is
		// deviceToken=abc&appIdent=x&lang=en&region=en_US&type=GCMS under an English/US default
		// locale. The builder is mutated, so reusing it repeats these pairs.
		return postEvent("setNotificationToken.php", data.language().region().type().debug().build());
	}
	
	public static boolean register(String token, String ident) {
		return register(new RequestBuilder().token(token).ident(ident)); 
	}
	
	public static class RequestBuilder
	{
	    /**
	     * Insertion order is kept and becomes the order of fields in the body; duplicate names are
	     * not merged.
	     */
	    private List<NameValuePair> nameValuePairs;	    
	    public static final String ANDROID_TOKEN = "GCMS";
	    
	    public RequestBuilder()
	    {
	        nameValuePairs = new ArrayList<NameValuePair>(2);
	    }
	    
	    public String build()
	    {
	        StringBuilder b = new StringBuilder();
	        for (int i = 0; i < nameValuePairs.size(); i++)
	        {
	            // Joins pairs as name=value with '&' before every pair but the first. Names and
	            // values are inserted as they are, without URL encoding.
	            b.append(String.format("%s%s=%s", i > 0 ? "&" : "", nameValuePairs.get(i).getName(), nameValuePairs.get(i).getValue()));
	        }
	        return b.toString();
	    }
	    
	    public RequestBuilder debug()
	    {
	        return this;
	    }
	    
	    public RequestBuilder ident(String appIdent)
	    {
	        nameValuePairs.add(new BasicNameValuePair("appIdent", appIdent));
	        return this;
	    }
	    
	    public RequestBuilder language()
	    {
	        nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
	        return this;
	    }
	    
	    public RequestBuilder language(String lang)
	    {
	        nameValuePairs.add(new BasicNameValuePair("lang", lang));
	        return this;
	    }
	    
	    public RequestBuilder region()
	    {
	        // Builds the region from the default locale, language then country joined by '_', e.g.
	        // "en_US".
	        nameValuePairs.add(new BasicNameValuePair("region", Locale.getDefault().getLanguage()+"_"+ Locale.getDefault().getCountry()));
	        return this;
	    }
	    
	    public RequestBuilder region(String region)
	    {
	        nameValuePairs.add(new BasicNameValuePair("region", region));
	        return this;
	    }
	    
	    public RequestBuilder token(String token)
	    {
	        nameValuePairs.add(new BasicNameValuePair("deviceToken", token));
	        return this;
	    }
	    
	    public RequestBuilder type()
	    {
	        nameValuePairs.add(new BasicNameValuePair("type", ANDROID_TOKEN));
	        return this;
	    }
	}

}
