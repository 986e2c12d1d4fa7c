/*
 * Builds limit scenarios through the real save screens, opens Limits from MainActivity, and reads
 * the rows of the page for the current month. In the main case, a 2000 budget, a 300 Groceries
 * limit, a 100 limit on "coffee" and a 350 Groceries expense tagged "coffee" give: Groceries 350 -
 * 300 = 50 over, Other categories 2000 - 300 = 1700 left, coffee 350 - 100 = 250 over, and 1650
 * left in the header. Editing Groceries to 400 turns it into 50 left and Other categories into
 * 1600. Deleting the tag limit removes its row. The other cases check the period before a month
 * start, reopening without new budgets, and a one-off limit in last month. openLimits replaces the
 * shared host, and each rows() call reads it again.
 */
package pl.calvenix.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.db.dao.GroupBudgetDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.model.Budget;
import pl.calvenix.model.Group;
import pl.calvenix.ui.activity.AddCashflowDetailsActivity;
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.ui.activity.SetupCategoryLimitDetailsActivity;
import pl.calvenix.ui.activity.SetupTagLimitDetailsActivity;
import pl.calvenix.ui.adapter.LimitsListAdapter;
import pl.calvenix.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class LimitsListFragmentTest {

	/**
	 * Set by openLimits and read by every helper, so each check sees the most recently opened home
	 * screen.
	 */
	private SherlockFragmentActivity host;

	/** Budget 2000, 300 on groceries, 100 on a tag, 350 spent on both: the list, a history, then edit and delete. */
	@Test
	public void showsLimitsAndEditsAndDeletesThem() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		Budget budget = new BudgetDao().getBudgetByMonth(dbHelper, new Date(), 1);
		budget.setAmount(2000);
		// The 2000 budget is stored before any limit, and the "Other categories" and header
		// figures are derived from it.
		new BudgetDao().updateByGuid(dbHelper, budget);
		Group groceries = TestSupport.find(dbHelper, new GroupDao(), "name_en_EN = ?", "Groceries").get(0);
		saveCategoryLimit(groceries, 300);
		Intent tagLimitIntent = new Intent(RuntimeEnvironment.getApplication(), SetupTagLimitDetailsActivity.class).putExtra("amount", 100.0);
		Activity tagLimit = Robolectric.buildActivity(SetupTagLimitDetailsActivity.class, tagLimitIntent).setup().get();
		((EditText) tagLimit.findViewById(R.id.tagsEditText)).setText("coffee");
		shadowOf(tagLimit).clickMenuItem(R.id.saveItem);
		saveExpense(groceries, 350, "coffee");
		openLimits();
		assertEquals("[Groceries 50.00 over, Other categories 1,700.00 left, coffee 250.00 over]", rows().toString());

		View page = currentList();
		// The header sits outside the list, so parents are walked until a view holding
		// headerAmountView is found.
		while (page.findViewById(R.id.headerAmountView) == null) {
			page = (View) page.getParent();
		}
		// 1,650.00 is the 2000 budget less the 350 spent.
		assertEquals("1,650.00 PLN", ((TextView) page.findViewById(R.id.headerAmountView)).getText().toString().trim());
		assertEquals(host.getString(R.string.limits_list_money_left_header), ((TextView) page.findViewById(R.id.headerCommentView)).getText());
		rowView(0).performClick();
		// Clicking a row starts an activity with the limited category's GUID in "guid".
		assertEquals(groceries.getGUID(), shadowOf(host).getNextStartedActivity().getStringExtra("guid"));

		// Edit the category limit to 400.
		rowView(0).performLongClick();
		// Item 0 of the long-click dialog is edit here, and item 1 is delete further down.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult edit = shadowOf(host).getNextStartedActivityForResult();
		Activity details = Robolectric.buildActivity(SetupCategoryLimitDetailsActivity.class, edit.intent).setup().get();
		details.findViewById(R.id.amountView).performClick();
		shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("amount", 400.0));
		shadowOf(details).clickMenuItem(R.id.saveItem);
		// The details screen's result is delivered to the host as the reply to the edit request,
		// after which the list is read again.
		shadowOf(host).receiveResult(edit.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		TestSupport.idle();
		// Editing must leave a single limit for Groceries.
		assertEquals(1, TestSupport.find(dbHelper, new GroupBudgetDao(), "id_group = ?", groceries.getGUID()).size());

		// Delete the tag limit.
		rowView(2).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.idle();
		// After the edit, Groceries is 400 - 350 = 50 left and Other categories 2000 - 400 = 1600
		// left.
		assertEquals("[Groceries 50.00 left, Other categories 1,600.00 left]", rows().toString());
	}

	/** Months start on the day after today (at most the 15th: from then on no start of 2-15 lies ahead and the list is right either way). */
	@Test
	public void opensOnTheCurrentPeriodBeforeItsMonthStart() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		// The start day is tomorrow's day of month, capped at 15.
		UserPrefsDao.setMonthStart(RuntimeEnvironment.getApplication(), Math.min(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 1, 15));
		Group groceries = TestSupport.find(dbHelper, new GroupDao(), "name_en_EN = ?", "Groceries").get(0);
		openLimits(); // before the limit is added, as a user would
		saveCategoryLimit(groceries, 250);
		saveExpense(groceries, 300, "");
		openLimits();
		// The 250 limit against 300 spent gives 50 over.
		assertEquals("[Groceries 50.00 over, Other categories 0.00 left]", rows().toString());
	}

	/** Months start on the 20th: opening Limits again finds the month budgets it made. */
	@Test
	public void reopeningAddsNoBudget() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		UserPrefsDao.setMonthStart(RuntimeEnvironment.getApplication(), 20);
		openLimits();
		// Counts every stored budget after the first opening, to compare with the count after the
		// second.
		int budgets = TestSupport.find(dbHelper, new BudgetDao(), "guid IS NOT NULL").size();
		openLimits();
		assertEquals(budgets, TestSupport.find(dbHelper, new BudgetDao(), "guid IS NOT NULL").size());
	}

	/** A one-off Groceries limit last month, then one this month: this month's stays listed. */
	@Test
	public void aOneOffLimitLastMonthLeavesThisMonthsLimit() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		Group groceries = TestSupport.find(dbHelper, new GroupDao(), "name_en_EN = ?", "Groceries").get(0);
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		Intent limit = new Intent(RuntimeEnvironment.getApplication(), SetupCategoryLimitDetailsActivity.class).putExtra("amount", 100.0)
				.putExtra("subcategory_guid", groceries.getGUID()).putExtra("date", lastMonth.getTime());
		Activity details = Robolectric.buildActivity(SetupCategoryLimitDetailsActivity.class, limit).setup().get();
		// Clicking the repeat view turns off the monthly repeat, as the test's own description
		// calls this a one-off limit.
		details.findViewById(R.id.repeatView).performClick();
		shadowOf(details).clickMenuItem(R.id.saveItem);
		saveCategoryLimit(groceries, 250);
		saveExpense(groceries, 300, "");
		openLimits();
		// Last month's 100 limit does not replace this month's 250, so 300 spent is still 50 over.
		assertEquals("[Groceries 50.00 over, Other categories 0.00 left]", rows().toString());
	}

	private void saveCategoryLimit(Group category, double amount) {
		Intent limit = new Intent(RuntimeEnvironment.getApplication(), SetupCategoryLimitDetailsActivity.class)
				.putExtra("amount", amount).putExtra("subcategory_guid", category.getGUID());
		shadowOf(Robolectric.buildActivity(SetupCategoryLimitDetailsActivity.class, limit).setup().get()).clickMenuItem(R.id.saveItem);
	}

	private void saveExpense(Group category, double amount, String tags) {
		Intent expense = new Intent(RuntimeEnvironment.getApplication(), AddCashflowDetailsActivity.class).putExtra("amount", amount)
				.putExtra("is_expense", true).putExtra("subcategory_guid", category.getGUID())
				.putExtra("subcategory_name", "Groceries").putExtra("startup_tags", tags);
		shadowOf(Robolectric.buildActivity(AddCashflowDetailsActivity.class, expense).setup().get()).clickMenuItem(R.id.saveItem);
	}

	private void openLimits() {
		// A new MainActivity is built on every call, so the list shows what is in the database at
		// that moment.
		host = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		host.findViewById(R.id.limitsButton).performClick();
		TestSupport.idle();
	}

	/** The page of the month that Limits opens on. */
	private ListView currentList() {
		List<ListView> lists = new ArrayList<ListView>();
		collectLists(host.getWindow().getDecorView(), lists);
		for (ListView list : lists) {
			Date date = ((LimitsListAdapter) list.getAdapter()).getCurrentDate();
			// Only the month of the adapter's date is compared with the current month for the
			// saved start day; the year is not checked.
			if (date != null && date.getMonth() == DateUtils.getCurrentMonthYear(UserPrefsDao.getMonthStart(host)).getMonth()) {
				return list;
			}
		}
		return null;
	}

	private void collectLists(View view, List<ListView> lists) {
		// Only ListViews backed by LimitsListAdapter are collected; other lists and their children
		// are not searched.
		if (view instanceof ListView && ((ListView) view).getAdapter() instanceof LimitsListAdapter) {
			lists.add((ListView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectLists(((ViewGroup) view).getChildAt(i), lists);
			}
		}
	}

	/** The row views (not section headers), in list order. */
	private View rowView(int index) {
		ListView list = currentList();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			// Section headers lack aboveLimitView and are skipped; index counts down over real
			// rows only, so index 0 is the first real row.
			if (view.findViewById(R.id.aboveLimitView) != null && index-- == 0) {
				return view;
			}
		}
		return null;
	}

	/** "name amount over|left" for each row (amount = what is left, or how much over). */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// The loop stops at the first index that finds no row; rowView is called twice for each
		// row.
		for (int i = 0; rowView(i) != null; i++) {
			View row = rowView(i);
			// Everything but digits, dots and commas is stripped, so "1,700.00" keeps its group
			// separator and loses the currency.
			String amount = ((TextView) row.findViewById(R.id.amountView)).getText().toString().replaceAll("[^0-9.,]", "");
			String state = ((TextView) row.findViewById(R.id.aboveLimitView)).getText().toString();
			rows.add(((TextView) row.findViewById(R.id.titleView)).getText() + " " + amount + " "
					+ (state.equals(host.getString(R.string.limits_list_item_view_over_limit)) ? "over" : "left"));
		}
		return rows;
	}
}
