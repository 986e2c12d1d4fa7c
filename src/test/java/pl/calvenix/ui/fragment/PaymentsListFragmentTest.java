/*
 * Tests the payments section with one monthly bill of 80 that is due today and not paid
 * automatically. The bill is saved, then the section is opened and paged a month forward and back.
 * The bill is ticked paid, then unpaid, with a sync before each tick, then ticked again and the
 * section is left. Row texts come from the page, row and rows helpers of CashFlowsFragmentTest.
 */
package pl.calvenix.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static pl.calvenix.ui.fragment.CashFlowsFragmentTest.page;
import static pl.calvenix.ui.fragment.CashFlowsFragmentTest.row;
import static pl.calvenix.ui.fragment.CashFlowsFragmentTest.rows;

import android.widget.CheckBox;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.ui.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentsListFragmentTest {

	/** A monthly bill of 80 that is not paid automatically, due today: late now, on time next month; pay, unpay, pay and leave. */
	@Test
	public void latePaymentIsPaidAndUnpaid() throws Exception {
		DbHelper db = TestSupport.newSyncedUser();
		CashFlowDao dao = new CashFlowDao(new TagDao());
		// The saved flow is read back by GUID, so the update starts from the stored state.
		CashFlow bill = dao.getByGUID(db, TestSupport.saveCashFlow(db, true, -80, new Date()).getGUID());
		bill.setRepeatPeriod(CashFlow.RepeatPeriod.month);
		bill.setPayAutomatically(false);
		dao.updateByGuid(db, bill);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.findViewById(R.id.paymentsButton).performClick();
		TestSupport.idle();
		// Row 0 is the summary and row 1 the bill, marked late because it is due today and unpaid.
		assertEquals("[To pay 80.00 PLN, Lunch/dinner Today late 80.00 PLN]", rows(page(main, R.id.viewPagerPayments1)).toString());
		main.findViewById(R.id.nextArrow).performClick();
		TestSupport.idle();
		List<String> next = rows(page(main, R.id.viewPagerPayments1));
		assertEquals(2, next.size());
		// A month later the same bill is due again but not yet late.
		assertFalse(next.get(1), next.get(1).contains("late"));
		main.findViewById(R.id.prevArrow).performClick();
		TestSupport.idle();

		boolean[] ticks = { true, false };
		for (boolean paid : ticks) {
			// Each tick is preceded by a sync, so the one pending item counted below is that tick
			// alone.
			new SyncManager(main).sendAndSarseResponseFromServer();
			((CheckBox) row(page(main, R.id.viewPagerPayments1), 1).findViewById(R.id.checkBox)).setChecked(paid);
			TestSupport.idle();
			// Paying adds one paid date and unpaying removes it again.
			assertEquals(paid ? 1 : 0, dao.getByGUID(db, bill.getGUID()).getPaidDates().size());
			assertEquals(paid ? "To pay 0.00 PLN" : "To pay 80.00 PLN", rows(page(main, R.id.viewPagerPayments1)).get(0));
			// paying and unpaying are both uploaded by the next sync
			assertEquals(1, new SyncManager(main).getNotSyncedItemsCount());
		}
		// The paid row stays until the section is left.
		((CheckBox) row(page(main, R.id.viewPagerPayments1), 1).findViewById(R.id.checkBox)).setChecked(true);
		TestSupport.idle();
		main.findViewById(R.id.homeButton).performClick();
		main.findViewById(R.id.paymentsButton).performClick();
		TestSupport.idle();
		// After leaving and returning, the paid bill is gone and so is the summary row, leaving no
		// rows at all.
		assertEquals(0, rows(page(main, R.id.viewPagerPayments1)).size());
	}
}
