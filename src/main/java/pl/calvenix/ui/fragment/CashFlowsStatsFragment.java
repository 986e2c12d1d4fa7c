/*
 * Builds one month's cash-flow statistics as a sectioned list for a pull-to-refresh list view.
 * onMonthChangedInner stores the chosen date in a Bundle and restarts the loader, and
 * onCreateLoader turns that date into a grouped SQL query. The loader runs generateSectionList off
 * the UI thread, and onLoadFinished hands the result to the adapter. onViewCreated must run first,
 * because it sets the dbHelper and adapter fields that the loader callbacks use. A pull gesture
 * asks the optional sync listener to sync, and otherwise reloads from the local database.
 */
package pl.calvenix.ui.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.ListFragmentLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.loader.SQLiteSectionLoader;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.ui.adapter.CashFlowsStatsAdapter;
import pl.calvenix.ui.fragment.simple.MonthsSlideableListFragment;
import pl.calvenix.ui.section.Section;
import pl.calvenix.ui.section.SectionList;
import pl.calvenix.ui.view.MonthWithArrowsBar;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.SqlQueryUtils;

public class CashFlowsStatsFragment extends MonthsSlideableListFragment
		implements
		LoaderManager.LoaderCallbacks<SectionList<CashFlowsStatsFragment.SectionHeader, CashFlowsStatsFragment.SectionItem, Void>> {

	private CashFlowsStatsAdapter adapter;
	private PullToRefreshListView pullToRefreshListView;
	private DbHelper dbHelper;
	private SyncManager.SyncRequestListener syncReqListener;

	public static class SectionSubItem {
		public String guid;
		public String name;
		public double amount;
	}

	/**
	 * One parent group's total. Its subgroup rows are kept in subItems, and its sign flag is read
	 * from the grandparent's sort_order column.
	 */
	public static class SectionItem implements Comparable<SectionItem> {
		public String guid;
		public String name;
		public boolean isIncome;
		public int iconPos;
		public double amount;
		public ArrayList<SectionSubItem> subItems;
		public boolean isExpanded;

		/**
		 * Orders items by descending absolute amount, so -50 comes before 20 and equal magnitudes
		 * compare as 0.
		 */
		@Override
		public int compareTo(SectionItem another) {
			if (Math.abs(this.amount) < Math.abs(another.amount)) {
				return 1;
			} else if (Math.abs(this.amount) > Math.abs(another.amount)) {
				return -1;
			}
			return 0;
		}
	}

	public static class SectionHeader {
		public int titleResId;
		public double amount;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.list_pull_to_refresh_content,
				container, false);

		ListFragmentLayout.setupIds(root);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setEmptyText(getString(R.string.cash_flows_empty_list));

		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pullToRefreshListView);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The list is reloaded locally when there is no listener or the listener reports
				// no network. Any exception from the listener also falls back to a local reload.
				try {
					if ((syncReqListener == null)
							|| (syncReqListener
									.onNormalSyncRequestAndReturnNetworkState() == false))
						refreshList();
				} catch (Exception e) {
					refreshList();
					e.printStackTrace();
				}
			}
		});
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setShowIndicator(true);

		try {
			dbHelper = DbHelper.getDbHelper(getActivity());
			String currency = CurrencyUtils.getCurrency(getActivity(),
					dbHelper);
			adapter = new CashFlowsStatsAdapter(getActivity(), currency);
			setListAdapter(adapter);
			// Keeps the list hidden until onLoadFinished or onLoaderReset shows it.
			setListShownNoAnimation(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The superclass hook runs last, after the adapter exists.
		super.onViewCreated(view, savedInstanceState);
	}

	public void setSyncRequestListener(SyncManager.SyncRequestListener lis) {
		syncReqListener = lis;
	}

	/**
	 * Walks rows from the cursor, each one subgroup's summed amount. A new item starts whenever
	 * the parent guid in column 4 changes, and a new section starts whenever the flag in column 2
	 * differs from the previous item's. This relies on the query ordering to keep rows that belong
	 * together adjacent. For example, rows (A,x,10), (A,y,-3), (B,z,5) with one flag value give
	 * one section with a header total of 12. Item A totals 7 with two sub-items, and item B totals
	 * 5.
	 */
	private SectionList<SectionHeader, SectionItem, Void> generateSectionList(
			Cursor c) {
		SectionList<SectionHeader, SectionItem, Void> list = new SectionList<SectionHeader, SectionItem, Void>();

		Section<SectionHeader, SectionItem, Void> currentSection = null;
		SectionItem currentSectionItem = null;
		SectionItem lastSectionItem = null;

		// An empty cursor yields an empty list.
		if (c.moveToFirst()) {
			do {
				SectionSubItem currentSectionSubItem = new SectionSubItem();
				currentSectionSubItem.guid = c.getString(5);
				currentSectionSubItem.name = c.getString(6);
				currentSectionSubItem.amount = c.getDouble(7);

				String sectionItemGuid = c.getString(4);
				if ((lastSectionItem == null)
						|| (!lastSectionItem.guid.equals(sectionItemGuid))) {
					if (currentSectionItem != null) {
						// currentSection is already set here, since a section is always created
						// before the first item.
						currentSection.add(currentSectionItem);
					}

					currentSectionItem = new SectionItem();
					currentSectionItem.isIncome = c.getInt(2) != 0;
					currentSectionItem.name = c.getString(3);
					currentSectionItem.iconPos = c.getInt(1);
					currentSectionItem.guid = sectionItemGuid;
					currentSectionItem.subItems = new ArrayList<CashFlowsStatsFragment.SectionSubItem>();
					currentSectionItem.amount = 0.0;

					// lastSectionItem still refers to the previous item at this point, so the flag
					// comparison is against it.
					if ((lastSectionItem == null)
							|| (lastSectionItem.isIncome != currentSectionItem.isIncome)) {
						if (currentSection != null) {
							list.add(currentSection);
						}

						currentSection = new Section<SectionHeader, SectionItem, Void>();
						SectionHeader header = new SectionHeader();
						// header2 is used when the flag is set, and header1 is used otherwise.
						header.titleResId = currentSectionItem.isIncome ? R.string.cash_flows_stats_fragment_header2
								: R.string.cash_flows_stats_fragment_header1;
						header.amount = 0.0;
						currentSection.setHeader(header);
					}

					lastSectionItem = currentSectionItem;
				}

				// The header total is a signed sum over every sub-item in the section.
				currentSection.getHeader().amount += currentSectionSubItem.amount;
				currentSectionItem.amount += currentSectionSubItem.amount;
				currentSectionItem.subItems.add(currentSectionSubItem);
			} while (c.moveToNext());

			// The final item and section are only added after the loop, because additions
			// otherwise happen only when the next row starts a new one.
			if (currentSectionItem != null) {
				currentSection.add(currentSectionItem);
			}

			if (currentSection != null) {
				list.add(currentSection);
			}
		}

		// Re-sorts each section's items by SectionItem.compareTo, so the largest absolute total
		// comes first and the query's name order is replaced.
		for (Section<SectionHeader, SectionItem, Void> sectionToBeSorted : list) {
			Collections.sort(sectionToBeSorted);
		}

		return list;
	}

	@Override
	public Loader<SectionList<SectionHeader, SectionItem, Void>> onCreateLoader(
			int id, Bundle args) {
		String localizedNameColumn = LangUtils
				.getLocalizedNameColumn(dbHelper);
		int monthStart = UserPrefsDao.getMonthStart(getActivity());

		// Joins each cash flow to its group, that group's parent (alias group_table_parent) and
		// the grandparent (alias group_table_parent2). Flows whose group lacks two ancestor levels
		// drop out of the inner joins.
		String tableName = SqlQueryUtils
				.getTableNameForCashFlowsWithPlannedAndPaidDates()
				+ " "
				+ "JOIN "
				+ "group_table"
				+ " ON "
				+ "cash_flow_table"
				+ "."
				+ "id_group"
				+ " = "
				+ "group_table"
				+ "."
				+ "guid"
				+ " "
				+ "JOIN "
				+ "group_table"
				+ " AS "
				+ "group_table"
				+ "_parent ON "
				+ "group_table"
				+ "."
				+ "id_parent_group"
				+ " = "
				+ "group_table"
				+ "_parent."
				+ "guid"
				+ " "
				+ "JOIN "
				+ "group_table"
				+ " AS "
				+ "group_table"
				+ "_parent2 ON "
				+ "group_table"
				+ "_parent."
				+ "id_parent_group"
				+ " = "
				+ "group_table"
				+ "_parent2."
				+ "guid";
		// The indices must match the getInt, getString and getDouble positions read in
		// generateSectionList.
		String[] projectionIn = {
				/* 0 */"group_table_parent._id",
				/* 1 */"group_table_parent.icon_pos",
				/* 2 */"group_table_parent2.sort_order",
				/* 3 */"group_table_parent." + localizedNameColumn,
				/* 4 */"group_table_parent.guid",
				/* 5 */"group_table.guid",
				/* 6 */"group_table." + localizedNameColumn,
				/* 7 */"SUM(cash_flow_table.amount)" };

		// The month comes from the "date" argument that onMonthChangedInner puts in the Bundle.
		final String selection = SqlQueryUtils
				.getWhereForCashFlowsInGivenMonthAndNotInFutureAutomaticallyPaid(
						(Date) args.getSerializable("date"),
						new MonthWithArrowsBar.QueryConfig(monthStart, false));

		// Grouping by subgroup makes column 7 a per-subgroup sum.
		String groupBy = "group_table.guid";

		String having = null;
		// Sorting by grandparent sort_order and then parent name keeps each section's rows
		// together for generateSectionList.
		String sortOrder = "group_table_parent2.sort_order"
				+ " ASC, " + "group_table_parent."
				+ localizedNameColumn + " ASC, ABS("
				+ "SUM(cash_flow_table.amount)" + ")"
				+ " DESC";

		// The leading true makes the query SELECT DISTINCT, and no LIMIT is applied.
		String sqlString = SQLiteQueryBuilder.buildQueryString(true, tableName,
				projectionIn, selection, groupBy, having, sortOrder, null);

		return new SQLiteSectionLoader<SectionList<SectionHeader, SectionItem, Void>>(
				getActivity(), dbHelper, sqlString, null) {
			@Override
			public SectionList<SectionHeader, SectionItem, Void> doSectionInBackground(
					Cursor c) {
				return generateSectionList(c);
			}
		};
	}

	@Override
	public void onLoadFinished(
			Loader<SectionList<SectionHeader, SectionItem, Void>> loader,
			SectionList<SectionHeader, SectionItem, Void> data) {
		// Returns early whenever isSomethingWrong is true for this loader's id, leaving the
		// adapter and refresh indicator untouched.
		if (isSomethingWrong(loader.getId()))
			return;

		adapter.setSectionList(data);
		// Stops the pull-to-refresh indicator started by a pull gesture.
		pullToRefreshListView.onRefreshComplete();
		CashFlowsHistoryFragment.setPullToRefreshLastUpdatedLabel(
				getActivity(), pullToRefreshListView, dbHelper);

		setListShownNoAnimation(true);
	}

	@Override
	public void onLoaderReset(
			Loader<SectionList<SectionHeader, SectionItem, Void>> loader) {
		if (isSomethingWrong(loader.getId()))
			return;

		// Clears the adapter's data when the loader is reset.
		adapter.setSectionList(null);
		setListShownNoAnimation(true);
	}

	@Override
	protected void onMonthChangedInner(Date date) {
		Bundle args = new Bundle();
		args.putSerializable("date", date);
		// The adapter gets the new date before the reload, so it holds that month while the query
		// runs.
		adapter.setDate(date);
		lm.restartLoader(loaderId, args, this);
	}

}
