/*
 * Shows one month of cash flows as a pull-to-refresh list, grouped into sections per planned date,
 * each with a date header and a footer total. onMonthChangedInner restarts a loader with the
 * month's date. onCreateLoader builds a distinct query joining each cash flow to its group, two
 * parent group levels and its optional tags. The loader turns the cursor into sections in the
 * background through generateSectionList, which also applies searchFilterString. onLoadFinished
 * gives the sections to the adapter and ends the refresh animation. Pulling the list asks the sync
 * listener for a sync and reloads locally when none is started or the request throws.
 */
package pl.calvenix.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.ListFragmentLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.DbSettingsDao;
import pl.calvenix.loader.SQLiteSectionLoader;
import pl.calvenix.model.CashFlow;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.ui.adapter.CashFlowsHistoryAdapter;
import pl.calvenix.ui.fragment.simple.MonthsSlideableListFragment;
import pl.calvenix.ui.section.Section;
import pl.calvenix.ui.section.SectionList;
import pl.calvenix.ui.view.MonthWithArrowsBar;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.SqlQueryUtils;
import pl.calvenix.util.Utils;

public class CashFlowsHistoryFragment extends MonthsSlideableListFragment implements LoaderManager.LoaderCallbacks<SectionList<CashFlowsHistoryFragment.SectionHeader, CashFlowsHistoryFragment.SectionItem, CashFlowsHistoryFragment.SectionFooter>>  {
	
    /**
     * Set in onViewCreated; onCreateLoader reads dbHelper, so a load relies on onViewCreated
     * having run.
     */
    private DbHelper dbHelper;
    private String myCurrency;
    private PullToRefreshListView pullToRefreshListView;
    private CashFlowsHistoryAdapter adapter;
    private SyncManager.SyncRequestListener syncReqListener;
    /**
     * Null means no filter; setSearchFilterString stores an empty string as null.
     */
    private String searchFilterString = null;
    
    /**
     * This method creates the view for this ListFragment to an xml layout specified with pull to refresh library
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
            View v = inflater.inflate(
                            R.layout.list_pull_to_refresh_content, container, false);
            ListFragmentLayout.setupIds(v);

            return v;
    }
    
    /**
     * This method sets up pull to refresh and the list adapter of the created view
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	setEmptyText(getString(R.string.cash_flows_empty_list));

    	pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
	        @Override
	        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	        	try{
		    		// A local reload runs when no listener is set or the listener returns false;
		    		// when it returns true, no reload is started here.
		    		if(syncReqListener == null || !syncReqListener.onNormalSyncRequestAndReturnNetworkState()){
			    		refreshList();
		    		}
	        	} catch(Exception e){
	        		refreshList();
					e.printStackTrace();
	        	}
	        }
	    });
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setShowIndicator(true);
    	
        // A failure in this setup is printed and swallowed, and the method goes on to call the
        // superclass.
        try{
        	dbHelper = DbHelper.getDbHelper(getActivity());
        	myCurrency = CurrencyUtils.getCurrency(getActivity(), dbHelper);
            adapter = new CashFlowsHistoryAdapter(getActivity(), dbHelper, myCurrency);
            setListAdapter(adapter);
            // Start out with a progress indicator.
            setListShownNoAnimation(false);
        } catch(Exception e){
        	e.printStackTrace();
        }
        
        super.onViewCreated(view, savedInstanceState);
    }
    
    public void setSyncRequestListener(SyncManager.SyncRequestListener lis){
    	syncReqListener = lis;
    }

	/**
	 * With refresh false the filter is only stored for the next load; with true the list reloads
	 * at once. Null and "" both mean no filter.
	 */
	public void setSearchFilterString(boolean refresh, String searchFilterString) {
        this.searchFilterString = TextUtils.isEmpty(searchFilterString) ? null : searchFilterString;
        if(refresh)
            refreshList();
	}
    
	public static class SectionHeader{
		public Date date;
		public boolean isPullIndicated;
		public boolean showPullIndicator;
	}
	
	/**
	 * amount is the sum of the section's items that passed the filter; only the last section's
	 * footer gets showPullIndicator set.
	 */
	public static class SectionFooter{
		public double amount;
		public boolean isPullIndicated;
		public boolean showPullIndicator;
	}

	/**
	 * One cash flow on one planned date; tags holds all its tag names joined with ", ".
	 */
	public static class SectionItem{
		public String guid;
		public double amount;
		public String name;
		public int iconPos;
		public String tags;
		public boolean isRepeated;
	}
	
