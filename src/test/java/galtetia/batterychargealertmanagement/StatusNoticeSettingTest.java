/*
 * Checks the status notification screen and how it drives the battery service. Choosing an icon
 * style saves it to "Y_PREF" and restarts the service with a stop then a start; a service built
 * from that restart intent posts a notification whose small icon follows the level in a sticky
 * battery broadcast. The on/off switch depends on the system notification permission: it saves and
 * starts the service only once the permission is on, reaching the system settings through a
 * confirm dialog or a result callback.
 */
package galtetia.batterychargealertmanagement;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusNoticeSettingTest {

    /**
     * Compared by class name because shadows record service intents by their component.
     */
    private static final String SERVICE = YelloBatteryManageService.class.getName();

    @Test
    public void iconStyleIsSavedAndTheRestartedServiceDrawsItsNotice() {
        YellowSettingActivity settings = Robolectric.buildActivity(YellowSettingActivity.class).setup().get();
        settings.onBtnNotiSetClicked(null);
        // 222 is the request code on which settings receives this screen's result.
        ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(222, opened.requestCode);
        YellowNotiActivity n = Robolectric.buildActivity(YellowNotiActivity.class, opened.intent).setup().get();

        ((RadioGroup) n.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        // The second radio child (index 1) is stored as icon style 1.
        assertEquals(1, n.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE).getInt("sBatteryStatus", -1));
        // Order: one stop of the service, then one start of the same service.
        assertEquals(SERVICE, shadowOf(n).getNextStoppedService().getComponent().getClassName());
        Intent restarted = shadowOf(n).getNextStartedService();
        assertEquals(SERVICE, restarted.getComponent().getClassName());

        // The recorded restart intent drives a real service instance: create, then startCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(YelloBatteryManageService.class, restarted).create().startCommand(0, 1);
        // Level 57 of a scale of 100 while discharging, so the number style must use the drawable
        // entry named n_57.
        n.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Delivers the broadcast to the receiver the service registered.
        ShadowLooper.idleMainLooper();
        // Any posted notification may carry the icon, so all of them are scanned and the matches
        // ORed.
        boolean numberIcon = false;
        for (Notification notice : shadowOf((NotificationManager) n.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            numberIcon |= "n_57".equals(n.getResources().getResourceEntryName(notice.getSmallIcon().getResId()));
        }
        assertTrue(numberIcon);

        n.onBtnBackClicked(null);
        // Hands the notification screen's result code back to settings, whose row must then read
        // btn_setting_text2.
        shadowOf(settings).receiveResult(opened.intent, shadowOf(n).getResultCode(), null);
        assertEquals(settings.getString(R.string.btn_setting_text2),
                ((TextView) settings.findViewById(R.id.textOnOff)).getText().toString());
        // A new instance with no intent reselects the second radio from the stored style.
        YellowNotiActivity again = Robolectric.buildActivity(YellowNotiActivity.class).setup().get();
        assertTrue(((RadioButton) ((RadioGroup) again.findViewById(R.id.radioGroup)).getChildAt(1)).isChecked());
    }

    @Test
    public void onOffSwitchFollowsTheSystemNotificationPermission() {
        YellowNotiActivity n = Robolectric.buildActivity(YellowNotiActivity.class).setup().get();
        SharedPreferences p = n.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        NotificationManager nm = (NotificationManager) n.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications blocked by the system, a tap stores nothing and starts no service;
        // only a confirm dialog appears, leading to the app's notification settings.
        shadowOf(nm).setNotificationsEnabled(false);
        n.findViewById(R.id.checkBox7).performClick();
        assertFalse(p.getBoolean("enableNoti", false));
        assertNull(shadowOf(n).getNextStartedService());
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.buttonConfirm).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(n).getNextStartedActivity().getAction());

        // The settings button opens channel settings for y_ch_bar with code 1111; when that result
        // returns with notifications enabled, the switch is stored on and the service starts,
        // though the result code is 0.
        n.findViewById(R.id.setting_btn).performClick();
        ShadowActivity.IntentForResult channel = shadowOf(n).getNextStartedActivityForResult();
        assertEquals(1111, channel.requestCode);
        assertEquals("y_ch_bar", channel.intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        shadowOf(nm).setNotificationsEnabled(true);
        shadowOf(n).receiveResult(channel.intent, 0, null);
        assertTrue(p.getBoolean("enableNoti", false));
        assertEquals(SERVICE, shadowOf(n).getNextStartedService().getComponent().getClassName());

        n.findViewById(R.id.checkBox7).performClick(); // the box stayed ticked from the first tap: now off
        // Switching off stores false and stops the service.
        assertFalse(p.getBoolean("enableNoti", true));
        assertEquals(SERVICE, shadowOf(n).getNextStoppedService().getComponent().getClassName());
    }
}
