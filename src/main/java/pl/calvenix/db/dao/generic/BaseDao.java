/*
 * Abstract base for a table-backed data access object over items of type T. Subclasses supply the
 * table name, the selected columns, the create statement, an empty item and the JSON mapping. This
 * class uses those to create or drop the table and to wrap toJSON into a new object.
 */
package pl.calvenix.db.dao.generic;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDao<T> {
	public static final String GET_ALL_ITEMS = "";

    /**
     * A single constant literal column, for queries that only need to know whether a row exists,
     * as in GlobalEntityDao.isItemInDb.
     */
    public static final String[] SELECT_NO_FIELDS = {"''"};

	public abstract String getTableName();

	public abstract String[] getSelectAllFields();

	public abstract void toJSON(JSONObject json, T object) throws JSONException;

	public abstract void fromJSON(JSONObject json, T object) throws JSONException;

	/**
	 * Creates a fresh JSONObject and lets the subclass fill it, so callers never build the object
	 * themselves.
	 */
	public final JSONObject getJSONObject(T object) throws JSONException {
		JSONObject json = new JSONObject();
		toJSON(json, object);
		return json;
	}

	public abstract String getJsonObjectName();

    public abstract String getCreateTableQuery();

	public abstract T createItem();

	public void createTable(SQLiteDatabase db) {
		db.execSQL(getCreateTableQuery());
	}

	public void dropTableIfExists(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + getTableName());
	}

}
