/*
 * Pins each rule the service and the alert screen decide by: one target and full alarm per charge
 * session, low thresholds spent once and re-armed one per update, a custom level replacing the
 * thresholds, alert mode and vibration pattern, silent hours, sound fallback, pick-up to stop,
 * health logging and one notice per unplug. Preference keys set at the start of each test steer
 * the case. next() clears all notices before a broadcast, so a null result means nothing new was
 * posted.
 */
package galtetia.batterychargealertmanagement;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import galtetia.batterychargealertmanagement.common.task.AlertTimings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the alerts rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest extends AlertHarness {

    /** A fresh look at what the service posts next. */
    private Notification next(Intent broadcast, String channel) {
        // cancelAll first, so an earlier notice on the same channel cannot be mistaken for a new
        // one.
        nm.cancelAll();
        send(broadcast);
        return notice(channel);
    }

    @Test
    public void targetAndFullAlarmFireOncePerSession() {
        // nBatteryLevel is the target percent for the charge alarm.
        prefs.edit().putInt("nBatteryLevel", 80).commit();
        // 79 is below the target of 80, so nothing is posted.
        assertNull(next(charging(79), "y-ch-complete"));
        // At 80 the notice's intent carries ratio 80.
        assertEquals(80, shadowOf(next(charging(80), "y-ch-complete").fullScreenIntent).getSavedIntent().getIntExtra("ratio", 0));
        // A second 80 in the same session posts nothing, and neither does a full battery at 100,
        // because the session's one alarm is spent.
        assertNull(next(charging(80), "y-ch-complete"));
        assertNull(next(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC), "y-ch-complete"));

        // Unplugging sets nIsAlarm back to false, so the next full charge alarms again.
        send(Intent.ACTION_POWER_DISCONNECTED); // re-arms
        assertFalse(prefs.getBoolean("nIsAlarm", true));
        assertNotNull(next(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC), "y-ch-complete"));
    }

    @Test
    public void lowBatteryThresholdsAreSetOnceAndReArmedAsTheLevelClimbs() {
        prefs.edit().putBoolean("nTTSModeLowBattery", true).commit(); // 20 and 15 only
        // 25 is above every threshold.
        assertNull(next(discharging(25), "y-ch-low"));
        // Charging at 20 does not count; only a discharging battery alerts.
        assertNull(next(charging(20), "y-ch-low"));
        Intent handed = shadowOf(next(discharging(20), "y-ch-low").fullScreenIntent).getSavedIntent();
        assertEquals("tts", handed.getStringExtra("action"));
        assertEquals("LOW", handed.getStringExtra("sType"));
        // nTtsModeInt4 marks the 20 threshold as used, and the intent carries action "tts" with
        // sType "LOW".
        assertEquals(1, prefs.getInt("nTtsModeInt4", 0));
        // A repeated 20 stays quiet, while 15 has its own flag and still alerts.
        assertNull(next(discharging(20), "y-ch-low"));
        assertNotNull(next(discharging(15), "y-ch-low"));

        send(discharging(22)); // one flag per update, the highest threshold first
        assertEquals(0, prefs.getInt("nTtsModeInt4", -1));
        // At 22 only nTtsModeInt4 (the 20 flag) clears. nTtsModeInt3 (the 15 flag) waits for the
        // next update.
        assertEquals(1, prefs.getInt("nTtsModeInt3", 0));
        send(discharging(22));
        assertEquals(0, prefs.getInt("nTtsModeInt3", -1));
        // With both flags cleared, 20 alerts again.
        assertNotNull(next(discharging(20), "y-ch-low"));
    }

    @Test
    public void customLevelReplacesTheThresholds() {
        // lowsel 1 switches from the fixed thresholds to the custom level nClvl, here 12.
        prefs.edit().putBoolean("nTTSModeLowBattery", true).putInt("lowsel", 1).putInt("nClvl", 12).commit();
        // 20 would alert under the fixed thresholds but is quiet now.
        assertNull(next(discharging(20), "y-ch-low"));
        YelloBatteryActivity alert = openAlert(next(discharging(12), "y-ch-low"));
        // The spoken text at a custom level is content_txt_25, the same as the 20% alert.
        assertEquals(alert.getString(R.string.content_txt_25), ttsText(alert));
        // nTCust records the level that alerted, so a repeated 12 is quiet.
        assertEquals(12, prefs.getInt("nTCust", 0));
        assertNull(next(discharging(12), "y-ch-low"));

        send(discharging(13));
        // Climbing above the custom level to 13 clears nTCust and re-arms the alert.
        assertEquals(0, prefs.getInt("nTCust", -1));
        assertNotNull(next(discharging(12), "y-ch-low"));
    }

    @Test
    public void lowBatterySoundModePlaysInsteadOfSpeaking() {
        // lowbMode 1 makes low alerts play a sound and not speak.
        prefs.edit().putInt("lowbMode", 1).commit();
        YelloBatteryActivity alert = alertScreen("tts", 10, "VERY_LOW");
        assertTrue(alert.alarmPlayer.isPlaying());
        assertEquals(R.raw.frog_hongnanpa, shadowOf(alert.alarmPlayer).getSourceResId());
        // No TextToSpeech is created at all, yet the VERY_LOW text content_txt_26 is still shown.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(alert.getString(R.string.content_txt_26), ttsText(alert));
    }

    private static String ttsText(YelloBatteryActivity alert) {
        return ((TextView) alert.findViewById(R.id.ttsTextView)).getText().toString();
    }

    /**
     * Builds the alert screen directly from an intent, without the service or MainActivity.
     */
    private YelloBatteryActivity alertScreen(String action, int ratio, String sType) {
        Intent intent = new Intent(context, YelloBatteryActivity.class).putExtra("action", action).putExtra("ratio", ratio).putExtra("sType", sType);
        return Robolectric.buildActivity(YelloBatteryActivity.class, intent).setup().get();
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void alertModeChoosesSoundVibrationOrBoth() {
        // The index is nVibrateVal from 0 to 4. The null at index 3 means one timed vibration of
        // AlertTimings.timeoutMillis and no pattern.
        long[][] patterns = {AlertTimings.stepTimes, AlertTimings.stepHolds, AlertTimings.longPattern(), null, AlertTimings.shortPattern()};
        // nAlertMode 0 plays sound only, 1 vibrates only and 2 does both, as the two asserts below
        // check.
        for (int mode = 0; mode <= 2; mode++) {
            for (int val = 0; val < patterns.length; val++) {
                prefs.edit().putInt("nAlertMode", mode).putInt("nVibrateVal", val).commit();
                ActivityController<YelloBatteryActivity> screen = Robolectric.buildActivity(YelloBatteryActivity.class,
                        new Intent(context, YelloBatteryActivity.class).putExtra("action", "fulled").putExtra("ratio", 100)).setup();
                String at = "mode " + mode + " nVibrateVal " + val;
                assertEquals(at, mode != 1, screen.get().alarmPlayer != null && screen.get().alarmPlayer.isPlaying());
                assertEquals(at, mode != 0, vibrator().isVibrating());
                if (mode != 0 && patterns[val] != null) {
                    assertArrayEquals(at, patterns[val], vibrator().getPattern());
                    // A repeat index of 0 loops the whole pattern until it is stopped.
                    assertEquals(at, 0, vibrator().getRepeat());
                } else if (mode != 0) {
                    assertEquals(at, AlertTimings.timeoutMillis, vibrator().getMilliseconds());
                }
                // Each screen is destroyed before the next combination is built.
                screen.destroy();
            }
        }
    }

    /** nStartTime / nEndTime as "HH:mm", minutes away from now. */
    private YelloBatteryActivity fullAlertWithSilentHours(int startFromNow, int endFromNow) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        Calendar now = Calendar.getInstance();
        // Minutes since midnight; 23:30 gives 1410.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // floorMod wraps across midnight: at 00:30 (30), an offset of −60 gives floorMod(−30,
        // 1440) = 1410, which is 23:30.
        int start = Math.floorMod(minutes + startFromNow, 1440), end = Math.floorMod(minutes + endFromNow, 1440);
        // nAlertMode 2 asks for both sound and vibration, so the window must hold both back.
        prefs.edit().putBoolean("nSilentMode", true).putInt("nAlertMode", 2)
                .putString("nStartTime", String.format(Locale.ROOT, "%02d:%02d", start / 60, start % 60))
                .putString("nEndTime", String.format(Locale.ROOT, "%02d:%02d", end / 60, end % 60)).commit();
        return alertScreen("fulled", 100, null);
    }

    @Test
    public void silentHoursKeepTheAlarmQuietOnlyInsideTheWindow() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A window from an hour ago to an hour from now contains the present time.
        YelloBatteryActivity inside = fullAlertWithSilentHours(-60, 60);
        assertNull(inside.alarmPlayer);
        assertFalse(vibrator().isVibrating());
        assertEquals(View.VISIBLE, inside.findViewById(R.id.musicLayout).getVisibility());
        // Inside the window there is no player and no vibration, yet musicLayout is still shown
        // and the music volume stays at the 2 set before.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        int[][] outside = {{60, 120}, {60, -60}, {0, 0}}; // later today; a window over midnight that skips now; empty
        for (int[] window : outside) {
            YelloBatteryActivity alert = fullAlertWithSilentHours(window[0], window[1]);
            assertNotNull(Arrays.toString(window), alert.alarmPlayer);
            assertTrue(Arrays.toString(window), alert.alarmPlayer.isPlaying());
            assertTrue(Arrays.toString(window), vibrator().isVibrating());
            // Outside the window the screen sets the music stream to nVolume, which defaults to 5,
            // over the 2 set before.
            assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // nVolume default
            // Closing stops this alert's player before the next window is tried.
            alert.onCloseBtnClicked(null);
        }
    }

    /** Media rows 12 (a song) and 33 (a ringtone); any other id is gone. */
    public static class MediaStub extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title"});
            // Any other last path segment gets an empty cursor, which reads as a missing item.
            if (Arrays.asList("12", "33").contains(uri.getLastPathSegment())) cursor.addRow(new Object[] {1, "Chime"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void soundIsTheChosenSongWhileItExistsOrTheRingtone() {
        Robolectric.buildContentProvider(MediaStub.class).create("media");
        prefs.edit().putString("asp", "/external/audio/media/12").putString("asn", "My Song").commit();
        YelloBatteryActivity song = alertScreen("fulled", 100, null);
        assertEquals(Uri.parse("content://media/external/audio/media/12"), shadowOf(song.alarmPlayer).getSourceUri());
        assertEquals("My Song", song.musicText.getText().toString());

        // Id 13 has no row, so the screen falls back to the bundled sound and its name.
        prefs.edit().putString("asp", "/external/audio/media/13").commit();
        YelloBatteryActivity gone = alertScreen("fulled", 100, null);
        assertEquals(R.raw.frog_hongnanpa, shadowOf(gone.alarmPlayer).getSourceResId());
        assertEquals(gone.getString(R.string.content_txt_50), gone.musicText.getText().toString());

        // isRingTone switches to a ringtone player on ringToneUri. alarmPlayer stays null, and the
        // shown title comes from the stub's row.
        prefs.edit().putBoolean("isRingTone", true).putString("ringToneUri", "content://media/internal/audio/media/33").commit();
        YelloBatteryActivity ring = alertScreen("fulled", 100, null);
        assertNull(ring.alarmPlayer);
        assertEquals(Uri.parse("content://media/internal/audio/media/33"), shadowOf(ring.ringtonePlayer).getSourceUri());
        assertTrue(ring.ringtonePlayer.isPlaying());
        assertEquals("Chime", ring.musicText.getText().toString());
    }

    @Test
    public void pickingThePhoneUpStopsTheAlarm() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        prefs.edit().putBoolean("nPickupMode", true).putInt("nAlertMode", 2).commit();
        YelloBatteryActivity alert = alertScreen("fulled", 100, null);
        // One gyroscope listener is registered while the alarm sounds in pick-up mode.
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // 1 rad/s for 0.2 s: about 11 degrees
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[] {1f, 0f, 0f}).setTimestamp(1_000_000_000L).build());
        // The turn is measured over the 0.2 s between timestamps, so the first sample alone stops
        // nothing.
        assertNotNull(alert.alarmPlayer);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[] {1f, 0f, 0f}).setTimestamp(1_200_000_000L).build());
        // About 11 degrees is enough: the player is released, vibration stops and the listener is
        // removed.
        assertNull(alert.alarmPlayer);
        assertFalse(vibrator().isVibrating());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void healthCodesAreLoggedWhileCautionAlertsAreOn() {
        // Do Not Disturb: the rows are still written, but no notice is left to post from a Timer into later tests
        Settings.Global.putInt(context.getContentResolver(), "zen_mode", 1);
        // The charge session is opened first, as in the flow test.
        send(Intent.ACTION_POWER_CONNECTED);
        int[] health = {BatteryManager.BATTERY_HEALTH_OVERHEAT, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, BatteryManager.BATTERY_HEALTH_COLD,
                BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_HEALTH_DEAD};
        // One update per health code, all while charging at 50.
        for (int code : health) send(charging(50).putExtra(BatteryManager.EXTRA_HEALTH, code));
        // Only overheat, over-voltage and cold are logged, as OH, OV and CO with their cause text.
        // GOOD and DEAD add no row.
        assertEquals(Arrays.asList("OH|" + context.getString(R.string.content_txt_64), "OV|" + context.getString(R.string.content_txt_65),
                "CO|" + context.getString(R.string.content_txt_66)), historyRows("_type, _etc"));

        // A stored 2 is the "Off" choice that YelloCautionActivity writes.
        prefs.edit().putInt("nBatteryStatusCautionAlert", 2).commit();
        send(charging(50).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        // The count stays at three, so an overheat is not logged while caution alerts are off.
        assertEquals(3, historyRows("_type").size());
    }

    @Test
    public void unplugAlertShowsOncePerUnplug() {
        // powOff is off by default, so no notice is posted.
        assertNull(next(new Intent(Intent.ACTION_POWER_DISCONNECTED), "y-ch-poweroff"));
        prefs.edit().putBoolean("powOff", true).commit();
        assertNotNull(next(new Intent(Intent.ACTION_POWER_DISCONNECTED), "y-ch-poweroff"));
        // A second unplug with no plug-in in between stays quiet.
        assertNull(next(new Intent(Intent.ACTION_POWER_DISCONNECTED), "y-ch-poweroff"));
        // Plugging in re-arms the unplug notice.
        send(Intent.ACTION_POWER_CONNECTED);
        assertNotNull(next(new Intent(Intent.ACTION_POWER_DISCONNECTED), "y-ch-poweroff"));
    }
}
