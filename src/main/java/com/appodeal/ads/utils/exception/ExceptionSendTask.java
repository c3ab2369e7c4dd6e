/*
 * Uploads stored exception reports as one JSON array in a POST request, then updates the store
 * from the response code. A 200 removes the sent entries and a 503 records its Retry-After value.
 * Failures are only logged, and the stored entries stay for a later run.
 */
package com.appodeal.ads.utils.exception;

import android.util.Log;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExceptionSendTask implements Runnable {
	private final ExceptionStore store;

	public ExceptionSendTask(ExceptionStore store) {
		this.store = store;
	}

	@Override
	public void run() {
		List<String> exceptions = null;
		try {
			// Passing false takes at most the store's default limit of entries, so each run
			// uploads a small batch.
			exceptions = store.getExceptions(false);
			JSONArray array = new JSONArray();
			for (String exception : exceptions) {
				// Each stored entry must parse as a JSON object; one that doesn't ends the run
				// before any request, in the outer handler.
				array.put(new JSONObject(exception));
			}

			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) getUrl().openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
				printout.write(array.toString().getBytes(Charset.forName("UTF-8")));
				printout.flush();
				printout.close();

				int responseCode = connection.getResponseCode();
				switch (responseCode) {
					case HttpURLConnection.HTTP_UNAVAILABLE:
						String retryAfter = connection.getHeaderField("Retry-After");
						if (retryAfter != null) {
							store.setRetryAfter(retryAfter);
						}
						break;
					case HttpURLConnection.HTTP_OK:
						// Entries are removed only on 200, and only the ones in the list that was
						// sent, so entries added meanwhile stay queued; other codes change
						// nothing.
						store.removeExceptions(exceptions);
						break;
				}
			} catch (Exception e) {
				Log.e("ExceptionTask", e.toString());
			} finally {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						Log.e("ExceptionTask", e.toString());
					}
				}
			}
		} catch (Exception e) {
			Log.e("ExceptionTask", e.toString());
		}
	}

	URL getUrl() throws MalformedURLException {
		return new URL("=");
	}
}
