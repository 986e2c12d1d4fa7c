/*
 * Shows, for a place passed in the hosting activity's intent, how much was spent there this month,
 * how that compares with the budget limit of the matching category, how much of the overall
 * monthly budget is left, and a six-month bar chart of spending tagged with the place's name.
 * onCreateView drives the flow: it resolves the currency and views, maps the venue's first
 * category to a group, then runs the queries that fill shared fields such as amountSpentOnTag,
 * categoryLimit and cashFlowsSixMonths before the refresh methods turn them into text. The
 * spending queries count only planned occurrences up to today that are not excluded, are paid
 * automatically or marked paid, and carry a tag whose name matches the venue name. Tapping the
 * category or limit area opens other activities whose results replace the category and re-run the
 * spending and limit lookups. The static budget helpers pick the limit that applies on a date.
 */
package pl.calvenix.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.model.Budget;
import pl.calvenix.model.Group;
import pl.calvenix.places.ForsquarePlacesMapper;
import pl.calvenix.places.Venue;
import pl.calvenix.ui.activity.AddCashflowDetailsActivity;
import pl.calvenix.ui.activity.NerbyDetailsSubcategoryActivity;
import pl.calvenix.ui.activity.SetupCategoryLimitDetailsActivity;
import pl.calvenix.ui.activity.simple.SelectCategoryAndSubcategoryOrAmountActivity;
import pl.calvenix.ui.view.BarChartView;
import pl.calvenix.ui.view.MonthWithArrowsBar;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.IconUtils;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.SqlQueryUtils;

/**
 * Implements the click listener itself so one onClick serves both tappable containers.
 */
