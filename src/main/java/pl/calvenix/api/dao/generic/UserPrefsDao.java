/*
 * Stores account data in the app's default shared preferences and per-user settings in a separate
 * preferences file. The credentials and the token go in the default file. The name of the per-user
 * file comes from an MD5 hash of the saved user's string to be hashed, so switching the saved user
 * switches which settings file is read. When that string is empty, no per-user file can be
 * resolved. The readers then fall back to defaults, while the setters expect a saved user.
 */
package pl.calvenix.api.dao.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import pl.calvenix.R;
import pl.calvenix.api.entity.User;
import pl.calvenix.api.entity.UserToken;
import pl.calvenix.util.Utils;

public class UserPrefsDao {
	
	public static final int MONTH_START_THRESHOLD = 16;

	public static void saveUser(final Context context, final User user) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Passing null overwrites all four keys with empty strings rather than removing them.
		prefsEditor.putString("login", user != null ? user.getLogin() : "");
		prefsEditor.putString("password", user != null ? user.getPasswordMD5() : "");
		prefsEditor.putString("facebook_token", user != null ? user.getFacebookToken() : "");
		prefsEditor.putString("facebook_email", user != null ? user.getFacebookEmail() : "");
		// commit writes synchronously; its success flag is ignored.
		prefsEditor.commit();
	}
	
	public static User getUser(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Never returns null; keys that are absent are read as empty strings.
		User user = new User();
		user.setLogin(prefs.getString("login", ""));
		user.setPasswordMD5(prefs.getString("password", ""));
		user.setFacebookToken(prefs.getString("facebook_token", ""));
		user.setFacebookEmail(prefs.getString("facebook_email", ""));
		return user;
	}
	
	public static String getCurrentUserPinCode(final Context ctx) {
		SharedPreferences prefs = getCurrentUserSharedPrefs(ctx);
		String pin = "";
		// An empty PIN is returned both when none is stored and when no per-user file can be
		// resolved.
		if (prefs != null)
			pin = prefs.getString("user_pin", "");
		return pin;
	}
	
	public static void setCurrentUserPinCode(final Context context, final String newPin) {
		SharedPreferences prefs = getCurrentUserSharedPrefs(context);
		// Needs a saved user, as the per-user preferences are used without a null check.
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("user_pin", newPin);
		prefsEditor.commit();
	}
	
	public static boolean isCurrentUserPinEnabled(Context ctx) {
		SharedPreferences prefs = getCurrentUserSharedPrefs(ctx);
		// Off by default, and also off when no per-user file exists.
		return prefs != null && prefs.getBoolean(ctx.getString(R.string.settings_pin_key), false);
	}
	
	public static boolean isCurrentUserReminderEnabled(Context ctx) {
		SharedPreferences prefs = getCurrentUserSharedPrefs(ctx);
		// Unlike the other flags, reminders default to on, including when there is no per-user
		// file.
		return prefs == null || prefs.getBoolean(ctx.getString(R.string.settings_notifications_key), true);
	}
	
	public static int getMonthStart(Context ctx) {
		SharedPreferences prefs = getCurrentUserSharedPrefs(ctx);
		// Defaults to 1, both when the key is absent and when there is no per-user file.
		return prefs != null ? prefs.getInt(ctx.getString(R.string.settings_month_start_key), 1) : 1;
	}
	
	public static void setMonthStart(Context ctx, int monthStart) {
		SharedPreferences prefs = getCurrentUserSharedPrefs(ctx);
		// As with the PIN setter, this needs a resolvable per-user file.
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(ctx.getString(R.string.settings_month_start_key), monthStart);
		prefsEditor.commit();
	}
	
	public static boolean isCurrentUserAutoSyncEnabled(Context ctx) {
		SharedPreferences prefs = getCurrentUserSharedPrefs(ctx);
		return prefs != null && prefs.getBoolean(ctx.getString(R.string.settings_synchronization_auto_key), false);
	}

	public static SharedPreferences getCurrentUserSharedPrefs(final Context ctx) {
		return getUserSharedPrefs(ctx, null);
	}
	
	private static String getUserPrefsHash(final Context context, User user) throws Exception {
		// With a null user, the user saved by saveUser is hashed instead.
		if (user == null)
			user = getUser(context);
		String strToHash = user.getStringToBeHashed();
		// Throwing here makes getUserSharedPrefs return null instead of opening a file shared by
		// every user with an empty string.
		if (TextUtils.isEmpty(strToHash)) {
			throw new Exception("EMPTY STRING TO HASH FROM USER");
		}
		return Utils.MD5Hash(strToHash);
	}

	public static SharedPreferences getUserSharedPrefs(final Context ctx, User user) {
		SharedPreferences sharedPreferences = null;
		try {
			// The file name is "pl.calvenix_" plus the hash, so each distinct string to be hashed
			// gets its own private preferences file.
			String prefsName = "pl.calvenix_" + getUserPrefsHash(ctx.getApplicationContext(), user);
			sharedPreferences = ctx.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sharedPreferences;
	}
	
	public static void saveUserToken(final Context context, final UserToken userToken) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("token", userToken != null ? userToken.getToken() : "");
		// A null token stores an empty string and an expiry of -1.
		prefsEditor.putLong("expireDate", userToken != null ? userToken.getExpireDate() : -1);
		prefsEditor.commit();
	}
	
	public static UserToken getUserToken(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		UserToken userToken = new UserToken();
		userToken.setToken(prefs.getString("token", ""));
		// The -1 default for a missing expiry matches the value stored when the token is cleared.
		userToken.setExpireDate(prefs.getLong("expireDate", -1));
		return userToken;
	}
}
