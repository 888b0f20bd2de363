/*
 * Checks the alert mode screen, which picks an alert mode, a vibration pattern, a target battery
 * level and repeat and charging flags. Each choice is written straight to "Y_PREF"; settings
 * learns of them through the result on request code 888 and shows a summary row, and a fresh
 * screen restores them. Pattern previews go through the system vibrator, and expected timings come
 * from AlertTimings, so the test and the screen read the same values.
 */
package galtetia.batterychargealertmanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;

import galtetia.batterychargealertmanagement.common.task.AlertTimings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VibrateModeTest {

    private static VibrateActivity openVibrate() {
        return Robolectric.buildActivity(VibrateActivity.class).setup().get();
    }

    @Test
    public void alertModeScreenSavesItsChoicesAndTheSettingsRowShowsThem() {
        // Opened from the settings row so its result can be handed back to settings later.
        YellowSettingActivity settings = Robolectric.buildActivity(YellowSettingActivity.class).setup().get();
        settings.onBtnNotificationSetClicked(null);
        ShadowActivity.IntentForResult row = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(888, row.requestCode);
        VibrateActivity v = Robolectric.buildActivity(VibrateActivity.class, row.intent).setup().get();
        // The level panel starts hidden; choosing radioButton4, stored as mode 2, shows it.
        assertEquals(View.GONE, v.findViewById(R.id.relativeLayout6).getVisibility());

        v.findViewById(R.id.radioButton4).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.relativeLayout6).getVisibility());
        // radioButton5 is pattern index 2 and previews AlertTimings.longPattern() at once.
        v.findViewById(R.id.radioButton5).performClick();
        ShadowVibrator vibrator = shadowOf((Vibrator) v.getSystemService(Context.VIBRATOR_SERVICE));
        assertArrayEquals(AlertTimings.longPattern(), vibrator.getPattern());
        // Minus lowers the target level by one, to the 99% checked on the settings row and on
        // reopening.
        v.onMinusBtnClicked(null);
        v.findViewById(R.id.checkBoxRepeat).performClick();
        v.findViewById(R.id.checkRealFul).performClick();
        v.onBtnBackClicked(null);
        assertTrue(v.isFinishing());

        SharedPreferences p = settings.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        // Mode 2 and pattern 2 are already stored before any result reaches settings.
        assertEquals(2, p.getInt("nAlertMode", -1));
        assertEquals(2, p.getInt("nVibrateVal", -1));
        assertTrue(p.getBoolean("nIsRepeat", false) && p.getBoolean("nrelCharging", false));
        shadowOf(settings).receiveResult(row.intent, shadowOf(v).getResultCode(), null);
        // The row combines content_txt_94 with the level, giving content_txt_94 + " : 99%".
        assertEquals(settings.getString(R.string.cont_1), ((TextView) settings.findViewById(R.id.textView30)).getText().toString());
        assertEquals(settings.getString(R.string.content_txt_94) + " : 99%",
                ((TextView) settings.findViewById(R.id.txtBL)).getText().toString());

        VibrateActivity again = openVibrate();
        assertTrue(((RadioButton) again.findViewById(R.id.radioButton4)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radioButton5)).isChecked());
        assertEquals("99%", ((TextView) again.findViewById(R.id.textView58)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxRepeat)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkRealFul)).isChecked());
    }

    @Test
    public void eachPatternPreviewsItsAlertTimingsByIndex() {
        VibrateActivity v = openVibrate();
        ShadowVibrator vibrator = shadowOf((Vibrator) v.getSystemService(Context.VIBRATOR_SERVICE));
        RadioGroup patterns = v.findViewById(R.id.radioGroup2);
        long[][] expected = {AlertTimings.stepTimes, AlertTimings.stepHolds, AlertTimings.longPattern(), null,
                AlertTimings.shortPattern()};
        for (int i = patterns.getChildCount() - 1; i >= 0; i--) {
            patterns.getChildAt(i).performClick();
            assertEquals(i, v.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE).getInt("nVibrateVal", -1));
            if (expected[i] == null) {
                assertEquals(AlertTimings.timeoutMillis, vibrator.getMilliseconds());
            } else {
                assertArrayEquals(expected[i], vibrator.getPattern());
                assertEquals(0, vibrator.getRepeat());
            }
        }
    }

    @Test
    public void targetLevelStaysBetweenZeroAndHundredAndRearmsTheAlarm() {
        // Presets an armed alarm in mode 1; the level panel shows for mode 1 as well as mode 2.
        SharedPreferences p = openVibrate().getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        p.edit().putBoolean("nIsAlarm", true).putInt("nAlertMode", 1).commit();
        VibrateActivity v = openVibrate();
        assertEquals(View.VISIBLE, v.findViewById(R.id.relativeLayout6).getVisibility());
        // Plus leaves the stored level at 100, the cap, and resets nIsAlarm to false.
        v.onPlusBtnClicked(null);
        assertEquals(100, p.getInt("nBatteryLevel", -1));
        assertFalse(p.getBoolean("nIsAlarm", true));

        // Starting from 0, minus keeps 0 and the label shows "0%".
        p.edit().putInt("nBatteryLevel", 0).commit();
        v = openVibrate();
        v.onMinusBtnClicked(null);
        assertEquals(0, p.getInt("nBatteryLevel", -1));
        assertEquals("0%", ((TextView) v.findViewById(R.id.textView58)).getText().toString());

        // radioButton3 stores mode 0 and hides the level panel again.
        v.findViewById(R.id.radioButton3).performClick();
        assertEquals(0, p.getInt("nAlertMode", -1));
        assertEquals(View.GONE, v.findViewById(R.id.relativeLayout6).getVisibility());
    }
}
