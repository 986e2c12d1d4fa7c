package pl.calvenix.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import pl.calvenix.model.CashFlow;
import pl.calvenix.receiver.ReminderReceiver;

/**
 * One AlarmManager alarm per cash flow that broadcasts to ReminderReceiver. The GUIDs with an
 * alarm are kept in preferences so that stopAlarmManager can cancel them all.
 */
public class ReminderUtils {

	private static final String PREFS_NAME = "reminders";
	private static final String GUIDS_KEY = "guids";

	/**
	 * The request code is taken from the GUID, so each cash flow has its own PendingIntent.
	 */
	private static PendingIntent getPendingIntent(Context context, String guid, long dateTime) {
		Intent intent = new Intent(context, ReminderReceiver.class);
		intent.putExtra("guid", guid);
		intent.putExtra("date_time", dateTime);
		// PendingIntents match on request code and intent, not on extras, so stopAlarmManager
		// finds this one whatever date_time it passes. FLAG_UPDATE_CURRENT puts the new extras
		// into an existing one.
		return PendingIntent.getBroadcast(context, guid.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Replaces the item's alarm: the reminder fires at requestTime (none when 0) for the planned
	 * date requestRepeatTime, and again every requestInterval ms when that is positive.
	 */
	public static void resetAlarmManagerForItem(Context context, CashFlow item, long requestTime, long requestInterval,
			long requestRepeatTime) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getPendingIntent(context, item.getGUID(), requestRepeatTime);
		// Cancelled first, so a switch from repeating to one-off, or to no reminder, leaves no old
		// alarm behind.
		alarmManager.cancel(pendingIntent);

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Copied because the set that getStringSet returns must not be modified.
		Set<String> guids = new HashSet<String>(prefs.getStringSet(GUIDS_KEY, new HashSet<String>()));
		if (requestTime > 0) {
			if (requestInterval > 0) {
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, requestTime, requestInterval, pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, requestTime, pendingIntent);
			}
			guids.add(item.getGUID());
		} else {
			guids.remove(item.getGUID());
		}
		prefs.edit().putStringSet(GUIDS_KEY, guids).commit();
	}

	/**
	 * Cancels the alarms of all cash flows.
	 */
	public static void stopAlarmManager(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Only GUIDs stored by resetAlarmManagerForItem are cancelled.
		for (String guid : prefs.getStringSet(GUIDS_KEY, new HashSet<String>())) {
			alarmManager.cancel(getPendingIntent(context, guid, 0));
		}
		prefs.edit().remove(GUIDS_KEY).commit();
	}
}
