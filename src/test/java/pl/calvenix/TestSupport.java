package pl.calvenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.calvenix.api.dao.UserTokenDao;
import pl.calvenix.api.entity.Result;
import pl.calvenix.api.entity.UserToken;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.SystemSettingsDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.Group;
import pl.calvenix.model.generic.GlobalEntity;
import pl.calvenix.sync.SyncManager;

/**
 * What the tests share: the local stub server (stubs/server), a new user whose database holds
 * the starting data of a first sync, and running the main looper until background work is done.
 */
public final class TestSupport {

	/**
	 * Starts stubs/server/StubServer.java unless something listens on 127.0.0.1:443 already. From
	 * then on AsyncTasks run their background part at once, so {@link #idle()} delivers their
	 * results.
	 */
	public static synchronized void ensureServer() throws Exception {
		// Set on every call, before the early return, so it holds even when the server was already
		// running. Background parts then run on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (isServerListening()) {
			return;
		}
		// The java launcher runs the single source file directly. The path is relative to the
		// working directory.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java");
		builder.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log"));
		final Process server = builder.start();
		// The server process ends with the test JVM.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Waits up to 600 × 100 ms, about a minute plus the connect timeouts, and returns without
		// error even if nothing listens by then.
		for (int i = 0; i < 600 && !isServerListening(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean isServerListening() {
		try (Socket socket = new Socket()) {
			// 200 ms timeout. Any failure counts as not listening.
			socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Registers a new user through the app and runs its first sync, which downloads the categories,
	 * settings and system settings.
	 */
	public static DbHelper newSyncedUser() throws Exception {
		ensureServer();
		Context context = RuntimeEnvironment.getApplication();
		// Eight characters of a random UUID give each call its own account on the shared server.
		Result<UserToken> result = UserTokenDao.register(context, "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com", "secret", "PLN");
		assertTrue(result.getCode(), result.isOk());
		new SyncManager(context).sendAndSarseResponseFromServer();
		return DbHelper.getDbHelper(context);
	}

	/** Runs the main looper until it has stayed idle for a short while (loaders use threads). */
	public static void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The 300 ms window restarts whenever queued work ran, so this returns only after 300 ms
		// with nothing to do. An interrupt ends it early.
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 300) {
			if (!looper.isIdle()) {
				looper.idle();
				quietSince = System.currentTimeMillis();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The rows of the dao's table that match the where clause, whose values go in as parameters. */
	public static <T extends GlobalEntity> ArrayList<T> find(DbHelper db, GlobalEntityDao<T> dao, String where, String... values) throws Exception {
		// Only GUIDs are read. Each row is then loaded whole through getByGUID.
		Cursor c = dao.getCursor(db, new String[] { GlobalEntityDao.GUID }, where, values, null, null, null, null);
		ArrayList<T> found = new ArrayList<T>();
		while (c.moveToNext()) {
			found.add(dao.getByGUID(db, c.getString(0)));
		}
		c.close();
		return found;
	}

	/** The first view in the tree, depth first, that is wanted. */
	public static View findView(View view, Predicate<View> wanted) {
		// The view itself is tested before its children. Returns null when nothing in the tree
		// matches.
		if (wanted.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findView(((ViewGroup) view).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Saves a one-off cash flow in the first subcategory of the expense or the income root. */
	public static CashFlow saveCashFlow(DbHelper db, boolean expense, double amount, Date date) throws Exception {
		String root = new SystemSettingsDao().getSettingValueFromDb(db,
				expense ? SystemSettingsDao.EXPENSE_PARENT_GROUP_ID : SystemSettingsDao.PROFIT_PARENT_GROUP_ID);
		// Takes a subcategory two levels below the root: first by category order, then by
		// subcategory order.
		Cursor c = db.getDb().rawQuery("SELECT sub.guid FROM group_table sub JOIN group_table cat ON sub.id_parent_group = cat.guid"
				+ " WHERE cat.id_parent_group = ? ORDER BY cat.sort_order, sub.sort_order LIMIT 1", new String[] { root });
		// Needs at least one such subcategory. With none, getString fails.
		c.moveToFirst();
		Group group = new Group();
		group.setGUID(c.getString(0));
		c.close();
		CashFlow cashFlow = new CashFlow();
		cashFlow.setGUID(UUID.randomUUID().toString());
		cashFlow.setGroup(group);
		cashFlow.setAmount(amount);
		cashFlow.setInsertDate(date);
		cashFlow.setPayAutomatically(true);
		new CashFlowDao(new TagDao()).insert(db, cashFlow);
		return cashFlow;
	}
}
