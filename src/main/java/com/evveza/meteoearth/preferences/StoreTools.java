/*
 * Works out which app store this build targets from boolean flags in BuildConfig, read by
 * reflection, and uses that choice for store links and for opening the premium and purchase
 * screens. Amazon is checked first, then Samsung, and any other build is treated as Google. The
 * Samsung screens and the Samsung premium check are reached by class name through reflection, so a
 * build without those classes only logs an error. A process-wide user id is also kept here in a
 * static field.
 */
package com.evveza.meteoearth.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mg.framework.talnelio.model.WeatherApplication;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.BuildConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class StoreTools {

    static final String TAG = "StoreTools";

    /**
     * Null until setCurrentUser is called; shared by every caller in the process.
     */
    private static String uid;

    private static final String AMAZON_MARKET_URL = "amzn://apps/android?asin=B00GMFYX0A";
    private static final String GOOGLE_MARKET_URL = "market://details?id=";
    private static final String SAMSUNG_MARKET_URL = "http://apps.samsung.com/appquery/appDetail.as?appId=";

    private StoreTools(){}

    /**
     * Reads a public static field of BuildConfig and returns true only when it exists and is true.
     * A missing field throws NoSuchFieldException and quietly counts as false, so a build that
     * never defines "IsSamsung" is simply not a Samsung build.
     */
    public static boolean buildConfigBooleanField(String fieldName){
        try {
            Field f = BuildConfig.class.getField(fieldName);
            if (f != null) {
                // The null receiver works because BuildConfig flags are static; a field that can't
                // be read as a boolean throws IllegalArgumentException, which is logged and yields
                // false.
                boolean value = f.getBoolean(null);
                LogUtil.logVerbose(TAG, fieldName + " " + value);
                if(value) {
                    return true;
                }
            }else{
                LogUtil.logError(TAG, "No field " + fieldName);
                Class<BuildConfig> bc = BuildConfig.class;

                Field[] declaredFields = bc.getDeclaredFields();
                for(Field df:declaredFields){
                    Object o = df.get(bc);
                    LogUtil.logError(TAG, "- " + df.getName() + " " + o );
                }
            }
        } catch (NoSuchFieldException e) {
            // a missing flag simply counts as false
        }catch (IllegalArgumentException e) {
            LogUtil.logError(TAG, "IllegalArgumentException " + fieldName  + " " + e.getMessage());
        }catch (IllegalAccessException e) {
            LogUtil.logError(TAG, "IllegalAccessException " + fieldName + " " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the field's value only when it is a non-null String; a missing field, a null value
     * or any other type gives null.
     */
    public static String buildConfigStringField(String fieldName){
        try {
            Field f = BuildConfig.class.getField(fieldName);
            if (f != null) {
                Object value = f.get(null);
                LogUtil.logVerbose(TAG, fieldName + " " + value);
                if(value != null && value instanceof String ) {
                    return (String)value;
                }
            }
        }  catch (NoSuchFieldException e) {
            LogUtil.logError(TAG, "Field not found " + fieldName + " " + e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtil.logError(TAG, "IllegalAccessException " + fieldName + " " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtil.logError(TAG, "IllegalAccessException " + fieldName + " " + e.getMessage());
        }
        return null;
    }

    public static boolean isAmazon(){
        return buildConfigBooleanField("IsAmazon");
    }

    public static boolean isSamsung(){
        return buildConfigBooleanField("IsSamsung");
    }

    /**
     * Same answer as isAmazon.
     */
    public static boolean isAmazonBuild(){
        return isAmazon();
    }

    /**
     * Google is the default: any build with neither flag set.
     */
    public static boolean isGoogleBuild(){
        return !isAmazon() && !isSamsung();
    }

    /**
     * No store build of this app grants premium without a purchase.
     */
    public static boolean isAlwaysPremium(){
        return false;
    }

    /**
     * The app's version name, or "" while there is no application context.
     */
    public static String getVersion(){
        Context context = WeatherApplication.getAppContext();
        try {
            // A null application context gives "" instead of a lookup, and so does an unknown
            // package name.
            return context == null ? "" : context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The store app's page of any package, in the store of this build.
     */
    public static String buildStoreUrl(String packageName){
        if(StoreTools.isAmazon()){
            return "amzn://apps/android?p=" + packageName;
        }
        return (StoreTools.isSamsung() ? SAMSUNG_MARKET_URL : GOOGLE_MARKET_URL) + packageName;
    }

    /**
     * The same page on the store's web site, for devices without the store app.
     */
    public static String buildWebStoreUrl(String packageName){
        if(StoreTools.isAmazon()){
            return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
        }
        if(StoreTools.isSamsung()){
            // Samsung has a single http address, so the app link and the web link are the same.
            return SAMSUNG_MARKET_URL + packageName;
        }
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static String getCurrentUser(){
        return uid;
    }

    public static void setCurrentUser(String uid){
        StoreTools.uid = uid;
    }

    /**
     * Link to this app's own store page; a null context gives "". On Amazon builds it is a fixed
     * URL with no package name added, while the other stores append the application's package
     * name.
     */
    public static String getMarketURL(Context context){
        String url = "";
        if(context == null)
            return url;

        if(StoreTools.isAmazon()){
            url = AMAZON_MARKET_URL;
        }else{
            if(StoreTools.isSamsung()){
                url = SAMSUNG_MARKET_URL;
            }else{
                url = GOOGLE_MARKET_URL;
            }
			
            url += context.getApplicationContext().getPackageName();
        }
        return url;
    }

    /**
     * Samsung builds open their screen by class name; every other build opens
     * PremiumStateActivity. The activity must be non-null.
     */
    public static void startPremiumStateActivity(Activity activity){
        if(StoreTools.isSamsung()){
            startSpecificBuyingActivity("com.evveza.meteoearth.preferences.SamsungPremiumStateActivity", activity);
        }else{
            Intent i = new Intent(activity, PremiumStateActivity.class);
            activity.startActivity(i);
        }
    }

    public static void startBuyingActivity(Context context) {
        if (StoreTools.isSamsung()) {
            startSpecificBuyingActivity("com.evveza.meteoearth.preferences.SamsungBuySubscriptionActivity", context);
        }else{
            LogUtil.logError(TAG, "default store ");
            Intent i = new Intent(context, BuySubscriptionActivity.class);
            context.startActivity(i);
        }
    }

    /**
     * Opens the buy screen on the premium feature the user asked for.
     */
    public static void startSubscription(Context context, BuySubscriptionActivity.PremiumFeature feature) {
        // On Samsung builds the feature is not passed on, and the Samsung purchase screen opens
        // with no extra.
        if (StoreTools.isSamsung()) {
            startSpecificBuyingActivity("com.evveza.meteoearth.preferences.SamsungBuySubscriptionActivity", context);
        }else{
            Intent i = new Intent(context, BuySubscriptionActivity.class);
            // The feature travels as its enum name string under EXTRA_FEATURE.
            i.putExtra(BuySubscriptionActivity.EXTRA_FEATURE, feature.name());
            context.startActivity(i);
        }
    }

    /**
     * Loading the class by name means this code needs no compile-time link to it. If the class is
     * missing, the error is logged and nothing is started.
     */
    public static void startSpecificBuyingActivity(String className, Context context) {
        try {
            Class clasa = Class.forName(className);
            Intent i = new Intent(context, clasa);
            context.startActivity(i);
        } catch (ClassNotFoundException e) {
            LogUtil.logError(TAG, "Missing activity  " + className + " " + e.getMessage());
        }
    }

    /**
     * Calls the static checkForPremium(Context) by reflection, which is why invoke gets a null
     * receiver. Each reflective failure is logged and swallowed. That includes an exception thrown
     * inside checkForPremium, which arrives wrapped as InvocationTargetException.
     */
    public static void invokePremiumCheckForSamsung(Context context) {
        try {
            Class clasa = Class.forName("com.evveza.meteoearth.preferences.SamsungStoreTools");
            Method m = clasa.getMethod("checkForPremium", Context.class);
            m.invoke(null, context);
        } catch (ClassNotFoundException e) {
            LogUtil.logError(TAG, "ClassNotFoundException  " + "com.evveza.meteoearth.preferences.SamsungStoreTools" + " " + e.getMessage());
        } catch (NoSuchMethodException e) {
            LogUtil.logError(TAG, "NoSuchMethodException  " + "com.evveza.meteoearth.preferences.SamsungStoreTools" + " " + e.getMessage());
        }catch (IllegalArgumentException e) {
            LogUtil.logError(TAG, "IllegalArgumentException  " + "com.evveza.meteoearth.preferences.SamsungStoreTools" + " " + e.getMessage());
        }catch (IllegalAccessException e) {
            LogUtil.logError(TAG, "IllegalAccessException  " + "com.evveza.meteoearth.preferences.SamsungStoreTools" + " " + e.getMessage());
        }catch (InvocationTargetException e) {
            LogUtil.logError(TAG, "InvocationTargetException  " + "com.evveza.meteoearth.preferences.SamsungStoreTools" + " " + e.getMessage());
        }
    }
}
