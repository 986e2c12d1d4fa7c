/*
 * Persists cash flows in cash_flow_table and keeps four child tables in step with each one: tags,
 * excluded dates, paid dates and planned dates. Each child table is owned by a helper DAO built in
 * the constructor. Every insert or update rewrites those child sets by deleting and reinserting
 * them. It also regenerates the planned dates from the repeat settings unless told to skip, and
 * resets the reminder alarm from them. Reads rebuild an item from its row and then query each
 * child table, while deletes, table creation and table dropping all extend to the children. JSON
 * conversion nests the repeat and remind settings and sends tags as GUIDs.
 */
package pl.calvenix.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.generic.GlobalEntityFromGroupDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.Tag;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.JsonUtils;
import pl.calvenix.util.ReminderUtils;

public class CashFlowDao extends GlobalEntityFromGroupDao<CashFlow> {
	public static final String TABLE_NAME = "cash_flow_table";

	public static final String AMOUNT = "amount";
	public static final String DESCRIPTION = "description";
	public static final String CREATE_DATE = "create_date";
	public static final String INSERT_DATE = "insert_date";
	public static final String PAY_AUTOMATICALLY = "pay_automatically";
	public static final String REPEAT_PERIOD = "repeat_period";
	public static final String REPEAT_COUNT = "repeat_count";
	public static final String END_DATE = "end_date";
	public static final String EXCLUDED_DATES = "excluded_dates";
	public static final String PAID_DATES = "paid_dates";
	public static final String REMIND_TYPE = "remind_type";
	public static final String REMIND_PERIOD = "remind_period";
	public static final String REMIND_COUNT = "remind_count";

	/**
	 * Instance-wide switch that applies to every later insert or update until changed; when true,
	 * the item's own planned dates are stored as given instead of being regenerated.
	 */
	private boolean shouldSkipGeneratingPlannedDates = false;

	/**
	 * Column order fixes the cursor indexes in fromDatabase, from id_group at 2 to remind_count at
	 * 13. Excluded, paid and planned dates have no column here and come from the child tables.
	 */
	private static final String[] SELECT_ALL_FIELDS = { TABLE_NAME + "._id", TABLE_NAME + ".guid", TABLE_NAME + ".id_group",
			TABLE_NAME + "." + AMOUNT, TABLE_NAME + "." + DESCRIPTION, TABLE_NAME + "." + CREATE_DATE, TABLE_NAME + "." + INSERT_DATE,
			TABLE_NAME + "." + PAY_AUTOMATICALLY, TABLE_NAME + "." + REPEAT_PERIOD, TABLE_NAME + "." + REPEAT_COUNT,
			TABLE_NAME + "." + END_DATE, TABLE_NAME + "." + REMIND_TYPE, TABLE_NAME + "." + REMIND_PERIOD, TABLE_NAME + "." + REMIND_COUNT };

	private CashFlowTagDao cashFlowTagDao;
	private CashFlowExcludedDateDao cashFlowExcludedDateDao;
	private CashFlowPaidDateDao cashFlowPaidDateDao;
	private CashFlowPlannedDateDao cashFlowPlannedDateDao;

	public CashFlowDao(TagDao tagDao) {
		super();

		cashFlowTagDao = new CashFlowTagDao(tagDao);
		cashFlowExcludedDateDao = new CashFlowExcludedDateDao();
		cashFlowPaidDateDao = new CashFlowPaidDateDao();
		cashFlowPlannedDateDao = new CashFlowPlannedDateDao();
	}

	/**
	 * The marking runs before the delete, while the link rows for tagToRemove still exist.
	 */
	public void removeTagAndMarkCachFlowsAsUpdated(DbHelper dbHelper, Tag tagToRemove) {
		cashFlowTagDao.setAsUpdatedByMany(dbHelper, this, tagToRemove);
		cashFlowTagDao.deleteByMany(dbHelper, tagToRemove);
	}

	public void setSkipGeneratingPlannedDates(boolean skipGeneratingPlannedDates) {
		shouldSkipGeneratingPlannedDates = skipGeneratingPlannedDates;
	}

