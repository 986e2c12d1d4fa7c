/*
 * Holds the preference file name and key names for stored Facebook login data, plus a method
 * returning the app id.
 */
package pl.calvenix.social;

public class FacebookConstants {

    private static final String APPID = "YOUR_FACEBOOK_APP_ID";

    public static final String PREFS = "FACEBOOK_PREFS";
    public static final String PREFS_TOKEN = "facebook_token";
    public static final String PREFS_TOKEN_EXPIRES = "token_expires";
    public static final String PREFS_USERNAME = "username";

    public static String getFacebookAppID() {
        return "YOUR_FACEBOOK_APP_ID_2";
    }
}
