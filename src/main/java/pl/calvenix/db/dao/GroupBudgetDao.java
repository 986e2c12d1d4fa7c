/*
 * Maps a group budget between its SQLite row, its JSON form and the GroupBudget model, on top of
 * the group-aware base DAO. Each direction calls the base class first and then adds the amount,
 * the monthly-repeat flag and the budget link. The budget is kept only as a GUID. Reading from
 * either side builds a bare Budget holding just that GUID, and writing needs getBudget() to be
 * non-null.
 */
package pl.calvenix.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.generic.GlobalEntityFromGroupDao;
import pl.calvenix.model.Budget;
import pl.calvenix.model.GroupBudget;
import pl.calvenix.util.JsonUtils;

/**
 * Group Budget dao.
 * 
 */
public class GroupBudgetDao extends GlobalEntityFromGroupDao<GroupBudget> {

	public static final String ID_BUDGET = "id_budget";
	public static final String REPEAT_EVERY_MONTH = "repeat_every_month";
	public static final String AMOUNT = "amount";
	public static final String TABLE_NAME = "group_budget_table";
	/**
	 * The order here fixes the cursor indices that fromDatabase uses. The table's sync columns are
	 * left out, so positions follow this array, not the CREATE TABLE order.
	 */
	private static final String[] SELECT_ALL_FIELDS = new String[] { TABLE_NAME + "." + _ID, GUID, TABLE_NAME + "." + ID_GROUP, TABLE_NAME + "." + AMOUNT,
			TABLE_NAME + "." + REPEAT_EVERY_MONTH, TABLE_NAME + "." + ID_BUDGET };

	@Override
	public String getCreateTableQuery() {
		StringBuilder result = new StringBuilder("CREATE TABLE ").append(getTableName()).append("(");
		result.append(_ID + " integer primary key autoincrement, ");
		result.append(GUID + " text unique, ");
		result.append(SYNC_STATUS + " integer, ");
		result.append(SYNC_IN_PROGRESS + " bool, ");
		result.append(ID_GROUP + " text, ");
		result.append(AMOUNT + " real, ");
		result.append(REPEAT_EVERY_MONTH + " bool, ");
		result.append(ID_BUDGET + " text");
		result.append(" )");
		return result.toString();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getJsonObjectName() {
		return "group_budget";
	}

	@Override
	public String[] getSelectAllFields() {
		return SELECT_ALL_FIELDS;
	}

	@Override
	public GroupBudget createItem() {
		return new GroupBudget();
	}

	@Override
	protected void toDatabase(ContentValues values, GroupBudget item) {
		super.toDatabase(values, item);
		values.put(AMOUNT, item.getAmount());
		// The boolean is stored as 1 or 0, which is why fromDatabase compares getInt with 1.
		values.put(REPEAT_EVERY_MONTH, item.isRepeatEveryMonth());
		values.put(ID_BUDGET, item.getBudget().getGUID());
	}

	@Override
	protected void fromDatabase(DbHelper dbHelper, Cursor cursor, GroupBudget item) throws JSONException {
		super.fromDatabase(dbHelper, cursor, item);
		// Index 3 is AMOUNT in SELECT_ALL_FIELDS, after _ID, GUID and ID_GROUP. Reordering that
		// array shifts every read below.
		int i = 3;
		item.setAmount(cursor.getDouble(i++));
		item.setRepeatEveryMonth(cursor.getInt(i++) == 1);
		// Only the GUID is loaded; every other field of this Budget keeps its default.
		Budget budget = new Budget();
		budget.setGUID(cursor.getString(i++));
		item.setBudget(budget);
	}

	@Override
	public void toJSON(JSONObject json, GroupBudget item) throws JSONException {
		super.toJSON(json, item);
		json.put(AMOUNT, item.getAmount());
		json.put(REPEAT_EVERY_MONTH, item.isRepeatEveryMonth());
		json.put(ID_BUDGET, item.getBudget().getGUID());
	}

	@Override
	public void fromJSON(JSONObject json, GroupBudget item) throws JSONException {
		super.fromJSON(json, item);
		item.setAmount(JsonUtils.getDouble(json, AMOUNT));
		// The flag is read as text, so both 1 from the server and true as toJSON writes it count.
		String repeatEveryMonth = JsonUtils.getString(json, REPEAT_EVERY_MONTH);
		item.setRepeatEveryMonth("1".equals(repeatEveryMonth) || "true".equals(repeatEveryMonth));
		Budget budget = new Budget();
		budget.setGUID(JsonUtils.getString(json, ID_BUDGET));
		item.setBudget(budget);
	}
}
