/*
 * Walks the category-limit flow across three screens and checks what it stores, with months set to
 * start on the 10th. The limit-choice screen is opened for the 1st of the current month, and its
 * category button leads to the amount-and-subcategory picker. There the test picks the first
 * category and first subcategory and types 300. Saving the picker must open the details screen,
 * whose own save returns RESULT_OK with the subcategory GUID. The stored GroupBudget must be 300,
 * repeat every month, and belong to the budget that getBudgetByMonth gives for the start of that
 * month.
 */
package pl.calvenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.db.dao.GroupBudgetDao;
import pl.calvenix.model.GroupBudget;
import pl.calvenix.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class SetupCategoryLimitDetailsActivityTest {

	/** From the limits list's month (its 1st, months starting on the 10th): limit choice, category, subcategory and amount, then the details screen saves. */
	@Test
	public void setsCategoryLimitForTheMonth() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		UserPrefsDao.setMonthStart(RuntimeEnvironment.getApplication(), 10);
		Calendar month = Calendar.getInstance();
		// Day 15 comes after the 10th, so going back one month lands inside last month's period; a
		// late day such as the 31st could instead be clamped by Calendar.add.
		month.set(Calendar.DAY_OF_MONTH, 15);
		month.add(Calendar.MONTH, -1);
		// The returned budget is not used; the call matters only for what it leaves in the
		// database.
		new BudgetDao().getBudgetByMonth(dbHelper, month.getTime(), 10); // the app was used last month
		month.add(Calendar.MONTH, 1);
		// The 1st comes before the start day of 10, so the date handed on lies before this month's
		// start day.
		month.set(Calendar.DAY_OF_MONTH, 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupLimitChoiceActivity.class).putExtra("date", month.getTime());
		Activity choice = Robolectric.buildActivity(SetupLimitChoiceActivity.class, intent).setup().get();
		choice.findViewById(R.id.categoryLimitButton).performClick();

		Activity picker = Robolectric.buildActivity(CategoryLimitAmountAndSubcategoryActivity.class,
				shadowOf(choice).getNextStartedActivity()).setup().get();
		((GridView) picker.findViewById(R.id.categoryGrid)).performItemClick(null, 0, 0);
		ListView subcategories = (ListView) picker.findViewById(R.id.subcategoryList);
		// Each adapter item is a String array, and its first element is later compared with the
		// "subcategory_guid" result extra.
		String subcategoryGuid = ((String[]) subcategories.getAdapter().getItem(0))[0];
		subcategories.performItemClick(null, 0, 0);
		// Keys 3, 0, 0 enter 300, the amount checked after saving.
		for (int key : new int[] { R.id.button3, R.id.button0, R.id.button0 }) {
			picker.findViewById(key).performClick();
		}
		shadowOf(picker).clickMenuItem(R.id.saveItem);

		Intent detailsIntent = shadowOf(picker).getNextStartedActivity();
		// Saving in the picker does not end the flow; it must start the details screen, which does
		// the real save.
		assertEquals(SetupCategoryLimitDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
		Activity details = Robolectric.buildActivity(SetupCategoryLimitDetailsActivity.class, detailsIntent).setup().get();
		shadowOf(details).clickMenuItem(R.id.saveItem);

		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		assertEquals(subcategoryGuid, shadowOf(details).getResultIntent().getStringExtra("subcategory_guid"));
		GroupBudget limit = TestSupport.find(dbHelper, new GroupBudgetDao(), "id_group = ?", subcategoryGuid).get(0);
		// A delta of 0 makes the double comparison exact.
		assertEquals(300, limit.getAmount(), 0);
		assertTrue(limit.isRepeatEveryMonth());
		// the budget the limits list reads for that month
		assertEquals(new BudgetDao().getBudgetByMonth(dbHelper, DateUtils.getStartDateForMonth(month.getTime(), 10), 10).getGUID(), limit.getBudget().getGUID());
	}
}
