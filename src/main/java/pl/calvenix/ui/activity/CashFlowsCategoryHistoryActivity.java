/*
 * Pages through months of cashflow history for one category or tag, with one fragment per page.
 * The intent supplies the title, a guid, two flags and a start date, and onCreate stores them
 * before the pager starts configuring pages. The adapter's getItem records each new fragment by
 * position in pageFragments. instantiateItem then hands it the guid, the flags, a loader id and a
 * subtitle listener. onPageSelected copies the cached subtitle of the newly selected page to the
 * action bar.
 */
package pl.calvenix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

import pl.calvenix.ui.activity.simple.MonthWithArrowsPagerActivity;
import pl.calvenix.ui.fragment.CashFlowsCategoryHistoryFragment;

public class CashFlowsCategoryHistoryActivity extends MonthWithArrowsPagerActivity {

    private CashFlowsCategoryHistoryMonthsAdapter cashFlowsCategoryHistoryMonthsAdapter;

    /**
     * Keyed by page position; getItem fills it and onPageSelected reads it, skipping positions
     * that have no entry.
     */
    SparseArray<CashFlowsCategoryHistoryFragment> pageFragments = new SparseArray<CashFlowsCategoryHistoryFragment>();

    private String guid;
    private boolean isFullCategory = false;
    private boolean isTagInsteadOfCategory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cashFlowsCategoryHistoryMonthsAdapter = new CashFlowsCategoryHistoryMonthsAdapter(getSupportFragmentManager());

        Intent intent = getIntent();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(intent.getStringExtra("name"));

        guid = intent.getStringExtra("guid");
        // Missing boolean extras default to false, so both flags stay off unless the caller sets
        // them.
        isFullCategory = intent.getBooleanExtra("is_full_category", false);
        isTagInsteadOfCategory = intent.getBooleanExtra("is_tag", false);

        // The guid and flag fields must already be set here, because instantiateItem reads them
        // for every page it configures.
        setViewPager1Adapter(cashFlowsCategoryHistoryMonthsAdapter);

        setCurrentViewPager(true);

        // Moves the pager to the month of the given date; the extra is cast straight to Date.
        initPositionWithGivenDate((Date) intent.getSerializableExtra("date"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        // A page whose fragment was never recorded gets no subtitle update here and keeps the
        // previous subtitle.
        CashFlowsCategoryHistoryFragment cashFlowsCategoryHistoryFragment = pageFragments.get(position);
        if (cashFlowsCategoryHistoryFragment != null) {
            getSupportActionBar().setSubtitle(cashFlowsCategoryHistoryFragment.getSubtitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private class CashFlowsCategoryHistoryMonthsAdapter extends MonthsAdapter {

        public CashFlowsCategoryHistoryMonthsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Doubles the page count the base adapter reports.
            return super.getCount() * 2;
        }

        @Override
        public Fragment getItem(final int position) {
            final CashFlowsCategoryHistoryFragment cashFlowsCategoryHistoryFragment = new CashFlowsCategoryHistoryFragment();
            pageFragments.append(position, cashFlowsCategoryHistoryFragment);
            return cashFlowsCategoryHistoryFragment;
        }

        @Override
        public void instantiateItem(Object object, final int position, Date date) {
            if (object instanceof CashFlowsCategoryHistoryFragment) {
                CashFlowsCategoryHistoryFragment cashFlowsCategoryHistoryFragment = (CashFlowsCategoryHistoryFragment) object;

                // The position doubles as the loader id, so each page gets a distinct id.
                cashFlowsCategoryHistoryFragment.setLoaderId(position);
                cashFlowsCategoryHistoryFragment.setGuid(guid);
                cashFlowsCategoryHistoryFragment.setFullCategory(isFullCategory);
                cashFlowsCategoryHistoryFragment.setTagInsteadOfCategory(isTagInsteadOfCategory);

                cashFlowsCategoryHistoryFragment.setOnSubtitleDownloadedListener(new CashFlowsCategoryHistoryFragment.OnSubtitleDownloadedListener() {
                    @Override
                    public void onSubtitleDownloaded(String subtitle) {
                        // The subtitle may arrive after the user has swiped on; checking the
                        // current item keeps another page's subtitle off the action bar.
                        if (position == viewPager1.getCurrentItem() && isDownloadingEnable) {
                            getSupportActionBar().setSubtitle(subtitle);
                        }
                    }
                });

                // With downloading disabled, the fragment is configured but is never told its
                // month, so it loads nothing yet.
                if (isDownloadingEnable) {
                    cashFlowsCategoryHistoryFragment.onMonthChanged(date);
                }
            }
        }
    }

}
