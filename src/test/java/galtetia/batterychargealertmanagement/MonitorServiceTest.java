/*
 * Tests YelloBatteryManageService and its receivers against battery broadcasts. The foreground
 * status notice tracks level and temperature. The widget shows the level and records in ibw
 * whether one is placed. Connecting power posts a full-screen start notice and records the session
 * start. The boot, power and alarm receivers each start the service. Some of this work runs on
 * Timer threads and AsyncTasks, so awaitNotice and waitForPref poll in real time while draining
 * the main looper.
 */
package galtetia.batterychargealertmanagement;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import galtetia.batterychargealertmanagement.common.ConnectReceiver;
import galtetia.batterychargealertmanagement.common.ServiceAlarmReceiver;
import galtetia.batterychargealertmanagement.common.StartupReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
    }

    /**
     * plugged 0 means on battery and sets status discharging; any other plug type sets charging.
     * Temperature 312 is in tenths of a degree, which is 31.2 °C.
     */
    static Intent battery(int level, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS,
                        plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING);
    }

    private YelloBatteryManageService startService() {
        // startCommand(0, 1) passes flags 0 and start id 1 after onCreate.
        return Robolectric.buildService(YelloBatteryManageService.class).create().startCommand(0, 1).get();
    }

    private Notification statusNotice(YelloBatteryManageService service) {
        // Read from the startForeground call recorded on the service, not from
        // NotificationManager.
        return shadowOf(service).getLastForegroundNotification();
    }

    private String iconName(Notification n) {
        return app.getResources().getResourceEntryName(n.getSmallIcon().getResId());
    }

    /** Waits for a notice that the service posts from a Timer thread. */
    static Notification awaitNotice(Context context, String channel) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 100 rounds of 50 ms, about 5 s; each round first drains the main looper so work
        // posted from the Timer thread runs.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (channel.equals(n.getChannelId())) return n;
            }
            pause(50);
        }
        throw new AssertionError("no notice on " + channel);
    }

    /** Real time: the Timer threads and AsyncTasks of the app run on it. */
    static void pause(long millis) {
        try {
            // An interrupt becomes a test failure instead of being swallowed.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void statusNoticeFollowsEachBatteryChange() {
        YelloBatteryManageService service = startService();
        app.sendStickyBroadcast(battery(57, 0));
        ShadowLooper.idleMainLooper();

        Notification notice = statusNotice(service);
        // The default icon style uses nu_ followed by the level.
        assertEquals("nu_57", iconName(notice));
        TextView level = notice.contentView.apply(app, null).findViewById(R.id.batterylevel);
        assertEquals("57%", level.getText().toString());
        TextView temperature = notice.contentView.apply(app, null).findViewById(R.id.topAreatemTxt);
        // 312 is shown as a whole 31 ℃, and 87.8 ℉ = 31 × 1.8 + 32, so Fahrenheit is computed from
        // the truncated Celsius, not from 31.2.
        assertEquals("31℃  87.8℉", temperature.getText().toString());

        // Icon style 1 uses the number icons.
        prefs.edit().putInt("sBatteryStatus", 1).commit();
        // The new style is checked on the notice that the next battery change posts.
        app.sendStickyBroadcast(battery(58, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("n_58", iconName(statusNotice(service)));
    }

    @Test
    public void widgetShowsLevelAndTellsTheServiceWhilePlaced() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Registers a placed widget of this provider with the battery_widget layout and returns
        // its id.
        int id = shadowOf(manager).createWidget(BatteryYelloWidget.class, R.layout.battery_widget);
        // Provider callbacks are called directly instead of through widget broadcasts: onEnabled
        // sets ibw true, and onDisabled sets it false.
        new BatteryYelloWidget().onEnabled(app);
        assertTrue(prefs.getBoolean("ibw", false));

        // The sticky battery state is sent before onUpdate, and the widget shows its level of 42.
        app.sendStickyBroadcast(battery(42, 0));
        new BatteryYelloWidget().onUpdate(app, manager, new int[]{id});
        TextView ratio = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_ratioTxt);
        assertEquals("42%", ratio.getText().toString());

        new BatteryYelloWidget().onDisabled(app);
        assertFalse(prefs.getBoolean("ibw", true));
    }

    @Test
    public void chargerConnectedOpensStartScreenAndLogsSessionStart() {
        prefs.edit().putBoolean("cableOff", false).commit();
        startService();
        // The AC-plugged 64% state is made sticky before POWER_CONNECTED, so the session start
        // level read is 64.
        app.sendStickyBroadcast(battery(64, BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));

        // The start notice is posted from a Timer thread on channel y-ch-plugin, so it must be
        // polled for.
        Notification notice = awaitNotice(app, "y-ch-plugin");
        Intent start = shadowOf(notice.fullScreenIntent).getSavedIntent();
        assertEquals(YelloBatteryActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("start", start.getStringExtra("action"));
        // logStartRate is stored as a String and may be written later than the notice, hence the
        // wait.
        assertEquals("64", waitForPref("logStartRate"));
        assertNotNull(prefs.getString("logStartDt", null));

        YelloBatteryActivity screen = Robolectric.buildActivity(YelloBatteryActivity.class, start).setup().get();
        assertEquals("64%", ((TextView) screen.findViewById(R.id.ratioTxt)).getText().toString());
        // Opening the start screen vibrates for 100 ms.
        assertEquals(100L, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    private String waitForPref(String key) {
        // At most 100 rounds of 20 ms, about 2 s; returns null if the key never appears.
        for (int i = 0; i < 100 && prefs.getString(key, null) == null; i++) {
            ShadowLooper.idleMainLooper();
            pause(20);
        }
        return prefs.getString(key, null);
    }

    @Test
    public void receiversStartTheService() {
        // Receivers are invoked directly with the application context, and each must queue a start
        // of the monitoring service.
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(YelloBatteryManageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        new ConnectReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(YelloBatteryManageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // ConnectReceiver also schedules an alarm aimed at ServiceAlarmReceiver; that saved intent
        // is fed back to the receiver below.
        Intent check = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ServiceAlarmReceiver.class.getName(), check.getComponent().getClassName());

        new ServiceAlarmReceiver().onReceive(app, check);
        assertEquals(YelloBatteryManageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
