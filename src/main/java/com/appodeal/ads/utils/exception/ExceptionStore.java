/*
 * Keeps exception reports in the "exceptions" shared preferences as one string of entries joined
 * by ":::", with eviction once ten are stored, plus an "active" session value and a "retry" time.
 * Preferences open lazily once Appodeal.d_3 is set; until then writes are dropped and reads give
 * empty or default results. addException and removeExceptions each read the whole list, change it
 * and write it back while holding the object's lock.
 */
package com.appodeal.ads.utils.exception;

import android.content.SharedPreferences;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.p;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ExceptionStore {
	final int defaultLimit = 2;
	final int maxCount = 10;
	private SharedPreferences prefs;

	/**
	 * The divider goes only between items, so ["a", "b"] becomes "a:::b" and an empty collection
	 * gives an empty string.
	 */
	static String join(Collection<String> string, String divider) {
		StringBuilder builder = new StringBuilder();
		int x = 0;
		for (String str : string) {
			builder.append(str);
			x++;
			if (x < string.size()) {
				builder.append(divider);
			}
		}
		return builder.toString();
	}

	/**
	 * Removes the oldest entry whose "fatal" flag is false. If every entry is fatal, the oldest is
	 * dropped only when the new entry is fatal too; otherwise nothing is removed. A parse error
	 * ends the attempt silently.
	 */
	private synchronized void evictEntry(List<String> list, String entry) {
		try {
			boolean evicted = false;
			for (Iterator<String> iterator = list.iterator(); iterator.hasNext() && !evicted; ) {
				JSONObject obj = new JSONObject(iterator.next());
				if (!obj.optBoolean("fatal")) {
					iterator.remove();
					evicted = true;
				}
			}

			if (!evicted) {
				JSONObject entryObject = new JSONObject(entry);
				if (entryObject.optBoolean("fatal")) {
					list.remove(0);
				}
			}
		} catch (Exception e) {
		}

	}

	SharedPreferences getPrefs() {
		if (prefs == null && Appodeal.d_3 != null) {
			prefs = Appodeal.d_3.getSharedPreferences("exceptions", 0);
		}
		return prefs;
	}

	/**
	 * A limit of 0 returns every piece, including the tail. A positive limit returns at most that
	 * many pieces found before separators, and never the tail. For "a:::b:::c", limit 2 gives [a,
	 * b] and limit 0 gives [a, b, c]. "a:::b" with limit 2 gives only [a], and a string with no
	 * separator comes back whole.
	 */
	List<String> split(String str, int limit, String regex) {
		Pattern expr = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		int prev = 0;
		Matcher matcher = expr.matcher(str);
		ArrayList<String> matchList = new ArrayList<String>(limit);
		while (matcher.find() && (matchList.size() < limit || limit == 0)) {
			matchList.add(str.subSequence(prev, matcher.start()).toString());
			prev = matcher.end();
		}
		if (limit == 0 && prev > 0) {
			matchList.add(str.subSequence(prev, str.length()).toString());
		}
		if (str.length() > 0 && matchList.size() == 0) {
			matchList.add(str);
		}
		return matchList;
	}

	public List<String> getExceptions(boolean all) {
		List<String> exceptions;
		if (getPrefs() != null) {
			String start = getPrefs().getString("exceptions", "");
			if (start.length() == 0) {
				exceptions = new ArrayList<String>();
			} else {
				exceptions = split(start, all ? 0 : defaultLimit, ":::");
			}
		} else {
			exceptions = new ArrayList<String>();
		}
		return exceptions;
	}

	public synchronized void addException(String exception) {
		if (getPrefs() != null && exception != null && exception.length() > 0) {
			List<String> exceptions = getExceptions(true);
			if (exceptions.size() >= maxCount) {
				evictEntry(exceptions, exception);
			}
			exceptions.add(exception);
			getPrefs().edit().putString("exceptions", join(exceptions, ":::")).apply();
		}
	}

	synchronized void removeExceptions(List<String> exceptions) {
		if (getPrefs() != null && exceptions != null && exceptions.size() > 0) {
			List<String> all = getExceptions(true);
			if (all.removeAll(exceptions)) {
				getPrefs().edit().putString("exceptions", join(all, ":::")).apply();
			}
		}
	}

	void setRetryAfter(String retryAfter) {
		if (getPrefs() != null) {
			Date date = null;
			long time = 0;
			try {
				date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH).parse(retryAfter);
				time = date.getTime();
			} catch (Exception ignore) {
			}
			if (date == null) {
				// A value that isn't an HTTP date is taken as seconds from now, so "120" stores
				// the current time plus 120000 ms. A non-numeric value throws
				// NumberFormatException to the caller.
				time = Long.parseLong(retryAfter) * 1000 + System.currentTimeMillis();
			}
			if (time != 0) {
				getPrefs().edit().putLong("retry", time).apply();
			}
		}
	}

	public boolean isEmpty() {
		return getPrefs() == null || getPrefs().getString("exceptions", "").length() == 0;
	}

	public void setActive(String active) {
		if (getPrefs() != null) {
			getPrefs().edit().putString("active", active).apply();
		}
	}

	public boolean hasActiveSession() {
		return !getActive().equals(p.b);
	}
	
	public boolean isSessionOff() {
		return getActive().equals(p.d);
	}

	public void clear() {
		if (getPrefs() != null) {
			getPrefs().edit().remove("exceptions").apply();
			getPrefs().edit().remove("active").apply();
		}
	}

	public boolean canRetry() {
		// With no stored "retry" time the default is the current time, so retrying is allowed. It
		// is refused only while a stored time lies in the future.
		return getPrefs() == null || getPrefs().getLong("retry", System.currentTimeMillis()) <= System.currentTimeMillis();
	}

	public String getActive() {
		try {
			return getPrefs() != null ? getPrefs().getString("active", p.b) : p.b;
		} catch (Exception e) {
			clear();
		}
		return p.b;
	}
}
