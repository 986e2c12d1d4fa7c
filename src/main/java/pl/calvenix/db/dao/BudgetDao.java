/*
 * Stores one budget amount per month in budget_table and maps budgets to and from database rows
 * and JSON, with the inherited base handling the _id, guid and sync columns. Month lookups turn a
 * date into a month key with DateUtils and match the month_year text exactly. The date can first
 * be shifted by a custom first day of the month. When no row matches, getBudgetByMonth inserts one
 * with a fresh random GUID. That row takes the amount of the latest earlier month, or 0 if there
 * is none.
 */
package pl.calvenix.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.model.Budget;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.JsonUtils;

public class BudgetDao extends GlobalEntityDao<Budget> {
	public static final String TABLE_NAME = "budget_table";

	public static final String AMOUNT = "amount";
	public static final String MONTH_YEAR = "month_year";

	/**
	 * Column order here fixes the cursor indexes read in fromDatabase: amount is 2 and month_year
	 * is 3.
	 */
	private static final String[] SELECT_ALL_FIELDS = { TABLE_NAME + "._id", TABLE_NAME + ".guid", TABLE_NAME + "." + AMOUNT,
			TABLE_NAME + "." + MONTH_YEAR };

	@Override
	public String getCreateTableQuery() {
		// month_year has no unique constraint, so keeping one row per month depends on looking up
		// before creating, as getBudgetByMonth does under its lock.
		return "CREATE TABLE " + getTableName() + " (_id integer primary key autoincrement, guid text unique, sync_status"
				+ " integer, sync_in_progress bool, " + AMOUNT + " real, " + MONTH_YEAR + " text )";
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getJsonObjectName() {
		return "budget";
	}

	@Override
	public String[] getSelectAllFields() {
		return SELECT_ALL_FIELDS;
	}

	@Override
	public Budget createItem() {
		return new Budget();
	}

	@Override
	protected void toDatabase(ContentValues cv, Budget item) {
		super.toDatabase(cv, item);

		cv.put(AMOUNT, item.getAmount());
		cv.put(MONTH_YEAR, item.getMonthYear());
	}

	@Override
	protected void fromDatabase(DbHelper dbHelper, Cursor cursor, Budget item) throws JSONException {
		super.fromDatabase(dbHelper, cursor, item);

		item.setAmount(cursor.getDouble(2));
		item.setMonthYear(cursor.getString(3));
	}

	@Override
	public void toJSON(JSONObject jsonObject, Budget item) throws JSONException {
		super.toJSON(jsonObject, item);

		jsonObject.put(AMOUNT, item.getAmount());
		jsonObject.put(MONTH_YEAR, item.getMonthYear());
	}

	@Override
	public void fromJSON(JSONObject jsonObject, Budget item) throws JSONException {
		super.fromJSON(jsonObject, item);

		item.setAmount(JsonUtils.getDouble(jsonObject, AMOUNT));
		item.setMonthYear(JsonUtils.getString(jsonObject, MONTH_YEAR));
	}

	/**
	 * Returns null instead of creating a row. The date is normalized with firstDayOfMonth first,
	 * so the key matches the one getBudgetByMonth would create.
	 */
	public Budget getBudgetByMonthOrNull(DbHelper dbHelper, Date date, int firstDayOfMonth) throws Exception {
		synchronized (dbHelper) {
			final Date monthYear = DateUtils.getMonthYearForDate(date, firstDayOfMonth);
			return getObjectFromDb(dbHelper, TABLE_NAME + "." + MONTH_YEAR + "='" + DateUtils.formatMonthYearDate(monthYear) + "'");
		}
	}

	/**
	 * Does not lock dbHelper itself; getBudgetByMonth calls it while holding that lock.
	 */
	public Budget createBudgetForMonth(DbHelper dbHelper, Date date, int firstDayOfMonth) throws Exception {
		final Date monthYear = DateUtils.getMonthYearForDate(date, firstDayOfMonth);

		// Moves the four characters from position 4 ahead of the first two, so a stored value like
		// 05/2023 becomes 202305 and compares as text in month order against formatYearMonthDate.
		final String monthFunc = "(SUBSTR(" + TABLE_NAME + "." + MONTH_YEAR + ",4,4) || SUBSTR(" + TABLE_NAME + "." + MONTH_YEAR + ",1,2))";
		// Sorting descending with limit 1 picks the latest month strictly before the target, so
		// the new month carries over that amount.
		final Budget lastUserBudget = getObjectFromDb(dbHelper, monthFunc + "<'" + DateUtils.formatYearMonthDate(monthYear) + "'", monthFunc
				+ " DESC", "1");

		final Budget newBudget = new Budget();
		newBudget.setMonthYear(DateUtils.formatMonthYearDate(monthYear));
		newBudget.setGUID(UUID.randomUUID().toString());
		newBudget.setAmount(lastUserBudget != null ? lastUserBudget.getAmount() : 0);
		this.insert(dbHelper, newBudget);

		return newBudget;
	}

	/**
	 * Treats date as the month key as it stands, without the firstDayOfMonth shift.
	 */
	public Budget createBudgetForMonth(DbHelper dbHelper, Date date) throws Exception {
		final String monthFunc = "(SUBSTR(" + TABLE_NAME + "." + MONTH_YEAR + ",4,4) || SUBSTR(" + TABLE_NAME + "." + MONTH_YEAR + ",1,2))";
		final Budget lastUserBudget = getObjectFromDb(dbHelper, monthFunc + "<'" + DateUtils.formatYearMonthDate(date) + "'", monthFunc
				+ " DESC", "1");

		final Budget newBudget = new Budget();
		newBudget.setMonthYear(DateUtils.formatMonthYearDate(date));
		newBudget.setGUID(UUID.randomUUID().toString());
		newBudget.setAmount(lastUserBudget != null ? lastUserBudget.getAmount() : 0);
		this.insert(dbHelper, newBudget);

		return newBudget;
	}

	/**
	 * createBudgetForMonth normalizes the original date again, so it builds the same month key
	 * that this lookup missed.
	 */
	public Budget getBudgetByMonth(DbHelper dbHelper, Date date, int firstDayOfMonth) throws Exception {
		synchronized (dbHelper) {
			final Date monthYear = DateUtils.getMonthYearForDate(date, firstDayOfMonth);

			Budget budget = getObjectFromDb(dbHelper, TABLE_NAME + "." + MONTH_YEAR + "='" + DateUtils.formatMonthYearDate(monthYear) + "'");
			if (budget == null) {
				budget = createBudgetForMonth(dbHelper, date, firstDayOfMonth);
			}

			return budget;
		}
	}

	public Budget getBudgetByMonth(DbHelper dbHelper, Date date) throws Exception {
		synchronized (dbHelper) {
			Budget budget = getObjectFromDb(dbHelper, TABLE_NAME + "." + MONTH_YEAR + "='" + DateUtils.formatMonthYearDate(date) + "'");
			if (budget == null) {
				budget = createBudgetForMonth(dbHelper, date);
			}

			return budget;
		}
	}
}
