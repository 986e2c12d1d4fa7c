package pl.calvenix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.TagDao;

/**
 This is BroadcastReceiver that is responsible for updating alarm managers for all cash flow items
 */

public class BootReceiver extends BroadcastReceiver{

	/**
	 * Runs on broadcast delivery and re-registers the alarms of every cash flow item, since
	 * scheduled alarms do not survive a device restart.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		System.out.println("In boot receiver");

        try {
            //get db
            DbHelper dbHelper = DbHelper.getDbHelper(context);
            //update AlarmManager
            CashFlowDao cashFlowDao = new CashFlowDao(new TagDao());
            cashFlowDao.updateAlarmManagerForAllItems(dbHelper);
        } catch (Exception e){
            e.printStackTrace();
            Log.e("CalveNix" + " BOOOOT", "BOOOT -> Could not update alarm managers");
        }
	}
}
