/*
 * Lets the user choose an alert mode, a vibration pattern, a battery percentage threshold and two
 * flags, and saves each choice to the "Y_PREF" shared preferences as soon as it changes. onCreate
 * binds the views, calls loadSettings to restore the stored state, and only then attaches the
 * listeners, so restoring neither saves values again nor starts a vibration. Radio choices are
 * stored as the child index of the checked button and read back with getChildAt, so the order of
 * buttons in the layout is part of the stored format. Picking a pattern plays it as a preview, and
 * every later pick, mode change and onDestroy cancels the running one.
 */
package galtetia.batterychargealertmanagement;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import galtetia.batterychargealertmanagement.common.task.AlertTimings;
import galtetia.batterychargealertmanagement.common.BasePrefActivity;

public class VibrateActivity extends BasePrefActivity {
    private Vibrator vibrator;
    RadioGroup alertModeGroup;
    RadioGroup vibrateGroup;
    SeekBar batterySeekBar;
    RelativeLayout optionsLayout;
    TextView batteryLevelText;
    CheckBox realChargingCheck;
    CheckBox repeatCheck;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrate_pattern);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        alertModeGroup = findViewById(R.id.radioGroup);
        vibrateGroup = findViewById(R.id.radioGroup2);
        optionsLayout = findViewById(R.id.relativeLayout6);
        batterySeekBar = findViewById(R.id.batteryLvlSeekBar);
        batteryLevelText = findViewById(R.id.textView58);
        realChargingCheck = findViewById(R.id.checkRealFul);
        repeatCheck = findViewById(R.id.checkBoxRepeat);
        // Limits the slider to 0..100, matching the percent label and the clamping in
        // onMinusBtnClicked and onPlusBtnClicked.
        batterySeekBar.setMax(100);
        // Must run before the listeners below are set: setChecked and setProgress here would
        // otherwise fire them, saving the values again, resetting nIsAlarm and starting a
        // vibration preview on every open.
        loadSettings();
        repeatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    saveIsRepeat(true);
                } else {
                    saveIsRepeat(false);
                }
            }
        });
        realChargingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    saveRelCharging(true);
                } else {
                    saveRelCharging(false);
                }
            }
        });
        batterySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so setProgress calls from the minus and plus buttons
                // also land here. Any move of the threshold stores the new level and sets nIsAlarm
                // back to false.
                batteryLevelText.setText(String.valueOf(progress) + "%");
                putIntPref("nBatteryLevel", seekBar.getProgress());
                putBooleanPref("nIsAlarm",false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        alertModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton rb = radioGroup.findViewById(checkedId);
                // The position of the button within the group is saved, not its view id;
                // loadSettings relies on this position to restore the choice.
                int idx = radioGroup.indexOfChild(rb);
                saveAlertMode(idx);
                    // radioBtn1 and radioButton4 show the options layout and radioButton3 hides
                    // it. Any other id returns without touching visibility, but its index has
                    // already been saved.
                    switch (checkedId) {
                        case (R.id.radioBtn1):
                            cancelVibration();
                            optionsLayout.setVisibility(View.VISIBLE);
                                break;
                        case (R.id.radioButton3):
                            cancelVibration();
                            optionsLayout.setVisibility(View.GONE);
                                break;
                        case (R.id.radioButton4):
                            cancelVibration();
                            optionsLayout.setVisibility(View.VISIBLE);
                                break;
                        default:
                            return;
                    }
            }
        });

        vibrateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton rb = radioGroup.findViewById(checkedId);
                int idx = radioGroup.indexOfChild(rb);
                saveVibrateVal(idx);
                switch(checkedId)
                {
                    case (R.id.radioButton):
                        cancelVibration();
                        // With a repeat index of 0 the pattern loops from its start until cancel()
                        // is called. That is why every case cancels first, so only one preview
                        // runs at a time.
                        vibrator.vibrate(AlertTimings.stepTimes, 0);
                        break;
                    case (R.id.radioButton2):
                        cancelVibration();
                        vibrator.vibrate(AlertTimings.stepHolds, 0);
                        break;
                    case (R.id.radioButton5):
                        cancelVibration();
                        vibrator.vibrate(AlertTimings.longPattern(), 0);
                        break;
                    case (R.id.radioButton6):
                        cancelVibration();
                        // single vibration, not repeated
                        vibrator.vibrate(AlertTimings.timeoutMillis);
                        break;
                    case (R.id.radioButton7):
                        cancelVibration();
                        vibrator.vibrate(AlertTimings.shortPattern(), 0);
                        break;
                }
            }
        });
    }

    /**
     * Writes through apply(), which commits to disk in the background; the in-memory value is
     * visible at once.
     */
    private void saveIsRepeat(boolean repeat) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nIsRepeat",repeat);
        editor.apply();
    }

    private void saveRelCharging(boolean realCharging) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nrelCharging",realCharging);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        // Stops a looping preview that would otherwise keep vibrating after the screen is gone.
        cancelVibration();
        super.onDestroy();
    }

    /**
     * The system back key and the on-screen back button both end up here, so the caller always
     * receives RESULT_OK.
     */
    private void closeWithResult()
    {
        setResult(RESULT_OK);
        finish();
    }


    @Override
    public void onBackPressed() {
        closeWithResult();
    }

    public void onBtnBackClicked(View view) {
        closeWithResult();
    }

    /**
     * Defaults: mode 0, pattern 0, level 100, both flags false. The casts require the child at
     * each stored index to be a RadioButton. The options layout is only made VISIBLE for a mode
     * above 0; for mode 0 its layout-defined visibility stays as it is.
     */
    public void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE);
        int nAlertMode = prefs.getInt("nAlertMode",0);
        ((RadioButton)alertModeGroup.getChildAt(nAlertMode)).setChecked(true);
        if(nAlertMode > 0)
        {
            optionsLayout.setVisibility(View.VISIBLE);
        }

        int nVibrateVal = prefs.getInt("nVibrateVal", 0);
        ((RadioButton)vibrateGroup.getChildAt(nVibrateVal)).setChecked(true);
        int nBatteryLevel = prefs.getInt("nBatteryLevel",100);
        batterySeekBar.setProgress(nBatteryLevel);
        batteryLevelText.setText(String.valueOf(nBatteryLevel) + "%");

        boolean nRelCharging = prefs.getBoolean("nrelCharging", false);
        boolean nIsRepeat = prefs.getBoolean("nIsRepeat",false);
        realChargingCheck.setChecked(nRelCharging);
        repeatCheck.setChecked(nIsRepeat);
    }

    public void saveAlertMode(int modeIndex) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nAlertMode", modeIndex);
        editor.apply();
    }

    public void cancelVibration() {
        vibrator.cancel();
    }

    public void saveVibrateVal(int index) {
        SharedPreferences prefs = getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nVibrateVal", index);
        editor.apply();
    }

    /**
     * Example: at progress 0 the result -1 is clamped back to 0. It then updates the label and
     * preferences just as dragging the slider does.
     */
    public void onMinusBtnClicked(View view) {
        int nVal = batterySeekBar.getProgress() - 1;
        if (nVal < 0)  {
            nVal = 0;
        }
        batterySeekBar.setProgress(nVal);
        batteryLevelText.setText(String.valueOf(nVal) + "%");
        putIntPref("nBatteryLevel", nVal);
        putBooleanPref("nIsAlarm",false);
    }

    /**
     * Example: at progress 100 the result 101 is clamped back to 100.
     */
    public void onPlusBtnClicked(View view) {
        int nVal = batterySeekBar.getProgress() + 1;
        if (nVal > 100)  {
            nVal = 100;
        }
        batterySeekBar.setProgress(nVal);
        batteryLevelText.setText(String.valueOf(nVal) + "%");
        putIntPref("nBatteryLevel", nVal);
        putBooleanPref("nIsAlarm", false);
    }
}
