/*
 * Maps a budget for a date range between its SQLite row, its JSON form and the PeriodBudget model.
 * Besides the amount, description and monthly-repeat flag, it keeps start and end dates and links
 * to a budget and a tag, each held only by GUID. Reading builds bare Budget and Tag objects that
 * carry just that GUID, and writing needs getBudget() and getTag() to be non-null. Dates go
 * through DateUtils helpers for the database and through DateUtils.DATE_FORMAT for JSON, so the
 * two text forms are set in separate places.
 */
package pl.calvenix.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.model.Budget;
import pl.calvenix.model.PeriodBudget;
import pl.calvenix.model.Tag;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.JsonUtils;

/**
 * Period budget DAO.
 * 
 */
public class PeriodBudgetDao extends GlobalEntityDao<PeriodBudget> {

	public static final String AMOUNT = "amount";
	public static final String START_DATE = "start_date";
	public static final String END_DATE = "end_date";
	public static final String DESCRIPTION = "description";
	public static final String REPEAT_EVERY_MONTH = "repeat_every_month";
	public static final String ID_BUDGET = "id_budget";
	public static final String ID_TAG = "id_tag";
	public static final String TABLE_NAME = "period_budget_table";
	/**
	 * Cursor positions come from this array, not from CREATE TABLE. AMOUNT is at 2 here but at 4
	 * in the table, because the sync columns are not selected.
	 */
	private static final String[] SELECT_ALL_FIELDS = new String[] { TABLE_NAME + "." + _ID, TABLE_NAME + "." + GUID, TABLE_NAME + "." + AMOUNT, TABLE_NAME + "."
			+ START_DATE, TABLE_NAME + "." + END_DATE, TABLE_NAME + "." + DESCRIPTION, TABLE_NAME + "." + REPEAT_EVERY_MONTH,
			TABLE_NAME + "." + ID_BUDGET, TABLE_NAME + "." + ID_TAG };

	@Override
	public String getCreateTableQuery() {
		StringBuilder result = new StringBuilder("CREATE TABLE ").append(getTableName()).append("(");
		result.append(_ID + " integer primary key autoincrement, ");
		result.append(GUID + " text unique, ");
		result.append(SYNC_STATUS + " integer, ");
		result.append(SYNC_IN_PROGRESS + " bool, ");
		result.append(AMOUNT + " real, ");
		result.append(START_DATE + " text, ");
		result.append(END_DATE + " text, ");
		result.append(DESCRIPTION + " text, ");
		result.append(REPEAT_EVERY_MONTH + " bool, ");
		result.append(ID_BUDGET + " text, ");
		result.append(ID_TAG + " text");
		result.append(" )");
		return result.toString();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getJsonObjectName() {
		return "period_budget";
	}

	@Override
	public String[] getSelectAllFields() {
		return SELECT_ALL_FIELDS;
	}

	@Override
	public PeriodBudget createItem() {
		return new PeriodBudget();
	}

	@Override
	protected void toDatabase(ContentValues values, PeriodBudget item) {
		super.toDatabase(values, item);
		values.put(AMOUNT, item.getAmount());
		// Dates are stored as text formatted by DateUtils, and parseDateFromDb in fromDatabase
		// must read that same format back.
		values.put(START_DATE, DateUtils.formatDateForDb(item.getStartDate()));
		values.put(END_DATE, DateUtils.formatDateForDb(item.getEndDate()));
		values.put(DESCRIPTION, item.getDescription());
		// Stored as 1 or 0, matching the getInt(...) == 1 check when reading.
		values.put(REPEAT_EVERY_MONTH, item.isRepeatEveryMonth());
		values.put(ID_BUDGET, item.getBudget().getGUID());
		values.put(ID_TAG, item.getTag().getGUID());
	}

	@Override
	protected void fromDatabase(DbHelper dbHelper, Cursor cursor, PeriodBudget item) throws JSONException {
		super.fromDatabase(dbHelper, cursor, item);
		// Reads the seven columns in SELECT_ALL_FIELDS order, from AMOUNT at 2 to ID_TAG at 8.
		int i = 2;
		item.setAmount(cursor.getDouble(i++));
		item.setStartDate(DateUtils.parseDateFromDb(cursor.getString(i++)));
		item.setEndDate(DateUtils.parseDateFromDb(cursor.getString(i++)));
		item.setDescription(cursor.getString(i++));
		item.setRepeatEveryMonth(cursor.getInt(i++) == 1);
		Budget budget = new Budget();
		budget.setGUID(cursor.getString(i++));
		item.setBudget(budget);
		Tag tag = new Tag();
		tag.setGUID(cursor.getString(i++));
		item.setTag(tag);
	}

	@Override
	public void toJSON(JSONObject json, PeriodBudget item) throws JSONException {
		super.toJSON(json, item);
		json.put(AMOUNT, item.getAmount());
		json.put(START_DATE, JsonUtils.toJSON(item.getStartDate(), DateUtils.DATE_FORMAT));
		json.put(END_DATE, JsonUtils.toJSON(item.getEndDate(), DateUtils.DATE_FORMAT));
		json.put(DESCRIPTION, item.getDescription());
		json.put(REPEAT_EVERY_MONTH, item.isRepeatEveryMonth());

		String id_budget = item.getBudget().getGUID();
		// org.json drops a key put with a null value, so a null or empty budget GUID
		// (TextUtils.isEmpty treats both alike) is sent as an explicit JSON null that keeps the
		// key present.
		json.put(ID_BUDGET, TextUtils.isEmpty(id_budget) ? JSONObject.NULL : id_budget);

		json.put(ID_TAG, item.getTag().getGUID());
	}

	@Override
	public void fromJSON(JSONObject json, PeriodBudget item) throws JSONException {
		super.fromJSON(json, item);
		item.setAmount(JsonUtils.getDouble(json, AMOUNT));
		item.setStartDate(JsonUtils.getDate(json, START_DATE, DateUtils.DATE_FORMAT));
		item.setEndDate(JsonUtils.getDate(json, END_DATE, DateUtils.DATE_FORMAT));
		item.setDescription(JsonUtils.getString(json, DESCRIPTION));
		// Here the repeat flag is read as a boolean, unlike GroupBudgetDao, which reads it as
		// text.
		item.setRepeatEveryMonth(JsonUtils.getBoolean(json, REPEAT_EVERY_MONTH));
		Budget budget = new Budget();
		budget.setGUID(JsonUtils.getString(json, ID_BUDGET));
		item.setBudget(budget);
		Tag tag = new Tag();
		tag.setGUID(JsonUtils.getString(json, ID_TAG));
		item.setTag(tag);
	}
}
