/*
 * Checks the language picker. YellowSettingActivity opens YellowLanguageActivity for a result; a
 * list tap stores sLangRdo and sLanguage in Y_PREF and finishes the picker; the settings row then
 * shows the language's own name. pick runs that round trip and returns the list, so its size can
 * be checked.
 */
package galtetia.batterychargealertmanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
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
public class LanguageSettingTest {

    private static ListView pick(YellowSettingActivity settings, int position) {
        settings.onBtnLangSetClicked(null);
        ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
        YellowLanguageActivity l = Robolectric.buildActivity(YellowLanguageActivity.class, opened.intent).setup().get();
        ListView list = l.findViewById(R.id.languageList);
        // A tap saves and finishes right away, with no confirm step.
        shadowOf(list).performItemClick(position);
        assertTrue(l.isFinishing());
        // The picker's result is handed to the settings screen by hand, and the settings screen
        // then refreshes the row.
        shadowOf(settings).receiveResult(opened.intent, shadowOf(l).getResultCode(), null);
        return list;
    }

    @Test
    public void chosenLanguageIsSavedAndShownInTheSettingsRow() {
        YellowSettingActivity settings = Robolectric.buildActivity(YellowSettingActivity.class).setup().get();
        TextView row = settings.findViewById(R.id.txtView2);
        SharedPreferences p = settings.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);

        ListView list = pick(settings, 2);
        assertEquals(78, list.getCount()); // system default plus sLangRdo 2..78
        // sLangRdo is the list position plus one for positions after the first: position 2 stores
        // 3 and position 77 stores 78.
        assertEquals(3, p.getInt("sLangRdo", -1));
        assertEquals("ko", p.getString("sLanguage", null));
        assertEquals("한국어", row.getText().toString());

        pick(settings, 77);
        assertEquals(78, p.getInt("sLangRdo", -1));
        assertEquals("മലയാളം", row.getText().toString());

        YellowLanguageActivity again = Robolectric.buildActivity(YellowLanguageActivity.class).setup().get();
        // A fresh picker checks the stored choice, so sLangRdo 78 maps back to position 77.
        assertEquals(77, ((ListView) again.findViewById(R.id.languageList)).getCheckedItemPosition());

        // Position 0 is the system default: it stores 0, empties sLanguage, and the row shows
        // cont_txt_6.
        pick(settings, 0);
        assertEquals(0, p.getInt("sLangRdo", -1));
        assertEquals("", p.getString("sLanguage", null));
        assertEquals(settings.getString(R.string.cont_txt_6), row.getText().toString());
    }
}
