/*
 * Alert settings screen that keeps its state in the shared preferences file "Y_PREF" and shows a
 * banner ad at the bottom. onCreate binds the widgets, starts the ad and attaches the seek bar
 * listener. It then calls loadSettings to restore the checkboxes, radio groups, level and chosen
 * tone, and only after that attaches the checkbox and radio listeners. From then on, each checkbox
 * writes one boolean key, and each radio group writes its selected child index and switches which
 * rows are visible. The ringtone button opens the system picker, and onActivityResult stores the
 * picked URI under "lbru" and refreshes the tone label.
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

/**
 * BasePrefActivity supplies putBooleanPref, which the four checkbox handlers use to store their
 * state.
 */
public class TTSActivity extends BasePrefActivity {
    CheckBox lowBatteryCheckBox, veryLowBatteryCheckBox, veryVeryLowBatteryCheckBox, firstBatteryCheckBox;
    TextView lowBatteryText, veryLowBatteryText, veryVeryLowBatteryText, firstBatteryText;
    LinearLayout modeLayout1, modeLayout2;
    RadioGroup lowBatteryModeGroup, lowSelectionGroup;
    LinearLayout firstBatteryLayout, layout0, layout3, layout4, customLayout;
    TextView progressText, ringtoneNameText;
    /**
     * Assigned in onCreate before loadSettings runs; pickRingtone, getRingtoneTitle and
     * onActivityResult read or write the "lbru" key through it.
     */
    SharedPreferences preferences;
    Button ringtoneButton;
    SeekBar levelSeekBar;


    /**
     * Stays null until the posted loadAd runs, so the lifecycle methods check it before pausing,
     * resuming or destroying the banner.
     */
    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Converts the container's pixel width to density-independent units for the anchored adaptive
     * banner, e.g. a 1080 px container at density 2.625 gives 1080 / 2.625 = 411.4, truncated to
     * an ad width of 411.
     */
    private AdSize getAdSize(FrameLayout adContainer) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Stores the checkbox state under "nTTSModeLowBattery". The label text is only reset when the
     * box is checked; unchecking leaves the current label as it is.
     */
    private void setLowBatteryEnabled(boolean checked) {
        boolean enabled = false;
        if (checked) {
            enabled = true;
            lowBatteryText.setText(getResources().getString(R.string.content_txt_30));
        }

        putBooleanPref("nTTSModeLowBattery", enabled);
    }

    /**
     * Same pattern as the low battery handler, stored under "nTTSModeVeryLowBattery".
     */
    private void setVeryLowBatteryEnabled(boolean checked) {
        boolean enabled = false;
        if (checked) {
            enabled = true;
            veryLowBatteryText.setText(getResources().getString(R.string.content_txt_32));
        }
        putBooleanPref("nTTSModeVeryLowBattery", enabled);
    }

