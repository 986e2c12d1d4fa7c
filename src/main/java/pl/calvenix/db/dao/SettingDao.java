/*
 * Abstract base for key/value settings tables: each row is one setting whose GUID is its key and
 * whose value is text. It supplies the table layout and the row mapping. Subclasses supply the
 * table name and JSON name and write the JSON form in toJSON.
 */
package pl.calvenix.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.model.Setting;

/**
 * Setting dao.
 * 
 */
public abstract class SettingDao extends GlobalEntityDao<Setting> {
    public static final String VALUE = "value";
    /**
     * Unlike the other DAOs here, these names carry no table prefix and the array is public.
     * Position 2 is VALUE, which fromDatabase reads.
     */
    public static final String[] SELECT_ALL_FIELDS = new String[] {_ID,
            GUID, VALUE};

    @Override
    public String getCreateTableQuery() {
        StringBuilder result = new StringBuilder("CREATE TABLE ").append(
                getTableName()).append("(");
        result.append(_ID + " integer primary key autoincrement, ");
        result.append(GUID + " text unique, ");
        result.append(SYNC_STATUS + " integer, ");
        result.append(SYNC_IN_PROGRESS + " bool, ");
        result.append(VALUE + " text");
        result.append(" )");
        return result.toString();
    }

    @Override
    public abstract String getTableName();

    @Override
    public String[] getSelectAllFields() {
        return SELECT_ALL_FIELDS;
    }

    @Override
    public Setting createItem() {
        return new Setting();
    }

    @Override
    protected void toDatabase(ContentValues values, Setting item) {
        super.toDatabase(values, item);
        values.put(VALUE, item.getValue());
    }

    @Override
    protected void fromDatabase(DbHelper dbHelper, Cursor cursor, Setting item)
            throws JSONException {
        super.fromDatabase(dbHelper, cursor, item);
        int i = 2;
        item.setValue(cursor.getString(i++));
    }

    @Override
    public abstract void toJSON(JSONObject json, Setting item)
            throws JSONException;

    /**
     * Takes one key of a flat settings object: the key becomes the GUID and its value becomes the
     * text. getString throws JSONException when the key is absent.
     */
    public void fromJSON(JSONObject json, Setting item, String name)
            throws JSONException {
        item.setGUID(name);
        item.setValue(json.getString(name));
    }
}
