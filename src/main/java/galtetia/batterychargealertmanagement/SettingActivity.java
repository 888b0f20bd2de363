/*
 * Shows and edits the app's alert settings, all kept in the private "Y_PREF" SharedPreferences
 * file. Each checkbox writes its own key the moment it changes, and the volume bar or the plus and
 * minus buttons set the music or ring stream volume, chosen by the "isRingTone" flag, while
 * playing a short preview. onCreate binds the views, records the current stream volumes, fills
 * every control from stored values through refreshSettings, and only then attaches most checkbox
 * listeners. Sub-screens and system screens are opened with startActivityForResult, and
 * onActivityResult refreshes only the row that belongs to each request code. Leaving by back,
 * close or destruction releases the preview player and puts the recorded volumes back; turning on
 * game mode can first detour through the overlay permission screen and ends in a daily repeating
 * alarm.
 */
package galtetia.batterychargealertmanagement;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import galtetia.batterychargealertmanagement.common.AlarmReceiver;
import galtetia.batterychargealertmanagement.common.MediaUriUtils;
import galtetia.batterychargealertmanagement.common.BasePrefActivity;
import galtetia.batterychargealertmanagement.common.StringUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View fields are bound once in onCreate and must not be used before it. The remaining fields hold
 * the preview player, the stream volumes recorded at start, and system services.
 */
public class SettingActivity extends BasePrefActivity {
    TextView statusText;
    TextView cautionText;
    TextView ttsStatusText;
    TextView titleText;
    TextView notiModeText;
    Button ringtoneButton;
    Button silentStartButton;
    Button silentEndButton;
    TextView ringtoneNameText;
    TextView songText;
    ScrollView scrollView;
    ImageView motionImageView;
    AnimationDrawable motionAnimation;
    TextView alertModeText;
    /**
     * Same "Y_PREF" file that the save methods reopen by name, so reads through this field see
     * their writes. It is set in onCreate before refreshSettings first needs it.
     */
    SharedPreferences prefs;
    TextView volumeText;
    SeekBar volumeSeekBar;
    TextView batteryLevelText;
    Button chargeArmButton;
    TextView silentStartText, silentEndText;
    TextView silentStartLabel, silentEndLabel, minuteText;
    CheckBox silentModeCheckBox, notificationModeCheckBox, pickupCheckBox, screenLockCheckBox, pisModeCheckBox, gameModeCheckBox, autoExecCheckBox;
    CheckBox batteryOptCheckBox, cableOffCheckBox, haModeCheckBox, powerOffCheckBox;
    TextView batteryGuideText;
    /**
     * Holds at most one preview player at a time; null means nothing is prepared. playPreviewSound
     * only builds a player when this is null, so releasePlayer must null it after releasing.
     */
    protected MediaPlayer mediaPlayer = null;
    private AdView adView;
    private FrameLayout adContainer;

    AudioManager audioManager = null;
    /**
     * Stream volumes are read in onCreate before this screen changes anything. restoreVolume
     * writes them back on close, back, destroy and before the music picker opens. Without an
     * AudioManager all four stay 0, and the bar's maximum is then 0 too.
     */
    int savedVolume = 0;
    int maxVolume = 0;
    int savedRingVolume = 0;
    int maxRingVolume = 0;

    private AlarmManager alarmManager;
    private RingtoneManager ringtoneManager;
    private Ringtone ringtone;

    /**
     * onActivityResult compares these request codes one by one to know which screen returned. Each
     * must differ from the others, or a result would refresh the wrong row.
     */
    private static final int BATTERY_OPTIMIZATION_REQUEST = 119;
    private static final int GAME_MODE_ALARM_REQUEST = 2018;
    private static final int OVERLAY_PERMISSION_REQUEST = 2017;
    private static final int RINGTONE_PICKER_REQUEST = 777;
    private static final int TTS_REQUEST = 555;
    private static final int CAUTION_SETTING_REQUEST = 333;
    private static final int LANGUAGE_SETTING_REQUEST = 444;
    private static final int NOTIFICATION_SETTING_REQUEST = 222;
    private static final int VIBRATE_SETTING_REQUEST = 888;
    private static final int MUSIC_PICKER_REQUEST = 999;

    /**
     * These two codes tell onRequestPermissionsResult whether one permission was asked for (read
     * only, above Android P) or two (read and write). That decides how many grant results it
     * checks.
     */
    private static final int READ_STORAGE_PERMISSION_REQUEST = 1004;
    private static final int READ_STORAGE_PERMISSION_REQUEST_Q = 2048;

