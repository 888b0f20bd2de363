/*
 * Shows the voice-alert settings screen with a banner ad. Four checkboxes turn spoken alerts on or
 * off for battery levels and store a boolean each. One radio group chooses between preset levels
 * and a custom level. The custom level is set with a 0–45 seek bar or the plus/minus buttons and
 * stored as "nClvl". A second radio group chooses between speech and a ringtone. The ringtone is
 * picked through the system picker, and its URI is stored as "lbru". Settings are read from
 * "Y_PREF" in loadSettings before the checkbox and radio listeners are attached. Each later change
 * is written straight back.
 */
package galtetia.batterychargealertmanagement;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import galtetia.batterychargealertmanagement.common.BasePrefActivity;

import java.util.Timer;
import java.util.TimerTask;

public class YellowTTSActivity extends BasePrefActivity {
    /**
     * firstLineLayout, layout0, layout3 and layout4 hold the preset-level rows. They are shown
     * together when "lowsel" is 0 (rbbas) and hidden when gaugeLayout, the custom seek-bar row, is
     * shown.
     */
    LinearLayout firstLineLayout;
    LinearLayout layout0;
    LinearLayout layout3;
    LinearLayout layout4;
    LinearLayout gaugeLayout;
    CheckBox lowBatteryCheck;
    CheckBox veryLowCheck;
    CheckBox veryVeryLowCheck;
    CheckBox firstBatteryCheck;
    TextView lowBatteryText;
    TextView veryLowText;
    TextView veryVeryLowText;
    TextView firstBatteryText;
    TextView ringtoneNameText;
    TextView percentText;
    /**
     * Assigned in onCreate before loadSettings. getRingtoneName, pickRingtone and onActivityResult
     * read "lbru" through it.
     */
    SharedPreferences prefs;
    Button ringtoneButton;
    LinearLayout ringtoneNameLayout;
    LinearLayout ringtoneLayout;
    RadioGroup alertModeGroup;
    RadioGroup levelModeGroup;
    SeekBar levelSeekBar;

    /**
     * Checking the box sets the label text and stores true. Unchecking stores false and leaves the
     * label as it was. The other three mode setters follow the same pattern with their own key.
     */
    private void setVeryVeryLowMode(boolean isOn) {
        boolean flag = false;
        if (isOn == true) {
            veryVeryLowText.setText(getResources().getString(R.string.cont_txt_8));
            flag = true;
        }
        putBooleanPref("nTTSModeVeryVeryLowBattery", flag);
    }

    private void setFirstBatteryMode(boolean isOn) {
        boolean flag = false;
        if (isOn == true) {
            firstBatteryText.setText(getResources().getString(R.string.cont_txt_30_1));
            flag = true;
        }
        putBooleanPref("nTTSModeFirstBattery", flag);
    }

