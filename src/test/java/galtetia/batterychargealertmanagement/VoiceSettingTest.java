/*
 * Checks the voice alert screen and the settings row that summarises it. Four level switches, a
 * custom spoken level on a seek bar and a ringtone choice are saved to "Y_PREF"; settings gets the
 * result on code 555 and turns its row on, and a reopened screen restores every choice. Settings
 * also tidies stored values when it is created: with no level switch on, it zeroes nTtsModeInt3
 * and nTCust and shows the row off.
 */
package galtetia.batterychargealertmanagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceSettingTest {

    /**
     * Tapping each of these once turns all four level alerts on, matching the four boolean keys
     * checked later.
     */
    private static final int[] LEVEL_SWITCHES = {R.id.checkBox4, R.id.checkBox3, R.id.checkBox5, R.id.checkBox6};

    private static YellowTTSActivity openVoice() {
        return Robolectric.buildActivity(YellowTTSActivity.class).setup().get();
    }

    @Test
    public void voiceScreenSavesLevelsModeAndToneAndTheSettingsRowTurnsOn() {
        YellowSettingActivity settings = Robolectric.buildActivity(YellowSettingActivity.class).setup().get();
        TextView row = settings.findViewById(R.id.textOnOff2);
        // With no voice alert on, the row starts as content_txt_33.
        assertEquals(settings.getString(R.string.content_txt_33), row.getText().toString());
        settings.onBtnVoiceSetClicked(null);
        ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(555, opened.requestCode);
        YellowTTSActivity t = Robolectric.buildActivity(YellowTTSActivity.class, opened.intent).setup().get();

        for (int id : LEVEL_SWITCHES) t.findViewById(id).performClick();
        // rbcust shows the custom level gauge and hides linLayout0.
        t.findViewById(R.id.rbcust).performClick();
        assertEquals(View.VISIBLE, t.findViewById(R.id.gageLayout).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.linLayout0).getVisibility());
        // One plus tap gives custom level 6, shown through cont_35 as "6%" and stored as nClvl.
        t.onPlusBtnClicked(null);
        assertEquals(t.getString(R.string.cont_35, "6%"), ((TextView) t.findViewById(R.id.textView4)).getText().toString());
        // rbringtone reveals the tone row; lowbtn opens the system ringtone picker.
        t.findViewById(R.id.rbringtone).performClick();
        assertEquals(View.VISIBLE, t.findViewById(R.id.nsLayout).getVisibility());
        t.findViewById(R.id.lowbtn).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(t).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        // -1 is Activity.RESULT_OK; the picked URI must be kept as its string under lbru.
        shadowOf(t).receiveResult(picker.intent, -1, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        t.onBtnBackClicked(null);

        SharedPreferences p = settings.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        assertTrue(p.getBoolean("nTTSModeFirstBattery", false) && p.getBoolean("nTTSModeLowBattery", false)
                && p.getBoolean("nTTSModeVeryLowBattery", false) && p.getBoolean("nTTSModeVeryVeryLowBattery", false));
        // rbcust and rbringtone are stored as lowsel 1 and lowbMode 1.
        assertEquals(1, p.getInt("lowsel", -1));
        assertEquals(6, p.getInt("nClvl", -1));
        assertEquals(1, p.getInt("lowbMode", -1));
        assertEquals(tone.toString(), p.getString("lbru", null));
        // Handing the result back turns the row to content_txt_73.
        shadowOf(settings).receiveResult(opened.intent, shadowOf(t).getResultCode(), null);
        assertEquals(settings.getString(R.string.content_txt_73), row.getText().toString());

        YellowTTSActivity again = openVoice();
        for (int id : LEVEL_SWITCHES) assertTrue(((CheckBox) again.findViewById(id)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rbcust)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rbringtone)).isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.gageLayout).getVisibility());
    }

    @Test
    public void customLevelStaysBetweenOneAndFortyFive() {
        YellowTTSActivity t = openVoice();
        SharedPreferences p = t.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        SeekBar bar = t.findViewById(R.id.seekBar2);
        // At 0, minus stores 1, the lower bound; at 45, plus stores 45 and the bar stays at 45,
        // the upper bound.
        bar.setProgress(0);
        t.onMinusBtnClicked(null);
        assertEquals(1, p.getInt("nClvl", -1));
        bar.setProgress(45);
        t.onPlusBtnClicked(null);
        assertEquals(45, p.getInt("nClvl", -1));
        assertEquals(45, bar.getProgress());
    }

    @Test
    public void settingsRowIsOffAndClearsTheSpokenLevelsWhenNoVoiceAlertIsOn() {
        SharedPreferences p = openVoice().getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        // Leftover values while every level switch is off: building settings resets both to 0 and
        // keeps the row off.
        p.edit().putInt("nTtsModeInt3", 1).putInt("nTCust", 12).commit();
        YellowSettingActivity settings = Robolectric.buildActivity(YellowSettingActivity.class).setup().get();
        assertEquals(settings.getString(R.string.content_txt_33),
                ((TextView) settings.findViewById(R.id.textOnOff2)).getText().toString());
        assertEquals(0, p.getInt("nTtsModeInt3", -1));
        assertEquals(0, p.getInt("nTCust", -1));

        // Once one level switch is on, the same nTtsModeInt3 value is kept and the row turns on.
        p.edit().putBoolean("nTTSModeVeryLowBattery", true).putInt("nTtsModeInt3", 1).commit();
        settings = Robolectric.buildActivity(YellowSettingActivity.class).setup().get();
        assertEquals(settings.getString(R.string.content_txt_73),
                ((TextView) settings.findViewById(R.id.textOnOff2)).getText().toString());
        assertEquals(1, p.getInt("nTtsModeInt3", -1));
    }
}
