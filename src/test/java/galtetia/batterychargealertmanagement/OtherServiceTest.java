/*
 * Robolectric tests start BatteryManageService, feed it battery broadcasts, and check the notices
 * it posts and the intents those notices open. battery builds a sticky ACTION_BATTERY_CHANGED
 * intent, deliver broadcasts it and runs the main looper so the service's receiver handles it.
 * noticeIntent then polls the notification shadow for a channel's notice and unwraps its
 * full-screen intent. Some notices and preference writes happen off the main thread, so waitFor
 * retries with sleeps and looper idles before asserting. Preferences in Y_PREF are set before the
 * service starts.
 */
package galtetia.batterychargealertmanagement;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BatteryManageService (the other version's service): its status notice, its alerts on battery
 * broadcasts, and the charger notice that opens BatteryStatusActivity's "start" screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The service reads its alert flags from this file and writes nTtsModeInt4 back into it.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);

    private static Intent battery(int level, int status, int plugged, int health) {
        // Scale 100 makes the level a percentage; temperature 312 is in tenths of a degree
        // Celsius, and the status notice shows it as 31℃ and 87.8℉ (31 × 1.8 + 32).
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4012);
    }

    private BatteryManageService startService() {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as a real start
        // would.
        return Robolectric.buildService(BatteryManageService.class).create().startCommand(0, 1).get();
    }

    private void deliver(Intent intent) {
        // Sticky, so a receiver registered later still gets the latest battery state, and idling
        // the looper runs the receivers now.
        context.sendStickyBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to about 10 s and then asserts, so a condition that never holds fails the
        // test rather than hanging it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The intent the notice on this channel opens; some notices are posted from Timer threads. */
    private Intent noticeIntent(String channel) throws InterruptedException {
        final Notification[] found = new Notification[1];
        waitFor(() -> {
            // Keeps the last notice found on that channel and scans again on each poll until one
            // exists.
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (channel.equals(n.getChannelId())) found[0] = n;
            }
            return found[0] != null;
        });
        // The notice's full-screen PendingIntent is unwrapped to the activity intent it would
        // launch.
        return shadowOf(found[0].fullScreenIntent).getSavedIntent();
    }

    @Test
    public void statusNoticeAndFullAndHealthAlertsReachMainActivity() throws Exception {
        BatteryManageService service = startService();
        deliver(battery(100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC,
                BatteryManager.BATTERY_HEALTH_GOOD));

        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("y_ch_bar", status.getChannelId());
        // At level 100 the status notice uses the b_100 icon.
        assertEquals(R.drawable.b_100, status.getSmallIcon().getResId());
        // The notice's RemoteViews are inflated so its text views can be read.
        View notice = status.contentView.apply(context, null);
        assertEquals("100%", ((TextView) notice.findViewById(R.id.batterylevel)).getText().toString());
        assertEquals("31℃  87.8℉", ((TextView) notice.findViewById(R.id.topAreatemTxt)).getText().toString());

        Intent fulled = noticeIntent("y-ch-complete");
        assertEquals(MainActivity.class.getName(), fulled.getComponent().getClassName());
        assertEquals(100, fulled.getIntExtra("ratio", 0));
        // MainActivity only forwards here: given the fulled intent, it starts YelloBatteryActivity
        // with action "fulled".
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fulled).setup().get();
        Intent alert = shadowOf(main).getNextStartedActivity();
        assertEquals(YelloBatteryActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("fulled", alert.getStringExtra("action"));

        // On its own broadcast: two notices built in one millisecond would share a PendingIntent.
        deliver(battery(99, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC,
                BatteryManager.BATTERY_HEALTH_OVERHEAT));
        Intent danger = noticeIntent("y-ch-danger-alert");
        assertEquals(MainActivity.class.getName(), danger.getComponent().getClassName());
        assertEquals("dangerAlert", danger.getStringExtra("action"));
        assertEquals(BatteryManager.BATTERY_HEALTH_OVERHEAT, danger.getIntExtra("batteryhs", 0));
    }

    @Test
    public void lowBatteryAlertFiresOnceAtItsLevelAndReArmsAbove() throws Exception {
        // The low-battery alert is enabled before the service starts.
        prefs.edit().putBoolean("nTTSModeLowBattery", true).commit();
        startService();
        deliver(battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD));

        Intent tts = noticeIntent("y-ch-low");
        assertEquals(MainActivity.class.getName(), tts.getComponent().getClassName());
        assertEquals("tts", tts.getStringExtra("action"));
        assertEquals("LOW", tts.getStringExtra("sType"));
        assertEquals(20, tts.getIntExtra("ratio", 0));
        // nTtsModeInt4 set to 1 marks the alert as given; the write may land off the main thread,
        // hence the wait.
        waitFor(() -> prefs.getInt("nTtsModeInt4", 0) == 1);

        // All notices are cleared, so any low-battery notice found after the repeated level 20
        // would be a new one.
        nm.cancelAll();
        deliver(battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD));
        // Only status notices may remain: at the same level with the flag still 1, no second
        // low-battery notice is posted.
        for (Notification n : shadowOf(nm).getAllNotifications()) assertEquals("y_ch_bar", n.getChannelId());

        deliver(battery(21, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD));
        // One point above the alert level, the flag goes back to 0, so the alert can fire again.
        waitFor(() -> prefs.getInt("nTtsModeInt4", 1) == 0);
    }

    @Test
    public void chargerNoticeOpensTheStartScreenWithBarsBuzzAndSound() throws Exception {
        // cableOff is stored as false before the service starts.
        prefs.edit().putBoolean("cableOff", false).commit();
        Uri sound = Uri.parse("content://media/internal/audio/media/5");
        // The default notification sound is set to a uri the shadow player knows (1000 ms), so the
        // charger sound can be prepared and played.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, sound);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, to count how many sounds the charger notice starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        startService();
        // The battery level is delivered before the charger broadcast, so the start screen opened
        // afterwards shows 65%.
        deliver(battery(65, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC,
                BatteryManager.BATTERY_HEALTH_GOOD));
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();

        Intent start = noticeIntent("y-ch-plugin");
        assertEquals(BatteryStatusActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("start", start.getStringExtra("action"));
        BatteryStatusActivity screen = Robolectric.buildActivity(BatteryStatusActivity.class, start).setup().get();
        // At 65% the fifth bar has no background and the fourth is animated.
        assertEquals("65%", screen.ratioText.getText().toString());
        assertNull(screen.bar5.getBackground());
        assertTrue(screen.bar4.getAnimation() != null);
        assertEquals(100, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Advances the main looper half a second so the delayed sound can start.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }
}
