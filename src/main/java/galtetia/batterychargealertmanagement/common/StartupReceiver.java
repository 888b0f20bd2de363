/*
 * Starts YelloBatteryManageService on every broadcast it receives, as a foreground service on API
 * 26 and above, without checking the intent's action. Unlike ConnectReceiver it schedules no
 * follow-up alarm, and any error from starting the service is swallowed.
 */
package galtetia.batterychargealertmanagement.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import galtetia.batterychargealertmanagement.YelloBatteryManageService;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // On Oreo (API 26) and above, start the monitoring service as a foreground service.
                context.startForegroundService(new Intent(context, YelloBatteryManageService.class));
            } else {
                context.startService(new Intent(context, YelloBatteryManageService.class));
            }
        } catch (Exception e) {
            // 실패해도 무시한다.
        }
    }
}
