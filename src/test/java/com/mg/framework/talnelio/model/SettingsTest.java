/*
 * Checks that Settings stores its units and premium expiry so that a second, newly constructed
 * instance reads them back, that premium ends at its expiry and is removed by passing null, and
 * that getInteger parses leniently.
 */
package com.mg.framework.talnelio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void unitsAndPremiumSurviveNewInstance() {
        Settings settings = new Settings();
        // The four values are read back below as the temperature, wind, pressure and precipitation
        // units, in that order.
        settings.load(2, 1, 3, 1);
        settings.loadAltitudeUnit(1);
        settings.loadCurrentUnit(2);
        Calendar expiry = Calendar.getInstance();
        // An expiry 30 days ahead keeps premium active, and the new instance must report the same
        // millisecond.
        expiry.add(Calendar.DAY_OF_YEAR, 30);
        settings.setPremium(expiry);

        Settings again = new Settings();
        assertEquals(2, again.getTemperatureUnit());
        assertEquals(1, again.getWindUnit());
        assertEquals(3, again.getPressureUnit());
        assertEquals(1, again.getPrecipitationUnit());
        assertEquals(1, again.getAltitudeUnit());
        assertEquals(2, again.getOceanCurrentUnit());
        assertTrue(again.isPremium());
        assertEquals(expiry.getTimeInMillis(), again.getPremium().getTimeInMillis());
    }

    @Test
    public void premiumEndsAtExpiryAndCanBeRemoved() {
        Settings settings = new Settings();
        Calendar past = Calendar.getInstance();
        // An expiry one minute in the past counts as already expired for a new instance.
        past.add(Calendar.MINUTE, -1);
        settings.setPremium(past);
        assertFalse(new Settings().isPremium());
        settings.setPremium(null);
        assertNull(new Settings().getPremium());
    }

    @Test
    public void unreadableNumberIsZero() {
        // A leading space is accepted; text that is not a number and null both give 0 rather than
        // an exception.
        assertEquals(3, Settings.getInteger(" 3"));
        assertEquals(0, Settings.getInteger("x"));
        assertEquals(0, Settings.getInteger(null));
    }
}
