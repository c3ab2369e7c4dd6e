/*
 * Sends one HTTP GET or POST built from a URI and ContentValues parameters and returns the whole
 * response body as a string. getResponseString drives the flow: openStream picks the method, the
 * open methods encode the parameters with buildQueryString, get a connection from getConnection,
 * set headers and timeouts and store the status in mResponseCode, then readStream drains the body
 * and disconnect closes the cached connections. The connection fields belong to each instance,
 * while the listener set is static and shared by all instances; when it is non-null each step is
 * traced through log.
 */
package com.mg.framework.talnelio.tools;

import android.content.ContentValues;
import android.net.Uri;

import com.mg.framework.talnelio.feed.TlsSocketFactory;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;

/**
 * Sends a HTTP request to a different machine and returns the text answer of the request.
 */
public class HttpRequest {
	
	public static enum HttpMethod { POST, GET };
	
	private static final HttpMethod defaultMethod = HttpMethod.GET;
	
	/**
	 * Receives each trace line that log forwards.
	 */
	public static interface LogListener {
		void onLog(String info);
	}
	
	/**
	 * Logs messages and error data during request execution.
	 * @param message
	 */
	private void log(String message) {
		if (listeners != null)
			for (LogListener listener: listeners)
				listener.onLog(message);
	}
	
	/**
	 * Static, so every HttpRequest reports to the same listeners; null turns off all tracing,
	 * including the certificate dump.
	 */
	private static Set<LogListener> listeners;
	
	/**
	 * Only one of these two is used per instance, chosen by isHttps; getConnection fills it lazily
	 * and disconnect closes whichever is set.
	 */
	private HttpURLConnection httpConnection;
	private HttpsURLConnection httpsConnection;
	private boolean isHttps;
	
	/** Connection timeout in millis. */
	private int connectTimeout;
	
	/** Read timeout in millis. */
	private int readTimeout;
	 
	/** The URI the query is sent to. */
	private String mUri;
	
	/** User options for query string. */
	private ContentValues params;
	
	/** Post or get. */
	private HttpMethod method;
	
	private String charset;
	
	private String userAgent;
	
	private int mResponseCode;

	public HttpRequest(String uri, ContentValues values, HttpMethod method, int connectTimeout, int readTimeout) {
		// Fields are set only for a non-null uri; otherwise they keep their Java defaults.
		if (uri != null) {
			mUri = uri;
			params = values;
			this.method = method;
			this.connectTimeout = connectTimeout;
			this.readTimeout = readTimeout;
			charset = "iso-8859-1"; 
			userAgent = "User-Agent";
			mResponseCode = -1;
			isHttps = mUri.toLowerCase().startsWith("https");
		}
	}
	
	@Deprecated
	public HttpRequest(String uri, List<NameValuePair> nameValuePairs, HttpMethod method) {	
        // Converts the pairs first and uses 15000 ms for both the connect and read timeouts.
        this(uri, toContentValues(nameValuePairs), method, 15000, 15000);
	}
	
	private InputStream openStream() throws IOException, NoSuchAlgorithmException, KeyManagementException {
	    // Any method other than POST, including null, takes the GET branch.
	    return method == HttpMethod.POST ? openPostConnection() : openGetConnection();
	}

    private InputStream openGetConnection() throws IOException, NoSuchAlgorithmException, KeyManagementException {
        // Reset so that a failure before a status arrives leaves getResponseCode at -1.
        mResponseCode = -1;
        InputStream is = null;
        String query = buildQueryString();
        URL obj = new URL(mUri + "?" + query);
        HttpURLConnection con = getConnection(obj);
        
        if (con != null) {
            // optional default is GET
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", userAgent); 
            if (con instanceof HttpsURLConnection) ((HttpsURLConnection)con).setSSLSocketFactory(new TlsSocketFactory());
            con.setReadTimeout(readTimeout);
            con.setConnectTimeout(connectTimeout);
            // getResponseCode sends the request; the status is stored before getInputStream, which
            // throws IOException for error statuses, so the code stays readable after such a
            // failure.
            mResponseCode = con.getResponseCode();
            is = con.getInputStream();
            if (listeners != null) {
                log("*******************************************");
                if (con instanceof HttpsURLConnection) printCertificates((HttpsURLConnection)con);
                log("Sending 'GET' request to URL : " + obj + "\n");
                log("Response Code : " + mResponseCode + "\n");
                log("*******************************************");
            }
        }
        
        return is;
    }

    private InputStream openPostConnection() throws IOException, NoSuchAlgorithmException, KeyManagementException {
        mResponseCode = -1;
        InputStream is = null;
        String urlParameters = buildQueryString();
        URL obj = new URL(mUri);
        HttpURLConnection con = getConnection(obj);
        
        if (con != null) {
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", userAgent);
            if (con instanceof HttpsURLConnection) ((HttpsURLConnection)con).setSSLSocketFactory(new TlsSocketFactory());
            con.setReadTimeout(readTimeout);
            con.setConnectTimeout(connectTimeout);

            // Send post request
            con.setDoOutput(true);
            // The body must be written and closed before getResponseCode, because that call
            // commits the request.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // writeBytes keeps only the low byte of each char; the percent-encoded query is ASCII,
            // so nothing is lost.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            mResponseCode = con.getResponseCode();
            is = con.getInputStream();
            if (listeners != null) {
                log("*******************************************");
                log("Sending 'POST' request to URL : " + obj + "\n");
                log("Post parameters : " + urlParameters + "\n");
                log("Response Code : " + mResponseCode + "\n");
                if (con instanceof HttpsURLConnection) printCertificates((HttpsURLConnection)con);
                log("*******************************************");
            }
        }
        
        return is;
    }

