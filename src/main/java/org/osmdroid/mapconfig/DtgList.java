/*
 * Keeps an ordered list of forecast time entries, each pairing a date and a time with a file name,
 * and hands out copies or single entries. Entries stay in the order add was called; nothing sorts
 * them.
 */
package org.osmdroid.mapconfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ordered List of available DTGs for one forecast source
 */
public class DtgList {
	private final List<DtgEntry> dtgs;
	
	public DtgList() {
		dtgs = new ArrayList<DtgEntry>(32);
	}
	
	/**
	 * Each call returns a new copy, so iterating it is unaffected by later add or clear calls.
	 */
	public CopyOnWriteArrayList<DtgEntry> getDtgs() {
		return new CopyOnWriteArrayList<DtgEntry>(dtgs);
	}
	
	@Deprecated
	public Vector<Calendar> getDates() {
		Vector<Calendar> dates = new Vector<Calendar>(dtgs != null ? dtgs.size() : 0);
		for (DtgEntry dtg : dtgs) {
			dates.add(dtg.getDate());
		}
		return dates;
	}
	
	@Deprecated
	public Vector<Calendar> getTimes() {
		Vector<Calendar> times = new Vector<Calendar>(dtgs != null ? dtgs.size() : 0);
		for (DtgEntry dtg : dtgs) {
			times.add(dtg.getTime());
		}
		return times;
	}
	
	/**
	 * Uses the gap between the first two entries' dates as the interval, and 0 with fewer than two
	 * entries; entries at 00:00 and 03:00 on one day give 10800000.
	 */
	public long getIntervalMillis() {
		return dtgs != null && dtgs.size() >= 2 ? dtgs.get(1).getDate().getTimeInMillis() - dtgs.get(0).getDate().getTimeInMillis() : 0;
	}
	
	public DtgEntry add(DtgEntry dtg) {
		dtgs.add(dtg);
		return dtg;
	}
	
	public void clear() {
		dtgs.clear();
	}
	
	/**
	 * An index out of range gives null instead of an exception.
	 */
	public DtgEntry get(int index) {
		DtgEntry entry = null;
		try {
			entry = dtgs.get(index);
		} catch (IndexOutOfBoundsException e) {
			// ignore
		}
		return entry;
	}
	
	public boolean isEmpty() {
		return dtgs.isEmpty();
	}
	
	public int size() {
		return dtgs.size();
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		String ls = System.getProperty("line.separator");
		
		buf.append(getClass().getName() + " Object {" + ls);
		
		buf.append(" dtgs: ").append(dtgs != null ? dtgs : "null");
		
		buf.append("}");
		
		return buf.toString();
	}
	
	public static final class DtgEntry {
		private final Calendar date;
		private final Calendar time;
		private final String filename;
		
		public DtgEntry(Calendar date, Calendar time, String filename) {
			this.date = date;
			this.time = time;
			this.filename = filename;
		}
		
		public String getFilename() {
			return filename;
		}
		
		public Calendar getDate() {
			return date;
		}
		
		public Calendar getTime() {
			return time;
		}
		
		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append(getClass().getName()).append(" Object {");
			
			// Both date and time must be non-null here or this throws.
			buf.append(" mDate: ").append(date.getTime().toString());
			buf.append(" mTime: ").append(time.getTime().toString());
			buf.append(" mFilename: ").append(this.filename);
			
			buf.append("}");
			return buf.toString();
		}
	}
}
