/*
 * Drives SettingsActivity preferences and checks each effect on stored prefs, the database,
 * started intents, dialogs and notifications. Turning the PIN switch starts PinActivity for a
 * result, and the tests feed its result back by hand. This covers setting a PIN entered twice, a
 * cancelled switch-off, the prompt at launch, and which action the next prompt asks for after
 * cancels. Further cases store and sync the month start day, silence reminders with notifications
 * off, and open the about and tell-a-friend intents. settingsForNewUser stores a plain user first,
 * while the month-start case uses a synced user with a database.
 */
package pl.calvenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.api.dao.UserDao;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.SettingsDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.Group;
import pl.calvenix.model.LocalizedName;
import pl.calvenix.receiver.ReminderReceiver;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Preference pref(SettingsActivity activity, int keyId) {
		return activity.findPreference(activity.getString(keyId));
	}

	private static void click(SettingsActivity activity, int keyId) {
		// Clicks the preference found by the string resource used as its key, as a tap on the
		// preference screen would.
		pref(activity, keyId).performClick(activity.getPreferenceScreen());
	}

	/**
	 * Keys are looked up inside the PIN keypad, so button ids from the layout resolve to the PIN
	 * buttons.
	 */
	private static void type(Activity pin, int... keys) {
		for (int key : keys) {
			pin.findViewById(R.id.pinKeypad).findViewById(key).performClick();
		}
	}

	private static void assertDialogMessage(int messageId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the latest dialog's message, dismisses it with the positive button and idles so
		// the PIN screen is ready for the next entry.
		assertEquals(RuntimeEnvironment.getApplication().getString(messageId), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SettingsActivity settingsForNewUser() {
		UserPrefsDao.saveUser(context, UserDao.createUser("settings@example.com", "x"));
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void pinSetTwiceIsAskedForAtStartAndSurvivesACancelledSwitchOff() {
		SettingsActivity settings = settingsForNewUser();
		click(settings, R.string.settings_pin_key);
		ShadowActivity.IntentForResult newPin = shadowOf(settings).getNextStartedActivityForResult();
		// The PIN is off, so the switch asks for a new PIN.
		assertEquals(PinActivity.ACTION_NEW_PIN, newPin.intent.getIntExtra("action", 0));
		PinActivity pin = Robolectric.buildActivity(PinActivity.class, newPin.intent).setup().get();
		type(pin, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
		// A second entry that differs from the first (4321 after 1234) brings up the not-matching
		// dialog, and entry starts over.
		type(pin, R.id.button4, R.id.button3, R.id.button2, R.id.button1);
		assertDialogMessage(R.string.pin_not_matching_dialog_message);
		type(pin, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
		// Entering 1234 twice finishes the PIN screen; its result sent back to settings stores the
		// code.
		type(pin, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
		assertTrue(pin.isFinishing());
		shadowOf(settings).receiveResult(newPin.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		assertEquals("1234", UserPrefsDao.getCurrentUserPinCode(context));

		// Switching off asks for the PIN; cancelling keeps it on.
		click(settings, R.string.settings_pin_key);
		ShadowActivity.IntentForResult check = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(PinActivity.ACTION_CHECK_PIN, check.intent.getIntExtra("action", 0));
		// A cancelled check result leaves the switch checked.
		shadowOf(settings).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
		assertTrue(((TwoStatePreference) pref(settings, R.string.settings_pin_key)).isChecked());

		LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent askPin = shadowOf(launcher).getNextStartedActivity();
		// At launch a stored PIN makes LoginActivity ask with ACTION_CHECK_PIN_MAIN; a wrong 1111
		// shows the wrong-password dialog, and 1234 opens MainActivity.
		assertEquals(PinActivity.ACTION_CHECK_PIN_MAIN, askPin.getIntExtra("action", 0));
		pin = Robolectric.buildActivity(PinActivity.class, askPin).setup().get();
		type(pin, R.id.button1, R.id.button1, R.id.button1, R.id.button1);
		assertDialogMessage(R.string.wrong_password_dialog_message);
		type(pin, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
		assertEquals(MainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
	}

	private static ShadowActivity.IntentForResult switchPin(SettingsActivity settings, int expectedAction) {
		// Taps the PIN switch and asserts which PinActivity action the started intent carries.
		click(settings, R.string.settings_pin_key);
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(expectedAction, started.intent.getIntExtra("action", 0));
		return started;
	}

	/** A cancelled new PIN or a failed check leaves no flag that skips the next prompt. */
	@Test
	public void pinSwitchAsksEachTimeAfterACancelledPrompt() {
		SettingsActivity settings = settingsForNewUser();
		// Cancel on a new PIN keeps it off, so it asks for a new one again; OK with new_pin turns
		// it on, so the next tap asks for a check.
		shadowOf(settings).receiveResult(switchPin(settings, PinActivity.ACTION_NEW_PIN).intent, Activity.RESULT_CANCELED, null);
		shadowOf(settings).receiveResult(switchPin(settings, PinActivity.ACTION_NEW_PIN).intent, Activity.RESULT_OK, new Intent().putExtra("new_pin", "1234"));
		// A cancelled check keeps it on and asks for a check again; an OK check turns it off, so
		// the last tap asks for a new PIN.
		shadowOf(settings).receiveResult(switchPin(settings, PinActivity.ACTION_CHECK_PIN).intent, Activity.RESULT_CANCELED, null);
		shadowOf(settings).receiveResult(switchPin(settings, PinActivity.ACTION_CHECK_PIN).intent, Activity.RESULT_OK, null);
		switchPin(settings, PinActivity.ACTION_NEW_PIN);
	}

	/** The new day goes to the preference and to the synced settings; "sync now" sends it. */
	@Test
	public void monthStartDayIsStoredAndSentBySyncNow() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference syncNow = pref(settings, R.string.settings_sync_test_key);
		String syncTitle = settings.getString(R.string.settings_sync_test_title);
		// With nothing waiting, the sync-now title is plain.
		assertEquals(syncTitle, syncNow.getTitle());

		click(settings, R.string.settings_month_start_key);
		// Items start at day 1, so item 14 is day 15, stored both in the user prefs and as "15" in
		// the settings table.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(14);
		assertEquals(15, UserPrefsDao.getMonthStart(settings));
		assertEquals("15", new SettingsDao().getSettingValueFromDb(dbHelper, "month_start_day"));
		// The changed day sets RESULT_UPDATE_REQUIRED, and the sync title gains " (1)" for the one
		// setting waiting.
		assertEquals(SettingsActivity.RESULT_UPDATE_REQUIRED, shadowOf(settings).getResultCode());
		assertEquals(syncTitle + " (1)", syncNow.getTitle());

		click(settings, R.string.settings_sync_test_key);
		TestSupport.idle();
		// After syncing, nothing waits and the title is plain again.
		assertEquals(syncTitle, syncNow.getTitle());

		// Going back to the day the screen opened with is no change for the caller.
		click(settings, R.string.settings_month_start_key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 is day 1, the day the screen opened with, so the result drops back to RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void notificationsOffSilencesReminders() throws Exception {
		SettingsActivity settings = settingsForNewUser();
		DbHelper dbHelper = DbHelper.getDbHelper(context);
		// A group with a Polish name and a parent group is stored first so the cash flow can refer
		// to it.
		Group group = new Group();
		group.setGUID("fuel");
		LocalizedName name = new LocalizedName();
		name.setPl_PL("Paliwo");
		group.setName(name);
		group.setParentGroup(new Group());
		new GroupDao().insert(dbHelper, group);
		CashFlow cashFlow = new CashFlow();
		cashFlow.setGUID("bill");
		cashFlow.setGroup(group);
		cashFlow.setAmount(-25);
		// Dated three days ahead and set to remind by notification a day before, so the receiver
		// has a reminder to post.
		cashFlow.setInsertDate(new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L));
		cashFlow.setRemindType(new ArrayList<String>(Arrays.asList(CashFlow.RemindTypes.notification.name())));
		cashFlow.setRemindPeriod(CashFlow.RemindPeriod.day);
		new CashFlowDao(new TagDao()).insert(dbHelper, cashFlow);
		Intent reminder = new Intent(context, ReminderReceiver.class).putExtra("guid", "bill");
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The first click turns notifications off, and the receiver posts nothing; the second
		// turns them back on, and exactly one notification appears.
		click(settings, R.string.settings_notifications_key);
		new ReminderReceiver().onReceive(context, reminder);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		click(settings, R.string.settings_notifications_key);
		new ReminderReceiver().onReceive(context, reminder);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	/** Account summary, then the intents of rate, contact us, fan page and the three ways to tell a friend. */
	@Test
	public void aboutItemsOpenTheirIntents() {
		SettingsActivity settings = settingsForNewUser();
		// The account summary shows the stored user's login.
		assertEquals("settings@example.com", pref(settings, R.string.settings_accout_key).getSummary());
		String playLink = settings.getString(R.string.google_play_link);

		// Rate opens ACTION_VIEW on the google_play_link string.
		click(settings, R.string.settings_rate_key);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(playLink, intent.getDataString());

		click(settings, R.string.settings_contact_us_key);
		intent = shadowOf(settings).getNextStartedActivity();
		// Contact us is an ACTION_SENDTO mail whose subject names the stored login and whose text
		// includes the Android version line.
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("contact@budgetapp.example", intent.getData().getSchemeSpecificPart());
		assertEquals("Feedback from settings@example.com", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("Android: "));

		click(settings, R.string.settings_visit_fanpage_key);
		assertEquals("http://facebook.com/budgetappfanpage", shadowOf(settings).getNextStartedActivity().getDataString());

		// Tell-a-friend items are 0 for SMS, 1 for mail and 2 for the clipboard; each of the first
		// two carries the store link in its body.
		click(settings, R.string.settings_show_friend_key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		intent = shadowOf(settings).getNextStartedActivity();
		assertEquals("smsto", intent.getData().getScheme());
		assertEquals(playLink, intent.getStringExtra("sms_body"));

		click(settings, R.string.settings_show_friend_key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		intent = shadowOf(settings).getNextStartedActivity();
		assertEquals("mailto", intent.getData().getScheme());
		assertEquals(playLink, intent.getStringExtra(Intent.EXTRA_TEXT));

		click(settings, R.string.settings_show_friend_key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copying puts the store link on the clipboard, shows a toast and starts no activity.
		assertEquals(playLink, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(settings.getString(R.string.show_friend_clipboard_toast_message), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}
}
