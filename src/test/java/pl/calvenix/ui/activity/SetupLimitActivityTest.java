/*
 * Opens the budget screen for a month with no budget and with "show_dialog" set, so the
 * explanatory dialog must already be showing. Four keypad presses enter 2000 in place of the
 * proposed amount. Saving must finish the activity with RESULT_OK and leave a 2000 budget for that
 * month.
 */
package pl.calvenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class SetupLimitActivityTest {

	/** A month without a budget: the dialog explains, the keys replace the proposal, save stores it. */
	@Test
	public void setsMonthlyBudget() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		// The same month value is passed to getBudgetByMonth at the end, so the check reads the
		// budget this screen was started for.
		Date month = DateUtils.getMonthYearForDate(new Date(), 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupLimitActivity.class);
		intent.putExtra("show_dialog", true);
		intent.putExtra("date", month);
		Activity activity = Robolectric.buildActivity(SetupLimitActivity.class, intent).setup().get();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Keys 2, 0, 0, 0 enter 2000.
		for (int key : new int[] { R.id.button2, R.id.button0, R.id.button0, R.id.button0 }) {
			activity.findViewById(key).performClick();
		}
		shadowOf(activity).clickMenuItem(R.id.saveItem);

		// Finishing is checked before the result, so the save also closes the screen.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(2000, new BudgetDao().getBudgetByMonth(dbHelper, month).getAmount(), 0);
	}
}
