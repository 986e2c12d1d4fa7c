/*
 * Extends GUID entities with an owning group, stored by GUID in id_group and exchanged under the
 * same JSON key. Reads expect id_group as the third selected column. They attach a new Group that
 * holds only that GUID.
 */
package pl.calvenix.db.dao.generic;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.db.DbHelper;
import pl.calvenix.model.Group;
import pl.calvenix.model.generic.GlobalEntityFromGroup;
import pl.calvenix.util.JsonUtils;

public abstract class GlobalEntityFromGroupDao<T extends GlobalEntityFromGroup> extends GlobalEntityDao<T> {

	public static final String ID_GROUP = "id_group";

	@Override
	protected void toDatabase(ContentValues values, T object) {
		super.toDatabase(values, object);
		// getGroup must return a non-null group, or this call throws.
		values.put(ID_GROUP, object.getGroup().getGUID());
	}

	@Override
	protected void fromDatabase(DbHelper dbHelper, Cursor dbCursor, T object) throws JSONException {
		super.fromDatabase(dbHelper, dbCursor, object);
		Group group = new Group();
		// Only the GUID is set; the group's other fields are not loaded.
		group.setGUID(dbCursor.getString(2));
		object.setGroup(group);
	}


	@Override
	public void toJSON(JSONObject json, T object) throws JSONException {
		super.toJSON(json, object);
		json.put("id_group", object.getGroup().getGUID());
	}

	@Override
	public void fromJSON(JSONObject json, T object) throws JSONException {
		super.fromJSON(json, object);
		Group group = new Group();
		group.setGUID(JsonUtils.getString(json, "id_group"));
		object.setGroup(group);
	}
}