	@Override
	public String getCreateTableQuery() {
		return "CREATE TABLE " + getTableName() + "(_id integer primary key autoincrement, guid text unique, sync_status"
				+ " integer, sync_in_progress bool, id_group text, " + AMOUNT + " real, " + DESCRIPTION + " text, "
				+ CREATE_DATE + " text, " + INSERT_DATE + " text, " + PAY_AUTOMATICALLY + " bool, " + REPEAT_PERIOD + " text, "
				+ REPEAT_COUNT + " integer, " + END_DATE + " text, " + REMIND_TYPE + " text, " + REMIND_PERIOD + " text, "
				+ REMIND_COUNT + " integer )";
	}

	@Override
	public String getTableName() {
		return CashFlowDao.TABLE_NAME;
	}

	@Override
	public String getJsonObjectName() {
		return "cash_flow";
	}

	@Override
	public String[] getSelectAllFields() {
		return SELECT_ALL_FIELDS;
	}

	@Override
	public CashFlow createItem() {
		return new CashFlow();
	}

	@Override
	protected void toDatabase(ContentValues cv, CashFlow item) {
		super.toDatabase(cv, item);

		cv.put(AMOUNT, item.getAmount());
		cv.put(DESCRIPTION, item.getDescription());
		cv.put(CREATE_DATE, DateUtils.formatDateTimeForDb(item.getCreateDate()));
		cv.put(INSERT_DATE, DateUtils.formatDateForDb(item.getInsertDate()));
		cv.put(PAY_AUTOMATICALLY, item.isPayAutomatically());
		// Enums are stored by name and read back with valueOf, so renaming a RepeatPeriod or
		// RemindPeriod constant makes existing rows fail to load.
		cv.put(REPEAT_PERIOD, item.getRepeatPeriod().name());
		cv.put(REPEAT_COUNT, item.getRepeatCount());
		cv.put(END_DATE, DateUtils.formatDateForDb(item.getEndDate()));
		// Remind types are stored as JSON array text, which fromDatabase parses back with new
		// JSONArray.
		cv.put(REMIND_TYPE, JsonUtils.toJSON(item.getRemindType()).toString());
		cv.put(REMIND_PERIOD, item.getRemindPeriod().name());
		cv.put(REMIND_COUNT, item.getRemindCount());
	}

	@Override
	protected void fromDatabase(DbHelper dbHelper, Cursor cursor, CashFlow item) throws JSONException {
		super.fromDatabase(dbHelper, cursor, item);

		// The four child DAO calls each run their own query, so every loaded row costs four extra
		// queries.
		item.setTags(cashFlowTagDao.getObjectsFromDb(dbHelper, item));
		item.setAmount(cursor.getDouble(3));
		item.setDescription(cursor.getString(4));
		item.setCreateDate(DateUtils.parseDateTimeFromDb(cursor.getString(5)));
		item.setInsertDate(DateUtils.parseDateFromDb(cursor.getString(6)));
		// SQLite keeps the boolean as an integer, so only 1 reads as true.
		item.setPayAutomatically(cursor.getInt(7) == 1);
		item.setRepeatPeriod(CashFlow.RepeatPeriod.valueOf(cursor.getString(8)));
		item.setRepeatCount(cursor.getInt(9));
		item.setEndDate(DateUtils.parseDateFromDb(cursor.getString(10)));
		item.setExcludedDates(cashFlowExcludedDateDao.getObjectsFromDb(dbHelper, item));
		item.setPaidDates(cashFlowPaidDateDao.getObjectsFromDb(dbHelper, item));
		item.setPlannedDates(cashFlowPlannedDateDao.getObjectsFromDb(dbHelper, item));
		item.setRemindType(JsonUtils.fromJSON(new JSONArray(cursor.getString(11))));
		item.setRemindPeriod(CashFlow.RemindPeriod.valueOf(cursor.getString(12)));
		item.setRemindCount(cursor.getInt(13));
	}

