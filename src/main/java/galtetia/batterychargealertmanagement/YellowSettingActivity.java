/*
 * Settings screen that loads every option from the "Y_PREF" shared preferences into check boxes,
 * text rows and a volume seek bar, and writes each change straight back to the same keys.
 * Sub-screens are started for a result, and the request code alone tells onActivityResult which
 * row to reload. The original media and ring volumes captured in onCreate are put back by
 * restoreVolume when the screen closes or hands off to the music screen. The tone button runs an
 * API-dependent storage or audio permission chain, then a loading dialog and an interstitial ad,
 * before opening YellowMusicActivity. Game mode, once overlay permission is held, stops the
 * battery service and arms a daily repeating broadcast to AlarmReceiver.
 */
package galtetia.batterychargealertmanagement;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import galtetia.batterychargealertmanagement.common.AlarmReceiver;
import galtetia.batterychargealertmanagement.common.BasePrefActivity;
import galtetia.batterychargealertmanagement.common.MediaUriUtils;
import galtetia.batterychargealertmanagement.common.StringUtil;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds view references bound in onCreate plus the audio and ad state shared by the volume,
 * preview and ad flows; every pref read and write here goes to the "Y_PREF" file.
 */
public class YellowSettingActivity extends BasePrefActivity {
	TextView ttsStateText, minuteText;
	TextView ringtoneNameText;
	
	/**
	 * Each box mirrors one boolean key in Y_PREF; its listener is attached after refreshUi in
	 * onCreate, so the initial setChecked calls there write nothing back.
	 */
	CheckBox silentModeCheck, notificationModeCheck, pickupModeCheck, screenLockCheck, pisCheck, gameModeCheck, autoExecCheck,
			cableOffCheck,haModeCheck, powerOffCheck;
	
	Button startTimeButton, endTimeButton;
	Button ringtoneButton;

	Button armButton;
	ScrollView scrollView;
	ImageView motionImageView;
	
 	/**
 	 * Set from the image view's background each time a preview starts and null until the first
 	 * preview, which is why stopMotionAnimation checks it.
 	 */
 	AnimationDrawable motionAnimation ;

    /**
     * A loaded ad kept until its full-screen callback reports dismissal or failure to show; while
     * non-null, showLoadingThenAd shows it at once instead of loading a new one.
     */
    InterstitialAd interstitialAd;
	SeekBar volumeSeekBar;
	TextView volumeValueText;

	TextView ringtoneText;
	TextView batteryLevelText;

    private AdView adView;
	private FrameLayout adContainer;

	private AlarmManager alarmManager;

	private RingtoneManager ringtoneManager;
	/**
	 * At most one preview player exists; null means none is playing, and playPreviewSound only
	 * builds a new one when it is null, so repeated taps do not stack players.
	 */
	protected MediaPlayer mediaPlayer = null;// 알람 음악
	AudioManager audioManager = null;

	SharedPreferences prefs;

	/**
	 * The original volumes are read once in onCreate, before refreshUi moves the stream, and are
	 * what restoreVolume puts back; the max values bound the seek bar and the plus button.
	 */
	int originalMediaVolume = 0;
	int maxMediaVolume = 0;
	int originalRingVolume = 0;
	int maxRingVolume = 0;

	CheckBox batteryOptCheck;
	TextView batteryOptText;

	TextView startTimeText, endTimeText;
	TextView silentStartLabel, silentEndLabel;
	TextView volumeTitleText;
	TextView alertModeText,cautionText, notiText, notifyStateText;

	/**
	 * Spinner shown by showLoadingThenAd and dismissed by either interstitial load callback or by
	 * the cached-ad path.
	 */
	ProgressDialog loadingDialog = null;

