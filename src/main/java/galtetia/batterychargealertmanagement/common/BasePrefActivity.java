/*
 * Keeps the app's settings in one private shared-preferences file named "Y_PREF". Each read or
 * write opens that file by name, and writes go through an editor. A static helper reports whether
 * any low-battery alert option is switched on.
 */
package galtetia.batterychargealertmanagement.common;

import android.app.Activity;
import android.content.SharedPreferences;

public class BasePrefActivity extends Activity {

    public String getPref(String sKey) {
        SharedPreferences sharedPreferences = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        //null pointer 예외가 발생하지 않기 위해서 ""를 기본값으로 사용
        return sharedPreferences.getString(sKey, "");
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a
     * getPref call made right after in the same process already sees the new value.
     */
    public void putBooleanPref(String key, boolean value) {
        SharedPreferences sp = getSharedPreferences("Y_PREF", MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(key, value);
        ed.apply();
    }
    public void putStringPref(String key, String value) {
        SharedPreferences sp = getSharedPreferences("Y_PREF", MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, value);
        ed.apply();
    }
    public void putIntPref(String key, int value) {
        SharedPreferences sp = getSharedPreferences("Y_PREF", MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(key, value);
        ed.apply();
    }
    /**
     * Returns "" until setBaseLanguage has stored a value, because getPref falls back to "".
     */
    public String getBaseLanguage() {
        return getPref("sBaseLng");
    }
    public void setBaseLanguage(String sLanguage) {
        putStringPref("sBaseLng", sLanguage);
    }
    public void setLanguage(String sLanguage) {
        putStringPref("sLanguage", sLanguage);
    }

    /**
     * Takes any SharedPreferences rather than opening "Y_PREF" itself. A missing key counts as
     * off, so storing only "lowsel" = 2 is enough to return true.
     */
    public static boolean hasLowBatteryAlertEnabled(final SharedPreferences prefs) {
    	final boolean bLowBattery = prefs.getBoolean("nTTSModeLowBattery", false);
		final boolean bVeryLowBattery = prefs.getBoolean("nTTSModeVeryLowBattery", false);
		final boolean bVeryVeryLowBattery = prefs.getBoolean("nTTSModeVeryVeryLowBattery", false);
		final boolean bFirstBattery = prefs.getBoolean("nTTSModeFirstBattery", false);
		final int lowsel = prefs.getInt("lowsel", 0);

		return bLowBattery || bVeryLowBattery || bVeryVeryLowBattery || bFirstBattery || lowsel > 0;
    }
}
