/*
 * Tests the tag-limit details screen, in one case reached from the limit-choice screen and in the
 * other started directly. In the first case, saving without a tag must show the "no tags" toast.
 * The amount then comes from a faked reply of the amount screen, and "coffee" is typed. Saving
 * must create a Tag with that English name and a PeriodBudget of 100 for it. In the second case,
 * the screen is started with a date a year back and an amount. It must drop a lone comma from the
 * tag field, and the limit it saves must start on that date.
 */
package pl.calvenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.PeriodBudgetDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.PeriodBudget;
import pl.calvenix.model.Tag;
import pl.calvenix.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class SetupTagLimitDetailsActivityTest {

	/** Limit choice, then a tag limit: refused without a tag, saved with a typed one and an amount. */
	@Test
	public void setsTagLimit() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		// Starting from the choice screen also checks that the tag button leads here and not to
		// another screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupLimitChoiceActivity.class).putExtra("date", new Date());
		Activity choice = Robolectric.buildActivity(SetupLimitChoiceActivity.class, intent).setup().get();
		choice.findViewById(R.id.tagLimitButton).performClick();
		Intent tagIntent = shadowOf(choice).getNextStartedActivity();
		assertEquals(SetupTagLimitDetailsActivity.class.getName(), tagIntent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(SetupTagLimitDetailsActivity.class, tagIntent).setup().get();

		// No amount and no tag yet, so this save must be refused with the toast and leave the
		// screen open.
		shadowOf(activity).clickMenuItem(R.id.saveItem);
		assertEquals(activity.getString(R.string.setup_tag_limit_toast_message_no_tags), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.amountView).performClick();
		// The amount screen is only requested here; the test reads the intent instead of building
		// that activity.
		Intent amountIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(877, amountIntent.getIntExtra("mode", 0));
		// Feeds back a RESULT_OK reply carrying 100.0 as if the amount screen had returned it.
		shadowOf(activity).receiveResult(amountIntent, Activity.RESULT_OK, new Intent().putExtra("amount", 100.0));
		((EditText) activity.findViewById(R.id.tagsEditText)).setText("coffee");
		shadowOf(activity).clickMenuItem(R.id.saveItem);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The tag is created from the typed text and found by its English name; the limit is then
		// found through the tag's GUID.
		Tag tag = TestSupport.find(dbHelper, new TagDao(), "name_en_EN = ?", "coffee").get(0);
		PeriodBudget limit = TestSupport.find(dbHelper, new PeriodBudgetDao(), "id_tag = ?", tag.getGUID()).get(0);
		assertEquals(100, limit.getAmount(), 0);
	}

	/** This month a year back starts the limit in that year; a lone comma typed in the tag field is no tag. */
	@Test
	public void keepsTheYearOfAPassedDateAndReadsALoneCommaAsNoTag() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		// Passing "amount" as an extra lets the save go through without opening the amount screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupTagLimitDetailsActivity.class).putExtra("date", yearAgo.getTime()).putExtra("amount", 50.0);
		Activity activity = Robolectric.buildActivity(SetupTagLimitDetailsActivity.class, intent).setup().get();
		EditText tags = (EditText) activity.findViewById(R.id.tagsEditText);
		tags.setText(",");
		// The comma is removed as soon as it is set, leaving the field empty.
		assertEquals("", tags.getText().toString());
		tags.setText("tea");
		shadowOf(activity).clickMenuItem(R.id.saveItem);

		Tag tag = TestSupport.find(dbHelper, new TagDao(), "name_en_EN = ?", "tea").get(0);
		PeriodBudget limit = TestSupport.find(dbHelper, new PeriodBudgetDao(), "id_tag = ?", tag.getGUID()).get(0);
		// Formatted strings are compared instead of Date objects, so only what formatDate prints
		// has to match.
		assertEquals(DateUtils.formatDate(yearAgo.getTime()), DateUtils.formatDate(limit.getStartDate()));
	}
}
