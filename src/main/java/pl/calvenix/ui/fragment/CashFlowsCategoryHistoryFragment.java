/*
 * Lists one month's cash flows for a single category, for the subcategories under a category, or
 * for a tag, grouped by day, with a total per day and an overall total exposed as a subtitle. A
 * month change restarts the loader with the date in its arguments. onCreateLoader builds the SQL
 * from groupGuid and the two flags, and onLoadFinished turns the cursor into sections through
 * generateSectionList and hands them to the adapter. setGuid and the flag setters must be called
 * before a load starts, since onCreateLoader reads them at that time.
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

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Calendar;
import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.model.CashFlow;
import pl.calvenix.ui.adapter.CashFlowsCategoryHistoryAdapter;
import pl.calvenix.ui.fragment.simple.MonthsSlideableListFragment;
import pl.calvenix.ui.section.Section;
import pl.calvenix.ui.section.SectionList;
import pl.calvenix.ui.view.MonthWithArrowsBar;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.SqlQueryUtils;
import pl.calvenix.util.Utils;

public class CashFlowsCategoryHistoryFragment extends MonthsSlideableListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Stays null if opening the database or reading the currency fails in onViewCreated.
     */
    private CashFlowsCategoryHistoryAdapter adapter;
    /**
     * Compared with the group guid, the parent group id or the tag guid, depending on the flags
     * below.
     */
    private String groupGuid;
    /**
     * When both flags are true, the full category takes precedence over the tag.
     */
    private boolean shouldShowFullCategory = false;
    private boolean shouldShowTag = false;
    private DbHelper dbHelper;

    private OnSubtitleDownloadedListener onSubtitleDownloadedListener;

    private PullToRefreshListView pullToRefreshListView;

    private String myCurrency;
    /**
     * Null until the first load finishes; it is rebuilt on each load.
     */
    private String subtitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cash_flow_category_history_fragment, container, false);

        ListFragmentLayout.setupIds(v);

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setEmptyText(getString(R.string.generic_empty_list));

        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh reloads the list; onLoadFinished ends the refresh indicator.
                refreshList();
            }
        });
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setShowIndicator(true);

        try {
            dbHelper = DbHelper.getDbHelper(getActivity());
            myCurrency = CurrencyUtils.getCurrency(getActivity(), dbHelper);
            adapter = new CashFlowsCategoryHistoryAdapter(getActivity(), myCurrency);
            setListAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    public void setFullCategory(boolean shouldShowFullCategory) {
        this.shouldShowFullCategory = shouldShowFullCategory;
    }

    public void setTagInsteadOfCategory(boolean shouldShowTag) {
        this.shouldShowTag = shouldShowTag;
    }

    public void setGuid(String guid) {
        this.groupGuid = guid;
    }


    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Walks a cursor sorted by planned date, then id, both descending. The tag LEFT JOIN yields
     * one row per tag, so consecutive rows with the same planned-date id are merged into one item.
     * For example, rows (id 5, day 40, tag A), (id 5, day 40, tag B), (id 4, day 40) and (id 3,
     * day 38) give a day-40 section with item 5 tagged "A, B" and item 4, then a day-38 section
     * with item 3. Each amount is counted once per id.
     */
    private SectionList<SectionHeader, SectionItem, SectionFooter> generateSectionList(Cursor c) {
        SectionList<SectionHeader, SectionItem, SectionFooter> list = new SectionList<SectionHeader, SectionItem, SectionFooter>();
        Section<SectionHeader, SectionItem, SectionFooter> currentSection = null;

        Calendar cal = Calendar.getInstance();
        int previousDay = -1;
        int previousId = -1;

        double currentFooterAmount = 0;
        double totalAmount = 0;

        SectionItem currentSectionItem;
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Date currentDate = DateUtils.parseDateFromDb(c.getString(1));
            cal.setTime(currentDate);
            // Sections are keyed by day of year, so a change of this value closes the current
            // section.
            final int day = cal.get(Calendar.DAY_OF_YEAR);

            //ten sam wiersz co poprzednio (kolejny tag) - dopisujemy tag do ostatniego elementu
            if (previousId == c.getInt(0)) {
                // The merge works only because rows with the same id arrive one after another.
                currentSectionItem = currentSection.get(currentSection.size() - 1);
                currentSectionItem.tags += (", " + c.getString(7));

            } else {

                //nowy dzień - nowa sekcja
                if (day != previousDay) {

                    if (currentSection != null) {
                        SectionFooter sectionFooter = new SectionFooter();
                        sectionFooter.amount = currentFooterAmount;
                        currentSection.setFooter(sectionFooter);

                        list.add(currentSection);
                    }

                    //nowa section'a dla kolejnego elementu (wiersza)
                    currentSection = new Section<SectionHeader, SectionItem, SectionFooter>();

                    SectionHeader currentSectionHeader = new SectionHeader();
                    currentSectionHeader.date = currentDate;
                    currentSection.setHeader(currentSectionHeader);
                    currentFooterAmount = 0;
                }

                currentSectionItem = new SectionItem();
                currentSectionItem.iconPos = c.getInt(2);
                currentSectionItem.name = c.getString(5);
                currentSectionItem.guid = c.getString(4);
                currentSectionItem.amount = c.getDouble(6);
                // An item counts as repeated when its repeat period, trimmed and compared without
                // regard to case, is anything other than "never".
                currentSectionItem.isRepeated = (!c.getString(8).trim().equalsIgnoreCase(CashFlow.RepeatPeriod.never.name()));
                currentSectionItem.tags = c.getString(7);

                if (currentSectionItem != null) {
                    // The day footer and the overall total add signed amounts.
                    currentFooterAmount += currentSectionItem.amount;
                    totalAmount += currentSectionItem.amount;
                    currentSection.add(currentSectionItem);
                }

                previousDay = day;
                previousId = c.getInt(0);
            }
            c.moveToNext();
        }

        //ostatnia sekcja
        if (currentSection != null) {
            SectionFooter sectionFooter = new SectionFooter();
            sectionFooter.amount = currentFooterAmount;
            currentSection.setFooter(sectionFooter);

            list.add(currentSection);
        }

        // The subtitle shows the total without its sign, so items of -40 and -60 give 100
        // formatted by Utils.formatDouble, followed by the currency. The listener is told on every
        // load.
        subtitle = Utils.formatDouble(Math.abs(totalAmount)) + " " + myCurrency;
        if (onSubtitleDownloadedListener != null) {
            onSubtitleDownloadedListener.onSubtitleDownloaded(subtitle);
        }

        return list;
    }


    public void setOnSubtitleDownloadedListener(OnSubtitleDownloadedListener listener) {
        onSubtitleDownloadedListener = listener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id,
                                         Bundle args) {

        int monthStart = UserPrefsDao.getMonthStart(getActivity());

        // The argument bundle must hold the month under "date"; onMonthChangedInner puts it there.
        String where = SqlQueryUtils.getWhereForCashFlowsInGivenMonthAndNotInFutureAutomaticallyPaid((Date) args.getSerializable("date"), new MonthWithArrowsBar.QueryConfig(monthStart, false))
                + " AND " + "group_table" + "." + "guid" + " = '" + groupGuid + "'";

        // Matches flows whose group's parent is groupGuid, that is, the subcategories of that
        // category.
        String fullWhere = SqlQueryUtils.getWhereForCashFlowsInGivenMonthAndNotInFutureAutomaticallyPaid((Date) args.getSerializable("date"), new MonthWithArrowsBar.QueryConfig(monthStart, false))
                + " AND " + "group_table" + "." + "id_parent_group" + " == '" + groupGuid + "'";

        String tagWhere = SqlQueryUtils.getWhereForCashFlowsInGivenMonthAndNotInFutureAutomaticallyPaid((Date) args.getSerializable("date"), new MonthWithArrowsBar.QueryConfig(monthStart, false))
                + " AND " + "tags_table" + "." + "guid" + " == '" + groupGuid + "'";

        if (shouldShowFullCategory) {
            where = fullWhere;
        } else if (shouldShowTag) {
            where = tagWhere;
        }

        // The same localized column supplies both the group name and the tag name.
        String name = LangUtils.getLocalizedNameColumn(dbHelper);

        // The group is joined to its parent and grandparent to get the icon and sort order. The
        // tag joins are LEFT joins, so untagged flows still appear, with a null tag name.
        String table = SqlQueryUtils.getTableNameForCashFlowsWithPlannedAndPaidDates() + " "
                + "JOIN group_table ON cash_flow_table.id_group = group_table.guid "
                + "JOIN group_table AS group_table_parent ON group_table.id_parent_group = group_table_parent.guid "
                + "JOIN group_table AS group_table_parent2 ON group_table_parent.id_parent_group = group_table_parent2.guid "
                + "LEFT JOIN cash_flow_tag_table ON (cash_flow_tag_table.one = cash_flow_table.guid) "
                + "LEFT JOIN tags_table ON (tags_table.guid = cash_flow_tag_table.many)";

        // The column positions are the indices read by generateSectionList. The sort keeps each
        // day's rows together, newest first.
        String sqlString = SQLiteQueryBuilder.buildQueryString(true, table
                , new String[]{
                "cash_flow_planned_date_table._id"//0
                , "cash_flow_planned_date_table.many"//1
                , "group_table_parent.icon_pos"//2
                , "group_table_parent2.sort_order"//3
                , "cash_flow_table.guid"//4
                , "group_table." + name//5
                , "cash_flow_table.amount"//6
                , "tags_table." + name//7
                , "cash_flow_table.repeat_period"//8
        }, where, null, null, "cash_flow_planned_date_table.many DESC ,"
                + "cash_flow_table._id DESC"
                , null);

        return new SQLiteCursorLoader(getActivity(), dbHelper, sqlString, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor cursor) {
        // Only results for this fragment's loader id replace the sections, but the refresh
        // indicator and its label are updated for any loader.
        if (loader.getId() == loaderId) {
            adapter.setSectionList(generateSectionList(cursor));
        }

        pullToRefreshListView.onRefreshComplete();
        CashFlowsHistoryFragment.setPullToRefreshLastUpdatedLabel(getActivity(), pullToRefreshListView, dbHelper);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the sections when the cursor is reset.
        if (loader.getId() == loaderId)
            adapter.setSectionList(null);
    }

    @Override
    protected void onMonthChangedInner(Date newDate) {
        // Restarting, rather than initialising, makes onCreateLoader run again with the new date.
        Bundle args = new Bundle();
        args.putSerializable("date", newDate);
        lm.restartLoader(loaderId, args, this);
    }

    /**
     * Holds the date of the first row of the day.
     */
    public class SectionHeader {
        public Date date;
    }

    /**
     * Holds the signed sum of that day's item amounts.
     */
    public class SectionFooter {
        public double amount;
    }

    /**
     * iconPos comes from the parent group, name is the group's localized name, and tags are the
     * item's tag names joined by commas.
     */
    public class SectionItem {
        public int iconPos;
        public String name;
        public String guid;
        public double amount;
        public boolean isRepeated;
        public String tags;
    }

    /**
     * Called from generateSectionList with the formatted total after each load.
     */
    public interface OnSubtitleDownloadedListener {
        void onSubtitleDownloaded(String newString);
    }
}
