/*
 * Shows a two-page summary, a battery page and a cash flow page, in a swipeable pager with a dot
 * indicator, and keeps the action bar and options menu in step with the visible page. Refresh
 * requests from the hosting activity, a finished sync and results from the limit and settings
 * screens all reach the two pages through the fields that hold them. The sync menu item shows how
 * many items are still unsynced and starts an asynchronous sync when tapped. Only the first page
 * shows the sync, battery and settings items.
 */
package pl.calvenix.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.ifc.ActionBarRefreshable;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.ui.activity.SettingsActivity;
import pl.calvenix.ui.activity.SetupLimitActivity;
import pl.calvenix.ui.view.MonthWithArrowsBar;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.SqlQueryUtils;
import pl.calvenix.util.Utils;

public class SummaryFragment extends SherlockFragment implements ViewPager.OnPageChangeListener, ActionBarRefreshable, MainActivity.OnMainActivityRefreshRequestListener, SyncManager.OnSyncListener {

	private SummaryAdapter adapter;
	private ViewPager viewPager;
	private BatteryFragment batteryFragment;
	private CashFlowFragment cashFlowFragment;
	private TextView syncCountView;
	
	/**
	 * Request codes that tell onActivityResult which launched screen is returning.
	 */
	private static final int REQ_SETUP_LIMIT = 101;
	private static final int REQ_SETTINGS = 102;
	private CirclePageIndicator cpi;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both child pages are created here, once per attach, and the adapter hands out these same
		// instances (onCreateView swaps in pages restored with this fragment). Direct calls like
		// refreshAll therefore reach the pages the pager shows.
		batteryFragment = new BatteryFragment();
		cashFlowFragment = new CashFlowFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.summary_fragment, null);
		
		// After a rotation the pager shows the pages the child fragment manager restored.
		if (getChildFragmentManager().getFragments() != null) {
			for (Fragment f : getChildFragmentManager().getFragments()) {
				if (f instanceof BatteryFragment) batteryFragment = (BatteryFragment) f;
				if (f instanceof CashFlowFragment) cashFlowFragment = (CashFlowFragment) f;
			}
		}
		adapter = new SummaryAdapter(getActivity());
		viewPager = (ViewPager) v.findViewById(R.id.summaryViewPager);
		viewPager.setAdapter(adapter);
		cpi = (CirclePageIndicator) v.findViewById(R.id.indicator);
		cpi.setViewPager(viewPager);
		cpi.setOnPageChangeListener(this);
		setHasOptionsMenu(true);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onPageSelected(0);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) refreshActionBar();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!isHidden()) refreshActionBar();
	}
	
	/**
	 * Builds one query returning two sums over this month's cash flows, skipping future
	 * automatically paid ones: the net balance and the total of the negative amounts only. For
	 * amounts 100, -30 and -20 it gives 50 and -50.
	 */
	public static String getQueryForGettingBalanceAndCashSpent(Date currentDate, int monthStart) {
		String tableName = SqlQueryUtils.getTableNameForCashFlowsWithPlannedAndPaidDates();
		String query = SQLiteQueryBuilder.buildQueryString(false, 
				tableName, 
				new String[] {"SUM(cash_flow_table.amount), SUM(CASE WHEN cash_flow_table.amount > 0 then 0 else cash_flow_table.amount end) "}, 
				SqlQueryUtils.getWhereForCashFlowsInGivenMonthAndNotInFutureAutomaticallyPaid(currentDate, new MonthWithArrowsBar.QueryConfig(monthStart, false)), 
				null, null, null, null);
		
		return query;
	}
	
	private void refreshAll() {
		batteryFragment.onMainActivityRefreshRequest();
		cashFlowFragment.onMainActivityRefreshRequest();
		updateSyncCountText();
	}
	
	@Override
	public void onMainActivityRefreshRequest() {
		refreshAll();
	}

	@Override
	public void onMainActivityRefreshRequestAfterSyncFail() {
	}
	
	public void showBatteryView() {
		viewPager.setCurrentItem(0);
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}
	
	@SuppressLint("NewApi")
	@Override
	public void onPageScrollStateChanged(int state) {
		// Acting only once the swipe has settled avoids refreshing for every intermediate scroll
		// state; invalidating the menu makes onPrepareOptionsMenu show or hide the first-page-only
		// items again.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			refreshActionBar(viewPager.getCurrentItem());
			getSherlockActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onPageSelected(int arg0) {}
	
	/**
	 * Returns true when the press was consumed: from the cash flow page it goes back to the
	 * battery page, otherwise the caller handles back as usual.
	 */
	public boolean onBackPressed() {
		boolean res = false;
		if (viewPager.getCurrentItem() == 1) {
			res = true;
			viewPager.setCurrentItem(0);
		} 
		return res;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.main_activity_menu, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so the count view and click listener are rebound to
		// the current action view.
		MenuItem syncItem = menu.findItem(R.id.syncItem);
		syncItem.setVisible(viewPager.getCurrentItem() == 0);
        menu.findItem(R.id.batteryItem).setVisible(viewPager.getCurrentItem() == 0);
		menu.findItem(R.id.settingsItem).setVisible(viewPager.getCurrentItem() == 0);
		syncCountView = (TextView)syncItem.getActionView().findViewById(R.id.count);
		syncItem.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					SyncManager sm = new SyncManager(getActivity());
					// This fragment receives the sync result, and onSyncSuccess refreshes the
					// count and both pages.
					sm.setOnSyncListener(SummaryFragment.this);
					sm.startSyncAsync(true);
				} catch (Exception e) {
					e.printStackTrace();
					Utils.showError(getActivity());
				}
			}
		});
		updateSyncCountText();
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
		// Clearing the reference makes updateSyncCountText a no-op until a menu is prepared again.
		syncCountView = null;
	}
	
	@Override
	public void onSyncSuccess() {
		updateSyncCountText();
		refreshAll();
	}

	@Override
	public void onSyncFailed() {
	}
	
	/**
	 * If the count cannot be read it stays 0, which hides the badge; for example 3 pending items
	 * show "3", and 0 hides it.
	 */
	private void updateSyncCountText() {
		if (syncCountView != null) {
			int itemToSync = 0;
			try {
				itemToSync = new SyncManager(getActivity()).getNotSyncedItemsCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
			syncCountView.setText(String.valueOf(itemToSync));
	        syncCountView.setVisibility(itemToSync > 0 ? View.VISIBLE : View.GONE);
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; anything else is passed to the superclass.
		boolean ret =  true;
        switch (item.getItemId()) {
        	case R.id.batteryItem:
        		showSetupLimitActivity(false);
        		break;
        	case R.id.settingsItem:
        		startActivityForResult(new Intent(getActivity(), SettingsActivity.class), REQ_SETTINGS);
        		break;
	        default:
	        	ret = super.onOptionsItemSelected(item);
	            break;
	    }
        return ret;
    }
	
	@Override
	public void refreshActionBar() {
		refreshActionBar(viewPager.getCurrentItem());
		updateSyncCountText();
	}
	
	/**
	 * Position 1 uses the cash flow page's action bar; any other position uses the battery page's.
	 */
	public void refreshActionBar(int i) {
		if (i == 1) cashFlowFragment.refreshActionBar(getSherlockActivity());
		else batteryFragment.refreshActionBar(getSherlockActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// battery fragment
		// refresh after edit limits
		switch (requestCode) {
			// The battery page reloads after the limit screen closes, whatever its result code.
			case REQ_SETUP_LIMIT: 
				batteryFragment.onMainActivityRefreshRequest();
				break;
			case REQ_SETTINGS:
				// These result codes come from the settings screen. A logout closes the hosting
				// activity, and a changed month start makes the cash flow page reload its date.
				if (resultCode == SettingsActivity.RESULT_LOGGED_OUT) {
					getActivity().finish();
				} else if (resultCode == SettingsActivity.RESULT_UPDATE_REQUIRED) {
					cashFlowFragment.refreshDate();
				}	
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// -------------------------------------------- Adapter -------------------------------------------------
	private class SummaryAdapter extends FragmentPagerAdapter {
		
		public SummaryAdapter(Context c) {
			super(getChildFragmentManager());
		}

	    @Override
	    public int getCount() {
	        return 2;
	    }
	    
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	return super.instantiateItem(container, position);
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	
	    	// Position 0 is the battery page and any other position is the cash flow page,
	    	// matching refreshActionBar(int) and onBackPressed.
	    	return position == 0 ? batteryFragment : cashFlowFragment;
	    }
	    
	    @Override
	    public void setPrimaryItem(ViewGroup container, int position, Object object) {
	    	super.setPrimaryItem(container, position, object);
	    }
	}	
	
	/**
	 * Passes today's month and year, computed with the user's month start day, so the limit screen
	 * opens on the current period; its result comes back under REQ_SETUP_LIMIT.
	 */
	public void showSetupLimitActivity(boolean showDialog) {
		int monthStart = UserPrefsDao.getMonthStart(getActivity());
		
		Intent i = new Intent(getActivity(), SetupLimitActivity.class);
		i.putExtra("show_dialog", showDialog);
		i.putExtra("date", DateUtils.getMonthYearForDate(new Date(), monthStart));
		startActivityForResult(i, REQ_SETUP_LIMIT);
	}

}
