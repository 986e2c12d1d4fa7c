/*
 * Keeps a selected month and passes each month change to the subclass's onMonthChangedInner, but
 * only once the host activity's loader manager is known. A month set before onActivityCreated is
 * kept in date and replayed there, and refreshList reruns the subclass hook for the stored month.
 * Subclasses pass a loader id to isSomethingWrong to spot results for an id that is no longer
 * current.
 */
package pl.calvenix.ui.fragment.simple;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.Date;

import pl.calvenix.ui.view.MonthWithArrowsBar;

public abstract class MonthsSlideableListFragment extends SherlockListFragment implements MonthWithArrowsBar.OnMonthChangedListener {

	protected Date date;
	protected LoaderManager lm;
	protected int loaderId = 999;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// lm must be set before the replay below, because onMonthChanged only reaches
		// onMonthChangedInner when lm is non-null.
		lm = getSherlockActivity().getSupportLoaderManager();

		// first month change ?
		if (date != null) {
			onMonthChanged(date);
		}

	}

	public void setLoaderId(int loaderId) {
		this.loaderId = loaderId;
	}

	public void refreshList() {
		if ((getActivity() == null) || (date == null)) {
			return;
		}
		onMonthChangedInner(date);
	}

	/**
	 * Returns true when the fragment has no activity or view, or when the given id differs from
	 * the current loaderId, e.g. a result for 999 after setLoaderId(5).
	 */
	protected boolean isSomethingWrong(int loaderId) {
		return (getActivity() == null) || (getView() == null) || (this.loaderId != loaderId);
	}

	@Override
	public void onMonthChanged(Date date) {
		// The date is stored even when lm is still null, so onActivityCreated can replay it later.
		this.date = date;
		if (lm != null) {
			onMonthChangedInner(date);
		}
	}

	protected abstract void onMonthChangedInner(Date date);

}
