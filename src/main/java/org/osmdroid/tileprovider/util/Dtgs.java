/*
 * Keeps an ordered list of time steps, each pairing a date with a modification time and an
 * optional file name. Entries are appended by add() and read back by index or as vectors of all
 * dates or all modification times.
 */
package org.osmdroid.tileprovider.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class Dtgs {
    /**
     * Holds its two Calendar references as given; the Calendar objects themselves stay mutable.
     */
    public static final class Dtg {

        private final Calendar mDate;
        private final Calendar mTime;
        private String mFilename;

        public Dtg(Calendar dtg, Calendar modificationTime) {
            mDate = dtg;
            mTime = modificationTime;
        }

        public Calendar getDate() {
            return mDate;
        }

        public String getFilename() {
            return mFilename;
        }

        public Calendar getModificationTime() {
            return mTime;
        }

        public void setFilename(String filename) {
            mFilename = filename;
        }

    }

    static final int INITIAL_DTG_COUNT = 32;
    private List<Dtg> dtgs;

    public Dtgs() {
        dtgs = new ArrayList<Dtg>(INITIAL_DTG_COUNT);
    }

    /**
     * Returns the new entry so the caller can set its file name.
     */
    public Dtg add(Calendar dtg, Calendar modificationTime) {
        Dtg res = new Dtg(dtg, modificationTime);
        dtgs.add(res);
        return res;
    }

    public void clear() {
        dtgs.clear();
    }

    /**
     * Gives the gap in milliseconds between the first two dates, or 0 when there are fewer than
     * two entries; hourly steps give 3600000. Later gaps are not checked.
     */
    public long frameTimeInterval() {
        long res = 0;
        if (dtgs != null) {
            if (dtgs.size() >= 2) {
                res = dtgs.get(1).getDate().getTimeInMillis() - dtgs.get(0).getDate().getTimeInMillis();
            }
        }

        return res;
    }

    public Dtg get(int index) {
        return dtgs.get(index);
    }

    /**
     * Returns all the dates for the <b>entire</b> list of {@link Dtg}s
     * 
     * @return a list of {@link Calendar} objects for each {@link Dtg}
     */
    public Vector<Calendar> getAllDates() {
        // A new vector is built on each call, but it holds the same Calendar objects as the
        // entries.
        Vector<Calendar> res = new Vector<Calendar>();

        for (Dtg dtg : dtgs) {
            res.add(dtg.getDate());
        }
        return res;
    }

    /**
     * Get the modification times for each {@link Dtg}
     * 
     * @return a list of {@link Calendar} times
     */
    public Vector<Calendar> getAllModificationTimes() {

        Vector<Calendar> res = new Vector<Calendar>();

        for (Dtg dtg : dtgs) {
            res.add(dtg.getModificationTime());
        }

        return res;
    }

    public boolean isEmpty() {
        return dtgs.isEmpty();
    }

    public int size() {
        return dtgs.size();
    }
}
