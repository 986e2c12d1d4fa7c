package pl.calvenix.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.ui.activity.simple.SherlockFragmentActivityWithGPS;
import pl.calvenix.ui.fragment.CashFlowsFragment;
import pl.calvenix.ui.fragment.LimitsListParentFragment;
import pl.calvenix.ui.fragment.NearbyFragment;
import pl.calvenix.ui.fragment.PaymentsListParentFragment;
import pl.calvenix.ui.fragment.SummaryFragment;

/**
 * Main screen. Holds the home summary, history and stats, planned payments, limits and nearby
 * places as fragments of one container, shown one at a time with show/hide.
 */
public class MainActivity extends SherlockFragmentActivityWithGPS implements SyncManager.SyncRequestListener, SyncManager.OnSyncListener, SearchView.OnQueryTextListener {

	/** Fragments that reload their data after a sync or another change. */
	public interface OnMainActivityRefreshRequestListener {
		public void onMainActivityRefreshRequest();

		public void onMainActivityRefreshRequestAfterSyncFail();
	}

	private static final String EXTRA_HISTORY_DATE = "history_date";

	private SummaryFragment summaryFragment;
	private CashFlowsFragment cashFlowsFragment;
	private PaymentsListParentFragment paymentsFragment;
	private LimitsListParentFragment limitsFragment;
	private NearbyFragment nearbyFragment;
	private Fragment currentFragment;

	/**
	 * Shows the history of the month of monthYear. From another activity MainActivity is brought
	 * forward and shows it on its new intent.
	 */
	public static void showHistoryStatsFragment(Activity activity, Date monthYear) {
		if (activity instanceof MainActivity) {
			((MainActivity) activity).showHistory(monthYear);
		} else {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra(EXTRA_HISTORY_DATE, monthYear.getTime());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		summaryFragment = new SummaryFragment();
		cashFlowsFragment = new CashFlowsFragment();
		paymentsFragment = new PaymentsListParentFragment();
		limitsFragment = new LimitsListParentFragment();
		nearbyFragment = new NearbyFragment();
		cashFlowsFragment.setSyncRequestListener(this);
		paymentsFragment.setSyncRequestListener(this);
		limitsFragment.setSyncRequestListener(this);

		// The other sections are added when first shown, so each is hidden only after it was shown.
		getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, summaryFragment).commit();
		currentFragment = summaryFragment;

		setSectionButton(R.id.homeButton, summaryFragment);
		setSectionButton(R.id.historyButton, cashFlowsFragment);
		setSectionButton(R.id.paymentsButton, paymentsFragment);
		setSectionButton(R.id.limitsButton, limitsFragment);
		setSectionButton(R.id.nearbyButton, nearbyFragment);

		// The first sync after login downloads the categories; later starts only refresh.
		try {
			newSyncManager().startSyncAsyncWithoutDialogIfNoData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A sync whose end refreshes the sections. */
	private SyncManager newSyncManager() throws Exception {
		SyncManager syncManager = new SyncManager(this);
		syncManager.setOnSyncListener(this);
		return syncManager;
	}

	private Fragment[] getSections() {
		return new Fragment[] { summaryFragment, cashFlowsFragment, paymentsFragment, limitsFragment, nearbyFragment };
	}

	private void setSectionButton(int buttonId, final Fragment fragment) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(fragment);
			}
		});
	}

	private void showFragment(Fragment fragment) {
		if (fragment != currentFragment) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction().hide(currentFragment);
			if (fragment.isAdded()) {
				ft.show(fragment);
			} else {
				ft.add(R.id.mainContainer, fragment);
			}
			ft.commit();
			currentFragment = fragment;
			getSupportFragmentManager().executePendingTransactions();
		}
		if (fragment == nearbyFragment) {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.nearby_title);
			nearbyFragment.setQueryAndDoSearch(null);
		}
		supportInvalidateOptionsMenu();
	}

	private void showHistory(Date monthYear) {
		cashFlowsFragment.defaultDate = monthYear;
		if (currentFragment == cashFlowsFragment) {
			cashFlowsFragment.refreshActionBar();
		}
		showFragment(cashFlowsFragment);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		onRawNewIntent(intent);
	}

	/**
	 * Handles the extras the activity was started with, once: "show_payments" from a reminder,
	 * and a history month from showHistoryStatsFragment.
	 */
	public void onRawNewIntent(Intent intent) {
		if (intent.getBooleanExtra("intent_extra_was_used", false)) {
			return;
		}
		intent.putExtra("intent_extra_was_used", true);
		if (intent.getBooleanExtra("show_payments", false)) {
			showFragment(paymentsFragment);
		} else if (intent.hasExtra(EXTRA_HISTORY_DATE)) {
			showHistory(new Date(intent.getLongExtra(EXTRA_HISTORY_DATE, 0)));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (currentFragment == nearbyFragment) {
			getSupportMenuInflater().inflate(R.menu.nearby_menu, menu);
			SearchView searchView = (SearchView) menu.findItem(R.id.searchItem).getActionView();
			searchView.setOnQueryTextListener(this);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			showFragment(summaryFragment);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (currentFragment == summaryFragment) {
			if (!summaryFragment.onBackPressed()) {
				super.onBackPressed();
			}
		} else if (currentFragment != cashFlowsFragment || !cashFlowsFragment.onBackPressed()) {
			showFragment(summaryFragment);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		nearbyFragment.setQueryAndDoSearch(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onNormalSyncRequestAndReturnNetworkState() {
		try {
			return newSyncManager().startSyncAsyngWithoutDialogAndReturnNetworkState(true);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onAutoSyncRequest() {
		try {
			newSyncManager().startAutoSyncAsync(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSyncSuccess() {
		for (Fragment f : getSections()) {
			if (f.isAdded() && f instanceof OnMainActivityRefreshRequestListener) {
				((OnMainActivityRefreshRequestListener) f).onMainActivityRefreshRequest();
			}
		}
	}

	@Override
	public void onSyncFailed() {
		for (Fragment f : getSections()) {
			if (f.isAdded() && f instanceof OnMainActivityRefreshRequestListener) {
				((OnMainActivityRefreshRequestListener) f).onMainActivityRefreshRequestAfterSyncFail();
			}
		}
	}
}
