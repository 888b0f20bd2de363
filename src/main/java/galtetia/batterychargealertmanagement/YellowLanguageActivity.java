/*
 * Lists a system-language entry followed by every tag in LANGUAGE_TAGS, each named in its own
 * language, and stores the pick as "sLangRdo". List position p maps to sLangRdo 0 when p is 0 and
 * to p + 1 otherwise. The tag at p − 1 is passed to setLanguage. Picking an entry also closes the
 * screen.
 */
package galtetia.batterychargealertmanagement;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import galtetia.batterychargealertmanagement.common.BasePrefActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Language choice. Position 0 follows the system language (sLangRdo 0); position n stands for
 * sLangRdo n + 1, the numbers the settings row names (2..78).
 */
public class YellowLanguageActivity extends BasePrefActivity {

    /**
     * Order matters: the tag at index i is list position i + 1 and sLangRdo i + 2. Inserting or
     * removing a tag shifts the meaning of every stored choice after it.
     */
    static final String[] LANGUAGE_TAGS = {
            "en-US", "ko", "ja", "it", "de", "fr", "zh-CN", "zh-TW", "vi", "th", "in", "es", "pt-BR", "pt-PT",
            "lo", "km", "so", "af", "az", "ms", "jv", "bs", "ca", "cs", "da", "et", "eu", "fy", "ga", "gl", "ha",
            "hr", "is", "sw", "ht", "lv", "lt", "hu", "mg", "mt", "nl", "nb", "uz", "pl", "ro", "sq", "sk", "sl",
            "fi", "sv", "tr", "el", "be", "bg", "ky", "kk", "mk", "mn", "ru", "sr", "uk", "ka", "hy", "iw", "ur",
            "ar", "ps", "fa", "am", "ne", "mr", "hi", "bn", "gu", "ta", "te", "ml"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yellow_activity_language);

        ArrayList<String> names = new ArrayList<>();
        names.add(getResources().getString(R.string.cont_txt_6));
        for (String tag : LANGUAGE_TAGS) {
            Locale locale = Locale.forLanguageTag(tag);
            // Each name is shown in its own language, so a user can find theirs whatever language
            // the app is in now.
            names.add(locale.getDisplayName(locale));
        }

        ListView languageList = findViewById(R.id.languageList);
        languageList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        int langNo = getSharedPreferences("Y_PREF", MODE_PRIVATE).getInt("sLangRdo", 0);
        // Stored values 0 and 1 both check the first row. For example, sLangRdo 3 checks position
        // 2, which is "ko".
        languageList.setItemChecked(langNo < 2 ? 0 : langNo - 1, true);

        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 stores 3 and applies "ko". No position ever stores 1.
                putIntPref("sLangRdo", position == 0 ? 0 : position + 1);
                setLanguage(position == 0 ? "" : LANGUAGE_TAGS[position - 1]);
                finish();
            }
        });
    }

    public void onBtnBackClicked(View v) {
        finish();
    }
}
