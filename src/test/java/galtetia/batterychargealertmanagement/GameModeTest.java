/*
 * Exercises game mode. Ticking its check box asks for overlay permission (request 2017). Once the
 * permission is granted, the app stops YelloBatteryManageService, sets nGameMode, and schedules a
 * daily repeating broadcast alarm whose intent carries a weekday array that AlarmReceiver reads.
 * On another day, that alarm starts AlwaysTopServiceTouch. The overlay it shows either ends game
 * mode (flag cleared, alarm cancelled, monitoring restarted) or hides only itself. Default time
 * zones are moved to change the calendar day without waiting, and are restored after every test.
 */
package galtetia.batterychargealertmanagement;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import galtetia.batterychargealertmanagement.common.AlarmReceiver;
import galtetia.batterychargealertmanagement.common.AlwaysTopServiceTouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameModeTest {

    /**
     * Captured when the test instance is made, so restoreZone can undo TimeZone.setDefault, which
     * is JVM-wide and would otherwise leak into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Sets the running-service list that ActivityManager reports; the first test marks the
     * monitoring service running before switching on and not running before the alarm fires.
     */
    private static void setBatteryServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), YelloBatteryManageService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    /** Turns game mode on from its check box and grants the overlay permission it asks for. */
    private static YellowSettingActivity switchOn() {
        YellowSettingActivity s = Robolectric.buildActivity(YellowSettingActivity.class).setup().get();
        // The click alone does not enable game mode; it only opens the overlay-permission screen
        // for a result.
        s.findViewById(R.id.gameModeCheckBox).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertEquals(2017, ask.requestCode);
        // canDrawOverlays is set before the result is delivered, so the result handler sees the
        // permission as granted.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(s).receiveResult(ask.intent, Activity.RESULT_OK, null);
        return s;
    }

    private static View overlay(AlwaysTopServiceTouch service) {
        // The overlay is the last view the service added through WindowManager; this throws if it
        // added none.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1);
    }

    @Test
    public void gameModeStopsMonitoringAndTheNextDaysOverlayEndsIt() throws Exception {
        // In Etc IDs the sign is inverted: GMT+12 is UTC−12, the zone with the earliest calendar
        // date.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        setBatteryServiceRunning(true);
        YellowSettingActivity s = switchOn();
        assertEquals(YelloBatteryManageService.class.getName(),
                shadowOf(s).getNextStoppedService().getComponent().getClassName());
        assertTrue(prefs().getBoolean("nGameMode", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertTrue(shadowOf(alarm.operation).isBroadcast());

        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14")); // 26 hours later on the calendar: another day
        setBatteryServiceRunning(false);
        // Fires the scheduled PendingIntent as the alarm would; idling the looper then delivers
        // the broadcast.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent overlayStart = shadowOf(s.getApplication()).getNextStartedService();
        assertEquals(AlwaysTopServiceTouch.class.getName(), overlayStart.getComponent().getClassName());

        AlwaysTopServiceTouch service = Robolectric.buildService(AlwaysTopServiceTouch.class, overlayStart).create().get();
        // linearLayout4 ends game mode: the flag is cleared, the overlay service stops itself,
        // every alarm is cancelled and monitoring is started again.
        overlay(service).findViewById(R.id.linearLayout4).performClick();
        assertFalse(prefs().getBoolean("nGameMode", true));
        assertEquals(AlwaysTopServiceTouch.class.getName(),
                shadowOf(service).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(YelloBatteryManageService.class.getName(),
                shadowOf(service).getNextStartedService().getComponent().getClassName());
        // A freshly built settings screen reads the stored flag, so its box comes up unchecked.
        assertFalse(((CheckBox) Robolectric.buildActivity(YellowSettingActivity.class).setup().get()
                .findViewById(R.id.gameModeCheckBox)).isChecked());
    }

    @Test
    public void alarmSkipsTodayAndReceiverStartsTheOverlayOnlyOnEnabledDays() {
        switchOn();
        // The array is indexed by Calendar.DAY_OF_WEEK (1 Sunday to 7 Saturday; index 0 is not
        // checked). Every day is enabled except today, so switching on never brings up the overlay
        // on the same day.
        boolean[] weekday = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent()
                .getBooleanArrayExtra("weekday");
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int day = 1; day <= 7; day++) assertEquals(day != today, weekday[day]);

        Context context = RuntimeEnvironment.getApplication();
        // With today disabled the receiver starts nothing; enabling today makes it start the
        // overlay service.
        new AlarmReceiver().onReceive(context, new Intent().putExtra("weekday", weekday));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        weekday[today] = true;
        new AlarmReceiver().onReceive(context, new Intent().putExtra("weekday", weekday));
        assertEquals(AlwaysTopServiceTouch.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedOverlayPermissionLeavesGameModeOff() {
        YellowSettingActivity s = Robolectric.buildActivity(YellowSettingActivity.class).setup().get();
        CheckBox box = s.findViewById(R.id.gameModeCheckBox);
        box.performClick();
        // The user declines: the box reverts, the flag stays false, toast cont_19 is shown and no
        // alarm is scheduled.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(box.isChecked());
        assertFalse(prefs().getBoolean("nGameMode", true));
        assertEquals(s.getString(R.string.cont_19), ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void overlayAsksForTheWindowTypeAndroid8AllowsForOverlays() {
        AlwaysTopServiceTouch service = Robolectric.buildService(AlwaysTopServiceTouch.class).create().get();
        // TYPE_APPLICATION_OVERLAY is the overlay window type that Android 8 and later accept from
        // apps.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) overlay(service).getLayoutParams()).type);
    }

    @Test
    public void overlayHideButtonStopsOnlyTheOverlay() {
        switchOn();
        AlwaysTopServiceTouch service = Robolectric.buildService(AlwaysTopServiceTouch.class).create().get();
        // linearLayout3 stops only the overlay: game mode stays on, its single alarm remains, and
        // no service is started.
        overlay(service).findViewById(R.id.linearLayout3).performClick();
        assertEquals(AlwaysTopServiceTouch.class.getName(),
                shadowOf(service).getNextStoppedService().getComponent().getClassName());
        assertTrue(prefs().getBoolean("nGameMode", false));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertNull(shadowOf(service).getNextStartedService());
    }
}