	/**
	 * Each child set is replaced wholesale: deleting before inserting keeps entries removed from
	 * the item from staying behind in the child table.
	 */
	@Override
	protected void doBeforeAnyInsertOrUpdate(DbHelper dbHelper, CashFlow item) {
		cashFlowTagDao.deleteByOne(dbHelper, item);
		cashFlowTagDao.insertByOne(dbHelper, item, item.getTags());

		cashFlowExcludedDateDao.deleteByOne(dbHelper, item);
		cashFlowExcludedDateDao.insertByOne(dbHelper, item, item.getExcludedDates());

		cashFlowPaidDateDao.deleteByOne(dbHelper, item);
		cashFlowPaidDateDao.insertByOne(dbHelper, item, item.getPaidDates());

		// Planned dates must be settled here, before they are stored and before the alarm update
		// below reads item.getPlannedDates().
		if (!shouldSkipGeneratingPlannedDates) {
			item.setPlannedDates(generatePlannedDates(item));
		}
		cashFlowPlannedDateDao.deleteByOne(dbHelper, item);
		cashFlowPlannedDateDao.insertByOne(dbHelper, item, item.getPlannedDates());
		udpateAlarmManagerForItem(dbHelper, item);

		super.doBeforeAnyInsertOrUpdate(dbHelper, item);
	}

	/**
	 * A null selection loads every cash flow, with all its child rows, before each alarm is reset.
	 */
	public void updateAlarmManagerForAllItems(DbHelper dbHelper) throws Exception {
		ArrayList<CashFlow> allCashFlows = getObjectsFromDb(dbHelper, null);
		for (CashFlow cf : allCashFlows) {
			udpateAlarmManagerForItem(dbHelper, cf);
		}
	}

	/**
	 * Does nothing unless the remind types include the notification name and planned dates are
	 * present. Otherwise it neither resets nor stops any alarm.
	 */
	public void udpateAlarmManagerForItem(DbHelper dbHelper, CashFlow item) {
		boolean shouldRemindByNotification = false;
		ArrayList<String> remindTypes = item.getRemindType();

		if (remindTypes != null) {
			for (String remindType : remindTypes) {
				if (CashFlow.RemindTypes.notification.name().equals(remindType)) {
					shouldRemindByNotification = true;
					break;
				}
			}
		}

		if (shouldRemindByNotification && item.getPlannedDates() != null) {
			long requestTime = 0;
			long requestInterval = 0;
			long requestRepeatTime = 0;
			long remindBeforePeriod = item.getMillisFromRemindPeriod();
			Date currentDate = new Date();

			// find the first reminder time that is not in the past
			for (Date plannedDate : item.getPlannedDates()) {
				// requestRepeatTime is set before the past-date check, so it ends as the chosen
				// date, or as the last listed date if none qualifies; in that case requestTime
				// stays 0. Example in days: planned 10 and 40, reminder 3 days before, now day 8.
				// Day 10's reminder at 7 is past, so day 40 gives requestTime 37 and
				// requestRepeatTime 40.
				requestRepeatTime = plannedDate.getTime();
				if (plannedDate.before(currentDate)) { // skip dates from past
					continue;
				}

				long reminderDate = plannedDate.getTime() - remindBeforePeriod;
				if (reminderDate >= currentDate.getTime()) {
					requestTime = reminderDate;
					break;
				}
			}

			requestInterval = item.getMillisFromRepeatReriod();

			ReminderUtils.resetAlarmManagerForItem(dbHelper.getContext(), item, requestTime, requestInterval, requestRepeatTime);

			return;
		}
	}

	@Override
	protected void doBeforeAnyDelete(DbHelper dbHelper, CashFlow item) {
		cashFlowTagDao.deleteByOne(dbHelper, item);
		cashFlowExcludedDateDao.deleteByOne(dbHelper, item);
		cashFlowPaidDateDao.deleteByOne(dbHelper, item);
		cashFlowPlannedDateDao.deleteByOne(dbHelper, item);
		// stopAlarmManager receives only the context, not the deleted item.
		ReminderUtils.stopAlarmManager(dbHelper.getContext());

		super.doBeforeAnyDelete(dbHelper, item);
	}

