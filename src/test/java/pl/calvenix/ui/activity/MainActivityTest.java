/*
 * Checks the home screen of MainActivity on a month with a budget of 2000 and one counted expense
 * of 150, next to a deleted expense and a future one that must not count. homeWithBudgetAndExpense
 * seeds these rows, and mainWithBudgetAndExpense unwraps the built activity. The tests read the
 * budget summary, the month summary page, the page kept after a recreate, the sync badge, a logout
 * passed back from settings, and the payments screen opened by a reminder's extra.
 */
package pl.calvenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.Budget;
import pl.calvenix.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private MainActivity mainWithBudgetAndExpense() throws Exception {
		return homeWithBudgetAndExpense().get();
	}

	private ActivityController<MainActivity> homeWithBudgetAndExpense() throws Exception {
		DbHelper db = TestSupport.newSyncedUser();
		BudgetDao budgetDao = new BudgetDao();
		// Loads the current month's budget row and raises its amount to 2000 before the screen
		// reads it.
		Budget budget = budgetDao.getBudgetByMonth(db, DateUtils.getMonthYearForDate(new Date(), 1));
		budget.setAmount(2000);
		budgetDao.updateByGuid(db, budget);
		TestSupport.saveCashFlow(db, true, -150, new Date());
		// neither a deleted expense nor one still ahead is spent
		new CashFlowDao(new TagDao()).deleteByGuid(db, TestSupport.saveCashFlow(db, true, -7, new Date()));
		// 24 * 3600 * 1000 ms is one day, so this expense falls tomorrow and is not yet spent.
		TestSupport.saveCashFlow(db, true, -9, new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup().visible();
		TestSupport.idle();
		return home;
	}

	@Test
	public void homeShowsTheBatteryAndTheMonthSummaryPage() throws Exception {
		MainActivity main = mainWithBudgetAndExpense();
		View root = main.getWindow().getDecorView();
		// Of the 2000 budget, 150 is spent and 1850 is left; 1850 / 2000 = 92.5%, shown as 92%.
		assertTrue(text(root, R.id.cashSpentView).startsWith("150"));
		assertTrue(text(root, R.id.budgetView).startsWith("1,850"));
		assertEquals("92%", text(root, R.id.budgetPercentageView));

		((ViewPager) root.findViewById(R.id.summaryViewPager)).setCurrentItem(1);
		TestSupport.idle();
		assertTrue(text(root, R.id.expensesView).contains("150"));
		assertTrue(text(root, R.id.remainValue).contains("1,850"));
		// Back on the second summary page returns to page 0 instead of leaving the screen.
		main.onBackPressed();
		assertEquals(0, ((ViewPager) root.findViewById(R.id.summaryViewPager)).getCurrentItem());
	}

	/** Turned on the month summary page: the pages restored with the screen are the ones refreshed. */
	@Test
	public void theMonthSummaryPageSurvivesATurn() throws Exception {
		ActivityController<MainActivity> home = homeWithBudgetAndExpense();
		((ViewPager) home.get().findViewById(R.id.summaryViewPager)).setCurrentItem(1);
		// After the activity is recreated on page 1 and the looper idled, that page still shows
		// the 150 expense.
		home.recreate();
		TestSupport.idle();
		assertTrue(text(home.get().getWindow().getDecorView(), R.id.expensesView).contains("150"));
	}

	@Test
	public void syncFromTheHomeMenuUploadsWhatIsWaiting() throws Exception {
		MainActivity main = mainWithBudgetAndExpense();
		// The badge is visible because the seeded rows are waiting for sync; tapping its parent
		// syncs them and hides it.
		TextView count = (TextView) main.getWindow().getDecorView().findViewById(R.id.count);
		assertEquals(View.VISIBLE, count.getVisibility());
		((View) count.getParent()).performClick();
		TestSupport.idle();
		assertEquals(View.GONE, count.getVisibility());
	}

	@Test
	public void logoutInSettingsClosesTheMainScreen() throws Exception {
		MainActivity main = mainWithBudgetAndExpense();
		shadowOf(main).clickMenuItem(R.id.settingsItem);
		ShadowActivity.IntentForResult settingsIntent = shadowOf(main).getNextStartedActivityForResult();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent.intent).setup().get();
		settings.findPreference(context.getString(R.string.settings_logout_key)).performClick(settings.getPreferenceScreen());
		// items waiting for sync are confirmed first
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("", UserPrefsDao.getUser(context).getLogin());
		// Settings' result code is handed to MainActivity, which then finishes.
		shadowOf(main).receiveResult(settingsIntent.intent, shadowOf(settings).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void reminderIntentOpensThePayments() throws Exception {
		TestSupport.newSyncedUser();
		// The show_payments extra makes the screen open the payments view and mark the extra as
		// used on its intent.
		Intent intent = new Intent(context, MainActivity.class).putExtra("show_payments", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
		TestSupport.idle();
		assertEquals(context.getString(R.string.payments_activity_title), main.getSupportActionBar().getTitle());
		assertTrue(main.getIntent().getBooleanExtra("intent_extra_was_used", false));
		// Back from payments returns to the main content instead of finishing.
		main.onBackPressed();
		assertFalse(main.isFinishing());
	}
}
