/*
 * Holds URL templates for the in-app info, help and broadcast pages, plus one social profile link.
 * Each %s is filled with String.format before use, usually with a language code.
 */
package com.evveza.meteoearth.utils;

public interface Constants {
    /**
     * Takes two arguments, in this order: first the language code, then the version.
     */
    public static final String PAGE_WHATS_NEW = "http://www.info-pages.example/fileadmin/app/pages.php?loadSection=meteoearth_whats_new&langCode=%s&version=%s";
    public static final String PAGE_INFO = "http://www.info-pages.example/fileadmin/app/pages.php?loadSection=meteoearth_info&langCode=%s";
    public static final String PAGE_FAQ = "http://www.info-pages.example/fileadmin/app/pages.php?loadSection=meteoearth_faq&langCode=%s";
    public static final String PAGE_HELP = "http://www.help-pages.example/fileadmin/app/pages.php?loadSection=iPhone_help&langCode=%s";

    public static final String PAGE_RADAR_HELP = "http://www.help-pages.example/fileadmin/app/pages.php?loadSection=wparad&langCode=%s";
    public static final String PAGE_SAT_HELP = "http://www.help-pages.example/fileadmin/app/pages.php?loadSection=wpasat&langCode=%s";
    public static final String PAGE_WEATHER_HELP = "http://www.help-pages.example/fileadmin/app/pages.php?loadSection=iPhone_weather&langCode=%s";
    public static final String PAGE_PROMO_HELP = "http://www.help-pages.example/fileadmin/app/pages.php?loadSection=iPhone_premium&langCode=%s";
    public static final String PAGE_SEARCH_HELP = "http://www.help-pages.example/fileadmin/app/pages.php?loadSection=iPhone_favourites&langCode=%s";
    public static final String PAGE_BROADCAST = "http://www.info-pages.example/fileadmin/app/pages.php?loadSection=meteoearth_broadcast&langCode=%s";
    /**
     * A fixed link with no placeholder, unlike the templates above.
     */
    public static final String PAGE_TWITTER = "https://twitter.com/ExampleApp";
}