	/**
	 * Works on the item alone, without the database. Repeatable items step from the insert date by
	 * repeatCount units of the repeat period's calendar field, with 0 treated as 1 so the calendar
	 * always moves. Without an end date, the range closes 12 months after the insert date. Being a
	 * do-while, the loop always considers the insert date, even one past the end. Example:
	 * monthly, count 1, no end date gives 13 dates, because a date equal to the end still passes
	 * the loop test.
	 */
	public static ArrayList<Date> generatePlannedDates(CashFlow item) {
		Date dateFrom = item.getInsertDate();
		Date dateTo = item.getEndDate();
		ArrayList<Date> dates = new ArrayList<Date>();
		if (item.isRepeatable()) {
			int type = item.getCalendarFieldFromRepeatPeriod();
			int count = item.getRepeatCount();
			if (count == 0) {
				count = 1;
			}

			ArrayList<Date> excludedDates = item.getExcludedDates();

			Calendar currentCal = new GregorianCalendar();
			Calendar toCal = new GregorianCalendar();
			currentCal.setTime(dateFrom);
			if (dateTo == null) {
				Calendar endDateCal = new GregorianCalendar();
				endDateCal.setTime(dateFrom);
				endDateCal.add(Calendar.MONTH, 12);
				dateTo = endDateCal.getTime();
			}
			toCal.setTime(dateTo);

			int counterHelper = 0;
			do {
				boolean dateIsExcluded = false;
				// Exclusion needs an exact Date match with the generated time, down to the
				// millisecond.
				for (Date excluded : excludedDates) {
					if (currentCal.getTime().equals(excluded)) {
						dateIsExcluded = true;
						break;
					}
				}

				if (!dateIsExcluded) {
					dates.add(currentCal.getTime());
				}

				currentCal.add(type, count);
				counterHelper++;
				// Stops after 451 passes, so a distant end date or a small step still ends.
				if (counterHelper > 450) {
					System.out.println("ERROR ERROR ERROR calveNix ERRRORRRR\nIn CashflowDao : generating planned dates");
					break;
				}
			} while (currentCal.after(toCal) == false);
		} else {
			// A one-off item plans only its insert date, or nothing when that date is null.
			if (dateFrom != null) {
				dates.add(dateFrom);
			}
		}

		return dates;
	}

	@Override
	public boolean deleteByGuid(DbHelper dbHelper, CashFlow item) {
		cashFlowTagDao.deleteByOne(dbHelper, item);
		cashFlowExcludedDateDao.deleteByOne(dbHelper, item);
		cashFlowPaidDateDao.deleteByOne(dbHelper, item);
		cashFlowPlannedDateDao.deleteByOne(dbHelper, item);
		return super.deleteByGuid(dbHelper, item);
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		// Child tables are created before the parent table, and dropTableIfExists likewise drops
		// them first.
		cashFlowTagDao.createTable(db);
		cashFlowExcludedDateDao.createTable(db);
		cashFlowPaidDateDao.createTable(db);
		cashFlowPlannedDateDao.createTable(db);

		super.createTable(db);
	}

	@Override
	public void dropTableIfExists(SQLiteDatabase db) {
		cashFlowTagDao.dropTableIfExists(db);
		cashFlowExcludedDateDao.dropTableIfExists(db);
		cashFlowPaidDateDao.dropTableIfExists(db);
		cashFlowPlannedDateDao.dropTableIfExists(db);

		super.dropTableIfExists(db);
	}

