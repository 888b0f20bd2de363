/*
 * Drives the settings screen through Robolectric by tapping its views or calling its click
 * handlers, then reads back widget state or the values stored in the private "Y_PREF" preferences.
 * The screens share state only through that file, so an activity built later with no intent shows
 * what an earlier one saved, which is how every reopen check works. Dialogs, toasts, started
 * activities and services are recorded by Robolectric shadows and read after each action. Each
 * getNext call consumes one recorded intent, so the order of taps and reads matters.
 */
package galtetia.batterychargealertmanagement;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Builds a fresh instance with no launching intent and runs it up to resumed, so it loads
     * whatever is currently stored.
     */
    private static YellowSettingActivity open() {
        return Robolectric.buildActivity(YellowSettingActivity.class).setup().get();
    }

    /**
     * Assumes the id names a TextView; a wrong id fails with a null pointer or a cast error rather
     * than an assertion.
     */
    private static String text(YellowSettingActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static boolean checked(YellowSettingActivity s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    /**
     * Same file name and mode the screens write to, so values read here are the ones the
     * activities stored.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
    }

    @Test
    public void everyToggleAndValueIsSavedAndShownAgainOnReopen() {
        // Robolectric's media player shadow fails on a data source it has no MediaInfo for, so an
        // empty one is returned for every source to let the preview sound prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // Opens settings the way a user does: the main screen's button records an intent, and that
        // exact intent launches the settings activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBtnSettingClicked(null);
        YellowSettingActivity s = Robolectric.buildActivity(YellowSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // One plus tap sets the music stream to 6, starts the preview player and shows
        // content_txt_24 as a toast; the same 6 is checked again after reopening.
        s.onPlusBtnClicked(null);
        AudioManager audio = (AudioManager) s.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(s.mediaPlayer.isPlaying());
        assertEquals(s.getString(R.string.content_txt_24), ShadowToast.getTextOfLatestToast());

        // Silent mode must be ticked first, because the start time picker only opens while it is
        // on.
        s.findViewById(R.id.checkBox).performClick();
        s.onStartClicked(null);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picking 7 and 5 and pressing OK must be stored and shown zero padded, as "07:05".
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int[] boxes = {R.id.checkBox2, R.id.pickupchkBox, R.id.scrCheckBox, R.id.pisCheckBox, R.id.aeCheckBox,
                R.id.ccCheckBox, R.id.haCheckBox, R.id.poweroffCheckBox};
        // One tap per box toggles each from its initial state; the reopen check expects all eight
        // ticked except the cable-off box.
        for (int id : boxes) s.findViewById(id).performClick();
        // Closing must finish the activity; the stored values are then read only through a
        // separate instance.
        s.onBtnClose(null);
        assertTrue(s.isFinishing());

        YellowSettingActivity again = open();
        assertEquals(6, ((SeekBar) again.findViewById(R.id.seekBar2)).getProgress());
        assertEquals("6", text(again, R.id.textView5));
        assertTrue(checked(again, R.id.checkBox));
        assertEquals("07:05", text(again, R.id.textView8));
        // The end time was never picked here, so it shows its initial 08:00.
        assertEquals("08:00", text(again, R.id.textView10));
        for (int id : boxes) assertEquals(id != R.id.ccCheckBox, checked(again, id)); // cable-off starts on
        // The alert-mode and txtView2 rows were not changed, so they keep their initial texts.
        assertEquals(s.getString(R.string.content_txt_58), text(again, R.id.textView30));
        assertEquals(s.getString(R.string.cont_txt_6), text(again, R.id.txtView2));
    }

    @Test
    public void silentHoursTimesNeedSilentModeAndAreKeptWhenItIsOff() {
        YellowSettingActivity s = open();
        // With silent mode off, asking for a start time opens no dialog at all.
        s.onStartClicked(null);
        assertNull(ShadowDialog.getLatestDialog());

        // Turning silent mode on saves the flag, writes a start time of 23:00 and shows the time
        // buttons.
        s.findViewById(R.id.checkBox).performClick();
        SharedPreferences p = prefs(s);
        assertTrue(p.getBoolean("nSilentMode", false));
        assertEquals("23:00", p.getString("nStartTime", null));
        assertEquals(View.VISIBLE, s.findViewById(R.id.button11).getVisibility());
        s.onEndClicked(null);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("06:30", p.getString("nEndTime", null));

        // Turning it off again hides the buttons but leaves the picked end time stored.
        s.findViewById(R.id.checkBox).performClick();
        assertEquals(false, p.getBoolean("nSilentMode", true));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.button10).getVisibility());
        assertEquals("06:30", p.getString("nEndTime", null));
    }

    @Test
    public void volumeStaysWithinTheRangeOfTheChosenStream() {
        // Needed in this test too, because the plus and minus handlers play a preview.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        YellowSettingActivity s = open();
        AudioManager audio = (AudioManager) s.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = s.findViewById(R.id.seekBar2);
        // With the bar at 0, minus must stay at 0 instead of storing -1.
        bar.setProgress(0);
        s.onMinusBtnClicked(null);
        assertEquals(0, prefs(s).getInt("nVolume", -1));
        // The upper bound comes from AudioManager, not a constant; at the maximum, plus stores and
        // applies the maximum rather than one more.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        bar.setProgress(max);
        s.onPlusBtnClicked(null);
        assertEquals(max, prefs(s).getInt("nVolume", -1));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With ring tone chosen and an out-of-range stored volume of 99, the reopened screen must
        // clamp to STREAM_RING's maximum and set that stream, not STREAM_MUSIC.
        prefs(s).edit().putBoolean("isRingTone", true).putInt("nVolume", 99).commit();
        YellowSettingActivity ring = open();
        int ringMax = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        ring.onPlusBtnClicked(null);
        assertEquals(ringMax, prefs(s).getInt("nVolume", -1));
        assertEquals(ringMax, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void batteryOptimisationRowFollowsThePowerManager() {
        YellowSettingActivity s = open();
        // Robolectric's power manager reports no exemption by default, so the box starts unticked
        // with the c_12 guide text.
        assertEquals(false, checked(s, R.id.checkBox_bo));
        assertEquals(s.getString(R.string.c_12), text(s, R.id.battery_guide_text));

        // Ticking starts the system exemption request with code 119, the code the activity's
        // result handling listens for.
        s.findViewById(R.id.checkBox_bo).performClick();
        ShadowActivity.IntentForResult request = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
        assertEquals(119, request.requestCode);

        // The result arrives with code 0 (cancelled), yet the box ticks, so its state comes from
        // the power manager, which is made to report the exemption before the result is delivered.
        shadowOf((PowerManager) s.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(s.getPackageName(), true);
        shadowOf(s).receiveResult(request.intent, 0, null);
        assertTrue(checked(s, R.id.checkBox_bo));
        assertEquals(s.getString(R.string.c_13), text(s, R.id.battery_guide_text));
        // An accepted exemption also starts the battery service.
        assertEquals(YelloBatteryManageService.class.getName(),
                shadowOf(s.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alarmMusicAsksForMediaPermissionThenOpensTheMusicScreen() {
        YellowSettingActivity s = open();
        // The update button shows a custom dialog; confirming it requests READ_MEDIA_AUDIO with
        // request code 3040.
        s.btnUpdateClicked(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bunConfirm).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
        assertEquals(3040, asked.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, asked.requestedPermissions[0]);

        // A denial shows the c_16 toast and a second dialog whose confirm button opens this app's
        // details page in system settings.
        s.onRequestPermissionsResult(3040, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(s.getString(R.string.c_16), ShadowToast.getTextOfLatestToast());
        Dialog settingsQuestion = ShadowDialog.getLatestDialog();
        settingsQuestion.findViewById(R.id.buttonConfirm).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());

        // The permission is granted on the shadow too, so any later permission check agrees with
        // the GRANTED result passed below.
        shadowOf(s.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        s.onRequestPermissionsResult(3040, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs work posted to the main looper, which must happen before the music screen's intent
        // is recorded.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult music = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(YellowMusicActivity.class.getName(), music.intent.getComponent().getClassName());
        // The extra marks settings as the caller; 999 is the code the music screen's result comes
        // back on.
        assertEquals("SETTING", music.intent.getStringExtra("parentview"));
        assertEquals(999, music.requestCode);
    }
}
