/*
 * Rates the device's GPU by matching the OpenGL renderer string against a table of name prefixes.
 * The table holds pairs of a prefix and a level digit. It is scanned in order, and the first
 * prefix that matches decides the level. A renderer that matches no entry is rated Extreme. A
 * digit that fails to parse gives Low.
 */
package com.evveza.meteoearthbase;

import javax.microedition.khronos.opengles.GL10;

public class DeviceCompatibility {

    /**
     * The ordinals of these constants are the digits in the table, so reordering or inserting
     * constants changes every mapping.
     */
    public enum PerformanceLevel {
        Unknown, // 0
        Low, // 1
        Medium, // 2
        High, // 3
        Extreme; // 4
    }

    /**
     * Flattened pairs: an even index holds a renderer-name prefix and the following odd index
     * holds its level digit. Order matters because the first prefix match wins.
     */
    private static final String[] GPUDevicePerformanceLevels = new String[] {
            // @formatter:off
            "PowerVR SGX 554",      "4",
            "Mali-T604",            "4",
            "Adreno (TM) 320",      "4",
            "PowerVR SGX 543",      "4",

            "GC4000 core",          "3",
            "Mali-400 MP",          "3",
            "PowerVR SGX 544",      "3",
            "GC2000 core",          "3",
            "Immersion.16",         "3",
            "Adreno (TM) 220",      "3",
            "Adreno (TM) 225",      "3",
            "NVIDIA Tegra 3",       "3",
            "Adreno (TM) 305",      "3",
            "PowerVR SGX 544MP",    "3",
            "PowerVR SGX 535",      "2",
            "VideoCore IV HW",      "2",

            "GC1000 core",          "2",
            "S5 Multicore c",       "2",
            "PowerVR SGX 540",      "2",
            "PowerVR SGX 543",      "2",

            "GC1000 MP core",       "1",
            "NVIDIA Tegra",         "1",
            "NVIDIA AP",            "1",
            "Adreno (TM) 203",      "1",
            "PowerVR SGX 531",      "1",
            "ZMS-40",               "1",
            "PowerVR SGX 530",      "1",
            "Adreno (TM) 200",      "1",
            "Adreno (TM) 205",      "1",
            "Adreno 200",           "1",
            "Adreno",               "1",
            "GC860 core",           "1",
            "GC530 core",           "1",
            // @formatter:on
    };

    /**
     * The GL context must return a non-null renderer string, since startsWith is called on it
     * directly. Example: "Adreno (TM) 330" matches no listed prefix except the bare "Adreno",
     * which is skipped, so it falls through to Extreme.
     */
    public static PerformanceLevel getPerformanceLevel(GL10 gl) {
        String gpuVersion = gl.glGetString(GL10.GL_RENDERER);
        for (int i = 0; i < GPUDevicePerformanceLevels.length; i += 2) {
            String partName = GPUDevicePerformanceLevels[i + 0];
            // The bare "Adreno" entry is excluded here, so it never assigns a level.
            if (gpuVersion.startsWith(partName) && !partName.equals("Adreno")) {
                PerformanceLevel perfLevel = PerformanceLevel.Low;
                try {
                    // The digit indexes values() by ordinal, so "4" gives Extreme and "1" gives
                    // Low.
                    perfLevel = PerformanceLevel.values()[Integer
                            .parseInt(GPUDevicePerformanceLevels[i + 1])];
                } catch (Exception e) {

                }

                return perfLevel;
            }
        }

        return PerformanceLevel.Extreme;
    }
}