    private void pickRingtone() {
    try {
            // The picker opens with the URI stored under "lbru" preselected. Its answer arrives
            // with request code 777.
            String uriString = prefs.getString("lbru", "");
            Uri uri = Uri.parse(uriString);
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        startActivityForResult(intent, 777);
    } catch (Exception e) {
        // Reached when the picker cannot be started, for example when no activity handles
        // ACTION_RINGTONE_PICKER. A guide dialog explains this for 2000 ms.
        showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24), 2000);
    }
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    private void setLowBatteryMode(boolean isOn) {
        boolean flag = false;
        if (isOn == true) {
            lowBatteryText.setText(getResources().getString(R.string.content_txt_30));
            flag = true;
        }
        putBooleanPref("nTTSModeLowBattery", flag);
    }

    private void setVeryLowMode(boolean isOn) {
        boolean flag = false;
        if (isOn == true) {
            veryLowText.setText(getResources().getString(R.string.content_txt_32));
            flag = true;
        }
        putBooleanPref("nTTSModeVeryLowBattery", flag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the picker is cancelled, and the picked URI can also be absent. In
        // either case the stored ringtone and its label stay unchanged.
        if (requestCode == 777) {
            if (data != null) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    String uriString = uri.toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("lbru", uriString);
                    // commit writes synchronously before the label is rebuilt from the stored
                    // value.
                    editor.commit();
                    ringtoneNameText.setText(getRingtoneName());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    public void onBtnBackClicked(View v) {
        finishWithResult();
        setResult(RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yellow_activity_voice_setting);

        initAds();
        // Every view must be looked up before loadSettings and the listeners below use it, or
        // those calls would meet null fields.
        layout4 = findViewById(R.id.linLayout4);
        gaugeLayout = findViewById(R.id.gageLayout);
        lowBatteryCheck = findViewById(R.id.checkBox3);
        veryLowCheck = findViewById(R.id.checkBox5);
        veryVeryLowCheck = findViewById(R.id.checkBox6);
        firstBatteryCheck = findViewById(R.id.checkBox4);
        lowBatteryText = findViewById(R.id.textView15);
        veryLowText = findViewById(R.id.textView19);
        veryVeryLowText = findViewById(R.id.textView20);
        firstBatteryText = findViewById(R.id.txtview30);
        ringtoneLayout = findViewById(R.id.nsLayout);
        ringtoneNameLayout = findViewById(R.id.nsLayout2);
        alertModeGroup = findViewById(R.id.radioGrouplb);
        levelModeGroup = findViewById(R.id.radioGroups);
        firstLineLayout = findViewById(R.id.linefirstLayout);
        layout0 = findViewById(R.id.linLayout0);
        layout3 = findViewById(R.id.linLayout3);
        levelSeekBar = findViewById(R.id.seekBar2);
        percentText = findViewById(R.id.textView4);
        ringtoneNameText = findViewById(R.id.ringtoneName);

        ringtoneButton = findViewById(R.id.lowbtn);
        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickRingtone();
            }
        });

        // Set before loadSettings because getRingtoneName, called from there, reads this field
        // instead of a local copy.
        prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        // The seek bar's minimum stays 0, so dragging gives a level from 0 to 45. The text shows
        // it with a percent sign, for example "12%".
        levelSeekBar.setMax(45);
        // This listener is attached before loadSettings, so restoring the saved level can trigger
        // it; it saves only a level the user sets. The checkbox and radio listeners are attached
        // after loadSettings and are not triggered by the restore.
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { //값이 바뀔 때 신호
                percentText.setText(String.format(getResources().getString(R.string.cont_35), String.valueOf(seekBar.getProgress()) + "%"));
                if (fromUser) {
                    saveLevel(seekBar.getProgress());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) { //드래그 시작
            }

            public void onStopTrackingTouch(SeekBar seekBar) { //드래그 끝
            }
        });
        loadSettings();
        lowBatteryCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setLowBatteryMode(isChecked);
            }
        });

        veryLowCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setVeryLowMode(isChecked);
            }
        });

        veryVeryLowCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setVeryVeryLowMode(isChecked);
            }
        });

        firstBatteryCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setFirstBatteryMode(isChecked);
            }
        });

        // Saves the checked child's position as "lowsel". rbbas shows the preset rows and hides
        // the gauge; rbcust does the reverse. Any other id only saves the index.
        levelModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                int index = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
                saveLowSelection(index);
                switch (checkedId) {
                    case R.id.rbbas:
                        firstLineLayout.setVisibility(View.VISIBLE);
                        layout0.setVisibility(View.VISIBLE);
                        layout3.setVisibility(View.VISIBLE);
                        layout4.setVisibility(View.VISIBLE);
                        gaugeLayout.setVisibility(View.GONE);
                        break;
                    case R.id.rbcust:
                        firstLineLayout.setVisibility(View.GONE);
                        layout0.setVisibility(View.GONE);
                        layout3.setVisibility(View.GONE);
                        layout4.setVisibility(View.GONE);
                        gaugeLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        // Saves the position as "lowbMode". Speech (rbttl) hides the ringtone rows, and ringtone
        // (rbringtone) shows them.
        alertModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                int index = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
                saveLowMode(index);
                switch (checkedId) {
                    case R.id.rbttl:
                        ringtoneLayout.setVisibility(View.GONE);
                        ringtoneNameLayout.setVisibility(View.GONE);
                        break;
                    case R.id.rbringtone:
                        ringtoneLayout.setVisibility(View.VISIBLE);
                        ringtoneNameLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // adView stays null until the posted loadBannerAd has run, so all three lifecycle forwards
        // check for null first.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * setProgress from code reports fromUser as false, so the seek-bar listener does not save. The
     * text update and saveLevel are therefore done here. For example, a progress of 1 becomes 0
     * and is clamped back to 1.
     */
    public void onMinusBtnClicked(View v) {
        int level = levelSeekBar.getProgress();
        level = level - 1;
        if (level < 1) {
            level = 1;
        }
        levelSeekBar.setProgress(level);
        percentText.setText(String.format(getResources().getString(R.string.cont_35), String.valueOf(level) + "%"));
        saveLevel(level);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    public void onPlusBtnClicked(View v) {
        int level = levelSeekBar.getProgress();
        level = level + 1;
        // Matches the seek bar maximum. For example, a progress of 45 becomes 46 and is clamped to
        // 45.
        if (level > 45) {
            level = 45;
        }
        levelSeekBar.setProgress(level);
        percentText.setText(String.format(getResources().getString(R.string.cont_35), String.valueOf(level) + "%"));
        saveLevel(level);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    public void initAds() {
        // The initialization callback is empty; the ad load does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adContainer = findViewById(R.id.ad_view_container);
        // Posting delays loadBannerAd until after the current layout work, so the container
        // usually has a measured width for computeAdSize.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    public void showGuideDialog(String title, String content, int interval) {
        try {
            if (!isFinishing()) {

                // 커스텀 다이얼로그를 생성한다.
                final Dialog guideDialog = new Dialog(this);

                // 다이얼로그의 타이틀바를 숨긴다.
                guideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // 커스텀 다이얼로그의 레이아웃을 설정한다.
                guideDialog.setContentView(R.layout.yellow_dialog_guide);
                // The window's background becomes transparent so only the custom layout is drawn.
                guideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // 커스텀 다이얼로그의 각 위젯들을 정의한다.
                TextView txtContent = guideDialog.findViewById(R.id.txt_content);
                TextView txtTitle = guideDialog.findViewById(R.id.txtTitle);

                txtTitle.setText(title);
                txtContent.setText(content);

                guideDialog.show();

                // A new Timer is made for each dialog. Its task cancels the timer and closes the
                // dialog after interval milliseconds, unless the activity is finishing or the
                // dialog is already gone.
                Timer timer = new Timer();
                TimerTask guideTask = new TimerTask() {
                    public void run() {
                        timer.cancel();
                        if (!isFinishing()) {
                            if (guideDialog != null && guideDialog.isShowing()) {
                                guideDialog.dismiss();
                            }
                        }
                    }
                };
                timer.schedule(guideTask, (long) interval);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a label from the content_txt_49 string, a line break and the ringtone's title. Any
     * exception, such as getRingtone returning null for a URI it cannot resolve, yields "" so the
     * label is simply empty.
     */
    private String getRingtoneName() {
        String ringtoneName = "";
        try {
            String uriString = prefs.getString("lbru", "");
            Uri soundSetting = Uri.parse(uriString);
            RingtoneManager manager = new RingtoneManager(this);
            Ringtone ringtone = RingtoneManager.getRingtone(this, soundSetting);
            ringtoneName = getResources().getString(R.string.content_txt_49) + "\n" + ringtone.getTitle(this);
        } catch (Exception e) {
        }
        return ringtoneName;
    }

    /**
     * Runs while only the seek-bar listener is attached. The radio groups do not fire here, so
     * this method applies their visibility itself. The checkbox labels keep their layout text.
     */
    public void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);

        boolean enableLow = prefs.getBoolean("nTTSModeLowBattery", false);
        lowBatteryCheck.setChecked(enableLow);

        boolean enableVLow = prefs.getBoolean("nTTSModeVeryLowBattery", false);
        veryLowCheck.setChecked(enableVLow);

        boolean enableVVLow = prefs.getBoolean("nTTSModeVeryVeryLowBattery", false);
        veryVeryLowCheck.setChecked(enableVVLow);

        boolean enableFirst = prefs.getBoolean("nTTSModeFirstBattery", false);
        firstBatteryCheck.setChecked(enableFirst);

        // The default 0 selects the first button (rbbas) and leaves the rows as the layout defines
        // them. Any higher index switches to the custom gauge view.
        int lowSel = prefs.getInt("lowsel", 0);
        RadioButton sel = (RadioButton) levelModeGroup.getChildAt(lowSel);
        sel.setChecked(true);
        if (lowSel > 0) {
            firstLineLayout.setVisibility(View.GONE);
            layout0.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            gaugeLayout.setVisibility(View.VISIBLE);
        }
        // The stored level defaults to 5. Setting it here triggers onProgressChanged with fromUser
        // false, which updates the text but does not save.
        int levelValue = prefs.getInt("nClvl", 5);
        levelSeekBar.setProgress(levelValue);
        percentText.setText(String.format(getResources().getString(R.string.cont_35), String.valueOf(levelValue) + "%"));

        int lowb = prefs.getInt("lowbMode", 0);
        RadioButton radio = (RadioButton) alertModeGroup.getChildAt(lowb);
        radio.setChecked(true);
        // A mode above 0 means ringtone, so the picker button and the name rows are shown.
        if (lowb > 0) {
            ringtoneLayout.setVisibility(View.VISIBLE);
            ringtoneNameLayout.setVisibility(View.VISIBLE);
        }
        ringtoneNameText.setText(getRingtoneName());
    }

    /**
     * Also writes "nTCust" as 0. saveLowSelection does the same, but saveLowMode does not.
     */
    public void saveLevel(int level) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nClvl", level);
        editor.putInt("nTCust", 0);
        editor.apply();
    }

    public void saveLowMode(int mode) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lowbMode", mode);
        editor.apply();
    }

    public void saveLowSelection(int index) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lowsel", index);
        editor.putInt("nTCust", 0);
        editor.apply();
    }

    /**
     * Both fields are set only after initAds and the posted loadBannerAd have run. The lifecycle
     * methods rely on adView being null until then.
     */
    private AdView adView;
    private FrameLayout adContainer;

    /**
     * A new AdView is made with the application context. It replaces whatever the container held,
     * then gets its size and loads a request. Reassigning the field keeps pause, resume and
     * destroy pointed at the view that is showing.
     */
    private void loadBannerAd() {
        adView = new AdView(getApplicationContext());
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = computeAdSize(adContainer);
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private AdSize computeAdSize(FrameLayout adContainer) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Falls back to the full screen width when the container has not been measured yet (width
        // 0).
        float widthPixels = adContainer.getWidth();
        if (widthPixels == 0) {
            widthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp as the adaptive banner API expects. For example, 1080 px at a
        // density of 2.75 gives 392 dp.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

}
