/*
 * Adds local-row handling for entities identified by an integer id in column _id. Subclasses
 * extend toDatabase and fromDatabase to map their fields, and the generic insert and query methods
 * drive those hooks. Reads rely on column order, with _id first in getSelectAllFields. Each query
 * method closes its cursor before returning, except getCursor, which hands the open cursor to the
 * caller.
 */
package pl.calvenix.db.dao.generic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.model.generic.Entity;

public abstract class EntityDao<T extends Entity> extends BaseDao<T> {

	public static final String _ID = "_id";

	/**
	 * A null entity gives empty values, which GlobalEntityDao uses to change only sync columns.
	 */
	protected final ContentValues getContentValues(T entity) {
		ContentValues values = new ContentValues();
		if (entity != null) {
			toDatabase(values, entity);
		}
		return values;
	}

	/**
	 * Writes nothing here; overrides call super first and then add their own columns.
	 */
	protected void toDatabase(ContentValues values, T entity) {
	}

	protected void fromDatabase(DbHelper dbHelper, Cursor dbCursor, T entity) throws JSONException {
		// Assumes _id is the first selected column.
		entity.setLocalId(dbCursor.getInt(0));
	}

	@Override
	public void toJSON(JSONObject json, T object) throws JSONException {
	}

	@Override
	public void fromJSON(JSONObject json, T object) throws JSONException {
	}

	/**
	 * The new row id becomes the local id; a failed insert sets it to -1 and returns false.
	 */
	public boolean insert(DbHelper dbHelper, T entity) {
		long id = insert(dbHelper, getContentValues(entity));
		entity.setLocalId((int) id);
		return id != -1;
	}

	protected final long insert(DbHelper dbHelper, ContentValues values) {
		return dbHelper.getDb().insert(getTableName(), null, values);
	}

	public final T getObjectFromDb(DbHelper dbHelper, String where) throws JSONException {
		// Fetches at most one row in SQLite's default order.
		return getObjectFromDb(dbHelper, where, null, "1");
	}

	public final T getObjectFromDb(DbHelper dbHelper, String where, String orderBy, String limit) throws JSONException {
		T entity = null;
		SQLiteDatabase db = dbHelper.getDb();
		Cursor c = db.query(getTableName(), getSelectAllFields(), where, null, null, null, orderBy, limit);
		// Returns null when no row matches.
		if (c.moveToFirst()) {
			entity = createItem();
			fromDatabase(dbHelper, c, entity);
		}
		c.close();
		return entity;
	}

	/**
	 * null means every row from a Database
	 */
	public final ArrayList<T> getObjectsFromDb(DbHelper dbHelper, String where) throws JSONException {
		ArrayList<T> entities = new ArrayList<T>();
		T entity = null;

		SQLiteDatabase db = dbHelper.getDb();
		Cursor c = db.query(getTableName(), getSelectAllFields(), where, null, null, null, null, null);

		if (c.moveToFirst()) {
			do {
				entity = createItem();
				fromDatabase(dbHelper, c, entity);
				entities.add(entity);
				entity = null;
			} while (c.moveToNext());
		}
		c.close();
		return entities;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getCursor(DbHelper dbHelper, String[] columns, String where, String[] whereArgs, String groupBy,
			String having, String orderBy, String limit) {
		SQLiteDatabase db = dbHelper.getDb();
		Cursor c = db.query(getTableName(), columns, where, whereArgs, groupBy, having, orderBy, limit);
		return c;
	}
}
