/*
 * Tests the song-picker screens, YellowMusicActivity and MusicActivity, against the MediaRows
 * provider and Robolectric's MediaPlayer shadow. setUp registers MediaRows as the media authority,
 * records every data source given to a MediaPlayer in played, and makes AsyncTasks run inline.
 * Helpers drive the list, dialogs and ringtone picker; alertPlays reaches the full-charge alert
 * screen through MainActivity to see which sound it plays. Screens and dialogs still open are
 * closed after each test, because Timer threads close notices later.
 */
package galtetia.batterychargealertmanagement;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicScreenTest {
    /**
     * URIs of the three rows that setUp creates: SONG_5 and SONG_7 are on the external volume,
     * TONE_33 on the internal one.
     */
    private static final String SONG_5 = "content://media/external/audio/media/5";
    private static final String SONG_7 = "content://media/external/audio/media/7";
    private static final String TONE_33 = "content://media/internal/audio/media/33";

    /** MediaStore as the system holds it: audio rows under content://media/VOLUME/audio/media/ID. */
    public static class MediaRows extends ContentProvider {
        /**
         * The order matters: a row holds the volume at index 0 and these values from index 1 on,
         * so COLUMNS[i] is row[1 + i].
         */
        static final String[] COLUMNS = {"_id", "artist", "title", "album", "_data", "album_id"};
        /**
         * Static, so the provider instance Robolectric creates and the test see the same rows;
         * setUp replaces them before every test.
         */
        static List<Object[]> rows = new ArrayList<>(); // volume, then the COLUMNS values
        /**
         * When true, every query throws SecurityException.
         */
        static boolean denied;

        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            if (denied) throw new SecurityException("READ_EXTERNAL_STORAGE");
            List<String> path = uri.getPathSegments();
            String[] cols = projection == null ? COLUMNS : projection;
            MatrixCursor cursor = new MatrixCursor(cols);
            for (Object[] row : rows) {
                // Skips rows of other volumes and, when the URI has an id, every other _id;
                // selection, args and sort order are ignored.
                if (!row[0].equals(path.get(0)) || (path.size() > 3 && !path.get(3).equals(row[1].toString()))) continue;
                Object[] values = new Object[cols.length];
                // Each requested column is found in COLUMNS and shifted by one to step past the
                // volume.
                for (int i = 0; i < cols.length; i++) values[i] = row[1 + Arrays.asList(COLUMNS).indexOf(cols[i])];
                cursor.addRow(values);
            }
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    /** Every data source a MediaPlayer was given, in order. */
    private final List<String> played = new ArrayList<>();
    /**
     * Duration in ms reported for every source: 200000 ms is 03:20.
     */
    private int duration = 200000;

    @Before
    public void setUp() {
        MediaRows.denied = false;
        MediaRows.rows = new ArrayList<>(Arrays.asList(
                new Object[]{"external", 5L, "Artist One", "First Song", "Album", "/sdcard/Music/a.mp3", 1L},
                new Object[]{"external", 7L, "Second Artist", "A Very Long Song Title Here", "Album", "/sdcard/Music/b.mp3", 2L},
                new Object[]{"internal", 33L, "", "Chime", "", "/system/media/audio/chime.ogg", 3L}));
        // Registers MediaRows under MediaStore.AUTHORITY, so the screens' content queries reach
        // it.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The shadow passes a DataSource wrapper; its private dataSource field gives the URI
            // as a String.
            played.add(ReflectionHelpers.getField(source, "dataSource").toString());
            // MediaInfo(duration, 0): the current duration and a preparation delay of 0 ms.
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
        // AsyncTasks run on the calling thread, so the song list is loaded when the screen's setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private final List<Activity> opened = new ArrayList<>();

    /** Notices are closed from Timer threads after 2-3 s while shown and their screen not finishing: keep them off later tests. */
    @After
    public void finishScreens() {
        for (Activity activity : opened) activity.finish();
        // Dialogs still showing are dismissed for the same reason as the screens.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) dialog.dismiss();
    }

    private YellowMusicActivity open() {
        YellowMusicActivity activity = Robolectric.buildActivity(YellowMusicActivity.class,
                new Intent().putExtra("parentview", "SETTING")).setup().get();
        // Drains queued main-looper work so the list and any dialogs exist before the test reads
        // them.
        ShadowLooper.idleMainLooper();
        opened.add(activity);
        return activity;
    }

    private static View row(ListActivity activity, int position) {
        ListView list = activity.getListView();
        // Asks the adapter for a new row view instead of reading an on-screen child, so it works
        // without layout.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void play(ListActivity activity, int position) {
        // Clicks the row with position as both position and id; the screen plays the song on that
        // click.
        activity.getListView().performItemClick(row(activity, position), position, position);
    }

    private static void search(YellowMusicActivity activity, String query) {
        activity.onBtnSearch(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.searchText)).setText(query);
        // btnClose applies the query; an empty query brings back the full list.
        dialog.findViewById(R.id.btnClose).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void chooseSong(YellowMusicActivity activity, int position) {
        // The row's option button opens a dialog whose btnLayout makes that song the alert sound.
        row(activity, position).findViewById(R.id.musicOptionBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLayout).performClick();
    }

    private static void reset(YellowMusicActivity activity) {
        activity.btnInitClicked(null);
        // Reset needs confirming in a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
    }

    private static void pickRingtone(YellowMusicActivity activity, String uri) {
        activity.onBtnRingTone(null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // -1 is Activity.RESULT_OK.
        shadowOf(activity).receiveResult(picker, -1,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(uri)));
    }

    private String helpText(YellowMusicActivity activity) {
        activity.btnHelpClicked(null);
        return dialogText(R.id.txtContent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
    }

    /** What the full-charge alert screen plays, reached as the notice reaches it: through MainActivity. */
    private String alertPlays() {
        // fulled with ratio 100 makes MainActivity start the alert screen, and that intent builds
        // YelloBatteryActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("action", "fulled").putExtra("ratio", 100)).setup().get();
        // Cleared just before, so played.get(0) is the alert screen's first source; throws if it
        // plays nothing.
        played.clear();
        Robolectric.buildActivity(YelloBatteryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return played.get(0);
    }

    @Test
    public void songListShowsTheDevicesSongs() {
        YellowMusicActivity activity = open();
        // Only external rows are listed: internal Chime is not among the 2.
        assertEquals(2, activity.getListView().getCount());
        View first = row(activity, 0);
        assertEquals("First Song", text(first, R.id.row_title));
        assertEquals("Artist One", text(first, R.id.row_artist));
    }

    @Test
    public void searchFiltersByTitleOrArtistAndSaysWhenNothingMatches() {
        YellowMusicActivity activity = open();
        // Matching ignores case: SECOND finds Second Artist.
        search(activity, "SECOND");
        assertEquals(1, activity.getListView().getCount());
        assertEquals("A Very Long Song Title Here", text(row(activity, 0), R.id.row_title));

        // No match shows content_txt_99 and keeps the previous one-song list.
        search(activity, "nomatch");
        assertEquals(activity.getString(R.string.content_txt_99), dialogText(R.id.txt_content));
        assertEquals(1, activity.getListView().getCount());

        search(activity, "");
        assertEquals(2, activity.getListView().getCount());
    }

    @Test
    public void playControlsDriveThePlayerTheSeekBarAndTheTimes() {
        YellowMusicActivity activity = open();
        play(activity, 1);
        assertEquals(Arrays.asList(SONG_7), played);
        // A title longer than 16 characters is cut to 15 plus "..."; "A Very Long Son" is those
        // 15. The last test shows that exactly 16 characters are kept.
        assertEquals("A Very Long Son...", text(activity.getWindow().getDecorView(), R.id.playGok));
        assertEquals("Second Artist", text(activity.getWindow().getDecorView(), R.id.playSinger));
        // After 3 s of looper time, the clock reads 00:03 of the 03:20 that the 200000 ms duration
        // gives.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("00:03 / 03:20", text(activity.getWindow().getDecorView(), R.id.totTime));

        // The play button toggles between pause and start.
        activity.btnPlayClicked(null);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(activity.mediaPlayer).getState());
        activity.btnPlayClicked(null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());

        SeekBar bar = activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Grabbing the seek bar pauses playback; releasing it seeks to the progress (60000 ms) and
        // resumes.
        drag.onStartTrackingTouch(bar);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(activity.mediaPlayer).getState());
        bar.setProgress(60000);
        drag.onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
        assertEquals(60000, activity.mediaPlayer.getCurrentPosition());

        // Starting from song 7, previous plays 5 and next returns to 7, so played is 7, 5, 7.
        activity.findViewById(R.id.prevSong).performClick();
        activity.NextClicked(null);
        assertEquals(Arrays.asList(SONG_7, SONG_5, SONG_7), played);

        ((SeekBar) activity.findViewById(R.id.seekVolumn)).setProgress(3);
        assertEquals(3, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        // Stop releases the player and leaves the mediaPlayer field null.
        activity.onsssClick(null);
        assertNull(activity.mediaPlayer);
    }

    /** Stop releases the player; the one the next tap makes must still move on when its song ends, on both screens. */
    @Test
    public void aSongPlayedAfterStopStillMovesOnWhenItEnds() {
        // Each screen plays position 0, stops, and plays it again, so each holds a player created
        // after stop.
        YellowMusicActivity yellow = open();
        MusicActivity plain = Robolectric.buildActivity(MusicActivity.class,
                new Intent().putExtra("parentview", "SETTING")).setup().get();
        opened.add(plain);
        play(yellow, 0);
        yellow.onsssClick(null);
        play(yellow, 0);
        play(plain, 0);
        plain.onsssClick(null);
        play(plain, 0);
        played.clear();
        // Advancing by one full song length ends both songs, and each screen then starts the next
        // song, _id 7, once.
        ShadowLooper.idleMainLooper(duration, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(SONG_7, SONG_7), played);
    }

    @Test
    public void chosenSongIsStoredAndResetReturnsToTheBuiltInSound() {
        YellowMusicActivity activity = open();
        chooseSong(activity, 0);
        assertEquals(activity.getString(R.string.info_song_complete_text), dialogText(R.id.txt_content));
        // asp stores the URI path without scheme and authority.
        assertEquals("/external/audio/media/5", prefs(activity).getString("asp", ""));
        // Help shows content_txt_49 and then the chosen song as "artist - title".
        assertEquals(activity.getString(R.string.content_txt_49) + "\nArtist One - First Song", helpText(activity));

        reset(activity);
        assertEquals(activity.getString(R.string.content_txt_48), dialogText(R.id.txt_content));
        // After reset, help names the built-in sound content_txt_50.
        assertEquals(activity.getString(R.string.content_txt_49) + "\n" + activity.getString(R.string.content_txt_50),
                helpText(activity));
    }

    @Test
    public void ringtonePickerResultBecomesTheAlarmSound() {
        YellowMusicActivity activity = open();
        chooseSong(activity, 0);
        activity.onBtnRingTone(null);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker is told not to offer a silent choice.
        assertFalse(picker.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true));

        pickRingtone(activity, TONE_33);
        // The ringtone is stored with isRingTone, and help shows its title Chime, which is looked
        // up on the internal volume.
        assertTrue(prefs(activity).getBoolean("isRingTone", false));
        assertEquals(activity.getString(R.string.content_txt_49) + "\nChime", helpText(activity));
    }

    @Test
    public void alertScreenPlaysTheSoundChosenHere() {
        YellowMusicActivity activity = open();
        chooseSong(activity, 1);
        assertEquals(SONG_7, alertPlays());
        pickRingtone(activity, TONE_33);
        assertEquals(TONE_33, alertPlays());
        reset(activity);
        // After reset, the alert plays the bundled raw sound by its android.resource URI.
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.frog_hongnanpa, alertPlays());
    }

    @Test
    public void emptyOrDeniedMediaStoreExplainsWhyNoSongIsListed() {
        MediaRows.rows.clear();
        YellowMusicActivity activity = open();
        // With no rows, the list gets no adapter at all, and a dialog shows info_scan_result_text.
        assertNull(activity.getListView().getAdapter());
        assertEquals(activity.getString(R.string.info_scan_result_text), dialogText(R.id.txt_content));

        MediaRows.denied = true;
        activity = open();
        // The SecurityException is caught and shown as info_auth_text in brackets followed by
        // info_2.
        assertEquals("[" + activity.getString(R.string.info_auth_text) + "]" + activity.getString(R.string.info_2),
                dialogText(R.id.txt_content));
    }

    @Test
    public void titlesAreShortenedAndLongTimesKeepAllMinutes() {
        MediaRows.rows.set(0, new Object[]{"external", 5L, "Artist One", "Sixteen Chars Ok", "Album", "/a.mp3", 1L});
        // 6000000 ms is 100 minutes; the clock shows 100:00 and does not roll minutes into hours.
        duration = 6000000;
        YellowMusicActivity activity = open();
        play(activity, 0);
        assertEquals("Sixteen Chars Ok", text(activity.getWindow().getDecorView(), R.id.playGok));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(text(activity.getWindow().getDecorView(), R.id.totTime).endsWith(" / 100:00"));

        row(activity, 1).findViewById(R.id.musicOptionBtn).performClick();
        // The option dialog cuts titles at 26 characters plus "...": "A Very Long Song Title Her"
        // is those 26.
        assertEquals("A Very Long Song Title Her...", dialogText(R.id.subjectTextView));
    }
}
