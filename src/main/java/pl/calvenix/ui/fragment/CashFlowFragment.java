/*
 * Shows a money summary for one month: income, expenses, their net, planned unpaid expenses, the
 * budget limit still left and the amount still free to spend. The month is picked from an
 * action-bar list built from the dates that have cash flows or a budget. refreshDate sets the
 * current month as the default. refreshActionBar builds the list and selects a position.
 * onNavigationItemSelected stores the picked date and calls refreshAll, which loads the budget
 * limit, then the totals, then writes every label. currentDisplayDate, currentSpinnerIndex and
 * spinnerDateList are shared state that these steps read and overwrite in turn.
 */
package pl.calvenix.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.model.Budget;
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.ui.adapter.MainMonthsSpinnerAdapter;
import pl.calvenix.ui.view.MonthWithArrowsBar;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.SqlQueryUtils;
import pl.calvenix.util.Utils;

public class CashFlowFragment extends SherlockFragment
        implements ActionBar.OnNavigationListener, MainActivity.OnMainActivityRefreshRequestListener {

    private TextView expensesView;
    private TextView cashFlowView;
    private TextView profitsView;
    private TextView plannedValue;
    private TextView toSpentValue;
    private TextView remainValue;


    /**
     * Used by every amount label; getData replaces it from the database on each refresh and falls
     * back to the default when that lookup throws, so a value set through setCurrencyString lasts
     * only until the next refresh.
     */
    private String currencyString = CurrencyUtils.CURRENCY_DEFAULT;

    /**
     * Signed totals: profitsAmount sums positive amounts, expensesAmount sums the rest and so is
     * zero or negative, and plannedAmount holds a SUM over negative amounts.
     */
    private double profitsAmount = 0;
    private double expensesAmount = 0;
    private double limit = 0;
    private double plannedAmount = 0;

    /**
     * -1 means no list position is chosen yet; getMonthsArray only searches for the current month
     * while it is -1.
     */
    private int currentSpinnerIndex = -1;

    /**
     * Month used by every query; refreshActionBar sets it to null when the month list is empty or
     * no position is chosen.
     */
    private Date currentDisplayDate;
    /**
     * Sorted newest first, so index i matches position i in the action-bar list.
     */
    private ArrayList<Date> spinnerDateList;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cash_flow_fragment, null);

        // Called before the views are looked up so that refreshAll in onViewCreated already has a
        // month to query.
        refreshDate();

        cashFlowView = (TextView) v.findViewById(R.id.cashFlowView);
        profitsView = (TextView) v.findViewById(R.id.profitsView);
        expensesView = (TextView) v.findViewById(R.id.expensesView);
        plannedValue = (TextView) v.findViewById(R.id.plannedValue);
        toSpentValue = (TextView) v.findViewById(R.id.toSpentValue);
        remainValue = (TextView) v.findViewById(R.id.remainValue);

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshAll();
    }

    /**
     * Resetting the index makes the next getMonthsArray search for the current month again; the
     * date is the current month, with the month boundary taken from the user's start day.
     */
    public void refreshDate() {
        currentSpinnerIndex = -1;

        int monthStart = UserPrefsDao.getMonthStart(getActivity());
        currentDisplayDate = DateUtils.getRawDateForMonth(DateUtils.getMonthYearForDate(new Date(), monthStart));
    }


    /**
     * The limit and the totals must be loaded before any label is written, because every label is
     * derived from them.
     */
    private void refreshAll() {
        refreshLimit(currentDisplayDate);
        getData();

        // The net is shown without its sign and the colour carries the sign: profits 3000 and
        // expenses -1200 give 1800 with the flag false, and profits 500 with expenses -800 give
        // 300 with the flag true.
        CurrencyUtils.setAmountWithCurrency(cashFlowView, Math.abs(profitsAmount + expensesAmount), currencyString);
        Utils.setTextColorToGreenOrOrange(cashFlowView, (profitsAmount + expensesAmount) < 0);

        CurrencyUtils.setAmountWithCurrency(profitsView, profitsAmount, currencyString);
        CurrencyUtils.setAmountWithCurrency(expensesView, Math.abs(expensesAmount), currencyString);
        CurrencyUtils.setAmountWithCurrency(plannedValue, Math.abs(plannedAmount), currencyString);


        // Free to spend subtracts both spent and planned expenses and is floored at zero: limit
        // 2000, expenses -1200, planned -500 gives 300, while planned -1000 gives -200, shown as
        // 0. The remaining limit below is not floored and can be negative.
        CurrencyUtils.setAmountWithCurrency(toSpentValue, Math.max(0, limit + expensesAmount + plannedAmount), currencyString);
        CurrencyUtils.setAmountWithCurrency(remainValue, limit + expensesAmount, currencyString);
    }


    private void refreshLimit(Date date) {
        // Reset first so that a month with no budget, or a failed lookup, shows a limit of 0
        // rather than the previous month's.
        limit = 0;
        int monthStart = UserPrefsDao.getMonthStart(getActivity());
        try {
            BudgetDao dao = new BudgetDao();
            // Looks up the budget for the period that starts on the user's start day and contains
            // currentDisplayDate.
            Budget budgetItem = dao.getBudgetByMonth(DbHelper.getDbHelper(getActivity()), DateUtils.getStartDateForMonth(currentDisplayDate, monthStart), monthStart);
            if (budgetItem != null) {
                limit = budgetItem.getAmount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getData() {
        DbHelper dbHelper = null;
        try {
            // If this throws, dbHelper stays null, the queries below throw a NullPointerException
            // inside the try, and all three totals stay 0.
            dbHelper = DbHelper.getDbHelper(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            currencyString = CurrencyUtils.getCurrency(getActivity(), dbHelper);
        } catch (Exception e) {
            currencyString = CurrencyUtils.CURRENCY_DEFAULT;
            e.printStackTrace();
        }

        int monthStart = UserPrefsDao.getMonthStart(getActivity());

        // The totals are zeroed here because each refresh accumulates into them; plannedAmount is
        // zeroed too, so a failed query does not keep the previous value.
        profitsAmount = 0;
        expensesAmount = 0;
        plannedAmount = 0;

        try {
            String query = SqlQueryUtils.getTableNameForCashFlowsWithPlannedAndPaidDates();
            // Distinct rows for the shown month; a positive amount counts as profit, and anything
            // else, including zero, counts as expense.
            Cursor c = dbHelper.getDb().query(true, query, new String[]{"cash_flow_planned_date_table._id", "cash_flow_table.amount"},
                    SqlQueryUtils.getWhereForCashFlowsInGivenMonthAndNotInFutureAutomaticallyPaid(currentDisplayDate, new MonthWithArrowsBar.QueryConfig(monthStart, false)), null,
                    null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    double amount = c.getDouble(1);
                    if (amount > 0) {
                        profitsAmount += amount;
                    } else {
                        expensesAmount += amount;
                    }
                } while (c.moveToNext());
            }

            c.close();

            // Sums negative amounts of planned dates in the month that are neither paid nor
            // excluded and are either paid by hand or dated after today; the query is limited to
            // one row.
            c = dbHelper.getDb().query(true, query,
                    new String[]{"cash_flow_planned_date_table._id", "SUM(cash_flow_table.amount)"},
                    MonthWithArrowsBar.getWhereMonthSqlQueryStringForField("cash_flow_planned_date_table.many", currentDisplayDate, false, new MonthWithArrowsBar.QueryConfig(monthStart, false)) + " " +
                            "AND " + "cash_flow_table" + "." + "amount" + " <0 " +
                            "AND " + "cash_flow_paid_date_table" + "." + "many" + " IS NULL " +
                            "AND " + "cash_flow_excluded_date_table" + "." + "many" + " IS NULL " +
                            "AND (" + "cash_flow_table" + "." + "pay_automatically" + " = 0 OR " + "cash_flow_planned_date_table" + "." + "many" + " > '" + DateUtils.formatDateForDb(new Date()) + "') " +
                            "AND (" + MonthWithArrowsBar.getWhereMonthSqlQueryStringForField("cash_flow_planned_date_table.many", currentDisplayDate, true, new MonthWithArrowsBar.QueryConfig(monthStart, false)) + ") ",
                    null,
                    null, null, null, "1");

            if (c.moveToFirst()) {
                do {
                    plannedAmount = c.getDouble(1);
                } while (c.moveToNext());
            }


            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until getMonthsArray has built the list; the position is read from the action
     * bar.
     */
    private Date getDateFromSpinner() {
        return spinnerDateList == null ? null : spinnerDateList.get(getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex());
    }

    /**
     * Builds (month, year) pairs for the adapter, with the month 0-based as Calendar returns it.
     * It refills spinnerDateList as a side effect and, while the index is -1, picks the position
     * of the current month. If that month is not in the list, the index stays -1.
     */
    private ArrayList<Pair<Integer, Integer>> getMonthsArray() {
        ArrayList<Pair<Integer, Integer>> data = new ArrayList<Pair<Integer, Integer>>();

        int monthStart = UserPrefsDao.getMonthStart(getActivity());
        final Date nowDate = DateUtils.getMonthYearForDate(new Date(), monthStart);

        try {

            spinnerDateList = DateUtils.getDatesWithCashflowOrBudget(DbHelper.getDbHelper(getActivity()));

            // Newest first.
            Collections.sort(spinnerDateList, new Comparator<Date>() {
                @Override
                public int compare(Date date,
                                   Date date2) {
                    // An earlier date sorts after a later one, so the list runs from newest to
                    // oldest.
                    return (date.before(date2)) ? 1 : (date.after(date2) ? -1 : 0);
                }
            });

            for (Date d : spinnerDateList) {
                Calendar tempCal = new GregorianCalendar();
                tempCal.setTime(d);
                data.add(new Pair<Integer, Integer>(tempCal.get(Calendar.MONTH), tempCal.get(Calendar.YEAR)));

                // Only the first match is recorded, and an index the user already chose is left
                // untouched when the list is rebuilt.
                if (currentSpinnerIndex == -1) {
                    if (areDatesEqualByMonthAndYear(d, nowDate)) {
                        currentSpinnerIndex = data.size() - 1;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Compares month and year only in the default time zone, so any two days of the same calendar
     * month are equal.
     */
    private boolean areDatesEqualByMonthAndYear(Date d1, Date d2) {

        Calendar c1 = new GregorianCalendar();
        Calendar c2 = new GregorianCalendar();

        c1.setTime(d1);
        c2.setTime(d2);

        return c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }


    public void setCurrencyString(String currencyString) {
        this.currencyString = currencyString;
    }


    @Override
    public void onMainActivityRefreshRequest() {
        // The labels exist only after onCreateView, so a refresh request that arrives earlier is
        // ignored.
        if (getView() != null)
            refreshAll();
    }


    /**
     * Switches the action bar to list navigation, fills it with the months and selects
     * currentSpinnerIndex. Nothing happens when act is null.
     */
    public void refreshActionBar(SherlockFragmentActivity act) {
        if (act != null) {
            act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            act.getSupportActionBar().setHomeButtonEnabled(true);

            act.getSupportActionBar().setDisplayShowTitleEnabled(false);
            act.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            act.getSupportActionBar().setListNavigationCallbacks(new MainMonthsSpinnerAdapter(act, getMonthsArray()), this);

            try {
                act.getSupportActionBar().setSelectedNavigationItem(currentSpinnerIndex);
            } catch (Exception e) {
                //nie udało się ustawić pozycji - domyślnie ustawiamy na 0
                e.printStackTrace();
                currentSpinnerIndex = 0;
                act.getSupportActionBar().setSelectedNavigationItem(currentSpinnerIndex);
            }

            // Keeps the queried month in step with the selected entry; the catch above may have
            // changed the index to 0.
            currentDisplayDate = (spinnerDateList == null || spinnerDateList.isEmpty() || currentSpinnerIndex == -1) ? null : spinnerDateList.get(currentSpinnerIndex);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition,
                                            long itemId) {
        // Store the position first so getDateFromSpinner and later rebuilds agree on it; returning
        // false leaves the event unconsumed.
        currentSpinnerIndex = itemPosition;

        currentDisplayDate = getDateFromSpinner();
        refreshAll();

        return false;
    }

    @Override
    public void onMainActivityRefreshRequestAfterSyncFail() {

    }
}