    /**
     * Opens the system screen for Do Not Disturb access, which API 23 and later require before
     * stream volumes can be changed while that mode is on. It is reached from the failure paths of
     * the volume setters. Below API 23, without a NotificationManager, or when access is already
     * granted it does nothing, and any failure only prints a stack trace.
     */
    private void openNotificationPolicySettings() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= 23 && notificationManager != null) {
            try {
                // Check if the app has notification policy access permission
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the system ringtone picker, showing ringtone sounds only, with a Default row and no
     * Silent row, and preselects the URI stored under "ringToneUri". The picked URI comes back in
     * onActivityResult under RINGTONE_PICKER_REQUEST and is stored under the separate key "pfrt".
     * If no picker can be started, the catch shows a guide dialog for 2000 ms.
     */
    private void openRingtonePicker() {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        try {
            String uriString = prefs.getString("ringToneUri", "");
            // Current check tone
            Uri currentTone = Uri.parse(uriString);

            Intent ringToneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // Set title of the dialog
            ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
            // Display or hide the 'Silent' option, this allows the user to choose no tone
            ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            // Display or hide the 'Default' option, from the ringtone settings screen
            ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            // Sets the filter of tone types displayed. Choose from TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM
            // Can pass in several, by using bitwise operators
            ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // Set the current selection
            ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);
            // Start the request
            startActivityForResult(ringToneIntent, RINGTONE_PICKER_REQUEST);
        }
        catch (Exception ex) {
            showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24), 2000);
        }
    }

    /**
     * Plays a preview of the chosen alert sound at the current volume and starts the note
     * animation. With "isRingTone" off it plays the media item whose path is stored under "asp",
     * falling back to the bundled raw sound when that item no longer exists; with it on, it plays
     * "ringToneUri" on the ring stream. An existing player is left alone, so pressing plus or
     * minus during playback keeps the same sound going at the new volume.
     */
    private void playPreviewSound() {
        boolean isRingTone = prefs.getBoolean("isRingTone", false);
        try {
            if (!isRingTone) {
                SharedPreferences settingPreferences = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
                String alarmPath = settingPreferences.getString("asp", "");
                Uri alarmURI = Uri.parse("content://media" + alarmPath);

                if (MediaUriUtils.exists(getApplicationContext(), alarmURI)) {
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(this, alarmURI);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                } else {
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
                        mediaPlayer.start();
                    }
                }
            } else {
                SharedPreferences reader = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
                Uri alarmURI  = Uri.parse(reader.getString("ringToneUri", ""));
                ringtoneManager = new RingtoneManager(this);
                ringtone = RingtoneManager.getRingtone(this, alarmURI);
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(this, alarmURI);

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Playback starts only when the ring stream is not muted. At volume 0 the
                    // player gets its data source but is neither prepared nor started, and it
                    // stays in mediaPlayer until releasePlayer clears it.
                    if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after either branch and after a caught exception alike, so the animation and
        // toast appear even when no sound plays. stopMotionAnimation hides the animation again.
        motionImageView.setVisibility(View.VISIBLE);
        motionImageView.setBackgroundResource(R.drawable.music_motion_list);
        motionAnimation = (AnimationDrawable) motionImageView.getBackground();
        motionAnimation.start();
        Toast.makeText(this, getResources().getString(R.string.content_txt_24), Toast.LENGTH_SHORT).show();

        // Listeners are attached only when a player exists. On completion the player is released
        // and the animation stopped, so the next preview builds a fresh player.
        if (mediaPlayer != null) {
            // Set something to a completion listener
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // release player
                    releasePlayer();
                    stopMotionAnimation();
                }

            });

            // Set something to a error listener
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false makes MediaPlayer go on to call the completion listener
                    // after an error, so a failed preview is also released and its animation
                    // stopped.
                    return false;
                }
            });
        }
    }

    /**
     * Works out the anchored adaptive banner size from the container width in dp, dividing pixel
     * width by screen density. For example, 1080 px at density 2.625 gives 411.43, which is cut to
     * 411 dp. A container not yet laid out reports width 0, in which case the full screen width is
     * used.
     */
    private AdSize getAdSize(final FrameLayout frameLayout) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = frameLayout.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Formats the picked time as zero-padded "HH:mm", e.g. hour 7 and minute 5 become "07:05". It
     * writes the result to the start text for type "S" and to the end text for any other type.
     * saveSilentTime then stores both texts, so the text views are the only source of the saved
     * times.
     */
    private void updateSilentTime(int hour, int minute, String silentType) {
        String mHourString = Integer.toString(hour);
        String mMinutesString = Integer.toString(minute);
        if (hour < 10) mHourString = "0" + mHourString;
        if (minute < 10) mMinutesString = "0" + mMinutesString;
        if (silentType.equals("S")) {
            silentStartText.setText(mHourString + ":" + mMinutesString);
        } else {
            silentEndText.setText(mHourString + ":" + mMinutesString);
        }
        saveSilentTime();
    }

    /**
     * Like the other single-key save methods here, writes one boolean under its own key with
     * apply. apply updates the in-memory prefs at once and writes to disk in the background.
     */
    private void saveAutoExecMode(boolean mode) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autoExecMode", mode);
        editor.apply();
    }

    /**
     * Sets whichever stream "isRingTone" selects (music when off, ring when on), then stores the
     * value under "nVolume". The value is saved only after the stream change succeeds; a
     * SecurityException skips saving and opens the Do Not Disturb access screen instead.
     */
    private void setVolumeLevel(int volume) {
        try {
            boolean isRingTone = prefs.getBoolean("isRingTone", false);
            if (!isRingTone) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            else audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
            saveVolume(volume);
        }
        catch (SecurityException se) {
            openNotificationPolicySettings();
        }
    }

    private void saveCableOff(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cableOff", enabled);
        editor.apply();
    }

    private void savePowerOff(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("powOff", enabled);
        editor.apply();
    }

    private void saveHaMode(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("haMode", enabled);
        editor.apply();
    }

    /**
     * Opens a 24-hour time picker preset to the current time and passes the chosen time to
     * updateSilentTime with the given type. It does nothing while the silent-mode box is
     * unchecked, which keeps the hidden start and end buttons inert.
     */
    private void showTimePicker(final String silentType) {
        if (!silentModeCheckBox.isChecked()) return;
        Calendar mCurrentTime = Calendar.getInstance();
        int hour = mCurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mCurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                updateSilentTime(selectedHour, selectedMinute, silentType);
            }
        }, hour, minute, true);
        mTimePicker.show();
    }

    /**
     * Stores "haMode" only when the app may write system settings. Below API 23 that permission
     * needs no runtime grant, so the value is saved directly. On 23 and later without it, the box
     * is forced back off, nothing is saved, and a dialog offers the write-settings screen.
     */
    private void toggleHaMode(boolean enabled) {
        if (Build.VERSION.SDK_INT < 23) {
            saveHaMode(enabled);
            return;
        }
        if (Settings.System.canWrite(this)){
            saveHaMode(enabled);
            haModeCheckBox.setChecked(enabled);
        } else {
            haModeCheckBox.setChecked(false);
            showQuestionDialog(getResources().getString(R.string.content_txt_42));
        }
    }

    private void saveNotificationMode(boolean enabled) {
        try {
            SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("nNotificationMode", enabled);
            // commit, unlike apply in the other save methods, writes "nNotificationMode" to disk
            // before the method returns.
            editor.commit();

        } catch (StringIndexOutOfBoundsException e) {
            Toast.makeText(getApplicationContext(),"You didn't enter a valid input!", Toast.LENGTH_SHORT).show();
        }
    }

    private void savePickupMode(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nPickupMode", enabled);
        editor.apply();
    }

    /**
     * Starts BatteryManageService unless isServiceRunning already finds it. On API 26 and later a
     * start from here must use startForegroundService, which obliges the service to call
     * startForeground soon after. Failures are printed and otherwise ignored.
     */
    private void startBatteryService() {
        try {
            Intent intent = new Intent(this, BatteryManageService.class);
            if (!isServiceRunning()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        } catch (Exception ex){ ex.printStackTrace(); }
    }

    private void saveScreenLock(boolean enabled){
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nShowViewScreenLcok", enabled);
        editor.apply();
    }
    /**
     * Below API 26 the row shows one of two labels depending on "enableNoti". On 26 and later it
     * always shows one fixed label, whatever the stored flag.
     */
    private void updateNotiModeText(){
        boolean notiModeOnOff = prefs.getBoolean("enableNoti", false);
        if(Build.VERSION.SDK_INT < 26){
            if (notiModeOnOff) {
                notiModeText.setText(getResources().getString(R.string.content_txt_73));
            } else {
                notiModeText.setText(getResources().getString(R.string.content_txt_33));
            }
        } else {
            notiModeText.setText(getResources().getString(R.string.btn_setting_text2));
        }
    }

    private void saveSndCnn(boolean enabled){
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nSndCnn", enabled);
        editor.apply();
    }

    /**
     * Labels the alert mode row for stored values 0, 1 and 2; any other value leaves the previous
     * text in place. The battery level line reads "nBatteryLevel" with default 100, so a stored 80
     * shows as the label followed by " : 80%".
     */
    private void updateAlertModeText(){
        int alertMode = prefs.getInt("nAlertMode", 0);
        if (alertMode == 0) {
            alertModeText.setText(getResources().getString(R.string.content_txt_58));
        } else if (alertMode == 1) {
            alertModeText.setText(getResources().getString(R.string.content_txt_59));
        } else if (alertMode == 2) {
            alertModeText.setText(getResources().getString(R.string.cont_1));
        }
        String batteryLevelStr = getResources().getString(R.string.content_txt_94) + " : " + String.valueOf(prefs.getInt("nBatteryLevel", 100)) + "%";
        batteryLevelText.setText(batteryLevelStr);
    }

    private void saveGameMode(boolean enabled){
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nGameMode", enabled);
        editor.apply();
    }

    /**
     * A stored caution state of 0 or 1 shows one label, and 2 or more shows the other. A missing
     * key counts as 0.
     */
    private void updateCautionText() {
        int cautionState = prefs.getInt("nBatteryStatusCautionAlert", 0);
        if (cautionState < 2) cautionText.setText(getResources().getString(R.string.content_txt_73));
        else cautionText.setText(getResources().getString(R.string.content_txt_33));
    }

    /**
     * Turning silent mode on shows the time controls and saves the displayed times, which also
     * sets "nSilentMode" true. Turning it off greys the texts, hides the pick buttons and stores
     * false, but leaves "nStartTime" and "nEndTime" untouched, so the old times return when it is
     * turned on again.
     */
    private void applySilentMode(boolean status) {
        if (status) {
            showSilentControls();
            saveSilentTime();
        } else {
            SharedPreferences settingPreferences = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
            silentStartText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_42));
            silentEndText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_42));
            silentStartLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_42));
            silentEndLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_42));
            silentStartButton.setVisibility(View.INVISIBLE);
            silentEndButton.setVisibility(View.INVISIBLE);
            SharedPreferences.Editor editor = settingPreferences.edit();
            editor.putBoolean("nSilentMode", false);
            editor.apply();
        }
    }

    /**
     * Shows the voice row as on when any of the four voice flags is set or "lowsel" is above 0.
     * When none is, it also resets nine integer voice keys to 0, so every refresh with voice fully
     * off rewrites them.
     */
    private void updateTtsText() {
        boolean nTtsMode = prefs.getBoolean("nTTSModeLowBattery", false);
        boolean nTtsMode2 = prefs.getBoolean("nTTSModeVeryLowBattery", false);
        boolean nTtsMode3 = prefs.getBoolean("nTTSModeVeryVeryLowBattery", false);
        boolean nTtsMode1 = prefs.getBoolean("nTTSModeFirstBattery", false);
        int lowSel = prefs.getInt("lowsel", 0);
        if(nTtsMode || nTtsMode2 || nTtsMode1 || nTtsMode3 || lowSel > 0){
            ttsStatusText.setText(getResources().getString(R.string.content_txt_73));
        }
        else {
            ttsStatusText.setText(getResources().getString(R.string.content_txt_33));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("nTCust", 0);
            editor.putInt("nTtsModeInt8", 0);
            editor.putInt("nTtsModeInt7", 0);
            editor.putInt("nTtsModeInt6", 0);
            editor.putInt("nTtsModeInt5", 0);
            editor.putInt("nTtsModeInt4", 0);
            editor.putInt("nTtsModeInt3", 0);
            editor.putInt("nTtsModeInt2", 0);
            editor.putInt("nTtsModeInt1", 0);
            editor.apply();
        }
    }

    /**
     * Shared exit path for the close button and back: it stops the preview and restores the
     * starting volumes before finishing. overridePendingTransition has to follow finish to replace
     * the default exit animation with the slide.
     */
    private void closeSettings(){
        releasePlayer();
        restoreVolume();
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_from_right);
    }

    /**
     * Always stores "nSilentMode" as true along with the times, so it is only called while silent
     * mode is on. updateSilentTime is reachable only through the checked-box guard in
     * showTimePicker, and applySilentMode writes false separately for the off case.
     */
    private void saveSilentTime() {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nSilentMode", true);
        editor.putString("nStartTime", silentStartText.getText().toString());
        editor.putString("nEndTime", silentEndText.getText().toString());
        editor.apply();
    }

    /**
     * Undoes the greyed look that applySilentMode(false) sets, restoring the normal colours and
     * showing the pick buttons again.
     */
    private void showSilentControls() {
        silentStartText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_40));
        silentEndText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_40));
        silentStartLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_11));
        silentEndLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_11));
        silentStartButton.setVisibility(View.VISIBLE);
        silentEndButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each sub-screen button opens its screen with its own request code, and on return
     * onActivityResult refreshes only the matching row; here that is the caution row.
     */
    public void onBtnCautionNotificationSetClicked(View view) {
        final Intent intent = new Intent(getApplicationContext(), YelloCautionActivity.class);
        this.startActivityForResult(intent, CAUTION_SETTING_REQUEST);
    }

    public void onBtnClose(View view) {
        closeSettings();
    }

    public void onBtnLangSetClicked(View view) {
        final Intent intent = new Intent(getApplicationContext(), YellowLanguageActivity.class);
        this.startActivityForResult(intent, LANGUAGE_SETTING_REQUEST);
    }

    public void onBtnNotiSetClicked(View view) {
        final Intent intent = new Intent(getApplicationContext(), YellowNotiActivity.class);
        this.startActivityForResult(intent, NOTIFICATION_SETTING_REQUEST);
    }

    /**
     * Opens the vibration screen under VIBRATE_SETTING_REQUEST. On return, the alert mode row and
     * battery level line are refreshed, not the notification row.
     */
    public void onBtnNotificationSetClicked(View view) {
        final Intent intent = new Intent(getApplicationContext(), VibrateActivity.class);
        this.startActivityForResult(intent, VIBRATE_SETTING_REQUEST);

    }

    public void onBtnThemeSetClicked(View view) {

    }

    public void onBtnTrickleClicked(View view) {
    }

    /**
     * On return from the voice screen, updateTtsText re-reads the voice flags and may reset the
     * voice integers.
     */
    public void onBtnVoiceSetClicked(View view) {
        final Intent intent = new Intent(getApplicationContext(), TTSActivity.class);
        this.startActivityForResult(intent, TTS_REQUEST);
    }

    /**
     * The order here matters. The volume bar listener is attached before refreshSettings, so
     * restoring the stored volume to the bar also applies it to the stream. Most checkbox
     * listeners are attached after refreshSettings, so filling the boxes from stored values does
     * not write prefs back or start permission flows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        batteryOptCheckBox = findViewById(R.id.checkBox_bo);
        batteryGuideText = findViewById(R.id.battery_guide_text);
        silentStartText = findViewById(R.id.textView8);
        silentEndText = findViewById(R.id.textView10);
        silentModeCheckBox = findViewById(R.id.checkBox);
        notificationModeCheckBox = findViewById(R.id.checkBox2);
        pickupCheckBox = findViewById(R.id.pickupchkBox);
        screenLockCheckBox = findViewById(R.id.scrCheckBox);
        pisModeCheckBox = findViewById(R.id.pisCheckBox);
        gameModeCheckBox = findViewById(R.id.gameModeCheckBox);
        autoExecCheckBox = findViewById(R.id.aeCheckBox);
        cableOffCheckBox = findViewById(R.id.ccCheckBox);
        haModeCheckBox = findViewById(R.id.haCheckBox);
        powerOffCheckBox = findViewById(R.id.poweroffCheckBox);
        silentStartButton = findViewById(R.id.button10);
        silentEndButton = findViewById(R.id.button11);
        silentStartLabel = findViewById(R.id.textView7);
        silentEndLabel = findViewById(R.id.textView9);
        alertModeText = findViewById(R.id.textView30);
        statusText = findViewById(R.id.textView56);
        cautionText = findViewById(R.id.textView34);
        ttsStatusText = findViewById(R.id.textOnOff2);
        notiModeText = findViewById(R.id.textOnOff);
        minuteText = findViewById(R.id.textMinute);
        chargeArmButton = findViewById(R.id.textChgArm);
        scrollView = findViewById(R.id.scrollView3);
        volumeText = findViewById(R.id.textView5);
        songText = findViewById(R.id.textSong);
        batteryLevelText = findViewById(R.id.txtBL);
        volumeSeekBar = findViewById(R.id.seekBar2);
        ringtoneButton = findViewById(R.id.selringtone);
        ringtoneNameText = findViewById(R.id.ringtoneName);
        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRingtonePicker();
            }
        });
        // Current and maximum volumes of both streams are read once, before the bar or any preview
        // can change them.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        }

        titleText = findViewById(R.id.textView17);

        motionImageView = findViewById(R.id.imgViewMotion);
        prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        boolean isRingTone = prefs.getBoolean("isRingTone", false);
        // The bar's range is set once here from whichever stream "isRingTone" selects at start.
        if (!isRingTone) {
            volumeSeekBar.setMax(maxVolume);
        } else {
            volumeSeekBar.setMax(maxRingVolume);
        }
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar currentSeekBar, int progress, boolean fromUser) {
                // Runs for user drags and for setProgress calls from code alike, such as
                // refreshSettings and the plus and minus buttons, so each of those also sets the
                // stream volume and stores "nVolume". Any exception, including the Do Not Disturb
                // SecurityException, opens the policy access screen.
                try {
                    volumeText.setText(String.valueOf(currentSeekBar.getProgress()));
                    boolean isRT = prefs.getBoolean("isRingTone", false);
                    if (!isRT) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    else audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                    saveVolume(currentSeekBar.getProgress());
                }
                catch (Exception ex){ openNotificationPolicySettings(); }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar starts the preview, so the user hears each volume step while
                // dragging.
                playPreviewSound();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        refreshSettings();

        // Turning this box away from the real exemption state, on or off, only opens the system
        // battery optimization list. The box's real state is set afterwards from PowerManager in
        // updateBatteryOptText(); that change matches the real state and opens nothing.
        batteryOptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                try {
                    if (Build.VERSION.SDK_INT >= 23) {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (isChecked == pm.isIgnoringBatteryOptimizations(getPackageName())) return;
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivityForResult(intent, BATTERY_OPTIMIZATION_REQUEST);
                    }
                }
                catch (Exception ex){
                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.cont_24), Toast.LENGTH_LONG).show();
                }
            }
        });

        silentModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) applySilentMode(true);
                else applySilentMode(false);
            }
        });

        // This box and the pickup, screen-lock, pis, auto-exec, cable and power-off boxes below
        // each save their own boolean key on every change, with no other effect.
        notificationModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) saveNotificationMode(true);
                else saveNotificationMode(false);
            }
        });

        pickupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) savePickupMode(true);
                else savePickupMode(false);
            }
        });

        screenLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) saveScreenLock(true);
                else saveScreenLock(false);
            }
        });

        pisModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) saveSndCnn(true);
                else saveSndCnn(false);
            }
        });

        autoExecCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) saveAutoExecMode(true);
                else saveAutoExecMode(false);
            }
        });

        cableOffCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) saveCableOff(true);
                else saveCableOff(false);
            }
        });

        // Goes through toggleHaMode, which may force the box back off when the app cannot write
        // system settings.
        haModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) toggleHaMode(true);
                else toggleHaMode(false);
            }
        });

        powerOffCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) savePowerOff(true);
                else savePowerOff(false);
            }
        });

        // Game mode needs the overlay permission first; its result goes on to scheduleAlarm in
        // onActivityResult.
        gameModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    saveGameMode(false);
                } else if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(SettingActivity.this)) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION_REQUEST);
                } else {
                    scheduleAlarm();
                }
            }
        });

        // Any touch down or up on the scroll area stops the preview and its animation. Returning
        // false leaves the event unconsumed, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // release player
                        releasePlayer();
                        stopMotionAnimation();
                        break;
                }
                return false;
            }
        });

        initAds();
    }

    @Override
    protected void onDestroy() {
        // Restoring volumes here as well means leaving by any path other than closeSettings still
        // puts them back. Running restoreVolume twice only writes the same saved value again.
        if (adView != null) {
            adView.destroy();
        }
        releasePlayer();
        restoreVolume();
        super.onDestroy();
    }

    public void onEndClicked(View view){
        showTimePicker("E");
    }

    /**
     * Lowers the volume by one step, never below 0. setProgress already triggers the bar listener,
     * which sets the stream; setVolumeLevel then sets and stores it again before the preview
     * plays. Any exception is ignored.
     */
    public void onMinusBtnClicked(View view) {
        try {
            int newProgressValue = volumeSeekBar.getProgress() - 1;
            if(newProgressValue < 0) newProgressValue = 0;
            volumeSeekBar.setProgress(newProgressValue);
            volumeText.setText(String.valueOf(newProgressValue));
            setVolumeLevel(newProgressValue);
            playPreviewSound();
        }
        catch (Exception ex){}
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Raises the volume by one step, capped at the maximum of the active stream. With a maximum of
     * 15, progress 15 becomes 16 and is cut back to 15, and the preview still plays.
     */
    public void onPlusBtnClicked(View view) {
        int newProgressValue = volumeSeekBar.getProgress();
        newProgressValue++;
        boolean isRingTone = prefs.getBoolean("isRingTone", false);
        if (!isRingTone) newProgressValue = (newProgressValue <= maxVolume) ? newProgressValue : maxVolume;
        else newProgressValue = (newProgressValue <= maxRingVolume) ? newProgressValue : maxRingVolume;
        volumeSeekBar.setProgress(newProgressValue);
        volumeText.setText(String.valueOf(newProgressValue));
        setVolumeLevel(newProgressValue);
        playPreviewSound();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both storage results open the music picker when granted. A denied read-only request
        // shows a 7000 ms guide dialog, while a denied read-and-write request goes to
        // handlePermissionDenied to choose between a guide and the app settings dialog. Other
        // request codes are passed to the base class.
        if (requestCode != -1) {
            switch (requestCode) {
                case READ_STORAGE_PERMISSION_REQUEST_Q:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openMusicPicker();
                    } else {
                        showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.info_auth_text), 7000);
                    }
                    break;
                case READ_STORAGE_PERMISSION_REQUEST:
                    try {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            openMusicPicker();
                        } else {
                            handlePermissionDenied();
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    public void onStartClicked(View view) {
        showTimePicker("S");
    }

    /**
     * Turns game mode on: it stops BatteryManageService if it is running, marks the box and
     * "nGameMode", and sets a daily repeating wakeup alarm for AlarmReceiver. The broadcast uses a
     * fixed request code with FLAG_UPDATE_CURRENT, so a later call reuses the same PendingIntent
     * with new extras, and AlarmManager replaces the earlier alarm rather than adding one.
     */
    public void scheduleAlarm() {
        if (isServiceRunning()) {
            stopService(new Intent(this, BatteryManageService.class));
        }
        gameModeCheckBox.setChecked(true);
        saveGameMode(true);

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching array indexes 1
        // to 7. On a Wednesday, value 4, only index 4 is false.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Index 0 is unused; every weekday except today is enabled
        boolean[] weekdays = {false, today != 1, today != 2, today != 3, today != 4, today != 5, today != 6, today != 7};

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("weekday", weekdays);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, GAME_MODE_ALARM_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        // Sets the first trigger ten seconds from now. The lenient Calendar carries the overflow,
        // so second 55 plus 10 becomes second 5 of the next minute.
        calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) + 10);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Stores the chosen volume; refreshSettings reads it back with 5 as the default.
     */
    public void saveVolume(int volume){
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nVolume", volume);
        editor.apply();
    }
    /**
     * Shows the write-settings question used by toggleHaMode. Confirm dismisses it and opens this
     * app's write-settings page; if no activity handles that page, the general write-settings
     * screen is tried. The guide dialog appears only when the first attempt throws something else
     * or both attempts fail, and the isFinishing checks keep the dialog off a closing activity.
     */
    public void showQuestionDialog(String alertMsg) {
        try {
            if (isFinishing()) return;
            final Dialog questionDialog;
            questionDialog = new Dialog(this);
            questionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            questionDialog.setContentView(R.layout.activity_question_dialog);
            questionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView textView = questionDialog.findViewById(R.id.txtContent);
            textView.setText(alertMsg);
            Button btnCancel = questionDialog.findViewById(R.id.buttonCancel);
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.buttonCancel) {
                        if (isFinishing()) return;
                        if (questionDialog != null && questionDialog.isShowing()) {
                            questionDialog.dismiss();
                        }
                    }
                }
            });
            Button btnConfirm = questionDialog.findViewById(R.id.buttonConfirm);
            btnConfirm.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.buttonConfirm) {
                        if (!isFinishing()) {
                            if (questionDialog != null && questionDialog.isShowing()) {
                                questionDialog.dismiss();
                            }
                        }
                        try {
                            if (Build.VERSION.SDK_INT >= 23) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(intent);
                            }
                            return;
                        } catch (ActivityNotFoundException e) {
                            try {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                                return;
                            } catch (Exception e1) {
                                Toast.makeText(SettingActivity.this, getResources().getString(R.string.cont_24), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                        showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24), 3000);
                    }
                }
            });
            if (isFinishing()) return;
            questionDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a title and text in a borderless dialog that closes itself after delayMs milliseconds.
     * The Timer runs its task on a background thread; the task cancels its Timer so that thread
     * ends, and skips dismissing when the activity is finishing or the dialog is already gone. Any
     * exception while building the dialog is swallowed.
     */
    public void showGuideDialog(String title, String content, int delayMs) {
        try {
            if (isFinishing()) return;
            final Dialog guideDialog = new Dialog(this);
            guideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            guideDialog.setContentView(R.layout.dialog_guide);
            guideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView textView = guideDialog.findViewById(R.id.txt_content);
            TextView titleText = guideDialog.findViewById(R.id.txtTitle);
            titleText.setText(title);
            textView.setText(content);
            guideDialog.show();

            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if (isFinishing()) return;
                    if (guideDialog != null && guideDialog.isShowing()) {
                        guideDialog.dismiss();
                    }
                }
            };

            timer.schedule(task, delayMs);

        } catch (Exception e) { }
    }

    //Service 실행 유무.
    public boolean isServiceRunning() {

        // Scans the running services for BatteryManageService by its full class name written as a
        // string, so that string must change if the class is renamed or moved. From API 26 the
        // system lists only the caller's own services, which still covers this check. Any
        // exception gives false.
        boolean serviceRunning = false;
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);

            Iterator<ActivityManager.RunningServiceInfo> it = runningServices.iterator();

            while (it.hasNext()) {
                ActivityManager.RunningServiceInfo serviceInfo = it.next();
                if ("galtetia.batterychargealertmanagement.BatteryManageService".equals(serviceInfo.service.getClassName())) {
                    serviceRunning = true;
                }
            }
        }
        catch (Exception ex) { }

        return serviceRunning;
    }

    /**
     * Below API 23, storage permissions are granted at install, so the music picker opens
     * directly; otherwise checkStoragePermission decides.
     */
    public void btnUpdateClicked(View view) {
        if (Build.VERSION.SDK_INT < 23) {
            openMusicPicker();
        } else {
            checkStoragePermission();
        }
    }

    /**
     * Stops the note animation if one was started and hides its view.
     */
    public void stopMotionAnimation() {
        if (motionAnimation != null) motionAnimation.stop();
        motionImageView.setVisibility(View.GONE);
    }

    /**
     * Fills every control from stored values, with defaults such as volume 5, silent times 23:00
     * and 08:00, and the cable box on. It runs once in onCreate and again after the language
     * screen returns. On that second run the checkbox listeners are already attached, so a box
     * whose stored value differs from its shown state fires its listener.
     */
    public void refreshSettings(){
        if(Build.VERSION.SDK_INT >= 23) {
            findViewById(R.id.battery_opti_layout).setVisibility(View.VISIBLE);
            updateBatteryOptText();
        } else {
            findViewById(R.id.battery_opti_layout).setVisibility(View.GONE);
        }
        int volume = prefs.getInt("nVolume", 5);
        volumeSeekBar.setProgress(volume);
        volumeText.setText(String.valueOf(volume));

        boolean silentModeState = prefs.getBoolean("nSilentMode", false);
        silentModeCheckBox.setChecked(silentModeState);
        if (silentModeState) {
            showSilentControls();
        }
        silentStartText.setText(prefs.getString("nStartTime", "23:00"));
        silentEndText.setText(prefs.getString("nEndTime", "08:00"));
        notificationModeCheckBox.setChecked(prefs.getBoolean("nNotificationMode", false));
        pickupCheckBox.setChecked(prefs.getBoolean("nPickupMode", false));

        updateAlertModeText();
        updateNotiModeText();
        updateCautionText();
        updateTtsText();

        updateRingtoneText();
        screenLockCheckBox.setChecked(prefs.getBoolean("nShowViewScreenLcok", false));
        cableOffCheckBox.setChecked(prefs.getBoolean("cableOff", true));
        powerOffCheckBox.setChecked(prefs.getBoolean("powOff", false));
        pisModeCheckBox.setChecked(prefs.getBoolean("nSndCnn", false));
        autoExecCheckBox.setChecked(prefs.getBoolean("autoExecMode", false));
        haModeCheckBox.setChecked(prefs.getBoolean("haMode", false));
        gameModeCheckBox.setChecked(prefs.getBoolean("nGameMode", false));
        ringtoneNameText.setText(getRingtoneTitle());
        // Language id 0 shows a resource string and ids 2 to 78 show a fixed name. Id 1 and any
        // other value leave the text as the layout set it.
        int languageId = prefs.getInt("sLangRdo", 0);

        TextView languageText = findViewById(R.id.txtView2);

        if(languageId == 0) {
            languageText.setText(getResources().getString(R.string.cont_txt_6));
        } else if(languageId == 2){
            languageText.setText("English(US)");
        } else if(languageId == 3){
            languageText.setText("한국어");
        } else if(languageId == 4){
            languageText.setText("日本語");
        } else if(languageId == 5){
            languageText.setText("Italiano");
        } else if(languageId == 6){
            languageText.setText("Deutsch");
        } else if(languageId == 7){
            languageText.setText("Français");
        } else if(languageId == 8){
            languageText.setText("中文 (简体)");
        } else if(languageId == 9){
            languageText.setText("中文 (繁體)");
        } else if(languageId == 10){
            languageText.setText("Tiếng Việt");
        } else if(languageId == 11){
            languageText.setText("ภาษาไทย");
        } else if(languageId == 12){
            languageText.setText("Bahasa Indonesia");
        } else if(languageId == 13){
            languageText.setText("Español");
        } else if(languageId == 14){
            languageText.setText("Português (Brasil)");
        } else if(languageId == 15){
            languageText.setText("Português (Portugal)");
        } else if(languageId == 16){
            languageText.setText("ພາສາລາວ");
        } else if(languageId == 17){
            languageText.setText("\u1797\u17b6\u179f\u17b6\u1781\u17d2\u1798\u17c2\u179a");
        } else if(languageId == 18){
            languageText.setText("Af-Soomaali");
        } else if(languageId == 19){
            languageText.setText("Afrikaans");
        } else if(languageId == 20){
            languageText.setText("Azərbaycan dili");
        } else if(languageId == 21){
            languageText.setText("Bahasa Melayu");
        } else if(languageId == 22){
            languageText.setText("Basa Jawa");
        } else if(languageId == 23){
            languageText.setText("Bosanski");
        } else if(languageId == 24){
            languageText.setText("Català");
        } else if(languageId == 25){
            languageText.setText("Čeština");
        } else if(languageId == 26){
            languageText.setText("Dansk");
        } else if(languageId == 27){
            languageText.setText("Eesti");
        } else if(languageId == 28){
            languageText.setText("Euskara");
        } else if(languageId == 29){
            languageText.setText("Frysk");
        } else if(languageId == 30){
            languageText.setText("Gaeilge");
        } else if(languageId == 31){
            languageText.setText("Galego");
        } else if(languageId == 32){
            languageText.setText("Hausa");
        } else if(languageId == 33){
            languageText.setText("Hrvatski");
        } else if(languageId == 34){
            languageText.setText("Íslenska");
        } else if(languageId == 35){
            languageText.setText("Kiswahili");
        } else if(languageId == 36){
            languageText.setText("Kreyòl Ayisyen");
        } else if(languageId == 37){
            languageText.setText("Latviešu");
        } else if(languageId == 38){
            languageText.setText("Lietuvių");
        } else if(languageId == 39){
            languageText.setText("Magyar");
        } else if(languageId == 40){
            languageText.setText("Malagasy");
        } else if(languageId == 41){
            languageText.setText("Malti");
        } else if(languageId == 42){
            languageText.setText("Nederlands");
        } else if(languageId == 43){
            languageText.setText("Norsk (bokmål)");
        } else if(languageId == 44){
            languageText.setText("O'zbek");
        } else if(languageId == 45){
            languageText.setText("Polski");
        } else if(languageId == 46){
            languageText.setText("Română");
        } else if(languageId == 47){
            languageText.setText("Shqip");
        } else if(languageId == 48){
            languageText.setText("Slovenčina");
        } else if(languageId == 49){
            languageText.setText("Slovenščina");
        } else if(languageId == 50){
            languageText.setText("Suomi");
        } else if(languageId == 51){
            languageText.setText("Svenska");
        } else if(languageId == 52){
            languageText.setText("Türkçe");
        } else if(languageId == 53){
            languageText.setText("Ελληνικά");
        } else if(languageId == 54){
            languageText.setText("Беларуская");
        } else if(languageId == 55){
            languageText.setText("Български");
        } else if(languageId == 56){
            languageText.setText("кыргызча");
        } else if(languageId == 57){
            languageText.setText("Қазақша");
        } else if(languageId == 58){
            languageText.setText("Македонски");
        } else if(languageId == 59){
            languageText.setText("Монгол");
        } else if(languageId == 60){
            languageText.setText("Русский");
        } else if(languageId == 61){
            languageText.setText("Српски");
        } else if(languageId == 62){
            languageText.setText("Українська");
        } else if(languageId == 63){
            languageText.setText("ქართული");
        } else if(languageId == 64){
            languageText.setText("Հայերեն");
        } else if(languageId == 65){
            languageText.setText("\u200f\u05e2\u05d1\u05e8\u05d9\u05ea\u200f");
        } else if(languageId == 66){
            languageText.setText("\u200f\u0627\u0631\u062f\u0648\u200f");
        } else if(languageId == 67){
            languageText.setText("\u200f\u0627\u0644\u0639\u0631\u0628\u064a\u0629\u200f");
        } else if(languageId == 68){
            languageText.setText("\u200f\u067e\u069a\u062a\u0648\u200f");
        } else if(languageId == 69){
            languageText.setText("\u200f\u0641\u0627\u0631\u0633\u06cc\u200f");
        } else if(languageId == 70){
            languageText.setText("አማርኛ");
        } else if(languageId == 71){
            languageText.setText("नेपाली");
        } else if(languageId == 72){
            languageText.setText("मराठी");
        } else if(languageId == 73){
            languageText.setText("हिन्दी");
        } else if(languageId == 74){
            languageText.setText("বাংলা");
        } else if(languageId == 75){
            languageText.setText("ગુજરાતી");
        } else if(languageId == 76){
            languageText.setText("தமிழ்");
        } else if(languageId == 77){
            languageText.setText("తెలుగు");
        } else if(languageId == 78){
            languageText.setText("മലയാളം");
        }
    }

    /**
     * Back goes through closeSettings, so it also restores volumes, reports RESULT_OK and plays
     * the slide animation.
     */
    @Override
    public void onBackPressed() {
        closeSettings();
    }

    /**
     * Initializes the Mobile Ads SDK with an empty completion callback. loadAd is posted to the
     * container's message queue so it runs after layout, when the container has its real width.
     */
    public void initAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) { }
        });

        adContainer = findViewById(R.id.ad_view_container);
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    private void loadAd() {
        // 배너광고
        adView = new AdView(getApplicationContext());
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = getAdSize(adContainer);
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Shows a notice that back or an outside touch cannot dismiss; its confirm button is the only
     * place the storage permissions are requested. If the needed permissions are already granted,
     * confirming just closes it.
     */
    private void showPermissionDialog() {
        try {
            if (isFinishing()) return;
            final Dialog permissionDialog = new Dialog(this);
            permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            permissionDialog.setContentView(R.layout.dialog_notice_view);
            if (permissionDialog.getWindow() != null) {
                permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            permissionDialog.setCancelable(false);

            Button btnConfirm = permissionDialog.findViewById(R.id.bunConfirm);
            btnConfirm.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.bunConfirm) {
                        if (isFinishing()) return;
                        if (permissionDialog != null && permissionDialog.isShowing()) {
                            permissionDialog.dismiss();
                            // SDK_INT above P means API 29 and later. There only read access is
                            // requested, under READ_STORAGE_PERMISSION_REQUEST_Q; earlier versions
                            // ask for read and write under READ_STORAGE_PERMISSION_REQUEST.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                if (ActivityCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                ActivityCompat.requestPermissions(SettingActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_PERMISSION_REQUEST_Q);
                            } else {
                                if (ActivityCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                ActivityCompat.requestPermissions(SettingActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, READ_STORAGE_PERMISSION_REQUEST);
                            }
                        }
                    }
                }
            });
            if (isFinishing()) return;
            if (!permissionDialog.isShowing()) {
                permissionDialog.show();
            }
        }
        catch (Exception ex){ ex.printStackTrace(); }
    }

    /**
     * Stops the preview and restores the starting volumes before leaving for the music screen,
     * tagged with "parentview" set to "SETTING". On return, MUSIC_PICKER_REQUEST refreshes the
     * song row.
     */
    private void openMusicPicker() {
        releasePlayer();
        restoreVolume();
        Intent intent = new Intent(getApplicationContext(), MusicActivity.class);
        intent.putExtra("parentview", "SETTING");
        startActivityForResult(intent, MUSIC_PICKER_REQUEST);
    }

    private void checkStoragePermission() {
        // Called only on API 23 and later. Above Android P reading is enough; from M to P both
        // reading and writing are needed. When any is missing, the notice dialog is shown first
        // instead of requesting directly.
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openMusicPicker();
                } else {
                    showPermissionDialog();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openMusicPicker();
                } else {
                    showPermissionDialog();
                }
            }
        }
        catch (ActivityNotFoundException ex) { openMusicPicker(); }
    }

    /**
     * Decides what follows a denied read-and-write request, looking only at the write permission.
     * If the system would still show a rationale, a 7000 ms guide dialog explains the need. If it
     * would not, which is also the case after the user chose not to be asked again, the app
     * settings dialog is offered; if write turns out granted, the picker opens.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void handlePermissionDenied() {
        boolean shouldShowPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED && shouldShowPermissionRationale) {
            showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.info_auth_text), 7000);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED && !shouldShowPermissionRationale) {
            showAppSettingsDialog();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openMusicPicker();
        }
    }

    /**
     * Sets the box and guide text from the real exemption state. It runs before the box listener
     * exists in onCreate, and again after the system list returns, when the listener sees a
     * matching state and does nothing.
     */
    private void updateBatteryOptText() {
        if(Build.VERSION.SDK_INT < 23){return;}
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (pm.isIgnoringBatteryOptimizations(this.getPackageName())) {
                batteryOptCheckBox.setChecked(true);
                batteryGuideText.setText(getResources().getString(R.string.c_13));
            } else {
                batteryOptCheckBox.setChecked(false);
                batteryGuideText.setText(getResources().getString(R.string.c_12));
            }
        }
    }

    private void updateRingtoneText() {
        // With "isRingTone" off, shows the alarm sound summary; with it on, shows the title of the
        // ringtone at "ringToneUri". Any failure, such as getRingtone returning null for an
        // unknown URI, falls back to the summary.
        try {
            SharedPreferences settingPreferences = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
            boolean isRingTone = settingPreferences.getBoolean("isRingTone", false);
            if (!isRingTone) {
                songText.setText(getAlarmSoundSummary());
            } else {
                String ringToneUriStr = settingPreferences.getString("ringToneUri", "");
                Uri alarmURI = Uri.parse(ringToneUriStr);
                new RingtoneManager(this);
                Ringtone ringtone = RingtoneManager.getRingtone(this, alarmURI);
                String titleText = getResources().getString(R.string.content_txt_49) + "\n" + ringtone.getTitle(this);
                songText.setText(titleText);
            }
        }
        catch (Exception ex){
            songText.setText(getAlarmSoundSummary());
        }
    }

    private String getRingtoneTitle() {
        // Returns the label and title of the ringtone stored under "pfrt" by the picker result,
        // not "ringToneUri". Any exception or NoClassDefFoundError yields an empty string, which
        // blanks the name row.
        String currentText = "";
        try {
            SharedPreferences settingPreferences = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
            String ringtoneUriString = settingPreferences.getString("pfrt", "");
            Uri ringtoneUri = Uri.parse(ringtoneUriString);
            new RingtoneManager(this);
            Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
            currentText = getResources().getString(R.string.content_txt_49) + "\n" + ringtone.getTitle(this);
        }
        catch (NoClassDefFoundError | Exception e) {}
        return currentText;
    }

    private void restoreVolume() {
        // Writes back the volume recorded in onCreate for the stream that "isRingTone" selects
        // now. FLAG_PLAY_SOUND makes the system play its volume-change sound, and a failure opens
        // the Do Not Disturb access screen.
        try {
            if (audioManager != null) {
                boolean isRingTone = prefs.getBoolean("isRingTone", false);
                if (!isRingTone) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                else audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, AudioManager.FLAG_PLAY_SOUND);
            }
        }
        catch (Exception ex) {
            openNotificationPolicySettings();
        }
    }

    private void releasePlayer() {
        // Nulling after release lets playPreviewSound build a new player next time. With no player
        // this does nothing, so callers may invoke it repeatedly.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is never checked, so each request code refreshes its row whatever the
        // outcome. Ringtone results without data or without a picked URI change nothing.
        Log.e("TAG", "onActivityResult: resultCode = " + resultCode + "   requestCode : " + requestCode);
        if (requestCode == OVERLAY_PERMISSION_REQUEST) {            // 오버레이 권한을 허용하였는지 검사하는 부분.
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(this)) {
                    // SYSTEM_ALERT_WINDOW 가 permit일때.
                    // 알람매니저 등록하는 함수.
                    scheduleAlarm();
                } else {
                    // SYSTEM_ALERT_WINDOW 가 denied일때.
                    Toast.makeText(this, getResources().getString(R.string.cont_19), Toast.LENGTH_SHORT).show();
                    // 실패 했으므로 다시 이 기능을 꺼야함.
                    gameModeCheckBox.setChecked(false);
                }
            }
        }
        else if (requestCode == RINGTONE_PICKER_REQUEST && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                String uriString = uri.toString();
                SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pfrt", uriString);
                // commit writes "pfrt" before getRingtoneTitle reads it back on the next line.
                editor.commit();
                ringtoneNameText.setText(getRingtoneTitle());
            }
        }
        else if (requestCode == TTS_REQUEST) {
            updateTtsText();
        }
        else if (requestCode == LANGUAGE_SETTING_REQUEST) {
            // refreshSettings holds the language row.
            refreshSettings();
        }
        else if (requestCode == CAUTION_SETTING_REQUEST) {
            updateCautionText();
        }
        else if (requestCode == NOTIFICATION_SETTING_REQUEST) {
            updateNotiModeText();
        }
        else if (requestCode == VIBRATE_SETTING_REQUEST) {
            updateAlertModeText();
        }
        else if (requestCode == MUSIC_PICKER_REQUEST) {
            updateRingtoneText();
        }
        else if (requestCode == BATTERY_OPTIMIZATION_REQUEST) {  // 배터리예외처리 설정 화면 종료후 서비스 시작
            updateBatteryOptText();
            // The service is started whether or not the exemption was granted; startBatteryService
            // skips it when already running.
            startBatteryService();
        }
    }

    private String getAlarmSoundSummary() {
        // Builds the song row text from the label plus a default name. The name stored under "asn"
        // replaces the default only when "asp" is non-empty and its media item still exists, and
        // any exception keeps the default.
        String alarmText = getResources().getString(R.string.content_txt_49) + "\n" + getResources().getString(R.string.content_txt_50);
        SharedPreferences settingPreferences = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        String alarmPath = settingPreferences.getString("asp", "");
        if (StringUtil.isEmpty(alarmPath)) return alarmText;
        try {
            Uri alarmURI = Uri.parse("content://media" + alarmPath);
            if (MediaUriUtils.exists(getApplicationContext(), alarmURI)) {
                String alarmSoundName = settingPreferences.getString("asn", "");
                alarmText = getResources().getString(R.string.content_txt_49) + "\n" + alarmSoundName;
            }
        } catch (Exception exception) { }
        return alarmText;
    }

    /**
     * 권한 거부로 인한 알림 창 보기
     */
    public void showAppSettingsDialog() {
        // Offers this app's details page in system settings, where a permission the system will no
        // longer ask for can still be granted by hand. Confirm dismisses the dialog and starts
        // that page in a new task; a failure to open it is ignored.
        try {
            if (isFinishing())
                return;
            final Dialog questionDialog = new Dialog(this);
            questionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            questionDialog.setContentView(R.layout.activity_question_dialog);
            questionDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));

            TextView textView = questionDialog.findViewById(R.id.txtContent);
            textView.setText(getResources().getString(R.string.info_auth_text));
            Button btnCancel = questionDialog.findViewById(R.id.buttonCancel);
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.buttonCancel) {
                        if (isFinishing()) {
                            return;
                        }
                        if (questionDialog != null && questionDialog.isShowing()) {
                            questionDialog.dismiss();
                        }
                    }
                }
            });

            Button btnConfirm = questionDialog.findViewById(R.id.buttonConfirm);
            btnConfirm.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.buttonConfirm) {
                        if (!isFinishing()) {
                            if (questionDialog != null && questionDialog.isShowing()) {
                                questionDialog.dismiss();
                            }
                        }

                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) { }
                    }
                }
            });

            if (isFinishing()) {
                return;
            }
            questionDialog.show();
        } catch (Exception e) {
        }

    }

}
