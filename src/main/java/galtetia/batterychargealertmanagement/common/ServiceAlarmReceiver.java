/*
 * Receives the alarm that ConnectReceiver arms 30 minutes after a connection broadcast. It checks
 * whether YelloBatteryManageService is listed among running services and starts it if not, as a
 * foreground service on API 26 and above. It arms no new alarm, so each scheduled check runs once.
 */
package galtetia.batterychargealertmanagement.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import galtetia.batterychargealertmanagement.YelloBatteryManageService;

public class ServiceAlarmReceiver extends BroadcastReceiver {
    /**
     * Matches the service by its fully qualified class name string, so renaming or moving the
     * class breaks the check. Any exception while querying counts as not running.
     */
    public boolean isServiceRunning(Context context) {
        boolean isRunning = false;

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // On API 26 and above, getRunningServices returns only this app's own services, which
            // is all this check needs.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("galtetia.batterychargealertmanagement.YelloBatteryManageService".equals(service.service.getClassName())) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            // 조회 실패 시 실행 중이 아닌 것으로 본다.
        }

        return isRunning;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean isRunning = isServiceRunning(context);
            Log.d("batteryalert", "############## YelloBatteryManageService Is Running ?  : " + isRunning);

            // A running service is left alone, so the check never starts it twice.
            if(!isRunning) {
                if (Build.VERSION.SDK_INT >= 26) {
                    // On Oreo (API 26) and above, start the monitoring service as a foreground service.
                    context.startForegroundService(new Intent(context, YelloBatteryManageService.class));
                } else {
                    context.startService(new Intent(context, YelloBatteryManageService.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
