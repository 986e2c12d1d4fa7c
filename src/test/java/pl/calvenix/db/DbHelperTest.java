/*
 * Without a stored user, getDbHelper throws; once a user is saved, it opens a database file named
 * for that user and holding every expected table. The second test checks that an insert the
 * database rejects returns false.
 */
package pl.calvenix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.calvenix.api.dao.UserDao;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.api.entity.User;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.model.Budget;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	@Test
	public void storedUserGetsOwnDatabaseWithAllTables() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		try {
			// The fresh Robolectric application has no stored user, so this call must throw.
			DbHelper.getDbHelper(context);
			fail("no user stored");
		} catch (DbHelper.NoSuchDbException expected) {
		}

		User user = UserDao.createUser("ola", "secret");
		// The stored password is its MD5, a fixed value for a given password.
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", user.getPasswordMD5());
		UserPrefsDao.saveUser(context, user);
		DbHelper dbHelper = DbHelper.getDbHelper(context);
		// The name is asserted as a constant, so the same stored user must always map to the same
		// file.
		assertEquals("2fe04e524ba40505a82e03a2819429cc.db", dbHelper.getCurrentDbName());
		assertTrue(context.getDatabasePath(dbHelper.getCurrentDbName()).exists());

		List<String> tables = new ArrayList<String>();
		// sqlite_master lists every table in the file.
		Cursor c = dbHelper.getDb().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		// containsAll lets extra tables pass; the list is printed when the assertion fails.
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList("db_settings_table", "budget_table", "cash_flow_table",
				"cash_flow_tag_table", "cash_flow_excluded_date_table", "cash_flow_paid_date_table",
				"cash_flow_planned_date_table", "group_table", "group_budget_table", "period_budget_table", "settings_table",
				"system_settings_table", "tags_table")));
	}

	@Test
	public void anInsertTheDatabaseRefusesReportsFailure() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UserPrefsDao.saveUser(context, UserDao.createUser("ola", "secret"));
		DbHelper dbHelper = DbHelper.getDbHelper(context);
		Budget budget = new Budget();
		budget.setGUID("one");
		assertTrue(new BudgetDao().insert(dbHelper, budget));
		// The second insert breaks the unique guid and must return false rather than throw.
		assertFalse(new BudgetDao().insert(dbHelper, budget)); // guid is unique
	}
}
