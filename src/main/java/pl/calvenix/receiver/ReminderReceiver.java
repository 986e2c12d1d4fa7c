/*
 * Turns a reminder broadcast for one transaction into a single app notification that collects
 * every reminded transaction. onReceive checks the user's reminder preference, loads the
 * transaction named by the guid extra with its localized group name and the currency, and builds
 * one display line from them. That line is added to, or replaced in, a static list shared by all
 * instances in the process, and the notification is rebuilt from the whole list each time.
 * clearCashFlowGuidsToBeNotified empties that list.
 */
package pl.calvenix.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.Utils;

/**
 This is BroadcastReceiver that is responsible for showing notification when transaction
 reminder is set for particular transaction.
 */

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Fixed id, so every reminder replaces the same notification instead of adding another one.
     */
    private static final int ID_NOTIFICATION = 5211356;

    /**
     * Pairs of transaction guid and display line, in arrival order; static, so entries from
     * earlier broadcasts in the same process stay until clearCashFlowGuidsToBeNotified is called.
     */
    private static final ArrayList<Pair<String, String>> cashFlowGuidsToBeNotified = new ArrayList<Pair<String, String>>();

    /**
     * Both fields are set again on each onReceive before they are read.
     */
    private DbHelper dbHelper;
    private String currency;

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isRemindingEnabled = UserPrefsDao.isCurrentUserReminderEnabled(context);
        System.out.println("In reminder receiver: " + isRemindingEnabled);

        if (isRemindingEnabled) {
            String guid = intent.getStringExtra("guid");
            // A missing or empty guid extra ends the call without touching the list.
            if (!TextUtils.isEmpty(guid)) {
                CashFlow cf = null;
                String cashFlowDateString = "";
                String categoryName = "";

                try {
                    dbHelper = DbHelper.getDbHelper(context);
                    currency = CurrencyUtils.getCurrency(context, dbHelper);
                    CashFlowDao dao = new CashFlowDao(new TagDao());
                    cf = dao.getByGUID(dbHelper, guid);
                    // Falls back to the current time when the broadcast carries no date_time
                    // extra.
                    cashFlowDateString = DateUtils.formatDate(new Date(intent.getLongExtra("date_time", System.currentTimeMillis())));
                    categoryName = LangUtils.getLocalizedName(dbHelper, new GroupDao().getByGUID(dbHelper, cf.getGroup().getGUID()).getName());
                } catch (Exception e) {
                    // If getByGUID yields null, the cf.getGroup() call throws and lands here too;
                    // cf is reset so nothing is shown for a transaction that failed to load.
                    e.printStackTrace();
                    cf = null;
                }

                if (cf != null) {

                    // Index of an existing entry with the same guid, or -1; a repeated reminder
                    // updates its line in place, so the count and order stay the same.
                    int allreadyOnListIndex = -1;
                    //check, if this transaction guid is aleady added to the list to be notified.
                    for (int i = 0; i < cashFlowGuidsToBeNotified.size(); i++) {
                        Pair<String, String> pair = cashFlowGuidsToBeNotified.get(i);
                        if (guid.equals(pair.first)) {
                            allreadyOnListIndex = i;
                            break;
                        }
                    }

                    //prepare string to be shown for notification list item
                    String cashFlowText = categoryName + ", " + Utils.formatDouble(Math.abs(cf.getAmount())) + " " + currency + ", " + cashFlowDateString;

                    // For reminders A, B, then A again, the list ends as [A with its newest text,
                    // B], size 2.
                    if (allreadyOnListIndex < 0)     //if not yet on the list
                        cashFlowGuidsToBeNotified.add(new Pair(guid, cashFlowText));
                    else                            //if this item is allready on the list to be notified, replace its text
                        cashFlowGuidsToBeNotified.set(allreadyOnListIndex, new Pair(guid, cashFlowText));

                    //main notification text: the item text for a single transaction, a summary if there are more
                    String notificationText;
                    if (cashFlowGuidsToBeNotified.size() == 1) {
                        notificationText = cashFlowText;
                    } else {
                        // The size is passed twice: once to pick the plural form, once as the
                        // format argument.
                        notificationText = context.getResources().getQuantityString(R.plurals.notification_text_many, cashFlowGuidsToBeNotified.size(), cashFlowGuidsToBeNotified.size());
                    }

                    //notification builder to be build
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.launcher_icon)
                            .setContentTitle(context.getResources().getQuantityString(R.plurals.notification_title, cashFlowGuidsToBeNotified.size(), cashFlowGuidsToBeNotified.size()))
                            .setContentText(notificationText)
                            .setNumber(cashFlowGuidsToBeNotified.size())
                            .setAutoCancel(true);

                    //add big style for lists.
                    if (cashFlowGuidsToBeNotified.size() > 1) {
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                        // One inbox line per entry; this style is only applied when there are at
                        // least two.
                        for (Pair pair : cashFlowGuidsToBeNotified) {
                            inboxStyle.addLine((String)pair.second);
                            inboxStyle.setSummaryText(notificationText);

                        }
                        mBuilder.setStyle(inboxStyle);
                    }

                    //intent for main activity
                    Intent newIntent = new Intent(context, MainActivity.class);
                    newIntent.putExtra("show_payments", true);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Tapping opens MainActivity with show_payments set; the immutable flag stops
                    // others from filling in this intent.
                    PendingIntent pi = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE);

                    //add intent to builder
                    mBuilder.setContentIntent(pi);
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    //cancel notification if it already exists and show it again
                    mNotificationManager.cancel(ID_NOTIFICATION);
                    // Cancelling first, then notifying with the same id, shows the notification
                    // rebuilt from the full list.
                    mNotificationManager.notify(ID_NOTIFICATION, mBuilder.build());

                }
            }
        }
    }

    /**
     * Empties the shared list, so the next reminder starts a fresh notification with a single
     * line.
     */
    public static void clearCashFlowGuidsToBeNotified() {
        cashFlowGuidsToBeNotified.clear();
    }
}
