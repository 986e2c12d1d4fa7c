/*
 * Specializes the link table to dates. Each linked Date is stored as text through
 * DateUtils.formatDateForDb. getObjectsFromDb reads the many column of the rows whose one column
 * equals the owner's GUID and parses each value back with DateUtils.parseDateFromDb.
 */
package pl.calvenix.db.dao.generic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

import pl.calvenix.db.DbHelper;
import pl.calvenix.model.generic.GlobalEntity;
import pl.calvenix.util.DateUtils;

public abstract class BaseOneToManyDatesDao<O extends GlobalEntity> extends BaseOneToManyDao<O, Date> {

	/**
	 * Only the many column is selected, so each date is read at cursor index 0.
	 */
	private static final String[] SELECT_ALL_FIELDS = new String[] { MANY };

	@Override
	protected String getObjectValueForDb(Date many) {
		return DateUtils.formatDateForDb(many);
	}

	@Override
	public final ArrayList<Date> getObjectsFromDb(DbHelper dbHelper, O objectWithMany) throws JSONException {
		ArrayList<Date> manies = new ArrayList<Date>();
		SQLiteDatabase db = dbHelper.getDb();
		Cursor manyCursor = db.query(getTableName(), SELECT_ALL_FIELDS, getOneColumnName() + " = ?",
				new String[] { String.valueOf(objectWithMany.getGUID()) }, null, null, null, null);
		// An owner with no rows yields an empty list, not null.
		if (manyCursor.moveToFirst()) {
			do {
				Date many = DateUtils.parseDateFromDb(manyCursor.getString(0));
				manies.add(many);
			} while (manyCursor.moveToNext());
		}
		manyCursor.close();
		return manies;
	}

}
