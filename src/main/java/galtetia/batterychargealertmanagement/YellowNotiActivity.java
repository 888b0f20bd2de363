/*
 * Shows the battery-notification settings screen and keeps the background service
 * YelloBatteryManageService in step with it. The checkbox stores "enableNoti" and starts or stops
 * that service. The radio group stores the position of the chosen status button as
 * "sBatteryStatus" in "Y_PREF" and restarts the service. On Android O and later the toggle is
 * hidden, and a button opens the system settings for notification channel "y_ch_bar"; that
 * screen's result (code 1111) is checked again in onActivityResult. When the system reports
 * notifications as blocked, a dialog sends the user to the app's notification settings.
 */
package galtetia.batterychargealertmanagement;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import galtetia.batterychargealertmanagement.common.BasePrefActivity;

public class YellowNotiActivity extends BasePrefActivity {
    /**
     * Reflects the stored "enableNoti" flag. Its listener is attached only after loadPreferences,
     * so restoring the saved state does not start or stop the service.
     */
    CheckBox notiCheckBox;
    /**
     * Stores the child position of the checked button, not its view id, so loadPreferences can
     * check the same button again with getChildAt.
     */
    RadioGroup batteryStatusGroup;

    /**
     * Both the back key and the on-screen back button leave through here, so the caller always
     * receives RESULT_OK.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    private void showNotificationSettingsDialog() {
        // The dialog appears only while the system reports this app's notifications as disabled.
        // If they are already allowed, the method does nothing.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            try {
                if (!this.isFinishing()) {

                    // 커스텀 다이얼로그를 생성한다.
                    Dialog confirmDialog = new Dialog(this);

                    // 다이얼로그의 타이틀바를 숨긴다.
                    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    // 커스텀 다이얼로그의 레이아웃을 설정한다.
                    confirmDialog.setContentView(R.layout.yellow_dialog_confirm);

                    // 커스텀 다이얼로그의 각 위젯들을 정의한다.
                    TextView txtContent = confirmDialog.findViewById(R.id.txtContent);
                    Button buttonConfirm = confirmDialog.findViewById(R.id.buttonConfirm);

                    // getWindow can be null, so the transparent background is set only when a
                    // window exists. This lets the custom layout's own shape show.
                    if (confirmDialog.getWindow() != null) {
                        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    txtContent.setText(getResources().getString(R.string.cont_45));

                    // The dialog is dismissed before the settings screen opens. The
                    // activity-finishing check keeps both steps from running on an activity that
                    // is closing.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            switch (v.getId()) {
                                case R.id.buttonConfirm: // 확인 버튼을 클릭했을 경우
                                    if (!isFinishing()) {
                                        if (confirmDialog != null && confirmDialog.isShowing()) {
                                            confirmDialog.dismiss(); // 다이얼로그 종료
                                            Intent intent = new Intent();
                                            // On Android O and later, the public
                                            // ACTION_APP_NOTIFICATION_SETTINGS action with
                                            // EXTRA_APP_PACKAGE opens this app's notification page
                                            // directly.
                                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                                intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                            } else if (Build.VERSION.SDK_INT >= 21) {
                                                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                                intent.putExtra("app_package", getPackageName());
                                                intent.putExtra("app_uid", getApplicationInfo().uid);
                                            } else {
                                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.setData(Uri.parse("package:" + getPackageName()));
                                            }
                                            // Started with startActivity, not for a result, so
                                            // returning from this screen does not reach
                                            // onActivityResult.
                                            startActivity(intent);
                                        }
                                    }
                                    break;
                            }
                        }
                    };

                    // 클릭 리스너 등록
                    buttonConfirm.setOnClickListener(listener);

                    // Skips show when the activity is finishing or the dialog is already visible.
                    if(!isFinishing() && !confirmDialog.isShowing())
                        confirmDialog.show();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * On O and later the service is always stopped and started again as a foreground service.
     * Below O this happens only when "enableNoti" is true. Called after every status change.
     */
    private void restartBatteryService() {
        SharedPreferences sp = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        boolean isServiceEnabled = sp.getBoolean("enableNoti", false);
        if (isServiceEnabled || Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            stopService(new Intent(this, YelloBatteryManageService.class));
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, YelloBatteryManageService.class));
            } else {
                startService(new Intent(this, YelloBatteryManageService.class));
            }
        }
    }

    /**
     * Turning on stores the flag only when notifications can actually appear. Turning off always
     * stores false.
     */
    private void setNotificationEnabled(boolean isOn) {
        if (isOn) {
            // NotificationManager.areNotificationsEnabled exists only from API 24 (N). Earlier
            // versions store the flag and start the service without checking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                putBooleanPref("enableNoti", true);
                startService(new Intent(this, YelloBatteryManageService.class));
            } else {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm.areNotificationsEnabled()) {
                    putBooleanPref("enableNoti", true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(this, YelloBatteryManageService.class));
                    } else {
                        startService(new Intent(this, YelloBatteryManageService.class));
                    }
                } else {
                    // The flag stays unchanged and the service is not started. The checkbox stays
                    // checked while the dialog asks the user to allow notifications.
                    showNotificationSettingsDialog();
                }
            }
        } else {
            // After stopping, the service is started again on every version, so it keeps running
            // with "enableNoti" now false.
            putBooleanPref("enableNoti", false);
            stopService(new Intent(this, YelloBatteryManageService.class));
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, YelloBatteryManageService.class));
            } else {
                startService(new Intent(this, YelloBatteryManageService.class));
            }
        }
    }

    public void loadPreferences() {
        SharedPreferences sp = getSharedPreferences("Y_PREF", MODE_PRIVATE);

        // The stored value is a child index; the default of 0 checks the first button. This runs
        // before the group's listener exists, so no save or restart happens here.
        int batteryStatus = sp.getInt("sBatteryStatus", 0);
        RadioButton v = (RadioButton) batteryStatusGroup.getChildAt(batteryStatus);
        v.setChecked(true);

        boolean enableNoti = sp.getBoolean("enableNoti", false);
        notiCheckBox.setChecked(enableNoti);
    }

    public void saveBatteryStatus(int status) {
        SharedPreferences sp = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("sBatteryStatus", status);
        editor.apply();
        restartBatteryService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1111 comes only from setting_btn, which exists only on O and later. Returning from
        // the channel settings re-checks permission and, if allowed, stores the flag and starts
        // the foreground service.
        if(requestCode == 1111 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.areNotificationsEnabled()) {
                putBooleanPref("enableNoti", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, YelloBatteryManageService.class));
                } else {
                    startService(new Intent(this, YelloBatteryManageService.class));
                }
            } else {
                showNotificationSettingsDialog();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    public void onBtnBackClicked(View v) {
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yellow_activity_noti);

        notiCheckBox = findViewById(R.id.checkBox7);
        batteryStatusGroup = findViewById(R.id.radioGroup);
        // Preferences are restored before any listener is attached. If the order were reversed,
        // setChecked would trigger saves and service restarts at startup.
        loadPreferences();

        batteryStatusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Converts the checked view id into its position. For example, checking the third
                // button saves 2.
                int index = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
                saveBatteryStatus(index);
            }
        });

        // Below O the in-app checkbox toggle is shown. From O onward it is replaced by a link to
        // the system channel settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            findViewById(R.id.togleLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.setting_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.togleLayout).setVisibility(View.GONE);
            findViewById(R.id.setting_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the settings of channel "y_ch_bar" for this package with request code
                    // 1111, so onActivityResult can react when the user returns.
                    Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "y_ch_bar");
                    startActivityForResult(intent, 1111);
                }
            });
        }

        notiCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setNotificationEnabled(isChecked);
            }
        });
    }
}
