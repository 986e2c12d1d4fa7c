/*
 * Maintains a link table that ties one owner entity, identified by its GUID, to many values stored
 * as text. Each row holds an autoincrement _id, the owner's GUID in column one and a
 * subclass-chosen string for the linked value in column many. insertByOne writes one row per
 * value, and the delete methods remove rows by either side. setAsUpdatedByMany uses the table as a
 * subquery to flag owners as UPDATED through the owner's DAO. Subclasses supply the table name,
 * how a value becomes text and how values are read back.
 */
package pl.calvenix.db.dao.generic;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONException;

import pl.calvenix.db.DbHelper;
import pl.calvenix.model.generic.GlobalEntity;

public abstract class BaseOneToManyDao<O extends GlobalEntity, M> {

	public static final String MANY = "many";

	public static final String ONE = "one";

	public static final String LOCAL_ID = "_id";

	public String getCreateTableQuery() {
		// @formatter:off
		return "CREATE TABLE " + getTableName() + " (_id integer primary key autoincrement, " + getOneColumnName()
				+ " text, " + getManyColumnName() + " text " + ")";
		// @formatter:on
	}

	protected static String getOneColumnName() {
		return ONE;
	}

	protected static String getManyColumnName() {
		return MANY;
	}

	public abstract String getTableName();

	public final void createTable(SQLiteDatabase db) {
		db.execSQL(getCreateTableQuery());
	}

	public final void dropTableIfExists(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + getTableName());
	}

	/**
	 * Adds one row per element and removes no existing links, so calling it twice for the same
	 * owner stores each pair twice; a null list inserts nothing.
	 */
	public void insertByOne(DbHelper dbHelper, O objectWithMany, ArrayList<M> manies) {
		if (manies != null) {
			final int size = manies.size();
			// One ContentValues is reused, so it is cleared before each row to avoid carrying over
			// columns.
			ContentValues values = new ContentValues();
			for (int i = 0; i < size; i++) {
				values.clear();
				values.put(getOneColumnName(), objectWithMany.getGUID());
				values.put(getManyColumnName(), getObjectValueForDb(manies.get(i)));
				dbHelper.getDb().insert(getTableName(), null, values);
			}
		}
	}

	/**
	 * For a table named links this builds guid IN (SELECT links.one FROM links WHERE links.many =
	 * 'x'), so every owner linked to x is marked UPDATED. setAsUpdatedByWhere also skips owners
	 * already DELETED. A null manyGuid becomes the text null through String.valueOf.
	 */
	public <OD extends GlobalEntityDao<O>> boolean setAsUpdatedByMany(DbHelper dbHelper, OD oneDao, String manyGuid) {
		// quotes are doubled so the value stays inside the SQL string literal
		final StringBuilder whereBuilder = new StringBuilder().append(GlobalEntityDao.GUID + " IN (")
				.append("SELECT ").append(getTableName()).append(".").append(getOneColumnName()).append(" FROM ")
				.append(getTableName()).append(" ").append("WHERE ").append(getTableName()).append(".")
				.append(getManyColumnName()).append(" = '").append(String.valueOf(manyGuid).replace("'", "''"))
				.append("'").append(")");
		return oneDao.setAsUpdatedByWhere(dbHelper, whereBuilder.toString());
	}

	/**
	 * The owner's GUID is bound as an argument; the result is the number of link rows removed, 0
	 * when the owner had none.
	 */
	public int deleteByOne(DbHelper dbHelper, O objectWithMany) {
		return dbHelper.getDb().delete(getTableName(), getOneColumnName() + " = ?",
				new String[] { String.valueOf(objectWithMany.getGUID()) });
	}

	public int deleteByMany(DbHelper dbHelper, String manyGuid) {
		return dbHelper.getDb().delete(getTableName(), getManyColumnName() + " = ?",
				new String[] { String.valueOf(manyGuid) });
	}

	public abstract ArrayList<M> getObjectsFromDb(DbHelper dbHelper, O objectWithMany) throws JSONException;

	protected abstract String getObjectValueForDb(M many);

}
