/*
 * Keeps a feed's items in an ArrayList, in the order add is called. Each item's fields are fixed
 * when it is created, and this class exposes only how many items there are.
 */
package com.mg.framework.talnelio.rss;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The items of one RSS feed in document order, as RssParser reads them.
 */
public class RssFeed {

	private static class Item {
		final String title, summary, image, url;
		final Date date;

		Item(String title, String summary, String image, String url, Date date) {
			this.title = title;
			this.summary = summary;
			this.image = image;
			this.url = url;
			this.date = date;
		}
	}

	/**
	 * Grows by one entry for each add; items are never removed.
	 */
	private final List<Item> items = new ArrayList<Item>();

	public void add(String title, String summary, String image, String url, Date date) {
		items.add(new Item(title, summary, image, url, date));
	}

	public int size() {
		return items.size();
	}
}
