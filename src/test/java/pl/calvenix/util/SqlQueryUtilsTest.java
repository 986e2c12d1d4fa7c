package pl.calvenix.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.api.entity.User;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.SettingsDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.Budget;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.Group;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.ui.view.MonthWithArrowsBar;

@RunWith(RobolectricTestRunner.class)
public class SqlQueryUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private DbHelper openDbFor(String login) throws Exception {
		User user = new User();
		user.setLogin(login);
		UserPrefsDao.saveUser(context, user);
		return DbHelper.getDbHelper(context);
	}

	private static Date daysFromNow(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	private static CashFlow save(DbHelper db, CashFlowDao dao, double amount, Date date, boolean automatic, boolean paid,
			boolean excluded) {
		CashFlow cashFlow = new CashFlow();
		cashFlow.setGUID("cf" + amount);
		Group group = new Group();
		group.setGUID("g");
		cashFlow.setGroup(group);
		cashFlow.setAmount(amount);
		cashFlow.setInsertDate(date);
		cashFlow.setPayAutomatically(automatic);
		cashFlow.setPaidDates(paid ? new ArrayList<Date>(Arrays.asList(date)) : null);
		cashFlow.setExcludedDates(excluded ? new ArrayList<Date>(Arrays.asList(date)) : null);
		dao.insert(db, cashFlow);
		return cashFlow;
	}

	/** Sum of the month's realised amounts, as the battery and cash-flow summaries read it. */
	private static double realisedInMonthOf(DbHelper db, Date date) {
		Cursor c = db.getDb().rawQuery("SELECT TOTAL(cash_flow_table.amount) FROM "
				+ SqlQueryUtils.getTableNameForCashFlowsWithPlannedAndPaidDates() + " WHERE "
				+ SqlQueryUtils.getWhereForCashFlowsInGivenMonthAndNotInFutureAutomaticallyPaid(date,
						new MonthWithArrowsBar.QueryConfig(1, false)), null);
		c.moveToFirst();
		double sum = c.getDouble(0);
		c.close();
		return sum;
	}

	@Test
	public void monthCountsPaidAndPastAutomaticFlowsOnly() throws Exception {
		DbHelper db = openDbFor("month-filter");
		CashFlowDao dao = new CashFlowDao(new TagDao());
		Date yesterday = daysFromNow(-1);
		Date tomorrow = daysFromNow(1);
		save(db, dao, -1, yesterday, false, true, false); // paid
		save(db, dao, -2, yesterday, false, false, false); // not paid
		save(db, dao, -4, yesterday, true, false, false); // paid automatically
		save(db, dao, -8, yesterday, true, false, true); // excluded
		dao.deleteByGuid(db, save(db, dao, -16, yesterday, true, false, false)); // deleted
		save(db, dao, -32, tomorrow, true, false, false); // automatic, still ahead
		save(db, dao, -64, tomorrow, false, true, false); // paid ahead of time

		boolean sameMonth = DateUtils.formatMonthYearDate(yesterday).equals(DateUtils.formatMonthYearDate(tomorrow));
		double sum = realisedInMonthOf(db, yesterday) + (sameMonth ? 0 : realisedInMonthOf(db, tomorrow));
		assertEquals(-1 - 4 - 64, sum, 0);
	}

	@Test
	public void syncCountHoldsChangedAndDeletedRowsUntilSynced() throws Exception {
		DbHelper db = openDbFor("sync-count");
		SyncManager syncManager = new SyncManager(context);
		BudgetDao budgetDao = new BudgetDao();
		Budget budget = new Budget();
		budget.setGUID("b");
		budget.setMonthYear("03-2024");
		budgetDao.insert(db, budget);
		assertEquals(1, syncManager.getNotSyncedItemsCount());
		budgetDao.updateByGuidAndSetFlagToSynced(db, budget);
		assertEquals(0, syncManager.getNotSyncedItemsCount());
		budgetDao.deleteByGuid(db, budget);
		SettingsDao settingsDao = new SettingsDao();
		settingsDao.insert(db, settingsDao.createNewSetting(SettingsDao.MONTH_START_DAY, "1"));
		assertEquals(2, syncManager.getNotSyncedItemsCount());
	}
}
