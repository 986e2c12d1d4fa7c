/*
 * Keeps user settings such as month start day, language, currency and the notification switch as
 * key/value rows through BaseSettingsDao. An anonymous SettingDao shares this object's table and
 * JSON names and decides how each setting is typed when written to JSON.
 */
package pl.calvenix.db.dao;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.dao.generic.BaseSettingsDao;
import pl.calvenix.model.Setting;

/**
 * Settings Dao
 * 
 */
public class SettingsDao extends BaseSettingsDao {

	public static final String MONTH_START_DAY = "month_start_day";
	public static final String TABLE_NAME = "settings_table";
	public static final String USER_CURRENCY = "user_currency";
	public static final String LANG = "lang";
	public static final String NOTIFICATIONS_AVAILABLE = "notifications_available";

	public static String GET_UPDATED_ITEMS;

	@Override
	protected SettingDao createSettingDao() {
		return new SettingDao() {
			@Override
			public String getTableName() {
				return SettingsDao.this.getTableName();
			}

			@Override
			public String getJsonObjectName() {
				return SettingsDao.this.getJsonObjectName();
			}

			@Override
			public void toJSON(JSONObject json, Setting item) throws JSONException {
				// Currency and language are never written to JSON. Of the rest, month start day
				// goes out as an int, the notification switch as a boolean that is true only for
				// the stored text "1", and any other key as text.
				if(!USER_CURRENCY.equals(item.getGUID()) && !LANG.equals(item.getGUID())) {
					if (USER_CURRENCY.equals(item.getGUID())) {
						json.put(item.getGUID(), item.getValue());
					} else if (LANG.equals(item.getGUID())) {
						json.put(item.getGUID(), item.getValue());
					} else if (MONTH_START_DAY.equals(item.getGUID())) {
						// Integer.parseInt throws NumberFormatException if the stored day is not a
						// plain integer, for example "" or "5a".
						json.put(item.getGUID(), Integer.parseInt(item.getValue()));
					} else if(NOTIFICATIONS_AVAILABLE.equals(item.getGUID())) {
						json.put(item.getGUID(), "1".equals(item.getValue()));
					} else {
						json.put(item.getGUID(), item.getValue());
					}
				}
			}
		};
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getJsonObjectName() {
		return "settings";
	}

	@Override
	public void fromJSON(JSONObject json, ArrayList<Setting> list) throws JSONException {
		list.add(getItemFromJSON(json, MONTH_START_DAY));
		list.add(getItemFromJSON(json, NOTIFICATIONS_AVAILABLE));
		list.add(getItemFromJSON(json, LANG));
		list.add(getItemFromJSON(json, USER_CURRENCY));
	}

}
