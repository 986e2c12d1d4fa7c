package pl.calvenix.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import pl.calvenix.db.DbHelper;

/**
 * Runs a raw query in the background and turns its cursor into the loaded data with
 * doSectionInBackground; the cursor is closed afterwards. Loading starts by itself when the
 * loader is started.
 */
public abstract class SQLiteSectionLoader<D> extends AsyncTaskLoader<D> {

	private final DbHelper dbHelper;
	private final String rawQuery;
	private final String[] args;
	private D data;

	public SQLiteSectionLoader(Context context, DbHelper dbHelper, String rawQuery, String[] args) {
		super(context);
		this.dbHelper = dbHelper;
		this.rawQuery = rawQuery;
		this.args = args;
	}

	public abstract D doSectionInBackground(Cursor cursor);

	@Override
	public D loadInBackground() {
		Cursor cursor = dbHelper.getDb().rawQuery(rawQuery, args);
		try {
			return doSectionInBackground(cursor);
		} finally {
			cursor.close();
		}
	}

	@Override
	public void deliverResult(D data) {
		this.data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	/**
	 * Hands over the data already loaded, and loads when there is none or the content changed.
	 */
	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		data = null;
	}
}
