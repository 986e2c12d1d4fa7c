/*
 * Specializes the link table to links between entities. Each linked entity is stored by its GUID.
 * Reading joins the link table with the linked entity's table on many = guid, and the DAO passed
 * to the constructor turns each result row into a full entity. The overloads that take an entity
 * pass its GUID to the string-based methods of BaseOneToManyDao.
 */
package pl.calvenix.db.dao.generic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONException;

import pl.calvenix.db.DbHelper;
import pl.calvenix.model.generic.GlobalEntity;

public abstract class BaseOneToManyItemsDao<O extends GlobalEntity, M extends GlobalEntity, MD extends GlobalEntityDao<M>>
		extends BaseOneToManyDao<O, M> {

	/**
	 * Supplies the joined table name, the selected columns, new items and the row mapping for
	 * linked entities.
	 */
	private MD manyDao;

	public BaseOneToManyItemsDao(MD manyDao) {
		this.manyDao = manyDao;
	}

	@Override
	protected String getObjectValueForDb(M many) {
		return many.getGUID();
	}

	@Override
	public final ArrayList<M> getObjectsFromDb(DbHelper dbHelper, O objectWithMany) throws JSONException {
		ArrayList<M> manies = new ArrayList<M>();
		// Produces, for example, links JOIN tasks ON many = guid. The ON clause and the one = ?
		// filter use unqualified names, which SQLite resolves only while a single joined table has
		// a column of that name.
		StringBuilder joinQuery = new StringBuilder(getTableName()).append(" ").append("JOIN ")
				.append(manyDao.getTableName()).append(" ON ").append(getManyColumnName()).append(" = ")
				.append(GlobalEntityDao.GUID);
		SQLiteDatabase db = dbHelper.getDb();
		Cursor manyCursor = db.query(joinQuery.toString(), manyDao.getSelectAllFields(), getOneColumnName() + " = ?",
				new String[] { String.valueOf(objectWithMany.getGUID()) }, null, null, null, null);
		if (manyCursor.moveToFirst()) {
			do {
				M m = manyDao.createItem();
				// The columns come from manyDao.getSelectAllFields, so the indexes that its
				// fromDatabase expects line up with this cursor.
				manyDao.fromDatabase(dbHelper, manyCursor, m);
				manies.add(m);
			} while (manyCursor.moveToNext());
		}
		manyCursor.close();
		return manies;
	}

	/**
	 * Marks as updated every object on the one side that is linked to the
	 * given {@code many} object.
	 */
	public <OD extends GlobalEntityDao<O>> boolean setAsUpdatedByMany(DbHelper dbHelper, OD oneDao, M many) {
		return setAsUpdatedByMany(dbHelper, oneDao, many.getGUID());
	}

	public int deleteByMany(DbHelper dbHelper, M many) {
		return deleteByMany(dbHelper, many.getGUID());
	}
}
