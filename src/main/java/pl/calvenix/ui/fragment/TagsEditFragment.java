/*
 * Lists non-deleted tags with their group's sort order and the number of cash flows using each
 * one, loaded in the background through a cursor loader. The current name filter is kept in a
 * field that onCreateLoader reads, so a filter change, a rename or a delete only has to restart
 * the loader to rebuild the query. Tapping a row opens an edit dialog for that tag, and the dialog
 * reports back through the listener methods.
 */
package pl.calvenix.ui.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import pl.calvenix.R;
import pl.calvenix.db.DbHelper;
import pl.calvenix.ui.adapter.TagsEditAdapter;
import pl.calvenix.ui.dialog.TagEditDialog;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.SqlQueryUtils;

public class TagsEditFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, TagEditDialog.OnTagChangedListener {
	private static final int LOADER_ID = 0;

	private LoaderManager lm;	

	private TagsEditAdapter adapter;
	private DbHelper dbHelper;
	
	private String currentFilter = null;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setEmptyText(getString(R.string.generic_empty_list));

		try {
			dbHelper = DbHelper.getDbHelper(getActivity());
			adapter = new TagsEditAdapter(getActivity(), null);
			
			setListAdapter(adapter);
	    	
			// The loader belongs to the activity's loader manager, so LOADER_ID is scoped to the
			// whole activity.
			lm = getSherlockActivity().getSupportLoaderManager();
			// Initialize the Loader
			lm.initLoader(LOADER_ID, null, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Column 1 of the cursor is tags_table.guid, following the projection order in
				// onCreateLoader.
				String tagGuid = ((Cursor)adapter.getItem(position)).getString(1);
				TagEditDialog dialog = new TagEditDialog(getActivity(), tagGuid, TagsEditFragment.this);
				dialog.show();
			}	
		});
	}
	
	// search query filter
    public void onQueryTextChange(String newFilter) {
    	// An empty filter is stored as null, so onCreateLoader adds no LIKE clause and binds no
    	// argument.
    	currentFilter = !TextUtils.isEmpty(newFilter) ? newFilter : null;
    	lm.restartLoader(LOADER_ID, null, this);
   }
    
    // tag name was changed
    @Override
	public void onTagNameChanged() {
    	lm.restartLoader(LOADER_ID, null, this);
	}	
    
	// ---------------------------------- CURSOR LOADER -----------------------------
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		String nameCol = LangUtils.getLocalizedNameColumn(dbHelper);
		
		// The LEFT JOIN keeps tags with no cash flows; COUNT of the joined column is then 0 for
		// them, and grouping by tag id collapses the joined rows into one per tag.
		String tableNames = "tags_table JOIN group_table ON tags_table.id_group = group_table.guid LEFT JOIN cash_flow_tag_table ON cash_flow_tag_table.many = tags_table.guid";
		
		StringBuilder selection = new StringBuilder(SqlQueryUtils.getNotDeletedOnly("tags_table"));
		selection.append(TextUtils.isEmpty(currentFilter) ? "" : " AND tags_table." + nameCol + " LIKE ? ");
		
		String counterColumn = "COUNT(cash_flow_tag_table.one)";
		
		String[] allProjection = new String[] {"tags_table._id", "tags_table.guid", "tags_table." + nameCol, "group_table.sort_order", counterColumn};
		
		
		String sortOrder = "tags_table." + nameCol + " ASC";
		String groupBy = "tags_table._id";
		
		final String query = SQLiteQueryBuilder.buildQueryString(false, tableNames, allProjection, selection.toString(), groupBy, null, sortOrder, null);
		
		// The filter is bound as a parameter wrapped in percent signs, so "foo" matches any name
		// containing foo.
		return new SQLiteCursorLoader(getActivity(), dbHelper, query, !TextUtils.isEmpty(currentFilter) ? new String[] { "%" + currentFilter + "%" } : null);
	}
	

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case LOADER_ID:
				adapter.swapCursor(cursor);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor keeps the adapter from reading data the loader is about to release.
		adapter.swapCursor(null);
	}
	
	@Override
	public void onTagDeleted() {
		lm.restartLoader(LOADER_ID, null, this);
	}

}
