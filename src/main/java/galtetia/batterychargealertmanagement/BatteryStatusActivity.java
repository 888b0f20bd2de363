/*
 * Shows a battery status screen whose flow is chosen by the intent's "action" extra. A full-charge
 * alert plays a sound, vibrates, or both, and stops on unplugging, on tilting the phone, or when
 * playback ends, depending on settings. A connect notice gives a short buzz, plays the
 * notification sound and closes. A low-battery notice speaks or shows a message and plays a sound.
 * onCreate reads the "ratio" extra and the "Y_PREF" preferences, drives the gauge, and sets up
 * players, vibration, a gyroscope listener and a power-disconnect receiver; alarmPlayer and
 * ringtonePlayer are shared by all these callbacks, and onDestroy undoes what the flows changed.
 * An adaptive banner ad is loaded once its container has been laid out.
 */
package galtetia.batterychargealertmanagement;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import galtetia.batterychargealertmanagement.common.BasePrefActivity;
import galtetia.batterychargealertmanagement.common.NotificationHelper;
import galtetia.batterychargealertmanagement.common.StringUtil;
import galtetia.batterychargealertmanagement.common.TtsSpeaker;
import galtetia.batterychargealertmanagement.common.MediaUriUtils;
import galtetia.batterychargealertmanagement.common.task.PrefWriteTask;
import galtetia.batterychargealertmanagement.common.task.AlertTimings;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends BasePrefActivity, which supplies the putIntPref calls used by the low-battery flow,
 * since no such method is declared in this class.
 */
public class BatteryStatusActivity extends BasePrefActivity {

    /**
     * Five gauge segments with bar1 lowest and bar5 highest; the level methods clear the
     * backgrounds of segments above the level and animate or fill the ones below.
     */
    Button bar1, bar2, bar3, bar4, bar5;
    TextView ratioText;
    TextView musicText;
    Vibrator vibrator;
    RelativeLayout mainLayout, batteryLayout;
    ImageView batteryLineImage, batteryLinePlusImage;
    /**
     * Handle to the "Y_PREF" store, opened in onCreate; several helpers reopen the same file by
     * name instead of using this field.
     */
    SharedPreferences prefs;
    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Plays either a media-store item or the bundled raw sound; null whenever nothing is playing,
     * because every release path also nulls it and the other code tests for null.
     */
    protected MediaPlayer alarmPlayer = null;
    /**
     * Plays a ringtone uri on the ring stream; kept null when idle, like alarmPlayer, so the stop
     * paths can tell which player is active.
     */
    protected MediaPlayer ringtonePlayer = null;

    private Ringtone ringtone;
    TextView playStateText;
    private RingtoneManager ringtoneManager;
    boolean receiverRegistered = false;

    private AudioManager audioManager = null;
    /**
     * Set by checkSilentMode when the current time is inside the quiet window; while true,
     * playAlarm plays nothing and the vibration switches are skipped. As a static, its value is
     * shared by all instances and persists in the process until checkSilentMode runs again.
     */
    private static boolean silentNow;
    /**
     * Volume of the alert stream captured by adjustVolume before it applies nVolume, and written
     * back by restoreVolume.
     */
    private int savedVolume = 0;
    private SensorManager sensorManager = null;
    private SensorEventListener gyroListener;
    private ImageView motionImage;
    /**
     * Kept across playAlarm calls and read by its completion listener, which rechecks whether the
     * uri still exists.
     */
    Uri alarmUri = null;

    /**
     * Registered only in the full-charge flow. On unplugging it releases whichever player is
     * active, restores the stream volume, cancels vibration, shows the stopped animation, and
     * closes the screen 5 s later so the final state stays visible.
     */
    private BroadcastReceiver powerDisconnectReceiver = new BroadcastReceiver() {
        Intent receivedIntent;
        @Override
        public void onReceive(Context context, Intent intent) {
            receivedIntent = intent;
            if (receivedIntent != null) {
                String action = receivedIntent.getAction();
                if (action != null) {
                    if (receivedIntent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                        if (alarmPlayer != null) {
                            alarmPlayer.release();
                            alarmPlayer = null;
                            // restoreVolume runs once for each player released here.
                            restoreVolume();
                        }
                        if (ringtonePlayer != null) {
                            ringtonePlayer.release();
                            ringtonePlayer = null;
                            restoreVolume();
                        }
                        cancelVibration();
                        stopMusicAnimation();
                        finishAfterDelay(5000);
                    }
                }
            }
        }
    };

