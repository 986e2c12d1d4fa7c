/*
 * Hosts a month pager whose pages are PaymentsListFragment instances and keeps those pages in
 * step. The pager adapter tracks the live pages and gives each one a loader id and a paid-state
 * listener. When one page reports a change, the other live pages refresh their lists and the
 * reporting page is queued. The queue is reloaded when this fragment is hidden, and hiding also
 * asks for an automatic sync. Becoming visible, starting while visible, or a refresh request from
 * the main activity reloads every live page.
 */
package pl.calvenix.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.ifc.ActionBarRefreshable;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.ui.activity.AddCashflowActivity;
import pl.calvenix.ui.activity.MainActivity;

public class PaymentsListParentFragment extends MonthWithArrowsPagerFragment implements ActionBarRefreshable, MainActivity.OnMainActivityRefreshRequestListener{
	private PaymentsListMonthsAdapter paymentsListMonthsAdapter;
	/**
	 * Set from outside and may be null; when it is null, hiding requests no sync.
	 */
	private SyncManager.SyncRequestListener syncReqListener;
	/**
	 * Added to the page position so that each page has its own loader id; for example, position 23
	 * uses 223.
	 */
	private static final int LOADER_ID_OFFSET = 200;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Created on attach, so the adapter exists before onViewCreated hands it to the view pager
		// and before any reload call.
		paymentsListMonthsAdapter = new PaymentsListMonthsAdapter(getChildFragmentManager());
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setViewPagersIds(R.id.viewPagerPayments1, R.id.viewPagerPayments2);
		setViewPager1Adapter(paymentsListMonthsAdapter);
		
		this.setCurrentViewPager(true);
	}
	
	private class PaymentsListMonthsAdapter extends MonthWithArrowsPagerFragment.MonthsAdapter {
		/**
		 * Pages that reported a paid-state change since the last hide. A page that reports twice
		 * is listed twice and reloaded twice.
		 */
		private ArrayList<PaymentsListFragment> paymentsListWithGrayedOutFragments = new ArrayList<PaymentsListFragment>();
		/**
		 * Pages the pager currently holds; instantiateItem adds them and destroyItem removes them.
		 */
		private ArrayList<PaymentsListFragment> paymentsListFragments = new ArrayList<PaymentsListFragment>();
		
		public PaymentsListMonthsAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			// Twice the base count: page 23 is the current month, and the pages after it are the
			// next 24 months, so payments planned ahead can be seen.
			return super.getCount()*2;
		}
		
		public void reloadAllFragments() {
			for (PaymentsListFragment f : paymentsListFragments) {
				f.reloadData();
			}
		}
		
		public void reloadChangedFragments() {
			for (PaymentsListFragment f : paymentsListWithGrayedOutFragments) {
				if (f!=null) {
					f.reloadData();
				}
			}
			// Cleared after reloading, so each reported change is reloaded only once.
			paymentsListWithGrayedOutFragments.clear();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the page here keeps later reloads and refreshes from reaching destroyed
			// pages.
			paymentsListFragments.remove(object);
			super.destroyItem(container, position, object);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Each call creates a fresh page, and instantiateItem sets its listener, loader id and
			// month.
			return new PaymentsListFragment();
		}
		
		@Override
		public void instantiateItem(Object fragment, int position, Date date) {
			if (fragment instanceof PaymentsListFragment) {
				final PaymentsListFragment paymentsListFragment = (PaymentsListFragment) fragment;
				paymentsListFragment.setOnItemPaidStateChangedListener(new PaymentsListFragment.OnItemPaidStateChangedListener() {
					@Override
					public void onItemPaidStateChanged(PaymentsListFragment paymentsListFragment) {
						// The reporting page is queued for reload on hide and skipped in the
						// refresh below.
						paymentsListWithGrayedOutFragments.add(paymentsListFragment);
						for (PaymentsListFragment pListFragment : paymentsListFragments) {
							if (pListFragment != paymentsListFragment) {
								pListFragment.refreshList();
							}
						}
					}
				});
				
				paymentsListFragments.add(paymentsListFragment);
				
				// Set before onMonthChanged, so the first load already uses this page's id.
				paymentsListFragment.setLoaderId(LOADER_ID_OFFSET + position);
				// When downloading is disabled, the page is registered but not loaded for its
				// month yet.
				if (isDownloadingEnable) {
					paymentsListFragment.onMonthChanged(date);
				}
			}
		}
	}
	
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		if(!hidden) {
			refreshActionBar();
			refreshOnStart();
		} else {
			// Leaving the screen reloads only the pages whose items changed state.
			paymentsListMonthsAdapter.reloadChangedFragments();
			// on leaving the screen - request sync
			if (syncReqListener!=null) {
				syncReqListener.onAutoSyncRequest();
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.payments_list_menu, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the add item; every other item returns the base class result.
		boolean result = true;
		
		int itemId = item.getItemId();
		if(itemId==R.id.addItem) {
			
			Intent intent = new Intent(getActivity(), AddCashflowActivity.class);
			startActivity(intent);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	public void setSyncRequestListener(SyncManager.SyncRequestListener syncReqListener) {
		this.syncReqListener = syncReqListener;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if(!isHidden()) {
			refreshActionBar();
			refreshOnStart();
		}
	}
	
	@Override
	public void refreshActionBar() {
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSherlockActivity().getSupportActionBar().setTitle(R.string.payments_activity_title);
	}

	@Override
	public void onMainActivityRefreshRequest() {
		// Stays null until onAttach creates the adapter.
		if (paymentsListMonthsAdapter != null) {
			paymentsListMonthsAdapter.reloadAllFragments();
		}
	}

	@Override
	public void onMainActivityRefreshRequestAfterSyncFail() {
		// do nothing
	}
	
	/**
	 * Reloads every page the pager holds, which relies on onAttach having created the adapter.
	 */
	public void refreshOnStart() {
		this.paymentsListMonthsAdapter.reloadAllFragments();
	}
}
