/*
 * Checks the static temperature and speed conversions and formats of AltitudeUnits for each unit
 * code, including "-" for values out of range.
 */
package com.mg.framework.talnelio.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AltitudeUnitsTest {

    @Test
    public void convertsAndFormatsTemperature() {
        // Unit 2: 20 × 9/5 + 32 = 68; unit 1 returns the input unchanged.
        assertEquals(68f, AltitudeUnits.convertTemperature(20f, 2), 0.001f);
        assertEquals(20f, AltitudeUnits.convertTemperature(20f, 1), 0.001f);
        // 20.5 is shown as "21", so halves round up.
        assertEquals("21", AltitudeUnits.formatTemperature(20.5f, 1));
        assertEquals("-", AltitudeUnits.formatTemperature(-9999f, 1));
    }

    @Test
    public void convertsSpeedPerUnit() {
        // Unit 1: 10 × 1.852 = 18.52; unit 4 gives whole steps, with 16 giving 4 and 17 already
        // giving 5.
        assertEquals(18.52f, AltitudeUnits.convertSpeed(10f, 1), 0.001f);
        assertEquals(10f, AltitudeUnits.convertSpeed(10f, 2), 0.001f);
        assertEquals(4f, AltitudeUnits.convertSpeed(16f, 4), 0f);
        assertEquals(5f, AltitudeUnits.convertSpeed(17f, 4), 0f);
        assertEquals("-", AltitudeUnits.formatSpeed(-5f, 1));
    }
}
