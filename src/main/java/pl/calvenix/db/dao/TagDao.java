/*
 * Maps a tag between its SQLite row, its JSON form and the Tag model, on top of the group-aware
 * base DAO. The name is stored in two localized columns and sent in JSON as one nested "name"
 * object handled by LocalizedName. Each direction calls the base class first, then handles the
 * name.
 */
package pl.calvenix.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.generic.GlobalEntityFromGroupDao;
import pl.calvenix.model.LocalizedName;
import pl.calvenix.model.Tag;

/**
 * Tag dao.
 * 
 */
public class TagDao extends GlobalEntityFromGroupDao<Tag> {

	/**
	 * This typed null is used only for its static column names. Static fields read through it
	 * resolve at compile time, so no NullPointerException occurs.
	 */
	public static final LocalizedNameDao NAME = null;
	public static final String TABLE_NAME = "tags_table";
	/**
	 * Cursor positions follow this array: ID_GROUP sits at 2, so the two names are at 3 and 4.
	 */
	private static final String[] SELECT_ALL_FIELDS = new String[] { TABLE_NAME + "." + _ID, TABLE_NAME + "." + GUID, TABLE_NAME + "." + ID_GROUP, TABLE_NAME + "." + NAME.NAME_pl_PL,
			TABLE_NAME + "." + NAME.NAME_en_EN };

	@Override
	public String getCreateTableQuery() {
		StringBuilder result = new StringBuilder("CREATE TABLE ").append(getTableName()).append("(");
		result.append(_ID + " integer primary key autoincrement, ");
		result.append(GUID + " text unique, ");
		result.append(SYNC_STATUS + " integer, ");
		result.append(SYNC_IN_PROGRESS + " bool, ");
		result.append(ID_GROUP + " text, ");
		result.append(NAME.NAME_pl_PL + " text, ");
		result.append(NAME.NAME_en_EN + " text");
		result.append(" )");
		return result.toString();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getJsonObjectName() {
		return "tags";
	}

	@Override
	public String[] getSelectAllFields() {
		return SELECT_ALL_FIELDS;
	}

	@Override
	public Tag createItem() {
		return new Tag();
	}

	@Override
	protected void toDatabase(ContentValues values, Tag item) {
		super.toDatabase(values, item);
		// getName() must be non-null here, or both reads fail.
		values.put(NAME.NAME_pl_PL, item.getName().getPl_PL());
		values.put(NAME.NAME_en_EN, item.getName().getEn_EN());
	}

	@Override
	protected void fromDatabase(DbHelper dbHelper, Cursor cursor, Tag item) throws JSONException {
		super.fromDatabase(dbHelper, cursor, item);
		// Starts at 3, the position of NAME_pl_PL in SELECT_ALL_FIELDS, past _ID, GUID and
		// ID_GROUP.
		int i = 3;
		LocalizedName localizedName = new LocalizedName();
		localizedName.setPl_PL(cursor.getString(i++));
		localizedName.setEn_EN(cursor.getString(i++));
		item.setName(localizedName);
	}

	@Override
	public void toJSON(JSONObject json, Tag item) throws JSONException {
		super.toJSON(json, item);
		json.put("name", item.getName().toJSON());
	}

	@Override
	public void fromJSON(JSONObject json, Tag item) throws JSONException {
		super.fromJSON(json, item);
		LocalizedName localizedName = new LocalizedName();
		// getJSONObject throws JSONException when "name" is absent, so a tag without names fails
		// to parse.
		localizedName.fromJSON(json.getJSONObject("name"));
		item.setName(localizedName);
	}
}
