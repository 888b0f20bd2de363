/*
 * Runs a started service that listens through one receiver for battery, power, headset and
 * notification-button broadcasts. It turns them into preference updates, log entries, alert
 * notifications or activity launches, and also maintains an ongoing status notification and a
 * home-screen widget. A battery change goes through updateBatteryState, which refreshes the shared
 * snapshot fields and runs the low-level flag reset and the health check, then into
 * handleBatteryChanged for the full-charge alarm and trickle countdown; plug-in and unplug take
 * their own branches, and every broadcast ends in handleLevelAlert. Keys in the Y_PREF
 * preferences, read directly and updated through PrefWriteTask, act as once-only flags so each
 * alert fires once until a later state change clears them. The trickle countdown lives in one
 * field: a full battery in bfcm mode starts it, its finish broadcasts the ratio to
 * CounterDownReceiver, and onDestroy and some unplug paths cancel it.
 */
package galtetia.batterychargealertmanagement;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import galtetia.batterychargealertmanagement.common.BasePrefActivity;
import galtetia.batterychargealertmanagement.common.DateFormatter;
import galtetia.batterychargealertmanagement.common.task.LogWriteTask;
import galtetia.batterychargealertmanagement.common.task.PrefWriteTask;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one battery snapshot in instance fields: updateBatteryState fills them from a battery
 * intent, and the handlers, notifications, widget update and delayed tasks read those fields
 * rather than their own intent, except handleLevelAlert, which reads the level and status extras
 * directly.
 */
public class YelloBatteryManageService extends Service {
    /**
     * Set from each broadcast in onReceive; the delayed unplug log task and onDestroy use it, and
     * it stays null until the receiver has run at least once.
     */
    Context context;
    /**
     * Assigned by showStatusNotification on each refresh and again in onDestroy, which cancels the
     * pre-26 status notification through it.
     */
    public NotificationManager notificationManager;

    /**
     * Id of the status notification posted with notify below API 26; onDestroy cancels this same
     * id. handlePowerConnected declares a local of the same name, which shadows it there.
     */
    private static int notificationId = 3080;

    /**
     * Raw EXTRA_PLUGGED value, 0 when the extra is missing; handleBatteryChanged counts any of the
     * AC, USB, dock or wireless constants as plugged.
     */
    int plugType;
    /**
     * Raw EXTRA_STATUS value, defaulting to the unknown status; handleBatteryChanged compares it
     * against the charging, discharging, not-charging and full constants.
     */
    int batteryStatus;
    /**
     * Divisor for batteryRatio, defaulting to 100 when the intent omits EXTRA_SCALE.
     */
    int batteryScale;
    /**
     * Raw EXTRA_LEVEL, not scaled; the status notification text, its colour bands and
     * checkLevelAlerts use this value, while the alarms, widget and small icon use batteryRatio.
     */
    int batteryLevel;
    /**
     * Integer percent computed as 100 * level / scale in updateBatteryState; it keeps its previous
     * value whenever updateBatteryState returns early, and the unplug branch reads it without
     * refreshing.
     */
    int batteryRatio;
    /**
     * Raw EXTRA_HEALTH, -1 if missing; only the overheat, over-voltage and cold values lead to
     * showDangerAlert.
     */
    int batteryHealth;
    /**
     * Volts after updateBatteryState divides positive millivolt readings by 1000, e.g. 4215
     * becomes 4.215; a missing extra stays -1.
     */
    double voltage;
    /**
     * EXTRA_TEMPERATURE in tenths of a degree Celsius, -1 if missing; buildNotificationViews
     * divides this field in place, so after a status refresh it holds whole degrees until the next
     * update overwrites it.
     */
    int temperature;

    /**
     * Rebuilt by buildNotificationViews on each status refresh; showStatusNotification then
     * attaches the settings-button broadcast to it before posting.
     */
    RemoteViews notificationViews;
    /**
     * Foreground notification id used on API 26 to 30; API 31 and up pass a separate literal id to
     * startForeground.
     */
    int foregroundId = 3020;