    /**
     * Gets the anchored adaptive banner size from the container width in dp. Before layout the
     * container width is 0, so the full screen width is used instead. Example: a 1080-pixel
     * container at density 2.75 gives 1080 / 2.75 = 392.7, truncated to 392 dp.
     */
    private AdSize computeAdSize(FrameLayout adaptiveAdContainer) {
        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;

        float adWidthPixels = adaptiveAdContainer.getWidth();

        // A zero width means the container has not been measured yet.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Fades in the main layout, then picks the top lit segment in 20-point bands. 80-99 animates
     * bar5; 60-79 clears bar5 and animates bar4; and so on down to below 20, which clears bar2 to
     * bar5 and animates bar1. A level of exactly 100 skips the bars, leaving their layout
     * backgrounds as they are. Example: level 65 clears bar5 and fades bar4.
     */
    private void showBatteryLevel(int level) {
        // A failed animation load is ignored so the bars below are still updated.
        try {
            Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            mainLayout.setAnimation(animationFadeIn);
        } catch (Exception ignore) {
        }
        if (level != 100) {
            if (level >= 80) {
                fadeInBar(bar5);
            } else if (level >= 60) {
                bar5.setBackground(null);
                fadeInBar(bar4);
            } else if (level >= 40) {
                bar5.setBackground(null);
                bar4.setBackground(null);
                fadeInBar(bar3);
            } else if (level >= 20) {
                bar5.setBackground(null);
                bar4.setBackground(null);
                bar3.setBackground(null);
                fadeInBar(bar2);
            } else if (level < 20) {
                bar5.setBackground(null);
                bar4.setBackground(null);
                bar3.setBackground(null);
                bar2.setBackground(null);
                fadeInBar(bar1);
            }
        }
    }

    /**
     * Attaches the bar_fade animation to one segment and leaves its background unchanged.
     */
    private void fadeInBar(Button bar) {
        Animation barAnimation = AnimationUtils.loadAnimation(this, R.anim.bar_fade);
        bar.setAnimation(barAnimation);
    }

    /**
     * Used by the low-battery flow. It swaps the outline images to their sero variants, then fills
     * segments from the bottom: ratio 30 and over fills bar1 to bar3, 20-29 fills bar1 and bar2,
     * and below 20 fills only bar1. bar4 and bar5 are cleared in every case. Example: ratio 25
     * fills bar1 and bar2.
     */
    private void updateBarBackgrounds(int ratio) {
        batteryLinePlusImage.setBackgroundResource(R.drawable.battery_line_sero_plus_xml);
        batteryLineImage.setBackgroundResource(R.drawable.battery_line_sero_xml);
        if (ratio >= 30) {
            bar5.setBackground(null);
            bar4.setBackground(null);
            bar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            bar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
        } else if (ratio >= 20) {
            bar5.setBackground(null);
            bar4.setBackground(null);
            bar3.setBackground(null);
            bar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
        } else if (ratio < 20) {
            bar5.setBackground(null);
            bar4.setBackground(null);
            bar3.setBackground(null);
            bar2.setBackground(null);
        }
        bar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
    }

    /**
     * Only request code 1019 is acted on, by running handleNotificationPolicy again once the
     * caller returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1019) {
            handleNotificationPolicy();
        }
    }

    /**
     * Stops any running vibration pattern if the device reports a vibrator; exceptions are
     * swallowed so the stop paths that call this carry on.
     */
    public void cancelVibration() {
        try {
            if (vibrator.hasVibrator()) {
                vibrator.cancel();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Called only when nPickupMode is set, and before playAlarm, so tilting the phone can silence
     * the alert. Each call creates a new GyroscopeListener whose angle sums start at zero and
     * stores it in gyroListener for unregistering. Errors are printed, and the alert then runs
     * without pickup detection.
     */
    private void registerGyroscope() {
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor sensor = null;
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }
            gyroListener = new GyroscopeListener();
            // SENSOR_DELAY_NORMAL is enough for the coarse tilt test in GyroscopeListener.
            sensorManager.registerListener(gyroListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until registerGyroscope has set sensorManager, so the stop and completion paths
     * can call it in every flow.
     */
    private void unregisterGyroscope() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(gyroListener);
        }
    }

    /**
     * Schedules finish() on a java.util.Timer background thread after delayMillis. Each call
     * creates its own Timer, and none of the stop paths cancels it.
     */
    private void finishAfterDelay(int delayMillis) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, delayMillis);
    }

    /**
     * Starts the full-charge sound. Outside the quiet window with isRingTone false, it plays the
     * media-store item named by "asp" when MediaUriUtils.exists finds it, or the bundled
     * frog_hongnanpa sound otherwise, and shows its title. With isRingTone true, it plays
     * "ringToneUri" once on the ring stream. Inside the quiet window nothing plays, but the track
     * panel is shown with the stopped animation. Any exception silently aborts the rest.
     */
    private void playAlarm() {
        try {
            // Drops any player left from an earlier call so two alarms never overlap.
            releaseAlarmPlayer();
            final String asp = prefs.getString("asp", "");
            if (!StringUtil.isEmpty(asp)) {
                // asp is a path appended to the media authority. When asp is empty, alarmUri
                // keeps its earlier value.
                alarmUri = Uri.parse("content://media" + asp);
            }
            // silentNow was just set by checkSilentMode, which onCreate calls before any
            // playAlarm.
            if (!silentNow) {
                final boolean isRingTone = prefs.getBoolean("isRingTone", false);
                if (!isRingTone) {
                    boolean mediaExists;
                    // An empty asp counts as no custom sound, so the bundled file is used without
                    // a lookup.
                    if (StringUtil.isEmpty(asp)) {
                        mediaExists = false;
                    } else
                        mediaExists = MediaUriUtils.exists(getApplicationContext(), alarmUri);
                    if (mediaExists) {
                        alarmPlayer = new MediaPlayer();
                        alarmPlayer.setDataSource(this, alarmUri);
                        // prepare is synchronous; if it throws, the outer catch abandons the
                        // alarm.
                        alarmPlayer.prepare();
                    } else {
                        // MediaPlayer.create returns null when it fails, hence the null check that
                        // follows.
                        alarmPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
                    }
                    if (alarmPlayer != null) {
                        if (!alarmPlayer.isPlaying())
                            alarmPlayer.start();
                    }
                    // Decides at each play-through whether to repeat or stop. If the custom sound
                    // still exists, nIsRepeat restarts it; otherwise the player is released, and
                    // the screen closes only when nBatteryLevel is under 100. With the bundled
                    // sound, nBatteryLevel under 100 closes the screen, while 100 restarts it and
                    // stops pickup detection. Example: empty asp with the default nBatteryLevel of
                    // 100 restarts the frog sound until unplugging or the close button.
                    alarmPlayer.setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Existence is checked again at each completion rather than reused
                            // from the start of playback.
                            boolean mediaExists;
                            if (StringUtil.isEmpty(asp)) {
                                mediaExists = false;
                            } else
                                mediaExists = MediaUriUtils.exists(getApplicationContext(), alarmUri);
                            if (mediaExists) {
                                boolean nIsRepeat = prefs.getBoolean("nIsRepeat", false);
                                if (!nIsRepeat) {
                                    unregisterGyroscope();
                                    // Released and nulled before stopAndFinish, whose own release
                                    // then finds null and skips.
                                    alarmPlayer.release();
                                    alarmPlayer = null;
                                    stopMusicAnimation();
                                    if (prefs.getInt("nBatteryLevel", 100) < 100)
                                        stopAndFinish();
                                } else {
                                    if (mp != null) {
                                        mp.start();
                                    }
                                }
                            } else if (StringUtil.isEmpty(asp)) {
                                if (prefs.getInt("nBatteryLevel", 100) < 100)
                                    stopAndFinish();
                                else {
                                    unregisterGyroscope();
                                    if (mp != null)
                                        mp.start();
                                }
                            } else if (MediaUriUtils.exists(getApplicationContext(), alarmUri)) {
                                boolean nIsRepeat = prefs.getBoolean("nIsRepeat", false);
                                if (!nIsRepeat) {
                                    unregisterGyroscope();
                                    alarmPlayer.release();
                                    alarmPlayer = null;
                                    stopMusicAnimation();
                                    if (prefs.getInt("nBatteryLevel", 100) < 100)
                                        stopAndFinish();
                                } else {
                                    if (mp != null) {
                                        mp.start();
                                    }
                                }
                            } else {
                                if (prefs.getInt("nBatteryLevel", 100) < 100)
                                    stopAndFinish();
                                else {
                                    unregisterGyroscope();
                                    if (mp != null)
                                        mp.start();
                                }
                            }
                        }
                    });
                    // Releases and nulls the player on a playback error; returning false tells
                    // MediaPlayer the error was not handled, so it then calls the completion
                    // listener.
                    alarmPlayer.setOnErrorListener(new OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            alarmPlayer.release();
                            alarmPlayer = null;
                            return false;
                        }
                    });
                    // Called after the listeners are set so the panel and animation appear only
                    // once playback is set up.
                    showMusicPlayer();
                } else {
                    try {
                        releaseRingtonePlayer();
                        Uri ringToneUri = Uri.parse(prefs.getString("ringToneUri", ""));
                        ringtoneManager = new RingtoneManager(this);
                        // The Ringtone is used here only for its display title.
                        ringtone = ringtoneManager.getRingtone(this, ringToneUri);
                        ringtonePlayer = new MediaPlayer();
                        ringtonePlayer.setDataSource(this, ringToneUri);
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        if (am != null) {
                            // With the ring stream muted the player is never prepared or started.
                            // The title and animation are still shown, and because nothing plays,
                            // the completion listener never runs.
                            if (am.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                // Looping is off so completion fires, letting the listener apply
                                // nIsRepeat itself.
                                ringtonePlayer.setLooping(false);
                                ringtonePlayer.prepare();
                                ringtonePlayer.start();
                            }
                        }
                        String title = ringtone.getTitle(this);
                        final LinearLayout musicLayout = findViewById(R.id.musicLayout);
                        musicLayout.setVisibility(View.VISIBLE);
                        musicText.setText(title);
                        motionImage.setBackgroundResource(R.drawable.music_motion_list);
                        AnimationDrawable musicFrame = (AnimationDrawable) motionImage
                                .getBackground();
                        musicFrame.start();
                        ringtonePlayer.setOnCompletionListener(new OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // nIsRepeat restarts the ringtone. Otherwise it is released, and
                                // the screen closes only when nBatteryLevel is under 100; at 100
                                // it stays open with the stopped animation.
                                boolean nIsRepeat = prefs.getBoolean("nIsRepeat", false);
                                if (nIsRepeat) {
                                    if (mp != null) {
                                        mp.start();
                                    }
                                } else {
                                    unregisterGyroscope();
                                    releaseRingtonePlayer();
                                    stopMusicAnimation();
                                    if (prefs.getInt("nBatteryLevel", 100) < 100)
                                        stopAndFinish();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Quiet-window path: shows which sound would have played, with the stopped
                // animation, and plays nothing.
                final boolean isRingTone = prefs.getBoolean("isRingTone", false);
                if (!isRingTone) {
                    // showMusicPlayer starts the playing frames, which stopMusicAnimation replaces
                    // at once with the stop frames.
                    showMusicPlayer();
                    stopMusicAnimation();
                } else {
                    stopMusicAnimation();
                    final LinearLayout musicLayout = findViewById(R.id.musicLayout);
                    musicLayout.setVisibility(View.VISIBLE);
                    Uri ringToneUri = Uri.parse(prefs.getString("ringToneUri", ""));
                    ringtoneManager = new RingtoneManager(this);
                    ringtone = ringtoneManager.getRingtone(this, ringToneUri);
                    String title = ringtone.getTitle(this);
                    musicText.setText(title);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Turns now, nStartTime and nEndTime ("HH:mm", defaults 23:00 and 08:00) into minutes since
     * midnight and sets silentNow when now falls in the window. Only outside the window, or with
     * nSilentMode off, does adjustVolume run, so quiet hours leave the stream volume alone.
     * Example: the defaults give start 1380 and end 480; at 07:30 now is 450, which is at most
     * 480, so silentNow is true.
     */
    private void checkSilentMode() {
        SharedPreferences pref = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        final boolean nSilentMode = pref.getBoolean("nSilentMode", false);
        if (nSilentMode) {
            final Calendar rightNow = Calendar.getInstance();
            // Example: 14:30 gives 14 * 60 + 30 = 870.
            final int nowTime = (rightNow.get(Calendar.HOUR_OF_DAY) * 60) + rightNow.get(Calendar.MINUTE);
            final String startTimeStr = pref.getString("nStartTime", "23:00");
            final String endTimeStr = pref.getString("nEndTime", "08:00");
            final String[] startParts = startTimeStr.split(":");
            final String[] endParts = endTimeStr.split(":");
            final String startHour = startParts[0];
            final String endHour = endParts[0];
            final String startMinute = startParts[1];
            final String endMinute = endParts[1];
            final int startTime = (Integer.parseInt(startHour) * 60) + Integer.parseInt(startMinute);
            final int endTime = (Integer.parseInt(endHour) * 60) + Integer.parseInt(endMinute);
            // the silent window may wrap past midnight
            if ((startTime > endTime
                    && ((nowTime >= startTime && nowTime <= 1440) || (nowTime <= endTime ))) || (startTime < endTime && (nowTime >= startTime && nowTime <= endTime))) {
                // Reached when start > end and now is at or after start or at or before end, or
                // when start < end and now lies between them inclusive. Equal start and end never
                // reach here, so such a window is never active.
                silentNow = true;
            } else {
                silentNow = false;
                adjustVolume();
            }
        } else {
            silentNow = false;
            adjustVolume();
        }
    }

    /**
     * Releasing also nulls the field, so a second call does nothing.
     */
    private void releaseAlarmPlayer() {
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    private void releaseRingtonePlayer() {
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    /**
     * Stops the sound before closing; vibration, sensor and volume are undone in onDestroy.
     */
    @Override
    public void onBackPressed() {
        stopAndFinish();
    }

    public void onCloseBtnClicked(View v) {
        stopAndFinish();
    }

    /**
     * Shared stop path for back, the close button and playback end. It releases both players and
     * finishes; the receiver, sensor, volume and vibration are undone later in onDestroy.
     */
    private void stopAndFinish() {
        try {
            releaseAlarmPlayer();
            releaseRingtonePlayer();
            finish();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds views, preferences and ads, then branches on the "action" extra. "fulled" or
     * "TRICKLE_FULL" runs the full-charge alert, "start" the connect notice and "tts" the
     * low-battery notice. Any other action, or no intent, finishes at once. Runtime exceptions end
     * setup silently.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_status);
        mainLayout = findViewById(R.id.relLayout1);
        batteryLayout = findViewById(R.id.batteryRelayout);
        batteryLineImage = findViewById(R.id.imageView2);
        batteryLinePlusImage = findViewById(R.id.imageView9);
        bar1 = findViewById(R.id.bar1);
        bar2 = findViewById(R.id.bar2);
        bar3 = findViewById(R.id.bar3);
        bar4 = findViewById(R.id.bar4);
        bar5 = findViewById(R.id.bar5);
        ratioText = findViewById(R.id.ratioTxt);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        playStateText = findViewById(R.id.tv_playState);
        motionImage = findViewById(R.id.imgViewMotion);
        musicText = findViewById(R.id.musicTxt);
        prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        initAds();
        try {
            Intent intent = getIntent();
            if (intent != null) {
                // From Android 10 up, opening this screen cancels every notification this app is
                // showing.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                }
                final String action = intent.getStringExtra("action");
                final int ratio = intent.getIntExtra("ratio", 0);
                // "ratio" defaults to 0 and is shown as a percentage in every branch.
                ratioText.setText(String.valueOf(ratio) + "%");
                if (action != null && (action.equals("fulled") || action.equals("TRICKLE_FULL"))) {
                    showBatteryLevel(ratio);
                    // Runs before any alert so silentNow and the stream volume are set before
                    // playAlarm and the vibration switch read them.
                    checkSilentMode();
                    final boolean nNotificationMode = prefs.getBoolean("nNotificationMode", false);
                    // Skipped when the activity is already finishing.
                    if (nNotificationMode && !isFinishing()) {
                        NotificationHelper.showCompleteNotification(getApplicationContext());
                    }
                    // nAlertMode 0 plays sound only; any value other than 0 or 1 plays sound and
                    // also vibrates.
                    final int nAlertMode = prefs.getInt("nAlertMode", 0);
                    final boolean nPickupMode = prefs.getBoolean("nPickupMode", false);
                    if (nAlertMode == 0) {

                        if (nPickupMode) {
                            registerGyroscope();
                        }
                        playAlarm();

                    } else if (nAlertMode == 1) { // 진동만 사용
                        if (!silentNow) {
                            final int nVibrateVal = prefs.getInt("nVibrateVal", 0);
                            // nVibrateVal picks a pattern from AlertTimings. Repeat index 0 loops
                            // the pattern from its start until cancelVibration; case 3 uses the
                            // single-duration overload, which stops by itself. Values outside 0 to
                            // 4 do not vibrate.
                            switch (nVibrateVal) {
                                case 0: // 연속
                                    vibrator.vibrate(AlertTimings.stepTimes, 0);
                                    break;
                                case 1: // 휴식진동
                                    vibrator.vibrate(AlertTimings.stepHolds, 0);
                                    break;
                                case 2: // 고무줄
                                    vibrator.vibrate(AlertTimings.longPattern(), 0);
                                    break;
                                case 3: // 3연타
                                    vibrator.vibrate(AlertTimings.timeoutMillis);
                                    break;
                                case 4: // 4연타
                                    vibrator.vibrate(AlertTimings.shortPattern(), 0);
                                    break;
                            }
                        }
                    } else {

                        if (nPickupMode) {
                            registerGyroscope();
                        }
                        // Sound starts before the vibration pattern, and both are skipped in the
                        // quiet window.
                        playAlarm();
                        if (!silentNow) {
                            final int nVibrateVal = prefs.getInt("nVibrateVal", 0);
                            // Same pattern choice as the vibration-only mode.
                            switch (nVibrateVal) {
                                case 0: // 연속
                                    vibrator.vibrate(AlertTimings.stepTimes, 0);
                                    break;
                                case 1: // 휴식진동
                                    vibrator.vibrate(AlertTimings.stepHolds, 0);
                                    break;
                                case 2: // 고무줄
                                    vibrator.vibrate(AlertTimings.longPattern(), 0);
                                    break;
                                case 3: // 3연타
                                    vibrator.vibrate(AlertTimings.timeoutMillis);
                                    break;
                                case 4: // 4연타
                                    vibrator.vibrate(AlertTimings.shortPattern(), 0);
                                    break;
                            }
                        }

                    }
                    // Registered after the alert has started; receiverRegistered lets onDestroy
                    // unregister it only when this flow ran.
                    registerReceiver(powerDisconnectReceiver,
                            new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
                    receiverRegistered = true;
                } else if (action != null && action.equals("start")) {
                    // Charger-connected notice: the gauge, a 100 ms buzz, then 500 ms later the
                    // notification sound, after which playDefaultNotification closes the screen 6
                    // s later.
                    showBatteryLevel(ratio);
                    final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        v.vibrate(100);
                    }
                    // The no-argument Handler posts to the main thread's looper, because onCreate
                    // runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playDefaultNotification();
                        }
                    }, 500);
                } else if (action != null && action.equals("tts")) {
                    // lowbMode picks between speaking the message and playing a sound; the TTS
                    // view replaces the play-state label in both cases.
                    final int lowbMode = prefs.getInt("lowbMode", 0);
                    final TextView ttsTextView = findViewById(R.id.ttsTextView);
                    ttsTextView.setVisibility(View.VISIBLE);
                    playStateText.setVisibility(View.INVISIBLE);
                    String msg = null;
                    String sType = intent.getStringExtra("sType");
                    // The low-battery gauge uses updateBarBackgrounds rather than
                    // showBatteryLevel.
                    updateBarBackgrounds(ratio);
                    // lowsel above 0 means only the custom level nClvl (default 5) is announced.
                    // Otherwise sType chooses the message, and each fixed level 2, 5, 7, 10, 15,
                    // 20, 25 or 30 is recorded under its own nTtsModeInt key.
                    int lowsel = prefs.getInt("lowsel", 0);
                    // lowbMode 0 speaks the message and closes after 15 s. Any other value shows
                    // the message, plays a sound and closes when that sound completes; with a
                    // custom level set, any other ratio returns and plays nothing.
                    if (lowbMode == 0) {
                        TtsSpeaker ttsHelper = new TtsSpeaker(BatteryStatusActivity.this);
                        try {
                            // A custom level that does not match the ratio speaks nothing, but the
                            // 15 s close still follows.
                            if (lowsel > 0) {
                                int custom = prefs.getInt("nClvl", 5);
                                if (custom == ratio) {
                                    putIntPref("nTCust", ratio);
                                    ttsHelper.speak(getResources().getString(R.string.content_txt_25));
                                    msg = getResources().getString(R.string.content_txt_25);
                                    ttsTextView.setText(msg);
                                }
                            } else {
                                if (sType.equals("VERY_VERY_LOW")) {
                                    if (ratio == 2) {
                                        // Records the announced level under its per-level key;
                                        // other ratios for the same type speak the message without
                                        // recording anything.
                                        putIntPref("nTtsModeInt6", ratio);
                                    } else if (ratio == 5) {
                                        putIntPref("nTtsModeInt5", ratio);
                                    }
                                    ttsHelper.speak(getResources().getString(R.string.content_txt_26));
                                    msg = getResources().getString(R.string.content_txt_26);
                                    ttsTextView.setText(msg);
                                } else if (sType.equals("VERY_LOW")) {
                                    if (ratio == 7) {
                                        putIntPref("nTtsModeInt1", ratio);
                                    } else if (ratio == 10) {
                                        putIntPref("nTtsModeInt2", ratio);
                                    }
                                    ttsHelper.speak(getResources().getString(R.string.content_txt_26));
                                    msg = getResources().getString(R.string.content_txt_26);
                                    ttsTextView.setText(msg);
                                } else if (sType.equals("LOW")) {
                                    if (ratio == 15) {
                                        putIntPref("nTtsModeInt3", ratio);
                                    } else if (ratio == 20) {
                                        putIntPref("nTtsModeInt4", ratio);
                                    }
                                    ttsHelper.speak(getResources().getString(R.string.content_txt_25));
                                    msg = getResources().getString(R.string.content_txt_25);
                                    ttsTextView.setText(msg);
                                } else if (sType.equals("FIRST_LOW")) {
                                    if (ratio == 25) {
                                        putIntPref("nTtsModeInt7", ratio);
                                    } else if (ratio == 30) {
                                        putIntPref("nTtsModeInt8", ratio);
                                    }
                                    ttsHelper.speak(getResources().getString(R.string.content_txt_25));
                                    msg = getResources().getString(R.string.content_txt_25);
                                    ttsTextView.setText(msg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            TtsSpeaker.requestTtsInstall(getApplicationContext());
                        }
                        // Gives the speech 15 s before the screen closes.
                        finishAfterDelay(15000);
                    } else {
                        try {
                            if (lowsel > 0) {
                                int custom = prefs.getInt("nClvl", 5);
                                if (custom == ratio) {
                                    putIntPref("nTCust", ratio);
                                    msg = getResources().getString(R.string.content_txt_25);
                                    ttsTextView.setText(msg);
                                } else {
                                    // No timed close is scheduled on this path, so the screen
                                    // stays until back or the close button.
                                    return;
                                }
                            } else {
                                if (sType.equals("VERY_VERY_LOW")) {
                                    if (ratio == 2) {
                                        putIntPref("nTtsModeInt6", ratio);
                                    } else if (ratio == 5) {
                                        putIntPref("nTtsModeInt5", ratio);
                                    }
                                    msg = getResources().getString(R.string.content_txt_26);
                                    ttsTextView.setText(msg);
                                } else if (sType.equals("VERY_LOW")) {
                                    if (ratio == 7) {
                                        putIntPref("nTtsModeInt1", ratio);
                                    } else if (ratio == 10) {
                                        putIntPref("nTtsModeInt2", ratio);
                                    }
                                    msg = getResources().getString(R.string.content_txt_26);
                                    ttsTextView.setText(msg);
                                } else if (sType.equals("LOW")) {
                                    if (ratio == 15) {
                                        putIntPref("nTtsModeInt3", ratio);
                                    } else if (ratio == 20) {
                                        putIntPref("nTtsModeInt4", ratio);
                                    }
                                    msg = getResources().getString(R.string.content_txt_25);
                                    ttsTextView.setText(msg);
                                } else if (sType.equals("FIRST_LOW")) {
                                    if (ratio == 25) {
                                        putIntPref("nTtsModeInt7", ratio);
                                    } else if (ratio == 30) {
                                        putIntPref("nTtsModeInt8", ratio);
                                    }
                                    msg = getResources().getString(R.string.content_txt_25);
                                    ttsTextView.setText(msg);
                                }
                            }
                            motionImage.setBackgroundResource(R.drawable.music_motion_list);
                            AnimationDrawable musicFrame = (AnimationDrawable) motionImage
                                    .getBackground();
                            musicFrame.start();
                            // An empty "lbru" plays the bundled sound; any other value is parsed
                            // as a uri and played on the ring stream.
                            final String lbru = prefs.getString("lbru", "");
                            if (StringUtil.isEmpty(lbru)) {
                                // Drops any earlier player before creating the bundled one.
                                releaseAlarmPlayer();
                                alarmPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
                                if (alarmPlayer != null) {
                                    alarmPlayer.start();
                                }
                                if (alarmPlayer != null) {
                                    // In the low-battery flow the sound plays once, and its
                                    // completion closes the screen.
                                    alarmPlayer.setOnCompletionListener(new OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            alarmPlayer.release();
                                            alarmPlayer = null;
                                            stopMusicAnimation();
                                            stopAndFinish();
                                        }
                                    });
                                    // Leaves the release to the completion listener, which
                                    // MediaPlayer calls because this returns false.
                                    alarmPlayer.setOnErrorListener(new OnErrorListener() {
                                        @Override
                                        public boolean onError(MediaPlayer mp, int what, int extra) {

                                            return false;
                                        }
                                    });

                                }
                            } else {
                                try {
                                    releaseRingtonePlayer();
                                    Uri ringToneUri = Uri.parse(lbru);
                                    ringtoneManager = new RingtoneManager(this);
                                    ringtone = ringtoneManager.getRingtone(this, ringToneUri);
                                    ringtonePlayer = new MediaPlayer();
                                    ringtonePlayer.setDataSource(this, ringToneUri);
                                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                    if (am != null) {
                                        // A muted ring stream means nothing plays and no
                                        // completion fires, so the screen stays open.
                                        if (am.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                                            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                            ringtonePlayer.setLooping(false);
                                            ringtonePlayer.prepare();
                                            ringtonePlayer.start();
                                        }
                                    }
                                    String title = ringtone.getTitle(this);
                                    final LinearLayout musicLayout = findViewById(R.id.musicLayout);
                                    musicLayout.setVisibility(View.VISIBLE);
                                    musicText.setText(title);
                                    ringtonePlayer.setOnCompletionListener(new OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            // sensorManager stays null in this flow, so this call
                                            // does nothing.
                                            unregisterGyroscope();
                                            releaseRingtonePlayer();
                                            stopMusicAnimation();
                                            stopAndFinish();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (RuntimeException ignore) {
        } catch (Exception ignore) {
            // Only checked exceptions reach this toast, because RuntimeException is caught first
            // and ignored.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.content_txt_100),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Integrates angular velocity per axis over time to estimate rotation since registration; only
     * the X sum is tested against the threshold.
     */
    private class GyroscopeListener implements SensorEventListener {
        /**
         * Converts radians to degrees, about 57.3 per radian.
         */
        private double radToDeg = 180 / Math.PI;
        /**
         * lastTimestamp starts at 0, which marks the first event below.
         */
        private double deltaTime, lastTimestamp;
        private double angleX, angleY, angleZ;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorevent) {
            double axisX = sensorevent.values[0];
            double axisY = sensorevent.values[1];
            double axisZ = sensorevent.values[2];
            // Sensor timestamps are in nanoseconds, so 1e-9 turns the gap into seconds. On the
            // first event lastTimestamp is 0, so deltaTime is the whole timestamp in seconds.
            deltaTime = (sensorevent.timestamp - lastTimestamp) * 1e-9f;
            lastTimestamp = sensorevent.timestamp;
            // The difference is zero only on the first event, which is skipped so its huge
            // interval is never integrated.
            if (lastTimestamp * 1e-9f - deltaTime == 0.0D)
                return;
            angleY += axisY * deltaTime;
            angleX += axisX * deltaTime;
            angleZ += axisZ * deltaTime;
            double rotationX = 0.0D;
            try {
                // Converts to degrees rounded to one decimal, so 0.06 rad gives 3.4. The null
                // locale keeps '.' as the separator so parseDouble can read it back. A failed
                // parse leaves rotationX at 0, and that event cannot stop the alarm.
                rotationX = Double
                        .parseDouble(String.format((Locale) null, "%.1f", angleX * radToDeg));
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
            // picking the phone up (tilt over 3 degrees either way) silences the alarm
            if (Math.abs(rotationX) > 3.0D) {
                // Unregistered first so later events cannot run this block again. An active alarm
                // or ringtone player is released here, and only then does the activity end after
                // 5 s. Vibration is cancelled either way.
                unregisterGyroscope();
                if (alarmPlayer != null || ringtonePlayer != null) {
                    releaseAlarmPlayer();
                    releaseRingtonePlayer();
                    restoreVolume();
                    stopMusicAnimation();
                    finishAfterDelay(5000);
                }
                cancelVibration();
            }
        }
    }

    /**
     * Saves the current volume of the stream the alert will use (music for media alarms, ring for
     * ringtones) into savedVolume, then sets it to nVolume, default 5. FLAG_PLAY_SOUND has the
     * system sound a feedback tone. Any failure goes to handleNotificationPolicy.
     */
    private void adjustVolume() {
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            final SharedPreferences pref = getSharedPreferences("Y_PREF", MODE_PRIVATE);
            final int nVolume = pref.getInt("nVolume", 5);
            final boolean isRingTone = pref.getBoolean("isRingTone", false);
            if (!isRingTone) { // 알람설정일때
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, AudioManager.FLAG_PLAY_SOUND);
            } else { // 벨소리일때
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, nVolume, AudioManager.FLAG_PLAY_SOUND);
            }
        } catch (Exception ignore) {
            handleNotificationPolicy();
        }
    }

    /**
     * On Android M and later: without notification policy access it opens the system screen where
     * the user can grant it; with access it switches the ringer to silent. Below M, or when no
     * NotificationManager is returned, it does nothing.
     */
    private void handleNotificationPolicy() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
                AudioManager audioMngr = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioMngr != null) {
                    audioMngr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes savedVolume back to the stream chosen by re-reading isRingTone. It is called from the
     * unplug and pickup paths and again from onDestroy, so the restore can run more than once. It
     * skips while audioManager is null, which holds until adjustVolume has run.
     */
    private void restoreVolume() {
        try {
            if (audioManager != null) {
                final SharedPreferences pref = getSharedPreferences("Y_PREF", MODE_PRIVATE);
                final boolean isRingTone = pref.getBoolean("isRingTone", false);
                if (!isRingTone) { // 알람설정일때
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                } else { // 벨소리일때
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                }
            }
        } catch (Exception ignore) {
            handleNotificationPolicy();
        }
    }

    /**
     * Plays the device's notification sound unless nSndCnn is set, using the default ringtone uri
     * if no Ringtone is returned. If no notification sound is configured, nothing plays, and any
     * exception gives a 110 ms buzz instead. The 6 s close is scheduled in every case.
     */
    private void playDefaultNotification() {
        final boolean nSndCnn = prefs.getBoolean("nSndCnn", false);
        if (!nSndCnn) {
            try {
                Uri notificationSound;
                notificationSound = RingtoneManager.getActualDefaultRingtoneUri(
                        getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                if (notificationSound != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);

                    if (ringtone == null) {
                        ringtone = RingtoneManager.getRingtone(getApplicationContext(), Settings.System.DEFAULT_RINGTONE_URI);
                    }
                    ringtone.play();
                }
            } catch (Exception ignore) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(110);
                }
            }
        }
        finishAfterDelay(6000);
    }

    /**
     * Shows the track panel with getTrackTitle and starts the playing-frame animation.
     */
    private void showMusicPlayer() {
        final LinearLayout musicLayout = findViewById(R.id.musicLayout);
        musicLayout.setVisibility(View.VISIBLE);
        musicText.setText(getTrackTitle());
        motionImage.setBackgroundResource(R.drawable.music_motion_list);
        AnimationDrawable musicFrame = (AnimationDrawable) motionImage
                .getBackground();
        musicFrame.start();
    }

    /**
     * Swaps in the stop frame list and starts it; errors are only printed because this runs from
     * several callbacks.
     */
    private void stopMusicAnimation() {
        try {
            motionImage.setBackgroundResource(R.drawable.music_motion_stop_list);
            AnimationDrawable musicFrame = (AnimationDrawable) motionImage
                    .getBackground();
            musicFrame.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored name "asn" when MediaUriUtils.exists finds the "asp" uri, otherwise the
     * default string content_txt_50; any exception keeps the default.
     */
    private String getTrackTitle() {
        String title = getResources().getString(R.string.content_txt_50);
        SharedPreferences pref = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        try {
            Uri uri = Uri.parse("content://media" + pref.getString("asp", ""));
            if (MediaUriUtils.exists(getApplicationContext(), uri)) {
                title = pref.getString("asn", "");
            }
        } catch (Exception ignore) {
        }
        return title;
    }

    /**
     * Creates an AdView, makes it the only child of the container, sizes it from the container's
     * width and requests an ad.
     */
    private void loadAd() {
        adView = new AdView(getApplicationContext());
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = computeAdSize(adContainer);
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Starts Mobile Ads initialization without waiting for its callback, and posts loadAd to the
     * container's queue so it runs after layout. If the width is still 0 then, computeAdSize falls
     * back to the screen width.
     */
    public void initAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adContainer = findViewById(R.id.ad_view_container);
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    /**
     * Undoes what the flows may have changed: releases the players, unregisters the receiver only
     * if the full-charge flow registered it, stops the sensor, restores the volume and cancels
     * vibration. PrefWriteTask runs with "0" here, the counterpart of the "1" run from onStart.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        releaseAlarmPlayer();
        releaseRingtonePlayer();
        if (receiverRegistered) {
            unregisterReceiver(powerDisconnectReceiver);
        }
        unregisterGyroscope();
        restoreVolume();
        cancelVibration();
        PrefWriteTask eventLogTask = new PrefWriteTask(this, "sBSAIR");
        eventLogTask.execute("0");
        // Releases both players again 2 s later on the main thread; both calls skip fields that
        // are already null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseAlarmPlayer();
                releaseRingtonePlayer();
            }
        }, 2000);
        super.onDestroy();
    }

    /**
     * Pauses the banner before the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resumes the banner after the activity returns to the foreground.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Runs PrefWriteTask for key "sBSAIR" with "1" each time the screen becomes visible; onDestroy
     * runs it with "0".
     */
    @Override
    protected void onStart() {
        super.onStart();
        PrefWriteTask eventLogTask = new PrefWriteTask(this, "sBSAIR");
        eventLogTask.execute("1");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