    private String buildQueryString() {
        String query = "";
        // With null or empty params the result is the empty string.
        if (params != null && params.size() >= 1) {
            Uri.Builder builder = new Uri.Builder();
            
            Set<Map.Entry<String,Object>> valueSet = params.valueSet();
            for (Map.Entry<String,Object> param : valueSet) {
                // Each value is turned into text with toString, so a null value throws
                // NullPointerException; key order follows ContentValues iteration.
                builder.appendQueryParameter(param.getKey(), param.getValue().toString());
            }
            
            Uri uri = builder.build();
            // Uri.Builder percent-encodes keys and values and joins them with &, e.g. {city=New
            // York} gives "city=New%20York".
            query = uri.getEncodedQuery();
        }
        return query;
    }
    
    private void printCertificates(HttpsURLConnection conn) {
		// getServerCertificates throws SSLPeerUnverifiedException, an IOException, when the peer
		// is unverified; the catch turns that into an error log.
		if (conn != null) try {
			log("Cipher Suite : " + conn.getCipherSuite());

			Certificate[] certs = conn.getServerCertificates();
			for (Certificate cert : certs) {
				log("-- CERTIFICATE ----------------------");
				log("Cert Type : " + cert.getType());
				log("Cert Hash Code : " + cert.hashCode());
				log("Cert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm());
				log("Cert Public Key Format : " + cert.getPublicKey().getFormat() + "\n");
			}
		} catch (IOException e) {
			LogUtil.logError("HttpRequestTool", e + " in printHttpsCert");
		}
    }

	private HttpURLConnection getConnection(URL obj) throws IOException {
		if (isHttps) {
			// Opens the connection on the first call only; later calls return the cached
			// connection whatever URL is passed, and a null obj with nothing cached yields null,
			// which the open methods turn into a null stream.
			if (httpsConnection == null && obj != null) httpsConnection = (HttpsURLConnection)obj.openConnection();
			return httpsConnection;
		} else {
			if (httpConnection == null && obj != null) httpConnection = (HttpURLConnection)obj.openConnection();
			return httpConnection;
		}
	}
	
	/**
	 * Both fields are checked because either one may be set.
	 */
	private void disconnect() {
		if (httpsConnection != null) httpsConnection.disconnect();
		if (httpConnection != null) httpConnection.disconnect();
	}
	
	private String readStream(InputStream inputStream) {
		if (inputStream != null) {
			BufferedReader bufferedReader = null;
			try {
				// Decodes with the configured charset, falling back to UTF-8 and then to the
				// platform default when a charset name is unsupported.
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
			} catch (UnsupportedEncodingException e1) {
				try {
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				}
			}
			
			StringBuilder stringBuilder = new StringBuilder();  
			
			try {  
				String bufferedStrChunk = null;
				
				// readLine strips line terminators, so lines are joined without separators, e.g.
				// "a\nb" yields "ab".
				while ((bufferedStrChunk = bufferedReader.readLine()) != null) {  
					stringBuilder.append(bufferedStrChunk);  
				}  

				bufferedReader.close();
				
				return stringBuilder.toString();  
			} catch (IOException e) {
				// On a read error the reader is closed and null is returned.
				LogUtil.logError("HttpRequestTool",  e + " in inputStreamToString(InputStream)");
				try {
					bufferedReader.close();
				} catch (IOException ignored) {
				}
				return null;
			}  
		}
		// A null stream gives the empty string, unlike a read error, which gives null.
		return "";  
	}

	private static ContentValues toContentValues(List<NameValuePair> nameValuePairs) {
		ContentValues contentValues = new ContentValues();
		// A later pair with the same name overwrites an earlier one in ContentValues.
		for (NameValuePair pair : nameValuePairs) contentValues.put(pair.getName(), pair.getValue());
		return contentValues;
	}

    public int getResponseCode() throws IOException {
        // Stays -1 until the latest open call has received a status line.
        return mResponseCode;
    }
    
    /**
	 * Call this method to retrieve the response as simple UTF-16 string.
	 * @return
	 * @throws IOException
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 */
	public String getResponseString() throws IOException, NoSuchAlgorithmException, KeyManagementException {
		// Read response and convert it to a string
		InputStream input = openStream();
		// readStream returns null only on a read error; that case disconnects and is reported as
		// an IOException.
		String result = readStream(input);
		if (result == null) {
			disconnect();
			throw new IOException("Reading the response failed");
		}
		
		if (listeners != null) {
			log("** RESPONSE *******************************");
			log(result);
			log("*******************************************");
		}
		
		// Disconnect HttpUrlConnection
		disconnect();
		
		return result;
	}
}
