/*
 * Runs when a full-charge alarm fires. It clears the "fullStartDt" preference, writes "1" to
 * "nIsAlarm" through PrefWriteTask, and then alerts the user. On API 29 and above the alert is a
 * full-screen notification on the "y-ch-complete" channel that opens MainActivity. On older
 * versions it starts MainActivity directly with the same "ratio" and "TRICKLE_FULL" extras.
 */
package galtetia.batterychargealertmanagement.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import galtetia.batterychargealertmanagement.MainActivity;
import galtetia.batterychargealertmanagement.R;
import galtetia.batterychargealertmanagement.common.task.PrefWriteTask;

public class CounterDownReceiver extends BroadcastReceiver {
    /**
     * The Build check is "> 28", so API 29 and above take the notification path.
     */
    private void showFullChargeNotification(Context context, int ratio) {
        context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT > 28) {
            // The value ranges from 0 to 9999 and serves as both the notification id and the
            // PendingIntent request code, so alerts in different milliseconds usually get separate
            // PendingIntents. For example, 123456789 ms gives 6789.
            int currentId = (int) (System.currentTimeMillis() % 10000);
            Intent newIntent = new Intent(context, MainActivity.class);
            newIntent.putExtra("ratio", ratio);
            newIntent.putExtra("action", "TRICKLE_FULL");
            // Carries to MainActivity the same id the notification is posted under.
            newIntent.putExtra("NOTIFICATION_ID", currentId);
            // setFlags replaces any earlier flags, and addFlags then adds NEW_TASK on top.
            // NEW_TASK is needed because the start comes from a non-activity context.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent mainReturn = null;
            // Above API 30 the mutability flag is required, so FLAG_IMMUTABLE is combined with
            // FLAG_UPDATE_CURRENT.
            if(Build.VERSION.SDK_INT>30) mainReturn = PendingIntent.getActivity(context, currentId, newIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            else mainReturn = PendingIntent.getActivity(context, currentId, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationChannel thisNotiChannel = new NotificationChannel(
                    "y-ch-complete",
                    context.getResources().getString(R.string.cont_44),
                    NotificationManager.IMPORTANCE_HIGH
            );

            // Maximum priority together with a full-screen intent lets the system launch
            // MainActivity directly instead of only showing a heads-up.
            Notification completeNotification = new NotificationCompat.Builder(context, "y-ch-complete")
                    .setContentText(context.getResources().getString(R.string.info_contents_txt_5))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setSmallIcon(R.drawable.push_icon)
                    .setFullScreenIntent(mainReturn, true)
                    .build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not reset its importance, so calling
            // this on every alert is harmless.
            notificationManager.createNotificationChannel(thisNotiChannel);

            notificationManager.notify(currentId, completeNotification);
        } else {
            Intent vAlarmIntent = new Intent(context, MainActivity.class);
            vAlarmIntent.putExtra("ratio", ratio);
            vAlarmIntent.putExtra("action", "TRICKLE_FULL");
            vAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            vAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(vAlarmIntent);
        }
    }

    private void setAlarmFlag(Context context, SharedPreferences localpref) {
        // nIsAlarm 값을 1로 기록한다.
        PrefWriteTask asyncTask = new PrefWriteTask(context, "nIsAlarm");
        // Writes the value "1" under the key "nIsAlarm".
        asyncTask.execute("1");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences localpref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);

        try {
            PrefWriteTask fullStartDtTask = new PrefWriteTask(context, "fullStartDt");
            // Passes an empty string to the "fullStartDt" writer.
            fullStartDtTask.execute("");

            setAlarmFlag(context, localpref);
            // When the intent has no "ratio" extra, the value 100 is used.
            this.showFullChargeNotification(context, intent.getIntExtra("ratio", 100));
        } catch(Exception e) {
            // The catch repeats the flag write and the alert, so a failed "fullStartDt" write does
            // not stop the notification. An exception thrown here propagates.
            setAlarmFlag(context, localpref);
            this.showFullChargeNotification(context, intent.getIntExtra("ratio", 100));
        }
    }
}
