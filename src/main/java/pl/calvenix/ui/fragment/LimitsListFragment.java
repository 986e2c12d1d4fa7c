/*
 * Shows one month's spending limits as a sectioned list: per-category budgets first, then per-tag
 * period budgets, under a header with the money left or short against the month's total budget. A
 * month change or reload first calls updateMainAmountView, which sets the shared mainLimit and
 * mainSpent and the header. It then restarts the loader, whose UNION query gives one row per
 * budget. On a background thread, generateSectionList turns those rows into sections and adds a
 * footer row with what is left of the total limit after the category limits. The adapter holds the
 * current date, which both the header and the list read.
 */
package pl.calvenix.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragmentLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.loader.SQLiteSectionLoader;
import pl.calvenix.model.Budget;
import pl.calvenix.ui.adapter.LimitsListAdapter;
import pl.calvenix.ui.fragment.simple.MonthsSlideableListFragment;
import pl.calvenix.ui.section.Section;
import pl.calvenix.ui.section.SectionList;
import pl.calvenix.ui.view.MonthWithArrowsBar;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.SqlQueryUtils;
import pl.calvenix.util.Utils;

public class LimitsListFragment extends MonthsSlideableListFragment implements
		LoaderManager.LoaderCallbacks<SectionList<LimitsListFragment.SectionHeader, LimitsListFragment.SectionItem, Void>> {

	public static final int REQUEST_CODE_CHANGE_CATEGORY_LIMIT_IN_LIST = 124;
	public static final int REQUEST_CODE_CHANGE_TAG_LIMIT_IN_LIST = 125;

	/**
	 * Built in onViewCreated and read by every later step for the current month, so it must exist
	 * before any reload or month change reaches this fragment.
	 */
	private LimitsListAdapter adapter;
	/**
	 * Handed to the adapter when it is built in onViewCreated, so it must be set before the view
	 * is created.
	 */
	private LimitsListAdapter.LimitListAdapterListener limitListAdapterListener;

	private TextView headerAmountView;
	private TextView headerCommentView;

	private DbHelper dbHelper;

	private String currency;

	/**
	 * Total budget and total spending for the month, filled by updateMainAmountView and used by
	 * generateSectionList for the footer row.
	 */
	private double mainLimit = 0.0;
	private double mainSpent = 0.0;

	public void setLimitListAdapterListener(LimitsListAdapter.LimitListAdapterListener limitListAdapterListener) {
		this.limitListAdapterListener = limitListAdapterListener;
	}

	public static class SectionHeader {

		public int titleResId;

	}

	public static class SectionItem {

		/**
		 * isFooter marks the one computed row for the rest of the categories, which has no guids,
		 * icon or budget date.
		 */
		public boolean isCategoryLimit, isRepeatEveryMonth, isFooter;

		public String groupOrPeriodBudgetGuid;
		public int iconPos;
		public String categoryOrTagGuid;

		public String name;

		public double amount, limit;

		public Date relatedBudgetDate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.limits_list_fragment, container, false);

		ListFragmentLayout.setupIds(view);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Exceptions in setup are only printed, so the fragment stays on screen even when the
		// database or currency cannot be read.
		setEmptyText(getString(R.string.limits_list_empty_list));

		headerAmountView = (TextView) view.findViewById(R.id.headerAmountView);
		headerCommentView = (TextView) view.findViewById(R.id.headerCommentView);

		try {
			dbHelper = DbHelper.getDbHelper(getActivity());
			currency = CurrencyUtils.getCurrency(getActivity(), dbHelper);
			adapter = new LimitsListAdapter(getActivity(), dbHelper, limitListAdapterListener, currency);

			setListAdapter(adapter);

			// Shows the progress state until onLoadFinished or onLoaderReset shows the list.
			setListShownNoAnimation(false);

			updateMainAmountView();

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Generates appropriate list structure from cursor.
	 * 
	 * @return - section list of limits
	 * 
	 */
	private SectionList<SectionHeader, SectionItem, Void> generateSectionList(Cursor cursor) {

		// Reads the UNION cursor by column index: 1 is 0 for a category row and 1 for a tag row, 2
		// the group or period budget guid, 3 the icon, 4 the category or tag guid, 5 the localized
		// name, 6 the summed spending, 7 the limit, 8 the budget month and 9 the repeat flag. Each
		// row is compared only with the row just before it, so rows for the same category must
		// arrive next to each other.
		SectionList<SectionHeader, SectionItem, Void> sectionlist = new SectionList<SectionHeader, LimitsListFragment.SectionItem, Void>();

		SectionItem oldSectionItem = null;
		SectionItem currentSectionItem;

		Date currentDate = adapter.getCurrentDate();
		Calendar currCal = DateUtils.getInitializedCalendar(currentDate);

		Section<SectionHeader, SectionItem, Void> tagSection = new Section<SectionHeader, LimitsListFragment.SectionItem, Void>();
		Section<SectionHeader, SectionItem, Void> categorySection = new Section<SectionHeader, LimitsListFragment.SectionItem, Void>();

		SectionHeader tagSectionHeader = new SectionHeader();
		tagSectionHeader.titleResId = R.string.limits_list_tags_header;

		SectionHeader categorySectionHeader = new SectionHeader();
		categorySectionHeader.titleResId = R.string.limits_list_category_header;

		tagSection.setHeader(tagSectionHeader);
		categorySection.setHeader(categorySectionHeader);

		double categoryLimitSum = 0.0;
		double categoryAmountSum = 0.0;

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			currentSectionItem = new SectionItem();

			if (cursor.getInt(1) == 0) {
				currentSectionItem.isCategoryLimit = true;
			} else {
				currentSectionItem.isCategoryLimit = false;
			}
			currentSectionItem.groupOrPeriodBudgetGuid = cursor.getString(2);
			currentSectionItem.iconPos = cursor.getInt(3);
			currentSectionItem.categoryOrTagGuid = cursor.getString(4);
			currentSectionItem.name = cursor.getString(5);
			// The absolute value makes spending positive whatever sign the summed cash flows
			// carry.
			currentSectionItem.amount = Math.abs(cursor.getDouble(6));
			currentSectionItem.limit = cursor.getDouble(7);
			currentSectionItem.relatedBudgetDate = DateUtils.parseMontYearDate(cursor.getString(8));
			currentSectionItem.isRepeatEveryMonth = cursor.getInt(9) == 1;

			// A row with no budget month, such as a period budget with no budget row, is treated
			// as the current date.
			Calendar itemCal = DateUtils.getInitializedCalendar(currentSectionItem.relatedBudgetDate != null ? currentSectionItem.relatedBudgetDate
					: new Date());

			if (oldSectionItem != null && currentSectionItem.isCategoryLimit
					&& oldSectionItem.isCategoryLimit == currentSectionItem.isCategoryLimit
					&& oldSectionItem.categoryOrTagGuid.equals(currentSectionItem.categoryOrTagGuid)) {

				// An older month that does not repeat drops the earlier entry for this category;
				// an older or equal month replaces it, or is added when that entry was dropped, so
				// the latest applicable budget row wins.
				if (itemCal.before(currCal) && !currentSectionItem.isRepeatEveryMonth) {
					categorySection.remove(oldSectionItem);
				} else if (itemCal.before(currCal) || itemCal.equals(currCal)) {
					int index = categorySection.indexOf(oldSectionItem);
					if (index >= 0) {
						categorySection.set(index, currentSectionItem);
					} else {
						categorySection.add(currentSectionItem);
					}
				}
			} else {
				// Both parts of this condition reduce to the row being a category limit. The first
				// row for a category is kept only when its budget is for the current month, or is
				// for an earlier month and repeats every month.
				if ((oldSectionItem == null && currentSectionItem.isCategoryLimit)
						|| (currentSectionItem.isCategoryLimit && oldSectionItem != null)) {
					boolean shouldAdd = false;
					if (itemCal.before(currCal) && currentSectionItem.isRepeatEveryMonth) {
						shouldAdd = true;
					} else if (itemCal.equals(currCal)) {
						shouldAdd = true;
					}

					if (shouldAdd) {
						categorySection.add(currentSectionItem);
					}
				} else if (!currentSectionItem.isCategoryLimit) {
					tagSection.add(currentSectionItem);
				}
			}

			oldSectionItem = currentSectionItem;
		}

		if (!categorySection.isEmpty()) {
			// calculate general limit - we need to add 'others' category (they don't have limits assigned)
			for (SectionItem it : categorySection) {
				categoryLimitSum += it.limit;
				categoryAmountSum += it.amount;
			}

			SectionItem item = new SectionItem();
			item.name = getString(R.string.limits_list_rest_of_categories);
			item.isCategoryLimit = true;

			// This is not clamped, so it can go negative if the category sums exceed the month's
			// total spending.
			item.amount = mainSpent - categoryAmountSum;

			double tempLimit = (mainLimit - categoryLimitSum);
			item.limit = tempLimit > 0.0 ? tempLimit : 0.0;
			item.isFooter = true;

			categorySection.add(item);

			sectionlist.add(categorySection);
		}

		// An empty section is not added, so a month with no rows gives an empty list and the
		// fragment's empty text.
		if (!tagSection.isEmpty()) {
			sectionlist.add(tagSection);
		}

		return sectionlist;
	}

	/**
	 * Does nothing until the adapter has a date. The month is first moved to the user's chosen
	 * month start day, so months that do not begin on the 1st are matched the same way as in the
	 * summary query.
	 */
	private void updateMainAmountView() {

		if (adapter.getCurrentDate() != null) {
			int monthStart = UserPrefsDao.getMonthStart(getActivity());
			Date queryDate = DateUtils.getRawDateForMonth(DateUtils.getMonthYearForDate(
					DateUtils.getStartDateForMonth(adapter.getCurrentDate(), monthStart), monthStart));

			String sqlQuery = SummaryFragment.getQueryForGettingBalanceAndCashSpent(queryDate, monthStart);

			// Reset before querying, so a failed query or a missing budget leaves 0 and not the
			// previous month's figures.
			mainSpent = 0.0;
			mainLimit = 0.0;

			Cursor cursor = null;
			try {
				cursor = dbHelper.getDb().rawQuery(sqlQuery, null);
				if (cursor.moveToFirst()) {
					try {
						// Column 1 of the summary query is taken as the cash spent. If it cannot
						// be read, the empty catch leaves spending at 0.
						mainSpent = Math.abs(cursor.getDouble(1));
					} catch (Exception ex) {

					}
				}

				BudgetDao budgetDao = new BudgetDao();
				Budget budgetItem = budgetDao.getBudgetByMonth(dbHelper,
						DateUtils.getStartDateForMonth(adapter.getCurrentDate(), monthStart), monthStart);

				if (budgetItem != null) {
					mainLimit = budgetItem.getAmount();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Example: a limit of 1000 and spending of 1200 give -200. The header then shows 200
			// in orange with the money-short text, while 0 or more shows in black as money left.
			double diff = mainLimit - mainSpent;
			headerAmountView.setText(Html.fromHtml(Utils.formatDouble(Math.abs(diff)) + " " + "<small><small>" + currency + "</small></small>"));
			headerAmountView.setTextColor(diff >= 0.0 ? getResources().getColor(R.color.black) : getResources().getColor(R.color.orange_D2));

			headerCommentView.setText(diff >= 0.0 ? R.string.limits_list_money_left_header : R.string.limits_list_money_short_header);
		}
	}

	@Override
	public Loader<SectionList<SectionHeader, SectionItem, Void>> onCreateLoader(int id, Bundle args) {
		String nameColumn = LangUtils.getLocalizedNameColumn(dbHelper);

		int monthStart = UserPrefsDao.getMonthStart(getActivity());
		// The args bundle must carry the "date" key, which both restart calls in this class
		// supply.
		Date originDate = (Date) args.getSerializable("date");
		Date date = DateUtils.getMonthYearForDate(DateUtils.getStartDateForMonth(originDate, monthStart), monthStart);

		// One filter for the month's cash flows, shared by the tag and category inner selects, so
		// both count the same set of payments.
		String whereForBothInners = " WHERE "
				+ SqlQueryUtils.getWhereForCashFlowsInGivenMonthAndNotInFutureAutomaticallyPaid(date,
						new MonthWithArrowsBar.QueryConfig(monthStart, false));

		String tagInnerSelect = "(SELECT cash_flow_table.guid, cash_flow_table.amount, cash_flow_planned_date_table.many"
				+ " FROM cash_flow_planned_date_table"
				+ " JOIN cash_flow_table ON cash_flow_planned_date_table.one == cash_flow_table.guid"
				+ " LEFT JOIN cash_flow_paid_date_table ON cash_flow_table.guid = cash_flow_paid_date_table.one"
				+ " AND cash_flow_planned_date_table.many = cash_flow_paid_date_table.many"
				+ " LEFT JOIN cash_flow_excluded_date_table ON cash_flow_table.guid = cash_flow_excluded_date_table.one"
				+ " AND cash_flow_planned_date_table.many = cash_flow_excluded_date_table.many " + whereForBothInners + ")";

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, 1);

		Date nextMonthDate = calendar.getTime();
		// A period budget matches when the month's first day falls inside it, when the next
		// month's first day falls after its start and on or before its end, or when it starts
		// inside the month. Together these cover any overlap with the month.
		String partOfTagWhere = "(('" + DateUtils.formatDateForDb(date) + "' >= period_budget_table.start_date AND '"
				+ DateUtils.formatDateForDb(date) + "' <= period_budget_table.end_date)"
				+ " OR ('" + DateUtils.formatDateForDb(nextMonthDate) + "' > period_budget_table.start_date AND '"
				+ DateUtils.formatDateForDb(nextMonthDate) + "' <= period_budget_table.end_date)"
				+ " OR (period_budget_table.start_date >= '" + DateUtils.formatDateForDb(date) + "' AND period_budget_table.start_date < '"
				+ DateUtils.formatDateForDb(nextMonthDate) + "'))";

		// tag part
		String newTagQuery = "SELECT period_budget_table._id, 1, period_budget_table.guid, 0, tags_table.guid, tags_table."
				+ nameColumn
				+ ", SUM(cf_group_table.amount), period_budget_table.amount, budget_table.month_year, period_budget_table.repeat_every_month"
				+ ", (SUBSTR(budget_table.month_year,4,4) || SUBSTR(budget_table.month_year,1,2)) AS corrected_date"
				+ " FROM period_budget_table"
				+ " LEFT JOIN budget_table ON period_budget_table.id_budget = budget_table.guid"
				+ " LEFT JOIN tags_table ON tags_table.guid = period_budget_table.id_tag"
				+ " LEFT JOIN cash_flow_tag_table ON cash_flow_tag_table.many = tags_table.guid"
				+ " LEFT JOIN " + tagInnerSelect + " AS cf_group_table ON cash_flow_tag_table.one = cf_group_table.guid"
				+ " WHERE " + SqlQueryUtils.getNotDeletedOnly("period_budget_table")
				+ " AND (" + partOfTagWhere
				+ "OR (budget_table.guid IS NOT NULL AND (budget_table.month_year LIKE '"
				+ DateUtils.formatMonthYearDate(date) + "' OR ("
				+ SqlQueryUtils.monthYearFieldBeforeDate("budget_table.month_year", DateUtils.formatMonthYearDate(date))
				+ " AND period_budget_table.repeat_every_month = 1)))) GROUP BY period_budget_table.guid";

		String unionString = " UNION ";

		// Each cash flow is joined to a budgeted category either by its own group or by that
		// group's parent. A budget on a parent category therefore also counts spending in its
		// subcategories.
		String innerSelect = "(SELECT cash_flow_table.amount, group_table.guid, group_table.id_parent_group"
				+ " FROM cash_flow_planned_date_table"
				+ " JOIN cash_flow_table ON cash_flow_planned_date_table.one == cash_flow_table.guid"
				+ " JOIN group_table ON group_table.guid = cash_flow_table.id_group"
				+ " LEFT JOIN cash_flow_paid_date_table ON cash_flow_table.guid = cash_flow_paid_date_table.one"
				+ " AND cash_flow_planned_date_table.many = cash_flow_paid_date_table.many"
				+ " LEFT JOIN cash_flow_excluded_date_table ON cash_flow_table.guid = cash_flow_excluded_date_table.one"
				+ " AND cash_flow_planned_date_table.many = cash_flow_excluded_date_table.many " + whereForBothInners + ")";

		// category part
		String categoryQuery = "SELECT budget_table._id, 0, group_budget_table.guid, group_table_from_budget.icon_pos,"
				+ " group_table_from_budget.guid, group_table_from_budget."
				+ nameColumn
				+ ", SUM(cf_group_table.amount), group_budget_table.amount, budget_table.month_year, group_budget_table.repeat_every_month"
				+ ", (SUBSTR(budget_table.month_year,4,4) || SUBSTR(budget_table.month_year,1,2)) AS corrected_date"
				+ " FROM budget_table"
				+ " JOIN group_budget_table ON budget_table.guid = group_budget_table.id_budget"
				+ " JOIN group_table AS group_table_from_budget ON group_budget_table.id_group = group_table_from_budget.guid"
				+ " LEFT JOIN " + innerSelect
				+ " AS cf_group_table ON (group_budget_table.id_group = cf_group_table.guid OR group_budget_table.id_group = cf_group_table.id_parent_group)"
				+ " WHERE " + SqlQueryUtils.getNotDeletedOnly("group_budget_table") + " AND (budget_table.month_year = '"
				+ DateUtils.formatMonthYearDate(date) + "' OR ( "
				+ SqlQueryUtils.monthYearFieldBeforeDate("budget_table.month_year", DateUtils.formatMonthYearDate(date))
				+ ")) GROUP BY group_budget_table.guid ORDER BY 2, SUM(cf_group_table.amount) DESC, tags_table.guid, corrected_date";

		String sql = newTagQuery + unionString + categoryQuery;

		return new SQLiteSectionLoader<SectionList<SectionHeader, SectionItem, Void>>(getActivity(), dbHelper, sql, null) {

			@Override
			public SectionList<SectionHeader, SectionItem, Void> doSectionInBackground(Cursor cursor) {
				// Runs on the loader's thread and reads mainLimit and mainSpent. These were set by
				// updateMainAmountView before the loader was restarted.
				return generateSectionList(cursor);
			}

		};
	}

	@Override
	public void onLoadFinished(Loader<SectionList<SectionHeader, SectionItem, Void>> loader,
			SectionList<SectionHeader, SectionItem, Void> data) {
		// Results are dropped when isSomethingWrong reports a problem for this loader id, so the
		// adapter is left untouched.
		if (isSomethingWrong(loader.getId())) {
			return;
		}

		adapter.setSectionList(data);

		setListShownNoAnimation(true);
	}

	@Override
	public void onLoaderReset(Loader<SectionList<SectionHeader, SectionItem, Void>> loader) {
		if (isSomethingWrong(loader.getId())) {
			return;
		}

		adapter.setSectionList(null);

		setListShownNoAnimation(true);
	}

	@Override
	protected void onMonthChangedInner(Date date) {
		Bundle args = new Bundle();
		args.putSerializable("date", date);
		// The date must reach the adapter first: updateMainAmountView and generateSectionList both
		// read it from there, and the header totals must be ready before the loader builds the
		// footer row.
		adapter.setCurrentDate(date);
		updateMainAmountView();
		lm.restartLoader(loaderId, args, this);
	}

	/**
	 * Reloads the month already shown, using the date held by the adapter instead of a new one.
	 */
	public void reloadData() {
		Bundle args = new Bundle();
		args.putSerializable("date", adapter.getCurrentDate());
		lm.restartLoader(loaderId, args, this);
		adapter.notifyDataSetChanged();
	}

	public void reloadMainLimit() {
		updateMainAmountView();
	}

}
