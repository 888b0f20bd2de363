/*
 * Runs, in the background, either a reduced-power charging setup or the restore of the settings
 * saved before it. The launcher's constructor starts the task at once. onPreExecute builds the
 * DeviceSettings controller from the shared context, and doInBackground then branches on the
 * action. "ON" sets a flag, backs up five device settings into the "Y_PREF" preferences, then
 * turns off Bluetooth, master sync and auto brightness and shortens the screen timeout. Any other
 * action clears the flag and reapplies the saved values. Exceptions in either path are swallowed,
 * so the returned code (1 or 2) does not report success.
 */
package galtetia.batterychargealertmanagement.common.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import galtetia.batterychargealertmanagement.common.BasePrefActivity;
import galtetia.batterychargealertmanagement.common.DeviceSettings;

/*충전관련 동작을 수행하기 위해 설정값을 저장하며 Bluetooth 연결해제 등이 수행되는 백그라운드 task 클래스
*/
public class ChargeTaskLauncher extends BasePrefActivity {

    /**
     * Written by the inner task's constructor, not by the launcher itself. It is read by
     * onPreExecute and by every preference write below.
     */
    public Context context;

    class ChargeSettingsTask extends AsyncTask<Void, Void, Integer> {

        private String action;
        private DeviceSettings controller;

        /**
         * Stores the context on the enclosing launcher instead of on the task, so the helpers
         * below reach it through the outer instance.
         */
        private ChargeSettingsTask(Context mContext, String action) {
            ChargeTaskLauncher.this.context = mContext;
            this.action = action;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Any action other than exactly "ON", including a different letter case, takes the
            // restore path; a null action throws here.
            if (action.equals("ON")) {

                return startFastCharging();

            } else{

                return restoreSettings();
            }
        }

        //isOut 1 = 고속충전 시작, 2 = 설정값 복원
        @Override
        protected void onPostExecute(Integer isOut){
            super.onPostExecute(isOut);
        }

        @Override
        protected void onPreExecute() {

            try { //설정 제어를 위한 객체 생성
                // If construction fails, controller stays null and the later calls throw inside
                // the try blocks of both paths, so nothing further is changed.
                controller = new DeviceSettings(context);
            } catch (Exception e) {

            }
            super.onPreExecute();
        }

        private int startFastCharging() {

            try {

                SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean("IsFastChargingTaskStart", true);
                ed.apply();

                // The backup must run before any change so the saved values are the device's prior
                // state; run afterwards, it would store the reduced values and restore would
                // reapply them.
                backupSettings();
                controller.disableBluetooth();
                controller.disableMasterSync();
                //자동 밝기조절 중단시켜줌
                controller.setManualBrightnessMode();
                controller.setLowBrightness();
                //디스플레이 타임아웃설정 15초
                controller.setScreenOffTimeout(15000);

            } catch (Exception e) {
            }

            // Returned even when an exception skipped some of the steps above.
            return 1;
        }

        //동작중지시 설정값 복원 ==> 2리턴
        private int restoreSettings() {

            try {
                SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean("IsFastChargingTaskStart", false);
                ed.apply();


                // Bluetooth and sync are only switched back on if they were on at backup time; if
                // they were off, they are left as they are now.
                if (pref.getBoolean("fcmBluetooth", false))
                    controller.enableBluetooth();
                if (pref.getBoolean("fcmMAS", false))
                    controller.enableMasterSync();


                if (pref.getBoolean("fcmSBM", false))
                    controller.setAutoBrightnessMode();
                // When no backup exists, these defaults apply: brightness 0.1 and a 15000 ms (15
                // s) timeout.
                float intensity = pref.getFloat("fcmSBV", 0.1f);
                controller.setScreenBrightness(intensity);
                int offTimeout = pref.getInt("fcmSOT", 15000);
                controller.setScreenOffTimeout(offTimeout);
            } catch (Exception e) {
            }
            return 2;
        }

        private void backupSettings() {
            try {
                saveBoolean("fcmMAS", controller.isMasterSyncEnabled());
                saveBoolean("fcmBluetooth", controller.isBluetoothEnabled());
                saveBoolean("fcmSBM", controller.isAutoBrightness());

                saveFloat("fcmSBV", controller.getScreenBrightness());
                saveInt("fcmSOT", controller.getScreenOffTimeout());
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }


        /**
         * Each helper opens its own editor and applies asynchronously, writing to the same
         * "Y_PREF" file that the flag and the restore path use.
         */
        private void saveBoolean(String key, boolean value) {
            SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putBoolean(key, value);
            ed.apply();
        }

        private void saveFloat(String key, float value) {
            SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putFloat(key, value);
            ed.apply();
        }

        private void saveInt(String key, int value) {
            SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putInt(key, value);
            ed.apply();
        }

    }

    public ChargeTaskLauncher(Context mContext, String action) {

        // Creating a launcher is what starts the work, and AsyncTask.execute expects the main
        // thread.
        new ChargeSettingsTask(mContext, action).execute();
    }
}
