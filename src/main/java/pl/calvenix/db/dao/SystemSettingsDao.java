/*
 * Keeps system settings as key/value rows through BaseSettingsDao: two app keys and the parent
 * group IDs for expense and profit groups. Its anonymous SettingDao shares this object's table and
 * JSON names. It writes each value unchanged as text under its key, the GUID.
 */
package pl.calvenix.db.dao;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.dao.generic.BaseSettingsDao;
import pl.calvenix.model.Setting;

/**
 * System settings dao.
 * 
 */
public class SystemSettingsDao extends BaseSettingsDao {

	public static final String FACEBOOK_APP_ID = "facebook_app_id";
	public static final String FACEBOOK_APP_PERMISSIONS = "facebook_app_permissions";
	public static final String EXPENSE_PARENT_GROUP_ID = "expense_parent_group_id";
	public static final String PROFIT_PARENT_GROUP_ID = "profit_parent_group_id";
	public static final String TABLE_NAME = "system_settings_table";

	@Override
	protected SettingDao createSettingDao() {
		return new SettingDao() {
			@Override
			public String getTableName() {
				return SystemSettingsDao.this.getTableName();
			}

			@Override
			public String getJsonObjectName() {
				return SystemSettingsDao.this.getJsonObjectName();
			}

			@Override
			public void toJSON(JSONObject json, Setting item) throws JSONException {
				json.put(item.getGUID(), item.getValue());
			}
		};
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getJsonObjectName() {
		return "system_settings";
	}

	@Override
	public void fromJSON(JSONObject json, ArrayList<Setting> list) throws JSONException {
		list.add(getItemFromJSON(json, FACEBOOK_APP_ID));
		list.add(getItemFromJSON(json, FACEBOOK_APP_PERMISSIONS));
		list.add(getItemFromJSON(json, EXPENSE_PARENT_GROUP_ID));
		list.add(getItemFromJSON(json, PROFIT_PARENT_GROUP_ID));
	}

}
