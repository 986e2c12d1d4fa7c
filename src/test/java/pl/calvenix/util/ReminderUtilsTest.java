package pl.calvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.api.entity.User;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.Group;
import pl.calvenix.model.LocalizedName;

@RunWith(RobolectricTestRunner.class)
public class ReminderUtilsTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Context context = RuntimeEnvironment.getApplication();

	private static CashFlow reminded(String guid, Group group, Date date) {
		CashFlow cashFlow = new CashFlow();
		cashFlow.setGUID(guid);
		cashFlow.setGroup(group);
		cashFlow.setAmount(-25);
		cashFlow.setInsertDate(date);
		cashFlow.setRemindType(new ArrayList<String>(Arrays.asList(CashFlow.RemindTypes.notification.name())));
		cashFlow.setRemindPeriod(CashFlow.RemindPeriod.day);
		return cashFlow;
	}

	@Test
	public void savedCashFlowGetsAnAlarmThatShowsAReminderUntilLogout() throws Exception {
		User user = new User();
		user.setLogin("reminders");
		UserPrefsDao.saveUser(context, user);
		DbHelper db = DbHelper.getDbHelper(context);
		Group group = new Group();
		group.setGUID("fuel");
		LocalizedName name = new LocalizedName();
		name.setPl_PL("Paliwo");
		group.setName(name);
		group.setParentGroup(new Group());
		new GroupDao().insert(db, group);

		CashFlowDao dao = new CashFlowDao(new TagDao());
		Date due = new Date(System.currentTimeMillis() + 3 * DAY);
		dao.insert(db, reminded("cf1", group, due));
		dao.insert(db, reminded("cf2", group, new Date(due.getTime() + DAY)));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm first = Collections.min(scheduled);
		assertEquals(due.getTime() - DAY, first.triggerAtTime);

		first.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, shown.size());
		String text = shadowOf(shown.get(0)).getContentText().toString();
		assertTrue(text, text.startsWith("Paliwo, 25") && text.endsWith(DateUtils.formatDate(due)));

		ReminderUtils.stopAlarmManager(context);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