	/**
	 * Starts YelloBatteryManageService only when isServiceRunning finds no instance; from Android
	 * O it uses startForegroundService, which obliges the service to call startForeground shortly
	 * after starting. Any start failure is printed and ignored.
	 */
	private void startBatteryService() {
		Intent serviceIntent = new Intent(this, YelloBatteryManageService.class);
		try {
			if (!isServiceRunning()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(serviceIntent);
				} else {
					startService(serviceIntent);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the Do Not Disturb access screen only on M and later, and only while that access is
	 * not granted; the volume handlers call it when changing a stream volume throws.
	 */
	private void openNotificationPolicySettings() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null) {
				if (!notificationManager.isNotificationPolicyAccessGranted()) {
					Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Stops the preview and restores the user's volume before leaving, so the next screen starts
	 * from the original levels; request code 999 later makes onActivityResult reload the tone row.
	 */
	private void openMusicActivity() {
		releaseMediaPlayer();
		restoreVolume();
		Intent intent = new Intent(getApplicationContext(), YellowMusicActivity.class);
		intent.putExtra("parentview", "SETTING");
		startActivityForResult(intent, 999);
	}

	/**
	 * Does nothing while the silent-mode box is unchecked, which keeps onTimeChosen, and its
	 * unconditional save of the silent flag, from running when the mode is off.
	 */
	private void showTimePicker(String timeType) {
		if (!silentModeCheck.isChecked())
			return;

		Calendar calendar = Calendar.getInstance();
		int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		int curMinute = calendar.get(Calendar.MINUTE);

		TimePickerDialog.OnTimeSetListener callback = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				onTimeChosen(hourOfDay, minute, timeType);
			}
		};

		// The last argument true selects 24-hour mode, matching the "HH:mm" strings onTimeChosen
		// builds.
		TimePickerDialog dialog = new TimePickerDialog(this, callback, curHour, curMinute, true);
		dialog.show();
	}

	/**
	 * Runs after a storage or audio request is denied and picks the follow-up by API level: up to
	 * P it checks WRITE_EXTERNAL_STORAGE, from Q to S READ_EXTERNAL_STORAGE, from T
	 * READ_MEDIA_AUDIO. A denial with a rationale shows a guide dialog for 7000 ms, a denial
	 * without one opens an app-settings dialog, and a grant goes on to the ad; from T both denial
	 * cases use showAppSettingsDialog.
	 */
	@TargetApi(23)
	private void checkStoragePermission() {

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
			// SDK above P means Q and later, where only the read permission is checked.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.READ_EXTERNAL_STORAGE);
				int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

				if (permissionCheck == PackageManager.PERMISSION_DENIED && shouldShowRationale) {
					showGuideDialog(getResources().getString(R.string.info_info_text),
							getResources().getString(R.string.info_auth_text), 7000);
				} else if (permissionCheck == PackageManager.PERMISSION_DENIED && !shouldShowRationale) {
					// shouldShowRequestPermissionRationale is false both when the user chose not
					// to be asked again and when the permission was never requested, so this case
					// sends the user to app settings.
					showAppSettingsDialogAuth();
				} else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
					proceedWithAd();
				}
			} else {
				boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

				int permissionCheck = ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

				if (permissionCheck == PackageManager.PERMISSION_DENIED && shouldShowRationale) {
					showGuideDialog(getResources().getString(R.string.info_info_text),
							getResources().getString(R.string.info_auth_text), 7000);
				} else if (permissionCheck == PackageManager.PERMISSION_DENIED && !shouldShowRationale) {
					showAppSettingsDialogAuth();
				} else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
					proceedWithAd();
				}
			}
		} else {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_MEDIA_AUDIO);

			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO);

			if (permissionCheck == PackageManager.PERMISSION_DENIED && shouldShowRationale) {
				showAppSettingsDialog();
			} else if (permissionCheck == PackageManager.PERMISSION_DENIED && !shouldShowRationale) {
				showAppSettingsDialog();
			} else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				proceedWithAd();
			}
		}
	}

	/**
	 * Returns an anchored adaptive banner size for the current orientation, with the width given
	 * in dp derived from the container width in pixels.
	 */
	private AdSize getAdSize(FrameLayout container) {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = outMetrics.density;

		float adWidthPixels = container.getWidth();

		// If the ad hasn't been laid out, default to the full screen width.
		if (adWidthPixels == 0) {
			adWidthPixels = outMetrics.widthPixels;
		}

		// Pixels to dp: a 1080-pixel width at density 2.625 gives 411.43, truncated by the cast to
		// 411.
		int adWidth = (int) (adWidthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	
	/**
	 * Maps "nAlertMode" 0, 1 and 2 to three labels; any other value leaves the label as it was.
	 * The same call also refreshes the battery-level row.
	 */
	private void updateAlertModeText() {
		int alertMode = prefs.getInt("nAlertMode", 0);

		if (alertMode == 0) {
			alertModeText.setText(getResources().getString(R.string.content_txt_58));
		} else if (alertMode == 1) {
			alertModeText.setText(getResources().getString(R.string.content_txt_59));
		} else if (alertMode == 2) {
			alertModeText.setText(getResources().getString(R.string.cont_1));
		}

		// bl 관련
		String batteryLevelStr = getResources().getString(R.string.content_txt_94) + " : "
				+ String.valueOf(prefs.getInt("nBatteryLevel", 100)) + "%";
		// With no stored "nBatteryLevel" the row reads the label followed by " : 100%".
		batteryLevelText.setText(batteryLevelStr);
	}

	
	/**
	 * Values below 2, including 0 and 1, show the first label; 2 and above show the second.
	 */
	private void updateCautionText() {
		int nCautionMode = prefs.getInt("nBatteryStatusCautionAlert", 0);

		if (nCautionMode < 2) {
			cautionText.setText(getResources().getString(R.string.content_txt_73));
		} else {
			cautionText.setText(getResources().getString(R.string.content_txt_33));
		}
	}
	
	/**
	 * When "isRingTone" is false the default text is shown; otherwise the title of the stored
	 * "ringToneUri" appears under the label. Any exception while parsing the URI or reading the
	 * title falls back to the default text.
	 */
	private void updateRingtoneText() {
		try {
			SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
			boolean isRingTone = prefs.getBoolean("isRingTone", false);

			if (!isRingTone) {// default tone
				ringtoneText.setText(getDefaultRingtoneText());
			} else {
				String ringToneUriStr = prefs.getString("ringToneUri", "");
				Uri ringtoneUri = Uri.parse(ringToneUriStr);
				final RingtoneManager ringtoneManager = new RingtoneManager(YellowSettingActivity.this);
				final Ringtone ringtone = RingtoneManager.getRingtone(YellowSettingActivity.this, ringtoneUri);
				String ringtoneTitle = getResources().getString(R.string.content_txt_49) + "\n" + ringtone.getTitle(YellowSettingActivity.this);
				ringtoneText.setText(ringtoneTitle);
			}
		} catch (Exception e) {
			ringtoneText.setText(getDefaultRingtoneText());
		}
	}

	private String getDefaultRingtoneText() {
		String text = getResources().getString(R.string.content_txt_49) + "\n"
				+ getResources().getString(R.string.content_txt_50);
		SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
		String uriPath = prefs.getString("asp", "");
		if (!StringUtil.isEmpty(uriPath)) {
			try {
				Uri uri = Uri.parse("content://media" + uriPath);
				if (MediaUriUtils.exists(getApplicationContext(), uri)) {
					text = getResources().getString(R.string.content_txt_49) + "\n"
							+ prefs.getString("asn", "");
				}
			} catch (Exception ex) {
			}
		}
		return text;
	}

	/**
	 * Before Android O the row shows on or off from "enableNoti"; from O it always shows one fixed
	 * label, whatever the flag holds.
	 */
	private void updateNotificationText() {
		boolean enableNoti = prefs.getBoolean("enableNoti", false);
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (enableNoti)
				notifyStateText.setText(getResources().getString(R.string.content_txt_73));
			else
				notifyStateText.setText(getResources().getString(R.string.content_txt_33));
		} else {
			notifyStateText.setText(getResources().getString(R.string.btn_setting_text2));
		}
	}

	/**
	 * Reads the picker result stored under "pfrt" and returns the label plus its title.
	 * NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; either
	 * failure returns an empty string.
	 */
	private String getRingtoneTitle() {

		String title = "";
		try {
			final SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
			final String uriString = prefs.getString("pfrt", "");// prefs default ringtone uri

			Uri ringtoneUri = Uri.parse(uriString);

			final RingtoneManager ringtoneManager = new RingtoneManager(this);
			final Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);

			title = getResources().getString(R.string.content_txt_49) + "\n" + ringtone.getTitle(this);
		} catch (Exception ex) {

		} catch (NoClassDefFoundError ex) {

		}

		return title;
	}
	
	/**
	 * The row reads on if any of the four TTS flags is set or "lowsel" is above 0. When all are
	 * off, reading also zeroes nine integer keys, so every call from refreshUi or the TTS result
	 * writes prefs as a side effect.
	 */
	private void updateTtsText() {

		boolean lowBatteryTts = prefs.getBoolean("nTTSModeLowBattery", false);
		boolean veryLowBatteryTts = prefs.getBoolean("nTTSModeVeryLowBattery", false);
		boolean veryVeryLowBatteryTts = prefs.getBoolean("nTTSModeVeryVeryLowBattery", false);
		boolean firstBatteryTts = prefs.getBoolean("nTTSModeFirstBattery", false);
		int lowSel = prefs.getInt("lowsel", 0);
		if (lowBatteryTts || veryLowBatteryTts || veryVeryLowBatteryTts || firstBatteryTts || lowSel > 0) {
			ttsStateText.setText(getResources().getString(R.string.content_txt_73));
		} else {
			ttsStateText.setText(getResources().getString(R.string.content_txt_33));

			// Example: all four flags false and "lowsel" 0 lead here, resetting "nTCust" and
			// "nTtsModeInt1" through "nTtsModeInt8" to 0.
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
	 * Builds a fresh AdView on each call and replaces whatever the container held, so only one
	 * banner is attached; the size comes from the container's width, which is only measured after
	 * layout.
	 */
	private void loadBannerAd() {
		// Create a new ad view.
		adView = new AdView(getApplicationContext());
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		adContainer.removeAllViews();
		adContainer.addView(adView);

		// Get an ad request.
		AdSize adSize = getAdSize(adContainer);
		adView.setAdSize(adSize);
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}

	/**
	 * Picks the preview source from "isRingTone": when false, the "asp" media entry if it exists,
	 * otherwise the bundled raw clip; when true, "ringToneUri" on the ring stream. A player is
	 * only created when none exists, but the animation and toast run on every call, even after an
	 * exception.
	 */
	private void playPreviewSound() {
		boolean isRingtone = prefs.getBoolean("isRingTone", false);
		try {
			if (!isRingtone) {
				String alarmPath = getSharedPreferences("Y_PREF", MODE_PRIVATE).getString("asp", "");
				Uri alarmUri = Uri.parse("content://media" + alarmPath);
				if (MediaUriUtils.exists(getApplicationContext(), alarmUri)) {
					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(this, alarmUri);
						mediaPlayer.prepare();
						mediaPlayer.start();
					}
				} else {
					if (mediaPlayer == null) {
						// MediaPlayer.create returns a player that is already prepared, so start
						// follows directly, unlike the setDataSource paths that call prepare
						// first.
						mediaPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
						mediaPlayer.start();
					}
				}
			} else {
				SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
				String ringToneUriStr = prefs.getString("ringToneUri", "");
				Uri ringtoneUri = Uri.parse(ringToneUriStr);
				ringtoneManager = new RingtoneManager(YellowSettingActivity.this);
				final Ringtone ringtone = RingtoneManager.getRingtone(YellowSettingActivity.this, ringtoneUri);
				
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(this, ringtoneUri);
					AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					// The ring-stream player is only prepared and started when the ring volume is
					// above zero.
					if(am != null && am.getStreamVolume(AudioManager.STREAM_RING) != 0) {
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
						mediaPlayer.prepare();
						mediaPlayer.start();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		motionImageView.setVisibility(View.VISIBLE);
		motionImageView.setBackgroundResource(R.drawable.music_motion_list);
		// The background is set just above, so the cast reads the drawable that was just assigned.
		motionAnimation = (AnimationDrawable) motionImageView.getBackground();
		motionAnimation.start();
		Toast.makeText(YellowSettingActivity.this,getResources().getString(R.string.content_txt_24) , Toast.LENGTH_SHORT).show();

		if (mediaPlayer != null) {
			// release the player and stop the animation when playback ends
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					releaseMediaPlayer();
					stopMotionAnimation();
				}
			});
		
			// Returning false from onError makes MediaPlayer call the completion listener, so a
			// playback error also releases the player and stops the animation.
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return false;
				}
			});
		}
	}
	
	/**
	 * Used from Android T when READ_MEDIA_AUDIO is missing. Back and outside touches cannot close
	 * it; confirm requests the permission with code 3040, answered in onRequestPermissionsResult,
	 * and cancel only closes it, so nothing further runs.
	 */
	private void showNoticeDialog() {
		try {
			if (!isFinishing()) {
				final Dialog dialog = new Dialog(YellowSettingActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_notice_view);

				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				dialog.setCancelable(false);

				Button confirm = dialog.findViewById(R.id.bunConfirm);
				Button cancel = dialog.findViewById(R.id.btnCancel);

				//텍스트 설정
				TextView tv2 = dialog.findViewById(R.id.contentTextView2);
				tv2.setText(getResources().getString(R.string.c_16));
				TextView tv3 = dialog.findViewById(R.id.contentTextView5);
				tv3.setText(getResources().getString(R.string.c_16));


				TextView tv4 = dialog.findViewById(R.id.contentTextView4);
				tv4.setVisibility(View.GONE);
				TextView tv5 = dialog.findViewById(R.id.contentTextView4);
				tv5.setVisibility(View.GONE);
				TextView tv6 = dialog.findViewById(R.id.contentTextView2);
				tv6.setVisibility(View.GONE);
				TextView tv7 = dialog.findViewById(R.id.contentTextView6);
				tv7.setVisibility(View.INVISIBLE);

				confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.bunConfirm) {
							// The dialog is dismissed before the permission prompt appears, and
							// the request is made only while the permission is still not granted.
							if (!isFinishing() && dialog != null && dialog.isShowing()) {
								dialog.dismiss();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
									int permissionCheck = ContextCompat.checkSelfPermission(YellowSettingActivity.this,
											Manifest.permission.READ_MEDIA_AUDIO);

									if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
										ActivityCompat.requestPermissions(YellowSettingActivity.this,
												new String[] { Manifest.permission.READ_MEDIA_AUDIO }, 3040);
									}
								}
							}
						}
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// dialog dismiss
						if (!isFinishing() && dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

					}
				});

				// Finishing is checked again right before show, since showing a dialog on a
				// finishing activity can fail.
				if (!isFinishing()) {
					if ((dialog != null && !dialog.isShowing()))
						dialog.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Entry check from btnUpdateClicked on M and later. From Q to S only read storage is needed,
	 * from M to P both read and write, and from T READ_MEDIA_AUDIO; a grant goes straight to the
	 * ad, a missing permission opens the explaining dialog for that band.
	 * ActivityNotFoundException also goes to the ad.
	 */
	private void checkStoragePermissions() {
		try {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {// Q
					int permissionCheck = ContextCompat.checkSelfPermission(this,
							Manifest.permission.READ_EXTERNAL_STORAGE);
					if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
						proceedWithAd();
					} else {
						showStoragePermissionDialog();
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					boolean readGranted = ContextCompat.checkSelfPermission(this,
							Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
					boolean writeGranted = ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
					if (readGranted && writeGranted) {// 모두 허용
						proceedWithAd();
					} else {
						showStoragePermissionDialog();
					}
				}
			} else {
				int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO);
				if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
					proceedWithAd();
				} else {
					showNoticeDialog();
				}
			}
		} catch (ActivityNotFoundException e) {
			proceedWithAd();
		}
	}
	
	/**
	 * Restores only the stream chosen by the current "isRingTone" flag to the level read in
	 * onCreate; FLAG_PLAY_SOUND plays the system feedback tone. Called from closeSettings,
	 * onDestroy and openMusicActivity.
	 */
	private void restoreVolume() {

		try {
			if (audioManager != null) {
				boolean isRingTone = prefs.getBoolean("isRingTone", false);

				if (!isRingTone) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalMediaVolume, AudioManager.FLAG_PLAY_SOUND);
				} else {
					audioManager.setStreamVolume(AudioManager.STREAM_RING, originalRingVolume, AudioManager.FLAG_PLAY_SOUND);
				}
			}
		} catch (Exception ex) {// java.lang.SecurityException: Not allowed to change Do Not
								// Disturb state
			openNotificationPolicySettings();
		}
	}

	/**
	 * Each set...Pref helper writes one key to Y_PREF with apply, which updates the in-memory
	 * prefs at once and saves to disk in the background; the key strings must stay identical to
	 * those refreshUi reads.
	 */
	private void setCableOffPref(boolean isChecked) {
		SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("cableOff", isChecked);
		ed.apply();
	}

	private void setGameModePref(boolean isChecked) {
		SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("nGameMode", isChecked);
		ed.apply();
	}

	private void setHaModePref(boolean isChecked) {
		SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("haMode", isChecked);
		ed.apply();
	}
	
	/**
	 * Unlike the other helpers this one uses commit, which writes synchronously on the calling UI
	 * thread.
	 */
	private void setNotificationModePref(boolean isChecked) {

		try {
			SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();

			ed.putBoolean("nNotificationMode", isChecked);
			ed.commit();
		} catch (StringIndexOutOfBoundsException e) {
			Toast.makeText(getApplicationContext(), "You didn't enter a valid input!", Toast.LENGTH_SHORT).show();
		}

	}

	private void setPickupModePref(boolean isChecked) {

		SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();

		ed.putBoolean("nPickupMode", isChecked);
		ed.apply();
	}
	
	private void setSndCnnPref(boolean isChecked) {

		SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();

		ed.putBoolean("nSndCnn", isChecked);
		ed.apply();
	}
	
	private void setPowerOffPref(boolean isChecked) {
		SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("powOff", isChecked);
		ed.apply();
	}

	private void setScreenLockPref(boolean isChecked) {

		SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		// The key must be spelled exactly as refreshUi reads it; a mismatch would make the box
		// start unchecked every time.
		ed.putBoolean("nShowViewScreenLcok", isChecked);
		ed.apply();
	}

	/**
	 * Single continuation point for every permission path that ends in a grant.
	 */
	private void proceedWithAd() {
		showLoadingThenAd();
	}

	/**
	 * The preview is released and the volume restored before finish, and overridePendingTransition
	 * takes effect because it is called right after finish. RESULT_OK is returned whether or not
	 * anything changed.
	 */
	private void closeSettings() {
		releaseMediaPlayer();
		restoreVolume();
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_from_right);
	}
	
	/**
	 * Always stores the silent flag as true together with the two displayed times, so it must only
	 * run while silent mode is on; the time picker path holds to that through showTimePicker's
	 * check.
	 */
	private void saveSilentTimes() {

		SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();

		ed.putBoolean("nSilentMode", true);

		ed.putString("nStartTime", startTimeText.getText().toString());
		ed.putString("nEndTime", endTimeText.getText().toString());

		ed.apply();
	}
	
	/**
	 * Pre-T prompt shown when storage permission is missing. Confirm asks for
	 * READ_EXTERNAL_STORAGE with code 2048 on Q and later, or for both read and write with code
	 * 1004 below Q, skipping the request if already granted.
	 */
	private void showStoragePermissionDialog() {
		try {
			if (!isFinishing()) {
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_notice_view);

				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				dialog.setCancelable(false);

				Button confirm = dialog.findViewById(R.id.bunConfirm);

				confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.bunConfirm) {
							if (!isFinishing() && dialog != null && dialog.isShowing()) {
								dialog.dismiss();

								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
									int readCheck = ContextCompat.checkSelfPermission(YellowSettingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
									if (readCheck != PackageManager.PERMISSION_GRANTED) {
										ActivityCompat.requestPermissions(YellowSettingActivity.this,
												new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
												2048);
									}
								} else {
									int readCheck = ContextCompat.checkSelfPermission(YellowSettingActivity.this,
											Manifest.permission.READ_EXTERNAL_STORAGE);
									int writeCheck = ContextCompat.checkSelfPermission(YellowSettingActivity.this,
											Manifest.permission.WRITE_EXTERNAL_STORAGE);

									if (readCheck != PackageManager.PERMISSION_GRANTED
											|| writeCheck != PackageManager.PERMISSION_GRANTED) {
										ActivityCompat.requestPermissions(YellowSettingActivity.this, new String[] {
												Manifest.permission.READ_EXTERNAL_STORAGE,
												Manifest.permission.WRITE_EXTERNAL_STORAGE },
												1004);
									}
								}
							}
						}
					}
				});

				if (!isFinishing()) {
					if ((dialog != null && !dialog.isShowing()))
						dialog.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setAutoExecPref(boolean isChecked) {

		SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();

		ed.putBoolean("autoExecMode", isChecked);
		ed.apply();
	}

	/**
	 * Below API 23 the flag is saved directly. From 23 it is saved only when the app may write
	 * system settings; otherwise the box is unchecked, a dialog offers the write-settings screen,
	 * and the pref keeps its old value.
	 */
	private void setHaMode(boolean isChecked) {
		if (Build.VERSION.SDK_INT < 23) {
			setHaModePref(isChecked);
		} else {
			if (Settings.System.canWrite(this)) {
				setHaModePref(isChecked);
				haModeCheck.setChecked(isChecked);
			} else {
				haModeCheck.setChecked(false);
				showQuestionDialog(getResources().getString(R.string.content_txt_42));
			}
		}
	}
	
	/**
	 * Sets the same stream the seek bar listener uses and stores the value as "nVolume". Only
	 * SecurityException is caught, and it leads to the Do Not Disturb access screen.
	 */
	private void applyVolume(int value) {
		// RingTone Volume or Media Volume
		try {
			if (!prefs.getBoolean("isRingTone", false)) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_RING, value, 0);
			}

			saveVolume(value);
		} catch (SecurityException ex) {
			openNotificationPolicySettings();
		}
	}
	
	/**
	 * Enabled look for the silent-time rows: active colors and visible edit buttons.
	 */
	private void showSilentTimesEnabled() {
		startTimeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_40));
		endTimeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_40));
		silentStartLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_11));
		silentEndLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_11));
		startTimeButton.setVisibility(View.VISIBLE);
		endTimeButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Turning on applies the enabled look and saves the displayed times with the flag; turning off
	 * greys the rows, hides the buttons and writes only the flag, so the stored times survive
	 * until the mode is enabled again.
	 */
	private void applySilentMode(boolean isChecked) {
		if (isChecked) {
			showSilentTimesEnabled();
			saveSilentTimes();
		} else {
			SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
			startTimeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_42));
			endTimeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_42));
			silentStartLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_42));
			silentEndLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorxml_color_42));
			startTimeButton.setVisibility(View.INVISIBLE);
			endTimeButton.setVisibility(View.INVISIBLE);

			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("nSilentMode", isChecked);
			ed.apply();
		}
	}

	/**
	 * On M and later the box and text follow whether the package is exempt from battery
	 * optimization; below M it does nothing, and refreshUi hides the whole row there.
	 */
	private void updateBatteryOptText() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (null != pm) {
				String name = getPackageName();
				if (pm.isIgnoringBatteryOptimizations(name)) {
					batteryOptCheck.setChecked(true);
					batteryOptText.setText(getResources().getString(R.string.c_13));
				} else {
					batteryOptCheck.setChecked(false);
					batteryOptText.setText(getResources().getString(R.string.c_12));
				}
			}
		}
	}
	
	/**
	 * Zero-pads both parts to two digits: 7 and 5 become "07:05", 23 and 0 become "23:00". Type
	 * "S" sets the start time and any other value the end time, and both are then saved.
	 */
	private void onTimeChosen(int hourOfDay, int minute, String timeType) {
		String strHour = Integer.toString(hourOfDay);
		String strMin = Integer.toString(minute);

		if (hourOfDay < 10)
			strHour = "0" + strHour;
		if (minute < 10)
			strMin = "0" + strMin;

		if(timeType.equals("S"))
			startTimeText.setText(strHour+":"+strMin);
		else
			endTimeText.setText(strHour+":"+strMin);

		saveSilentTimes();

	}

	/**
	 * Opens the system ringtone picker with the silent entry hidden and the default entry shown,
	 * preselecting "ringToneUri"; the choice comes back under code 777 and is stored as "pfrt". If
	 * the picker cannot start, a 2-second guide dialog appears instead.
	 */
	private void pickRingtone() {
		SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
		try {
			Uri currentTone = Uri.parse(prefs.getString("ringToneUri", ""));

			String title = getResources().getString(R.string.cont_22);

			final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);

			startActivityForResult(intent, 777);
		} catch (Exception e) {
			showGuideDialog(getResources().getString(R.string.info_info_text),
					getResources().getString(R.string.cont_24), 2000);
		}

	}

	/**
	 * Clears the field after release so later null checks build a new player; once it is null,
	 * further calls do nothing.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * MobileAds initialization starts with an empty completion callback, and the container is
	 * looked up here, so loadBannerAd depends on initAds having run first.
	 */
	public void initAds() {
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		// Load the adaptive banner once the container is laid out.
        adContainer = findViewById(R.id.ad_view_container);

		adContainer.post(new Runnable() {
			@Override
			public void run() {
				loadBannerAd();
			}
		});

	}

	/**
	 * Shows a title and message for time milliseconds; a one-shot Timer cancels itself and
	 * dismisses the dialog unless the activity is finishing or the dialog is already gone. Any
	 * failure while building it is ignored.
	 */
	public void showGuideDialog(String title, String msg, int time) {

		try {
			if (!isFinishing()) {
				final Dialog dialog = new Dialog(YellowSettingActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.yellow_dialog_guide);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				TextView contentText = dialog.findViewById(R.id.txt_content);

				TextView titleText = dialog.findViewById(R.id.txtTitle);

				titleText.setText(title);
				contentText.setText(msg);// 내용입력

				dialog.show();
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						// dialog dismiss
						if (!isFinishing() && dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

					}
				}, time);
			}
		} catch (Exception e) {

		}
	}
	/**
	 * Confirm opens the write-settings screen for this package. If no activity handles that
	 * intent, it retries without the package data; if that also fails a toast appears, and both
	 * fallback paths end in a 3-second guide dialog.
	 */
	public void showQuestionDialog(String msg) {
		try {
			if (!isFinishing()) {
				final Dialog dialog = new Dialog(YellowSettingActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.yellow_activity_question_dialog);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				TextView contentText = dialog.findViewById(R.id.txtContent);// 내용설정
				contentText.setText(msg);

				Button bCancel = dialog.findViewById(R.id.buttonCancel);
				bCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.buttonCancel) {
							if (!isFinishing() && dialog != null && dialog.isShowing())
								dialog.dismiss();
						}
					}
				});

				Button bConfirm = dialog.findViewById(R.id.buttonConfirm);
				bConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.buttonConfirm) {

							if (!isFinishing() && dialog != null && dialog.isShowing())
								dialog.dismiss();
							try {
								if (Build.VERSION.SDK_INT >= 23) {
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:" + getPackageName()));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									startActivity(intent);
								}
								// A successful start returns here and skips the guide dialog;
								// below API 23 nothing is started but it returns all the same.
								return;
							} catch (android.content.ActivityNotFoundException ex) {
								try {
									if (Build.VERSION.SDK_INT >= 23) {
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
									return;
								} catch (Exception e) {
									Toast.makeText(YellowSettingActivity.this,
											getResources().getString(R.string.cont_24), Toast.LENGTH_SHORT).show();
								}
							} catch (Exception ex) {
							}
							showGuideDialog(getResources().getString(R.string.info_info_text),
									getResources().getString(R.string.cont_24), 3000);

						}
					}
				});
				if (!isFinishing())
					dialog.show();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Compares each running service's class name with a literal fully qualified name, so the
	 * string must follow the service class if it moves or is renamed; any failure reports false.
	 */
	public boolean isServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if ("galtetia.batterychargealertmanagement.YelloBatteryManageService"
						.equals(service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {

		}
		return false;
	}
	
	/**
	 * On load the spinner is dismissed and the music screen started, then the ad is shown; on
	 * failure the music screen still opens. Either way interstitialAd ends null once the ad is
	 * closed, fails to show or fails to load.
	 */
	public void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();

		InterstitialAd.load(this,getString(R.string.banner_ad_front_unit_id), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd ad) {
						try {
							if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
								loadingDialog.dismiss();
							}
							// The music screen is started before the ad is shown, so the ad
							// appears over it.
							openMusicActivity();
						} catch (Exception e) {

						}

						interstitialAd = ad;
						 interstitialAd.show(YellowSettingActivity.this);
						
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								interstitialAd = null;
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								interstitialAd = null;
							}

							@Override
							public void onAdShowedFullScreenContent() {
							}
						});
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						try {
							if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
								loadingDialog.dismiss();
							}
						} catch (Exception e) {

						}
						openMusicActivity();
						interstitialAd = null;
					}
				});
	}

	
	/**
	 * Reloads every row from prefs. Defaults when a key is missing: volume 5, silent times "23:00"
	 * and "08:00", "cableOff" true and every other box false.
	 */
	public void refreshUi() {
		// battery opti
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			findViewById(R.id.battery_opti_layout).setVisibility(View.VISIBLE);
			updateBatteryOptText();
		} else {
			findViewById(R.id.battery_opti_layout).setVisibility(View.GONE);
		}

		int value = prefs.getInt("nVolume", 5);

		// When the value differs from the bar's current progress, setProgress runs the seek bar
		// listener registered earlier in onCreate, so opening the screen sets the chosen stream to
		// the stored volume; the level read before this is what restoreVolume puts back.
		volumeSeekBar.setProgress(value);
		volumeValueText.setText(String.valueOf(value));

		boolean isSilentMode = prefs.getBoolean("nSilentMode", false);
		silentModeCheck.setChecked(isSilentMode);

		// Only the enabled look is set here; the disabled look comes from applySilentMode.
		if (isSilentMode) {
			showSilentTimesEnabled();
		}

		startTimeText.setText(prefs.getString("nStartTime", "23:00"));
		endTimeText.setText(prefs.getString("nEndTime", "08:00"));

		notificationModeCheck.setChecked(prefs.getBoolean("nNotificationMode", false));
		pickupModeCheck.setChecked(prefs.getBoolean("nPickupMode", false));

		updateAlertModeText();
		updateNotificationText();
		updateCautionText();
		updateTtsText();
		updateRingtoneText();

		screenLockCheck.setChecked(prefs.getBoolean("nShowViewScreenLcok", false));

		cableOffCheck.setChecked(prefs.getBoolean("cableOff", true));
		powerOffCheck.setChecked(prefs.getBoolean("powOff", false));
		pisCheck.setChecked(prefs.getBoolean("nSndCnn", false));
		autoExecCheck.setChecked(prefs.getBoolean("autoExecMode", false));
		haModeCheck.setChecked(prefs.getBoolean("haMode", false));
		gameModeCheck.setChecked(prefs.getBoolean("nGameMode", false));

		// This row shows the "pfrt" title, separate from the tone row fed by "isRingTone" and
		// "ringToneUri".
		ringtoneNameText.setText(getRingtoneTitle());
		TextView langText = findViewById(R.id.txtView2);
		// "sLangRdo" 0 shows a localized label and 2 to 78 each show a fixed language name in its
		// own script; 1 or any value above 78 leaves the row unchanged. Each branch returns, so
		// only one name is set.
		int langNo = prefs.getInt("sLangRdo", 0);
		if (langNo == 0) {
			langText.setText(getResources().getString(R.string.cont_txt_6));
			return;
		}

		if (langNo == 2) {
			langText.setText("English(US)");
			return;
		}

		if (langNo == 3) {
			langText.setText("한국어");
			return;
		}

		if (langNo == 4) {
			langText.setText("日本語");
			return;
		}

		if (langNo == 5) {
			langText.setText("Italiano");
			return;
		}

		if (langNo == 6) {
			langText.setText("Deutsch");
			return;
		}

		if (langNo == 7) {
			langText.setText("Français");
			return;
		}

		if (langNo == 8) {
			langText.setText("中文 (简体)");
			return;
		}

		if (langNo == 9) {
			langText.setText("中文 (繁體)");
			return;
		}

		if (langNo == 10) {
			langText.setText("Tiếng Việt");
			return;
		}

		if (langNo == 11) {
			langText.setText("ภาษาไทย");
			return;
		}

		if (langNo == 12) {
			langText.setText("Bahasa Indonesia");
			return;
		}

		if (langNo == 13) {
			langText.setText("Español");
			return;
		}

		if (langNo == 14) {
			langText.setText("Português (Brasil)");
			return;
		}

		if (langNo == 15) {
			langText.setText("Português (Portugal)");
			return;
		}

		if (langNo == 16) {
			langText.setText("ພາສາລາວ");
			return;
		}

		if (langNo == 17) {
			langText.setText("ភាសាខ្មែរ");
			return;
		}

		if (langNo == 18) {
			langText.setText("Af-Soomaali");
			return;
		}

		if (langNo == 19) {
			langText.setText("Afrikaans");
			return;
		}

		if (langNo == 20) {
			langText.setText("Azərbaycan dili");
			return;
		}

		if (langNo == 21) {
			langText.setText("Bahasa Melayu");
			return;
		}

		if (langNo == 22) {
			langText.setText("Basa Jawa");
			return;
		}

		if (langNo == 23) {
			langText.setText("Bosanski");
			return;
		}

		if (langNo == 24) {
			langText.setText("Català");
			return;
		}

		if (langNo == 25) {
			langText.setText("Čeština");
			return;
		}

		if (langNo == 26) {
			langText.setText("Dansk");
			return;
		}

		if (langNo == 27) {
			langText.setText("Eesti");
			return;
		}

		if (langNo == 28) {
			langText.setText("Euskara");
			return;
		}

		if (langNo == 29) {
			langText.setText("Frysk");
			return;
		}

		if (langNo == 30) {
			langText.setText("Gaeilge");
			return;
		}

		if (langNo == 31) {
			langText.setText("Galego");
			return;
		}

		if (langNo == 32) {
			langText.setText("Hausa");
			return;
		}

		if (langNo == 33) {
			langText.setText("Hrvatski");
			return;
		}

		if (langNo == 34) {
			langText.setText("Íslenska");
			return;
		}

		if (langNo == 35) {
			langText.setText("Kiswahili");
			return;
		}

		if (langNo == 36) {
			langText.setText("Kreyòl Ayisyen");
			return;
		}

		if (langNo == 37) {
			langText.setText("Latviešu");
			return;
		}

		if (langNo == 38) {
			langText.setText("Lietuvių");
			return;
		}

		if (langNo == 39) {
			langText.setText("Magyar");
			return;
		}

		if (langNo == 40) {
			langText.setText("Malagasy");
			return;
		}

		if (langNo == 41) {
			langText.setText("Malti");
			return;
		}

		if (langNo == 42) {
			langText.setText("Nederlands");
			return;
		}

		if (langNo == 43) {
			langText.setText("Norsk (bokmål)");
			return;
		}

		if (langNo == 44) {
			langText.setText("O'zbek");
			return;
		}

		if (langNo == 45) {
			langText.setText("Polski");
			return;
		}

		if (langNo == 46) {
			langText.setText("Română");
			return;
		}

		if (langNo == 47) {
			langText.setText("Shqip");
			return;
		}

		if (langNo == 48) {
			langText.setText("Slovenčina");
			return;
		}

		if (langNo == 49) {
			langText.setText("Slovenščina");
			return;
		}

		if (langNo == 50) {
			langText.setText("Suomi");
			return;
		}

		if (langNo == 51) {
			langText.setText("Svenska");
			return;
		}

		if (langNo == 52) {
			langText.setText("Türkçe");
			return;
		}

		if (langNo == 53) {
			langText.setText("Ελληνικά");
			return;
		}

		if (langNo == 54) {
			langText.setText("Беларуская");
			return;
		}

		if (langNo == 55) {
			langText.setText("Български");
			return;
		}

		if (langNo == 56) {
			langText.setText("кыргызча");
			return;
		}

		if (langNo == 57) {
			langText.setText("Қазақша");
			return;
		}

		if (langNo == 58) {
			langText.setText("Македонски");
			return;
		}

		if (langNo == 59) {
			langText.setText("Монгол");
			return;
		}

		if (langNo == 60) {
			langText.setText("Русский");
			return;
		}

		if (langNo == 61) {
			langText.setText("Српски");
			return;
		}

		if (langNo == 62) {
			langText.setText("Українська");
			return;
		}

		if (langNo == 63) {
			langText.setText("ქართული");
			return;
		}

		if (langNo == 64) {
			langText.setText("Հայերեն");
			return;
		}

		if (langNo == 65) {
			langText.setText("\u200f\u05e2\u05d1\u05e8\u05d9\u05ea\u200f");
			return;
		}

		if (langNo == 66) {
			langText.setText("\u200f\u0627\u0631\u062f\u0648\u200f");
			return;
		}

		if (langNo == 67) {
			langText.setText("\u200f\u0627\u0644\u0639\u0631\u0628\u064a\u0629\u200f");
			return;
		}

		if (langNo == 68) {
			langText.setText("\u200f\u067e\u069a\u062a\u0648\u200f");
			return;
		}

		if (langNo == 69) {
			langText.setText("\u200f\u0641\u0627\u0631\u0633\u06cc\u200f");
			return;
		}

		if (langNo == 70) {
			langText.setText("አማርኛ");
			return;
		}

		if (langNo == 71) {
			langText.setText("नेपाली");
			return;
		}

		if (langNo == 72) {
			langText.setText("मराठी");
			return;
		}

		if (langNo == 73) {
			langText.setText("हिन्दी");
			return;
		}

		if (langNo == 74) {
			langText.setText("বাংলা");
			return;
		}

		if (langNo == 75) {
			langText.setText("ગુજરાતી");
			return;
		}

		if (langNo == 76) {
			langText.setText("தமிழ்");
			return;
		}

		if (langNo == 77) {
			langText.setText("తెలుగు");
			return;
		}

		if (langNo == 78) {
			langText.setText("മലയാളം");
			return;
		}
	}

	/**
	 * Below M permissions are granted at install time, so the ad step follows directly.
	 */
	public void btnUpdateClicked(View v) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			proceedWithAd();
		} else {
			checkStoragePermissions();
		}
	}

	/**
	 * One key serves whichever stream is in use, so a change of "isRingTone" carries the same
	 * number over to the other stream.
	 */
	public void saveVolume(int value) {
		SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("nVolume", value);// ringtone volume or media volume

		ed.apply();
	}

	/**
	 * Each request code belongs to one screen started here; resultCode is not checked, so the
	 * matching row reloads even when that screen was cancelled. Code 2017 is the overlay
	 * permission screen from game mode, 777 the ringtone picker and 119 the battery-optimization
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("TAG","onActivityResult: resultCode = " + resultCode +"   requestCode : " + requestCode);
		
		if (requestCode == 2017) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.canDrawOverlays(this)) {
					scheduleWeekdayAlarm();
				} else {
					Toast.makeText(YellowSettingActivity.this,
							getResources().getString(R.string.cont_19), Toast.LENGTH_SHORT).show();
					// Unchecking runs the game-mode listener with false, which stores the flag as
					// off.
					gameModeCheck.setChecked(false);
				}
			}
		} else if (requestCode == 777) {

			// Without data, or with a null picked URI below, the stored tone stays as it was.
			if (data == null)
				return;

			Uri selRingToneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			if (selRingToneUri != null) {
				SharedPreferences prefs = getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();

				ed.putString("pfrt", selRingToneUri.toString());
				// The row title is then reread from the value just saved.
				ed.commit();
				ringtoneNameText.setText(getRingtoneTitle());
			}
		} else if (requestCode == 555) {
			updateTtsText();
		} else if (requestCode == 333) {
			updateCautionText();
		} else if (requestCode == 222) {
			updateNotificationText();
		} else if (requestCode == 444) {
			// refreshUi holds the language row.
			refreshUi();
		} else if (requestCode == 888) {
			updateAlertModeText();
		} else if (requestCode == 999) {
			updateRingtoneText();
		} else if (requestCode == 119) {
			// After the battery-optimization screen the row is resynced and the service started if
			// it is not running.
			updateBatteryOptText();
			startBatteryService();
		}
	}

	/**
	 * Back takes the same release, restore and slide-out path as the close button.
	 */
	@Override
	public void onBackPressed() {
		closeSettings();
	}

	/**
	 * Each on...Clicked handler below starts a sub-screen under its own request code;
	 * onActivityResult uses that code to reload only the matching row.
	 */
	public void onBtnCautionNotificationSetClicked(View v) {
		Intent intent = new Intent(getApplicationContext(), YelloCautionActivity.class);
		startActivityForResult(intent, 333);
	}

	public void onBtnClose(View v) {
		closeSettings();
	}

	public void onBtnLangSetClicked(View v) {
		Intent intent = new Intent(getApplicationContext(), YellowLanguageActivity.class);
		startActivityForResult(intent, 444);
	}

	public void onBtnNotiSetClicked(View v) {
		Intent intent = new Intent(getApplicationContext(), YellowNotiActivity.class);
		startActivityForResult(intent, 222);
	}

	public void onBtnNotificationSetClicked(View v) {
		Intent intent = new Intent(getApplicationContext(), VibrateActivity.class);
		startActivityForResult(intent, 888);
	}

	public void onBtnThemeSetClicked(View v) {
	}

	public void onBtnTrickleClicked(View v) {
	}

	public void onBtnVoiceSetClicked(View v) {
		Intent intent = new Intent(getApplicationContext(), YellowTTSActivity.class);
		startActivityForResult(intent, 555);
	}

	/**
	 * Setup order matters: views are bound, the original volumes captured, the seek bar max chosen
	 * and its listener attached before refreshUi, while the check-box listeners come after it. Ads
	 * start last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);

		cautionText = findViewById(R.id.textView34);
		ttsStateText = findViewById(R.id.textOnOff2);
		notifyStateText = findViewById(R.id.textOnOff);
		minuteText = findViewById(R.id.textMinute);

		batteryOptCheck = findViewById(R.id.checkBox_bo);
		batteryOptText = findViewById(R.id.battery_guide_text);

		startTimeText = findViewById(R.id.textView8);
		endTimeText = findViewById(R.id.textView10);

		silentModeCheck = findViewById(R.id.checkBox);
		notificationModeCheck = findViewById(R.id.checkBox2);
		pickupModeCheck = findViewById(R.id.pickupchkBox);

		screenLockCheck = findViewById(R.id.scrCheckBox);
		pisCheck = findViewById(R.id.pisCheckBox);
		gameModeCheck = findViewById(R.id.gameModeCheckBox);
		autoExecCheck = findViewById(R.id.aeCheckBox);
		cableOffCheck = findViewById(R.id.ccCheckBox);
		haModeCheck = findViewById(R.id.haCheckBox);
		powerOffCheck = findViewById(R.id.poweroffCheckBox);

		startTimeButton = findViewById(R.id.button10);
		endTimeButton = findViewById(R.id.button11);

		silentStartLabel = findViewById(R.id.textView7);
		silentEndLabel = findViewById(R.id.textView9);

		alertModeText = findViewById(R.id.textView30);
		notiText = findViewById(R.id.textView56);

		armButton = findViewById(R.id.textChgArm);
		scrollView = findViewById(R.id.scrollView3);
		volumeValueText = findViewById(R.id.textView5);
		ringtoneText = findViewById(R.id.textSong);
		batteryLevelText = findViewById(R.id.txtBL);

		volumeSeekBar = findViewById(R.id.seekBar2);
		ringtoneButton = findViewById(R.id.selringtone);
		ringtoneNameText = findViewById(R.id.ringtoneName);

		ringtoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickRingtone();
			}
		});

		// If the service is unavailable, both max values stay 0, so the seek bar and the plus
		// button cannot go above 0.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (audioManager != null) {
			maxMediaVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			originalMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			originalRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

		}
		
		volumeTitleText = findViewById(R.id.textView17);

		motionImageView = findViewById(R.id.imgViewMotion);
		
		prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
		
		
		boolean isRingTone = prefs.getBoolean("isRingTone", false);
		
		// The max is set before refreshUi calls setProgress, so the stored value is clamped to the
		// selected stream's range rather than the bar's default.
		if(!isRingTone) {
			volumeSeekBar.setMax(maxMediaVolume);
		}else {
			volumeSeekBar.setMax(maxRingVolume);
		}

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Fires for user drags and programmatic setProgress alike; each change moves the
				// stream and saves the value, and any failure opens the Do Not Disturb access
				// screen.
				try {
					volumeValueText.setText(String.valueOf(seekBar.getProgress()));

					if (!prefs.getBoolean("isRingTone", false)) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,0);
					} else {
						audioManager.setStreamVolume(AudioManager.STREAM_RING, progress,0);
					}
					
					saveVolume(seekBar.getProgress());
				} catch(Exception e) {
					openNotificationPolicySettings();
				}
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The preview starts when the thumb is touched, so the level can be heard while
				// dragging.
				playPreviewSound();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		refreshUi();

		// Registered after refreshUi() so that its setChecked calls change the box without opening
		// the battery-optimization screen. A setChecked made later, with a changed state, does
		// trigger the listener, which returns when the box already shows the real state, as
		// updateBatteryOptText sets it on return from that screen.
		batteryOptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Intent intent = new Intent();
						String name = getPackageName();
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						if (isChecked == pm.isIgnoringBatteryOptimizations(name)) return;
						// An exempt app is sent to the general optimization list, since the
						// request intent only asks to add an exemption; otherwise the per-package
						// request dialog opens. Both return under code 119.
						if (pm.isIgnoringBatteryOptimizations(name)) {
							intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
						} else {
							intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
							intent.setData(Uri.parse("package:" + name));
						}
						startActivityForResult(intent, 119);
					}
				} catch (Exception ex) {
					Toast.makeText(YellowSettingActivity.this, getResources().getString(R.string.cont_24),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		silentModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				applySilentMode(isChecked);
			}
		});

		pickupModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPickupModePref(isChecked);
			}
		});

		notificationModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setNotificationModePref(isChecked);
			}
		});

		screenLockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setScreenLockPref(isChecked);
			}
		});

		pisCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSndCnnPref(isChecked);
			}
		});
		autoExecCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAutoExecPref(isChecked);
			}
		});
		cableOffCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setCableOffPref(isChecked);
			}
		});

		haModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setHaMode(isChecked);
			}
		});

		powerOffCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPowerOffPref(isChecked);
			}
		});

		// Game mode needs the overlay permission first; its result (2017) goes on to
		// scheduleWeekdayAlarm in onActivityResult.
		gameModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking only stores false; checking with the permission already held, or
				// below M, schedules directly.
				if (!isChecked) {
					setGameModePref(false);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(YellowSettingActivity.this)) {
					startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName())), 2017);
				} else {
					scheduleWeekdayAlarm();
				}
			}
		});

		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Any touch down or up on the scroll view stops the preview and hides the
				// animation; returning false lets the scroll view still handle the touch.
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
					releaseMediaPlayer();
					stopMotionAnimation();
				}
				return false;
			}
		});

		initAds();

	}

	/**
	 * The banner is destroyed and the preview released before the volume is restored and super
	 * runs.
	 */
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		releaseMediaPlayer();
		restoreVolume();
		super.onDestroy();

	}

	public void onEndClicked(View v) {
		showTimePicker("E");
	}

	/**
	 * Steps down by one and clamps at 0, so 0 stays 0; the preview then plays at the new level,
	 * and any failure is ignored.
	 */
	public void onMinusBtnClicked(View v) {
		try {
			int value = volumeSeekBar.getProgress();
			value = value - 1;

			if (value < 0)
				value = 0;

			volumeSeekBar.setProgress(value);
			volumeValueText.setText(String.valueOf(value));

			// When the value changed, setProgress has already run the seek bar listener;
			// applyVolume sets the stream and saves again in every case, including a clamped value
			// that did not move the bar.
			applyVolume(value);

			playPreviewSound();
		} catch (Exception e) {

		}
	}

	/**
	 * The banner pauses before super.onPause, mirroring onResume, which resumes it after super.
	 */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	/**
	 * Steps up by one and clamps to the max of the stream in use: with a media max of 15, progress
	 * 15 stays 15.
	 */
	public void onPlusBtnClicked(View v) {

		int value = volumeSeekBar.getProgress();
		value = value + 1;

		if (!prefs.getBoolean("isRingTone", false)) {
			if(value > maxMediaVolume)
				value = maxMediaVolume;
		} else {
			if(value > maxRingVolume)
				value = maxRingVolume;
		}

		volumeSeekBar.setProgress(value);
		volumeValueText.setText(String.valueOf(value));

		applyVolume(value);

		playPreviewSound();
	}

	/**
	 * A denial for any of the three codes falls back to checkStoragePermission, which shows a
	 * rationale guide or an app-settings dialog. An empty grantResults, which the platform sends
	 * when the request is interrupted, counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 1004 asked for read and write together, so both results must be granted.
		if (requestCode == 1004) {
			try {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					proceedWithAd();
				} else {
					checkStoragePermission();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 2048) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				proceedWithAd();
			} else {
				checkStoragePermission();
			}
		} else if (requestCode == 3040) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				proceedWithAd();
			} else {
				// 권한없어
				Toast.makeText(this, R.string.c_16, Toast.LENGTH_LONG).show();

				// From T this follow-up always opens the app-settings dialog, since both denial
				// cases there lead to it.
				checkStoragePermission();
			}

		} else if (requestCode != -1) {
			// Codes other than -1 and the three above go to the base class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	public void onStartClicked(View v) {
		showTimePicker("S");
	}

	/**
	 * Used from T on denial: explains the missing audio permission and, on confirm, opens this
	 * app's details page in system settings; launch failures are ignored.
	 */
	public void showAppSettingsDialog() {
		try {
			if (!isFinishing()) {

				final Dialog dialog = new Dialog(YellowSettingActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.yellow_activity_question_dialog);

				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}

				TextView contentText = dialog.findViewById(R.id.txtContent);// 내용설정
				contentText.setText(getResources().getString(R.string.c_16));

				Button bCancel = dialog.findViewById(R.id.buttonCancel);
				bCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.buttonCancel) {
							if (!isFinishing() && dialog != null && dialog.isShowing())
								dialog.dismiss();
						}
					}
				});

				Button bConfirm = dialog.findViewById(R.id.buttonConfirm);
				bConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.buttonConfirm) {
							if (!isFinishing() && dialog != null && dialog.isShowing())
								dialog.dismiss();
							try {
								Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										Uri.parse("package:" + getPackageName()));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} catch (Exception ex) {

							}
						}
					}
				});
				if (!isFinishing()) {
					if ((dialog != null && !dialog.isShowing()))
						dialog.show();
				}

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Pre-T counterpart shown when the user can no longer be asked: same buttons, a different
	 * message, and the details intent also carries CATEGORY_DEFAULT.
	 */
	public void showAppSettingsDialogAuth() {
		try {
			if (!isFinishing()) {
				final Dialog dialog = new Dialog(YellowSettingActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.yellow_activity_question_dialog);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				TextView contentText = dialog.findViewById(R.id.txtContent);// 내용설정
				contentText.setText(getResources().getString(R.string.info_auth_text));

				Button bCancel = dialog.findViewById(R.id.buttonCancel);
				bCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.buttonCancel) {
							if (!isFinishing() && dialog != null && dialog.isShowing())
								dialog.dismiss();
						}
					}
				});

				Button bConfirm = dialog.findViewById(R.id.buttonConfirm);
				bConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.buttonConfirm) {
							if (!isFinishing() && dialog != null && dialog.isShowing())
								dialog.dismiss();
							try {
								Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										Uri.parse("package:" + getPackageName()));
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} catch (Exception ex) {

							}
						}
					}
				});
				if (!isFinishing())
					dialog.show();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Shows a spinner that cannot be cancelled, then either shows a cached interstitial and opens
	 * the music screen at once, or loads one and lets the load callbacks finish the hand-off. Any
	 * failure here is ignored.
	 */
	public void showLoadingThenAd() {
		try {
			loadingDialog = new ProgressDialog(YellowSettingActivity.this, ProgressDialog.THEME_HOLO_DARK);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.setMessage(getResources().getString(R.string.content_txt_55) );
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(false);
			if (!loadingDialog.isShowing()) {
				if (!isFinishing())
					loadingDialog.show();
			}

			if(interstitialAd == null) {
				loadInterstitial(); 
			}else { 
				if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
					loadingDialog.dismiss();
				}

				// Cached path: the ad is shown first and the music screen started right after.
				interstitialAd.show(YellowSettingActivity.this); 
				openMusicActivity(); 
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Stops the running service, marks game mode on, and arms a daily repeating broadcast whose
	 * extra marks every day except today.
	 */
	public void scheduleWeekdayAlarm() {
		if (isServiceRunning())
			stopService(new Intent(this, YelloBatteryManageService.class));
		// Both callers reach this only with the box already checked, so setChecked changes nothing
		// and fires no listener.
		gameModeCheck.setChecked(true);
		setGameModePref(true);
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_WEEK);

		// Indexes 1 to 7 follow Calendar.DAY_OF_WEEK, Sunday 1 to Saturday 7, and index 0 stays
		// false. On a Wednesday DAY_OF_WEEK is 4, so weekday[4] becomes false and the other six
		// stay true.
		boolean[] weekday = new boolean[8];

		weekday[0] = false;
		weekday[1] = true;
		weekday[2] = true;
		weekday[3] = true;
		weekday[4] = true;
		weekday[5] = true;
		weekday[6] = true;
		weekday[7] = true;

		// skip today
		switch (day) {
		case 1:
			weekday[1] = false;
			break;
		case 2:
			weekday[2] = false;
			break;
		case 3:
			weekday[3] = false;
			break;
		case 4:
			weekday[4] = false;
			break;
		case 5:
			weekday[5] = false;
			break;
		case 6:
			weekday[6] = false;
			break;
		case 7:
			weekday[7] = false;
			break;
		}
		
		final Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("weekday", weekday);

		// FLAG_UPDATE_CURRENT makes a repeat call with the same request code 2018 replace the
		// stored extras; from Android S a mutability flag is mandatory, so FLAG_IMMUTABLE is added
		// there.
		int flags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		} else {
			flags = PendingIntent.FLAG_UPDATE_CURRENT;
		}

		PendingIntent pending = PendingIntent.getBroadcast(this, 2018, intent, flags);

		Calendar calendar = Calendar.getInstance();
		// Calendar is lenient by default, so 55 seconds plus 10 rolls over to 5 seconds past the
		// next minute.
		calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) + 10);

		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		// RTC fires on wall-clock time without waking the device, and setRepeating is inexact from
		// API 19, so the daily trigger may drift within the system's batching window.
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
	}
	
	/**
	 * Works before any preview has run: a null animation is skipped, but the view is hidden either
	 * way.
	 */
	public void stopMotionAnimation() {
		if(motionAnimation != null)
			motionAnimation.stop();
		motionImageView.setVisibility(View.GONE);
	}
}
