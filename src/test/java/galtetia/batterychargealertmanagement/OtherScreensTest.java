/*
 * Robolectric tests drive the settings, charge-alert, music and version screens through their own
 * button handlers and the intents those handlers start, then check what the screens show, store
 * and start. Each step calls a handler and pops the intent it started with getNextStartedActivity.
 * Where a sub-screen is involved, the test builds that screen from the same intent and feeds its
 * outcome back through receiveResult, so intents must be popped in the order they were started.
 * Preferences in Y_PREF are written before an activity is built, because the screens read them
 * during setup. Media, sensors, vibrator, audio and alarms are Robolectric shadows whose state the
 * assertions read back.
 */
package galtetia.batterychargealertmanagement;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import galtetia.batterychargealertmanagement.common.AlarmReceiver;
import galtetia.batterychargealertmanagement.common.task.AlertTimings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other version's screens as their own code reaches them: SettingActivity with its rows and
 * sub-screens, BatteryStatusActivity's "fulled" screen, MusicActivity, VersionActivity with
 * WebviewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Robolectric gives each test a fresh application, so every test starts from empty preferences
     * and shadow state.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file the screens read and write; the tests seed it before building a screen and read it
     * back after a handler runs.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);

    /** Two MediaStore audio rows, for any query on authority "media". */
    public static class MediaRows extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are the ones the music list reads; both rows share ALBUM_ID 3.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID});
            // The title is 32 characters, long enough that the playing-song label has to shorten
            // it.
            cursor.addRow(new Object[]{7, "The Artist", "A Song Title Longer Than Sixteen", "Album", "/music/a.mp3", 3});
            cursor.addRow(new Object[]{8, "Other", "Second", "Album", "/music/b.mp3", 3});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the oldest activity start not yet read, so repeated calls walk the starts in order.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingRowsOpenTheirScreensAndStartTheService() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.onBtnNotificationSetClicked(null);
        settings.onBtnNotiSetClicked(null);
        // The two clicks above started YellowNotiActivity and then VibrateActivity, and
        // getNextStartedActivity returns them in that same order.
        for (Class<?> screen : new Class<?>[]{YellowNotiActivity.class, VibrateActivity.class}) {
            Intent opened = shadowOf(settings).getNextStartedActivity();
            assertEquals(screen.getName(), opened.getComponent().getClassName());
            // Building each sub-screen from the intent settings actually started checks that it
            // accepts that intent and does not finish during setup.
            assertFalse(Robolectric.buildActivity(screen.asSubclass(Activity.class), opened).setup().get().isFinishing());
        }

        settings.onBtnLangSetClicked(null);
        Intent language = shadowOf(settings).getNextStartedActivity();
        ListView languages = Robolectric.buildActivity(YellowLanguageActivity.class, language).setup().get().findViewById(R.id.languageList);
        // Picks list position 3; the label assertion below shows which language that row stands
        // for.
        languages.performItemClick(null, 3, 3);
        // Delivers RESULT_OK to settings as if the language screen had returned, which makes
        // settings refresh its language label.
        shadowOf(settings).receiveResult(language, Activity.RESULT_OK, null);
        assertEquals("日本語", text(settings, R.id.txtView2));

        settings.onBtnVoiceSetClicked(null);
        Intent voice = shadowOf(settings).getNextStartedActivity();
        TTSActivity tts = Robolectric.buildActivity(TTSActivity.class, voice).setup().get();
        // Ticking the low-battery box and pressing back is what writes nTTSModeLowBattery, before
        // settings gets the result.
        tts.lowBatteryCheckBox.performClick();
        tts.onBtnBackClicked(null);
        shadowOf(settings).receiveResult(voice, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("nTTSModeLowBattery", false));
        assertEquals(settings.getString(R.string.content_txt_73), text(settings, R.id.textOnOff2));

        settings.onBtnCautionNotificationSetClicked(null);
        Intent caution = shadowOf(settings).getNextStartedActivity();
        YelloCautionActivity cautionScreen = Robolectric.buildActivity(YelloCautionActivity.class, caution).setup().get();
        cautionScreen.findViewById(R.id.rbCautionOff).performClick();
        cautionScreen.onBtnBackClicked(null);
        // Forwards whatever result code the caution screen set on back, rather than a fixed
        // RESULT_OK.
        shadowOf(settings).receiveResult(caution, shadowOf(cautionScreen).getResultCode(), null);
        assertEquals(settings.getString(R.string.content_txt_33), text(settings, R.id.textView34));

        // The permission is granted beforehand, and with it the update button opens MusicActivity
        // as asserted.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.btnUpdateClicked(null);
        Intent music = shadowOf(settings).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), music.getComponent().getClassName());
        assertEquals("SETTING", music.getStringExtra("parentview"));

        settings.findViewById(R.id.checkBox_bo).performClick();
        Intent optimisation = shadowOf(settings).getNextStartedActivity();
        // The battery-optimisation box sends the user to the system settings screen first;
        // BatteryManageService is started only after that screen's result comes back.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, optimisation.getAction());
        shadowOf(settings).receiveResult(optimisation, Activity.RESULT_OK, null);
        assertEquals(BatteryManageService.class.getName(),
                shadowOf(settings.getApplication()).getNextStartedService().getComponent().getClassName());

        settings.findViewById(R.id.gameModeCheckBox).performClick();
        Intent overlay = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // Overlay permission is granted before the result arrives, because settings checks it on
        // return; only then is the game-mode alarm scheduled and nGameMode stored.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(overlay, Activity.RESULT_OK, null);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent is unwrapped to the broadcast intent it would fire.
        Intent gameAlarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), gameAlarm.getComponent().getClassName());
        assertTrue(prefs.getBoolean("nGameMode", false));
    }

    @Test
    public void fulledScreenSoundsVibratesAndStopsOnUnplug() {
        // The built-in alert sound gets a 3000 ms duration, so the shadow player can prepare and
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.frog_hongnanpa),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The test sets nVolume to 6 and the music stream to 2, so it can see the volume raised
        // while the alert plays and put back to 2 after unplugging.
        prefs.edit().putInt("nAlertMode", 2).putInt("nVibrateVal", 2).putInt("nVolume", 6).commit();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        BatteryStatusActivity screen = Robolectric.buildActivity(BatteryStatusActivity.class,
                new Intent().putExtra("action", "fulled").putExtra("ratio", 100)).setup().get();
        assertEquals("100%", screen.ratioText.getText().toString());
        assertEquals(screen.getString(R.string.content_txt_50), screen.musicText.getText().toString());
        assertTrue(screen.alarmPlayer.isPlaying());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertArrayEquals(AlertTimings.longPattern(), shadowOf(vibrator).getPattern());
        // A repeat index of 0 means the vibration pattern loops from its start until cancelled.
        assertEquals(0, shadowOf(vibrator).getRepeat());

        // Unplugging is sent as a broadcast and the main looper is run, so the screen's receiver
        // stops the sound, the vibration and the volume change before the checks.
        screen.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertNull(screen.alarmPlayer);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void settingsScreenShowsTheSavedModeBoxes() {
        // All four mode flags are stored before setup, because the screen ticks its boxes from
        // Y_PREF when it is created.
        prefs.edit().putBoolean("autoExecMode", true).putBoolean("nSndCnn", true).putBoolean("haMode", true)
                .putBoolean("nGameMode", true).commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[]{R.id.aeCheckBox, R.id.pisCheckBox, R.id.haCheckBox, R.id.gameModeCheckBox}) {
            assertTrue(((CheckBox) settings.findViewById(id)).isChecked());
        }
    }

    @Test
    @Config(qualifiers = "de-rDE") // a locale that writes 5,7 for 5.7
    public void pickingUpThePhoneStopsTheFulledRingtone() {
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        // The ringtone uri in prefs gets a 30 s duration, so the player is still playing when the
        // tilt arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo(30000, 0));
        prefs.edit().putBoolean("nPickupMode", true).putBoolean("isRingTone", true).putString("ringToneUri", tone.toString()).commit();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A gyroscope is added to the shadow SensorManager so the screen finds one and registers
        // its listener during setup.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);

        BatteryStatusActivity screen = Robolectric.buildActivity(BatteryStatusActivity.class,
                new Intent().putExtra("action", "fulled").putExtra("ratio", 100)).setup().get();
        assertTrue(screen.ringtonePlayer.isPlaying());
        // 0.5 rad/s about the X axis for 0.2 s tilts the phone by about 5.7 degrees
        for (long nanos : new long[]{1_000_000_000L, 1_200_000_000L}) {
            // The timestamps are in nanoseconds, 200,000,000 apart, which gives the 0.2 s in the
            // comment above.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(new float[]{0.5f, 0f, 0f}).setTimestamp(nanos).build());
        }
        assertNull(screen.ringtonePlayer);
    }

    @Test
    public void musicListsMediaStoreSongsAndPlaysTheTappedOne() throws Exception {
        // MediaStore queries in MusicActivity now return the two MediaRows rows.
        Robolectric.setupContentProvider(MediaRows.class, "media");
        // Row _ID 7 maps to this content uri, and its 125000 ms duration is what the time label
        // shows as 02:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("content://media/external/audio/media/7")),
                new ShadowMediaPlayer.MediaInfo(125000, 0));
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class, new Intent().putExtra("parentview", "SETTING")).setup().get();
        ListView list = music.getListView();
        // The list adapter is filled off the main thread, so the loop waits up to about 10 s (500
        // × 20 ms), running the main looper on each pass.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, list.getCount());

        // Measuring and laying out the list creates its child views, so getChildAt(0) is not null
        // for the click.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(music.mediaPlayer.isPlaying());
        // The 32-character title is cut to its first 15 characters plus "...".
        assertEquals("A Song Title Lo...", text(music, R.id.playGok));
        assertEquals("The Artist", text(music, R.id.playSinger));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("00:01 / 02:05", text(music, R.id.totTime));
    }

    @Test
    public void versionActionsOpenSettingsBlogMailAndThePrivacyPage() {
        // A mail activity is registered for text/plain ACTION_SEND, so the package manager finds a
        // handler when the mail button queries for one.
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);

        VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
        assertEquals("1.0", text(version, R.id.textView25));

        version.btnAppDtlSetting(null);
        Intent details = shadowOf(version).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + context.getPackageName(), details.getDataString());

        version.btnLetGoBlog(null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(version).getNextStartedActivity().getAction());

        version.btnTranClicked(null);
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the
        // assertions unwrap it first.
        Intent mail = shadowOf(version).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertEquals("developer@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        version.callPrivacyPolicy(null);
        Intent privacy = shadowOf(version).getNextStartedActivity();
        // The privacy intent is replayed into WebviewActivity to check the title and url it was
        // given.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, privacy).setup().get();
        assertEquals("Privacy Policy", text(page, R.id.textView13));
        assertEquals("https://blog.example/169", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
