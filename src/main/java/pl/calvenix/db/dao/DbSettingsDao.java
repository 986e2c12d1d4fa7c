/*
 * Keeps database-level settings as key/value rows in their own table, using the generic settings
 * logic of BaseSettingsDao. An anonymous SettingDao handles rows and JSON, and takes its table and
 * JSON names from the outer object, so both always agree.
 */
package pl.calvenix.db.dao;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.generic.BaseSettingsDao;
import pl.calvenix.model.Setting;

/**
 * Database Settings Dao
 * 
 */
public class DbSettingsDao extends BaseSettingsDao {

	public static final String LAST_SYNC_DATE = "last_sync_date";
	public static final String LIMIT = "limit";
	public static final String TABLE_NAME = "db_settings_table";

	@Override
	protected SettingDao createSettingDao() {
		return new SettingDao() {
			@Override
			public String getTableName() {
				return DbSettingsDao.this.getTableName();
			}

			@Override
			public String getJsonObjectName() {
				return DbSettingsDao.this.getJsonObjectName();
			}

			@Override
			public void toJSON(JSONObject json, Setting item) throws JSONException {
				json.put(item.getGUID(), item.getValue());
			}
		};
	}

	/**
	 * Builds a Setting keyed by settingKey and passes it to insertOrUpdateByGUID. GUID is declared
	 * unique in SettingDao's table, so each key has at most one row.
	 */
	public void updateSetting(DbHelper dbHelper, String settingKey, String value) {
		Setting itemToUpdate = createNewSetting(settingKey, value);
		insertOrUpdateByGUID(dbHelper, itemToUpdate);

	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getJsonObjectName() {
		return "db_settings";
	}

	@Override
	public void fromJSON(JSONObject json, ArrayList<Setting> list) throws JSONException {
		list.add(getItemFromJSON(json, LAST_SYNC_DATE));
	}

}
