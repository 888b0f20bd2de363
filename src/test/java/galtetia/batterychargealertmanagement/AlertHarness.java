/*
 * Base class for the alert tests. Before each test it starts YelloBatteryManageService with create
 * and startCommand, as MainActivity does, so the service's receivers get broadcasts sent through
 * the context. Helpers build battery intents, deliver a broadcast and then run the main looper,
 * find notices by channel, open screens from a notice's full-screen intent, and read the charge
 * history table. All of this lives in the Robolectric application, which is rebuilt for every
 * test.
 */
package galtetia.batterychargealertmanagement;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import galtetia.batterychargealertmanagement.common.ChargeHistoryDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Runs the monitoring service as MainActivity starts it and delivers broadcasts to it as the system would. */
abstract class AlertHarness {
    /**
     * Set fresh in startService before every test. prefs is the same "Y_PREF" file the app reads
     * and writes.
     */
    Context context;
    NotificationManager nm;
    SharedPreferences prefs;

    @Before
    public void startService() {
        context = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        // PrefWriteTask / LogWriteTask / ChargeTaskLauncher work runs at once instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 1000 ms length and no preparation delay, so players prepare
        // at once and isPlaying can be true.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Start flags 0 and start id 1, as a first plain start.
        Robolectric.buildService(YelloBatteryManageService.class).create().startCommand(0, 1);
    }

    static Intent battery(int level, int status, int plugged) {
        // EXTRA_PRESENT and a scale of 100 are always set, so the level reads directly as a
        // percent. Health is left out unless a test adds it.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    static Intent charging(int level) {
        return battery(level, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
    }

    static Intent discharging(int level) {
        return battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
    }

    void send(Intent intent) {
        context.sendBroadcast(intent);
        // sendBroadcast only queues the intent. Idling the main looper delivers it and runs what
        // the receivers post, so assertions after send see the effect. A Timer thread is not
        // driven by this.
        ShadowLooper.idleMainLooper();
    }

    void send(String action) {
        send(new Intent(action));
    }

    void idle(Duration duration) {
        // Advances the paused main looper's clock, which fires delayed messages such as the
        // trickle countdown.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The alert notice posted on the channel, or null. */
    Notification notice(String channel) {
        // Returns the first notice on the channel; the channel tells the alert kind apart, such as
        // "y-ch-low" or "y-ch-poweroff".
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (channel.equals(n.getChannelId())) return n;
        }
        return null;
    }

    /** Opens MainActivity the way the notice's full-screen intent does. */
    MainActivity openMain(Notification notice) {
        assertNotNull(notice);
        // getSavedIntent unwraps the PendingIntent to the intent the service built. setup runs
        // create, start and resume, so handleAction has already run.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(notice.fullScreenIntent).getSavedIntent()).setup().get();
    }

    /** Notice -> MainActivity -> the alert screen it hands the action to. */
    YelloBatteryActivity openAlert(Notification notice) {
        // MainActivity's startActivity is only recorded by the shadow, so the alert screen is
        // built here from that recorded intent.
        Intent handed = shadowOf(openMain(notice)).getNextStartedActivity();
        assertEquals(YelloBatteryActivity.class.getName(), handed.getComponent().getClassName());
        return Robolectric.buildActivity(YelloBatteryActivity.class, handed).setup().get();
    }

    static String message(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txtMessage)).getText().toString();
    }

    /** The charge history rows, oldest first, as "column|column|...". */
    List<String> historyRows(String columns) {
        SQLiteDatabase db = historyDb();
        List<String> rows = new ArrayList<>();
        // columns is pasted into the query text. Ordering by _id gives insertion order, so "_type,
        // _etc" yields rows like "OH|cause".
        Cursor c = db.rawQuery("SELECT " + columns + " FROM TB_CHARGE_HISTORY ORDER BY _id", null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) row.append('|').append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        // Each call opens and closes its own handle.
        db.close();
        return rows;
    }

    /** The database LogWriteTask writes. */
    SQLiteDatabase historyDb() {
        // The same file path the app's LogWriteTask writes. createTable runs on every call, so the
        // table exists before a query even when nothing was logged yet.
        SQLiteDatabase db = context.openOrCreateDatabase(context.getFilesDir().getPath() + "/batteryChargeLog.db", Context.MODE_PRIVATE, null);
        ChargeHistoryDb.createTable(db);
        return db;
    }
}
