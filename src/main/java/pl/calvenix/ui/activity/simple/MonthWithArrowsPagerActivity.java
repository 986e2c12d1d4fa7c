/*
 * Shows a run of months in a swipeable pager under a month bar with previous and next arrows, and
 * leaves each page's content to subclasses. The layout has two pagers, but only one is visible and
 * current at a time. Each pager has 24 pages: the last is the month of initDate, and each earlier
 * page steps back one month. Subclasses set the adapters after onCreate and then pick a pager with
 * setCurrentViewPager. Swipes and arrow clicks both end in onPageSelected, which puts the page's
 * month into the bar and turns the arrows on or off.
 */
package pl.calvenix.ui.activity.simple;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.calvenix.R;
import pl.calvenix.ui.view.MonthWithArrowsBar;
import pl.calvenix.util.DateUtils;

public abstract class MonthWithArrowsPagerActivity extends SherlockFragmentActivity implements MonthWithArrowsBar.OnArrowsClickListener, ViewPager.OnPageChangeListener,
        MonthWithArrowsBar.MonthYearDateProvider {

    /**
     * Page count of every MonthsAdapter; with DEFAULT_POSITION at 23 the pages cover the starting
     * month and the 23 months before it.
     */
    private static final int DEFAULT_COUNT = 24;
    /**
     * The last page index, where the month of initDate is placed.
     */
    private static final int DEFAULT_POSITION = 23;

    protected MonthWithArrowsBar monthWithArrowsBar;
    protected ViewPager viewPager1;
    private ViewPager viewPager2;
    private ViewPager currentViewPager;
    private MonthsAdapter adapter1;
    private MonthsAdapter adapter2;
    private MonthsAdapter currentAdapter;

    /**
     * Anchor for every conversion between positions and dates; it is set only at construction, so
     * pages keep their months for the life of the activity.
     */
    private Date initDate = new Date();
    /**
     * Shared scratch calendar; both conversion methods set its time before reading it.
     */
    private Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendar = new GregorianCalendar();
        setContentView(getLayoutResId());
        monthWithArrowsBar = (MonthWithArrowsBar) findViewById(R.id.monthWithArrowsBar);
        monthWithArrowsBar.setOnArrowsClickListener(this);
        viewPager1 = (ViewPager) findViewById(R.id.viewPager1);
        viewPager1.setOnPageChangeListener(this);
        viewPager2 = (ViewPager) findViewById(R.id.viewPager2);
        viewPager2.setOnPageChangeListener(this);
        // Until setCurrentViewPager runs, arrow clicks move the first pager.
        currentViewPager = viewPager1;
    }

    protected int getLayoutResId() {
        return R.layout.month_with_arrow_pager_fragment;
    }

    public void setViewPager1Adapter(MonthsAdapter monthAdapter) {
        // Whichever setter runs last leaves its adapter as current.
        currentAdapter = monthAdapter;
        adapter1 = monthAdapter;
        viewPager1.setAdapter(adapter1);
        viewPager1.setCurrentItem(DEFAULT_POSITION, false);
    }

    public void setViewPager2Adapter(MonthsAdapter monthAdapter) {
        currentAdapter = monthAdapter;
        adapter2 = monthAdapter;
        viewPager2.setAdapter(adapter2);
        viewPager2.setCurrentItem(DEFAULT_POSITION, false);
    }

    /**
     * The chosen pager's adapter must already be set, because it is used without a null check.
     */
    public void setCurrentViewPager(boolean isFirstViewPager) {
        currentViewPager = isFirstViewPager ? viewPager1 : viewPager2;
        viewPager1.setVisibility(isFirstViewPager ? View.VISIBLE : View.GONE);
        viewPager2.setVisibility(isFirstViewPager ? View.GONE : View.VISIBLE);
        if (currentAdapter != null) {
            // Only the visible pager's adapter keeps downloading enabled.
            currentAdapter.setDownloadingEnable(false);
        }
        currentAdapter = isFirstViewPager ? adapter1 : adapter2;
        currentAdapter.setDownloadingEnable(true);
        // A pager that was hidden may sit on another page, so it is moved to the month the bar
        // already shows.
        currentViewPager.setCurrentItem(getPositionForDate(monthWithArrowsBar.getDate()), false);
    }

    protected void notifyAdapterDataSetChanged() {
        if (currentAdapter != null) {
            currentAdapter.notifyDataSetChanged();
        }
    }

    private Date getDateForPosition(int position) {
        calendar.setTime(DateUtils.getRawDateForMonth(initDate));
        // For example, position 20 gives three months before the initDate month, and position 23
        // gives that month itself.
        calendar.add(Calendar.MONTH, position - DEFAULT_POSITION);
        return calendar.getTime();
    }

    /**
     * A null date leaves both pagers on the last page; both get the same position so they stay in
     * step.
     */
    public void initPositionWithGivenDate(Date date) {
        int position = DEFAULT_POSITION;
        if (date != null) {
            position = getPositionForDate(date);
        }
        viewPager1.setCurrentItem(position, false);
        viewPager2.setCurrentItem(position, false);
    }

    // The initial month sits at DEFAULT_POSITION; other months are offset by their month distance from it.
    private int getPositionForDate(Date date) {
        calendar.setTime(initDate);
        int rootYear = calendar.get(Calendar.YEAR);
        int rootMonth = calendar.get(Calendar.MONTH);
        calendar.setTime(date);
        int targetYear = calendar.get(Calendar.YEAR);
        int targetMonth = calendar.get(Calendar.MONTH);

        // Months are counted as year * 12 + month; a target two months before initDate gives 23 -
        // 2 = 21. The result is not clamped, so a later month gives a position above 23.
        return DEFAULT_POSITION - (rootYear * 12) - rootMonth + 12 * targetYear + targetMonth;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The position is mapped back to its month, so swipes, arrow clicks and jumps made in code
        // all update the bar the same way.
        Date date = getDateForPosition(position);
        monthWithArrowsBar.initDate(date);
        monthWithArrowsBar.setPreviousArrowEnabled(position > 0);
        // Page 0 turns off the previous arrow and page 23 turns off next; next also stays off
        // while no adapter is current.
        monthWithArrowsBar.setNextArrowEnabled(currentAdapter != null && position < currentAdapter.getCount() - 1);
    }

    @Override
    public Date getDate() {
        return monthWithArrowsBar.getDate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onMonthChangedForNext(boolean forNext) {
        if (currentAdapter != null) {
            // The jump is not animated; the onPageSelected call that follows refreshes the bar.
            currentViewPager.setCurrentItem(currentAdapter.getMonthPosition(currentViewPager.getCurrentItem(), forNext), false);
        }
    }

    protected abstract class MonthsAdapter extends FragmentStatePagerAdapter {

        protected boolean isDownloadingEnable = false;

        public MonthsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void setDownloadingEnable(boolean isDownloadingEnable) {
            this.isDownloadingEnable = isDownloadingEnable;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the page's fragment, new or restored, and the hook then receives the
            // month for that position.
            Object o = super.instantiateItem(container, position);
            Date date = getDateForPosition(position);
            instantiateItem(o, position, date);
            return o;
        }

        @Override
        public int getCount() {
            return DEFAULT_COUNT;
        }

        public abstract void instantiateItem(Object object, int position, Date date);

        /**
         * Stays inside 0..getCount()-1: going back from 0 stays at 0, and going forward from 23
         * stays at 23.
         */
        public int getMonthPosition(int oldPosition, boolean forNext) {
            int newPosition = oldPosition;
            if (!forNext && oldPosition > 0) {
                newPosition--;
            } else if (forNext && oldPosition < getCount() - 1) {
                newPosition++;
            }
            return newPosition;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged recreate all pages, so the date hook
            // runs again for each one.
            return POSITION_NONE;
        }

    }

}
