package com.mg.meteoearth;

/**
 * Build flags. StoreTools reads IsAmazon and IsSamsung by reflection; this build targets no
 * particular store.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mg.meteoearth";
    public static final boolean IsAmazon = false;
    public static final boolean IsSamsung = false;
}