	@Override
	public void toJSON(JSONObject jsonObject, CashFlow item) throws JSONException {
		super.toJSON(jsonObject, item);

		// Tags go out as a plain array of GUIDs; fromJSON rebuilds them as Tag objects holding
		// only that GUID.
		jsonObject.put("tags", new JsonUtils.ArrayToJsonStringArrayConverter<Tag>() {
			@Override
			public String onItemParsed(Tag item) {
				return item.getGUID();
			}
		}.parse(item.getTags()));

		jsonObject.put(AMOUNT, item.getAmount());
		jsonObject.put(DESCRIPTION, item.getDescription());

		jsonObject.put(CREATE_DATE, JsonUtils.toJSON(item.getCreateDate(), DateUtils.DATETIME_FORMAT));
		jsonObject.put(INSERT_DATE, JsonUtils.toJSON(item.getInsertDate(), DateUtils.DATE_FORMAT));
		jsonObject.put(PAY_AUTOMATICALLY, item.isPayAutomatically());
		// Repeat and remind settings are nested objects, which fromJSON reads back with
		// getJSONObject.
		JSONObject repeatJsonObject = new JSONObject();
		repeatJsonObject.put("period", item.getRepeatPeriod().name());
		repeatJsonObject.put("count", item.getRepeatCount());
		jsonObject.put("repeat", repeatJsonObject);
		jsonObject.put(END_DATE, JsonUtils.toJSON(item.getEndDate(), DateUtils.DATE_FORMAT));
		jsonObject.put(EXCLUDED_DATES, JsonUtils.toJSON(item.getExcludedDates(), DateUtils.DATE_FORMAT));
		jsonObject.put(PAID_DATES, JsonUtils.toJSON(item.getPaidDates(), DateUtils.DATE_FORMAT));
		JSONObject remindJsonObject = new JSONObject();

		JSONArray remindTypeJsonArray = new JSONArray();
		// Expects a non-null remind type list; each entry is copied as a string.
		for (String type : item.getRemindType()) {
			remindTypeJsonArray.put(type);
		}
		remindJsonObject.put("type", remindTypeJsonArray);

		remindJsonObject.put("period", item.getRemindPeriod().name());
		remindJsonObject.put("count", item.getRemindCount());
		jsonObject.put("remind", remindJsonObject);

	}

	@Override
	public void fromJSON(JSONObject jsonObject, CashFlow item) throws JSONException {
		super.fromJSON(jsonObject, item);

		item.setTags(new JsonUtils.ArrayFromJsonStringArrayConverter<Tag>() {
			@Override
			public Tag onItemParsed(String content) {
				Tag tag = new Tag();
				tag.setGUID(content);
				return tag;
			}
		}.parse(jsonObject.getJSONArray("tags")));

		item.setAmount(JsonUtils.getDouble(jsonObject, AMOUNT));
		item.setDescription(JsonUtils.getString(jsonObject, DESCRIPTION));
		item.setCreateDate(JsonUtils.getDate(jsonObject, CREATE_DATE, DateUtils.DATETIME_FORMAT));
		item.setInsertDate(JsonUtils.getDate(jsonObject, INSERT_DATE, DateUtils.DATE_FORMAT));
		item.setPayAutomatically(JsonUtils.getBoolean(jsonObject, PAY_AUTOMATICALLY));
		// getJSONObject and getJSONArray throw JSONException when the key is missing, and valueOf
		// throws IllegalArgumentException for an unknown period name.
		JSONObject repeatJsonObject = jsonObject.getJSONObject("repeat");
		item.setRepeatPeriod(CashFlow.RepeatPeriod.valueOf(JsonUtils.getString(repeatJsonObject, "period")));
		item.setRepeatCount(JsonUtils.getInt(repeatJsonObject, "count"));
		item.setEndDate(JsonUtils.getDate(jsonObject, END_DATE, DateUtils.DATE_FORMAT));
		item.setExcludedDates(JsonUtils.getDates(jsonObject, EXCLUDED_DATES, DateUtils.DATE_FORMAT));
		item.setPaidDates(JsonUtils.getDates(jsonObject, PAID_DATES, DateUtils.DATE_FORMAT));
		JSONObject remindJsonObject = jsonObject.getJSONObject("remind");
		item.setRemindType(JsonUtils.getStrings(remindJsonObject, "type"));
		item.setRemindPeriod(CashFlow.RemindPeriod.valueOf(JsonUtils.getString(remindJsonObject, "period")));
		item.setRemindCount(JsonUtils.getInt(remindJsonObject, "count"));

	}
}
