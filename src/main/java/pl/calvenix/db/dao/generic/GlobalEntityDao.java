/*
 * Adds a global GUID and synchronization state to local entities: each row carries guid, a
 * sync_status holding a SyncStatus ordinal and a sync_in_progress flag. Local writes set UPDATED
 * and clear the flag, and deletes are soft, setting DELETED. Rows are matched by GUID through a
 * quoted where clause. A sync pass first marks rows in progress; then syncFinishedUpdate and
 * syncFinishedDelete act only on rows still flagged, while syncFinishedDownloaded stores server
 * copies as SYNCED.
 */
package pl.calvenix.db.dao.generic;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.model.generic.GlobalEntity;
import pl.calvenix.util.JsonUtils;

public abstract class GlobalEntityDao<T extends GlobalEntity> extends EntityDao<T> {

	public static final String GUID = "guid";

	public static final String SYNC_IN_PROGRESS = "sync_in_progress";

	public static final String SYNC_STATUS = "sync_status";

	/**
	 * Stored as ordinals, so reordering the constants changes the meaning of stored rows and of
	 * the where strings below.
	 */
	public enum SyncStatus {
		SYNCED, UPDATED, DELETED
	}

	/**
	 * Reads (sync_status=1 OR sync_status IS NULL OR (sync_status<>0 AND sync_status<>2)); the
	 * last branch also matches any status value outside the enum.
	 */
	public static final String GET_UPDATED_ITEMS = new StringBuilder("(").append(SYNC_STATUS).append("=")
			.append(SyncStatus.UPDATED.ordinal()).append(" OR ").append(SYNC_STATUS).append(" IS NULL").append(" OR (")
			.append(SYNC_STATUS).append("<>").append(SyncStatus.SYNCED.ordinal()).append(" AND ").append(SYNC_STATUS)
			.append("<>").append(SyncStatus.DELETED.ordinal()).append(")").append(")").toString();

	public static final String GET_DELETED_ITEMS = new StringBuilder().append(SYNC_STATUS).append("=")
			.append(SyncStatus.DELETED.ordinal()).toString();

	/**
	 * A NULL sync_status does not match, because NULL<>2 is not true in SQL.
	 */
	public static final String GET_NOT_DELETED_ITEMS = new StringBuilder().append(SYNC_STATUS).append("<>")
			.append(SyncStatus.DELETED.ordinal()).toString();

	/**
	 * With a null entity only the two sync columns are set.
	 */
	protected final ContentValues getContentValues(T entity, SyncStatus syncStatus, boolean syncInProgress) {
		ContentValues values = super.getContentValues(entity);
		values.put(SYNC_STATUS, syncStatus.ordinal());
		values.put(SYNC_IN_PROGRESS, syncInProgress);
		return values;
	}

	@Override
	protected void toDatabase(ContentValues values, T entity) {
		super.toDatabase(values, entity);
		values.put(GUID, entity.getGUID());
	}

	@Override
	protected void fromDatabase(DbHelper dbHelper, Cursor dbCursor, T entity) throws JSONException {
		super.fromDatabase(dbHelper, dbCursor, entity);
		// Assumes guid is the second selected column.
		entity.setGUID(dbCursor.getString(1));
	}

	@Override
	public void toJSON(JSONObject json, T object) throws JSONException {
		super.toJSON(json, object);
		// The GUID is exchanged under the JSON key id.
		json.put("id", object.getGUID());
	}

	@Override
	public void fromJSON(JSONObject json, T object) throws JSONException {
		super.fromJSON(json, object);
		object.setGUID(JsonUtils.getString(json, "id"));
	}

	private boolean isItemInDbByGuid(DbHelper dbHelper, T item) {
		return isItemInDb(dbHelper, getWhereByGuid(item));
	}

	private boolean isItemInDb(DbHelper dbHelper, String query) {
		boolean result = false;
		// A constant column with limit 1 is enough for an existence check.
		Cursor c = dbHelper.getDb().query(getTableName(), SELECT_NO_FIELDS, query, null, null, null, null, "1");
		if (c.getCount() > 0) {
			result = true;
		}
		c.close();
		return result;
	}

	public String getWhereByGuid(T entity) {
		return getWhereByGuid(entity.getGUID());
	}

	/**
	 * For guid ab'c this returns guid='ab''c'; a null guid gives guid='null'.
	 */
	public static String getWhereByGuid(String guid) {
		// quotes are doubled so the value stays inside the SQL string literal
		return new StringBuilder(GUID).append("=\'").append(String.valueOf(guid).replace("'", "''")).append("\'")
				.toString();
	}

	public T getByGUID(DbHelper dbHelper, String guid) throws JSONException {
		return getObjectFromDb(dbHelper, getWhereByGuid(guid));
	}

	@Override
	public boolean insert(DbHelper dbHelper, T entity) {
		return insert(dbHelper, entity, SyncStatus.UPDATED);
	}

	/**
	 * doBeforeAnyInsertOrUpdate runs first; the local id becomes the new row id, or -1 on failure.
	 */
	private final boolean insert(DbHelper dbHelper, T entity, SyncStatus syncStatus) {
		doBeforeAnyInsertOrUpdate(dbHelper, entity);
		long id = super.insert(dbHelper, getContentValues(entity, syncStatus, false));
		entity.setLocalId((int)id);
		return id != -1;
	}


