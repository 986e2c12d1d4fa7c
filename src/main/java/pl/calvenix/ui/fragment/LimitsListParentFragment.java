/*
 * Hosts the limit lists in a month pager, creating one LimitsListFragment per page and keeping a
 * list of the live pages. Edits made in the limit setup screens reload every live page through the
 * adapter listener callbacks and onActivityResult, and so do refresh requests from the main
 * activity. Each time the fragment is started or shown again, it resets the action bar and reloads
 * all pages. When it is hidden, it asks the sync listener for an automatic sync.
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
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.ui.activity.SetupLimitChoiceActivity;
import pl.calvenix.ui.adapter.LimitsListAdapter;

public class LimitsListParentFragment extends MonthWithArrowsPagerFragment implements ActionBarRefreshable,
        LimitsListAdapter.LimitListAdapterListener, MainActivity.OnMainActivityRefreshRequestListener {

    private static final int LOADER_ID_OFFSET = 400;

    private LimitsListMonthsAdapter limitsListMonthsAdapter;
    private SyncManager.SyncRequestListener syncReqListener;

    public final static int REQUEST_CODE_CHANGE_CATEGORY_LIMIT_IN_LIST = 124;
    public final static int REQUEST_CODE_CHANGE_TAG_LIMIT_IN_LIST = 125;

    private boolean wasAddingNewLimit = false;

    /**
     * Creates limit list fragments ({@link LimitsListFragment}) and keeps track of them
     * so they can be reloaded.
     */
    private class LimitsListMonthsAdapter extends MonthsAdapter {

        /**
         * Holds only the pages the pager has made and not yet destroyed, so reloads reach only
         * live fragments.
         */
        private ArrayList<LimitsListFragment> fList = new ArrayList<LimitsListFragment>();

        public LimitsListMonthsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void reloadFragments() {
            for (LimitsListFragment f : fList) {
                f.reloadData();
            }
        }

        public void updateHeaderLimits() {
            for (LimitsListFragment f : fList) {
                f.reloadMainLimit();
            }
        }

        @Override
        public int getCount() {
            // Doubles the base count, as the other month pagers do: page 23 is the current month,
            // and the pages after it are the next 24 months, so limits can be seen ahead.
            return super.getCount() * 2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the page here keeps destroyed fragments from being reloaded later.
            fList.remove(object);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            LimitsListFragment f = new LimitsListFragment();
            // The listener is set before the page's view exists, which LimitsListFragment needs
            // because it hands the listener to its adapter in onViewCreated.
            f.setLimitListAdapterListener(LimitsListParentFragment.this);
            fList.add(f);
            return f;
        }

        @Override
        public void instantiateItem(Object fragment, int position, Date dateForMonth) {
            if (fragment instanceof LimitsListFragment) {
                LimitsListFragment limitsListFragment = (LimitsListFragment) fragment;
                // The offset gives each page its own loader id; page 23 uses loader 423. A page's
                // first load starts only when downloading is enabled.
                limitsListFragment.setLoaderId(position + LOADER_ID_OFFSET);
                if (isDownloadingEnable) {
                    limitsListFragment.onMonthChanged(dateForMonth);
                }
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created in onAttach so the adapter exists before onViewCreated gives it to the first
        // pager and before refreshActionBar uses it.
        limitsListMonthsAdapter = new LimitsListMonthsAdapter(getChildFragmentManager());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViewPagersIds(R.id.viewPagerLimits1, R.id.viewPagerLimits2);
        setViewPager1Adapter(limitsListMonthsAdapter);
        setCurrentViewPager(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible reloads every page and the action bar; being hidden only asks the sync
        // listener, if one is set, for an automatic sync.
        if (!hidden) {
            refreshActionBar();
            refreshOnStart();
        } else {
            if (syncReqListener != null) {
                syncReqListener.onAutoSyncRequest();
            }
        }
    }

    public void setSyncRequestListener(SyncManager.SyncRequestListener listener) {
        syncReqListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!isHidden()) {
            refreshActionBar();
            refreshOnStart();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.limits_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.addItem) {
            Intent intent = new Intent(getActivity(), SetupLimitChoiceActivity.class);
            // Passes the pager's current month, so the setup screen starts on the month being
            // viewed.
            intent.putExtra("date", getDate());
            startActivity(intent);
            wasAddingNewLimit = true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refreshActionBar() {
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
        getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.limits_list_activity_title);

        // Refreshes only the header totals of each page, not their lists.
        limitsListMonthsAdapter.updateHeaderLimits();
    }

    public void reloadFragments() {
        // Guards against calls that arrive before onAttach has created the adapter.
        if (limitsListMonthsAdapter != null) {
            limitsListMonthsAdapter.reloadFragments();
        }
    }

    @Override
    public void onStartCategoryLimitActivity(Intent intent) {
        startActivityForResult(intent, REQUEST_CODE_CHANGE_CATEGORY_LIMIT_IN_LIST);
    }

    @Override
    public void onStartTagLimitActivity(Intent intent) {
        startActivityForResult(intent, REQUEST_CODE_CHANGE_TAG_LIMIT_IN_LIST);
    }

    @Override
    public void onReloadData() {
        reloadFragments();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from one of the two limit editing screens reloads the pages;
        // any other result is passed on unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHANGE_CATEGORY_LIMIT_IN_LIST:
                case REQUEST_CODE_CHANGE_TAG_LIMIT_IN_LIST:
                    reloadFragments();
                    break;
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMainActivityRefreshRequest() {
        onReloadData();
    }

    @Override
    public void onMainActivityRefreshRequestAfterSyncFail() {
    }

    public void refreshOnStart() {
        reloadFragments();

        if (wasAddingNewLimit) {
            wasAddingNewLimit = false;
        }
    }

}
