/*
 * Shows and stores the battery-health alert choice under "nBatteryStatusCautionAlert" in "Y_PREF".
 * A stored 0 (unset) or 1 checks On, and 2 or more checks Off. Each change writes 1 or 2 through
 * putIntPref. Leaving by the back key or the back button both finish with RESULT_OK.
 */
package galtetia.batterychargealertmanagement;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import galtetia.batterychargealertmanagement.common.BasePrefActivity;

/**
 * Battery-health (caution) alert setting. Values below 2 keep the alerts on; 2 turns them off.
 */
public class YelloCautionActivity extends BasePrefActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yellow_activity_caution);

        RadioGroup cautionGroup = findViewById(R.id.radioGroupCaution);
        int nCautionMode = getSharedPreferences("Y_PREF", MODE_PRIVATE).getInt("nBatteryStatusCautionAlert", 0);
        // An unset key reads as 0, so the screen shows On.
        cautionGroup.check(nCautionMode < 2 ? R.id.rbCautionOn : R.id.rbCautionOff);

        // The listener is attached after the first check, so opening the screen writes nothing.
        cautionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                putIntPref("nBatteryStatusCautionAlert", checkedId == R.id.rbCautionOn ? 1 : 2);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    public void onBtnBackClicked(View v) {
        finishWithResult();
    }

    private void finishWithResult() {
        // RESULT_OK is set on both ways out, even when nothing was changed.
        setResult(RESULT_OK);
        finish();
    }
}
