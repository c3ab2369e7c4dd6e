/*
 * Parses the search and alert feeds of ForecastParsersTest.feed with LocationSaxParser and
 * AlertXmlParser. Search results come back as a LocationList with cities in group 0 and points of
 * interest in group 1. Alerts come back as a CityAlert, whose contents are read by writing it to a
 * Parcel and reading the fields back in the order they were written.
 */
package com.mg.framework.talnelio.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.mg.framework.talnelio.model.Alert;
import com.mg.framework.talnelio.model.CityAlert;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SearchAndAlertParsersTest {

    @Test
    public void searchResultSplitsCitiesAndPois() {
        // parse2 returns a plain Object, so the result is cast to the list type.
        LocationList list = (LocationList) new LocationSaxParser().parse2(ForecastParsersTest.feed("search.xml"));
        assertEquals(2, list.getLocationCount(0));
        assertEquals(1, list.getLocationCount(1));
        Location berlin = list.getLocationAt(0, 0);
        assertEquals("Berlin", berlin.getName());
        assertEquals(10168, berlin.getCityId());
        assertEquals(18228265, berlin.getId());
        assertEquals(52.53, berlin.getLatitude(), 0.001);
        assertEquals("Europe/Berlin", berlin.getTimezone());
        assertEquals("Brandenburg Gate", list.getLocationAt(1, 0).getName());
        // The primary and secondary indexes come from the feed as -1 and 20.
        assertEquals(-1, list.getPrimaryIndex());
        assertEquals(20, list.getSecondaryIndex());
    }

    /** Current alerts are kept, an alert without end lasts 72 h, expired ones are dropped. */
    @Test
    public void alertsKeepOnlyRunningOnes() {
        CityAlert result = (CityAlert) new AlertXmlParser(ForecastParsersTest.BERLIN, null).parse2(ForecastParsersTest.feed("alerts.xml"));
        // The Parcel is rewound to 0 and then read in the same order writeToParcel wrote: the
        // location, one value, the id, then the typed alert array; changing the write order breaks
        // these reads.
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("Berlin", ((Location) parcel.readParcelable(Location.class.getClassLoader())).getName());
        // This value is skipped and its content is not checked.
        parcel.readValue(null);
        assertEquals(18228265, parcel.readInt());
        Alert[] alerts = parcel.createTypedArray(Alert.CREATOR);
        assertEquals(2, alerts.length);
        // Only the two running alerts are kept; the second must end on day 4 at 06:00.
        Calendar end = alerts[1].getEnd();
        // Switching the calendar to GMT makes the day and hour fields independent of the default
        // zone.
        end.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(4, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, end.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void brokenAlertFeedGivesNull() {
        // An alert feed cut off mid-tag yields null rather than an exception.
        assertNull(new AlertXmlParser(ForecastParsersTest.BERLIN, null).parse2(new ByteArrayInputStream("<alerts><alert".getBytes())));
    }
}
