/*
 * On any broadcast it receives, this receiver starts YelloBatteryManageService, as a foreground
 * service on API 26 and above. It then arms a one-shot alarm that fires ServiceAlarmReceiver 30
 * minutes later, and that receiver restarts the service if it is no longer running.
 */
package galtetia.batterychargealertmanagement.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import galtetia.batterychargealertmanagement.YelloBatteryManageService;

public class ConnectReceiver extends BroadcastReceiver {
    /**
     * Request code 2010 and the intent identify this alarm. Scheduling again with an equal
     * PendingIntent replaces the earlier alarm instead of adding another.
     */
    private void scheduleServiceAlarm(Context context){
        //AlarmManager를 가지고 와서 ServiceAlarmReceiver가 호출되도록 알람을 걸어놓는다.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ServiceAlarmReceiver.class);
        PendingIntent pi = null;

        // On API 31 and above a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // added there.
        if(Build.VERSION.SDK_INT >= 31) pi = PendingIntent.getBroadcast(context, 2010, i, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        else pi = PendingIntent.getBroadcast(context, 2010, i, 0);

        // 30분 뒤에 부르도록 한다.
        long currentRunningTime = System.currentTimeMillis();

        if(alarmManager != null) {
            // 30*60*1000 is 1,800,000 ms. API 23+ uses setExactAndAllowWhileIdle so the alarm also
            // fires in Doze, API 21-22 uses setExact, and older versions use the inexact set.
            if(Build.VERSION.SDK_INT>=23) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, currentRunningTime + (30*60*1000), pi);
            else if(Build.VERSION.SDK_INT>=21) alarmManager.setExact(AlarmManager.RTC_WAKEUP, currentRunningTime + (30*60*1000), pi);
            else alarmManager.set(AlarmManager.RTC_WAKEUP, currentRunningTime + (30*60*1000), pi);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm is scheduled after the start call, so if starting throws, the catch swallows
        // the error and no alarm is set.
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // On Oreo (API 26) and above, start the monitoring service as a foreground service.
                context.startForegroundService(new Intent(context, YelloBatteryManageService.class));
            } else {
                context.startService(new Intent(context, YelloBatteryManageService.class));
            }

            // 서비스 실행 여부를 다시 확인할 알람 예약.
            scheduleServiceAlarm(context);
        } catch (Exception e) {
            // 실패해도 무시한다.
        }
    }
}
