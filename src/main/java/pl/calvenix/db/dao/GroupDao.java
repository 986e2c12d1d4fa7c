/*
 * Maps a category group between its SQLite row, its JSON form and the Group model. Names are
 * stored in two localized columns but travel in JSON as one nested "name" object built by
 * LocalizedName. The parent is held only as a GUID: reading builds a bare parent Group with that
 * GUID, and writing needs getName() and getParentGroup() to be non-null. Visibility, the system
 * flag, icon position and sort order are copied unchanged both ways.
 */
package pl.calvenix.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.model.Group;
import pl.calvenix.model.LocalizedName;
import pl.calvenix.util.JsonUtils;

/**
 * Group dao.
 * 
 */
public class GroupDao extends GlobalEntityDao<Group> {

	public static final String ID_PARENT_GROUP = "id_parent_group";
	public static final String VISIBLE = "visible";
	public static final String IS_SYSTEM = "is_system";
	public static final String ICON_POS = "icon_pos";
	public static final String TABLE_NAME = "group_table";
	public static final String SORT_ORDER = "sort_order";

	public static final LocalizedNameDao NAME = null; // static access to the localized column names

	/**
	 * NAME is a typed null, but reading its static fields resolves to the class, so no
	 * NullPointerException occurs. Positions here are the cursor indices fromDatabase reads. The
	 * sync columns are left out, so NAME_pl_PL sits at 2 here but at 4 in CREATE TABLE.
	 */
	private static final String[] SELECT_ALL_FIELDS = new String[] { TABLE_NAME + "." + _ID, TABLE_NAME + "." + GUID, TABLE_NAME + "." + NAME.NAME_pl_PL,
			TABLE_NAME + "." + NAME.NAME_en_EN, TABLE_NAME + "." + ID_PARENT_GROUP, TABLE_NAME + "." + VISIBLE, TABLE_NAME + "." + IS_SYSTEM,
			TABLE_NAME + "." + ICON_POS, TABLE_NAME + "." + SORT_ORDER };

	@Override
	public String getCreateTableQuery() {
		StringBuilder result = new StringBuilder("CREATE TABLE ").append(getTableName()).append("(");
		result.append(_ID + " integer primary key autoincrement, ");
		result.append(GUID + " text unique, ");
		result.append(SYNC_STATUS + " integer, ");
		result.append(SYNC_IN_PROGRESS + " bool, ");
		result.append(NAME.NAME_pl_PL + " text, ");
		result.append(NAME.NAME_en_EN + " text, ");
		result.append(ID_PARENT_GROUP + " text, ");
		result.append(VISIBLE + " bool, ");
		result.append(IS_SYSTEM + " bool, ");
		result.append(ICON_POS + " integer, ");
		result.append(SORT_ORDER + " integer");
		result.append(" )");
		return result.toString();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getJsonObjectName() {
		return "group";
	}

	@Override
	public String[] getSelectAllFields() {
		return SELECT_ALL_FIELDS;
	}

	@Override
	public Group createItem() {
		return new Group();
	}

	@Override
	protected void toDatabase(ContentValues values, Group item) {
		super.toDatabase(values, item);
		values.put(NAME.NAME_pl_PL, item.getName().getPl_PL());
		values.put(NAME.NAME_en_EN, item.getName().getEn_EN());
		values.put(ID_PARENT_GROUP, item.getParentGroup().getGUID());
		// VISIBLE and IS_SYSTEM are stored as 1 or 0, matching the getInt(...) == 1 checks in
		// fromDatabase.
		values.put(VISIBLE, item.isVisible());
		values.put(IS_SYSTEM, item.isSystem());
		values.put(ICON_POS, item.getIconPos());
		values.put(SORT_ORDER, item.getSortOrder());
	}

	@Override
	protected void fromDatabase(DbHelper dbHelper, Cursor cursor, Group item) throws JSONException {
		super.fromDatabase(dbHelper, cursor, item);
		// Starts after _ID and GUID. The seven reads below follow SELECT_ALL_FIELDS order, from
		// NAME_pl_PL at 2 to SORT_ORDER at 8.
		int i = 2;
		LocalizedName localizedName = new LocalizedName();
		localizedName.setPl_PL(cursor.getString(i++));
		localizedName.setEn_EN(cursor.getString(i++));
		item.setName(localizedName);
		Group parentGroup = new Group();
		parentGroup.setGUID(cursor.getString(i++));
		item.setParentGroup(parentGroup);
		item.setVisible(cursor.getInt(i++) == 1);
		item.setSystem(cursor.getInt(i++) == 1);
		item.setIconPos(cursor.getInt(i++));
		item.setSortOrder(cursor.getInt(i++));
	}

	@Override
	public void toJSON(JSONObject json, Group item) throws JSONException {
		super.toJSON(json, item);
		// Nests both translations under one "name" object instead of using the flat column names
		// from the table.
		json.put("name", item.getName().toJSON());
		json.put(ID_PARENT_GROUP, item.getParentGroup().getGUID());
		json.put(VISIBLE, item.isVisible());
		json.put(IS_SYSTEM, item.isSystem());
		json.put(ICON_POS, item.getIconPos());
		json.put(SORT_ORDER, item.getSortOrder());
	}

	@Override
	public void fromJSON(JSONObject json, Group item) throws JSONException {
		super.fromJSON(json, item);
		LocalizedName localizedName = new LocalizedName();
		// getJSONObject throws JSONException when "name" is absent or is not an object, so a group
		// without names fails to parse.
		localizedName.fromJSON(json.getJSONObject("name"));
		item.setName(localizedName);
		Group parentGroup = new Group();
		parentGroup.setGUID(JsonUtils.getString(json, ID_PARENT_GROUP));
		item.setParentGroup(parentGroup);
		item.setVisible(JsonUtils.getBoolean(json, VISIBLE));
		item.setSystem(JsonUtils.getBoolean(json, IS_SYSTEM));
		item.setIconPos(JsonUtils.getInt(json, ICON_POS));
		item.setSortOrder(JsonUtils.getInt(json, SORT_ORDER));
	}
}