public class NearbyNextFragment extends SherlockFragment implements
        OnClickListener {
    /**
     * Request code for the limit editor; it must differ from MODE_SUBCATEGORY_ONLY because both
     * are case labels in the switch in onActivityResult, where equal labels would not compile.
     */
    private final static int REQUEST_CODE_CHANGE_LIMIT = 12345;


    /**
     * Read from the activity intent's "place" extra; its name is the tag text matched in both
     * spending queries and is passed on when a cash flow is saved.
     */
    private Venue venue;


    /**
     * Month names indexed by Date.getMonth(), so 0 is January; the array needs twelve entries.
     */
    private CharSequence[] monthsList;

    private TextView categoryNameView;
    private TextView commentOverLimitView;
    private TextView amountSpentView;
    private TextView amountOverLimitView;
    private TextView amountToSpentView;
    private TextView graphDescView;
    private BarChartView barChartView;
    private TextView barChartOverlayView;

    private TextView monthSummaryView;

    private ImageView iconView;
    /**
     * Limit of the budget row that applies this month to the subcategory or its parent, or -1 when
     * none applies; it keeps its previous value if the lookup throws or the group is not found.
     */
    private double categoryLimit;
    /**
     * Signed sum of this month's counted amounts for the venue tag within the current category and
     * its subcategories; withdrawals are negative, so adding it to the limit gives what is left.
     */
    private double amountSpentOnTag;
    /**
     * Current category: first set from the venue's mapped group, later replaced by extras returned
     * from the picker or limit activities.
     */
    private int iconPos;
    private String subCategoryGuid;
    private String subCategoryName;
    /**
     * Chart values: slot 0 is the month five months back and slot 5 the current month, each stored
     * as an absolute value.
     */
    private int[] cashFlowsSixMonths;
    /**
     * Sum of the six absolute slots, shown in the graph description.
     */
    private int cashFlowsSixMonthsAmount;

    private String myCurrency;

    /**
     * Overall monthly budget and the absolute cash spent this month; both stay 0 until
     * refreshCashLeftView manages to load them.
     */
    private double mainLimit;
    private double mainCashSpent;
    private View categoryContainer;
    private View overLimitViewContainer;

    private DbHelper dbHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.nearby_next_fragment, null);

        monthsList = getResources().getStringArray(R.array.months);

        // If the helper or the currency lookup throws, the default currency is used so the amount
        // texts can still be formatted.
        try {
            dbHelper = DbHelper.getDbHelper(getActivity());
            myCurrency = CurrencyUtils.getCurrency(getActivity(), dbHelper);
        } catch (Exception ex) {
            ex.printStackTrace();
            myCurrency = CurrencyUtils.CURRENCY_DEFAULT;
        }


        categoryContainer = view.findViewById(R.id.categoryContainer);
        iconView = (ImageView) view.findViewById(R.id.imageView);
        categoryNameView = (TextView) view.findViewById(R.id.categoryNameView);

        overLimitViewContainer = view.findViewById(R.id.overLimitViewContainer);
        commentOverLimitView = (TextView) view.findViewById(R.id.commentOverLimitView);
        amountSpentView = (TextView) view.findViewById(R.id.amountSpentView);
        amountOverLimitView = (TextView) view.findViewById(R.id.amountOverLimitView);

        monthSummaryView = (TextView) view.findViewById(R.id.monthSummaryView);
        amountToSpentView = (TextView) view.findViewById(R.id.amountToSpentView);

        graphDescView = (TextView) view.findViewById(R.id.graphDescView);
        barChartView = (BarChartView) view.findViewById(R.id.barChartView);
        barChartOverlayView = (TextView) view.findViewById(R.id.barChartOverlayView);

        // Both containers route to onClick, which tells them apart by identity.
        overLimitViewContainer.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);


        // The venue must be set before the category mapping below and before the chart query,
        // which both read its name.
        venue = (Venue) getActivity().getIntent().getSerializableExtra("place");
        setUpViewForNewVenue();

        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        // Builds text such as the month name, a comma and the year of today, which fills the
        // summary string.
        String dateText = monthsList[new Date().getMonth()] + ", "
                + DateUtils.formatDateForYearOnly(new Date());

        monthSummaryView
                .setText(String.format(
                        getResources().getString(
                                R.string.nearby_next_fragment_months_summary), dateText));

        // with no data a sample chart is shown under an overlay
        if (setupCashFlowsBarChart(venue.name)) {
            barChartView.init(myCurrency, cal.get(Calendar.MONTH), new int[] {
                    11000, 6000, 3000, 4500, 9000, 1000
            });
            barChartOverlayView.setVisibility(View.VISIBLE);
        } else {
            // Real data: slot 5 is the current month, passed alongside as 0 to 11.
            barChartView.init(myCurrency, cal.get(Calendar.MONTH), cashFlowsSixMonths);
        }

        // The six-month total with the currency and the venue name fill the description; the fixed
        // text is used only when venue is null.
        graphDescView.setText(String.format(
                getResources().getString(R.string.nearby_next_fragment_graph_desc),
                cashFlowsSixMonthsAmount + " " + myCurrency, venue != null ? venue.name
                        : "BRAK DANYCH"));

        // Loads the overall monthly limit and spent amount and shows what is left.
        refreshCashLeftView();
        updateLimitForCurrentCategory();

        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Fills cashFlowsSixMonths and cashFlowsSixMonthsAmount for the five months before the current
     * one plus the current one, and returns true when every slot is zero, which tells the caller
     * to draw sample values instead.
     */
    private boolean setupCashFlowsBarChart(String tagName) {
        boolean zeroData;
        // A fresh array each call keeps slots from accumulating across calls.
        cashFlowsSixMonths = new int[6];
        cashFlowsSixMonthsAmount = 0;
        int monthStart = UserPrefsDao.getMonthStart(getActivity());
        String nameColumn = LangUtils.getLocalizedNameColumn(dbHelper);

        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date stopDate = cal.getTime();
        // Both bounds are first days of months: stopDate is in the current month and
        // startCheckDate five months earlier; the where-clause helper turns them into the range,
        // with the user's month start passed in its config.
        cal.add(Calendar.MONTH, -5);
        Date startCheckDate = cal.getTime();

        System.out.println(DateUtils.formatDate(stopDate) + " AND "
                + DateUtils.formatDate(startCheckDate));

        // Main query

        String table = "cash_flow_planned_date_table JOIN cash_flow_table ON "
                + "cash_flow_planned_date_table.one == cash_flow_table.guid "
                + "JOIN group_table ON group_table.guid = cash_flow_table.id_group "
                + "LEFT JOIN cash_flow_paid_date_table ON cash_flow_table.guid = cash_flow_paid_date_table.one "
                + "AND cash_flow_planned_date_table.many = cash_flow_paid_date_table.many "
                + "LEFT JOIN cash_flow_excluded_date_table ON cash_flow_table.guid = cash_flow_excluded_date_table.one "
                + "AND cash_flow_planned_date_table.many = cash_flow_excluded_date_table.many "
                + "LEFT JOIN cash_flow_tag_table ON cash_flow_tag_table.one = cash_flow_table.guid "
                + "JOIN tags_table ON cash_flow_tag_table.many = tags_table.guid";

        // The tag name is the only bound argument; it goes to LIKE without added wildcards, so it
        // must match the whole name (case-insensitively for ASCII in SQLite), and any % or _ in
        // the name act as wildcards.
        String sqlQuery = SQLiteQueryBuilder.buildQueryString(false, table, new String[] {
                "cash_flow_table.amount",
                "cash_flow_planned_date_table.many"
        }, MonthWithArrowsBar.getWhereMonthSqlQueryStringForFieldWithBothMonths(
                "cash_flow_planned_date_table.many",
                startCheckDate, stopDate,
                new MonthWithArrowsBar.QueryConfig(monthStart, false))
                + " "
                + "AND "
                + "cash_flow_planned_date_table"
                + "."
                + "many"
                + " <= date('now') "
                + "AND "
                + "cash_flow_excluded_date_table"
                + "."
                + "many"
                + " IS NULL "
                + "AND "
                + "("
                + "cash_flow_table"
                + "."
                + "pay_automatically"
                + " == 1 OR "
                + "cash_flow_paid_date_table"
                + "."
                + "one"
                + " IS NOT NULL) "
                + "AND "
                + "tags_table"
                + "."
                + nameColumn
                + " LIKE ? "
                , null, null, null, null);

        SQLiteDatabase dbRead = dbHelper.getDb();
        Cursor cursor = dbRead.rawQuery(sqlQuery, new String[] {
                tagName
        });

        if (cursor != null) {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // does not run.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Date tempDate = DateUtils.parseDateFromDb(cursor.getString(1));
                Double tempAmount = cursor.getDouble(0);

                int tempMonth = tempDate.getMonth();
                // Finds the slot whose month, counted from startCheckDate and wrapped past
                // December, equals the row's month. Example: a start in November (10) gives slots
                // 10, 11, 0, 1, 2, 3, so a January row (0) lands in slot 2.
                for (int i = 0; i < 6; i++) {
                    int index = startCheckDate.getMonth() + i;
                    if (index > 11) {
                        index -= 12;
                    }

                    if (index == tempMonth) {
                        // Compound assignment into an int casts the sum back to int, dropping the
                        // fraction on each addition: 0 plus -12.75 stores -12.
                        cashFlowsSixMonths[i] += tempAmount;
                    }
                }

                cursor.moveToNext();
            }

            cursor.close();
        }

        zeroData = true;
        for (int i = 0; i < 6; i++) {
            // Expenses are negative, so absolute values give bar heights; any non-zero slot means
            // real data exists.
            cashFlowsSixMonths[i] = Math.abs(cashFlowsSixMonths[i]);
            cashFlowsSixMonthsAmount += cashFlowsSixMonths[i];
            if (cashFlowsSixMonths[i] != 0) {
                zeroData = false;
            }
        }

        return zeroData;
    }


    /**
     * Maps the venue's first category name to a local group and makes it the current category,
     * then loads the spent amount and the limit for it. With no categories or no matching group,
     * the previous icon, guid and name stay, which on first use are the field defaults.
     */
    public void setUpViewForNewVenue() {
        if (venue != null) {
            Group g = null;
            if (venue.categories.size() > 0) {
                g = ForsquarePlacesMapper
                        .getCategoryFromFourSquareName(dbHelper, venue.categories.get(0).name,
                                false);
            }
            if (g != null) {
                iconPos = g.getIconPos();
                subCategoryGuid = g.getGUID();
                subCategoryName = LangUtils.getLocalizedName(dbHelper, g.getName());
            }
            // Runs before refreshCategoryContainer because the limit view repainted at its end
            // reads amountSpentOnTag.
            updateAmountSpentForTagFromDb(venue.name, subCategoryGuid);
            refreshCategoryContainer();
        }
    }

    /**
     * Sums this month's counted amounts for the tag within the group guid or its direct
     * subcategories, stores the sum in amountSpentOnTag and repaints the spent text; returns
     * whether any row matched.
     */
    private boolean updateAmountSpentForTagFromDb(String tagName, String guid) {
        boolean hadData = false;
        int monthStart = UserPrefsDao.getMonthStart(getActivity());
        String nameColumn = LangUtils.getLocalizedNameColumn(dbHelper);

        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        // The first day of the current month selects a single month, with the user's month start
        // passed to the where-clause helper.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date date = cal.getTime();

        String table = "cash_flow_planned_date_table JOIN cash_flow_table ON "
                + "cash_flow_planned_date_table.one == cash_flow_table.guid "
                + "JOIN group_table ON group_table.guid = cash_flow_table.id_group "
                + "LEFT JOIN cash_flow_paid_date_table ON cash_flow_table.guid = cash_flow_paid_date_table.one "
                + "AND cash_flow_planned_date_table.many = cash_flow_paid_date_table.many "
                + "LEFT JOIN cash_flow_excluded_date_table ON cash_flow_table.guid = cash_flow_excluded_date_table.one "
                + "AND cash_flow_planned_date_table.many = cash_flow_excluded_date_table.many "
                + "LEFT JOIN cash_flow_tag_table ON cash_flow_tag_table.one = cash_flow_table.guid "
                + "JOIN tags_table ON cash_flow_tag_table.many = tags_table.guid";

        // Unlike the chart query, this one also filters by group: a row's group must be the given
        // guid or have it as parent, so a parent category includes its subcategories.
        String sqlQuery = SQLiteQueryBuilder.buildQueryString(false, table, new String[] {
                "cash_flow_table.amount",
                "group_table.guid",
                "group_table.id_parent_group",
                "tags_table." + nameColumn
        }, MonthWithArrowsBar.getWhereMonthSqlQueryStringForField(
                "cash_flow_planned_date_table.many", date,
                new MonthWithArrowsBar.QueryConfig(monthStart, false))
                + " " + "AND "
                + "cash_flow_planned_date_table"
                + "."
                + "many"
                + " <= date('now') " + "AND " + "("
                + "cash_flow_table" + "." + "pay_automatically"
                + " == 1 OR " + "cash_flow_paid_date_table" + "." + "one"
                + " IS NOT NULL) " + "AND "
                + "tags_table" + "." + nameColumn + " LIKE ? " + "AND "
                + "cash_flow_excluded_date_table" + "." + "many"
                + " IS NULL " + "AND " + "("
                + "group_table" + "." + "guid" + " == '" + guid + "' OR "
                + "group_table" + "." + "id_parent_group" + " == '" + guid
                + "')",
                null, null, null, null);

        SQLiteDatabase dbRead = dbHelper.getDb();
        Cursor cursor = dbRead.rawQuery(sqlQuery, new String[] {
                tagName
        });

        // The rows' amounts are summed. With no rows the amount is 0, so the "spent" text
        // and the limit difference show nothing spent.
        if (cursor != null) {
            // Reset only when a cursor came back; a null cursor leaves the previous sum in place.
            amountSpentOnTag = 0;
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                hadData = true;
                amountSpentOnTag += cursor.getDouble(0);
            }

            cursor.close();
        }

        refreshAmountView();

        return hadData;
    }

    /**
     * Loads budget rows matching the given where-clause, joined to their month's budget and sorted
     * oldest month first, into holder objects. Rows whose month text does not parse are skipped;
     * an exception is printed and the rows read so far are returned.
     */
    public static ArrayList<DummyBudget> getDummyObjectsForWhere(DbHelper dbHelper, String where) {
        ArrayList<DummyBudget> dummyBudgets = new ArrayList<NearbyNextFragment.DummyBudget>();

        try {
            String table = "group_budget_table JOIN budget_table ON "
                    + "group_budget_table.id_budget = budget_table.guid";

            // corrected_date joins characters 4 to 7 of month_year with characters 1 and 2, so
            // "03-2024" becomes "202403"; sorting on that text sorts rows by date, and
            // getMostCurrentDummyBudget depends on that order.
            String sqlQuery = SQLiteQueryBuilder.buildQueryString(false,
                    table, new String[] {
                            "group_budget_table._id",
                            "group_budget_table.guid",
                            "group_budget_table.amount",
                            "group_budget_table.repeat_every_month",
                            "budget_table.month_year",
                            "(SUBSTR(budget_table.month_year,4,4) || "
                                    + "SUBSTR(budget_table.month_year,1,2)) AS corrected_date "
                    }, where,
                    null,
                    null, "corrected_date", null);

            SQLiteDatabase dbRead = dbHelper.getDb();
            Cursor cursor = dbRead.rawQuery(sqlQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    DummyBudget dumB = new DummyBudget();
                    dumB.guid = cursor.getString(1);
                    dumB.limit = cursor.getDouble(2);
                    dumB.isRepeatedEveryMonth = cursor.getInt(3) == 1;

                    dumB.date = DateUtils.parseMontYearDate(cursor.getString(4));

                    if (dumB.date != null) {
                        dummyBudgets.add(dumB);
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dummyBudgets;
    }


    /**
     * Finds the budget row for the current subcategory or its parent that applies today and stores
     * its limit, or -1 when none applies, then repaints the limit view. If the group is not found
     * or anything throws, categoryLimit keeps its previous value but the view is still repainted.
     */
    private void updateLimitForCurrentCategory() {
        try {
            Group g = new GroupDao().getByGUID(
                    dbHelper, subCategoryGuid);
            if (g != null) {
                // Deleted budget rows are left out, and the rows of both the subcategory and its
                // parent end up in one date-ordered list.
                String where = SqlQueryUtils
                        .getNotDeletedOnly("group_budget_table")
                        + " "
                        + "AND "
                        + "("
                        + "group_budget_table"
                        + "."
                        + "id_group"
                        + " == '"
                        + subCategoryGuid
                        + "' OR "
                        + "group_budget_table"
                        + "."
                        + "id_group"
                        + " == '"
                        + g.getParentGroup().getGUID() + "')";

                final ArrayList<DummyBudget> dummyBudgets = getDummyObjectsForWhere(
                        dbHelper,
                        where);

                DummyBudget db = getMostCurrentDummyBudget(dummyBudgets, new Date());
                if (db != null) {
                    categoryLimit = db.limit;
                } else {
                    // -1 marks a category without a limit
                    categoryLimit = -1.0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        refreshCategoryLimitView();
    }

    /**
     * Walks budget rows sorted oldest first and returns the one in force at currentDate, or null.
     * The first row counts if its calendar equals the current one, or if it is earlier and repeats
     * monthly. A later row dated on or before the date replaces the pick, but an earlier
     * non-repeating row clears it. Rows after the date leave the pick as it is.
     */
    public static DummyBudget getMostCurrentDummyBudget(ArrayList<DummyBudget> list,
            Date currentDate) {
        DummyBudget toReturn = null;

        DummyBudget oldDumB = null;
        Calendar currCal = DateUtils.getInitializedCalendar(currentDate);
        for (DummyBudget dumB : list) {
            Calendar itemCal = DateUtils.getInitializedCalendar(dumB.date);
            System.out.println(currCal.getTime().toString());
            System.out.println(itemCal.getTime().toString());

            if (oldDumB == null) {
                final boolean shouldChangeAmount;
                if (itemCal.before(currCal) && dumB.isRepeatedEveryMonth) {
                    shouldChangeAmount = true;
                } else if (itemCal.equals(currCal)) {
                    shouldChangeAmount = true;
                } else {
                    shouldChangeAmount = false;
                }

                if (shouldChangeAmount) {
                    toReturn = dumB;
                }
            } else {
                // Example: a repeating row before the date followed by a non-repeating row also
                // before it is picked then cleared, so null is returned and the category shows as
                // having no limit.
                if (itemCal.before(
                        currCal)
                        && dumB.isRepeatedEveryMonth == false) {
                    toReturn = null;
                } else if (itemCal.before(currCal) || itemCal.equals(currCal)) {
                    toReturn = dumB;
                }
            }

            oldDumB = dumB;
        }

        return toReturn;
    }

    /**
     * Reads this month's balance query from SummaryFragment, keeping only the absolute spent
     * amount from column 1, and the month's overall budget; failures are printed and previous
     * values stay. What is left is shown clamped at zero: limit 2000 and spent 2350 give -350,
     * shown as 0.
     */
    private void refreshCashLeftView() {

        int monthStart = UserPrefsDao.getMonthStart(getActivity());
        String sqlQuery = SummaryFragment.getQueryForGettingBalanceAndCashSpent(new Date(),
                monthStart);
        Cursor cursor = null;
        try {
            SQLiteDatabase dbRead = dbHelper.getDb();
            cursor = dbRead.rawQuery(sqlQuery, null);

            if (cursor.moveToFirst()) {
                try {
                    // Column 0 is read but not kept; an exception from either read is swallowed,
                    // leaving mainCashSpent as it was.
                    cursor.getDouble(0);
                    mainCashSpent = Math.abs(cursor.getDouble(1));
                } catch (Exception ex) {

                }
            }

            Budget budgetItem = new BudgetDao().getBudgetByMonth(dbHelper, new Date(), monthStart);
            if (budgetItem != null) {
                mainLimit = budgetItem.getAmount();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even when the budget lookup throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        double diff = mainLimit - mainCashSpent;
        CurrencyUtils.setAmountWithCurrency(amountToSpentView, diff < 0 ? 0 : diff, myCurrency);
    }

    /**
     * Shows the absolute spent sum with two decimals and the currency, so -42.5 becomes "42.50"
     * followed by the currency; String.format uses the default locale, so the decimal separator
     * may be a comma.
     */
    private void refreshAmountView() {
        amountSpentView.setText(String.format(

                getResources().getString(R.string.nearby_next_fragment_spent),
                String.format("%.2f %s", Double.valueOf(Math
                        .abs(amountSpentOnTag)),

                        myCurrency)));
    }

    /**
     * Repaints name and icon, then reloads the limit, which repaints the limit view with the
     * current amountSpentOnTag.
     */
    private void refreshCategoryContainer() {
        categoryNameView.setText(subCategoryName);
        iconView.setImageDrawable(IconUtils.getIconDrawable(getActivity(), iconPos));
        updateLimitForCurrentCategory();
    }

    /**
     * Reads the same extra keys that onClick puts into the limit editor's bundle; a missing icon
     * extra gives icon 0.
     */
    private void refreshDataFromCategoryChange(Intent intent) {
        iconPos = intent.getIntExtra("icon_pos", 0);
        subCategoryGuid = intent.getStringExtra("subcategory_guid");
        subCategoryName = intent.getStringExtra("subcategory_name");
        refreshCategoryContainer();
    }

    /**
     * With a limit, diff is what is left: limit 500 and spent -620 give -120, shown as 120 in
     * orange with the over-limit text, while spent -200 gives 300 in black. A diff of exactly 0
     * counts as within the limit.
     */
    private void refreshCategoryLimitView() {
        if (categoryLimit == -1.0) {
            amountOverLimitView.setText(R.string.nearby_next_fragment_no_limit_title);
            commentOverLimitView.setText(R.string.nearby_next_fragment_no_limit_message);
            amountOverLimitView.setTextColor(getResources().getColor(R.color.orange_E2));
        } else {
            // - means withdraw
            double diff = categoryLimit + amountSpentOnTag;

            if (diff >= 0) {
                commentOverLimitView.setText(R.string.nearby_next_fragment_not_over_limit);
                amountOverLimitView.setTextColor(getResources().getColor(R.color.black));
            } else {
                commentOverLimitView.setText(R.string.nearby_next_fragment_over_limit);
                amountOverLimitView.setTextColor(getResources().getColor(R.color.orange_E2));
            }

            CurrencyUtils.setAmountWithCurrency(amountOverLimitView, diff < 0 ? (-diff) : diff,
                    myCurrency);

        }
    }

    /**
     * Fills an intent for adding a cash flow with amount 0, the current category and the venue
     * name, using the picker activity's helper with AddCashflowDetailsActivity as target.
     */
    public void fillIntentForSaveButton(Intent intent, int mode) {
        SelectCategoryAndSubcategoryOrAmountActivity.fillIntentForActivity(intent, mode,
                AddCashflowDetailsActivity.class, 0.0,
                iconPos, true, subCategoryName, subCategoryGuid, venue.name);
    }

    @Override
    public void onClick(View v) {
        // The containers are told apart by identity, since both share this listener.
        if (v == categoryContainer) {
            final Intent intent = new Intent(getActivity(), NerbyDetailsSubcategoryActivity.class);
            NerbyDetailsSubcategoryActivity.fillIntentForActivity(intent,
                    SelectCategoryAndSubcategoryOrAmountActivity.MODE_SUBCATEGORY_ONLY,
                    null);
            // The mode is also the request code matched in onActivityResult, so the two must stay
            // equal.
            startActivityForResult(intent,
                    SelectCategoryAndSubcategoryOrAmountActivity.MODE_SUBCATEGORY_ONLY);
        } else if (v == overLimitViewContainer) {
            // display change limit activity

            final Intent intent = new Intent(getActivity(),
                    SetupCategoryLimitDetailsActivity.class);

            Bundle bdl = new Bundle();
            // With no limit (-1) the editor starts from 0, and is_being_edited is set only when a
            // limit exists.
            bdl.putDouble("amount", categoryLimit < 0 ? 0 : categoryLimit);
            bdl.putBoolean("is_expense", true);
            bdl.putInt("icon_pos", iconPos);
            bdl.putString("subcategory_guid", subCategoryGuid);
            bdl.putString("subcategory_name", subCategoryName);

            if (categoryLimit != -1.0) {
                bdl.putBoolean("is_being_edited", true);
            }

            intent.putExtras(bdl);
            startActivityForResult(intent, REQUEST_CODE_CHANGE_LIMIT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results change nothing; super is still called for every result.
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
                case SelectCategoryAndSubcategoryOrAmountActivity.MODE_SUBCATEGORY_ONLY: {
                    // This call already repaints the limit, but with the old spent amount; the
                    // amount is then re-read for the new category and the limit looked up again so
                    // the view uses the new sum.
                    refreshDataFromCategoryChange(data);
                    updateAmountSpentForTagFromDb(venue.name, subCategoryGuid);

                    updateLimitForCurrentCategory();
                }
                    break;
                // The returned extras replace the category; then the spent amount is re-read
                // and the limit looked up for it.
                case REQUEST_CODE_CHANGE_LIMIT: {

                    refreshDataFromCategoryChange(data);

                    updateAmountSpentForTagFromDb(venue.name, subCategoryGuid);

                    updateLimitForCurrentCategory();
                }
                // The case above has no break and falls through to here, which only breaks.
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Plain holder for one budget row as read by getDummyObjectsForWhere: row guid, limit amount,
     * whether it repeats monthly and its parsed month.
     */
    public static class DummyBudget {
        public String guid;
        public double limit;
        public boolean isRepeatedEveryMonth;
        /**
         * Parsed from month_year; rows whose date is null are never added to the list.
         */
        public Date date;
    }
}
