/*
 * Drives the add and edit cash-flow screens through Robolectric the way a user taps them, then
 * reads the stored rows back through the DAO. pick builds the keypad picker, taps expense or
 * income, the first category and subcategory and the amount keys, and opens the details screen
 * from the intent the picker started. The other helpers pick dialog items, swap an amount through
 * a for-result round trip and save. After saving, done checks that the details screen finishes and
 * starts MainActivity. Each test starts from TestSupport.newSyncedUser, and its amounts differ,
 * because rows are found by exact amount and only expects exactly one match.
 */
package pl.calvenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.simonvt.app.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class AddCashflowActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final CashFlowDao dao = new CashFlowDao(new TagDao());

	/** Expense or income, first category and subcategory, amount on the keypad: the details screen that follows. */
	private static AddCashflowDetailsActivity pick(boolean expense, int... keys) {
		AddCashflowActivity picker = Robolectric.buildActivity(AddCashflowActivity.class).setup().get();
		// A true flag taps the expense button, otherwise the income (profit) button; the sign of
		// the stored amount follows from this choice, not from the keys.
		picker.findViewById(expense ? R.id.expenseButton : R.id.profitButton).performClick();
		((GridView) picker.findViewById(R.id.categoryGrid)).performItemClick(null, 0, 0);
		((ListView) picker.findViewById(R.id.subcategoryList)).performItemClick(null, 0, 0);
		// The picker's next started activity is the details screen; e.g. keys 1, 2, decimal, 5
		// give 12.5, later stored as -12.5 for an expense.
		return open(type(picker, keys).getNextStartedActivity());
	}

	/**
	 * Presses each key id in order, then the save menu item, and hands back the shadow so a caller
	 * can read either the started activity (new entry) or the result code and intent (amount
	 * change).
	 */
	private static ShadowActivity type(Activity picker, int... keys) {
		for (int key : keys) {
			picker.findViewById(key).performClick();
		}
		shadowOf(picker).clickMenuItem(R.id.saveItem);
		return shadowOf(picker);
	}

	private static AddCashflowDetailsActivity open(Intent intent) {
		// setup plus visible attaches the views to a window, so clicks and visibility checks on
		// the details screen behave as on a device.
		return Robolectric.buildActivity(AddCashflowDetailsActivity.class, intent).setup().visible().get();
	}

	/** What a tap on an occurrence in history opens. */
	private AddCashflowDetailsActivity edit(CashFlow cashFlow, Date instance) {
		// edit_guid names the stored series and instance_date the tapped occurrence, which the
		// screen then edits either alone or together with the series.
		return open(new Intent(context, AddCashflowDetailsActivity.class).putExtra("edit_guid", cashFlow.getGUID()).putExtra("instance_date", instance));
	}

	private static void changeAmount(AddCashflowDetailsActivity details, int... keys) {
		details.findViewById(R.id.amountView).performClick();
		// Tapping the amount starts the picker for a result; the picker is built from that same
		// request intent so it knows it is changing an amount.
		ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
		ShadowActivity picker = type(Robolectric.buildActivity(AddCashflowActivity.class, request.intent).setup().get(), keys);
		// The picker's result code and intent are handed back to the details screen as the
		// platform would after the picker finishes.
		shadowOf(details).receiveResult(request.intent, picker.getResultCode(), picker.getResultIntent());
	}

	/**
	 * Opens the dialog behind a row and clicks the item at the given position; the dialog returned
	 * is the latest one afterwards, which for some items is a follow-up such as the date picker or
	 * the count entry.
	 */
	private static AlertDialog choose(Activity details, int row, int item) {
		details.findViewById(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the click run before the caller reads the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types N into the "stop repeating after N times" dialog; returns what the row then says. */
	private static String stopAfter(Activity details, String times) {
		// Item 2 of the stop-repeating row opens a dialog whose view is a single EditText for the
		// count.
		AlertDialog dialog = choose(details, R.id.stopRepeatingCashflowContainer, 2);
		// Posted work from showing the dialog runs before its view is read and filled.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) shadowOf(dialog).getView()).setText(times);
		confirm(dialog);
		return stopText(details);
	}

	private static String stopText(Activity details) {
		// The row's secondTextView holds the chosen value as shown to the user.
		return ((TextView) details.findViewById(R.id.stopRepeatingCashflowContainer).findViewById(R.id.secondTextView)).getText().toString();
	}

	/** The screen closes and opens history (the intent of it is returned). */
	private static Intent done(AddCashflowDetailsActivity details) {
		assertTrue(details.isFinishing());
		Intent history = shadowOf(details).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), history.getComponent().getClassName());
		return history;
	}

	private static Intent save(AddCashflowDetailsActivity details) {
		shadowOf(details).clickMenuItem(R.id.saveItem);
		return done(details);
	}

	private ArrayList<CashFlow> flows(DbHelper db, double amount) throws Exception {
		// Matches not-deleted rows by exact amount, passed as String.valueOf the double, e.g.
		// -12.5 becomes "-12.5".
		return TestSupport.find(db, dao, "amount = ? AND " + GlobalEntityDao.GET_NOT_DELETED_ITEMS, String.valueOf(amount));
	}

	private CashFlow only(DbHelper db, double amount) throws Exception {
		ArrayList<CashFlow> found = flows(db, amount);
		assertEquals(1, found.size());
		return found.get(0);
	}

	private static String shownText(View view) {
		// Collects the text of every visible TextView depth first, each followed by '|', so
		// neighbouring labels read like "|Office|12.50 PLN|".
		StringBuilder text = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			text.append(((TextView) view).getText()).append('|');
		}
		// The condition is checked again on each pass, so a hidden view adds nothing and its
		// children are skipped, and a view that is not a group has no children to visit.
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(shownText(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	@Test
	public void addExpenseIncomeAndRepeatingExpenseWithReminder() throws Exception {
		DbHelper db = TestSupport.newSyncedUser();
		// Keys 1, 2, decimal, 5 enter 12.5, which is read back below as an expense of -12.5.
		AddCashflowDetailsActivity details = pick(true, R.id.button1, R.id.button2, R.id.buttonDecimal, R.id.button5);
		((TextView) details.findViewById(R.id.tagsEditText)).setText("Office");
		details.findViewById(R.id.descriptionContainer).performClick();
		// Tapping the description row starts the description editor for a result, built here from
		// that request intent.
		ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
		Activity description = Robolectric.buildActivity(AddCashFlowDetailsEditDescriptionActivity.class, request.intent).setup().get();
		((EditText) description.findViewById(R.id.descriptionEditText)).setText("team lunch");
		shadowOf(description).clickMenuItem(R.id.saveItem);
		// RESULT_OK with the editor's result intent carries the typed description back into the
		// details screen before saving.
		shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(description).getResultIntent());
		save(details);
		CashFlow expense = only(db, -12.5);
		assertEquals("team lunch", expense.getDescription());
		assertEquals("Office", expense.getTags().get(0).getName().getEn_EN());

		// Keys 3, 0, 0 make an income of 300, which must show up in history below as 300.00 PLN.
		save(pick(false, R.id.button3, R.id.button0, R.id.button0));

		// monthly, reminded a day before; a stop date, then N = 5, then empty (12), then out of range (ignored)
		details = pick(true, R.id.button4, R.id.button0);
		choose(details, R.id.repeatCashflowContainer, 3);
		choose(details, R.id.remindContainer, 4);
		// Item 1 of the stop row yields a date picker; month 0 is January, so the row must then
		// show 31 January 2040 as DateUtils formats it.
		DatePickerDialog stopDate = (DatePickerDialog) choose(details, R.id.stopRepeatingCashflowContainer, 1);
		stopDate.getDatePicker().updateDate(2040, 0, 31);
		confirm(stopDate);
		assertEquals(DateUtils.formatDate(new GregorianCalendar(2040, 0, 31).getTime()), stopText(details));
		assertEquals("5 times", stopAfter(details, "5"));
		assertEquals("12 times", stopAfter(details, ""));
		assertEquals("12 times", stopAfter(details, "1000"));
		Intent history = save(details);
		// The saved monthly series holds 12 planned dates, matching the last accepted count, and
		// its reminder leaves at least one alarm scheduled.
		assertEquals(12, only(db, -40).getPlannedDates().size());
		assertFalse(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

		// The history intent from saving opens MainActivity, whose visible texts must list all
		// three entries with their tag and amounts.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, history).setup().visible().get();
		TestSupport.idle();
		String shown = shownText(main.getWindow().getDecorView());
		assertTrue(shown, shown.contains("|Office|12.50 PLN|") && shown.contains("|300.00 PLN|") && shown.contains("|40.00 PLN|"));
		main.findViewById(R.id.homeButton).performClick();
		TestSupport.idle();
		// Spent on the home page is 12.5 + 40 = 52.5; the 300 income is not counted.
		assertTrue(((TextView) main.findViewById(R.id.cashSpentView)).getText().toString().startsWith("52.5"));
		// below one: the separator right after the starting 0
		save(pick(false, R.id.buttonDecimal, R.id.button5));
		// Keys decimal, 5 must store exactly one row of 0.5.
		only(db, 0.5);
	}

	private static CheckBox tagBox(View view, String tag) {
		// Matches the label exactly, so looking up "tea" never returns the "greentea" box.
		return (CheckBox) TestSupport.findView(view, v -> v instanceof CheckBox && ((CheckBox) v).getText().toString().equals(tag));
	}

	/** Typed tags become ticked boxes, one wider than the screen too; unticking one takes out that tag alone. */
	@Test
	public void untickingATagTakesOnlyThatTagOutOfTheText() throws Exception {
		TestSupport.newSyncedUser();
		AddCashflowDetailsActivity details = pick(true, R.id.button5);
		TextView tags = (TextView) details.findViewById(R.id.tagsEditText);
		// 150 copies of a four-letter word make a 600-character tag, far wider than a screen.
		String wide = "wide".repeat(150);
		// The text is set between gaining and losing focus, as typing would; the looper is idled
		// before the boxes are looked up.
		tags.requestFocus();
		tags.setText("greentea, tea, " + wide);
		tags.clearFocus();
		shadowOf(Looper.getMainLooper()).idle();
		View pager = details.findViewById(R.id.pager);
		assertTrue(tagBox(pager, wide).isChecked());

		tagBox(pager, "tea").performClick();
		// Unticking "tea" takes out that entry alone; "greentea", which contains it, stays.
		assertEquals("greentea, " + wide, tags.getText().toString().trim());
		tagBox(pager, wide).performClick();
		// The trailing separator after the last remaining tag is kept, which the trimmed
		// comparison allows.
		assertEquals("greentea,", tags.getText().toString().trim());
	}

	@Test
	public void editAndDeleteAnOccurrenceAndTheSeries() throws Exception {
		DbHelper db = TestSupport.newSyncedUser();
		AddCashflowDetailsActivity details = pick(true, R.id.button4, R.id.button0);
		choose(details, R.id.repeatCashflowContainer, 3);
		// unticked "pay automatically" stays so when a reminder is chosen after it
		details.findViewById(R.id.payAutomaticallyView).performClick();
		choose(details, R.id.remindContainer, 4);
		save(details);
		CashFlow series = only(db, -40);
		assertFalse(series.isPayAutomatically());
		ArrayList<Date> dates = series.getPlannedDates();

		// this occurrence only (the default for a repeating one) becomes a one-off of 20, reminded as before
		details = edit(series, dates.get(1));
		// The occurrence opens with the series' day-before reminder already chosen.
		assertEquals("A day before", ((TextView) details.findViewById(R.id.remindContainer).findViewById(R.id.secondTextView)).getText().toString());
		changeAmount(details, R.id.button2, R.id.button0);
		save(details);
		// The series now excludes that date, and a separate one-off of -20 is stored at it.
		assertTrue(dao.getByGUID(db, series.getGUID()).getExcludedDates().contains(dates.get(1)));
		CashFlow occurrence = only(db, -20);
		assertEquals(dates.get(1), occurrence.getInsertDate());
		assertEquals(CashFlow.RepeatPeriod.never, occurrence.getRepeatPeriod());
		assertEquals(CashFlow.RemindPeriod.day, occurrence.getRemindPeriod());
		assertEquals(1, occurrence.getRemindCount());

		// the whole series, opened at its third occurrence, costs 30 from then on
		details = edit(series, dates.get(2));
		// This radio switches the edit from the single occurrence to the whole series.
		details.findViewById(R.id.editCashflowRadio).performClick();
		changeAmount(details, R.id.button3, R.id.button0);
		save(details);
		// The old series must end one day before the edited occurrence: an occurrence on the 15th
		// gives an end date on the 14th.
		Calendar dayBefore = new GregorianCalendar();
		dayBefore.setTime(dates.get(2));
		dayBefore.add(Calendar.DATE, -1);
		assertEquals(dayBefore.getTime(), dao.getByGUID(db, series.getGUID()).getEndDate());
		// A new monthly series of -30 starts at the edited occurrence.
		CashFlow rest = only(db, -30);
		assertEquals(dates.get(2), rest.getInsertDate());
		assertEquals(CashFlow.RepeatPeriod.month, rest.getRepeatPeriod());

		// delete this occurrence (preselected), then all repetitions
		details = edit(rest, dates.get(3));
		// The delete dialog comes up with this occurrence preselected, so confirming only adds the
		// date to the exclusions.
		shadowOf(details).clickMenuItem(R.id.deleteItem);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		done(details);
		assertTrue(dao.getByGUID(db, rest.getGUID()).getExcludedDates().contains(dates.get(3)));
		details = edit(rest, dates.get(2));
		shadowOf(details).clickMenuItem(R.id.deleteItem);
		// Item 2 of the delete dialog picks all repetitions, which removes the -30 series, while
		// the -40 series that ended earlier remains.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		done(details);
		assertTrue(flows(db, -30).isEmpty());
		assertEquals(1, flows(db, -40).size());
	}
}
