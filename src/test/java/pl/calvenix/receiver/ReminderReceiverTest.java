/*
 * Reminder tests running through the stub server. Alarms armed again at boot must gather two due
 * payments into one inbox notification that opens the payments view. A monthly payment must repeat
 * its alarm about every month, and a reminder arriving with no stored user must show nothing.
 */
package pl.calvenix.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.calvenix.TestSupport;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.ReminderUtils;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Context context = RuntimeEnvironment.getApplication();

	/** The pending reminders are kept for the whole process; logout clears them, so does each test here. */
	@Before
	@After
	public void clearPendingReminders() {
		// The set of pending GUIDs is static, so it is cleared both before and after each test to
		// keep runs independent.
		ReminderReceiver.clearCashFlowGuidsToBeNotified();
	}

	/** Two payments reminded a day ahead: alarms re-armed at boot fire one notification listing both. */
	@Test
	public void alarmsReArmedAtBootShowOneNotificationForSeveralPayments() throws Exception {
		DbHelper db = TestSupport.newSyncedUser();
		CashFlowDao dao = new CashFlowDao(new TagDao());
		List<String> lines = new ArrayList<String>();
		// Due in 3 and 4 days, so a reminder one day ahead still lies in the future and an alarm
		// is set.
		for (int days = 3; days <= 4; days++) {
			Date due = new Date(System.currentTimeMillis() + days * DAY);
			// The payment is read back from the database so that updateByGuid gets the stored
			// fields plus the reminder settings.
			CashFlow payment = dao.getByGUID(db, TestSupport.saveCashFlow(db, true, -25, due).getGUID());
			payment.setRemindType(new ArrayList<String>(Arrays.asList(CashFlow.RemindTypes.notification.name())));
			payment.setRemindPeriod(CashFlow.RemindPeriod.day);
			dao.updateByGuid(db, payment);
			// Each line holds the first expense subcategory's name, the amount without its sign in
			// the registered currency, and the due date.
			lines.add("Lunch/dinner, 25.00 PLN, " + DateUtils.formatDate(due));
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Clearing every alarm means that any alarm counted after the boot broadcast was armed at
		// boot.
		ReminderUtils.stopAlarmManager(context); // what a restart does to alarms
		assertEquals(0, alarms.getScheduledAlarms().size());

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idle();
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms());
		assertEquals(2, scheduled.size());
		// ScheduledAlarm compares by trigger time, so the payment due earlier fires first,
		// matching the order of the expected lines.
		Collections.sort(scheduled);
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			// Sending both alarms before idling lets the receiver gather the two GUIDs into one
			// notification.
			alarm.operation.send();
		}
		TestSupport.idle();

		List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		assertEquals("Payment reminders", shadowOf(notification).getContentTitle().toString());
		assertEquals("2 payments are due", shadowOf(notification).getContentText().toString());
		CharSequence[] inbox = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		// The inbox style lines must match the expected lines exactly and in order.
		assertEquals(lines.toString(), Arrays.toString(inbox));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("show_payments", false));
	}

	@Test
	public void aMonthlyPaymentIsRemindedAgainAfterAMonth() throws Exception {
		DbHelper db = TestSupport.newSyncedUser();
		CashFlowDao dao = new CashFlowDao(new TagDao());
		CashFlow payment = dao.getByGUID(db, TestSupport.saveCashFlow(db, true, -25, new Date(System.currentTimeMillis() + 3 * DAY)).getGUID());
		payment.setRemindType(new ArrayList<String>(Arrays.asList(CashFlow.RemindTypes.notification.name())));
		payment.setRemindPeriod(CashFlow.RemindPeriod.day);
		payment.setRepeatPeriod(CashFlow.RepeatPeriod.month);
		dao.updateByGuid(db, payment);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Saving a monthly payment with a reminder arms a repeating alarm whose interval is an
		// average month: 365.25 / 12 = 30.4375 days, which is 2,629,800,000 ms.
		assertEquals((long) (365.25 / 12 * DAY), alarms.getNextScheduledAlarm().interval);
	}

	/** No user is stored, e.g. after logout: a reminder shows nothing. */
	@Test
	public void aReminderWithoutAUserShowsNothing() {
		// The intent carries only a GUID, and no user is stored in the fresh environment.
		new ReminderReceiver().onReceive(context, new Intent(context, ReminderReceiver.class).putExtra("guid", "gone"));
		assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}
}