    /**
     * Binding is not supported, so the service is used only through starts that reach
     * onStartCommand; any bind attempt throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * One receiver serves every action in registerBatteryReceiver's filter. After the
     * action-specific branches it calls handleLevelAlert for every broadcast; actions without a
     * status extra fall to the unknown status there, which is neither charging nor discharging, so
     * only battery-change intents can raise a low-battery alert.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stored before dispatch because the delayed unplug logger and onDestroy later need a
            // context and have no broadcast of their own.
            YelloBatteryManageService.this.context = context;

            String action = intent.getAction();
            // A battery change refreshes the snapshot and drives the full-charge alarm, trickle
            // countdown, widget and status notification.
            if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                handleBatteryChanged(context, intent);

            } else if (action != null && action.equals(Intent.ACTION_POWER_CONNECTED)) {
                // Runs first so its alarm decision uses the current flags; updateBatteryState
                // inside it only changes the fields if this intent carries EXTRA_PRESENT true,
                // otherwise the ratio from the last battery change is used and is also what gets
                // logged below.
                handlePowerConnected(context, intent);

                // 로그 기록
                PrefWriteTask logStartDt = new PrefWriteTask(context, "logStartDt");
                // Records the plug-in time under logStartDt and, next, the ratio at plug-in under
                // logStartRate.
                logStartDt.execute(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));

                PrefWriteTask logStartRate = new PrefWriteTask(context, "logStartRate");
                logStartRate.execute(String.valueOf(batteryRatio));

                SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
                boolean powOff =  pref.getBoolean("powOff", false);
                // With the power-off option on, each plug-in resets the poff flag that the unplug
                // branch checks before its power-off notice and sets after posting it, so that
                // notice is gated per plug cycle.
                if(powOff) {
                    //전원OFF팝업 플래그
                    PrefWriteTask prefWriteTask = new PrefWriteTask(context, "poff");
                    prefWriteTask.execute("0");
                }
            } else if (action != null && action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                //알람 플래그 해제
                PrefWriteTask nIsAlarmPrefWrite = new PrefWriteTask(context, "nIsAlarm");
                // Unplugging hands "0" for nIsAlarm to PrefWriteTask so the next charge can raise
                // the full-charge alarm again.
                nIsAlarmPrefWrite.execute("0");

                // 로그 기록
                plugState = batteryRatio > 99 ? "FU" : "NO";
                // 충전 중지 동작 후 1초 뒤에 로그를 기록한다.
                Handler mHandler = new Handler();
                // plugState is "FU" when the last ratio is above 99 and "NO" otherwise, e.g. 100
                // gives FU and 87 gives NO. The runnable posts to the receiving thread's looper
                // and reads batteryRatio and plugState only when it runs a second later, so a
                // battery change or another unplug in that second changes what is logged.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The log entry carries the ratio, the literal CHARGE and plugState under
                        // the NONPLUG tag.
                        LogWriteTask logWriteTask = new LogWriteTask(YelloBatteryManageService.this.context, "NONPLUG");
                        logWriteTask.execute(String.valueOf(batteryRatio), "CHARGE", plugState);
                    }
                }, 1000L);

                SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
                // bfcm selects the branch of handleBatteryChanged that starts the trickle
                // countdown; every unplug with it on turns it off and resets fullStartDt.
                boolean enableFastCharging = pref.getBoolean("bfcm", false);

                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // isDeviceLocked exists from API 22, so older devices are treated as locked. On 22
                // and up the device counts as locked only when both the device and the keyguard
                // report locked; e.g. a keyguard shown over an unlocked device counts as unlocked.
                boolean isLocked = (Build.VERSION.SDK_INT>=22 ? km.isDeviceLocked() && km.isKeyguardLocked() : true);

                // Unlocked with bfcm on: reset fullStartDt and bfcm and cancel the countdown with
                // no alert; the locked branch below does the same resets and then alerts.
                if(!isLocked && enableFastCharging) {
                    PrefWriteTask fullStartDt = new PrefWriteTask(context, "fullStartDt");
                    // An empty fullStartDt is what handleBatteryChanged checks to start a fresh
                    // countdown at the next full battery.
                    fullStartDt.execute("");

                    PrefWriteTask bfcmPrefWrite = new PrefWriteTask(context, "bfcm");
                    bfcmPrefWrite.execute("0");

                    cancelTrickleTimer();
                }else if(enableFastCharging) {
                    PrefWriteTask fullStartDt = new PrefWriteTask(context, "fullStartDt");
                    fullStartDt.execute("");

                    PrefWriteTask bfcmPrefWrite = new PrefWriteTask(context, "bfcm");
                    bfcmPrefWrite.execute("0");

                    // API 29 and up raise a full-screen notification; older versions start
                    // MainActivity straight from the receiver.
                    if(Build.VERSION.SDK_INT > 28) {
                        // The millisecond clock mod 10000 gives 0 to 9999, e.g. a clock ending in
                        // 1234567 gives 4567. The value serves as both notification id and
                        // PendingIntent request code, so alerts raised at different moments get
                        // distinct entries, though the ids recur every ten seconds.
                        int notificationId2 = (int) (System.currentTimeMillis() % 10000);

                        Intent intent2 = new Intent(context, MainActivity.class);
                        intent2.putExtra("action", "fastMode");
                        intent2.putExtra("NOTIFICATION_ID", notificationId2);
                        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
                        // stacking a new one, and NEW_TASK is required to start an activity from a
                        // non-activity context.
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        PendingIntent pendingIntent2 = null;
                        // API 31 and up require each PendingIntent to state its mutability, hence
                        // FLAG_IMMUTABLE there.
                        if(Build.VERSION.SDK_INT >= 31)
                            pendingIntent2 = PendingIntent.getActivity(context, notificationId2, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        else
                            pendingIntent2 = PendingIntent.getActivity(context, notificationId2, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Creating a channel that already exists does not change its importance,
                        // so the first creation of y-ch-complete fixes its behaviour.
                        NotificationChannel mChannel2 =
                                new NotificationChannel("y-ch-complete",
                                        context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                        // With setFullScreenIntent the system may open MainActivity with action
                        // fastMode directly instead of only showing the notification.
                        Notification noti2 = new NotificationCompat.Builder(context, "y-ch-complete")
                                .setContentText(context.getResources().getString(R.string.content_txt_38)) // required
                                .setAutoCancel(false)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory("reminder")
                                .setSmallIcon(R.drawable.push_icon)
                                .setFullScreenIntent(pendingIntent2, true)
                                .build();
                        // Unlike the other alerts this one is not auto-cancelled, and
                        // FLAG_NO_CLEAR keeps clear-all from removing it.
                        noti2.flags |= Notification.FLAG_NO_CLEAR;

                        NotificationManager notificationManager2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager2.createNotificationChannel(mChannel2);
                        notificationManager2.notify(notificationId2, noti2);
                    }else {
                        Intent intent2 = new Intent(context, MainActivity.class);
                        intent2.putExtra("action", "fastMode");
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Below API 29 the activity starts immediately, with no do-not-disturb
                        // check.
                        context.startActivity(intent2);
                    }

                    cancelTrickleTimer();
                }

                // 파워오프 활성 조건
                SharedPreferences powOffPref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
                // On API 29 and up the power-off notice needs poff unset and do-not-disturb off;
                // poff is read through the earlier pref handle, which points to the same Y_PREF
                // file.
                boolean powOff =  powOffPref.getBoolean("powOff", false);
                if(powOff) {
                    if(Build.VERSION.SDK_INT > 28) {
                        boolean poff = pref.getBoolean("poff", false);
                        if(!poff && !isDoNotDisturb()) {
                            int notificationId2 = (int) (System.currentTimeMillis() % 10000);

                            Intent intent2 = new Intent(context, MainActivity.class);
                            intent2.putExtra("action", "poweroff");
                            intent2.putExtra("NOTIFICATION_ID", notificationId2);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            PendingIntent pendingIntent2 = null;
                            if(Build.VERSION.SDK_INT >= 31)
                                pendingIntent2 = PendingIntent.getActivity(context, notificationId2, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            else
                                pendingIntent2 = PendingIntent.getActivity(context, notificationId2, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationChannel mChannel2 =
                                    new NotificationChannel("y-ch-poweroff",
                                            context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                            Notification noti2 = new NotificationCompat.Builder(context, "y-ch-poweroff")
                                    .setContentText(context.getResources().getString(R.string.cont_29)) // required
                                    .setAutoCancel(true)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setCategory("reminder")
                                    .setSmallIcon(R.drawable.push_icon)
                                    .setFullScreenIntent(pendingIntent2, true)
                                    .build();

                            NotificationManager notificationManager2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager2.createNotificationChannel(mChannel2);
                            notificationManager2.notify(notificationId2, noti2);
                            PrefWriteTask poffPut = new PrefWriteTask(context, "poff");
                            poffPut.execute("1");
                        }
                    }else {
                        // Older versions open the power-off screen on every unplug while the
                        // option is on, without the poff or do-not-disturb checks.
                        Intent intent2 = new Intent(context, MainActivity.class);
                        intent2.putExtra("action", "poweroff");
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent2);
                    }
                }
            }

            // 알람 설정 이동 이벤트(리스너)
            if(action.equals("myOnClickTag")){
                // The settings button's broadcast opens the system settings page for the y_ch_bar
                // status channel. The button is hidden below API 26 and from API 31, so it can
                // send this broadcast only on API 26 to 30, where the channel settings action
                // exists.
                Intent showIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                showIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                showIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "y_ch_bar");
                showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Started from the service itself with NEW_TASK, since there is no activity
                // context here.
                startActivity(showIntent);
            }

            // 이어폰 연결 / 해제
            if(action != null && action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The headset state extra is 0 or 1; a missing extra gives -1, which matches
                // neither case and writes nothing.
                final int state = intent.getIntExtra("state", -1);
                switch(state) {
                    case 0: // earphone unplugged
                        PrefWriteTask nHeadSetPlug = new PrefWriteTask(context, "nHeadSetPlug");
                        nHeadSetPlug.execute("0");
                        break;
                    case 1: // earphone plugged
                        PrefWriteTask nHeadSetPlug2 = new PrefWriteTask(context, "nHeadSetPlug");
                        nHeadSetPlug2.execute("1");
                        break;
                    default:
                }
            }

            /*
             * 저전력 알람 세팅
             */
             handleLevelAlert(context, intent);
        }
    };

    /**
     * Creates fresh RemoteViews on each call, picking a separate layout on API 31 and up, and
     * fills the title, temperature and level from the current snapshot fields.
     */
    private void buildNotificationViews(SharedPreferences pref, Context context) {
        if(android.os.Build.VERSION.SDK_INT >= 31) {
            notificationViews = new RemoteViews(context.getPackageName(), R.layout.yellow_notification_v_31);
        }else {
            notificationViews = new RemoteViews(context.getPackageName(), R.layout.yellow_notification_view);
        }
        notificationViews.setTextViewText(R.id.textView1, context.getString(R.string.content_txt_45));
        notificationViews.setTextViewText(R.id.textView2, context.getString(R.string.content_txt_1));

        // The settings button is shown only on API 26 to 30, the range in which the receiver's
        // channel-settings handler applies.
        if(android.os.Build.VERSION.SDK_INT < 26 || android.os.Build.VERSION.SDK_INT >= 31) {
            notificationViews.setViewVisibility(R.id.setting_btn, View.GONE);
            notificationViews.setViewVisibility(R.id.btn_layout, View.GONE);
        }

        // Integer division drops the tenths, e.g. 357 becomes 35, shown as 35℃ and 35 × 1.8 + 32 =
        // 95.0℉. The Fahrenheit value is rounded to one decimal by multiplying by 10, rounding and
        // dividing by 10.0.
        temperature /= 10;
        double dTemp = temperature;
        notificationViews.setTextViewText(R.id.topAreatemTxt, String.valueOf(temperature) + "℃  " + String.valueOf(Math.round(((dTemp * 1.8) + 32) * 10)/10.0) + "℉");
        // Level colouring applies only below API 31: 70 and above is green, 21 to 69 yellow, and
        // 20 and below red. Any exception while resolving a colour is ignored.
        if(android.os.Build.VERSION.SDK_INT < 31) {
            try {
                if(batteryLevel >= 70) {
                    notificationViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_green));
                }

                if(20 < batteryLevel && batteryLevel < 70){
                    notificationViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_yellow));
                }

                if(batteryLevel <= 20){
                    notificationViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_red));
                }
            }catch (Exception e) {}
        }
        // Uses the raw level, which equals the percent only when the scale is 100.
        notificationViews.setTextViewText(R.id.batterylevel, batteryLevel + "%");
    }

    //////////////////////////////////////////

    private void updateWidget(Context context) {
        // Rebuilds the whole widget view from batteryRatio and pushes it to every instance of the
        // BatteryYelloWidget provider at once.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.battery_widget);

        views.setTextViewText(R.id.widget_ratioTxt, String.valueOf(batteryRatio) + "%");
        // The gauge bars come from the static mapping in setGaugeBars, which needs no service
        // state.
        setGaugeBars(views, batteryRatio);

        ComponentName thisWidget = new ComponentName(context, BatteryYelloWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(thisWidget, views);
    }

    /**
     * Clears low-battery once-only flags after the level climbs back above their thresholds, so
     * the alerts can fire again on the next drain. updateBatteryState calls it with the raw level,
     * and it does nothing unless BasePrefActivity.hasLowBatteryAlertEnabled accepts the
     * preferences.
     */
    private void checkLevelAlerts(Context context, int level) {
        SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        if(BasePrefActivity.hasLowBatteryAlertEnabled(pref)) {
            // In custom mode (lowsel above 0), nTCust, which showCustomAlert sets after alerting,
            // is reset once the level exceeds nClvl (default 5); e.g. with nClvl 5 a level of 5
            // keeps it and 6 resets it.
            if (pref.getInt("lowsel", 0) > 0) {
                int clvl = pref.getInt("nClvl", 5);
                if(level <= clvl) return;

                int nTCust = pref.getInt("nTCust", 0);
                if(nTCust > 0) {
                    PrefWriteTask nTCustPrefWrite = new PrefWriteTask(context, "nTCust");
                    nTCustPrefWrite.execute("0");
                }
            } else {
                int _nTtsModeInt4 = pref.getInt("nTtsModeInt4", 0);
                int _nTtsModeInt3 = pref.getInt("nTtsModeInt3", 0);
                int _nTtsModeInt2 = pref.getInt("nTtsModeInt2", 0);
                int _nTtsModeInt1 = pref.getInt("nTtsModeInt1", 0);
                int _nTtsModeInt5 = pref.getInt("nTtsModeInt5", 0);
                int _nTtsModeInt6 = pref.getInt("nTtsModeInt6", 0);
                int _nTtsModeInt7 = pref.getInt("nTtsModeInt7", 0);
                int _nTtsModeInt8 = pref.getInt("nTtsModeInt8", 0);

                // Thresholds are tested from highest to lowest, and the chain stops at the first
                // set flag whose threshold the level exceeds, so at most one flag is cleared per
                // update. E.g. level 12 with the 20 and 10 flags set is not above 20 or 15 but is
                // above 10, so nTtsModeInt2 is cleared and nTtsModeInt4 stays. Each key pairs with
                // the rate at which showTtsAlert sets it.
                if(level > 30 && _nTtsModeInt8 > 0) {
                    resetTtsFlag(context, pref, "nTtsModeInt8");
                } else if(level > 25 && _nTtsModeInt7 > 0) {
                    resetTtsFlag(context, pref, "nTtsModeInt7");
                } else if(level > 20 && _nTtsModeInt4 > 0) {
                    resetTtsFlag(context, pref, "nTtsModeInt4");
                } else if(level > 15 && _nTtsModeInt3 > 0) {
                    resetTtsFlag(context, pref, "nTtsModeInt3");
                } else if(level > 10 && _nTtsModeInt2 > 0) {
                    resetTtsFlag(context, pref, "nTtsModeInt2");
                } else if(level > 7 && _nTtsModeInt1 > 0) {
                    resetTtsFlag(context, pref, "nTtsModeInt1");
                } else if(level > 5 && _nTtsModeInt5 > 0) {
                    resetTtsFlag(context, pref, "nTtsModeInt5");
                } else if(level > 2 && _nTtsModeInt6 > 0) {
                    resetTtsFlag(context, pref, "nTtsModeInt6");
                }
            }
        }
    }

    /**
     * Reads the global zen_mode setting on API 28 and up and treats any non-zero mode as
     * do-not-disturb. Below 28, or if reading the setting throws, it reports false and the alerts
     * go ahead.
     */
    private boolean isDoNotDisturb() {
        boolean doNotDisturb = false;
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                int zenMode = Settings.Global.getInt(this.getContentResolver(), "zen_mode");
                if (zenMode == 0) {
                    // ALL
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {}
        return doNotDisturb;
    }

    /**
     * Plug-in alert whose intent has no extras beyond the notification id. On API 29 and up it is
     * posted one second later on a one-shot java.util.Timer unless do-not-disturb is on; older
     * versions start MainActivity at once.
     */
    private void showPluginNotification(Context context) {
        if(Build.VERSION.SDK_INT > 28) {
            if(!isDoNotDisturb()) {
                int rId = (int) (System.currentTimeMillis() % 10000);

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("NOTIFICATION_ID", rId);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent pendingIntent = null;
                if(Build.VERSION.SDK_INT >= 31)
                    pendingIntent = PendingIntent.getActivity(context, rId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    pendingIntent = PendingIntent.getActivity(context, rId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationChannel mChannel =
                        new NotificationChannel("y-ch-plugin",
                                context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                Notification noti = new NotificationCompat.Builder(context, "y-ch-plugin")
                        .setContentText(context.getResources().getString(R.string.info_contents_txt_3)) // required
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory("reminder")
                        .setSmallIcon(R.drawable.push_icon)
                        .setFullScreenIntent(pendingIntent, true)
                        .build();

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);

                // The timer owns a background thread; cancelling it inside run ends that thread
                // after the single delayed notify.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        notificationManager.notify(rId, noti);
                    }
                }, 1000);
            }
        }else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 배터리 상태 변경 처리 (완충 알림, 트리클 충전 타이머, 상태바 알림 갱신)
     */
    private void handleBatteryChanged(Context context, Intent intent) {
        // Must run first: every branch below reads the fields it refreshes. It also runs the
        // low-level flag reset and the battery-health alert.
        updateBatteryState(context, intent);

        SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        // The widget is refreshed only when ibw is set.
        if (pref.getBoolean("ibw", false)) {
            updateWidget(context);
        }

        // nBatteryLevel is the target ratio for the full alarm, default 100; nIsAlarm records that
        // the alarm has already fired for this charge.
        int alarmRatio = pref.getInt("nBatteryLevel", 100);
        boolean nIsAlarm = pref.getBoolean("nIsAlarm", false);
        // 연결된 전원 종류: 1, 2, 4, 8
        boolean plugged = plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB || plugType == BatteryManager.BATTERY_PLUGGED_DOCK || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        // Neither plugged nor charging: only a discharging or not-charging update clears a fired
        // alarm, so a status such as full while unplugged leaves the flag unchanged.
        if (!plugged && batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
            if ((batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) && nIsAlarm) {
                PrefWriteTask nIsAlarmPrefWrite = new PrefWriteTask(context, "nIsAlarm");
                nIsAlarmPrefWrite.execute("0");
            }
        } else if (!nIsAlarm) {
            // With bfcm on, the alarm path splits. Below full, reaching a target under 100 while
            // plugged and charging raises the trickle-full alert; e.g. with target 80, ratio 80
            // fires it and 79 does not. At full status or a ratio of 100, the trickle countdown is
            // started instead.
            if (pref.getBoolean("bfcm", false)) {
                if (batteryStatus != BatteryManager.BATTERY_STATUS_FULL && batteryRatio <= 99) {
                    if (plugged && batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING && batteryRatio == alarmRatio && alarmRatio < 100) {
                        setAlarmFlag(context, pref);
                        showTrickleFullNotification(context, intent);
                    }
                } else {
                    try {
                        // An empty fullStartDt means no countdown has begun this cycle, so the
                        // time is stamped and the countdown starts. Later full updates find it set
                        // and do nothing unless ist is true; that case sets ist to false, restamps
                        // the time and restarts the countdown.
                        if ("".equals(pref.getString("fullStartDt", ""))) {
                            PrefWriteTask fullStartDt = new PrefWriteTask(context, "fullStartDt");
                            fullStartDt.execute(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                            startTrickleTimer(pref);
                        } else if (pref.getBoolean("ist", false)) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("ist", false);
                            editor.apply();
                            PrefWriteTask fullStartDt = new PrefWriteTask(context, "fullStartDt");
                            fullStartDt.execute(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                            startTrickleTimer(pref);
                        }
                    } catch (Exception e) {
                        // If stamping or starting the countdown throws, the plain full alert is
                        // raised at once and any countdown is cancelled.
                        setAlarmFlag(context, pref);
                        showFullNotification(context, intent);
                        cancelTrickleTimer();
                    }
                }
            } else {
                // Without bfcm the full alert fires at a ratio above 99, or while plugged and
                // charging exactly at a target below 100; e.g. target 90 fires at 90, while target
                // 100 fires only through the above-99 test.
                if (batteryRatio > 99 || (plugged && batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING && batteryRatio == alarmRatio && alarmRatio < 100)) {
                    setAlarmFlag(context, pref);
                    showFullNotification(context, intent);
                } else if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING && batteryRatio != alarmRatio && batteryRatio < 100) {
                    PrefWriteTask nIsAlarmPrefWrite = new PrefWriteTask(context, "nIsAlarm");
                    nIsAlarmPrefWrite.execute("0");
                }
            }
        } else if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            // If the alarm already fired and charging continues, the flag is cleared once the
            // ratio moves off the target while under 100; e.g. a target of 80 that fired at 80 is
            // cleared by the next update at 81, but at 100 it stays set.
            if (batteryRatio != alarmRatio && batteryRatio < 100) {
                PrefWriteTask nIsAlarmPrefWrite = new PrefWriteTask(context, "nIsAlarm");
                nIsAlarmPrefWrite.execute("0");
            }
        }

        // From API 26 the status notification is the foreground notification and is refreshed on
        // every update with a non-negative ratio; below 26 the refresh also needs enableNoti.
        if (Build.VERSION.SDK_INT >= 26) {
            if (batteryRatio < 0) {
                return;
            }
        } else {
            if (batteryRatio < 0 || !pref.getBoolean("enableNoti", false)) {
                return;
            }
        }
        showStatusNotification(context, batteryRatio, temperature, voltage);
    }

    /*
     * 상태바 배터리 알림(포그라운드) 갱신
     */
    public void showStatusNotification(Context context, int batteryRatio, double temperature, double voltage) {
        // Builds and posts the ongoing status notification. The views come from the snapshot
        // fields through buildNotificationViews and the small icon from the batteryRatio argument
        // through getSmallIcon; the API level picks startForeground with a channel (26 and up) or
        // a plain notify (below 26). Any exception inside is swallowed.
        try {
            SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);

            // The field is kept for the pre-26 notify below and for onDestroy.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            buildNotificationViews(pref, context);

            /* press on Notification Button Event */
            Intent intent = new Intent(context, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every refresh reuse and update one
            // PendingIntent rather than create new ones.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT >= 31)
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            /* Settings Button Event */
            if(android.os.Build.VERSION.SDK_INT >= 31) {
                // The settings button sends the myOnClickTag broadcast, which this service's own
                // receiver handles because that action is in its filter.
                notificationViews.setOnClickPendingIntent(R.id.setting_btn, PendingIntent.getBroadcast(context, 1, new Intent("myOnClickTag"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }else {
                notificationViews.setOnClickPendingIntent(R.id.setting_btn, PendingIntent.getBroadcast(context, 1, new Intent("myOnClickTag"), PendingIntent.FLAG_UPDATE_CURRENT));
            }

            if(android.os.Build.VERSION.SDK_INT >= 31) {
                final String CHANNEL_ID = "y_ch_bar";
                CharSequence name = context.getResources().getString(R.string.content_txt_43);
                String ch_description2 = context.getResources().getString(R.string.cont_44);
                // Low importance keeps the ongoing notification silent, and the badge is turned
                // off.
                int importance2 = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel2 = new NotificationChannel(CHANNEL_ID, name, importance2);
                mChannel2.setDescription(ch_description2);
                mChannel2.setShowBadge(false);
                NotificationManager notificationManager2 = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager2.createNotificationChannel(mChannel2);

                // DecoratedCustomViewStyle wraps the custom view in the standard notification
                // header on API 31 and up.
                NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setAutoCancel(false)
                        .setSmallIcon(getSmallIcon(batteryRatio))
                        .setContentIntent(pendingIntent)
                        .setCustomContentView(notificationViews)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

                Notification noti2 = nBuilder.build();
                noti2.flags |= Notification.FLAG_NO_CLEAR;
                // Calling startForeground again with the same id updates the existing foreground
                // notification in place.
                this.startForeground(9020,noti2);
            }else if(android.os.Build.VERSION.SDK_INT >= 26) {
                final String CHANNEL_ID = "y_ch_bar";
                CharSequence name = context.getResources().getString(R.string.content_txt_43);
                String ch_description = context.getResources().getString(R.string.cont_44);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(ch_description);
                mChannel.setShowBadge(false);

                try {
                    // The typed getSystemService lookup is tried first; if it throws, the
                    // service's own manager creates the same channel.
                    NotificationManager manager = context.getSystemService(NotificationManager.class);
                    manager.createNotificationChannel(mChannel);
                }catch (Exception e) {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);
                }

                String CATEGORY_SERVICE = "service";

                // setContent installs notificationViews as the collapsed view, and
                // setShowWhen(false) hides the timestamp.
                Notification noti = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(context.getResources().getString(R.string.content_txt_45))
                        .setAutoCancel(false)
                        . setShowWhen(false)
                        .setSmallIcon(getSmallIcon(batteryRatio))
                        .setContentIntent(pendingIntent)
                        .setContent(notificationViews)
                        .setCategory(CATEGORY_SERVICE)
                        .setChannelId(CHANNEL_ID)
                        .build();
                noti.flags |= Notification.FLAG_NO_CLEAR;
                this.startForeground(foregroundId,noti);
            }else {
                // Below API 26 there are no channels; the notification is posted with notify under
                // the static id, which onDestroy cancels.
                Notification noti = new Notification.Builder(context)
                        .setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(getSmallIcon(batteryRatio))
                        .setContentIntent(pendingIntent)
                        .setContent(notificationViews).build();
                noti.flags |= Notification.FLAG_NO_CLEAR;
                notificationManager.notify(notificationId, noti);
            }
        }catch (Exception e) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registering again on every start does not duplicate delivery, because
        // registerBatteryReceiver drops any earlier registration first. On a sticky restart the
        // intent may be null, and it is not read here.
        registerBatteryReceiver();

        //Service가 죽었을때 자동으로 다시 시작될 수 있도록
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(Build.VERSION.SDK_INT >= 26) {
            // Enters the foreground before any battery broadcast has filled the fields, so the
            // first notification shows defaults: ratio 0 picks the 0 icon, the level shows 0%, and
            // a temperature of 0 renders as 0℃ 32.0℉.
            showStatusNotification(getApplicationContext(), 0, 0, 0);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Keeps the receiver listening after the task is swiped away; registerBatteryReceiver
        // unregisters first, so it is not registered twice.
        registerBatteryReceiver();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The countdown is stopped before teardown so its finish broadcast does not fire after the
        // service has gone.
        cancelTrickleTimer();
        try {
            this.unregisterReceiver(batteryReceiver);
            // Uses the context captured by the receiver; any exception here is swallowed so
            // super.onDestroy still runs.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }
        catch (Exception e) {}
        finally {}
        super.onDestroy();
    }

    /**
     * Starts the trickle countdown for nTrickleTimes minutes (default 5), so 5 × 60 × 1000 =
     * 300000 ms, with a log line each second. The int product stays in range for values up to
     * 35791. When it finishes, or if creating it throws, the countdown_br broadcast carries the
     * ratio at that moment to CounterDownReceiver.
     */
    private void startTrickleTimer(SharedPreferences pref) {
        try {
            int trickleMillis = pref.getInt("nTrickleTimes", 5) * 60 * 1000;
            // The field holds only the latest timer, so a countdown still running is cancelled
            // before a new one replaces it.
            cancelTrickleTimer();
            // CountDownTimer posts to the looper of the thread that creates it; this is reached
            // from the receiver, so ticks and the finish run on that thread.
            trickleTimer = new CountDownTimer(trickleMillis, 1000) {
                @Override
                public void onFinish() {
                    Log.i("TRICKLE", "Trickle charge remaining timer finished...");

                    // 카운터 다운 리시버에게 배터리 잔량을 전달
                    Intent intent = new Intent("galtetia.batterychargealertmanagement.countdown_br");
                    // batteryRatio is read at finish time, so it reflects the latest battery
                    // change rather than the value when the countdown began.
                    intent.putExtra("ratio", batteryRatio);
                    // An explicit component addresses CounterDownReceiver directly instead of
                    // relying on an implicit broadcast.
                    intent.setComponent(new ComponentName("galtetia.batterychargealertmanagement", "galtetia.batterychargealertmanagement.common.CounterDownReceiver"));
                    sendBroadcast(intent);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.i("TRICKLE", "Trickle charge remaining timer(second) : " + millisUntilFinished / 1000);
                }
            }.start();
        } catch (Exception e) {
            // On failure the field is cleared and the same broadcast goes out at once, so
            // CounterDownReceiver still gets its ratio, just without the wait.
            trickleTimer = null;

            Intent intent = new Intent("galtetia.batterychargealertmanagement.countdown_br");
            intent.putExtra("ratio", batteryRatio);
            intent.setComponent(new ComponentName("galtetia.batterychargealertmanagement", "galtetia.batterychargealertmanagement.common.CounterDownReceiver"));
            sendBroadcast(intent);
        }
    }

    private void cancelTrickleTimer() {
        // cancel only stops delivery; the field keeps the old timer until the next start replaces
        // it.
        if (trickleTimer != null) {
            trickleTimer.cancel();
        }
    }

    /**
     * Set on unplug and read by the delayed log runnable one second later.
     */
    String plugState = "";
    /**
     * Holds the latest trickle countdown, or null before the first start and after a failed one.
     */
    CountDownTimer trickleTimer = null;

    /**
     * Decides what a plug-in raises from nIsAlarm, cableOff (default true), autoExecMode (default
     * false) and nrelCharging. A fired alarm means nothing happens, and cableOff on with
     * autoExecMode off returns at once. Otherwise the full alert fires when nrelCharging is off
     * and the ratio is above 99, or when the ratio equals nBatteryLevel; e.g. target 100 at ratio
     * 100 fires either way. If not, autoExecMode on falls through to showPluginNotification, and
     * with both off YelloBatteryActivity opens.
     */
    private void handlePowerConnected(Context context, Intent intent) {
        try {
            updateBatteryState(context, intent);

            SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
            boolean nIsAlarm = pref.getBoolean("nIsAlarm", false);
            boolean cableOff = pref.getBoolean("cableOff", true);
            boolean autoExecMode = pref.getBoolean("autoExecMode", false);

            int alarmRatio = pref.getInt("nBatteryLevel", 100);
            if (!nIsAlarm) {
                if (cableOff) {
                    if (autoExecMode) {
                        boolean relCharging = pref.getBoolean("nrelCharging", false);

                        if ((!relCharging && batteryRatio > 99) || batteryRatio == alarmRatio) {
                            setAlarmFlag(context, pref);
                            showFullNotification(context, intent);
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    if (autoExecMode) {
                        boolean relCharging = pref.getBoolean("nrelCharging", false);

                        if ((!relCharging && batteryRatio > 99) || batteryRatio == alarmRatio) {
                            setAlarmFlag(context, pref);
                            showFullNotification(context, intent);
                            return;
                        }
                    } else {
                        boolean relCharging = pref.getBoolean("nrelCharging", false);
                        if ((!relCharging && batteryRatio > 99) || batteryRatio == alarmRatio) {
                            setAlarmFlag(context, pref);
                            showFullNotification(context, intent);
                            return;
                        } else {
                            // With cableOff and autoExecMode both off, YelloBatteryActivity
                            // replaces the plug-in notice. It gets the ratio and action "start",
                            // and the method returns without calling showPluginNotification.
                            if(Build.VERSION.SDK_INT > 28) {
                                if(!isDoNotDisturb()) {
                                    // This local shadows the static status-notification id, so
                                    // that field is untouched here. The clock mod 10000 gives the
                                    // id and the request code.
                                    int notificationId = (int) (System.currentTimeMillis() % 10000);

                                    Intent intent2 = new Intent(context, YelloBatteryActivity.class);
                                    intent2.putExtra("action", "start");
                                    intent2.putExtra("ratio", batteryRatio);
                                    intent2.putExtra("NOTIFICATION_ID", notificationId);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    PendingIntent pendingIntent = null;
                                    if(Build.VERSION.SDK_INT >= 31) {
                                        pendingIntent = PendingIntent.getActivity(context, notificationId, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    }else {
                                        pendingIntent = PendingIntent.getActivity(context, notificationId, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                                    }

                                    NotificationChannel mChannel =
                                            new NotificationChannel("y-ch-plugin",
                                                    context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                                    Notification noti = new NotificationCompat.Builder(context, "y-ch-plugin")
                                            .setContentText(context.getResources().getString(R.string.info_contents_txt_3)) // required
                                            .setAutoCancel(true)
                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                            .setCategory("reminder")
                                            .setSmallIcon(R.drawable.push_icon)
                                            .setFullScreenIntent(pendingIntent, true)
                                            .build();

                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.createNotificationChannel(mChannel);

                                    // Delivered after one second on a one-shot timer thread that
                                    // cancels itself in run.
                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            timer.cancel();
                                            notificationManager.notify(notificationId, noti);
                                        }
                                    }, 1000);
                                }
                            }else {
                                Intent intent2 = new Intent(context, YelloBatteryActivity.class);
                                intent2.putExtra("action", "start");
                                intent2.putExtra("ratio", batteryRatio);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent2);
                            }
                            return;
                        }
                    }
                }

                showPluginNotification(context);
            }
        }
        catch (Exception e) {}
        finally {}
    }

    /**
     * 배터리 이상 상태 알림
     *
     * @param context
     * @param notifyType
     */
    private void showDangerAlert(final Context context, int notifyType) {
        // updateBatteryState reaches this on each update whose health is overheat, over-voltage or
        // cold, while nBatteryStatusCautionAlert is below 2. It first logs a DANGER entry with the
        // description, CAUTION and the two-letter code. On API 29 and up it posts a full-screen
        // notification three seconds later unless do-not-disturb is on; older versions open
        // MainActivity at once with action dangerAlert and the health value.
        try {
            String sType = ""; // 원인 코드
            String desc = ""; // 원인 설명
            // Each of the three health values gets a short code and a description string; any
            // other value leaves both empty, though the only caller passes just these three.
            switch (notifyType) {
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    sType = "OH";
                    desc = context.getResources().getString(R.string.content_txt_64);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    sType = "OV";
                    desc = context.getResources().getString(R.string.content_txt_65);
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    sType = "CO";
                    desc = context.getResources().getString(R.string.content_txt_66);
                    break;
                default:
                    // safe-exit
            }

            LogWriteTask logWriteTask = new LogWriteTask(context, "DANGER");
            logWriteTask.execute(desc, "CAUTION", sType);

            if(Build.VERSION.SDK_INT > 28) {
                if(!isDoNotDisturb()) {
                    int rId = (int) (System.currentTimeMillis() % 10000);

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("action", "dangerAlert");
                    intent.putExtra("batteryhs", notifyType);
                    intent.putExtra("NOTIFICATION_ID", rId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent pendingIntent = null;
                    if(Build.VERSION.SDK_INT >= 31)
                        pendingIntent = PendingIntent.getActivity(context, rId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    else
                        pendingIntent = PendingIntent.getActivity(context, rId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationChannel mChannel =
                            new NotificationChannel("y-ch-danger-alert",
                                    context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                    // The text joins the general warning string and the cause description with " |
                    // ".
                    Notification noti = new NotificationCompat.Builder(context, "y-ch-danger-alert")
                            .setContentText(context.getResources().getString(R.string.content_txt_67) + " | " + desc)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("reminder")
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true)
                            .build();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);

                    // A three-second delay on a one-shot timer thread, against one second for the
                    // plug-in alerts.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            notificationManager.notify(rId, noti);
                        }
                    }, 3000);
                }
            }else {
                // Below API 29 the health value travels as batteryhs for MainActivity.
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("action", "dangerAlert");
                intent.putExtra("batteryhs", notifyType);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {}
    }

    /**
     * Full Alarm 설정
     */
    private void showFullNotification(Context context, Intent intent) {
        // Full-charge alert: on API 29 and up a full-screen notification on y-ch-complete carries
        // the ratio and action fulled and is skipped when do-not-disturb is on; below 29
        // MainActivity starts directly with the same extras. Callers set nIsAlarm before calling,
        // so a skipped or failed alert still counts as fired.
        try {
            if(Build.VERSION.SDK_INT > 28) {
                if(!isDoNotDisturb()) {
                    int rId = (int) (System.currentTimeMillis() % 10000);

                    Intent intent2 = new Intent(context, MainActivity.class);
                    intent2.putExtra("ratio", batteryRatio);
                    intent2.putExtra("action", "fulled");
                    intent2.putExtra("NOTIFICATION_ID", rId);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent pendingIntent = null;
                    if(Build.VERSION.SDK_INT >= 31)
                        pendingIntent = PendingIntent.getActivity(context, rId, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    else
                        pendingIntent = PendingIntent.getActivity(context, rId, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Light settings take effect only when the channel is first created.
                    // showTrickleFullNotification and the unplug branch create y-ch-complete
                    // without them, so whichever runs first decides the channel's settings.
                    NotificationChannel mChannel = new NotificationChannel("y-ch-complete", context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                    try {
                        mChannel.enableLights(true);
                        mChannel.setLightColor(Color.BLUE);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    Notification noti = new NotificationCompat.Builder(context, "y-ch-complete")
                            .setContentText(context.getResources().getString(R.string.info_contents_txt_5)) // required
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("reminder")
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true)
                            .build();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // A null manager skips posting without error.
                    if(notificationManager != null) {
                        notificationManager.createNotificationChannel(mChannel);
                        notificationManager.notify(rId, noti);
                    }
                }
            }else {
                Intent intent2 = new Intent(context, MainActivity.class);
                intent2.putExtra("ratio", batteryRatio);
                intent2.putExtra("action", "fulled");
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            }
        }
        catch (Exception e) {}
        finally {}
    }

    /*
    full alarm end
     */

    /*
    * 트리클 충전 완료 시 Full Alarm 설정
    */
    private void showTrickleFullNotification(Context context, Intent intent) {
        // Follows the same steps as showFullNotification but with action TRICKLE_FULL and no light
        // settings. handleBatteryChanged raises it in bfcm mode when charging reaches a target
        // below 100.
        try {
            if(Build.VERSION.SDK_INT > 28) {
                if(!isDoNotDisturb()) {
                    int rId = (int) (System.currentTimeMillis() % 10000);

                    Intent intent2 = new Intent(context, MainActivity.class);
                    intent2.putExtra("ratio", batteryRatio);
                    intent2.putExtra("action", "TRICKLE_FULL");
                    intent2.putExtra("NOTIFICATION_ID", rId);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent pendingIntent = null;
                    if(Build.VERSION.SDK_INT >= 31)
                        pendingIntent = PendingIntent.getActivity(context, rId, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    else
                        pendingIntent = PendingIntent.getActivity(context, rId, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationChannel mChannel =
                            new NotificationChannel("y-ch-complete",
                                    context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                    Notification noti = new NotificationCompat.Builder(context, "y-ch-complete")
                            .setContentText(context.getResources().getString(R.string.info_contents_txt_5)) // required
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("reminder")
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true)
                            .build();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);
                    notificationManager.notify(rId, noti);
                }
            }else {
                Intent intent2 = new Intent(context, MainActivity.class);
                intent2.putExtra("ratio", batteryRatio);
                intent2.putExtra("action", "TRICKLE_FULL");
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            }
        }
        catch (Exception e) {}
        finally {}
    }
    /*
    full alarm end
    */

    /**
     * LowBattery Alarm 세팅 - 단계별 잔량에서 한 번씩 알림
     */
    private void showTtsAlert(Context context, String alertType, int rate) {
        // Raises a low-battery alert once per rate on the way down. Each rate has a switch and a
        // flag: 30 and 25 use nTTSModeFirstBattery with nTtsModeInt8 and Int7, 20 and 15 use
        // nTTSModeLowBattery with Int4 and Int3, 10 and 7 use nTTSModeVeryLowBattery with Int2 and
        // Int1, and 5 and 2 use nTTSModeVeryVeryLowBattery with Int5 and Int6. When a rate
        // matches, its switch is on and its flag is 0, the code hands "1" for the flag to
        // PrefWriteTask and alerts.
        SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        boolean shouldAlert = false;
        boolean nTTSModeFirstBattery= pref.getBoolean("nTTSModeFirstBattery", false);
        boolean nTTSModeLowBattery = pref.getBoolean("nTTSModeLowBattery", false);

        boolean nTTSModeVeryLowBattery = pref.getBoolean("nTTSModeVeryLowBattery", false);
        boolean nTTSModeVeryVeryLowBattery = pref.getBoolean("nTTSModeVeryVeryLowBattery", false);
        String sType = "";
        // The 30 check stands alone and the 25 check heads the else-if chain; since rate holds one
        // value, at most one of them matches.
        if("FIRST_LOW".equals(alertType) && rate == 30) {
            if(nTTSModeFirstBattery && pref.getInt("nTtsModeInt8", 0) == 0) {
                shouldAlert = true;
                sType = "FIRST_LOW";

                PrefWriteTask prefWriteTask = new PrefWriteTask(context, "nTtsModeInt8");
                prefWriteTask.execute("1");
            }
        }
        if("FIRST_LOW".equals(alertType) && rate == 25) {
            if(nTTSModeFirstBattery && pref.getInt("nTtsModeInt7", 0) == 0) {
                shouldAlert = true;
                sType = "FIRST_LOW";

                PrefWriteTask prefWriteTask = new PrefWriteTask(context, "nTtsModeInt7");
                prefWriteTask.execute("1");
            }
        }
        else if("LOW".equals(alertType) && rate == 20) {
            if(nTTSModeLowBattery && pref.getInt("nTtsModeInt4", 0) == 0) {
                shouldAlert = true;
                sType = "LOW";

                PrefWriteTask prefWriteTask = new PrefWriteTask(context, "nTtsModeInt4");
                prefWriteTask.execute("1");
            }
        }
        else if("LOW".equals(alertType) && rate == 15) {
            if(nTTSModeLowBattery && pref.getInt("nTtsModeInt3", 0) == 0) {
                shouldAlert = true;
                sType = "LOW";

                PrefWriteTask prefWriteTask = new PrefWriteTask(context, "nTtsModeInt3");
                prefWriteTask.execute("1");
            }
        }
        else if("VERY_LOW".equals(alertType) && rate == 10) {
            if(nTTSModeVeryLowBattery && pref.getInt("nTtsModeInt2", 0) == 0) {
                shouldAlert = true;
                sType = "VERY_LOW";

                PrefWriteTask prefWriteTask = new PrefWriteTask(context, "nTtsModeInt2");
                prefWriteTask.execute("1");
            }
        }
        else if("VERY_LOW".equals(alertType) && rate == 7) {
            if(nTTSModeVeryLowBattery && pref.getInt("nTtsModeInt1", 0) == 0) {
                shouldAlert = true;
                sType = "VERY_LOW";

                PrefWriteTask prefWriteTask = new PrefWriteTask(context, "nTtsModeInt1");
                prefWriteTask.execute("1");
            }
        }
        else if("VERY_VERY_LOW".equals(alertType) && rate == 5) {
            if(nTTSModeVeryVeryLowBattery && pref.getInt("nTtsModeInt5", 0) == 0) {
                shouldAlert = true;
                sType = "VERY_VERY_LOW";

                PrefWriteTask prefWriteTask = new PrefWriteTask(context, "nTtsModeInt5");
                prefWriteTask.execute("1");
            }
        }
        else if("VERY_VERY_LOW".equals(alertType) && rate == 2) {
            if(nTTSModeVeryVeryLowBattery && pref.getInt("nTtsModeInt6", 0) == 0) {
                shouldAlert = true;
                sType = "VERY_VERY_LOW";

                PrefWriteTask prefWriteTask = new PrefWriteTask(context, "nTtsModeInt6");
                prefWriteTask.execute("1");
            }
        }
        // shouldAlert is true only when the threshold's switch is on and its flag read 0.
        if(shouldAlert) {
            // The flag was already handed over above, so on API 29 and up a rate reached during
            // do-not-disturb is used up without an alert.
            if(Build.VERSION.SDK_INT > 28) {
                if(!isDoNotDisturb()) {
                    int rId = (int) (System.currentTimeMillis() % 10000);

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("ratio", rate);
                    intent.putExtra("action", "tts");
                    intent.putExtra("sType", sType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("NOTIFICATION_ID", rId);

                    PendingIntent pendingIntent = null;
                if(Build.VERSION.SDK_INT >= 31)
                    pendingIntent = PendingIntent.getActivity(context, rId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                        pendingIntent = PendingIntent.getActivity(context, rId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationChannel mChannel =
                            new NotificationChannel("y-ch-low",
                                    context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                    // The alert text is the same string for every rate; the rate and sType differ
                    // only in the extras passed to MainActivity.
                    Notification noti = new NotificationCompat.Builder(context, "y-ch-low")
                            .setContentText(context.getResources().getString(R.string.content_txt_25)) // required
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("reminder")
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true)
                            .build();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);
                    notificationManager.notify(rId, noti);
                }
            }else {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("ratio", rate);
                intent.putExtra("action", "tts");
                intent.putExtra("sType", sType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Below API 29 MainActivity opens at once with the same extras and no
                // do-not-disturb check.
                context.startActivity(intent);
            }
        }
    }

    /**
     * 기기 세팅에 따른 다양한 방식의 LowBattery Alert 처리
     *
     * @param context
     * @param alertType
     * @param rate
     * @param pref
     */
    private void showCustomAlert(Context context, String alertType, int rate, SharedPreferences pref) {
        // Custom-level alert, raised once until checkLevelAlerts clears nTCust after the level
        // rises above nClvl. Unlike in showTtsAlert, the flag is handed over after the alert path,
        // and this happens even when do-not-disturb suppressed the notification.
        if(pref.getInt("nTCust", 0) == 0) {
            if(Build.VERSION.SDK_INT > 28) {
                if(!isDoNotDisturb()) {
                    int rId = (int) (System.currentTimeMillis() % 10000);

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("ratio", rate);
                    intent.putExtra("action", "tts");
                    intent.putExtra("sType", alertType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("NOTIFICATION_ID", rId);

                    PendingIntent pendingIntent = null;
                    if(Build.VERSION.SDK_INT >= 31)
                        pendingIntent = PendingIntent.getActivity(context, rId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    else
                        pendingIntent = PendingIntent.getActivity(context, rId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Shares the y-ch-low channel and text with showTtsAlert; sType carries
                    // alertType, which its one caller passes as LOW.
                    NotificationChannel mChannel =
                            new NotificationChannel("y-ch-low",
                                    context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                    Notification noti = new NotificationCompat.Builder(context, "y-ch-low")
                            .setContentText(context.getResources().getString(R.string.content_txt_25)) // required
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("reminder")
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true)
                            .build();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);
                    notificationManager.notify(rId, noti);
                }
            }else {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("ratio", rate);
                intent.putExtra("action", "tts");
                intent.putExtra("sType", alertType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            PrefWriteTask prefWriteTask = new PrefWriteTask(context, "nTCust");
            prefWriteTask.execute("1");
        }
    }

    /**
     * Refreshes the snapshot fields from a battery intent, then runs the low-level flag reset and
     * the health check. Unless EXTRA_PRESENT is true it returns before touching any field, so the
     * earlier values remain.
     */
    private void updateBatteryState(Context context, Intent intent) {
        boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        //Batteries missing, return
        if (!present) return;

        plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

        batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // Integer percent: level 45 on scale 50 gives 4500 / 50 = 90, and level 1 on scale 3 gives
        // 33 because the remainder is dropped.
        batteryRatio = (100* batteryLevel) / batteryScale;

        // Positive readings are millivolts turned into volts; the -1 default passes through
        // unchanged.
        voltage = ((voltage > 0.0) ? (voltage / 1000) : voltage);

        // 잔량이 회복되면 저전력 알람 플래그 초기화
        checkLevelAlerts(context, batteryLevel);

        // 배터리 상태 확인
        SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
        // nBatteryStatusCautionAlert values 0 and 1 (default 0) leave the health alert on; 2 or
        // more turns it off.
        int enableDangerAlert = pref.getInt("nBatteryStatusCautionAlert", 0);
        if(enableDangerAlert < 2) {
            int notifyType = 0;//알림 Type
            // Only the three health values become alerts; any other health, including the -1
            // default, leaves notifyType at 0 and skips showDangerAlert.
            switch (batteryHealth) {
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    notifyType = BatteryManager.BATTERY_HEALTH_OVERHEAT;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    notifyType = BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE;
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    notifyType = BatteryManager.BATTERY_HEALTH_COLD;
                    break;
                default:
                    // safe-exit
            }
            if(notifyType > 0) {
                showDangerAlert(context, notifyType);
            }
        }
    }

    /**
     * Hands "0" for the given threshold flag to PrefWriteTask; checkLevelAlerts calls it for at
     * most one key per update.
     */
    private void resetTtsFlag(Context context, SharedPreferences pref, String key) {
        PrefWriteTask prefWriteTask = new PrefWriteTask(context, key);
        prefWriteTask.execute("0");
    }

    /**
     * Hands "1" for nIsAlarm to PrefWriteTask; callers do this before raising a full alert, so
     * later battery updates in the same charge see it as fired.
     */
    private void setAlarmFlag(Context context, SharedPreferences pref) {
        PrefWriteTask nIsAlarmPrefWrite = new PrefWriteTask(context, "nIsAlarm");
        nIsAlarmPrefWrite.execute("1");
    }

    /**
     * Runs for every broadcast the receiver gets. It reads the raw level and status extras from
     * the intent, returns while charging, and acts only on discharging or not charging; other
     * statuses, including the unknown default for intents without these extras, do nothing.
     */
    void handleLevelAlert(Context context, Intent intent) {
        int rate = intent.getIntExtra("level", 0);
        int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);

        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
        if(isCharging) return;

        boolean isDischarging = (status == BatteryManager.BATTERY_STATUS_DISCHARGING) || (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING);
        if (isDischarging) {
            // 커스텀 저전력 레벨이 설정되었을 경우 - 모든 명칭은 LOW로 들어간다.
            SharedPreferences pref = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
            // Custom mode fires only on an update reporting exactly nClvl (default 5), so with
            // nClvl 5 a drop straight from 6 to 4 raises nothing. Tiered mode acts only on the
            // exact rates in the switch and sends each pair to one alert type.
            if (pref.getInt("lowsel", 0) > 0) {
                int clvl = pref.getInt("nClvl", 5);
                if(clvl == rate) {
                    showCustomAlert(context, "LOW", rate, pref);
                }
            } else {
                switch (rate) {
                    case 30:
                    case 25:
                        showTtsAlert(context, "FIRST_LOW", rate);
                        break;
                    case 20:
                    case 15:
                        showTtsAlert(context, "LOW", rate);
                        break;
                    case 10:
                    case 7:
                        showTtsAlert(context, "VERY_LOW", rate);
                        break;
                    case 5:
                    case 2:
                        showTtsAlert(context, "VERY_VERY_LOW", rate);
                        break;
                    default:
                        // safe-exit
                }
            }
        }
    }

    /**
     * Lists the actions the single receiver handles: battery change, power connect and disconnect,
     * the settings-button broadcast, headset plug and screen on.
     */
    private void registerBatteryReceiver() {
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        batteryFilter.addAction("myOnClickTag");
        batteryFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        batteryFilter.addAction(Intent.ACTION_SCREEN_ON);
        // A receiver registered twice gets each broadcast twice, so an earlier registration is
        // dropped first. Registering again still delivers the sticky ACTION_BATTERY_CHANGED.
        try { unregisterReceiver(batteryReceiver); } catch (IllegalArgumentException e) {}
        // Registered without a handler, so onReceive and the Handler and CountDownTimer it creates
        // run on the main thread.
        registerReceiver(batteryReceiver, batteryFilter);
    }


    /**
     * This method returns appropriate icon in small layout-notification
     * @param batteryVal
     * @return
     */
    public int getSmallIcon(int batteryVal) {
        // sBatteryStatus above 0 chooses the n_ icon set, otherwise the b_ set (nu_ on API 33 and
        // up); the parameter is reused to hold the drawable id that is returned. A
        // NullPointerException while reading preferences falls back to the b_ or nu_ set.
        try {
            SharedPreferences pref = this.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
            int iconStyle = pref.getInt("sBatteryStatus", 0);
            if (iconStyle > 0) {
                batteryVal = getStatusIcon(batteryVal);
            } else {
                batteryVal = getBatteryIcon(batteryVal);
            }
        }catch (NullPointerException e) {
            batteryVal = getBatteryIcon(batteryVal);
        }
        return batteryVal;
    }
    public int getBatteryIcon(int batteryVal) {
        // API 33 and up use the nu_ drawables instead.
        if(Build.VERSION.SDK_INT >= 33) {
            return getBatteryIconV33(batteryVal);
        }

        // Ratios 1 to 100 map to the drawable with the same number; anything else, such as 0, 101
        // or -1, falls to b_0.
        switch (batteryVal){
            case 1 : return R.drawable.b_1;
            case 2 : return R.drawable.b_2;
            case 3 : return R.drawable.b_3;
            case 4 : return R.drawable.b_4;
            case 5 : return R.drawable.b_5;
            case 6 : return R.drawable.b_6;
            case 7 : return R.drawable.b_7;
            case 8 : return R.drawable.b_8;
            case 9 : return R.drawable.b_9;
            case 10 : return R.drawable.b_10;
            case 11 : return R.drawable.b_11;
            case 12 : return R.drawable.b_12;
            case 13 : return R.drawable.b_13;
            case 14 : return R.drawable.b_14;
            case 15 : return R.drawable.b_15;
            case 16 : return R.drawable.b_16;
            case 17 : return R.drawable.b_17;
            case 18 : return R.drawable.b_18;
            case 19 : return R.drawable.b_19;
            case 20 : return R.drawable.b_20;
            case 21 : return R.drawable.b_21;
            case 22 : return R.drawable.b_22;
            case 23 : return R.drawable.b_23;
            case 24 : return R.drawable.b_24;
            case 25 : return R.drawable.b_25;
            case 26 : return R.drawable.b_26;
            case 27 : return R.drawable.b_27;
            case 28 : return R.drawable.b_28;
            case 29 : return R.drawable.b_29;
            case 30 : return R.drawable.b_30;
            case 31 : return R.drawable.b_31;
            case 32 : return R.drawable.b_32;
            case 33 : return R.drawable.b_33;
            case 34 : return R.drawable.b_34;
            case 35 : return R.drawable.b_35;
            case 36 : return R.drawable.b_36;
            case 37 : return R.drawable.b_37;
            case 38 : return R.drawable.b_38;
            case 39 : return R.drawable.b_39;
            case 40 : return R.drawable.b_40;
            case 41 : return R.drawable.b_41;
            case 42 : return R.drawable.b_42;
            case 43 : return R.drawable.b_43;
            case 44 : return R.drawable.b_44;
            case 45 : return R.drawable.b_45;
            case 46 : return R.drawable.b_46;
            case 47 : return R.drawable.b_47;
            case 48 : return R.drawable.b_48;
            case 49 : return R.drawable.b_49;
            case 50 : return R.drawable.b_50;
            case 51 : return R.drawable.b_51;
            case 52 : return R.drawable.b_52;
            case 53 : return R.drawable.b_53;
            case 54 : return R.drawable.b_54;
            case 55 : return R.drawable.b_55;
            case 56 : return R.drawable.b_56;
            case 57 : return R.drawable.b_57;
            case 58 : return R.drawable.b_58;
            case 59 : return R.drawable.b_59;
            case 60 : return R.drawable.b_60;
            case 61 : return R.drawable.b_61;
            case 62 : return R.drawable.b_62;
            case 63 : return R.drawable.b_63;
            case 64 : return R.drawable.b_64;
            case 65 : return R.drawable.b_65;
            case 66 : return R.drawable.b_66;
            case 67 : return R.drawable.b_67;
            case 68 : return R.drawable.b_68;
            case 69 : return R.drawable.b_69;
            case 70 : return R.drawable.b_70;
            case 71 : return R.drawable.b_71;
            case 72 : return R.drawable.b_72;
            case 73 : return R.drawable.b_73;
            case 74 : return R.drawable.b_74;
            case 75 : return R.drawable.b_75;
            case 76 : return R.drawable.b_76;
            case 77 : return R.drawable.b_77;
            case 78 : return R.drawable.b_78;
            case 79 : return R.drawable.b_79;
            case 80 : return R.drawable.b_80;
            case 81 : return R.drawable.b_81;
            case 82 : return R.drawable.b_82;
            case 83 : return R.drawable.b_83;
            case 84 : return R.drawable.b_84;
            case 85 : return R.drawable.b_85;
            case 86 : return R.drawable.b_86;
            case 87 : return R.drawable.b_87;
            case 88 : return R.drawable.b_88;
            case 89 : return R.drawable.b_89;
            case 90 : return R.drawable.b_90;
            case 91 : return R.drawable.b_91;
            case 92 : return R.drawable.b_92;
            case 93 : return R.drawable.b_93;
            case 94 : return R.drawable.b_94;
            case 95 : return R.drawable.b_95;
            case 96 : return R.drawable.b_96;
            case 97 : return R.drawable.b_97;
            case 98 : return R.drawable.b_98;
            case 99 : return R.drawable.b_99;
            case 100 : return R.drawable.b_100;
            default: return R.drawable.b_0;
        }
    }
    /*
  * 13 신규 배터리 아이콘 대응
  */
    public int getBatteryIconV33(int batteryVal) {
        // Same mapping for the nu_ set: 1 to 100 by number, and any other value gives nu_0.
        switch (batteryVal){
            case 1 : return R.drawable.nu_1;
            case 2 : return R.drawable.nu_2;
            case 3 : return R.drawable.nu_3;
            case 4 : return R.drawable.nu_4;
            case 5 : return R.drawable.nu_5;
            case 6 : return R.drawable.nu_6;
            case 7 : return R.drawable.nu_7;
            case 8 : return R.drawable.nu_8;
            case 9 : return R.drawable.nu_9;
            case 10 : return R.drawable.nu_10;
            case 11 : return R.drawable.nu_11;
            case 12 : return R.drawable.nu_12;
            case 13 : return R.drawable.nu_13;
            case 14 : return R.drawable.nu_14;
            case 15 : return R.drawable.nu_15;
            case 16 : return R.drawable.nu_16;
            case 17 : return R.drawable.nu_17;
            case 18 : return R.drawable.nu_18;
            case 19 : return R.drawable.nu_19;
            case 20 : return R.drawable.nu_20;
            case 21 : return R.drawable.nu_21;
            case 22 : return R.drawable.nu_22;
            case 23 : return R.drawable.nu_23;
            case 24 : return R.drawable.nu_24;
            case 25 : return R.drawable.nu_25;
            case 26 : return R.drawable.nu_26;
            case 27 : return R.drawable.nu_27;
            case 28 : return R.drawable.nu_28;
            case 29 : return R.drawable.nu_29;
            case 30 : return R.drawable.nu_30;
            case 31 : return R.drawable.nu_31;
            case 32 : return R.drawable.nu_32;
            case 33 : return R.drawable.nu_33;
            case 34 : return R.drawable.nu_34;
            case 35 : return R.drawable.nu_35;
            case 36 : return R.drawable.nu_36;
            case 37 : return R.drawable.nu_37;
            case 38 : return R.drawable.nu_38;
            case 39 : return R.drawable.nu_39;
            case 40 : return R.drawable.nu_40;
            case 41 : return R.drawable.nu_41;
            case 42 : return R.drawable.nu_42;
            case 43 : return R.drawable.nu_43;
            case 44 : return R.drawable.nu_44;
            case 45 : return R.drawable.nu_45;
            case 46 : return R.drawable.nu_46;
            case 47 : return R.drawable.nu_47;
            case 48 : return R.drawable.nu_48;
            case 49 : return R.drawable.nu_49;
            case 50 : return R.drawable.nu_50;
            case 51 : return R.drawable.nu_51;
            case 52 : return R.drawable.nu_52;
            case 53 : return R.drawable.nu_53;
            case 54 : return R.drawable.nu_54;
            case 55 : return R.drawable.nu_55;
            case 56 : return R.drawable.nu_56;
            case 57 : return R.drawable.nu_57;
            case 58 : return R.drawable.nu_58;
            case 59 : return R.drawable.nu_59;
            case 60 : return R.drawable.nu_60;
            case 61 : return R.drawable.nu_61;
            case 62 : return R.drawable.nu_62;
            case 63 : return R.drawable.nu_63;
            case 64 : return R.drawable.nu_64;
            case 65 : return R.drawable.nu_65;
            case 66 : return R.drawable.nu_66;
            case 67 : return R.drawable.nu_67;
            case 68 : return R.drawable.nu_68;
            case 69 : return R.drawable.nu_69;
            case 70 : return R.drawable.nu_70;
            case 71 : return R.drawable.nu_71;
            case 72 : return R.drawable.nu_72;
            case 73 : return R.drawable.nu_73;
            case 74 : return R.drawable.nu_74;
            case 75 : return R.drawable.nu_75;
            case 76 : return R.drawable.nu_76;
            case 77 : return R.drawable.nu_77;
            case 78 : return R.drawable.nu_78;
            case 79 : return R.drawable.nu_79;
            case 80 : return R.drawable.nu_80;
            case 81 : return R.drawable.nu_81;
            case 82 : return R.drawable.nu_82;
            case 83 : return R.drawable.nu_83;
            case 84 : return R.drawable.nu_84;
            case 85 : return R.drawable.nu_85;
            case 86 : return R.drawable.nu_86;
            case 87 : return R.drawable.nu_87;
            case 88 : return R.drawable.nu_88;
            case 89 : return R.drawable.nu_89;
            case 90 : return R.drawable.nu_90;
            case 91 : return R.drawable.nu_91;
            case 92 : return R.drawable.nu_92;
            case 93 : return R.drawable.nu_93;
            case 94 : return R.drawable.nu_94;
            case 95 : return R.drawable.nu_95;
            case 96 : return R.drawable.nu_96;
            case 97 : return R.drawable.nu_97;
            case 98 : return R.drawable.nu_98;
            case 99 : return R.drawable.nu_99;
            case 100 : return R.drawable.nu_100;
            default: return R.drawable.nu_0;
        }
    }

    /**
     * Status-style icons, used when sBatteryStatus is above 0: 1 to 100 by number, and any other
     * value gives n_0.
     */
    public int getStatusIcon(int batVal){

        switch (batVal){
            case 1 : return R.drawable.n_1;
            case 2 : return R.drawable.n_2;
            case 3 : return R.drawable.n_3;
            case 4 : return R.drawable.n_4;
            case 5 : return R.drawable.n_5;
            case 6 : return R.drawable.n_6;
            case 7 : return R.drawable.n_7;
            case 8 : return R.drawable.n_8;
            case 9 : return R.drawable.n_9;
            case 10 : return R.drawable.n_10;
            case 11 : return R.drawable.n_11;
            case 12 : return R.drawable.n_12;
            case 13 : return R.drawable.n_13;
            case 14 : return R.drawable.n_14;
            case 15 : return R.drawable.n_15;
            case 16 : return R.drawable.n_16;
            case 17 : return R.drawable.n_17;
            case 18 : return R.drawable.n_18;
            case 19 : return R.drawable.n_19;
            case 20 : return R.drawable.n_20;
            case 21 : return R.drawable.n_21;
            case 22 : return R.drawable.n_22;
            case 23 : return R.drawable.n_23;
            case 24 : return R.drawable.n_24;
            case 25 : return R.drawable.n_25;
            case 26 : return R.drawable.n_26;
            case 27 : return R.drawable.n_27;
            case 28 : return R.drawable.n_28;
            case 29 : return R.drawable.n_29;
            case 30 : return R.drawable.n_30;
            case 31 : return R.drawable.n_31;
            case 32 : return R.drawable.n_32;
            case 33 : return R.drawable.n_33;
            case 34 : return R.drawable.n_34;
            case 35 : return R.drawable.n_35;
            case 36 : return R.drawable.n_36;
            case 37 : return R.drawable.n_37;
            case 38 : return R.drawable.n_38;
            case 39 : return R.drawable.n_39;
            case 40 : return R.drawable.n_40;
            case 41 : return R.drawable.n_41;
            case 42 : return R.drawable.n_42;
            case 43 : return R.drawable.n_43;
            case 44 : return R.drawable.n_44;
            case 45 : return R.drawable.n_45;
            case 46 : return R.drawable.n_46;
            case 47 : return R.drawable.n_47;
            case 48 : return R.drawable.n_48;
            case 49 : return R.drawable.n_49;
            case 50 : return R.drawable.n_50;
            case 51 : return R.drawable.n_51;
            case 52 : return R.drawable.n_52;
            case 53 : return R.drawable.n_53;
            case 54 : return R.drawable.n_54;
            case 55 : return R.drawable.n_55;
            case 56 : return R.drawable.n_56;
            case 57 : return R.drawable.n_57;
            case 58 : return R.drawable.n_58;
            case 59 : return R.drawable.n_59;
            case 60 : return R.drawable.n_60;
            case 61 : return R.drawable.n_61;
            case 62 : return R.drawable.n_62;
            case 63 : return R.drawable.n_63;
            case 64 : return R.drawable.n_64;
            case 65 : return R.drawable.n_65;
            case 66 : return R.drawable.n_66;
            case 67 : return R.drawable.n_67;
            case 68 : return R.drawable.n_68;
            case 69 : return R.drawable.n_69;
            case 70 : return R.drawable.n_70;
            case 71 : return R.drawable.n_71;
            case 72 : return R.drawable.n_72;
            case 73 : return R.drawable.n_73;
            case 74 : return R.drawable.n_74;
            case 75 : return R.drawable.n_75;
            case 76 : return R.drawable.n_76;
            case 77 : return R.drawable.n_77;
            case 78 : return R.drawable.n_78;
            case 79 : return R.drawable.n_79;
            case 80 : return R.drawable.n_80;
            case 81 : return R.drawable.n_81;
            case 82 : return R.drawable.n_82;
            case 83 : return R.drawable.n_83;
            case 84 : return R.drawable.n_84;
            case 85 : return R.drawable.n_85;
            case 86 : return R.drawable.n_86;
            case 87 : return R.drawable.n_87;
            case 88 : return R.drawable.n_88;
            case 89 : return R.drawable.n_89;
            case 90 : return R.drawable.n_90;
            case 91 : return R.drawable.n_91;
            case 92 : return R.drawable.n_92;
            case 93 : return R.drawable.n_93;
            case 94 : return R.drawable.n_94;
            case 95 : return R.drawable.n_95;
            case 96 : return R.drawable.n_96;
            case 97 : return R.drawable.n_97;
            case 98 : return R.drawable.n_98;
            case 99 : return R.drawable.n_99;
            case 100 : return R.drawable.n_100;
            default: return R.drawable.n_0;
        }
    }

    /**
     * Fills the widget's ten bars. A colour helper first paints the low bars and the bars above
     * the level are then set empty, so the order matters. Below 10 all bars are empty and bar 1
     * gets a red outline; from 10 to 89 there are ratio / 10 filled bars, e.g. 45 gives four
     * yellow; from 90 all ten are green. Bars are red below 40, yellow from 40 to 69, and green
     * from 70.
     */
    static void setGaugeBars(RemoteViews rView, int ratio){
        try {
            // Negative ratios also take this branch.
            if (ratio < 10) {
                setRedBars(rView);
                rView.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_empty_red_xml);

            }
            else if (ratio < 20) {
                setRedBars(rView);
                rView.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_empty_xml);
            }
            else if (ratio < 30) {
                setRedBars(rView);
                rView.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
            }
            else if (ratio < 40) {
                setRedBars(rView);
                rView.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
            }
            else if (ratio < 50) {
                setYellowBars(rView);
                rView.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
            }
            else if (ratio < 60) {
                setYellowBars(rView);
                rView.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
            }
            else if (ratio < 70) {
                setYellowBars(rView);
                rView.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
            }
            else if (ratio < 80) {
                setGreenBars(rView);
                rView.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
            }
            else if (ratio < 90) {
                setGreenBars(rView);
                rView.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rView.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
            }
            else if (ratio < 95 || ratio >= 95) {
                // Every ratio from 90 up lands here; nothing is emptied, so 90 to 100 show ten
                // green bars.
                setGreenBars(rView);
            }
        } catch (Exception e) {
            // Failures are only printed, and the views keep whatever was set before the exception.
            e.printStackTrace();
        }
    }
    // set Green Bars
    private static void setGreenBars(RemoteViews rview) {
        // Paints all ten bars green; the caller then empties the bars above the level.
        rview.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_green_xml);
        rview.setImageViewResource(R.id.widet_bar9,  R.drawable.battery_line_garo_gauge_green_xml);
        rview.setImageViewResource(R.id.widet_bar8,  R.drawable.battery_line_garo_gauge_green_xml);
        rview.setImageViewResource(R.id.widet_bar7,  R.drawable.battery_line_garo_gauge_green_xml);
        rview.setImageViewResource(R.id.widet_bar6,  R.drawable.battery_line_garo_gauge_green_xml);
        rview.setImageViewResource(R.id.widet_bar5,  R.drawable.battery_line_garo_gauge_green_xml);
        rview.setImageViewResource(R.id.widet_bar4,  R.drawable.battery_line_garo_gauge_green_xml);
        rview.setImageViewResource(R.id.widet_bar3,  R.drawable.battery_line_garo_gauge_green_xml);
        rview.setImageViewResource(R.id.widet_bar2,  R.drawable.battery_line_garo_gauge_green_xml);
        rview.setImageViewResource(R.id.widet_bar1,  R.drawable.battery_line_garo_gauge_green_xml);
    }

    // set Red Bars
    private static void setRedBars(RemoteViews rview) {
        // Paints only bars 1 to 4, because every red band sets bars 5 to 10 empty anyway.
        rview.setImageViewResource(R.id.widet_bar4,  R.drawable.battery_line_garo_gauge_red_xml);
        rview.setImageViewResource(R.id.widet_bar3,  R.drawable.battery_line_garo_gauge_red_xml);
        rview.setImageViewResource(R.id.widet_bar2,  R.drawable.battery_line_garo_gauge_red_xml);
        rview.setImageViewResource(R.id.widet_bar1,  R.drawable.battery_line_garo_gauge_red_xml);
    }

    // set Yellow Bars
    private static void setYellowBars(RemoteViews rview) {
        // Paints bars 1 to 7, because every yellow band sets bars 8 to 10 empty.
        rview.setImageViewResource(R.id.widet_bar7,  R.drawable.battery_line_garo_gauge_yellow_xml);
        rview.setImageViewResource(R.id.widet_bar6,  R.drawable.battery_line_garo_gauge_yellow_xml);
        rview.setImageViewResource(R.id.widet_bar5,  R.drawable.battery_line_garo_gauge_yellow_xml);
        rview.setImageViewResource(R.id.widet_bar4,  R.drawable.battery_line_garo_gauge_yellow_xml);
        rview.setImageViewResource(R.id.widet_bar3,  R.drawable.battery_line_garo_gauge_yellow_xml);
        rview.setImageViewResource(R.id.widet_bar2,  R.drawable.battery_line_garo_gauge_yellow_xml);
        rview.setImageViewResource(R.id.widet_bar1,  R.drawable.battery_line_garo_gauge_yellow_xml);
    }

}
