/*
 * Abstract base for month-paged screens: two ViewPagers with their own MonthsAdapter, only one
 * visible at a time, under a month bar with arrows. Page positions map to months relative to
 * initDate, which is read from the user's month-start preference on attach. DEFAULT_POSITION is
 * initDate's month, and lower positions are earlier months. Selecting a page updates the bar's
 * date and arrows, and an arrow click moves the visible pager one page. Subclasses set both
 * adapters and then call setCurrentViewPager after the view exists. That call picks the visible
 * pager and the one adapter allowed to download.
 */
package pl.calvenix.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.ui.view.MonthWithArrowsBar;
import pl.calvenix.util.DateUtils;

public abstract class MonthWithArrowsPagerFragment extends SherlockFragment implements MonthWithArrowsBar.OnArrowsClickListener, ViewPager.OnPageChangeListener, MonthWithArrowsBar.MonthYearDateProvider {

    private final static int DEFAULT_COUNT = 24; //2 years
    /**
     * Last index of the 24 pages, so the starting month sits at the right edge and only earlier
     * months can be reached. For example, position 20 is three months before initDate.
     */
    private final static int DEFAULT_POSITION = 23;
    protected MonthWithArrowsBar monthWithArrowsBar;
    protected ViewPager viewPager1;
    private ViewPager viewPager2;
    private MonthsAdapter adapter1;
    private MonthsAdapter adapter2;
    /**
     * The adapter whose downloading is currently enabled; setCurrentViewPager switches it.
     */
    private MonthsAdapter currentAdapter;
    private ViewPager currentViewPager;

    private Date initDate;
    private Calendar calendar;

    {
        // Gives initDate a value until onAttach replaces it with the preference-based month.
        initDate = new Date();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created on attach, and reused by getDateForPosition for every page lookup.
        calendar = new GregorianCalendar();
        initDate = getInitDate();

    }

    /**
     * Asks DateUtils for the current month-year, given the user's month-start day; the activity is
     * needed to read that preference.
     */
    private Date getInitDate() {
        final int monthStart = UserPrefsDao.getMonthStart(getActivity());
        return DateUtils.getCurrentMonthYear(monthStart);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        monthWithArrowsBar = (MonthWithArrowsBar) view.findViewById(R.id.monthWithArrowsBar);
        monthWithArrowsBar.setOnArrowsClickListener(this);
        // Kept hidden until setCurrentViewPager has placed a pager on the right month.
        monthWithArrowsBar.setVisibility(View.INVISIBLE);
        viewPager1 = (ViewPager) view.findViewById(R.id.viewPager1);
        viewPager1.setOnPageChangeListener(this);
        viewPager2 = (ViewPager) view.findViewById(R.id.viewPager2);
        viewPager2.setOnPageChangeListener(this);

        // The first pager is current by default, until setCurrentViewPager picks one.
        currentViewPager = viewPager1;
    }

    protected int getLayoutResId() {
        return R.layout.month_with_arrow_pager_fragment;
    }


    public void setViewPagersIds(int id, int id2) {
        viewPager1.setId(id);
        viewPager2.setId(id2);
    }

    /**
     * Each adapter setter also makes its adapter current, so the last one set is disabled first
     * when setCurrentViewPager runs.
     */
    public void setViewPager1Adapter(MonthsAdapter adapter1) {
        currentAdapter = adapter1;
        this.adapter1 = adapter1;
    }


    public void setViewPager2Adapter(MonthsAdapter adapter2) {
        currentAdapter = adapter2;
        this.adapter2 = adapter2;
    }


    /**
     * Both adapters must be set before this runs, since the chosen one is dereferenced. Each
     * adapter is attached to its pager only the first time that pager is shown. The other pager is
     * hidden, and downloading moves to the chosen adapter.
     */
    public void setCurrentViewPager(boolean isFirst) {
        currentViewPager = isFirst ? viewPager1 : viewPager2;

        if (currentAdapter != null) {
            currentAdapter.setDownloadingEnable(false);
        }
        currentAdapter = isFirst ? adapter1 : adapter2;
        currentAdapter.setDownloadingEnable(true);
        if (isFirst) {
            if (viewPager1.getAdapter() == null) {
                viewPager1.setCurrentItem(15);
                viewPager1.setAdapter(adapter1);
            }
        } else {
            if (viewPager2.getAdapter() == null) {
                viewPager2.setAdapter(adapter2);
            }
        }
        viewPager1.setVisibility(isFirst ? View.VISIBLE : View.GONE);
        viewPager2.setVisibility(isFirst ? View.GONE : View.VISIBLE);
        // Jumps to the bar's month so that switching pagers keeps the same month; without a bar
        // date it opens on the newest page, 23.
        currentViewPager.setCurrentItem(monthWithArrowsBar.getDate() == null ? DEFAULT_POSITION : getPositionForDate(monthWithArrowsBar.getDate()), false);
        monthWithArrowsBar.setVisibility(View.VISIBLE);
    }