	public final boolean updateByGuid(DbHelper dbHelper, T entity) {
		return updateByGuid(dbHelper, entity, SyncStatus.UPDATED);
	}

	public final boolean updateByGuidAndSetFlagToSynced(DbHelper dbHelper, T entity) {
		return updateByGuid(dbHelper, entity, SyncStatus.SYNCED);
	}

	private final boolean updateByGuid(DbHelper dbHelper, T entity, SyncStatus syncStatus) {
		// Rewrites all entity columns with the given status and clears the in-progress flag.
		return updateByGuid(dbHelper, entity, getContentValues(entity, syncStatus, false), true);
	}

	private final boolean updateByGuid(DbHelper dbHelper, T object, ContentValues values,
			boolean doBeforeAnyInsertOrUpdate) {
		if (doBeforeAnyInsertOrUpdate) {
			doBeforeAnyInsertOrUpdate(dbHelper, object);
		}
		// SQLiteDatabase.update returns a count of rows, so this result is false when no row matched.
		long id = dbHelper.getDb().update(getTableName(), values, getWhereByGuid(object), null);
		return id > 0;
	}

	/**
	 * Sets a SyncStatus as UPDATED
	 */
	public final boolean setAsUpdatedByWhere(DbHelper dbHelper, String where) {
		return setSyncStatusByWhere(dbHelper, where, SyncStatus.UPDATED);
	}

	/**
	 * The where text is joined with AND and no parentheses, so a caller's OR condition must be
	 * parenthesized. The added sync_status<>2 leaves soft-deleted rows untouched.
	 */
	public final boolean setSyncStatusByWhere(DbHelper dbHelper, String where, SyncStatus syncStatus) {
		ContentValues values = new ContentValues();
		values.put(SYNC_STATUS, syncStatus.ordinal());
		long id = dbHelper.getDb().update(getTableName(), values, new StringBuilder(String.valueOf(where))
				.append(" AND ").append(GET_NOT_DELETED_ITEMS).toString(), null);
		return id != -1;
	}

	protected void doBeforeAnyInsertOrUpdate(DbHelper dbHelper, T object) {
	}

	public final boolean insertOrUpdateByGUID(DbHelper dbHelper, T entity) {
		return insertOrUpdateByGUID(dbHelper, entity, SyncStatus.UPDATED);
	}

	/**
	 * Existence by GUID picks the path, and either path runs doBeforeAnyInsertOrUpdate.
	 */
	public boolean insertOrUpdateByGUID(DbHelper dbHelper, T entity, SyncStatus syncStatus) {
		if (isItemInDbByGuid(dbHelper, entity)) {
			return updateByGuid(dbHelper, entity, syncStatus);
		} else {
			return insert(dbHelper, entity, syncStatus);
		}
	}

	/**
	 * Soft delete: rewrites the row with status DELETED without calling doBeforeAnyInsertOrUpdate.
	 * The row stays until syncFinishedDelete removes it, and the result is false when no row has
	 * the GUID.
	 */
	public boolean deleteByGuid(DbHelper dbHelper, T entity) {
		return updateByGuid(dbHelper, entity, getContentValues(entity, SyncStatus.DELETED, false), false);
	}

	/**
	 * Called only from syncFinishedDelete, after doBeforeAnyDelete.
	 */
	private final boolean deletePermByGuid(DbHelper dbHelper, T entity) {
		doBeforeAnyDelete(dbHelper, entity);
		long id = dbHelper.getDb().delete(getTableName(), getWhereByGuid(entity), null);
		return id != -1;
	}

	protected void doBeforeAnyDelete(DbHelper dbHelper, T object) {
	}

	/**
	 * Sets the given sync status on the entity and marks it as being
	 * synchronized.
	 */
	public final boolean syncMarkedAsInProgress(DbHelper dbHelper, T entity, SyncStatus syncStatus) {
		// The null entity limits the update to the sync columns of the row with the entity's GUID.
		ContentValues values = getContentValues(null, syncStatus, true);
		return updateByGuid(dbHelper, entity, values, false);
	}

	/**
	 * Sets the item as synced if it is marked as being synchronized.
	 */
	public final boolean syncFinishedUpdate(DbHelper dbHelper, T item) {
		// Changes the status only while the flag is still 1, and the flag itself is left
		// unchanged.
		if (isItemInDb(dbHelper, getWhereByGuid(item) + " AND " + SYNC_IN_PROGRESS + "=1")) {
			return setSyncStatusByWhere(dbHelper, getWhereByGuid(item), SyncStatus.SYNCED);
		} else {
			return false;
		}
	}

	/**
	 * Stores a downloaded item (update or insert) with the synced status.
	 */
	public final boolean syncFinishedDownloaded(DbHelper dbHelper, T item) {
		// The downloaded copy replaces the local columns and the flag is cleared.
		if (isItemInDbByGuid(dbHelper, item)) {
			return updateByGuid(dbHelper, item, SyncStatus.SYNCED);
		} else {
			return insert(dbHelper, item, SyncStatus.SYNCED);
		}
	}

	public final boolean syncFinishedDelete(DbHelper dbHelper, T item) {
		// Removes the row for good only if it is still flagged in progress.
		if (isItemInDb(dbHelper, getWhereByGuid(item) + " AND " + SYNC_IN_PROGRESS + "=1")) {
			return deletePermByGuid(dbHelper, item);
		} else {
			return false;
		}
	}


}
