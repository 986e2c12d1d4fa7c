/*
 * Runs the cash-flow history and statistics pages inside MainActivity, using three expenses and
 * one income for today. The history rows are turned into text, and those texts are what the test
 * compares. Every search query must narrow the page to a header, one row and a total. Back
 * restores the full list, and the next arrow shows an empty period. A pull must reload the page
 * with a newly saved flow and sync it. The stats page must sum per category, and its sub-items
 * open a category history whose subtitle is that category's total. The same history intent is then
 * reused with a whole category and with a tag. The helpers find the list of the page on screen and
 * read the texts of its visible views, skipping the pull-to-refresh header.
 */
package pl.calvenix.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.ui.activity.AddCashflowDetailsActivity;
import pl.calvenix.ui.activity.CashFlowsCategoryHistoryActivity;
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class CashFlowsFragmentTest {

	/** Lunch 150 and pay 2000 today, groceries 35.50 tagged "coffee, team": history, search, arrows, pull, stats, category history. */
	@Test
	public void historySearchStatsAndCategoryHistory() throws Exception {
		DbHelper db = TestSupport.newSyncedUser();
		Date today = new Date();
		TestSupport.saveCashFlow(db, true, -150, today);
		TestSupport.saveCashFlow(db, false, 2000, today);
		// This expense goes through the add screen's save, so its "startup_tags" are stored as two
		// tags on it.
		Intent expense = new Intent(RuntimeEnvironment.getApplication(), AddCashflowDetailsActivity.class).putExtra("amount", 35.5)
				.putExtra("is_expense", true).putExtra("subcategory_guid", guid(db, "Groceries")).putExtra("startup_tags", "coffee, team");
		shadowOf(Robolectric.buildActivity(AddCashflowDetailsActivity.class, expense).setup().get()).clickMenuItem(R.id.saveItem);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.findViewById(R.id.historyButton).performClick();
		TestSupport.idle();
		String day = DateUtils.formatDateForHeader(today);
		// Total 1,814.50 is 2,000 - 150 - 35.50.
		assertEquals("[" + day + ", Groceries coffee, team 35.50 PLN, Pay 2,000.00 PLN, Lunch/dinner 150.00 PLN, Total: 1,814.50 PLN]",
				rows(page(main, R.id.viewPagerCashFlows1)).toString().replace("team, coffee", "coffee, team")); // tags come in no fixed order

		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		View searchItem = menu.findItem(R.id.searchItem).getActionView();
		// The action view may wrap the SearchView in a layout; in that case its first child is
		// used.
		SearchView search = (SearchView) (searchItem instanceof SearchView ? searchItem : ((ViewGroup) searchItem).getChildAt(0));
		search.setIconified(false);
		// Each pair holds a query and the first word of the row it must leave: "2,0" matches the
		// formatted 2,000.00, "GROC" matches regardless of case, and "coff" and "team" match tags.
		String[][] queries = { { "2,0", "Pay" }, { "GROC", "Groceries" }, { "coff", "Groceries" }, { "team", "Groceries" } };
		for (String[] query : queries) {
			search.setQuery(query[0], false);
			TestSupport.idle();
			// The query doubles as the failure message; the three rows are day header, match and
			// total.
			assertEquals(query[0], 3, rows(page(main, R.id.viewPagerCashFlows1)).size());
			assertEquals(query[1], rows(page(main, R.id.viewPagerCashFlows1)).get(1).split(" ")[0]);
		}
		// Back closes the search, and the page returns to its five rows.
		main.onBackPressed();
		TestSupport.idle();
		assertEquals(5, rows(page(main, R.id.viewPagerCashFlows1)).size());

		main.findViewById(R.id.nextArrow).performClick();
		TestSupport.idle();
		// The next period has no flows and shows not even a header or total.
		assertEquals(0, rows(page(main, R.id.viewPagerCashFlows1)).size());
		main.findViewById(R.id.prevArrow).performClick();
		TestSupport.idle();

		// Pulling syncs through MainActivity, which reloads the page afterwards.
		TestSupport.saveCashFlow(db, true, -10, today);
		// The new -10 flow is in the database before the pull, so it can appear only if the page
		// reloads.
		pull(page(main, R.id.viewPagerCashFlows1));
		TestSupport.idle();
		assertEquals(6, rows(page(main, R.id.viewPagerCashFlows1)).size());
		// No cash flow is left in the updated-items query, so the pull's sync sent the new one.
		assertEquals(0, new CashFlowDao(new TagDao()).getObjectsFromDb(db, GlobalEntityDao.GET_UPDATED_ITEMS).size());

		main.getSupportActionBar().setSelectedNavigationItem(1);
		TestSupport.idle();
		ListView stats = page(main, R.id.viewPagerCashFlows2);
		// Expenses 195.50 is 150 + 10 + 35.50, and Restaurants 160.00 is 150 + 10.
		assertEquals("[Expenses 195.50 PLN, Restaurants 160.00 PLN, Shopping 35.50 PLN, Income 2,000.00 PLN, Salary 2,000.00 PLN]",
				rows(stats).toString());
		// Row 1 is Restaurants; clicking it expands its sub-list, whose first child opens the
		// history of Lunch/dinner.
		row(stats, 1).performClick();
		ViewGroup subItems = (ViewGroup) row(stats, 1).findViewById(R.id.subListContainer);
		assertEquals(View.VISIBLE, subItems.getVisibility());
		subItems.getChildAt(0).performClick();

		Intent history = shadowOf(main).getNextStartedActivity();
		CashFlowsCategoryHistoryActivity category = categoryHistory(history);
		assertEquals("160.00 PLN", category.getSupportActionBar().getSubtitle());
		// Both Lunch/dinner flows of today are listed, and their total 160.00 matches the
		// subtitle.
		assertEquals("[" + day + ", Lunch/dinner 10.00 PLN, Lunch/dinner 150.00 PLN, Total: 160.00 PLN]", rows(page(category, R.id.viewPager1)).toString());

		// From the limits list: a whole category, and a tag.
		history.putExtra("guid", guid(db, "Shopping")).putExtra("is_full_category", true);
		// The same intent is reused with new extras: the whole Shopping category holds only the
		// 35.50 groceries expense.
		assertEquals("35.50 PLN", categoryHistory(history).getSupportActionBar().getSubtitle());
		// "is_full_category" is reset so the tag extras alone pick the 35.50 expense tagged
		// "coffee".
		history.putExtra("guid", TestSupport.find(db, new TagDao(), "name_en_EN = ?", "coffee").get(0).getGUID()).putExtra("is_full_category", false).putExtra("is_tag", true);
		assertEquals("35.50 PLN", categoryHistory(history).getSupportActionBar().getSubtitle());
	}

	private static String guid(DbHelper db, String group) throws Exception {
		return TestSupport.find(db, new GroupDao(), "name_en_EN = ?", group).get(0).getGUID();
	}

	private static CashFlowsCategoryHistoryActivity categoryHistory(Intent intent) {
		CashFlowsCategoryHistoryActivity activity = Robolectric.buildActivity(CashFlowsCategoryHistoryActivity.class, intent).setup().visible().get();
		TestSupport.idle();
		return activity;
	}

	/** The list of the page the pager shows. */
	static ListView page(Activity activity, int pagerId) {
		// The page on screen is the child whose left edge equals the pager's scroll offset; null
		// comes back when none does.
		ViewPager pager = (ViewPager) activity.findViewById(pagerId);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child.getLeft() == pager.getScrollX()) {
				return (ListView) child.findViewById(android.R.id.list);
			}
		}
		return null;
	}

	static View row(ListView list, int position) {
		// Builds a fresh view from the adapter with no view to recycle, so it does not read the
		// row on screen.
		return adapter(list).getView(position, null, list);
	}

	/** The list's own adapter, without the pull-to-refresh header. */
	private static Adapter adapter(ListView list) {
		return list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
	}

	/** The visible texts of each row, headers and footers included. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter(list).getCount(); i++) {
			// Runs of whitespace collapse into single spaces so the row texts compare as one line.
			rows.add(texts(row(list, i)).replaceAll("\\s+", " ").trim());
		}
		return rows;
	}

	private static String texts(View view) {
		// A view that is not visible drops out with its whole subtree, so hidden labels never
		// reach the row text.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		} else if (view instanceof TextView) {
			// The trailing space keeps neighbouring texts apart; row() later collapses and trims
			// it.
			return ((TextView) view).getText() + " ";
		} else if (view instanceof ViewGroup) {
			String text = "";
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += texts(((ViewGroup) view).getChildAt(i));
			}
			return text;
		}
		return "";
	}

	/** Drags the list down and lets go. */
	private static void pull(ListView list) {
		// The list's grandparent is taken as the pull-to-refresh layout that receives the touches.
		View ptr = (View) list.getParent().getParent();
		// Down at y 10, moves to 40, 50 and 800, then up at 800: a 790-pixel drag at x 50, with
		// event times 0 to 4 ms.
		int[] ys = { 10, 40, 50, 800, 800 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, i, action, 50, ys[i], 0));
		}
	}
}
