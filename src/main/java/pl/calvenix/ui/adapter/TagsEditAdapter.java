package pl.calvenix.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of TagsEditFragment's query: the tag name (column 2) over the number of cash flows using
 * the tag (column 4).
 */
public class TagsEditAdapter extends CursorAdapter {

	public TagsEditAdapter(Context context, Cursor cursor) {
		// Flags 0 register no content observer and do no auto-requery, so the owner must swap in a
		// new cursor after changes.
		super(context, cursor, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
	}

	/**
	 * Columns are read by position, so the query must keep the name at index 2 and the count at
	 * index 4.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(2));
		((TextView) view.findViewById(android.R.id.text2)).setText(String.valueOf(cursor.getInt(4)));
	}
}
