/*
 * Shows a user's cash flows one month per page in two view pagers, a history list and a statistics
 * view, and switches between them through the action bar's list-navigation spinner. onAttach
 * creates both page adapters and onViewCreated binds them to the two pagers. Choosing a spinner
 * entry sets isHistoryDisplayed, makes that pager current and rebuilds the options menu, which
 * depends on the same flag. The search view in the history menu writes searchFilterString, and the
 * history adapter pushes it into every live history page. Each adapter remembers the pages it has
 * set up, so refresh requests from the main activity can reach them.
 */
package pl.calvenix.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.ifc.ActionBarRefreshable;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.ui.activity.AddCashflowActivity;
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.util.Utils;

public class CashFlowsFragment extends MonthWithArrowsPagerFragment implements MainActivity.OnMainActivityRefreshRequestListener, ActionBar.OnNavigationListener, ActionBarRefreshable, SearchView.OnQueryTextListener, SearchView.OnCloseListener{

	private CashFlowsHistoryMonthsAdapter cashFlowsHistoryMonthsAdapter;
	private CashFlowsStatsMonthsAdapter cashFlowsStatsMonthsAdapter;
	/**
	 * Drives two things at once: which pager is current and which menu onCreateOptionsMenu
	 * inflates; spinner position 0 sets it true and position 1 sets it false.
	 */
	private boolean isHistoryDisplayed = true;
	private SyncManager.SyncRequestListener syncReqListener;
	public static final int REQ_GET_DATE_FROM_CATEGORY_ACTIVITY = 12345;
	private SearchView searchView;
	/**
	 * Null while no search is active; history pages read it when they are set up and whenever
	 * notifyAllFragments runs.
	 */
	private String searchFilterString;
	/**
	 * When set before refreshActionBar runs, it forces the history view and moves the pager to
	 * that date's month, then is cleared so it acts only once.
	 */
	public Date defaultDate;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both adapters are created here, before onViewCreated binds them, and use the child
		// fragment manager because their pages are fragments nested in this one.
		cashFlowsHistoryMonthsAdapter = new CashFlowsHistoryMonthsAdapter(getChildFragmentManager());
		cashFlowsStatsMonthsAdapter = new CashFlowsStatsMonthsAdapter(getChildFragmentManager());
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setViewPagersIds(R.id.viewPagerCashFlows1, R.id.viewPagerCashFlows2);
		setViewPager1Adapter(cashFlowsHistoryMonthsAdapter);
		setViewPager2Adapter(cashFlowsStatsMonthsAdapter);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The spinner navigation is installed by refreshActionBar, so it is set up again each time
		// this fragment becomes visible; when hidden, the keyboard is closed.
		if(!hidden)
			refreshActionBar();
		else
			if(searchView != null)
				Utils.hideKeyboard(getActivity(), searchView);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only a visible instance configures the action bar, so a hidden one does not replace the
		// navigation of the fragment on screen.
		if(!isHidden())
			refreshActionBar();
	}

	public void setSyncRequestListener(SyncManager.SyncRequestListener lis){
		syncReqListener = lis;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(isHistoryDisplayed){
			inflater.inflate(R.menu.cash_flow_history_fragment_menu, menu);
			// The field holds the search view from the latest history-mode inflation; stats mode
			// leaves it as it was.
			searchView = (SearchView)menu.findItem(R.id.searchItem).getActionView();
			searchView.setQueryHint(getString(R.string.tags_edit_activity_search_hint));
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} else{
			inflater.inflate(R.menu.cash_flow_stats_fragment_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Only the add item is handled here; every other item goes to the superclass.
		if(item.getItemId() == R.id.addItem){
			startActivity(new Intent(getActivity(), AddCashflowActivity.class));
			handled = true;
		} else
			return super.onOptionsItemSelected(item);
		return handled;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Positions follow the spinner built in refreshActionBar: 0 is history, 1 is stats.
		isHistoryDisplayed = itemPosition == 0;
		setCurrentViewPager(isHistoryDisplayed);
		// Either call makes the menu be rebuilt, so onCreateOptionsMenu inflates the menu for the
		// new mode; the SDK check is why the NewApi warning is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getSherlockActivity().invalidateOptionsMenu();
		else
			getSherlockActivity().supportInvalidateOptionsMenu();
		return false;
	}

	@Override
	public void refreshActionBar() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		SpinnerAdapter spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, 
				new String[]{getString(R.string.cash_flows_activity_nav_history), getString(R.string.cash_flows_activity_nav_stats)});
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(spinnerAdapter, this);
		// This runs before the selection below, so the spinner ends on history whenever a default
		// date was given.
		if(defaultDate != null) {
			isHistoryDisplayed = true;
			initPositionWithGivenDate(defaultDate);
			cashFlowsHistoryMonthsAdapter.notifyDataSetChanged();
			defaultDate = null;
		}
		actionBar.setSelectedNavigationItem(isHistoryDisplayed ? 0 : 1);
	}
	
	/**
	 * Returns true when it used the back press to clear and collapse an expanded search view, and
	 * false to let the caller handle it.
	 */
	public boolean onBackPressed() {
		if(searchView != null && !searchView.isIconified()){
			searchView.setQuery("", false);
			searchView.setIconified(true);
			return true;
		} else
			return false;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Filtering already happens on every text change, so a submit only closes the keyboard;
		// returning true marks the submit as handled.
		Utils.hideKeyboard(getActivity(), searchView);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Each keystroke reloads every live history page with the new filter.
		searchFilterString = newText;
		cashFlowsHistoryMonthsAdapter.notifyAllFragments();
		return true;
	}

	@Override
	public boolean onClose() {
		// Returning false keeps the search view's own close handling.
		searchFilterString = null;
        cashFlowsHistoryMonthsAdapter.notifyAllFragments();
		return false;
	}
	
	@Override
	public void onMainActivityRefreshRequest() {
		// The adapters exist only after onAttach, so a request that arrives earlier is ignored.
		if(cashFlowsHistoryMonthsAdapter != null)
			cashFlowsHistoryMonthsAdapter.notifyAllFragments();
		if(cashFlowsStatsMonthsAdapter != null)
			cashFlowsStatsMonthsAdapter.notifyAllFragments();
	}
	
    @Override
    public void onMainActivityRefreshRequestAfterSyncFail() {
        cashFlowsHistoryMonthsAdapter.notifyAllFragments();
        cashFlowsStatsMonthsAdapter.notifyAllFragments();
    }

	/**
	 * Keeps every history page from instantiateItem until destroyItem, so a new filter can be
	 * pushed to all live pages.
	 */
	private class CashFlowsHistoryMonthsAdapter extends MonthsAdapter{

		ArrayList<CashFlowsHistoryFragment> cashFlowsHistoryFragments = new ArrayList<CashFlowsHistoryFragment>();
		
		public CashFlowsHistoryMonthsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return super.getCount() * 2;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the page here keeps notifyAllFragments from reloading destroyed pages.
			cashFlowsHistoryFragments.remove(object);
			super.destroyItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns a bare page; it is configured in instantiateItem, which also gets the page's
			// month date.
			return new CashFlowsHistoryFragment();
		}

		@Override
		public void instantiateItem(Object fragment, int position, Date date) {
			if(fragment instanceof CashFlowsHistoryFragment){
				CashFlowsHistoryFragment cashFlowsHistoryFragment = (CashFlowsHistoryFragment) fragment;
				cashFlowsHistoryFragments.add(cashFlowsHistoryFragment);
				// Passing false only stores the current filter without reloading, since the month
				// load below, run when isDownloadingEnable is set, already uses it.
				cashFlowsHistoryFragment.setSearchFilterString(false, searchFilterString);
				cashFlowsHistoryFragment.setSyncRequestListener(syncReqListener);
				// History pages use their position as loader id and stats pages use
				// Integer.MAX_VALUE minus it, so position 3 gives 3 here and 2147483644 there.
				cashFlowsHistoryFragment.setLoaderId(position);
				if(isDownloadingEnable)
					cashFlowsHistoryFragment.onMonthChanged(date);
			}
		}
		
		public void notifyAllFragments(){
			for(CashFlowsHistoryFragment fragment : cashFlowsHistoryFragments){
				// Passing true makes each page reload with the filter now in force.
				fragment.setSearchFilterString(true, searchFilterString);
			}
		}
		
	}
	
	private class CashFlowsStatsMonthsAdapter extends MonthsAdapter{

		private ArrayList<CashFlowsStatsFragment> cashFlowsStatsFragments = new ArrayList<CashFlowsStatsFragment>();
		
		public CashFlowsStatsMonthsAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			return super.getCount() * 2;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			cashFlowsStatsFragments.remove(object);
			super.destroyItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			return new CashFlowsStatsFragment();
		}

		@Override
		public void instantiateItem(Object fragment, int position, Date date) {
			if(fragment instanceof CashFlowsStatsFragment){
				CashFlowsStatsFragment cashFlowsStatsFragment = (CashFlowsStatsFragment) fragment;
				cashFlowsStatsFragments.add(cashFlowsStatsFragment);
				cashFlowsStatsFragment.setSyncRequestListener(syncReqListener);
				cashFlowsStatsFragment.setLoaderId(Integer.MAX_VALUE - position);
				if(isDownloadingEnable)
					cashFlowsStatsFragment.onMonthChanged(date);
			}
		}
		
		public void notifyAllFragments(){
			for(CashFlowsStatsFragment fragment : cashFlowsStatsFragments){
				// Stats pages take no search filter and are simply reloaded.
				fragment.refreshList();
			}
		}

	}
	
}
