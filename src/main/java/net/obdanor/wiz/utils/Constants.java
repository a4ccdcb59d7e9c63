/*
 * Collects fixed values that other classes share, as public static final fields with no behaviour
 * of their own: web addresses with HTML anchor markup, a user-agent string, key strings, page
 * addresses, integer wait values, and the names used to fetch and store a splash ad image. Because
 * these are compile-time constants they are inlined into callers, so changing one means rebuilding
 * those callers.
 */
package net.obdanor.wiz.utils;

public class Constants {
    public static final String SPP_HOME_URL = "https://www.publisher.example/";
    public static final String SPP_HOME_LINK = "<a href=\"https://www.publisher.example/\">www.publisher.example</a>";
    public static final String AYLON_HOME_URL = "https://www.partner.example/";
    public static final String AYLON_HOME_LINK = "<a href=\"https://www.partner.example/\">www.partner.example/</a>";

    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.127 Mobile Safari/537.36 [FB_IAB/FB4A;FBAV/250.0.0.14.241;]";
    /**
     * Each key's value is its own field name in lower case, so the five keys never collide.
     */
    public static final String HOME_KEY = "home_key";
    public static final String AGENDA_KEY = "agenda_key";
    public static final String DELIVERY_KEY = "delivery_key";
    public static final String SAVED_KEY = "saved_key";
    public static final String SETTINGS_KEY = "settings_key";
    public static final String HOME_URL = "https://app.cityportal.example/?app=Y";
    public static final String AGENDA_URL = "https://app.cityportal.example/agenda?app=Y";
    public static final String DELIVERY_URL = "https://app.cityportal.example/index.php?pageaction=kat&modid=16&app=Y";
    public static final String SAVED_URL = "https://app.cityportal.example/index.php?pageaction=kat&modid=1&sctid=5&app=Y";
    public static final String TERMS_AND_CONDITIONS_URL = "https://www.publisher.example/terms--conditions.html";
    public static final int SPLASH_TIME_TO_WAIT = 3000;
    public static final int AD_SPLASH_TIME_TO_WAIT = 4000;
    public static final int DEFAULT_AD_TO_LOAD_TIME_TO_WAIT = 500;
    public static final String AD_IMAGE_BASE_URL = "https://banners.example";
    /**
     * This path has no leading slash and the base above has no trailing one, so whoever joins them
     * must add the separator.
     */
    public static final String AD_IMAGE_URL = "_xml_feed/wiz_app_cy/_generate_XML_feeds/splash_ads.php";
    public static final String SPLASH_AD_IMAGE_FOLDER = "splash_ad_image_folder";
    public static final String SPLASH_AD_IMAGE_FILENAME = "splash_ad.jpg";
    public static final String SPLASH_AD_IMAGE_PREV_FILENAME = "splash_prev_ad.jpg";
}
