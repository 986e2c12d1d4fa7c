/*
 * Loads and shows the unpaid planned payments of one month as a single section, as one page of a
 * month pager. A month change or a reload puts the chosen date into a Bundle and restarts the
 * loader. onCreateLoader builds a raw SQL join over cash flows, planned, paid and excluded dates,
 * groups and tags. The loader turns the cursor into items through generateSectionList off the main
 * thread. onLoadFinished hands the result to the adapter, and the adapter reports paid-state
 * changes back out through the listener set by the owning pager.
 */
package pl.calvenix.ui.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.loader.SQLiteSectionLoader;
import pl.calvenix.model.CashFlow;
import pl.calvenix.ui.adapter.PaymentsListAdapter;
import pl.calvenix.ui.fragment.simple.MonthsSlideableListFragment;
import pl.calvenix.ui.section.Section;
import pl.calvenix.ui.section.SectionList;
import pl.calvenix.ui.view.MonthWithArrowsBar;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.SqlQueryUtils;

public class PaymentsListFragment extends MonthsSlideableListFragment implements LoaderManager.LoaderCallbacks<SectionList<PaymentsListFragment.SectionHeader, PaymentsListFragment.SectionItem, Void>> {
	
	/**
	 * Set by the owning pager and may be null; when it is null, paid-state changes from the
	 * adapter are not passed on.
	 */
	private OnItemPaidStateChangedListener onItemPaidStateChangedListener;
	private PaymentsListAdapter adapter;
	private DbHelper dbHelper;

	/**
	 * Header of the single section, holding its title resource and the sum of the section's
	 * negative amounts.
	 */
	public static class SectionHeader {
		public int titleResId;
		public double amount;
	}
	
	/**
	 * One planned payment row; tags holds every tag name of the planned date, joined with ", ".
	 */
	public static class SectionItem {
		public int iconPos;
		public String guid;
		public String name;
		public String description;
		public double amount;
		public Date plannedDate;
		public boolean isRepeated;
		public boolean isReminded;
		public boolean isLate;
		public String tags;
		public boolean isPaid;
	}
	
	public interface OnItemPaidStateChangedListener {
		public void onItemPaidStateChanged(PaymentsListFragment fragment);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setEmptyText(getString(R.string.payments_empty_list));
		
