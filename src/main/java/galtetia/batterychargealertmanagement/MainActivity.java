/*
 * Starts the battery monitoring service and acts on the notice that opened this screen. onCreate
 * and onNewIntent both pass their intent to handleAction. handleAction first cancels the notice
 * named by NOTIFICATION_ID, then either forwards the alarm actions to YelloBatteryActivity with
 * every extra or writes a message into txtMessage. A "fastMode" notice also runs
 * ChargeTaskLauncher with "OFF" to write back the settings saved when fast mode began.
 */
package galtetia.batterychargealertmanagement;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import galtetia.batterychargealertmanagement.common.task.ChargeTaskLauncher;

/**
 * Launcher screen. Every alert notice of the services opens it with an "action" extra: the alarm
 * actions are handed on to YelloBatteryActivity, the others show the notice's text here.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // From API 26 a service started while the app may be in the background must be started as
        // a foreground service. Any failure is swallowed so the screen still opens.
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(new Intent(this, YelloBatteryManageService.class));
            } else {
                startService(new Intent(this, YelloBatteryManageService.class));
            }
        } catch (Exception e) {
            // 실패해도 무시한다.
        }
        handleAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest notice, so later reads see its
        // extras and not the launch intent's.
        setIntent(intent);
        handleAction(intent);
    }

    private void handleAction(Intent intent) {
        // -1 marks an intent that did not come from a notice, such as a launcher tap, and nothing
        // is cancelled.
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
        if (notificationId != -1) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }

        String action = intent.getStringExtra("action");
        TextView messageText = findViewById(R.id.txtMessage);
        if ("fulled".equals(action) || "TRICKLE_FULL".equals(action) || "tts".equals(action)) {
            Intent alertIntent = new Intent(this, YelloBatteryActivity.class);
            // putExtras copies every extra, so action, ratio and sType reach the alert screen
            // unchanged.
            alertIntent.putExtras(intent);
            startActivity(alertIntent);
        } else if ("dangerAlert".equals(action)) {
            String desc = "";
            // Any other health code leaves desc empty, and the message then ends in " | ".
            switch (intent.getIntExtra("batteryhs", 0)) {
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    desc = getString(R.string.content_txt_64);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    desc = getString(R.string.content_txt_65);
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    desc = getString(R.string.content_txt_66);
                    break;
            }
            messageText.setText(getString(R.string.content_txt_67) + " | " + desc);
        } else if ("poweroff".equals(action)) {
            messageText.setText(R.string.cont_29);
        } else if ("fastMode".equals(action)) {
            messageText.setText(R.string.content_txt_38);
            // 고속충전 종료: 백업한 설정값 복원
            new ChargeTaskLauncher(this, "OFF");
        }
    }

    public void onBtnSettingClicked(View view) {
        startActivity(new Intent(this, YellowSettingActivity.class));
    }

    public void onBtnVersionClicked(View view) {
        startActivity(new Intent(this, YellowVersionActivity.class));
    }
}
