package pl.calvenix.util;

import android.text.TextUtils;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.LocalizedNameDao;
import pl.calvenix.db.dao.SettingsDao;
import pl.calvenix.model.LocalizedName;

/**
 * The user's language comes from the synced "lang" setting (pl_PL or en_EN) and is cached like
 * the currency in CurrencyUtils. Without the setting Polish is used.
 */
public class LangUtils {

	/**
	 * This cache is shared by the whole process and stays null until a non-empty setting has been
	 * read.
	 */
	private static String langString = null;

	/**
	 * Always LocalizedName.LANG_pl_PL or LANG_en_EN. An empty value is not cached, so the database
	 * is read again next time.
	 */
	private static String getLang(DbHelper dbHelper) {
		String lang = langString;
		if (TextUtils.isEmpty(lang) && dbHelper != null) {
			try {
				lang = new SettingsDao().getSettingValueFromDb(dbHelper, SettingsDao.LANG);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!TextUtils.isEmpty(lang)) {
				// Any value starting with "en" maps to en_EN and everything else to pl_PL. For
				// example, "en_US" gives en_EN and "de_DE" gives pl_PL.
				lang = lang.startsWith("en") ? LocalizedName.LANG_en_EN : LocalizedName.LANG_pl_PL;
				langString = lang;
			}
		}
		// With no cached or stored value, Polish is returned but not cached.
		return !TextUtils.isEmpty(lang) ? lang : LocalizedName.LANG_pl_PL;
	}

	/**
	 * The name in the user's language; "" instead of null.
	 */
	public static String getLocalizedName(DbHelper dbHelper, LocalizedName name) {
		String result = LocalizedName.LANG_en_EN.equals(getLang(dbHelper)) ? name.getEn_EN() : name.getPl_PL();
		return result != null ? result : "";
	}

	public static void setLocalizedName(DbHelper dbHelper, LocalizedName name, String value) {
		// Only the field of the current language is written; the other one keeps its value.
		if (LocalizedName.LANG_en_EN.equals(getLang(dbHelper))) {
			name.setEn_EN(value);
		} else {
			name.setPl_PL(value);
		}
	}

	/**
	 * name_pl_PL or name_en_EN.
	 */
	public static String getLocalizedNameColumn(DbHelper dbHelper) {
		return LocalizedNameDao.NAME_ + getLang(dbHelper);
	}

	/**
	 * "pl" or "en".
	 */
	public static String getLangIsoCode(DbHelper dbHelper) {
		// The first two characters of the code, for example "pl_PL" gives "pl".
		return getLang(dbHelper).substring(0, 2);
	}

	/**
	 * Call after the language setting may have changed so the next lookup reads it again.
	 */
	public static void clearLangString() {
		langString = null;
	}
}