		try {
			// onCreateLoader uses the helper opened here for the localized column name and to run
			// the query.
			dbHelper = DbHelper.getDbHelper(getActivity());
			String currency = CurrencyUtils.getCurrency(getActivity(), dbHelper);
			adapter = new PaymentsListAdapter(this, dbHelper, currency){
				@Override
				public void onItemPaidStateChanged() {
					if (onItemPaidStateChangedListener != null) {
						onItemPaidStateChangedListener.onItemPaidStateChanged(PaymentsListFragment.this);
					}
				}
			};
			setListAdapter(adapter);
			// Keeps the list hidden behind the progress state until onLoadFinished shows it.
			setListShownNoAnimation(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public Loader<SectionList<SectionHeader, SectionItem, Void>> onCreateLoader(
			int loaderId, Bundle args) {
		String nameColumn = LangUtils.getLocalizedNameColumn(dbHelper);
		int monthStart = UserPrefsDao.getMonthStart(getActivity());
		// The month comes from the "date" entry put in by onMonthChangedInner or reloadData, so
		// args must not be null.
		final Date d = (Date) args.getSerializable("date");
		
		// Each group is joined to its parent and to its parent's parent: the parent supplies the
		// icon and the grandparent the sort order. The tag joins are LEFT joins, so a planned date
		// with no tags still gives one row, and a planned date with several tags gives one row per
		// tag.
		StringBuilder table= new StringBuilder(SqlQueryUtils.getTableNameForCashFlowsWithPlannedAndPaidDates())
				.append(" ")
				.append("JOIN ")
				.append("group_table")
				.append(" ON ")
				.append("cash_flow_table")
				.append(".")
				.append("id_group")
				.append(" = ")
				.append("group_table").append(".").append("guid")
				.append(" ")
				.append("JOIN ")
				.append("group_table").append(" AS ").append("group_table").append("_parent")
				.append(" ON ")
				.append("group_table").append(".").append("id_parent_group")
				.append(" = ")
				.append("group_table").append("_parent.").append("guid")
				.append(" ")
				.append("JOIN ")
				.append("group_table").append(" AS ").append("group_table").append("_parent2")
				.append(" ON ")
				.append("group_table").append("_parent.").append("id_parent_group")
				.append(" = ")
				.append("group_table").append("_parent2.").append("guid")
				.append(" ").append("LEFT JOIN ").append("cash_flow_tag_table")
				.append(" ON ")
				.append("(").append("cash_flow_tag_table").append(".").append("one")
				.append(" = ").append("cash_flow_table").append(".").append("guid").append(") ")
				.append("LEFT JOIN ").append("tags_table")
				.append(" ON ")
				.append("(").append("tags_table").append(".").append("guid")
				.append(" = ").append("cash_flow_tag_table").append(".").append("many").append(")");
		
		// Column order matters because generateSectionList reads the columns by index: 0
		// planned-date row id, 1 icon, 3 cash flow guid, 4 localized group name, 5 description, 6
		// amount, 7 planned date, 8 repeat period, 9 remind period, 10 pay_automatically, 11
		// localized tag name.
		String[] columns = new String[] {
			"cash_flow_planned_date_table" + "." + "_id",
			"group_table" + "_parent." + "icon_pos",
			"group_table" + "_parent2." + "sort_order",
			"cash_flow_table" + "." + "guid", 
			"group_table" + "." + nameColumn,
			"cash_flow_table" + "." + "description",
			"cash_flow_table" + "." + "amount",
			"cash_flow_planned_date_table" + "." + "many",
			"cash_flow_table" + "." + "repeat_period",
			"cash_flow_table" + "." + "remind_period",
			"cash_flow_table" + "." + "pay_automatically",
			"tags_table" + "." + nameColumn
		};

		// Keeps planned dates in the month of d that have no paid or excluded date. It drops
		// automatically paid flows unless their planned date sorts after today's formatted date.
		// The last clause passes when the first seven characters of SQLite's date('now') (YYYY-MM)
		// match those of d's formatted date, or when the planned date meets the month condition
		// built with the true flag.
		String selection = MonthWithArrowsBar.getWhereMonthSqlQueryStringForField("cash_flow_planned_date_table" + "." + "many", d, false, new MonthWithArrowsBar.QueryConfig(monthStart, false))+ 
				" " + "AND " + "cash_flow_paid_date_table" + "." + "many" + " IS NULL " +
				"AND " + "cash_flow_excluded_date_table" + "." + "many" + " IS NULL " + 
				"AND (" + "cash_flow_table" + "." + "pay_automatically" + " = 0 OR " +
							"cash_flow_planned_date_table" + "." + "many" + " > '" + DateUtils.formatDateForDb(new Date()) +"') " +
				"AND (SUBSTR(date('now'),1,7) LIKE SUBSTR('" + DateUtils.formatDateForDb(d) + "',1,7) OR " +
						MonthWithArrowsBar.getWhereMonthSqlQueryStringForField("cash_flow_planned_date_table" + "." + "many", d, true, new MonthWithArrowsBar.QueryConfig(monthStart, false)) +
					") ";
		// Sorting by planned date, then by its row id, keeps each planned date's tag rows next to
		// each other, which the merge in generateSectionList relies on.
		String orderBy = "cash_flow_planned_date_table" + "." + "many" + " ASC, " + "cash_flow_planned_date_table" + "." + "_id";
		
		// Builds a non-distinct query with no grouping, having clause or limit.
		String query = SQLiteQueryBuilder.buildQueryString(false, table.toString(), columns, selection, null, null, orderBy, null);
		
		return new SQLiteSectionLoader<SectionList<SectionHeader, SectionItem, Void>>(getActivity(), dbHelper, query, null) {
			@Override
			public SectionList<SectionHeader, SectionItem, Void> doSectionInBackground(
					Cursor cursor) {
				return generateSectionList(cursor);
			}
		};
	}

	/**
	 * Builds at most one section from the cursor and merges consecutive rows of the same planned
	 * date into one item. An empty cursor gives an empty list with no section.
	 */
	private SectionList<SectionHeader, SectionItem, Void> generateSectionList(Cursor cursor) {
		SectionList<SectionHeader, SectionItem, Void> sectionList = new SectionList<PaymentsListFragment.SectionHeader, PaymentsListFragment.SectionItem, Void>();
		Section<SectionHeader, SectionItem, Void> section = null;
		SectionHeader header = null;
		
		// Row id of the last planned date added. It starts at -1 so that the first row starts a
		// new item.
		int lastPlannedDateId = -1;
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			// The section and header are created on the first row only, and every later row goes
			// into that same section.
			if(section==null) {
				// add new section
				section = new Section<PaymentsListFragment.SectionHeader, PaymentsListFragment.SectionItem, Void>();
				header = new SectionHeader();
				header.amount = 0;
			}
			
			SectionItem item = new SectionItem();
			item.iconPos = cursor.getInt(1);
			item.guid = cursor.getString(3);
			item.name = cursor.getString(4);
			item.description = cursor.getString(5);
			item.amount = cursor.getDouble(6);
			item.plannedDate = DateUtils.parseDateFromDb(cursor.getString(7));
			// A repeat period other than never, ignoring case and surrounding spaces, marks the
			// payment as repeated. The remind period is checked against the same never value.
			item.isRepeated = !cursor.getString(8).trim().equalsIgnoreCase(CashFlow.RepeatPeriod.never.name());
			item.isReminded = !cursor.getString(9).trim().equalsIgnoreCase(CashFlow.RepeatPeriod.never.name());
			// An item is late when it is not paid automatically (column 10 is not 1) and it has a
			// planned date already in the past.
			item.isLate = (cursor.getInt(10) != 1) && (item.plannedDate != null) && new Date().after(item.plannedDate);
			item.tags = cursor.getString(11);
			item.isPaid = false;
			
			// Rows of one planned date arrive together because of the ordering. For example,
			// planned date 5 tagged "home" and "bills" gives two rows, and the second row is
			// appended so the item ends with tags "home, bills".
			if (lastPlannedDateId == cursor.getInt(0)) {
				// add tags to existing item
				SectionItem lastItem = section.get(section.size() - 1);
				lastItem.tags = lastItem.tags + ", " + item.tags;
			} else {
				// add new item
				header.amount += Math.min(item.amount, 0);
				section.add(item);
				lastPlannedDateId = cursor.getInt(0);
			}
		}

		if(section!=null) {
			// The title is set once, after all rows, and only when a section exists.
			header.titleResId = R.string.payments_list_header_title;
			section.setHeader(header);
			sectionList.add(section);
		}
		
		return sectionList;
	}

	@Override
	public void onLoadFinished(
			Loader<SectionList<SectionHeader, SectionItem, Void>> loader,
			SectionList<SectionHeader, SectionItem, Void> data) {
		// Drops results for a loader id that the base class's isSomethingWrong rejects.
		if(isSomethingWrong(loader.getId())) return;

		adapter.setSectionList(data);
		setListShownNoAnimation(true);
	}

	@Override
	public void onLoaderReset(
			Loader<SectionList<SectionHeader, SectionItem, Void>> loader) {
		if(isSomethingWrong(loader.getId())) return;
		
		adapter.setSectionList(null);
		setListShownNoAnimation(true);
	}

	public void setOnItemPaidStateChangedListener(
			OnItemPaidStateChangedListener onItemPaidStateChangedListener) {
		this.onItemPaidStateChangedListener = onItemPaidStateChangedListener;
	}
	
	/**
	 * Reloads the month the adapter currently holds, and does nothing while the fragment is not
	 * attached.
	 */
	public void reloadData() {
		if (isAdded()) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("date", adapter.getCurrentDate());
			lm.restartLoader(loaderId, bundle, this);
			adapter.notifyDataSetChanged();
		}
		
	}

	@Override
	protected void onMonthChangedInner(Date date) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("date", date);
		// The date is stored in the adapter first, so that a later reloadData restarts the loader
		// with the same month.
		adapter.setCurrentDate(date);
		lm.restartLoader(loaderId, bundle, this);
	}
	
	
}
