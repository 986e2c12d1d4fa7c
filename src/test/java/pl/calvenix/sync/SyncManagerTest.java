/*
 * Sync tests against the stub server. A cash flow and a limit uploaded by one user come back in a
 * new, empty database of that same user. A limit keeps its repeat flag through toJSON and
 * fromJSON, and a token the server refuses is replaced by logging in again, after which the sync
 * succeeds.
 */
package pl.calvenix.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.calvenix.TestSupport;
import pl.calvenix.api.dao.UserDao;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.api.entity.User;
import pl.calvenix.api.entity.UserToken;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.GroupBudgetDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.SettingsDao;
import pl.calvenix.db.dao.SystemSettingsDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.Budget;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.Group;
import pl.calvenix.model.GroupBudget;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void uploadedCashFlowAndLimitReachAFreshDatabaseOfTheSameUser() throws Exception {
		// The first sync must have downloaded system settings whose expense root names an existing
		// group.
		DbHelper db = TestSupport.newSyncedUser();
		String expenseRoot = new SystemSettingsDao().getSettingValueFromDb(db, SystemSettingsDao.EXPENSE_PARENT_GROUP_ID);
		assertNotNull(new GroupDao().getByGUID(db, expenseRoot));
		// The downloaded settings start the month on day 1.
		assertEquals("1", new SettingsDao().getSettingValueFromDb(db, "month_start_day"));

		CashFlow cashFlow = TestSupport.saveCashFlow(db, true, -42, new Date());
		GroupBudget limit = new GroupBudget();
		limit.setGUID(UUID.randomUUID().toString());
		limit.setGroup(cashFlow.getGroup());
		// The limit is attached to the budget for the current month.
		limit.setBudget(new BudgetDao().getBudgetByMonth(db, new Date(), 1));
		limit.setRepeatEveryMonth(true);
		new GroupBudgetDao().insertOrUpdateByGUID(db, limit);
		SyncManager syncManager = new SyncManager(context);
		// The local inserts are still unsent, so a sync is needed.
		assertTrue(syncManager.isSyncNeeded());
		syncManager.sendAndSarseResponseFromServer();
		// After the upload, nothing is waiting to be sent.
		assertEquals(0, syncManager.getNotSyncedItemsCount());

		User user = UserPrefsDao.getUser(context);
		// Opening another user's database first means the first user's file is not the current one
		// when it is deleted below.
		UserPrefsDao.saveUser(context, UserDao.createUser("someone-else", "x"));
		DbHelper.getDbHelper(context);
		context.deleteDatabase(db.getCurrentDbName());
		UserPrefsDao.saveUser(context, user);
		// The same user maps to the same file name, which now starts empty.
		DbHelper fresh = DbHelper.getDbHelper(context);
		// This sync has to download the uploaded rows again.
		new SyncManager(context).sendAndSarseResponseFromServer();
		// A delta of 0 demands the exact amount.
		assertEquals(-42, new CashFlowDao(new TagDao()).getByGUID(fresh, cashFlow.getGUID()).getAmount(), 0);
		assertTrue(new GroupBudgetDao().getByGUID(fresh, limit.getGUID()).isRepeatEveryMonth());
	}

	@Test
	public void aLimitReadFromTheJsonItIsSentAsKeepsItsRepeatFlag() throws Exception {
		GroupBudget limit = new GroupBudget();
		limit.setGroup(new Group());
		limit.setBudget(new Budget());
		limit.setRepeatEveryMonth(true);
		JSONObject json = new JSONObject();
		new GroupBudgetDao().toJSON(json, limit);
		GroupBudget read = new GroupBudget();
		new GroupBudgetDao().fromJSON(json, read);
		assertTrue(read.isRepeatEveryMonth());
	}

	@Test
	public void aTokenTheServerRefusesIsRenewedByLoggingInAgain() throws Exception {
		TestSupport.newSyncedUser();
		UserToken refused = new UserToken();
		refused.setToken("refused");
		// A one-hour lifetime keeps the token valid locally, so only the server's refusal can
		// trigger renewal.
		refused.setExpireIn(3600);
		UserPrefsDao.saveUserToken(context, refused);
		// A one-element array lets the anonymous listener record the result.
		final boolean[] succeeded = new boolean[1];
		SyncManager syncManager = new SyncManager(context);
		syncManager.setOnSyncListener(new SyncManager.OnSyncListener() {
			@Override
			public void onSyncSuccess() {
				succeeded[0] = true;
			}

			@Override
			public void onSyncFailed() {
			}
		});
		// newSyncedUser already made AsyncTasks run inline, so idle delivers the listener
		// callback.
		syncManager.startSyncAsync(true);
		TestSupport.idle();
		assertTrue(succeeded[0]);
		// The renewed token must have been stored in place of the refused one.
		assertNotEquals("refused", UserPrefsDao.getUserToken(context).getToken());
	}
}
