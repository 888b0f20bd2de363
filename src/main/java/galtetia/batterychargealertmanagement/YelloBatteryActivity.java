/*
 * Full-screen battery alert screen whose behaviour is picked by the intent's "action" extra.
 * "fulled" or "TRICKLE_FULL" plays a sound, a vibration or both, as set in the "Y_PREF"
 * preferences. "start" gives a short vibration, then a notification sound, and closes itself.
 * "tts" shows a low-battery message, spoken or with a sound. onCreate binds the views and
 * dispatches; playAlert, the gyroscope listener and the power-disconnect receiver share the two
 * player fields. setAlertVolume must run before restoreVolume, which puts savedVolume back.
 * onStart and onDestroy write "1" and "0" to the "sBSAIR" preference, and a banner ad loads once
 * its container is laid out.
 */
package galtetia.batterychargealertmanagement;

import android.app.Activity;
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
import galtetia.batterychargealertmanagement.common.MediaUriUtils;
import galtetia.batterychargealertmanagement.common.NotificationHelper;
import galtetia.batterychargealertmanagement.common.StringUtil;
import galtetia.batterychargealertmanagement.common.TtsSpeaker;
import galtetia.batterychargealertmanagement.common.task.AlertTimings;
import galtetia.batterychargealertmanagement.common.task.PrefWriteTask;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class YelloBatteryActivity extends BasePrefActivity {
  /** The ad container. */
  private FrameLayout adContainer;

  /** The ad view. */
  private AdView adView;

  /** Main layout. */
  RelativeLayout mainLayout, batteryLayout;

  /** Line image. */
  ImageView lineImage;

  /** Line image plus. */
  ImageView lineImagePlus;

  /** Battery bar button 1. */
  Button batteryBar1;

  /** Battery bar button 2. */
  Button batteryBar2;

  /** Battery bar button 3. */
  Button batteryBar3;

  /** Battery bar button 4. */
  Button batteryBar4;

  /** Battery bar button 5. */
  Button batteryBar5;

  TextView ratioText, musicText, playStateText;
  Vibrator vibrator;

  /**
   * Set by checkSilentMode before any playback. When true, playAlert shows the title without
   * sound, and onCreate skips vibration. It is static, so every instance of this activity shares
   * the last value.
   */
  private static boolean inSilentMode;

  /**
   * Its background is swapped between the music_motion_list animation while sound plays and
   * music_motion_stop_list once it stops.
   */
  private ImageView motionImage;

  /** Alarm player. */
  protected MediaPlayer alarmPlayer = null;

  /** Ringtone player. */
  protected MediaPlayer ringtonePlayer = null;

  /**
   * The GyroscopeListener registered by startSensor; unregisterSensor must pass this same instance
   * to detach it.
   */
  private SensorEventListener sensorListener;

  private RingtoneManager ringtoneManager;

  private Ringtone ringtone;

  /**
   * Set only after powerReceiver is registered on the full-charge path, so onDestroy unregisters
   * it only in that case.
   */
  boolean receiverRegistered = false;

  SharedPreferences prefs;

  /**
   * Assigned only in setAlertVolume; restoreVolume treats null as "volume never changed".
   */
  private AudioManager audioManager = null;

  /**
   * Stays null until startSensor runs, which makes unregisterSensor a no-op on paths that never
   * watch for pickup.
   */
  private SensorManager sensorManager = null;

  /**
   * Holds 0 until setAlertVolume has read the real volume.
   */
  private int savedVolume = 0;
  /**
   * Built in playAlert from the "asp" preference. It is read again by the music player's
   * completion listener to tell a chosen track from the bundled fallback.
   */
  Uri alertUri = null;

  /**
   * Release alarm player.
   */
  private void releaseAlarmPlayer() {
    // Setting the field to null after release makes repeated calls harmless, which matters because
    // several paths release the same player.
    if (alarmPlayer != null) {
      alarmPlayer.release();
      alarmPlayer = null;
    }
  }

  /**
   * Release ringtone player.
   */
  private void releaseRingtonePlayer() {
    if (ringtonePlayer != null) {
      ringtonePlayer.release();
      ringtonePlayer = null;
    }
  }

  /**
   * Load ad.
   */
  private void loadAd() {
    // A new view is created on each call, and the container is emptied first, so it holds only one
    // banner.
    adView = new AdView(getApplicationContext());
    adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
    adContainer.removeAllViews();
    adContainer.addView(adView);

    // The size is taken after the view is added. loadAd runs from a posted Runnable, so the
    // container normally has its real width by then.
    AdSize adSize = getAdSize(adContainer);
    adView.setAdSize(adSize);

    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
  }

  /**
   * Animate bar.
   *
   * \ Param[in] button @~English Animation target button
   */
  private void animateBar(Button button) {
    // Called by animateBarsForLevel with the highest bar that still applies to the charge level.
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.bar_fade);
    button.setAnimation(animation);
  }

  /** Private broadcast receiver. */
  private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
    Intent lastIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
      lastIntent = intent;
      if (intent != null) {
        String action = intent.getAction();
        if (action != null) {
          // Unplugging silences the alert and restores the volume, but the activity stays open.
          // The user still closes it with the button or back key.
          if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            if (alarmPlayer != null) {
              alarmPlayer.release();
              alarmPlayer = null;
              restoreVolume();
            }
            if (ringtonePlayer != null) {
              ringtonePlayer.release();
              ringtonePlayer = null;
              restoreVolume();
            }
            cancelVibration();
            stopMotionAnimation();
          }
        }
      }
    }
  };

  /** Finishing the activity. */
  private void finishAlert() {
    // The players are released before finish so sound stops at once. If a release throws, the
    // exception is only logged, and finish is not reached in that call.
    try {
      releaseAlarmPlayer();
      releaseRingtonePlayer();
      finish();
    } catch(SecurityException se) {
      se.printStackTrace();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /** Finishing the activity after wait for some time.
   * 
   * @param ms @~English Millisecond */
  private void finishAfterDelay(int ms) {
    // The TimerTask runs on the Timer's own thread, not the UI thread. playStartSound calls this
    // with 6000 ms, and the pickup listener calls it with 5000 ms.
    new Timer().schedule(new TimerTask() {
      @Override
      public void run() {
        finish();
      }
    }, ms);
  }

  /** Restore volume. */
  private void restoreVolume() {
    try {
      // audioManager is only assigned in setAlertVolume, so nothing is restored unless the volume was
      // changed first.
      if (audioManager != null) {
        // The stream is chosen by "isRingTone" at restore time. This matches the stream
        // setAlertVolume changed as long as the preference has not changed in between.
        SharedPreferences pre = getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE);
        if (!pre.getBoolean("isRingTone", false)) {
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
        } else {
          audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
        }
      }
    } catch(Exception e) {
      // Any failure here, such as a SecurityException from changing the volume, falls back to the
      // ringer-mode handling.
      adjustRingerMode();
    }
  }

  /** Show music panel. */
  private void showMusicPanel() {
    // Reveals the music panel with the title from getMusicTitle and starts the "playing" frame
    // animation.
    LinearLayout layout = findViewById(R.id.musicLayout);
    layout.setVisibility(View.VISIBLE);
    musicText.setText(getMusicTitle());

    motionImage.setBackgroundResource(R.drawable.music_motion_list);
    AnimationDrawable motionAnimation = (AnimationDrawable)motionImage.getBackground();
    motionAnimation.start();
  }

  /** Stop motion animation. */
  private void stopMotionAnimation() {
    try {
      motionImage.setBackgroundResource(R.drawable.music_motion_stop_list);
      AnimationDrawable motionAnimation = (AnimationDrawable)motionImage.getBackground();
      motionAnimation.start();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /** check whether is in silent mode. */
  private void checkSilentMode() {
    // Times are "HH:MM" strings turned into minutes since midnight. Example with the defaults:
    // 23:00 gives 1380 and 08:00 gives 480.
    SharedPreferences pre = getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE);
    boolean nSilentMode = pre.getBoolean("nSilentMode", false);
    if (nSilentMode) {
      Calendar cal = Calendar.getInstance();
      int nowHour = cal.get(Calendar.HOUR_OF_DAY);
      int nowMinute = cal.get(Calendar.MINUTE);
      int nowTotal = (nowHour * 60) + nowMinute;
      String startTime = pre.getString("nStartTime", "23:00");
      String endTime = pre.getString("nEndTime", "08:00");
      String[] startTimes = startTime.split(":");
      String[] endTimes = endTime.split(":");
      int nStartTime = Integer.parseInt(startTimes[0]) * 60 + Integer.parseInt(startTimes[1]);
      int nEndTime = Integer.parseInt(endTimes[0]) * 60 + Integer.parseInt(endTimes[1]);
      // A start later than the end means the window wraps past midnight. With 1380..480, 23:30
      // (1410) and 07:00 (420) are silent, while 12:00 (720) is not. When start equals end,
      // neither branch matches, so the mode is never silent.
      if (nStartTime > nEndTime) {
        if ((nStartTime <= nowTotal && nowTotal <= 24 * 60) || nowTotal <= nEndTime) {
          inSilentMode = true;
          return;
        }
      } else if (nStartTime < nEndTime) {
        if (nStartTime <= nowTotal && nowTotal <= nEndTime) {
          inSilentMode = true;
          return;
        }
      }
    }

    // The alert volume is changed only outside quiet hours, so the device volume is left alone
    // while silent.
    inSilentMode = false;
    setAlertVolume();
  }

  /** Set the alert volume, remembering the current one. */
  private void setAlertVolume() {
    // Stores the stream's current index in savedVolume and then sets the absolute index from
    // "nVolume", which defaults to 5. For example, a music volume of 12 becomes 5 during the alert
    // and returns to 12 in restoreVolume.
    try {
      audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      SharedPreferences pre = getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE);
      int nVolume = pre.getInt("nVolume", 5);
      if (!pre.getBoolean("isRingTone", false)) {
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, AudioManager.FLAG_PLAY_SOUND);
      } else {
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, nVolume, AudioManager.FLAG_PLAY_SOUND);
      }
    } catch(Exception e) {
      adjustRingerMode();
    }
  }

  /** Release players. */
  private void releasePlayers() {
    // Same releases as finishAlert but keeps the activity open; used by the low-battery sound
    // listeners.
    try {
      releaseAlarmPlayer();
      releaseRingtonePlayer();
    } catch(SecurityException e1) {
      e1.printStackTrace();
    } catch(Exception e1) {
      e1.printStackTrace();
    }
  }

  /** Update gauge bars. */
  private void updateGaugeBars(int ratio) {
    // Shows the charge as lit bars for the low-battery screen. Bar 1 is always lit. At 30 or
    // above, bars 1–3 are lit (e.g. 35 → three bars); from 20 to 29, bars 1–2; below 20, only bar
    // 1.
    lineImagePlus.setBackgroundResource(R.drawable.battery_line_sero_plus_xml);
    lineImage.setBackgroundResource(R.drawable.battery_line_sero_xml);
    if (ratio >= 30) {
      batteryBar5.setBackground(null);
      batteryBar4.setBackground(null);
      batteryBar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
      batteryBar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);

    } else if (ratio < 20) {
      batteryBar5.setBackground(null);
      batteryBar4.setBackground(null);
      batteryBar3.setBackground(null);
      batteryBar2.setBackground(null);
    } else {
      batteryBar5.setBackground(null);
      batteryBar4.setBackground(null);
      batteryBar3.setBackground(null);
      batteryBar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
    }
    batteryBar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
  }

  /** Unregister pickup sensor. */
  private void unregisterSensor() {
    // Safe before startSensor has run, because sensorManager is still null then.
    if (sensorManager != null) {
      sensorManager.unregisterListener(sensorListener);
    }
  }

  /** Play alerting music. */
  private void playAlert() {
    try {
      releaseAlarmPlayer();
      final String musicId = prefs.getString("asp", "");

      if (!StringUtil.isEmpty(musicId)) {
        alertUri = Uri.parse("content://media" + musicId);
      }
      // In quiet hours nothing plays. Music mode shows the panel and stops the animation at once;
      // ringtone mode shows only the ringtone's title.
      if (inSilentMode) {
        if (!prefs.getBoolean("isRingTone", false)) {
          showMusicPanel();
          stopMotionAnimation();
          return;
        } else {

          stopMotionAnimation();
          LinearLayout layout = findViewById(R.id.musicLayout);
          layout.setVisibility(View.VISIBLE);
          Uri fileUri = Uri.parse(prefs.getString("ringToneUri", ""));
          ringtoneManager = new RingtoneManager(YelloBatteryActivity.this);
          ringtone = ringtoneManager.getRingtone(YelloBatteryActivity.this, fileUri);
          String ringToneName = ringtone.getTitle(YelloBatteryActivity.this);
          musicText.setText(ringToneName);
          return;
        }
      }

      if (!prefs.getBoolean("isRingTone", false)) {
        // The chosen track is used only if its URI still resolves; otherwise the bundled raw sound
        // plays.
        if (!StringUtil.isEmpty(musicId) && MediaUriUtils.exists(getApplicationContext(), alertUri)) {
          alarmPlayer = new MediaPlayer();
          alarmPlayer.setDataSource(this, alertUri);
          alarmPlayer.prepare();
        } else {
          alarmPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
        }

        if (alarmPlayer != null && !alarmPlayer.isPlaying()) {
          alarmPlayer.start();
        }
        alarmPlayer.setOnCompletionListener(new OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            // This branch covers the bundled sound. It closes the activity when the stored
            // "nBatteryLevel" (default 100) is below 100; otherwise it stops pickup watching and
            // replays, so it keeps looping.
            if (StringUtil.isEmpty(musicId) || !MediaUriUtils.exists(getApplicationContext(), alertUri)) {
              if (prefs.getInt("nBatteryLevel", 100) < 100) {
                finishAlert();
                return;
              }
              unregisterSensor();
              if (mp != null) {
                mp.start();
              }
            } else {
              // For a chosen track, "nIsRepeat" decides between replaying and stopping. On
              // stopping, the activity also closes when the stored level is below 100.
              if (!prefs.getBoolean("nIsRepeat", false)) {
                unregisterSensor();
                alarmPlayer.release();
                alarmPlayer = null;
                stopMotionAnimation();
                if (prefs.getInt("nBatteryLevel", 100) < 100) {
                  finishAlert();
                  return;
                }
                return;
              }

              if (mp != null) {
                mp.start();
              }
            }
          }
        });
        alarmPlayer.setOnErrorListener(new OnErrorListener() {
          @Override
          public boolean onError(MediaPlayer mp, int what, int extra) {
            alarmPlayer.release();
            alarmPlayer = null;
            return false;
          }
        });
        // The return keeps music mode from falling through to the ringtone block below.
        showMusicPanel();
        return;
      }
    } catch(Exception e) {
      return;
    }

    // Reached only when "isRingTone" is true and not in quiet hours.
    try {
      releaseRingtonePlayer();
      Uri fileUri = Uri.parse(prefs.getString("ringToneUri", ""));
      ringtoneManager = new RingtoneManager(YelloBatteryActivity.this);
      ringtone = ringtoneManager.getRingtone(YelloBatteryActivity.this, fileUri);
      ringtonePlayer = new MediaPlayer();
      ringtonePlayer.setDataSource(this, fileUri);
      AudioManager amanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

      // Playback starts only when the ring stream's volume is not zero. Otherwise the player is
      // never prepared, yet the title and animation are still shown.
      if (amanager != null && amanager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
        ringtonePlayer.setLooping(false);
        ringtonePlayer.prepare();
        ringtonePlayer.start();
      }
      String ringToneName = ringtone.getTitle(YelloBatteryActivity.this);
      LinearLayout layout = findViewById(R.id.musicLayout);
      layout.setVisibility(View.VISIBLE);
      musicText.setText(ringToneName);

      motionImage.setBackgroundResource(R.drawable.music_motion_list);
      AnimationDrawable motionAnimation = (AnimationDrawable)motionImage.getBackground();
      motionAnimation.start();

      ringtonePlayer.setOnCompletionListener(new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          // With "nIsRepeat", the ringtone restarts on each completion. Without it, everything
          // stops, and the activity closes if the stored level is below 100.
          if (prefs.getBoolean("nIsRepeat", false)) {
            if (mp != null) {
              mp.start();
            }
          } else {
            unregisterSensor();
            releaseRingtonePlayer();
            stopMotionAnimation();
            if (prefs.getInt("nBatteryLevel", 100) < 100) {
              finishAlert();
            }
          }
        }
      });
    } catch(Exception e1) {
      e1.printStackTrace();
    }
  }

  /** Request notification policy access, or silence the ringer once it is granted. */
  private void adjustRingerMode() {
    // On API 23 and later, it opens the notification-policy access settings if access is missing,
    // or sets the ringer to silent if access is granted. Below API 23 it does nothing.
    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

        startActivity(intent);

      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
        final AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
          audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Animate bar
   * 
   * \ Param[in] ratio @~English Ratio of left battery
   */
  private void animateBarsForLevel(int ratio) {
    // Fades in the whole layout, then clears the bars above the level and fades the top remaining
    // one. For example, 65 clears bar 5 and fades bar 4, while bars 1–3 keep their layout
    // backgrounds. At 100, no bar is touched or faded.
    try {
      Animation fadein = AnimationUtils.loadAnimation(this, R.anim.fade_in);
      mainLayout.setAnimation(fadein);
    } catch(Exception ae) {
    }

    if (ratio == 100) {
      return;
    }

    if (ratio >= 80) {
      animateBar(batteryBar5);
    } else if (ratio >= 60) {
      batteryBar5.setBackground(null);
      animateBar(batteryBar4);
    } else if (ratio >= 40) {
      batteryBar5.setBackground(null);
      batteryBar4.setBackground(null);
      animateBar(batteryBar3);
    } else if (ratio >= 20) {
      batteryBar5.setBackground(null);
      batteryBar4.setBackground(null);
      batteryBar3.setBackground(null);
      animateBar(batteryBar2);
    } else if (ratio < 20) {
      batteryBar5.setBackground(null);
      batteryBar4.setBackground(null);
      batteryBar3.setBackground(null);
      batteryBar2.setBackground(null);
      animateBar(batteryBar1);
    }
  }

  /**
   * Get ad size.
   * 
   * \ Param[in] adContainer @~English Advertise container View
   */
  private AdSize getAdSize(FrameLayout adContainer) {
    // Width in pixels comes from the container, or the screen if the container is not measured
    // yet, and is divided by density to get dp. For example, 1080 px at density 2.625 gives 411 dp
    // for the adaptive anchored banner.
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float density = outMetrics.density;
    float adWidth = adContainer.getWidth();

    if (adWidth == 0.0f) {
      adWidth = outMetrics.widthPixels;
    }

    int adWidthDp = (int)(adWidth / density);

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp);
  }

  /** Play starting sound. */
  private void playStartSound() {
    // Setting "nSndCnn" to true skips the sound. The default notification sound is tried first,
    // then the default ringtone, and any exception falls back to a 110 ms vibration. Either way,
    // the activity closes 6 seconds later.
    if (!prefs.getBoolean("nSndCnn", false)) {
      try {
        Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
        if (soundUri != null) {
          Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
          if (rt == null) {
            rt = RingtoneManager.getRingtone(getApplicationContext(), Settings.System.DEFAULT_RINGTONE_URI);
          }
          rt.play();
        }
      } catch(Exception e) {
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(110);
      }
    }
    finishAfterDelay(6000);
  }

  /** Get music title. */
  private String getMusicTitle() {
    // Starts from the content_txt_50 string. It switches to the stored "asn" name only when the
    // URI built from "asp" still resolves, and errors keep the default.
    String title = getResources().getString(R.string.content_txt_50);
    SharedPreferences pre = getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE);

    try {
      String musicId = pre.getString("asp", "");
      String musicUri = "content://media" + musicId;
      if (MediaUriUtils.exists(getApplicationContext(), Uri.parse(musicUri))) {
        title = pre.getString("asn", "");
      }
    } catch(Exception e) {}

    return title;
  }

  /** Start pickup watching. */
  private void startSensor() {
    // Registers a new GyroscopeListener each call. A failure, including a missing sensor service,
    // is only logged, so the alert plays without pickup detection.
    try {
      sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
      Sensor sensor = null;

      if (sensorManager != null) {
        sensor =
            sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
      }
      sensorListener = new GyroscopeListener();
      sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /** Cancel whole vibrations. */
  public void cancelVibration() {
    // The exception catch also covers a null vibrator service.
    try {
      if (vibrator.hasVibrator()) {
        vibrator.cancel();
      }
    } catch(Exception e) {}
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result for request code 1019; it runs adjustRingerMode again, which now silences the ringer
    // if access was granted or reopens the settings if not.
    if (requestCode == 1019) {
      adjustRingerMode();
    }
  }

  @Override
  public void onBackPressed() {
    // Back releases the players before finishing, like the close button.
    finishAlert();
  }

  /** Gyroscope listener that stops the alert when the device is picked up. */
  private class GyroscopeListener implements SensorEventListener {
    private static final double EPSILON = 0.0;
    /**
     * Multiplier from nanosecond timestamps to seconds (1e-9).
     */
    private static final double NS2S = 1.0f / 1000000000.0f;
    private static final double THRESHOLD = 3.0;
    /**
     * Starts at 0, which makes the first event only seed the timestamp.
     */
    private double lastTimestamp;
    private double deltaTime;
    /**
     * The three angles accumulate across events, and only angleY is compared with the threshold.
     */
    private double angleX;
    private double angleY;
    private double angleZ;
    private double degreesPerRadian = 180 / Math.PI;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
      double rotateX = 0.0f;
      double rotateY = 0.0f;
      double rotateZ = 0.0f;
      double timestamp = 0.0f;

      rotateX = event.values[0];
      rotateY = event.values[1];
      rotateZ = event.values[2];

      timestamp = event.timestamp;

      // Seconds between this event and the previous one.
      deltaTime = (timestamp - lastTimestamp) * NS2S;

      lastTimestamp = event.timestamp;
      double degree = 0.0;
      // After the update, this difference equals minus the previous timestamp in seconds. So it is
      // zero only on the first event, when lastTimestamp was 0, and every later event is
      // integrated.
      if (deltaTime - lastTimestamp * NS2S != EPSILON) {
        // Rate in rad/s times seconds gives radians. angleY takes the x-axis rate (values[0]), so
        // it tracks rotation about the device's x axis.
        angleX += rotateY * deltaTime;
        angleY += rotateX * deltaTime;
        angleZ += rotateZ * deltaTime;

        try {
          // Converts to degrees rounded to one decimal place. A null Locale applies no
          // localization, so the '.' separator parses back. Example: 0.5 rad/s for 0.2 s gives 0.1
          // rad, about 5.7°, which is above 3.
          degree = Double.parseDouble(String.format((Locale)null, "%.1f", (angleY * degreesPerRadian)));
        } catch(NumberFormatException nfe) {
          nfe.printStackTrace();
        }
        // Once the device has tilted past 3 degrees either way, watching stops and vibration is
        // cancelled. The activity is closed 5 s later only when the alarm or ringtone player was
        // still running.
        if (Math.abs(degree) > THRESHOLD) {
          unregisterSensor();

          if (alarmPlayer != null || ringtonePlayer != null) {
            releaseAlarmPlayer();
            releaseRingtonePlayer();
            restoreVolume();
            stopMotionAnimation();
            finishAfterDelay(5000);
          }
          cancelVibration();
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Every view lookup must finish before any branch below, since playAlert, updateGaugeBars and
    // the bar animations use these fields.
    setContentView(R.layout.yellow_activity_status_view);

    mainLayout = findViewById(R.id.relLayout1);
    batteryLayout = findViewById(R.id.batteryRelayout);
    lineImage = findViewById(R.id.imageView2);
    lineImagePlus = findViewById(R.id.imageView9);
    batteryBar1 = findViewById(R.id.bar1);
    batteryBar5 = findViewById(R.id.bar5);
    ratioText = findViewById(R.id.ratioTxt);
    vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    playStateText = findViewById(R.id.tv_playState);
    motionImage = findViewById(R.id.imgViewMotion);
    batteryBar2 = findViewById(R.id.bar2);
    batteryBar3 = findViewById(R.id.bar3);
    batteryBar4 = findViewById(R.id.bar4);
    musicText = findViewById(R.id.musicTxt);

    prefs = getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE);
    initAds();
    try {
      Intent intent = getIntent();

      if (intent == null) {
        finish();
        return;
      }

      // On API levels above 28, every notification this app has posted is cleared when the alert
      // screen opens.
      if (Build.VERSION.SDK_INT > 28) {
        NotificationManager nm = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        nm.cancelAll();
      }
      String action = intent.getStringExtra("action");

      // The battery percentage sent by the caller; it defaults to 0 when missing.
      int ratio = intent.getIntExtra("ratio", 0);
      ratioText.setText(String.valueOf(ratio) + "%");

      if (action != null && (action.equals("fulled") || action.equals("TRICKLE_FULL"))) {
        animateBarsForLevel(ratio);
        // Must run before playAlert and the vibration choice, since both read inSilentMode, and it
        // also raises the volume.
        checkSilentMode();

        if (prefs.getBoolean("nNotificationMode", false)) {
          if (!isFinishing()) {
            NotificationHelper.showCompleteNotification(getApplicationContext());
          }
        }
        // "nAlertMode" is 0 for sound only and 1 for vibration only; any other value gives both.
        int nAlertMode = prefs.getInt("nAlertMode", 0);
        boolean isPickup = prefs.getBoolean("nPickupMode", false);
        // Play Sound-only
        if (nAlertMode == 0) {
          if (isPickup) {
            startSensor();
          }
          playAlert();
          // Vibration-only
        } else if (nAlertMode == 1) {
          if (!inSilentMode) {
            int nVibrateVal = prefs.getInt("nVibrateVal", 0);
            if (nVibrateVal == 0) {
              // Patterns passed with repeat index 0 loop until cancelVibration. Value 3 is a
              // single vibration of timeoutMillis, and values outside 0–4 give no vibration.
              vibrator.vibrate(AlertTimings.stepTimes, 0);
            } else if (nVibrateVal == 1) {
              vibrator.vibrate(AlertTimings.stepHolds, 0);
            } else if (nVibrateVal == 2) {
              vibrator.vibrate(AlertTimings.longPattern(), 0);
            } else if (nVibrateVal == 3) {
              vibrator.vibrate(AlertTimings.timeoutMillis);
            } else if (nVibrateVal == 4) {
              vibrator.vibrate(AlertTimings.shortPattern(), 0);
            }
          }
          // Play Sound and vibration

        } else {
          if (isPickup) {
            startSensor();
          }
          playAlert();
          if (!inSilentMode) {
            int nVibrateVal = prefs.getInt("nVibrateVal", 0);
            if (nVibrateVal == 0) {
              vibrator.vibrate(AlertTimings.stepTimes, 0);
            } else if (nVibrateVal == 1) {
              vibrator.vibrate(AlertTimings.stepHolds, 0);
            } else if (nVibrateVal == 2) {
              vibrator.vibrate(AlertTimings.longPattern(), 0);
            } else if (nVibrateVal == 3) {
              vibrator.vibrate(AlertTimings.timeoutMillis);
            } else if (nVibrateVal == 4) {
              vibrator.vibrate(AlertTimings.shortPattern(), 0);
            }
          }
        }
        // Registered only for the full-charge alert, so unplugging can silence it;
        // receiverRegistered lets onDestroy match this.
        registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        receiverRegistered = true;
      } else if (action != null && action.equals("start")) {
        animateBarsForLevel(ratio);
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(100);

        Handler handler = new Handler();

        // The start sound follows 500 ms after the 100 ms vibration.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            playStartSound();
          }
        }, 500);

      } else if (action != null && action.equals("tts")) {
        // "lowbMode" 0 means the message is spoken; any other value plays a sound instead.
        boolean isTts = prefs.getInt("lowbMode", 0) == 0;
        TextView ttsText = findViewById(R.id.ttsTextView);
        ttsText.setVisibility(View.VISIBLE);
        playStateText.setVisibility(View.INVISIBLE);
        String sType = intent.getStringExtra("sType");
        updateGaugeBars(ratio);
        int lowsel = prefs.getInt("lowsel", 0);
        if (isTts) {
          String alertText = null;
          TtsSpeaker speaker = new TtsSpeaker(YelloBatteryActivity.this);
          try {
            // A positive "lowsel" means a custom level. The alert fires only when the ratio equals
            // "nClvl" (default 5) and records it under "nTCust"; any other ratio returns and
            // leaves the screen without text.
            if (lowsel > 0) {

              if (prefs.getInt("nClvl", 5) == ratio) {
                putIntPref("nTCust", ratio);
                alertText = getResources().getString(R.string.content_txt_25);
              } else {
                return;
              }
            } else if (sType.equals("VERY_VERY_LOW")) {
              // Each sType records the ratio under its own key only at its two listed levels, e.g.
              // VERY_VERY_LOW at 2 or 5. Other ratios still get the message.
              if (ratio == 2) {
                putIntPref("nTtsModeInt6", ratio);
              } else if (ratio == 5) {
                putIntPref("nTtsModeInt5", ratio);
              }
              alertText = getResources().getString(R.string.content_txt_26);
            } else if (sType.equals("VERY_LOW")) {
              if (ratio == 7) {
                putIntPref("nTtsModeInt1", ratio);
              } else if (ratio == 10) {
                putIntPref("nTtsModeInt2", ratio);
              }
              alertText = getResources().getString(R.string.content_txt_26);
            } else if (sType.equals("LOW")) {
              if (ratio == 15) {
                putIntPref("nTtsModeInt3", ratio);
              } else if (ratio == 20) {
                putIntPref("nTtsModeInt4", ratio);
              }
              alertText = getResources().getString(R.string.content_txt_25);
            } else if (sType.equals("FIRST_LOW")) {
              if (ratio == 25) {
                putIntPref("nTtsModeInt7", ratio);
              } else if (ratio == 30) {
                putIntPref("nTtsModeInt8", ratio);
              }
              alertText = getResources().getString(R.string.content_txt_25);
            } else {
              return;
            }

            speaker.speak(alertText);
            ttsText.setText(alertText);
          } catch(Exception e) {
            e.printStackTrace();
            // Any failure while setting up speech falls back to asking the user to install a
            // speech engine.
            TtsSpeaker.requestTtsInstall(getApplicationContext());
          }
        } else {
          try {
            String text = null;
            if (lowsel > 0) {

              if (prefs.getInt("nClvl", 5) == ratio) {
                putIntPref("nTCust", ratio);
                text = getResources().getString(R.string.content_txt_25);
                ttsText.setText(text);
              } else {
                return;
              }
            } else if (sType.equals("VERY_VERY_LOW")) {
              if (ratio == 2) {
                putIntPref("nTtsModeInt6", ratio);
              } else if (ratio == 5) {
                putIntPref("nTtsModeInt5", ratio);
              }
              text = getResources().getString(R.string.content_txt_26);
              ttsText.setText(text);
            } else if (sType.equals("VERY_LOW")) {
              if (ratio == 7) {
                putIntPref("nTtsModeInt1", ratio);
              } else if (ratio == 10) {
                putIntPref("nTtsModeInt2", ratio);
              }
              text = getResources().getString(R.string.content_txt_26);
              ttsText.setText(text);
            } else if (sType.equals("LOW")) {
              if (ratio == 15) {
                putIntPref("nTtsModeInt3", ratio);
              } else if (ratio == 20) {
                putIntPref("nTtsModeInt4", ratio);
              }
              text = getResources().getString(R.string.content_txt_25);
              ttsText.setText(text);
            } else if (sType.equals("FIRST_LOW")) {
              if (ratio == 25) {
                putIntPref("nTtsModeInt7", ratio);
              } else if (ratio == 30) {
                putIntPref("nTtsModeInt8", ratio);
              }
              text = getResources().getString(R.string.content_txt_25);
              ttsText.setText(text);
            }
            motionImage.setBackgroundResource(R.drawable.music_motion_list);
            AnimationDrawable motionAnimation = (AnimationDrawable)motionImage.getBackground();
            motionAnimation.start();

            // An empty "lbru" plays the bundled raw sound once and releases it on completion;
            // otherwise "lbru" is played as a ringtone URI.
            String musicId = prefs.getString("lbru", "");
            if (StringUtil.isEmpty(musicId)) {
              releaseAlarmPlayer();
              alarmPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);

              if (alarmPlayer != null) {
                alarmPlayer.start();
              }
              if (alarmPlayer != null) {
                alarmPlayer.setOnCompletionListener(new OnCompletionListener() {
                  @Override
                  public void onCompletion(MediaPlayer mp) {
                    alarmPlayer.release();
                    alarmPlayer = null;
                    stopMotionAnimation();
                    releasePlayers();
                  }
                });
                alarmPlayer.setOnErrorListener(new OnErrorListener() {
                  @Override
                  public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                  }
                });
              }
            } else {
              releaseRingtonePlayer();
              Uri fileUri = Uri.parse(prefs.getString("lbru", ""));

              ringtoneManager = new RingtoneManager(YelloBatteryActivity.this);
              ringtone = ringtoneManager.getRingtone(YelloBatteryActivity.this, fileUri);
              ringtonePlayer = new MediaPlayer();
              ringtonePlayer.setDataSource(this, fileUri);
              AudioManager amanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

              // As in playAlert, the ringtone plays only when the ring volume is not zero, but the
              // title is shown regardless.
              if (amanager != null && amanager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringtonePlayer.setLooping(false);
                ringtonePlayer.prepare();
                ringtonePlayer.start();
              }
              String ringToneName = ringtone.getTitle(YelloBatteryActivity.this);
              LinearLayout layout = findViewById(R.id.musicLayout);
              layout.setVisibility(View.VISIBLE);
              musicText.setText(ringToneName);
              ringtonePlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                  unregisterSensor();
                  releaseRingtonePlayer();
                  stopMotionAnimation();
                  releasePlayers();
                }
              });
            }
          } catch(Exception e) {
            e.printStackTrace();
          }
        }
      } else
        finish();
    }

    catch(RuntimeException re) {} catch(Exception e) {

      Toast.makeText(getApplicationContext(), getResources().getString(R.string.content_txt_100), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onDestroy() {

    // Cleanup runs in a fixed order: ad, players, receiver (only if registered), sensor, then
    // restoring the volume and stopping vibration.
    if (adView != null) {
      adView.destroy();
    }
    releaseAlarmPlayer();
    releaseRingtonePlayer();
    if (receiverRegistered) unregisterReceiver(powerReceiver);
    unregisterSensor();
    restoreVolume();
    cancelVibration();
    // Writes "0" to "sBSAIR", the counterpart of the "1" written in onStart.
    PrefWriteTask pref = new PrefWriteTask(this, "sBSAIR");
    pref.execute("0");
    Handler handler = new Handler();

    // Runs the releases again 2 seconds later; they do nothing when both fields are already null.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        releaseAlarmPlayer();
        releaseRingtonePlayer();
      }
    }, 2000);
    super.onDestroy();
  }

  /**
   * Close-button handler: stops sound and finishes.
   */
  public void onCloseBtnClicked(View view) {
    finishAlert();
  }

  @Override
  public void onPause() {
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Writes "1" to "sBSAIR" each time the activity becomes visible; onDestroy writes "0".
    PrefWriteTask pref = new PrefWriteTask(this, "sBSAIR");
    pref.execute("1");
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /** Init ads. */
  public void initAds() {
    // Initialization completion is ignored; the ad is requested independently through the posted
    // Runnable.
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {}
    });
    adContainer = findViewById(R.id.ad_view_container);
    // Posting defers loadAd until after layout, so getAdSize can read the container's measured
    // width.
    adContainer.post(new Runnable() {
      @Override
      public void run() {
        loadAd();
      }
    });
  }
}
