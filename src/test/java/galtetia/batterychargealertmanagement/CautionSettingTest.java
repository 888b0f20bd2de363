/*
 * Checks the caution-alert option round trip. The settings row opens YelloCautionActivity for
 * request 333, a radio tap stores nBatteryStatusCautionAlert in Y_PREF (1 on, 2 off), and the
 * settings row text follows the stored value once a result comes back.
 */
package galtetia.batterychargealertmanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioButton;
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
public class CautionSettingTest {

    @Test
    public void cautionChoiceIsSavedAndShownInTheSettingsRow() {
        YellowSettingActivity settings = Robolectric.buildActivity(YellowSettingActivity.class).setup().get();
        TextView row = settings.findViewById(R.id.textView34);
        // With nothing stored, the row shows content_txt_73 and the caution screen opens with "on"
        // checked.
        assertEquals(settings.getString(R.string.content_txt_73), row.getText().toString());
        settings.onBtnCautionNotificationSetClicked(null);
        ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(333, opened.requestCode);
        YelloCautionActivity c = Robolectric.buildActivity(YelloCautionActivity.class, opened.intent).setup().get();
        assertTrue(((RadioButton) c.findViewById(R.id.rbCautionOn)).isChecked());

        c.findViewById(R.id.rbCautionOff).performClick();
        c.onBtnBackClicked(null);
        SharedPreferences p = settings.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        assertEquals(2, p.getInt("nBatteryStatusCautionAlert", -1));
        // The result is handed to the settings screen by hand, because the two activities were
        // built separately.
        shadowOf(settings).receiveResult(opened.intent, shadowOf(c).getResultCode(), null);
        assertEquals(settings.getString(R.string.content_txt_33), row.getText().toString());

        // Built without the settings intent: the screen takes its initial radio from the stored
        // preference alone.
        YelloCautionActivity again = Robolectric.buildActivity(YelloCautionActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.rbCautionOff)).isChecked());
        again.findViewById(R.id.rbCautionOn).performClick();
        // The radio tap stores the choice at once, without the back button.
        assertEquals(1, p.getInt("nBatteryStatusCautionAlert", -1));
        // Even result code 0 makes the row show "on" again, so the row is rebuilt from the
        // preference and not from the result code.
        shadowOf(settings).receiveResult(opened.intent, 0, null);
        assertEquals(settings.getString(R.string.content_txt_73), row.getText().toString());
    }
}