    protected void notifyAdapterDataSetChanged() {
        if (currentAdapter != null) {
            currentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts from the raw month date of initDate and adds the offset from position 23. For
     * example, position 21 gives two months before initDate.
     */
    private Date getDateForPosition(int position) {
        calendar.setTime(DateUtils.getRawDateForMonth(initDate));
        calendar.add(Calendar.MONTH, position - DEFAULT_POSITION);
        return calendar.getTime();
    }

    /**
     * Both pagers move so that either one opens on this month; a null date selects page 23.
     */
    public void initPositionWithGivenDate(Date date) {
        monthWithArrowsBar.initDate(date);
        final int position = date != null ? getPositionForDate(date) : DEFAULT_POSITION;
        viewPager1.setCurrentItem(position, false);
        viewPager2.setCurrentItem(position, false);
    }

    private int getPositionForDate(Date date) {
        final int monthStart = UserPrefsDao.getMonthStart(getActivity());
        // Offsets page 23 by the month count from DateUtils; if that count is -2, the position is
        // 21.
        return DEFAULT_POSITION + DateUtils.monthsBetweenDatesDate(initDate, date, monthStart);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        final Date date = getDateForPosition(position);
        monthWithArrowsBar.initDate(date);
        // An arrow is enabled only when a neighbouring page exists: the previous arrow is off at
        // page 0, the next arrow at the last page, 23.
        monthWithArrowsBar.setPreviousArrowEnabled(position > 0);
        monthWithArrowsBar.setNextArrowEnabled(currentAdapter!=null && position < currentAdapter.getCount() - 1);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public Date getDate() {
        return monthWithArrowsBar.getDate();
    }

    @Override
    public void onMonthChangedForNext(boolean isNext) {
        if (currentAdapter != null) {
            // getMonthPosition clamps the step, so arrow clicks never leave the 0 to 23 range.
            currentViewPager.setCurrentItem(currentAdapter.getMonthPosition(currentViewPager.getCurrentItem(), isNext), false);
        }
    }


    /**
     * Pager adapter that turns each page position into its month and hands it to subclass hooks.
     * The isDownloadingEnable flag is true only for the adapter made current by
     * setCurrentViewPager.
     */
    protected abstract class MonthsAdapter extends FragmentStatePagerAdapter {

        protected boolean isDownloadingEnable = false;

        public MonthsAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        public void setDownloadingEnable(boolean isDownloadingEnable) {
            this.isDownloadingEnable = isDownloadingEnable;
        }

        protected void setPrimaryItem(Object fragment, int position, Date date) {
            //nothing happen as default
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            // Uses the same position-to-month mapping as the bar, so each page and the bar agree.
            final Date date = getDateForPosition(position);
            //lets the subclass bind the page to its month
            instantiateItem(fragment, position, date);
            return fragment;
        }

        public abstract void instantiateItem(Object fragment, int position, Date date);

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object fragment) {
            final Date date = getDateForPosition(position);
            // The subclass hook sees the new primary page before the base adapter records it.
            setPrimaryItem(fragment, position, date);
            super.setPrimaryItem(container, position, fragment);

        }

        @Override
        public int getCount() {
            return DEFAULT_COUNT;
        }

        /**
         * Moves one page and stays put at the edges. For example, previous from 0 stays 0, next
         * from 23 stays 23, and next from 10 gives 11.
         */
        public int getMonthPosition(int position, boolean isNext) {
            if (!isNext && position > 0) {
                position--;
            } else if (isNext && position < getCount() - 1) {
                position++;
            }
            return position;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE makes notifyDataSetChanged rebuild every page rather than
            // keep existing fragments.
            return POSITION_NONE;
        }

    }



}
