package pl.calvenix.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import pl.calvenix.R;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.SystemSettingsDao;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.model.Group;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.Utils;

/**
 * Lists the categories and subcategories under the expense and income roots. The user's own ones
 * can be renamed in the current language; system ones cannot. A rename is marked for the next
 * sync.
 */
public class CategoryEditActivity extends SherlockListActivity {

	/**
	 * One list row. Depth 0 is a root, shown as a header, 1 a category, 2 a subcategory.
	 */
	private static class Row {
		String guid;
		String name;
		int depth;
		boolean isSystem;
	}

	private DbHelper dbHelper;
	private final GroupDao groupDao = new GroupDao();
	private final ArrayList<Row> rows = new ArrayList<Row>();
	private RowAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_edit_category_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		adapter = new RowAdapter(this);
		setListAdapter(adapter);
		try {
			dbHelper = DbHelper.getDbHelper(this);
			loadRows();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadRows() throws Exception {
		rows.clear();
		SystemSettingsDao systemSettingsDao = new SystemSettingsDao();
		addRows(GlobalEntityDao.GUID, systemSettingsDao.getSettingValueFromDb(dbHelper, SystemSettingsDao.EXPENSE_PARENT_GROUP_ID), 0);
		addRows(GlobalEntityDao.GUID, systemSettingsDao.getSettingValueFromDb(dbHelper, SystemSettingsDao.PROFIT_PARENT_GROUP_ID), 0);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adds the non-deleted groups whose column equals value, each followed by its children down to
	 * the subcategories.
	 */
	private void addRows(String column, String value, int depth) {
		Cursor c = groupDao.getCursor(dbHelper, new String[] { GlobalEntityDao.GUID, LangUtils.getLocalizedNameColumn(dbHelper), GroupDao.IS_SYSTEM },
				column + " = ? AND " + GlobalEntityDao.GET_NOT_DELETED_ITEMS, new String[] { String.valueOf(value) }, null, null,
				GroupDao.SORT_ORDER, null);
		while (c.moveToNext()) {
			Row row = new Row();
			row.guid = c.getString(0);
			row.name = c.getString(1);
			row.depth = depth;
			row.isSystem = c.getInt(2) == 1;
			rows.add(row);
			if (depth < 2) {
				addRows(GroupDao.ID_PARENT_GROUP, row.guid, depth + 1);
			}
		}
		c.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Row row = rows.get(position);
		if (row.isSystem) {
			Toast.makeText(this, R.string.category_edit_system_group_toast, Toast.LENGTH_LONG).show();
		} else {
			showRenameDialog(row.guid);
		}
	}

	private void showRenameDialog(String guid) {
		final Group group;
		try {
			group = groupDao.getByGUID(dbHelper, guid);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		final EditText editText = new EditText(this);
		editText.setSingleLine(true);
		editText.setText(LangUtils.getLocalizedName(dbHelper, group.getName()));
		Utils.setSelectionAfterLastLetter(editText);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.category_edit_dialog_title);
		builder.setView(editText);
		builder.setPositiveButton(R.string.generic_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the current language's name changes; updateByGuid marks the group for sync.
				LangUtils.setLocalizedName(dbHelper, group.getName(), editText.getText().toString());
				groupDao.updateByGuid(dbHelper, group);
				try {
					loadRows();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(R.string.generic_cancel, null);
		builder.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Indents each row by its depth; roots are headers that cannot be tapped.
	 */
	private class RowAdapter extends ArrayAdapter<Row> {

		RowAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);
			Row row = getItem(position);
			view.setText(row.name);
			view.setTypeface(null, row.depth == 0 ? Typeface.BOLD : Typeface.NORMAL);
			view.setPadding(Utils.getPixels(getContext(), 16 + 24 * row.depth), view.getPaddingTop(), view.getPaddingRight(),
					view.getPaddingBottom());
			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).depth > 0;
		}
	}
}
