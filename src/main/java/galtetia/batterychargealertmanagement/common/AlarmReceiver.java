/*
 * Broadcast receiver that starts AlwaysTopServiceTouch, but only on weekdays enabled in the
 * intent's "weekday" boolean array.
 */
package galtetia.batterychargealertmanagement.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The array is indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7
        // (Saturday), so it needs at least 8 entries and index 0 is never read. Monday, for
        // example, reads index 2.
        boolean[] day_of_week_enable = intent.getBooleanArrayExtra("weekday");
        Calendar cal = Calendar.getInstance();
        int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        if (!day_of_week_enable[currentDayOfWeek]) {
            return;
        }
        try {
            Intent intentSE = new Intent(context, AlwaysTopServiceTouch.class);
            context.startService(intentSE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