	/**
	 * Depends on all rows with the same planned-date id (column 0) being adjacent: the tag left
	 * join gives one row per tag, and a new id starts a new item. A new date string closes the
	 * previous section, so a filter that drops every item of a date drops that whole section.
	 */
	private SectionList<SectionHeader, SectionItem, SectionFooter> generateSectionList(Cursor cursor){
		SectionList<SectionHeader, SectionItem, SectionFooter> sectionList = new SectionList<SectionHeader, SectionItem, SectionFooter>();
		Section<SectionHeader, SectionItem, SectionFooter> section = null;
		SectionItem si = null;
		double footerAmount = 0;
		String lastDateString = "";
		// The -1 marker makes the first row always start a new item.
		int lastId = -1;
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			int currentId = cursor.getInt(0);
			String currentDateString = cursor.getString(1);
			String tagName = cursor.getString(7);
			// A repeated id is another tag row of the same item, so only its tag is appended and
			// only the tag test is tried again; the contains check keeps an item already added
			// from being counted twice in the footer.
			if(lastId == currentId){
				si.tags += ", " + tagName;
				// A later tag can match where the first one did not.
				if(!section.contains(si) && checkIfItemTagsMatches(si, searchFilterString)){
					footerAmount += si.amount;
					section.add(si);
				}
			} else{
				si = new SectionItem();
				si.iconPos = cursor.getInt(2);
				si.name = cursor.getString(5);
				si.guid = cursor.getString(4);
				si.amount = cursor.getDouble(6);
				// An item counts as repeated unless repeat_period, trimmed, equals the never
				// period's name ignoring case.
				si.isRepeated = !cursor.getString(8).trim().equalsIgnoreCase(CashFlow.RepeatPeriod.never.name());
				si.tags = tagName;
				// Closing a section: rows dated D1 with matching amounts 10 and -4 followed by a
				// row dated D2 give D1 a footer of 6.
				if(!currentDateString.equals(lastDateString)){
					if(section != null && !section.isEmpty()){
						SectionFooter footer = new SectionFooter();
						footer.amount = footerAmount;
						section.setFooter(footer);
						sectionList.add(section);
					}
					section = new Section<SectionHeader, SectionItem, SectionFooter>();
					SectionHeader h = new SectionHeader();
					h.date = DateUtils.parseDateFromDb(currentDateString);
					h.showPullIndicator = true;
					section.setHeader(h);
					footerAmount = 0;
				}
				// An item is kept if its formatted amount, name or any tag matches; with no filter
				// the name and tag tests return true, so every item is kept.
				if(si != null &&
						(checkIfItemAmountMatches(si, searchFilterString) || checkIfItemNameMatches(si, searchFilterString) ||
						checkIfItemTagsMatches(si, searchFilterString))){
					footerAmount += si.amount;
					section.add(si);
				}
				lastDateString = currentDateString;
				lastId = currentId;
			}
		}
		// The last section is closed after the loop, and its footer alone is marked to show the
		// pull indicator.
		if(section != null && !section.isEmpty()){
			SectionFooter footer = new SectionFooter();
			footer.amount = footerAmount;
			footer.showPullIndicator = true;
			section.setFooter(footer);
			sectionList.add(section);
		}
		return sectionList;
	}
	
	private boolean checkIfItemAmountMatches(SectionItem sectionItem, String searchString) {
		boolean match = false;
		try{
			// Case-sensitive substring test on the formatted amount; a null search makes contains
			// throw, which is caught and gives false.
			match = Utils.formatDouble(sectionItem.amount).contains(searchString);
		} catch(Exception e){}
		return match;
	}

	private boolean checkIfItemNameMatches(SectionItem sectionItem, String searchString) {
		// No filter matches everything; otherwise a null name never matches, and the test ignores
		// case.
		return TextUtils.isEmpty(searchString) ? true : (sectionItem.name == null ? false : sectionItem.name.toLowerCase().contains(searchString.toLowerCase()));
	}

	private boolean checkIfItemTagsMatches(SectionItem sectionItem, String searchString) {
		boolean match = true;
		if(!TextUtils.isEmpty(searchString)){
			if(sectionItem.tags != null){
				match = false;
				// Tags were joined with ", ", so every piece after the first keeps a leading
				// space: "Food, Home" splits into "Food" and " Home", and "home" still matches the
				// second.
				String[] tags = sectionItem.tags.split(",");
				for(int i = 0 ; i < tags.length ; i++) {
					if(tags[i] != null && tags[i].toLowerCase().contains(searchString.toLowerCase())){
						match = true;
						break;
					}
				}
			} else
				match = false;
		}
		return match;
	}

	@Override
	public Loader<SectionList<SectionHeader, SectionItem, SectionFooter>> onCreateLoader(int id, Bundle args) {
		// The month is read from args under "date", put there by onMonthChangedInner, and is
		// bounded using the user's month start day.
		String nameColumn = LangUtils.getLocalizedNameColumn(dbHelper);
		int monthStart = UserPrefsDao.getMonthStart(getActivity());
		String FROM = SqlQueryUtils.getTableNameForCashFlowsWithPlannedAndPaidDates() + " "
				+ "JOIN group_table ON cash_flow_table.id_group = group_table.guid"
				+ " JOIN group_table AS group_table_parent ON group_table.id_parent_group = group_table_parent.guid"
				+ " JOIN group_table AS group_table_parent2 ON group_table_parent.id_parent_group = group_table_parent2.guid "
				+ "LEFT JOIN cash_flow_tag_table ON (cash_flow_tag_table.one = cash_flow_table.guid) "
				+ "LEFT JOIN tags_table ON (tags_table.guid = cash_flow_tag_table.many)";
        // Newest dates first, then cash flow ids in descending order within a date.
        String ORDER_BY = "cash_flow_planned_date_table.many DESC, cash_flow_table._id DESC";
		String query = SQLiteQueryBuilder.buildQueryString(true, FROM, new String[]{
				"cash_flow_planned_date_table._id",
        		"cash_flow_planned_date_table.many",
        		"group_table_parent.icon_pos",
        		"group_table_parent2.sort_order",
        		"cash_flow_table.guid",
        		"group_table." + nameColumn,
        		"cash_flow_table.amount",
        		"tags_table." + nameColumn,
        		"cash_flow_table.repeat_period"}, SqlQueryUtils.getWhereForCashFlowsInGivenMonthAndNotInFutureAutomaticallyPaid((Date)args.getSerializable("date"), new MonthWithArrowsBar.QueryConfig(monthStart, false)), null, null, ORDER_BY, null);
		// The cursor is turned into sections in doSectionInBackground, so the filter read by
		// generateSectionList is the one in force when this load runs.
		return new SQLiteSectionLoader<SectionList<SectionHeader, SectionItem, SectionFooter>>(getActivity(), dbHelper, query, null) {
			@Override
			public SectionList<SectionHeader, SectionItem, SectionFooter> doSectionInBackground(Cursor cursor) {
				return generateSectionList(cursor);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<SectionList<SectionHeader, SectionItem, SectionFooter>> loader, SectionList<SectionHeader, SectionItem, SectionFooter> data) {
    	// The adapter and list shown state change only when the base-class check on the loader id
    	// passes; the refresh animation and the last-sync label are updated in either case.
    	if(!isSomethingWrong(loader.getId())){
		    adapter.setSectionList(data);
	        // The list should now be shown.
	        setListShownNoAnimation(true);
    	}
		pullToRefreshListView.onRefreshComplete();
		setPullToRefreshLastUpdatedLabel(getActivity(), pullToRefreshListView, dbHelper);
	}

	@Override
	public void onLoaderReset(Loader<SectionList<SectionHeader, SectionItem, SectionFooter>> loader) {
    	if(!isSomethingWrong(loader.getId())){
    		adapter.setSectionList(null);
    		setListShownNoAnimation(true);
    	}
	}
	
	/**
	 * The label shows how long ago the last sync happened, using the date stored in the settings
	 * table; it stays empty when no date is stored, the date cannot be parsed or any step throws.
	 */
	public static void setPullToRefreshLastUpdatedLabel(Context context, PullToRefreshListView pullToRefreshListView, DbHelper dbHelper){
		String lastUpdateLabelString = "";
		try{
			//set last sync date
			String lastSyncDateString = new DbSettingsDao().getSettingValueFromDb(dbHelper, DbSettingsDao.LAST_SYNC_DATE);
			if(!TextUtils.isEmpty(lastSyncDateString)){
				Date parsedDate = DateUtils.parseDateTime(lastSyncDateString);
				if(parsedDate != null)
					lastUpdateLabelString = context.getString(R.string.pull_to_refresh_last_sync, DateUtils.getRelativeTime(context, parsedDate));
			}
		} catch(Exception e){}
		pullToRefreshListView.setLastUpdatedLabel(lastUpdateLabelString);
	}

	@Override
	protected void onMonthChangedInner(Date date) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("date", date);
    	// restartLoader drops any earlier load under this id and starts one for the new month, so
    	// the newest request wins.
    	lm.restartLoader(loaderId, bundle, this);
	}

}