    /**
     * Opens the system ringtone picker with request code 777, which onActivityResult matches. The
     * picker hides the silent entry and shows the default entry. If building or launching the
     * intent throws, a message dialog is shown for two seconds instead.
     */
    private void pickRingtone() {

        try {
            // The preselected tone comes from "lbru", where onActivityResult stores the choice
            // made in the picker.
            String existingUriString = preferences.getString("lbru", "");
            Uri existingUri = Uri.parse(existingUriString);

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);

            startActivityForResult(intent, 777);
        } catch (Exception ex) {
            showMessageDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24), 2000);
        }
    }

    /**
     * Same pattern, stored under "nTTSModeVeryVeryLowBattery".
     */
    private void setVeryVeryLowBatteryEnabled(boolean checked) {
        boolean enabled = false;
        if (checked) {
            enabled = true;
            veryVeryLowBatteryText.setText(getResources().getString(R.string.cont_txt_8));
        }
        putBooleanPref("nTTSModeVeryVeryLowBattery", enabled);
    }

    /**
     * Builds the tone label from the saved "lbru" URI: a fixed prefix, a newline, then the tone's
     * title. Any exception, including a null Ringtone from getRingtone, makes it return an empty
     * string, which leaves the label blank.
     */
    private String getRingtoneTitle() {
        try {
            String uriString = preferences.getString("lbru", "");
            Uri uri = Uri.parse(uriString);

            RingtoneManager ringtoneManager = new RingtoneManager(this);
            Ringtone ringtone = ringtoneManager.getRingtone(this, uri);

            return getResources().getString(R.string.content_txt_49) + "\n" + ringtone.getTitle(this);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Same pattern, stored under "nTTSModeFirstBattery".
     */
    private void setFirstBatteryEnabled(boolean checked) {
        boolean enabled = false;
        if (checked) {
            enabled = true;
            firstBatteryText.setText(getResources().getString(R.string.cont_txt_30_1));
        }
        putBooleanPref("nTTSModeFirstBattery", enabled);
    }

    /**
     * Reports RESULT_OK to the calling activity before finishing.
     */
    private void closeActivity() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs from the Runnable posted in initAds, after layout, so getAdSize can read the
     * container's real width. Removing the old children first keeps a single banner in the
     * container.
     */
    private void loadAd() {
        // Create the banner view.
        adView = new AdView(getApplicationContext());
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = getAdSize(adContainer);
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * onCreate calls this before it attaches the checkbox and radio listeners, so restoring those
     * widgets does not write back to preferences or rewrite the labels. The seek bar listener is
     * already attached, though, and saves only changes made by the user.
     */
    public void loadSettings() {
        boolean lowBattery = preferences.getBoolean("nTTSModeLowBattery", false);
        lowBatteryCheckBox.setChecked(lowBattery);

        boolean veryLowBattery = preferences.getBoolean("nTTSModeVeryLowBattery", false);
        veryLowBatteryCheckBox.setChecked(veryLowBattery);

        boolean veryVeryLowBattery = preferences.getBoolean("nTTSModeVeryVeryLowBattery", false);
        veryVeryLowBatteryCheckBox.setChecked(veryVeryLowBattery);

        boolean first = preferences.getBoolean("nTTSModeFirstBattery", false);
        firstBatteryCheckBox.setChecked(first);

        int index = preferences.getInt("lowsel", 0);
        // The stored index selects a radio button by position, so it must match the order of the
        // group's children in the layout.
        RadioButton selRadioButton = (RadioButton) lowSelectionGroup.getChildAt(index);
        selRadioButton.setChecked(true);

        // Index 0 keeps the layout's default visibility. Any other index hides the fixed-level
        // rows and shows the custom level row, matching what the radio listener does for rbcust.
        if (index > 0) {
            firstBatteryLayout.setVisibility(View.GONE);
            layout0.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            customLayout.setVisibility(View.VISIBLE);
        }

        // Default level is 5. setProgress clamps to the 0 to 45 range set in onCreate, and the
        // label is set here as well because the listener fires only when the progress actually
        // changes.
        int level = preferences.getInt("nClvl", 5);
        levelSeekBar.setProgress(level);
        progressText.setText(String.format(getResources().getString(R.string.cont_35), String.valueOf(level) + "%"));

        int modeIndex = preferences.getInt("lowbMode", 0);
        RadioButton selRadioButton2 = (RadioButton) lowBatteryModeGroup.getChildAt(modeIndex);
        selRadioButton2.setChecked(true);

        // An index above 0 shows both mode rows; index 0 leaves them as the layout defines them.
        if (modeIndex > 0) {
            modeLayout1.setVisibility(View.VISIBLE);
            modeLayout2.setVisibility(View.VISIBLE);
        }

        ringtoneNameText.setText(getRingtoneTitle());
    }

    /**
     * Writes the level and resets "nTCust" to 0 in one editor; apply saves to disk asynchronously.
     */
    public void saveLevel(int level) {

        SharedPreferences.Editor editor = this.getSharedPreferences("Y_PREF", MODE_PRIVATE).edit();
        editor.putInt("nClvl", level);
        editor.putInt("nTCust", 0);
        editor.apply();
    }

    /**
     * Shows a title-less dialog built from dialog_guide and closes it after delayed milliseconds
     * using a one-shot Timer. It does nothing if the activity is already finishing, and any
     * exception while building the dialog is swallowed.
     */
    public void showMessageDialog(final String title, final String message, final int delayed) {
        if (isFinishing())
            return;

        try {
            //초기 선언
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_guide);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView messageText = dialog.findViewById(R.id.txt_content);

            TextView titleText = dialog.findViewById(R.id.txtTitle);
            titleText.setText(title);

            messageText.setText(message);

            dialog.show();

            // Dismiss the dialog automatically after the given delay.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the timer stops its background thread once the single task has
                    // run.
                    timer.cancel();
                    // The task runs later on the timer thread, so the finishing check is repeated
                    // before dismissing.
                    if (isFinishing())
                        return;

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }, delayed);
        } catch (Exception ex) {

        }

    }

    /**
     * Starts the Mobile Ads SDK with an empty completion callback. loadAd is posted to the
     * container's queue so it runs after the first layout pass.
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
     * The index written here is read back by loadSettings with getChildAt, and "nTCust" is reset
     * the same way saveLevel resets it.
     */
    public void saveLowSelection(int index) {
        SharedPreferences.Editor editor = this.getSharedPreferences("Y_PREF", MODE_PRIVATE).edit();
        editor.putInt("lowsel", index);
        editor.putInt("nTCust", 0);
        editor.apply();
    }

    /**
     * Stores the mode group's child index, which loadSettings reads back under "lowbMode".
     */
    public void saveBatteryMode(int mode) {
        SharedPreferences.Editor editor = this.getSharedPreferences("Y_PREF", MODE_PRIVATE).edit();
        editor.putInt("lowbMode", mode);
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker request 777 is handled. A cancelled pick gives null data or a null URI
        // and leaves the saved tone unchanged.
        if (requestCode == 777) {
            if (data != null) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                if (uri != null) {
                    String uriString = uri.toString();
                    //Save on sharedPreferences
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("lbru", uriString);
                    // commit writes synchronously before the label is refreshed from the new
                    // value.
                    editor.commit();
                    ringtoneNameText.setText(getRingtoneTitle());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    public void onBtnBackClicked(View v) {
        closeActivity();
        setResult(RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tts_setting);
        initAds();

        lowBatteryCheckBox = findViewById(R.id.checkBox3);
        veryLowBatteryCheckBox = findViewById(R.id.checkBox5);
        veryVeryLowBatteryCheckBox = findViewById(R.id.checkBox6);
        firstBatteryCheckBox = findViewById(R.id.checkBox4);
        lowBatteryText = findViewById(R.id.textView15);
        veryLowBatteryText = findViewById(R.id.textView19);
        veryVeryLowBatteryText = findViewById(R.id.textView20);
        firstBatteryText = findViewById(R.id.txtview30);

        modeLayout1 = findViewById(R.id.nsLayout);
        modeLayout2 = findViewById(R.id.nsLayout2);
        lowBatteryModeGroup = findViewById(R.id.radioGrouplb);

        lowSelectionGroup = findViewById(R.id.radioGroups);
        firstBatteryLayout = findViewById(R.id.linefirstLayout);
        layout0 = findViewById(R.id.linLayout0);
        layout3 = findViewById(R.id.linLayout3);
        layout4 = findViewById(R.id.linLayout4);
        customLayout = findViewById(R.id.gageLayout);

        levelSeekBar = findViewById(R.id.seekBar2);
        progressText = findViewById(R.id.textView4);
        ringtoneNameText = findViewById(R.id.ringtoneName);
        ringtoneButton = findViewById(R.id.lowbtn);
        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickRingtone();
            }
        });

        // Must be assigned before loadSettings and before any tone pick reads "lbru".
        preferences = getSharedPreferences("Y_PREF", MODE_PRIVATE);

        // Range 0 to 45; the plus and minus buttons keep the value within 1 to 45.
        levelSeekBar.setMax(45);
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressText.setText(String.format(getResources().getString(R.string.cont_35), String.valueOf(seekBar.getProgress()) + "%"));
                // Only drags by the user save here. setProgress calls from loadSettings and from
                // the buttons report fromUser as false, and the buttons call saveLevel themselves.
                if (fromUser)
                    saveLevel(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        loadSettings();

        lowBatteryCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        if (isChecked) {
                            setLowBatteryEnabled(true);
                        } else {
                            setLowBatteryEnabled(false);
                        }
                    }
                }
        );


        veryLowBatteryCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            setVeryLowBatteryEnabled(true);
                        } else {
                            setVeryLowBatteryEnabled(false);
                        }
                    }
                }
        );

        veryVeryLowBatteryCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            setVeryVeryLowBatteryEnabled(true);
                        } else {
                            setVeryVeryLowBatteryEnabled(false);
                        }
                    }
                }
        );

        firstBatteryCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            setFirstBatteryEnabled(true);
                        } else {
                            setFirstBatteryEnabled(false);
                        }

                    }
                }
        );

        lowSelectionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Turns the checked button id into its position, the same index loadSettings
                // passes to getChildAt.
                int index = group.indexOfChild(group.findViewById(checkedId));
                saveLowSelection(index);

                // rbbas shows the fixed-level rows and hides the custom row, and rbcust does the
                // reverse. Any other id only saves the index.
                switch (checkedId) {
                    case R.id.rbbas:
                        firstBatteryLayout.setVisibility(View.VISIBLE);
                        layout0.setVisibility(View.VISIBLE);
                        layout3.setVisibility(View.VISIBLE);
                        layout4.setVisibility(View.VISIBLE);
                        customLayout.setVisibility(View.GONE);
                        break;
                    case R.id.rbcust:
                        firstBatteryLayout.setVisibility(View.GONE);
                        layout0.setVisibility(View.GONE);
                        layout3.setVisibility(View.GONE);
                        layout4.setVisibility(View.GONE);
                        customLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        lowBatteryModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stores the position of the checked mode button, then sets the visibility of both
                // mode rows from its id.
                int index = group.indexOfChild(group.findViewById(checkedId));
                saveBatteryMode(index);

                int visibility = View.VISIBLE;
                switch (checkedId) {
                    case R.id.rbringtone:
                        visibility = View.VISIBLE;
                        break;
                    case R.id.rbttl:
                        visibility = View.GONE;
                        break;
                    default:
                        // An unrecognised id returns without touching visibility; its index has
                        // already been saved.
                        return;
                }

                modeLayout1.setVisibility(visibility);
                modeLayout2.setVisibility(visibility);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Lowers the level by one with a floor of 1, so progress 1 stays 1. It saves directly because
     * this setProgress is not from the user.
     */
    public void onMinusBtnClicked(View v) {
        int value = levelSeekBar.getProgress() - 1;
        if (value < 1)
            value = 1;

        levelSeekBar.setProgress(value);
        progressText.setText(String.format(getResources().getString(R.string.cont_35), String.valueOf(value) + "%"));
        saveLevel(value);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Raises the level by one with a ceiling of 45, so progress 45 stays 45, then updates the
     * label and saves.
     */
    public void onPlusBtnClicked(View v) {
        int value = levelSeekBar.getProgress() + 1;
        if (value > 45)
            value = 45;

        levelSeekBar.setProgress(value);
        progressText.setText(String.format(getResources().getString(R.string.cont_35), String.valueOf(value) + "%"));
        saveLevel(value);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
