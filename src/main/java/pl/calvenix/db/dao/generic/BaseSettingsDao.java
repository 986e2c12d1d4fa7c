/*
 * Treats a whole list of Setting rows as one item and forwards each operation to a SettingDao that
 * subclasses supply through createSettingDao. Each setting is keyed by its GUID, which holds the
 * setting name, so lookups, updates and inserts go through that DAO's GUID-based methods. The sync
 * methods apply the matching per-row GlobalEntityDao step to each setting in a list. toJSON writes
 * every setting into one shared JSON object.
 */
package pl.calvenix.db.dao.generic;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.SettingDao;
import pl.calvenix.model.Setting;

public abstract class BaseSettingsDao extends BaseDao<ArrayList<Setting>> {

	/**
	 * Set once in the constructor, and every other method depends on it.
	 */
	private SettingDao settingDao;

	public static final String SYNC_IN_PROGRESS = "sync_in_progress";

	public static final String SYNC_STATUS = "sync_status";

	/**
	 * Same text as GlobalEntityDao.GET_UPDATED_ITEMS. With ordinals SYNCED 0, UPDATED 1 and
	 * DELETED 2 it reads (sync_status=1 OR sync_status IS NULL OR (sync_status<>0 AND
	 * sync_status<>2)).
	 */
	public static final String GET_UPDATED_ITEMS = new StringBuilder("(").append(SYNC_STATUS).append("=")
			.append(GlobalEntityDao.SyncStatus.UPDATED.ordinal()).append(" OR ").append(SYNC_STATUS)
			.append(" IS NULL").append(" OR (").append(SYNC_STATUS).append("<>")
			.append(GlobalEntityDao.SyncStatus.SYNCED.ordinal()).append(" AND ").append(SYNC_STATUS).append("<>")
			.append(GlobalEntityDao.SyncStatus.DELETED.ordinal()).append(")").append(")").toString();

	protected abstract SettingDao createSettingDao();

	/**
	 * createSettingDao runs from this constructor before subclass field initializers, so an
	 * override must not read subclass fields.
	 */
	public BaseSettingsDao() {
		settingDao = createSettingDao();
	}

	@Override
	public String getCreateTableQuery() {
		return settingDao.getCreateTableQuery();
	}

	@Override
	public final String[] getSelectAllFields() {
		return settingDao.getSelectAllFields();
	}

	@Override
	public final ArrayList<Setting> createItem() {
		return new ArrayList<Setting>();
	}

	/**
	 * The name becomes the GUID, so getSettingFromDb with the same name finds the stored row.
	 */
	public final Setting createNewSetting(String name, String value) {
		Setting setting = settingDao.createItem();
		setting.setGUID(name);
		setting.setValue(value);
		return setting;
	}

	public final ArrayList<Setting> getFromDbIfUpdated(DbHelper dbHelper) throws JSONException {
		return settingDao.getObjectsFromDb(dbHelper, GET_UPDATED_ITEMS);
	}

	public final void update(DbHelper dbHelper, ArrayList<Setting> items) {
		// Each row is matched by GUID and marked UPDATED. A setting with no matching row is not
		// inserted, and per-item results are dropped.
		for (Setting setting : items) {
			updateItem(dbHelper, setting);
		}
	}

	private final boolean updateItem(DbHelper dbHelper, Setting item) {
		return settingDao.updateByGuid(dbHelper, item);
	}

	public final boolean insert(DbHelper dbHelper, Setting item) {
		// Inserts with status UPDATED and sync_in_progress set to false. A row id of -1 is taken as
		// failure.
		long id = settingDao.insert(dbHelper, settingDao.getContentValues(item, GlobalEntityDao.SyncStatus.UPDATED, false));
		return id != -1;
	}

	public final boolean insertOrUpdateByGUID(DbHelper dbHelper, Setting item) {
		return settingDao.insertOrUpdateByGUID(dbHelper, item);
	}

	/**
	 * Sets each setting's row to UPDATED with the in-progress flag on. The return value is true
	 * whatever the per-row results.
	 */
	public final boolean syncMarkedAsInProgress(DbHelper dbHelper, ArrayList<Setting> items) {
		for (Setting item : items) {
			settingDao.syncMarkedAsInProgress(dbHelper, item, GlobalEntityDao.SyncStatus.UPDATED);
		}
		return true;
	}

	/**
	 * A row becomes SYNCED only while its in-progress flag is still 1.
	 */
	public final boolean syncFinishedUpdate(DbHelper dbHelper, ArrayList<Setting> items) {
		for (Setting item : items) {
			settingDao.syncFinishedUpdate(dbHelper, item);
		}
		return true;
	}

	/**
	 * Each downloaded setting is updated if its GUID exists, otherwise inserted, in both cases as
	 * SYNCED.
	 */
	public final boolean syncFinishedDownloaded(DbHelper dbHelper, ArrayList<Setting> items) {
		for (Setting item : items) {
			settingDao.syncFinishedDownloaded(dbHelper, item);
		}
		return true;
	}

	@Override
	public void toJSON(JSONObject json, ArrayList<Setting> object) throws JSONException {
		// All settings go into the same object passed in, each written by settingDao.toJSON.
		for (Setting setting : object) {
			putItemToJSON(json, setting);
		}
	}

	private final void putItemToJSON(JSONObject json, Setting object) throws JSONException {
		settingDao.toJSON(json, object);
	}

	/**
	 * Reads the entry for the given key through the three-argument SettingDao.fromJSON into a new
	 * Setting.
	 */
	protected final Setting getItemFromJSON(JSONObject json, String key) throws JSONException {
		Setting setting = settingDao.createItem();
		settingDao.fromJSON(json, setting, key);
		return setting;
	}

	public final Setting getSettingFromDb(DbHelper dbHelper, String key) throws Exception {
		// Null when no row has that GUID; quotes in the key are escaped by getWhereByGuid.
		Setting setting = settingDao.getObjectFromDb(dbHelper, SettingDao.getWhereByGuid(key));
		return setting;
	}

	public final String getSettingValueFromDb(DbHelper dbHelper, String key) throws Exception {
		// Null both when the setting is missing and when its stored value is null.
		String result = null;
		Setting setting = getSettingFromDb(dbHelper, key);
		if (setting != null) {
			result = setting.getValue();
		}
		return result;
	}
}
