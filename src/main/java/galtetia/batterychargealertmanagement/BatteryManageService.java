/*
 * Turns system battery broadcasts into state, notices and alerts in a single receiver that
 * switches on the action. A battery-changed broadcast runs readBatteryExtras, which fills the
 * shared level, percent and health fields and re-arms low-level flags, then handleBatteryChanged's
 * charging rules and the status notice; every broadcast ends in handleLevelAlert. One-shot flags
 * (nIsAlarm, nTtsModeInt1 to nTtsModeInt8, nTCust, poff) are set when an alert fires and cleared
 * when the level or power state moves on. The trickle countdown re-enters the receiver through a
 * package-scoped broadcast. From API 29 most alerts are full-screen notifications skipped under Do
 * Not Disturb; older versions start the activity directly.
 */
package galtetia.batterychargealertmanagement;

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
import androidx.core.content.ContextCompat;

import galtetia.batterychargealertmanagement.common.task.PrefWriteTask;
import galtetia.batterychargealertmanagement.common.task.LogWriteTask;
import galtetia.batterychargealertmanagement.common.DateFormatter;
import galtetia.batterychargealertmanagement.common.BasePrefActivity;

/**
 * Started service that listens for battery, power and headset broadcasts. It keeps a persistent
 * status notice and the battery widget current, and raises full-charge, trickle, low-level and
 * battery-health alerts. Settings come from the "Y_PREF" preferences; flag changes go through
 * PrefWriteTask.
 */
public class BatteryManageService extends Service {

    /**
     * Context of the latest broadcast, stored by the receiver. The delayed unplug log and
     * onDestroy read it, and it stays null until the first broadcast arrives.
     */
    Context context;
    /**
     * Id of the status notice when it is posted through NotificationManager below API 26;
     * onDestroy cancels this id. From API 26 the notice goes out under foregroundId instead.
     */
    private static int notificationId = 3080;
    public NotificationManager notificationManager;
    /**
     * Battery snapshot copied from the intent extras by readBatteryExtras and read by the alert
     * and notice builders. percent is level scaled to 0-100 by scale; temperature arrives in
     * tenths of a degree Celsius and buildStatusView divides it by ten. foregroundId 3020 is the
     * id passed to startForeground.
     */
    int plugged, status, level, temperature, health, scale, percent, foregroundId = 3020;
    /**
     * Volts once readBatteryExtras has divided the millivolt extra; stays -1 when the extra is
     * missing.
     */
    double voltage;
    /**
     * Status notice layout, replaced by a fresh RemoteViews on every buildStatusView call.
     */
    RemoteViews remoteViews;
    /**
     * Set on power disconnect and read one second later by the delayed log runnable.
     */
    String powerState = "";
    /**
     * The running trickle countdown, or null before the first one; cancelTrickleTimer stops it
     * without clearing the reference.
     */
    CountDownTimer trickleTimer = null;

    public BatteryManageService() { }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 the status notice is posted as the foreground notice at once, with level 0,
        // before any battery broadcast has filled the fields, so the icon shows the level-0 image
        // until the first battery broadcast replaces it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ showForegroundNotice(getApplicationContext(), 0, 0, 0); }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command re-registers the receiver; registerBatteryReceiver drops the earlier
        // registration first. START_STICKY asks the system to recreate the service after it is
        // killed, which calls onStartCommand again and so registers anew.
        registerBatteryReceiver();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Re-registers when the app's task is removed, before the superclass handles the event.
        registerBatteryReceiver();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The countdown is cancelled first so it cannot send its broadcast after the service is
        // gone.
        cancelTrickleTimer();
        try{
            unregisterReceiver(batteryReceiver);
            // Uses the context field from the last broadcast; if none has arrived it is null, the
            // exception is swallowed and the cancel does not happen. A failing unregister skips
            // the cancel too, since both share one try block.
            notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            if(notificationManager != null){  notificationManager.cancel(notificationId); }
        }catch(Exception e){

        }
        super.onDestroy();
    }

    /**
     * Single receiver for every registered action. The countdown check and the battery/power chain
     * are separate, so each matching branch runs, and every action falls through to
     * handleLevelAlert at the end.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stored before any branch runs so that delayed work and onDestroy have a context to
            // use.
            BatteryManageService.this.context = context;
            String action = intent.getAction();
            // Countdown finished: clear fullStartDt so the next full charge starts a new
            // countdown, set nIsAlarm so handleBatteryChanged skips its full-charge checks, then
            // show TRICKLE_FULL, which also cancels the timer.
            if(action != null && action.equals("galtetia.batterychargealertmanagement.countdown_br")){
                SharedPreferences pref = context.getSharedPreferences("Y_PREF", MODE_PRIVATE);
                try{
                    new PrefWriteTask(context, "fullStartDt").execute("");
                    setAlarmFlag(context, pref);
                    showTrickleFullNotice(context);
                }catch(Exception e){
                    // If handing off the fullStartDt write throws, the flag and the alert still go
                    // out, but fullStartDt keeps its old value.
                    setAlarmFlag(context, pref);
                    showTrickleFullNotice(context);
                }
            }
            // The battery-changed path runs before handleLevelAlert sees the same intent, so
            // checkTtsLevel re-arms flags before the low-level check on that broadcast.
            if(action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)){
                handleBatteryChanged(context, intent);
            }

            else if(action != null && action.equals(Intent.ACTION_POWER_CONNECTED)){
                // handlePowerConnected runs first so that, when the intent carries battery extras,
                // readBatteryExtras refreshes percent before logStartRate stores it.
                handlePowerConnected(context, intent);
                // Stores logStartDt and logStartRate through PrefWriteTask on each plug-in.
                new PrefWriteTask(context, "logStartDt").execute(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                new PrefWriteTask(context, "logStartRate").execute(String.valueOf(percent));
                SharedPreferences pref = context.getSharedPreferences("Y_PREF", MODE_PRIVATE);
                // With powOff enabled, poff is reset to 0 on every connect so the next disconnect
                // can post the power-off notice again.
                if(pref.getBoolean("powOff", false)) { new PrefWriteTask(context, "poff").execute("0"); }
            }

            else if(action != null && action.equals(Intent.ACTION_POWER_DISCONNECTED)){
                // Unplugging re-arms the charge alerts by clearing nIsAlarm.
                new PrefWriteTask(context, "nIsAlarm").execute("0");
                // "FU" when unplugged above 99 percent, otherwise "NO". LogWriteTask receives it
                // together with the level.
                powerState = percent > 99 ? "FU" : "NO";
                // The Handler binds to the looper of the thread running onReceive, which for this
                // registration is the main thread. The log runs one second later and reads percent
                // and powerState then, so a battery broadcast inside that second can change the
                // logged level.
                Handler h = new Handler();
                h.postDelayed(new Runnable(){
                    public void run(){
                        new LogWriteTask(BatteryManageService.this.context, "NONPLUG").execute(String.valueOf(percent), "CHARGE", powerState);
                    }
                }, 1000);
                SharedPreferences pref = context.getSharedPreferences("Y_PREF", MODE_PRIVATE);
                // bfcm on at unplug: fullStartDt and bfcm itself are cleared, the fastMode screen
                // is raised, and any running countdown is cancelled.
                if(pref.getBoolean("bfcm", false)){
                    new PrefWriteTask(context, "fullStartDt").execute("");
                    new PrefWriteTask(context, "bfcm").execute("0");
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                        // Milliseconds modulo 10000 gives an id from 0 to 9999, e.g. 123456789
                        // gives 6789. The same number is both notification id and PendingIntent
                        // request code, so alerts posted at different times get separate
                        // PendingIntents unless the remainders coincide.
                        int notificationID = (int) (System.currentTimeMillis() % 10000);
                        Intent fintent = new Intent(context, MainActivity.class);
                        fintent.putExtra("action", "fastMode");
                        fintent.putExtra("NOTIFICATION_ID"  , notificationID);

                        fintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        fintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
                        // that has the same request code and intent.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, fintent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationChannel mChannel = null;
                        String CHANNEL_ID = "y-ch-complete";
                        // setFullScreenIntent asks the system either to launch the PendingIntent
                        // directly or to show the notice as a heads-up.
                        mChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                        // Create a notification and set the notification channel.
                        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                                .setContentText(context.getResources().getString(R.string.content_txt_38))
                                .setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_REMINDER)
                                .setSmallIcon(R.drawable.push_icon)
                                .setFullScreenIntent(pendingIntent, true).build();
                        // Unlike the other alerts this one uses setAutoCancel(false) and
                        // FLAG_NO_CLEAR, so neither a tap nor clear-all removes it, and no Do Not
                        // Disturb check guards it.
                        notification.flags |= Notification.FLAG_NO_CLEAR;
                        NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The channel is created just before each notify; creating one that
                        // already exists with the same id leaves the user's settings for it in
                        // place.
                        nm.createNotificationChannel(mChannel);

                        nm.notify(notificationID, notification);
                    }else{
                        // On API 28 and below MainActivity is started straight from the receiver
                        // with the fastMode action.
                        Intent i;
                        i = new Intent(context, MainActivity.class);
                        i.putExtra("action", "fastMode");
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                    // Cancelled here so a countdown still running cannot later raise TRICKLE_FULL
                    // after bfcm has been cleared.
                    cancelTrickleTimer();
                }
                if(pref.getBoolean("powOff", false)){
                    int notificationID = (int) (System.currentTimeMillis() % 10000);
                    // On API 28 and below the poweroff screen opens on every disconnect; the poff
                    // guard applies only to the notification path.
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
                        Intent i;
                        i = new Intent(context, MainActivity.class);
                        i.putExtra("action", "poweroff");
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }else{
                        // poff, reset on each connect, limits the notification to one per connect
                        // and disconnect cycle.
                        if(!pref.getBoolean("poff", false)){
                            if(!isDndOn()){
                                Intent intent2 = new Intent(context, MainActivity.class);
                                intent2.putExtra("action", "poweroff");
                                intent2.putExtra("NOTIFICATION_ID", notificationID);

                                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PendingIntent pendingIntent = PendingIntent.getActivity( context,  notificationID, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationChannel mChannel = null;
                                String CHANNEL_ID = "y-ch-poweroff";
                                mChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                                // Create a notification and set the notification channel.
                                Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                                        .setContentText(context.getResources().getString(R.string.cont_29))
                                        .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                                        .setCategory(Notification.CATEGORY_REMINDER)
                                        .setSmallIcon(R.drawable.push_icon)
                                        .setFullScreenIntent(pendingIntent, true).build();
                                NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                nm.createNotificationChannel(mChannel);
                                nm.notify( notificationID, notification);
                                // Written only after the notice is posted, so a disconnect under
                                // Do Not Disturb leaves poff clear and a later disconnect tries
                                // again.
                                new PrefWriteTask(context, "poff").execute("1");
                            }
                        }
                    }
                }
            }
            // Sent by the settings button of the status notice through the PendingIntent built in
            // showForegroundNotice; it opens the system settings page for the y_ch_bar channel.
            if(action.equals("myOnClickTag")){
                Intent i = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                i.putExtra(Settings.EXTRA_CHANNEL_ID, "y_ch_bar");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

            // State 0 and 1 are stored in nHeadSetPlug; a missing state yields -1 and, like any
            // other value, is ignored.
            if(action != null && action.equals("android.intent.action.HEADSET_PLUG")){
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        new PrefWriteTask(context, "nHeadSetPlug").execute("0");
                        break;
                    case 1:
                        new PrefWriteTask(context, "nHeadSetPlug").execute("1");
                        break;
                    default:
                        break;
                }
            }

            // Runs for every action; intents without EXTRA_STATUS get BATTERY_STATUS_UNKNOWN and
            // raise no alert.
            handleLevelAlert(context, intent);
        }
    };

    /**
     * Both onStartCommand and onTaskRemoved call this, so it has to cope with running while the
     * receiver is already registered.
     */
    private void registerBatteryReceiver(){
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        ifilter.addAction("myOnClickTag");
        ifilter.addAction(Intent.ACTION_HEADSET_PLUG);
        ifilter.addAction("galtetia.batterychargealertmanagement.countdown_br");
        // SCREEN_ON has no branch of its own in onReceive; such broadcasts only reach
        // handleLevelAlert.
        ifilter.addAction(Intent.ACTION_SCREEN_ON);
        // Not exported: apart from system broadcasts, only intents from this app get through.
        // An earlier registration is dropped first, so each broadcast is handled once; registering
        // again still delivers the sticky ACTION_BATTERY_CHANGED.
        try { unregisterReceiver(batteryReceiver); } catch (IllegalArgumentException e) {}
        ContextCompat.registerReceiver(this, batteryReceiver, ifilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Pushes percent and the bar gauge to all BatteryYelloWidget instances through
     * AppWidgetManager, using a local RemoteViews rather than the remoteViews field.
     */
    private void updateWidget(Context context){
        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.battery_widget);
        // Shows percent, the scaled value, rather than the raw level.
        remoteViews.setTextViewText(R.id.widget_ratioTxt, String.valueOf(percent) + "%");
        this.updateBarGauge(remoteViews, percent);
        AppWidgetManager.getInstance(this).updateAppWidget(new ComponentName(context, BatteryYelloWidget.class), remoteViews);
    }

    /**
     * Re-arms low-level alerts once the level climbs back above a threshold, by clearing the
     * matching one-shot flag that speakAlert or notifyTtsCustom set. It runs from
     * readBatteryExtras, before handleLevelAlert handles the same broadcast.
     */
    private void checkTtsLevel(Context context, int level){
        SharedPreferences pref = context.getSharedPreferences("Y_PREF", MODE_PRIVATE);
        if(BasePrefActivity.hasLowBatteryAlertEnabled(pref)){
            String flagKey = "";
            // Custom mode: one level, nClvl (default 5), guarded by a single flag, nTCust.
            if(pref.getInt("lowsel", 0) > 0){
                // At or below nClvl nothing is cleared, so the custom alert stays spent until the
                // level rises past it; e.g. with nClvl 12, level 12 returns here and level 13
                // clears nTCust.
                if(level <= pref.getInt("nClvl", 5)){
                    return;
                }
                if(pref.getInt("nTCust", 0) > 0){
                    flagKey = "nTCust";
                    setFlagKey(context, pref, flagKey);
                }
            }else{
                int nTtsModeInt4, nTtsModeInt3, nTtsModeInt2, nTtsModeInt1, nTtsModeInt5, nTtsModeInt6, nTtsModeInt7, nTtsModeInt8;
                nTtsModeInt4 = pref.getInt("nTtsModeInt4", 0);
                nTtsModeInt3 = pref.getInt("nTtsModeInt3", 0);
                nTtsModeInt2 = pref.getInt("nTtsModeInt2", 0);
                nTtsModeInt1 = pref.getInt("nTtsModeInt1", 0);
                nTtsModeInt5 = pref.getInt("nTtsModeInt5", 0);
                nTtsModeInt6 = pref.getInt("nTtsModeInt6", 0);
                nTtsModeInt7 = pref.getInt("nTtsModeInt7", 0);
                nTtsModeInt8 = pref.getInt("nTtsModeInt8", 0);

                // The ladder clears at most one flag per call: the highest threshold the level
                // exceeds whose flag is set. E.g. at level 22 with nTtsModeInt4 set, the 30 and 25
                // tests fail on the level and nTtsModeInt4 is cleared, so the 20 alert can fire
                // again. Levels of 2 and below clear nothing.
                if(level > 30 && nTtsModeInt8 > 0){ flagKey = "nTtsModeInt8"; setFlagKey(context, pref, flagKey); }
                else if(level > 25 && nTtsModeInt7 > 0){ flagKey = "nTtsModeInt7"; setFlagKey(context, pref, flagKey); }
                else if(level > 20 && nTtsModeInt4 > 0){ flagKey = "nTtsModeInt4"; setFlagKey(context, pref, flagKey); }
                else if(level > 15 && nTtsModeInt3 > 0){ flagKey = "nTtsModeInt3"; setFlagKey(context, pref, flagKey); }
                else if(level > 10 && nTtsModeInt2 > 0){ flagKey = "nTtsModeInt2"; setFlagKey(context, pref, flagKey); }
                else if(level > 7 && nTtsModeInt1 > 0){ flagKey = "nTtsModeInt1"; setFlagKey(context, pref, flagKey); }
                else if(level > 5 && nTtsModeInt5 > 0){ flagKey = "nTtsModeInt5"; setFlagKey(context, pref, flagKey); }
                else if(level > 2 && nTtsModeInt6 > 0){ flagKey = "nTtsModeInt6"; setFlagKey(context, pref, flagKey); }
            }
        }
    }

    /**
     * Raises one preset low-level alert when handleLevelAlert reports an exact level. Each of the
     * eight levels has its own one-shot flag and each tier its own enable switch; the alert fires
     * only if the switch is on and the flag is still 0, and the flag is then set to 1 through
     * PrefWriteTask.
     */
    private void speakAlert(Context context, String sType, int level){
        boolean isOnNotice = false;
        SharedPreferences pref = context.getSharedPreferences("Y_PREF", MODE_PRIVATE);
        boolean nTTSModeFirstBattery, nTTSModeLowBattery, nTTSModeVeryLowBattery, nTTSModeVeryVeryLowBattery;
        nTTSModeFirstBattery = pref.getBoolean("nTTSModeFirstBattery", false);
        nTTSModeLowBattery = pref.getBoolean("nTTSModeLowBattery", false);
        nTTSModeVeryLowBattery = pref.getBoolean("nTTSModeVeryLowBattery", false);
        nTTSModeVeryVeryLowBattery = pref.getBoolean("nTTSModeVeryVeryLowBattery", false);
        // E.g. FIRST_LOW at 30 with nTTSModeFirstBattery on and nTtsModeInt8 at 0 sets
        // nTtsModeInt8 and alerts; later broadcasts at 30 find it set and stay silent until
        // checkTtsLevel clears it above 30.
        if("FIRST_LOW".equals(sType) && level == 30 && nTTSModeFirstBattery){
            if(pref.getInt("nTtsModeInt8", 0) == 0){
                sType = "FIRST_LOW";
                isOnNotice = true;
                new PrefWriteTask(context, "nTtsModeInt8").execute("1");
            }
        }
        else if("FIRST_LOW".equals(sType) && level == 25 && nTTSModeFirstBattery){
            if(pref.getInt("nTtsModeInt7", 0) == 0){
                sType = "FIRST_LOW";
                isOnNotice = true;
                new PrefWriteTask(context, "nTtsModeInt7").execute("1");
            }
        }
        else if("LOW".equals(sType) && level == 20 && nTTSModeLowBattery){
            if(pref.getInt("nTtsModeInt4", 0) == 0){
                sType = "LOW";
                isOnNotice = true;
                new PrefWriteTask(context, "nTtsModeInt4").execute("1");
            }
        }
        else if("LOW".equals(sType) && level == 15 && nTTSModeLowBattery){
            if(pref.getInt("nTtsModeInt3", 0) == 0){
                sType = "LOW";
                isOnNotice = true;
                new PrefWriteTask(context, "nTtsModeInt3").execute("1");
            }
        }
        else if("VERY_LOW".equals(sType) && level == 10 && nTTSModeVeryLowBattery){
            if(pref.getInt("nTtsModeInt2", 0) == 0){
                sType = "VERY_LOW";
                isOnNotice = true;
                new PrefWriteTask(context, "nTtsModeInt2").execute("1");
            }
        }
        else if("VERY_LOW".equals(sType) && level == 7 && nTTSModeVeryLowBattery){
            if(pref.getInt("nTtsModeInt1", 0) == 0){
                sType = "VERY_LOW";
                isOnNotice = true;
                new PrefWriteTask(context, "nTtsModeInt1").execute("1");
            }
        }
        else if("VERY_VERY_LOW".equals(sType) && level == 5 && nTTSModeVeryVeryLowBattery){
            if(pref.getInt("nTtsModeInt5", 0) == 0){
                sType = "VERY_VERY_LOW";
                isOnNotice = true;
                new PrefWriteTask(context, "nTtsModeInt5").execute("1");
            }
        }
        else if("VERY_VERY_LOW".equals(sType) && level == 2 && nTTSModeVeryVeryLowBattery){
            if(pref.getInt("nTtsModeInt6", 0) == 0){
                sType = "VERY_VERY_LOW";
                isOnNotice = true;
                new PrefWriteTask(context, "nTtsModeInt6").execute("1");
            }
        }

        // isOnNotice stays false when the tier is switched off, the flag is already set, or the
        // level and type pair matches no branch.
        if(isOnNotice){
            // From API 29 a full-screen notification on channel y-ch-low is posted unless Do Not
            // Disturb is on. The flag was already set above, so an alert skipped for Do Not
            // Disturb is not retried at that level.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if(!isDndOn()){
                    int notificationID = (int) (System.currentTimeMillis()%10000);
                    Intent intent = new Intent(context, MainActivity.class);
                    // MainActivity receives the level, the tts action, the tier and, on this path,
                    // the notification id as extras.
                    intent.putExtra("ratio", level);
                    intent.putExtra("action", "tts");
                    intent.putExtra("sType", sType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("NOTIFICATION_ID", notificationID);
                    final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationChannel mChannel = null;
                    String CHANNEL_ID = "y-ch-low";
                    mChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                    // Create a notification and set the notification channel.
                    final Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setContentText(context.getResources().getString(R.string.content_txt_25))
                            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true).build();

                    NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.createNotificationChannel(mChannel);
                    nm.notify(notificationID, notification);
                }
            }else{
                // API 28 and below: MainActivity opens directly from the service with the same
                // extras except the notification id.
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("ratio", level);
                intent.putExtra("action", "tts");
                intent.putExtra("sType", sType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Custom-level counterpart of speakAlert, called when the level equals nClvl. The nTCust check
     * makes it fire once; nTCust is set after the attempt even when Do Not Disturb suppressed the
     * notice, and checkTtsLevel clears it once the level rises above nClvl.
     */
    private void notifyTtsCustom(Context context, String sType, int level, SharedPreferences pref){
            if(pref.getInt("nTCust", 0) == 0){
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if(!isDndOn()){
                        int notificationID = (int) (System.currentTimeMillis()%10000);
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("ratio", level);
                        intent.putExtra("action", "tts");
                        intent.putExtra("sType", sType);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("NOTIFICATION_ID", notificationID);
                        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationChannel mChannel = null;
                        String CHANNEL_ID = "y-ch-low";
                        mChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                        // Create a notification and set the notification channel.
                        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                                .setContentText(context.getResources().getString(R.string.content_txt_25))
                                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_REMINDER)
                                .setSmallIcon(R.drawable.push_icon)
                                .setFullScreenIntent(pendingIntent, true).build();

                        NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.createNotificationChannel(mChannel);
                        nm.notify(notificationID, notification);
                    }
                }else{
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("ratio", level);
                    intent.putExtra("action", "tts");
                    intent.putExtra("sType", sType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                new PrefWriteTask(context, "nTCust").execute("1");
            }
    }

    /**
     * Sets nIsAlarm to 1; while it is set, handleBatteryChanged and handlePowerConnected skip
     * their alert branches.
     */
    private void setAlarmFlag(Context context, SharedPreferences pref){
        new PrefWriteTask(context, "nIsAlarm").execute("1");
    }

    /**
     * Writes 0 to the given one-shot key, re-arming that low-level alert.
     */
    private void setFlagKey(Context context, SharedPreferences pref, String key){
        new PrefWriteTask(context, key).execute("0");
    }

    /**
     * Starts a fresh countdown of nTrickleTimes minutes, replacing any running one. When it ends,
     * or when building it throws, the countdown broadcast goes to this app's receiver, which sets
     * nIsAlarm and shows TRICKLE_FULL.
     */
    private void startTrickleTimer(SharedPreferences pref){
        try{
            // Minutes to milliseconds; the default 5 gives 5 * 60 * 1000 = 300000 ms.
            long trickleMillis = pref.getInt("nTrickleTimes", 5) * 60 * 1000;
            // A countdown still running is cancelled before a new one replaces it.
            cancelTrickleTimer();
            trickleTimer = new CountDownTimer(trickleMillis, 1000){
                // onTick only logs the seconds left, once a second.
                public void onTick(long millisUntilFinished){ Log.i("TRICKLE", "Trickle charge remaining timer(second) : " + (millisUntilFinished / 1000)); }
                // setPackage keeps the broadcast inside this app, which the not-exported
                // registration requires for delivery.
                public void onFinish(){ Log.i("TRICKLE", "Trickle charge remaining timer finished..."); sendBroadcast(new Intent("galtetia.batterychargealertmanagement.countdown_br").setPackage(getPackageName())); }
            }.start();
        }catch(Exception e){ trickleTimer = null; sendBroadcast(new Intent("galtetia.batterychargealertmanagement.countdown_br").setPackage(getPackageName())); }
    }

    /**
     * Fills the status notice layout with titles, temperature and the level text in a color band.
     * It reads the temperature and level fields, so readBatteryExtras must have run for current
     * values.
     */
    private void buildStatusView(SharedPreferences pref, Context context){
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.activty_notification_for_battery);
        remoteViews.setTextViewText(R.id.textView1, context.getString(R.string.content_txt_45));
        remoteViews.setTextViewText(R.id.textView2, context.getString(R.string.content_txt_1));
        // Below API 26 the settings button and its row are hidden; the channel settings page it
        // opens exists only from API 26.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){ remoteViews.setViewVisibility(R.id.setting_btn, View.GONE); remoteViews.setViewVisibility(R.id.btn_layout, View.GONE); }
        // Integer division turns tenths into whole degrees and writes back to the field until
        // readBatteryExtras sets it again. E.g. 315 becomes 31, shown as 31℃ and 87.8℉: 31 * 1.8 +
        // 32 = 87.8, and the times ten, round, divide by 10.0 steps keep one decimal.
        temperature = temperature / 10;
        double celsius = temperature;
        remoteViews.setTextViewText(R.id.topAreatemTxt, String.valueOf(temperature + "℃  " + Math.round(((celsius* 1.8) + 32) * (10)) / 10.0 + "℉"));
        try{
            // Color bands on the raw level field: 70 and above green, 21 to 69 yellow, 20 and
            // below red. Exceptions while setting colors are ignored.
            if(70 <= level){
                remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_green));
            }
            if(20 < level && level < 70) {
                remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_yellow));
            }
            if(level <= 20) {
                remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_red));
            }
        }catch(Exception e){}
        remoteViews.setTextViewText(R.id.batterylevel, level + "%");
    }

    /**
     * Fills bars 1 to 4 red; updateBarGauge then empties the bars above the level.
     */
    private void setBarsRed(final RemoteViews rv){
        rv.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_red_xml);
        rv.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_red_xml);
        rv.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_red_xml);
        rv.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_gauge_red_xml);
    }
    /**
     * Fills bars 1 to 7 yellow, to be trimmed by updateBarGauge.
     */
    private void setBarsYellow(final RemoteViews rv){
        rv.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_yellow_xml);
        rv.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_yellow_xml);
        rv.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_yellow_xml);
        rv.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_yellow_xml);
        rv.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_yellow_xml);
        rv.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_yellow_xml);
        rv.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_gauge_yellow_xml);
    }
    /**
     * Fills all ten bars green, to be trimmed by updateBarGauge.
     */
    private void setBarsGreen(final RemoteViews rv){
        rv.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_green_xml);
        rv.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_green_xml);
        rv.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_green_xml);
        rv.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_green_xml);
        rv.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_green_xml);
        rv.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_green_xml);
        rv.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_green_xml);
        rv.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_green_xml);
        rv.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_green_xml);
        rv.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_gauge_green_xml);
    }
    /**
     * Draws a ten-bar gauge: a fill helper colors the low bars first, then the branch overwrites
     * the bars above the level with the empty image, so that order matters. Every branch assigns
     * all ten bars. Below 10 no bar is filled; then 1 to 3 red bars below 40, 4 to 6 yellow below
     * 70, 7 and 8 green below 90, and all ten green from 90. E.g. 65 sets bars 1 to 7 yellow and
     * empties 7 to 10, leaving 6 yellow.
     */
    private void updateBarGauge(final RemoteViews rv, final int level){
        try{
            // Negative levels land here too; bar 1 gets battery_line_garo_empty_red_xml and the
            // rest the empty image.
            if(level < 10){
                setBarsRed(rv);
                rv.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_empty_red_xml);
            }else if(level < 20){
                setBarsRed(rv);
                rv.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_empty_xml);
            }else if(level < 30){
                setBarsRed(rv);
                rv.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
            }else if(level < 40){
                setBarsRed(rv);
                rv.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
            }else if(level < 50){
                setBarsYellow(rv);
                rv.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
            }else if(level < 60){
                setBarsYellow(rv);
                rv.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
            }else if(level < 70){
                setBarsYellow(rv);
                rv.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
            }else if(level < 80){
                setBarsGreen(rv);
                rv.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
            }else if(level < 90){
                setBarsGreen(rv);
                rv.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                rv.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
            }else if(level < 95 || 95 <= level){
                setBarsGreen(rv);
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * On API 28 and above reads the global zen_mode setting and treats any nonzero value as Do Not
     * Disturb on. Below API 28, or when reading fails, for example with SettingNotFoundException
     * for a missing setting, it returns false and the alert goes ahead.
     */
    private boolean isDndOn() {
        boolean isOn = false;
        try{
             if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int dndMode = Settings.Global.getInt(getContentResolver(), "zen_mode");
                if(dndMode != 0){
                    isOn = true;
                }else{
                    isOn = false;
                }
             }else{ isOn = false; }
        }catch(Exception e){ }
        return isOn;
    }

        /**
         * Stops the countdown if one exists; the reference is kept, so repeated calls just cancel
         * the same timer again.
         */
        private void cancelTrickleTimer(){ if(trickleTimer != null){ trickleTimer.cancel(); } }

    /**
     * Trickle-complete alert, reached when the countdown broadcast arrives. It passes percent and
     * the TRICKLE_FULL action to MainActivity, then cancels the countdown on either version path.
     */
    private void showTrickleFullNotice(Context context){
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            if(!isDndOn()){
                int notificationID = (int) (System.currentTimeMillis() % 10000);
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("ratio", percent);
                intent.putExtra("action", "TRICKLE_FULL");
                intent.putExtra("NOTIFICATION_ID"  , notificationID);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationChannel mChannel = null;
                String CHANNEL_ID = "y-ch-complete";
                mChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                // Create a notification and set the notification channel.
                Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentText(context.getResources().getString(R.string.info_contents_txt_5))
                        .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setSmallIcon(R.drawable.push_icon)
                        .setFullScreenIntent(pendingIntent, true).build();
                NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.createNotificationChannel(mChannel);
                nm.notify(notificationID, notification);
            }
        }else{
            Intent i;
            i = new Intent(context, MainActivity.class);
            i.putExtra("ratio", percent);
            i.putExtra("action", "TRICKLE_FULL");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        cancelTrickleTimer();
    }

    /**
     * Target-level alert with bfcm on. It builds the same TRICKLE_FULL notice as
     * showTrickleFullNotice but leaves the countdown alone, and exceptions are swallowed so
     * battery handling carries on.
     */
    private void showFullChargeAlert(Context context, Intent intent){
        try{
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                if(!isDndOn()){
                    int notificationID = (int) (System.currentTimeMillis() % 10000);
                    Intent fintent = new Intent(context, MainActivity.class);
                    fintent.putExtra("ratio", percent);
                    fintent.putExtra("action", "TRICKLE_FULL");
                    fintent.putExtra("NOTIFICATION_ID"  , notificationID);

                    fintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    fintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, fintent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationChannel mChannel = null;
                    String CHANNEL_ID = "y-ch-complete";
                    mChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                    // Create a notification and set the notification channel.
                    Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setContentText(context.getResources().getString(R.string.info_contents_txt_5))
                            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true).build();
                    NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.createNotificationChannel(mChannel);
                    nm.notify(notificationID, notification);
                }
            }else{
                Intent i;
                i = new Intent(context, MainActivity.class);
                i.putExtra("ratio", percent);
                i.putExtra("action", "TRICKLE_FULL");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }catch(Exception e){}
    }

    /**
     * Full-charge alert used with bfcm off, on plug-in, and when starting the countdown fails. It
     * sends the fulled action with percent; exceptions are swallowed.
     */
    private void showFulledAlert(Context context, Intent intent){
        try{
           if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                if(!isDndOn()){
                    int notificationID = (int) (System.currentTimeMillis() % 10000);
                    Intent fintent = new Intent(context, MainActivity.class);
                    fintent.putExtra("ratio", percent);
                    fintent.putExtra("action", "fulled");
                    fintent.putExtra("NOTIFICATION_ID"  , notificationID);

                    fintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    fintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, fintent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationChannel mChannel = null;
                    String CHANNEL_ID = "y-ch-complete";
                    mChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                    // Create a notification and set the notification channel.
                    Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setContentText(context.getResources().getString(R.string.info_contents_txt_5))
                            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true).build();
                    NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.createNotificationChannel(mChannel);
                    nm.notify( notificationID, notification);
                }
           }else{
               Intent i;
               i = new Intent(context, MainActivity.class);
               i.putExtra("ratio", percent);
               i.putExtra("action", "fulled");
               i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
               i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context.startActivity(i);
           }
        }catch(Exception e){}
    }

    /**
     * Plug-in notice on channel y-ch-plugin whose MainActivity intent carries only the
     * notification id and no action extra.
     */
    private void showInfoNotice(Context context){
               if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                   if(!isDndOn()){
                       int notificationID = (int) (System.currentTimeMillis()%10000);
                       Intent intent = new Intent(context, MainActivity.class);
                       intent.putExtra("NOTIFICATION_ID"  , notificationID);

                       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                       final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                       NotificationChannel mChannel = null;
                       String CHANNEL_ID = "y-ch-plugin";
                       mChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                       // Create a notification and set the notification channel.
                       final Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                               .setContentText(context.getResources().getString(R.string.info_contents_txt_3))
                               .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                               .setCategory(Notification.CATEGORY_REMINDER)
                               .setSmallIcon(R.drawable.push_icon)
                               .setFullScreenIntent(pendingIntent, true).build();

                       NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                       nm.createNotificationChannel(mChannel);
                       // The notify call runs one second later on a java.util.Timer thread; the
                       // task cancels its own Timer so the thread ends after the single run.
                       java.util.Timer timer = new java.util.Timer();
                       timer.schedule(new java.util.TimerTask() {
                           @Override
                           public void run() {
                               timer.cancel();
                               nm.notify(notificationID, notification);
                           }
                       }, 1000);
                   }

           }else{
               // API 28 and below: MainActivity opens directly with no extras.
               Intent i;
               i = new Intent(context, MainActivity.class);
               i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
               i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context.startActivity(i);
           }
    }

    /**
     * Copies battery extras into the shared fields, then re-arms low-level flags and checks
     * health. If EXTRA_PRESENT is missing or false it returns before touching anything, so the
     * fields keep their last values and neither check runs.
     */
    private void readBatteryExtras(Context context, Intent intent){
        boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        if (!present) {
            return;
        }

        plugged     = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        status      = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        scale       = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        level       = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        health      = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        voltage     = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // Integer percent of scale, truncated: level 45 with scale 50 gives 4500 / 50 = 90; level
        // 1 of scale 3 gives 33.
        percent = (level * 100) / scale;
        // Millivolts to volts, e.g. 4200 becomes 4.2; a missing extra stays at -1.
        if (voltage > 0) voltage /= 1000.0;

        // Takes the raw level, not percent; the two differ when scale is not 100.
        checkTtsLevel(context, level);
        // Health alerts run while nBatteryStatusCautionAlert is below 2 (default 0). No flag is
        // recorded here, so each battery broadcast reporting overheat, over-voltage or cold raises
        // the alert again while the setting allows it.
        if(context.getSharedPreferences("Y_PREF", MODE_PRIVATE).getInt("nBatteryStatusCautionAlert", 0) < 2){
            if(health == BatteryManager.BATTERY_HEALTH_OVERHEAT || health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE || health == BatteryManager.BATTERY_HEALTH_COLD){
                showDangerAlert(context, health);
            }
        }
    }

    /**
     * Applies the charging rules to each battery-changed broadcast and refreshes the widget and
     * the status notice. nBatteryLevel (default 100) is the percent the charge is compared
     * against, and nIsAlarm marks that a full or target alert has already fired.
     */
    private void handleBatteryChanged(Context context, Intent intent){
        readBatteryExtras(context, intent);
        SharedPreferences pref = context.getSharedPreferences("Y_PREF", MODE_PRIVATE);
        // The widget is refreshed only when ibw is on.
        if(pref.getBoolean("ibw", false)){
            updateWidget(context);
        }
        PrefWriteTask lt;

        // With the default 100 the target tests that need nBatteryLevel below 100 never match, so
        // only a full charge can alert.
        int nBatteryLevel = pref.getInt("nBatteryLevel", 100);
        boolean nIsAlarm = pref.getBoolean("nIsAlarm", false);

        // Treated as charging when AC, USB or wireless power is plugged or the status reports
        // charging.
        if(plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB  || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS || status == BatteryManager.BATTERY_STATUS_CHARGING){
            // While nIsAlarm is set the alert branches are skipped; the else below can only clear
            // the flag.
            if(!nIsAlarm){
                // bfcm selects the trickle flow, where a full battery starts a countdown instead
                // of alerting at once.
                if(pref.getBoolean("bfcm", false)){
                    // Trickle tracking needs a full reading, status FULL or above 99 percent, and
                    // a target of exactly 100; otherwise the target test below applies.
                    if((status == BatteryManager.BATTERY_STATUS_FULL || percent > 99) && nBatteryLevel == 100){
                        // If anything here throws, the catch falls back to the plain full alert:
                        // it sets nIsAlarm, shows fulled and cancels any countdown.
                        try {
                            // An empty fullStartDt means no countdown is recorded for this charge,
                            // so a start value is stored and the timer started. It is emptied
                            // again when the countdown ends or on unplug with bfcm; full
                            // broadcasts in between do nothing unless ist is set.
                            if("".equals(pref.getString("fullStartDt", ""))){
                                new PrefWriteTask(context, "fullStartDt").execute(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                                startTrickleTimer(pref);
                            }else if(pref.getBoolean("ist", false)){
                                SharedPreferences.Editor ed = pref.edit();
                                ed.putBoolean("ist", false);
                                ed.apply();
                                new PrefWriteTask(context, "fullStartDt").execute(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                                startTrickleTimer(pref);
                            }
                        } catch (Exception e) {  setAlarmFlag(context, pref); showFulledAlert(context, intent); cancelTrickleTimer(); }
                    }else{
                        // Below full with bfcm on, hitting the target exactly while plugged and
                        // charging raises the target alert. E.g. target 80: percent 80 alerts, 79
                        // or 81 does not.
                        if((plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB  || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) && status == BatteryManager.BATTERY_STATUS_CHARGING){
                            if(percent == nBatteryLevel && nBatteryLevel < 100){
                                setAlarmFlag(context, pref);
                                showFullChargeAlert(context, intent);
                            }
                        }
                    }
                }else{
                    // With bfcm off, anything above 99 percent alerts at once, whatever the
                    // target.
                    if(percent > 99){
                                setAlarmFlag(context, pref);
                                showFulledAlert(context, intent);
                    }else{
                        if((plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB  || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) && status == BatteryManager.BATTERY_STATUS_CHARGING){
                            // A target below 100 reached exactly while plugged and charging raises
                            // the fulled alert and sets the flag so it does not repeat.
                            if(percent == nBatteryLevel && nBatteryLevel < 100){
                                setAlarmFlag(context, pref);
                                showFulledAlert(context, intent);
                            }
                        }
                        // Charging away from the target and below 100 writes nIsAlarm 0.
                        if(status == BatteryManager.BATTERY_STATUS_CHARGING){
                            if(percent > nBatteryLevel || percent < nBatteryLevel){
                                if (percent < 100 ) { lt = new PrefWriteTask(context, "nIsAlarm"); lt.execute("0"); }
                            }
                        }
                    }
                }
            }else{
                // Alert already fired: moving off the target while charging and below 100 clears
                // nIsAlarm, so a later exact hit can alert again. At 100, or while sitting on the
                // target, the flag stays set. E.g. target 80 alerts at 80, and at 81 the flag
                // clears.
                if(status == BatteryManager.BATTERY_STATUS_CHARGING){
                    if(percent > nBatteryLevel || percent < nBatteryLevel){
                            if (percent < 100 ) { lt = new PrefWriteTask(context, "nIsAlarm"); lt.execute("0"); }
                    }
               }
            }
        }else{
            // Off power, a discharging or not-charging status clears a set nIsAlarm so the next
            // charge can alert.
            if(status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING){
                if(nIsAlarm){
                    lt = new PrefWriteTask(context, "nIsAlarm");
                    lt.execute("0");
                }
            }
        }
        // From API 26 the status notice is refreshed on every battery broadcast, as it is the
        // foreground notice; below 26 only when enableNoti is on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(percent >= 0){
                showForegroundNotice(context, percent, temperature, voltage);
            }
        }else{
            boolean enableNoti = pref.getBoolean("enableNoti", false);
            if(percent >= 0 && enableNoti){
                showForegroundNotice(context, percent, temperature, voltage);
            }
        }
    }

    /**
     * Chooses what to show on plug-in from cableOff, autoExecMode and nrelCharging. Exceptions
     * anywhere are swallowed, so a failure simply shows nothing.
     */
    private void handlePowerConnected(Context context, Intent intent){
        try{
            readBatteryExtras(context, intent);
            SharedPreferences pref = context.getSharedPreferences("Y_PREF", MODE_PRIVATE);
            boolean nIsAlarm = pref.getBoolean("nIsAlarm", false);
            // cableOff defaults to true and autoExecMode to false, so with neither saved a plug-in
            // shows nothing.
            boolean cableOff = pref.getBoolean("cableOff", true);
            boolean autoExecMode = pref.getBoolean("autoExecMode", false);
            boolean nrelCharging = pref.getBoolean("nrelCharging", false);
            int nBatteryLevel = pref.getInt("nBatteryLevel", 100);
            // A set nIsAlarm suppresses every plug-in notice.
            if (!nIsAlarm) {
                // cableOff with autoExecMode alerts or shows the info notice. cableOff without
                // autoExecMode does nothing. Without cableOff and without autoExecMode, it alerts
                // or opens BatteryStatusActivity. Without cableOff but with autoExecMode, it alerts
                // or shows the info notice.
                if (cableOff) {
                    if(autoExecMode){
                        // && binds tighter than ||, so this reads (!nrelCharging && percent > 99)
                        // || percent == nBatteryLevel. E.g. nrelCharging on, percent 100, target
                        // 100: the second part holds and fulled shows; with target 80 neither part
                        // holds and the info notice shows.
                        if(!nrelCharging && percent > 99 || percent == nBatteryLevel){
                            setAlarmFlag(context, pref);
                            showFulledAlert(context, intent);
                        }else{
                            showInfoNotice(context);
                        }
                    }
                }else{
                    if(!autoExecMode){
                        if(!nrelCharging && percent > 99 || percent == nBatteryLevel){
                            setAlarmFlag(context, pref);
                            showFulledAlert(context, intent);
                        }else{
                            // Neither full nor at target: from API 29 a delayed notification that
                            // opens BatteryStatusActivity with the start action and percent,
                            // unless Do Not Disturb is on; older versions open it directly.
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                                if(!isDndOn()){
                                    int notificationID = (int) (System.currentTimeMillis()%10000);
                                    Intent intent2 = new Intent(context, BatteryStatusActivity.class);
                                    intent2.putExtra("action", "start");
                                    intent2.putExtra("ratio", percent);
                                    intent2.putExtra("NOTIFICATION_ID"  , notificationID);

                                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PendingIntent pendingIntent = PendingIntent.getActivity( context,  notificationID, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationChannel mChannel = null;
                                    String CHANNEL_ID = "y-ch-plugin";
                                    mChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                                    // Create a notification and set the notification channel.
                                    Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                                            .setContentText(context.getResources().getString(R.string.info_contents_txt_3))
                                            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                                            .setCategory(Notification.CATEGORY_REMINDER)
                                            .setSmallIcon(R.drawable.push_icon)
                                            .setFullScreenIntent(pendingIntent, true).build();
                                    final NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // 앞서 생성한 Channel을 등록함
                                    nm.createNotificationChannel(mChannel);
                                    // Notify one second after the plug event on a Timer thread;
                                    // the task cancels its own Timer after the single run.
                                    java.util.Timer timer = new java.util.Timer();
                                    timer.schedule(new java.util.TimerTask() {
                                        @Override
                                        public void run() {
                                            timer.cancel();
                                            nm.notify( notificationID, notification);
                                        }
                                    }, 1000);
                                }
                            }else{
                                Intent i = new Intent(context, BatteryStatusActivity.class);
                                i.putExtra("action", "start");
                                i.putExtra("ratio", percent);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            }
                        }
                    }else{
                        // Same grouping again. When it is false, this path shows the delayed info
                        // notice rather than BatteryStatusActivity.
                        if(!nrelCharging && percent > 99 || percent == nBatteryLevel){
                            setAlarmFlag(context, pref);
                            showFulledAlert(context, intent);
                        }else{
                            showInfoNotice(context);
                        }
                    }
                }
            }
        }catch(Exception e){  }
    }

    /**
     * Picks the status bar icon: numbered images when sBatteryStatus is above 0, battery images
     * otherwise, and battery images if reading preferences throws a NullPointerException.
     */
    public int iconFor(int level) {
        int iconStyle = 0;
        SharedPreferences pref;
        try{
            pref = getSharedPreferences("Y_PREF", MODE_PRIVATE);
            iconStyle = pref.getInt("sBatteryStatus", 0);
            if(iconStyle > 0){
                return numberDrawable(level);
            }else{
                return batteryDrawable(level);
            }
        }catch(NullPointerException e){
            return batteryDrawable(level);
        }
    }

    /**
     * Builds and posts the status notice. From API 26 it registers the y_ch_bar channel and calls
     * startForeground with foregroundId, which posts the notice and keeps the service in the
     * foreground; below 26 it posts under notificationId. Exceptions are swallowed, leaving the
     * previous notice as it was.
     */
    public void showForegroundNotice(Context context, int level, double temp, double volts){
        try{
            SharedPreferences pref = context.getSharedPreferences("Y_PREF", MODE_PRIVATE);
            notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            this.buildStatusView(pref, context);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Tapping the notice opens MainActivity; request codes 0 here and 1 for the settings
            // broadcast keep the two PendingIntents apart.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Package-scoped myOnClickTag broadcast; the receiver's myOnClickTag branch turns it
            // into the channel settings page.
            PendingIntent configPendingIntent = PendingIntent.getBroadcast(context, 1, new Intent("myOnClickTag").setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.setting_btn, configPendingIntent);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                String NOTIFICATION_CHANNEL_ID = "y_ch_bar";
                String channelName = context.getResources().getString(R.string.content_txt_43);
                NotificationChannel channel = null;
                // IMPORTANCE_LOW keeps the ongoing notice silent, and the badge is turned off.
                channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(context.getResources().getString(R.string.cont_44));
                channel.setShowBadge(false);
                // If the channel cannot be created through the passed context, the service's own
                // NotificationManager is tried.
                try {
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(channel);
                }catch(Exception e){
                    NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notifManager.createNotificationChannel(channel);
                }
                // The small icon follows the level argument through iconFor; the body is the
                // remoteViews layout built above.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "y_ch_bar")
                        .setContentTitle(context.getResources().getString(R.string.content_txt_45))
                        .setAutoCancel(false)
                        .setShowWhen(false)
                        .setSmallIcon(this.iconFor(level))
                        .setContentIntent(contentIntent)
                        .setContent(remoteViews)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setChannelId("y_ch_bar");
                Notification notification = notificationBuilder.build();
                // FLAG_NO_CLEAR keeps clear-all from removing the status notice.
                notification.flags |= Notification.FLAG_NO_CLEAR;

                // Repeated calls with the same id update the existing foreground notice rather
                // than adding another.
                startForeground(foregroundId, notification);
            }else{
                Notification.Builder builder = new Notification.Builder(context)
                        .setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(this.iconFor(level))
                        .setContentIntent(contentIntent)
                        .setContent(remoteViews);
                Notification notification = null;
                notification = builder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notificationManager.notify(notificationId, notification);
            }
        }catch(Exception e){

        }
    }

    
    /**
     * Fires low-level alerts at exact levels read straight from the intent. Custom mode alerts at
     * nClvl through notifyTtsCustom; preset mode maps 30 and 25 to FIRST_LOW, 20 and 15 to LOW, 10
     * and 7 to VERY_LOW, and 5 and 2 to VERY_VERY_LOW for speakAlert. A level skipped between
     * broadcasts, e.g. 21 straight to 19, raises nothing for 20.
     */
    void handleLevelAlert(Context context, Intent intent) {
        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Charging states return without an alert, so plugging in at 20 percent stays silent.
        if(batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING){
            SharedPreferences pref = context.getSharedPreferences("Y_PREF", MODE_PRIVATE);
            String sType = "";
            // lowsel above 0 selects custom mode, which replaces the preset levels entirely.
            if(pref.getInt("lowsel", 0) > 0){
                if(pref.getInt("nClvl", 5) == batteryLevel){
                    sType = "LOW";
                    notifyTtsCustom(context, sType, batteryLevel, pref);
                }
            }else{
                if(batteryLevel == 30 || batteryLevel == 25){
                    sType = "FIRST_LOW";
                    speakAlert(context, sType, batteryLevel);
                }else if(batteryLevel == 20 || batteryLevel == 15){
                    sType = "LOW";
                    speakAlert(context, sType, batteryLevel);
                }else if(batteryLevel == 10 || batteryLevel == 7){
                    sType = "VERY_LOW";
                    speakAlert(context, sType, batteryLevel);
                }else if(batteryLevel == 5 || batteryLevel == 2){
                    sType = "VERY_VERY_LOW";
                    speakAlert(context, sType, batteryLevel);
                }
            }
        }
    }

    
    /**
     * Maps 0 to 100 onto b_0 to b_100; any other value, such as -1 or 120, falls back to b_0.
     */
    public int batteryDrawable(int lev) {
        switch (lev) {
            case 0:
                return R.drawable.b_0;
            case 1:
                return R.drawable.b_1;
            case 2:
                return R.drawable.b_2;
            case 3:
                return R.drawable.b_3;
            case 4:
                return R.drawable.b_4;
            case 5:
                return R.drawable.b_5;
            case 6:
                return R.drawable.b_6;
            case 7:
                return R.drawable.b_7;
            case 8:
                return R.drawable.b_8;
            case 9:
                return R.drawable.b_9;
            case 10:
                return R.drawable.b_10;
            case 11:
                return R.drawable.b_11;
            case 12:
                return R.drawable.b_12;
            case 13:
                return R.drawable.b_13;
            case 14:
                return R.drawable.b_14;
            case 15:
                return R.drawable.b_15;
            case 16:
                return R.drawable.b_16;
            case 17:
                return R.drawable.b_17;
            case 18:
                return R.drawable.b_18;
            case 19:
                return R.drawable.b_19;
            case 20:
                return R.drawable.b_20;
            case 21:
                return R.drawable.b_21;
            case 22:
                return R.drawable.b_22;
            case 23:
                return R.drawable.b_23;
            case 24:
                return R.drawable.b_24;
            case 25:
                return R.drawable.b_25;
            case 26:
                return R.drawable.b_26;
            case 27:
                return R.drawable.b_27;
            case 28:
                return R.drawable.b_28;
            case 29:
                return R.drawable.b_29;
            case 30:
                return R.drawable.b_30;
            case 31:
                return R.drawable.b_31;
            case 32:
                return R.drawable.b_32;
            case 33:
                return R.drawable.b_33;
            case 34:
                return R.drawable.b_34;
            case 35:
                return R.drawable.b_35;
            case 36:
                return R.drawable.b_36;
            case 37:
                return R.drawable.b_37;
            case 38:
                return R.drawable.b_38;
            case 39:
                return R.drawable.b_39;
            case 40:
                return R.drawable.b_40;
            case 41:
                return R.drawable.b_41;
            case 42:
                return R.drawable.b_42;
            case 43:
                return R.drawable.b_43;
            case 44:
                return R.drawable.b_44;
            case 45:
                return R.drawable.b_45;
            case 46:
                return R.drawable.b_46;
            case 47:
                return R.drawable.b_47;
            case 48:
                return R.drawable.b_48;
            case 49:
                return R.drawable.b_49;
            case 50:
                return R.drawable.b_50;
            case 51:
                return R.drawable.b_51;
            case 52:
                return R.drawable.b_52;
            case 53:
                return R.drawable.b_53;
            case 54:
                return R.drawable.b_54;
            case 55:
                return R.drawable.b_55;
            case 56:
                return R.drawable.b_56;
            case 57:
                return R.drawable.b_57;
            case 58:
                return R.drawable.b_58;
            case 59:
                return R.drawable.b_59;
            case 60:
                return R.drawable.b_60;
            case 61:
                return R.drawable.b_61;
            case 62:
                return R.drawable.b_62;
            case 63:
                return R.drawable.b_63;
            case 64:
                return R.drawable.b_64;
            case 65:
                return R.drawable.b_65;
            case 66:
                return R.drawable.b_66;
            case 67:
                return R.drawable.b_67;
            case 68:
                return R.drawable.b_68;
            case 69:
                return R.drawable.b_69;
            case 70:
                return R.drawable.b_70;
            case 71:
                return R.drawable.b_71;
            case 72:
                return R.drawable.b_72;
            case 73:
                return R.drawable.b_73;
            case 74:
                return R.drawable.b_74;
            case 75:
                return R.drawable.b_75;
            case 76:
                return R.drawable.b_76;
            case 77:
                return R.drawable.b_77;
            case 78:
                return R.drawable.b_78;
            case 79:
                return R.drawable.b_79;
            case 80:
                return R.drawable.b_80;
            case 81:
                return R.drawable.b_81;
            case 82:
                return R.drawable.b_82;
            case 83:
                return R.drawable.b_83;
            case 84:
                return R.drawable.b_84;
            case 85:
                return R.drawable.b_85;
            case 86:
                return R.drawable.b_86;
            case 87:
                return R.drawable.b_87;
            case 88:
                return R.drawable.b_88;
            case 89:
                return R.drawable.b_89;
            case 90:
                return R.drawable.b_90;
            case 91:
                return R.drawable.b_91;
            case 92:
                return R.drawable.b_92;
            case 93:
                return R.drawable.b_93;
            case 94:
                return R.drawable.b_94;
            case 95:
                return R.drawable.b_95;
            case 96:
                return R.drawable.b_96;
            case 97:
                return R.drawable.b_97;
            case 98:
                return R.drawable.b_98;
            case 99:
                return R.drawable.b_99;
            case 100:
                return R.drawable.b_100;
        }
        return R.drawable.b_0;
    }

    
    /**
     * Maps 0 to 100 onto n_0 to n_100; any other value falls back to n_0.
     */
    public int numberDrawable(int lev) {
        switch (lev) {
            case 0:
                return R.drawable.n_0;
            case 1:
                return R.drawable.n_1;
            case 2:
                return R.drawable.n_2;
            case 3:
                return R.drawable.n_3;
            case 4:
                return R.drawable.n_4;
            case 5:
                return R.drawable.n_5;
            case 6:
                return R.drawable.n_6;
            case 7:
                return R.drawable.n_7;
            case 8:
                return R.drawable.n_8;
            case 9:
                return R.drawable.n_9;
            case 10:
                return R.drawable.n_10;
            case 11:
                return R.drawable.n_11;
            case 12:
                return R.drawable.n_12;
            case 13:
                return R.drawable.n_13;
            case 14:
                return R.drawable.n_14;
            case 15:
                return R.drawable.n_15;
            case 16:
                return R.drawable.n_16;
            case 17:
                return R.drawable.n_17;
            case 18:
                return R.drawable.n_18;
            case 19:
                return R.drawable.n_19;
            case 20:
                return R.drawable.n_20;
            case 21:
                return R.drawable.n_21;
            case 22:
                return R.drawable.n_22;
            case 23:
                return R.drawable.n_23;
            case 24:
                return R.drawable.n_24;
            case 25:
                return R.drawable.n_25;
            case 26:
                return R.drawable.n_26;
            case 27:
                return R.drawable.n_27;
            case 28:
                return R.drawable.n_28;
            case 29:
                return R.drawable.n_29;
            case 30:
                return R.drawable.n_30;
            case 31:
                return R.drawable.n_31;
            case 32:
                return R.drawable.n_32;
            case 33:
                return R.drawable.n_33;
            case 34:
                return R.drawable.n_34;
            case 35:
                return R.drawable.n_35;
            case 36:
                return R.drawable.n_36;
            case 37:
                return R.drawable.n_37;
            case 38:
                return R.drawable.n_38;
            case 39:
                return R.drawable.n_39;
            case 40:
                return R.drawable.n_40;
            case 41:
                return R.drawable.n_41;
            case 42:
                return R.drawable.n_42;
            case 43:
                return R.drawable.n_43;
            case 44:
                return R.drawable.n_44;
            case 45:
                return R.drawable.n_45;
            case 46:
                return R.drawable.n_46;
            case 47:
                return R.drawable.n_47;
            case 48:
                return R.drawable.n_48;
            case 49:
                return R.drawable.n_49;
            case 50:
                return R.drawable.n_50;
            case 51:
                return R.drawable.n_51;
            case 52:
                return R.drawable.n_52;
            case 53:
                return R.drawable.n_53;
            case 54:
                return R.drawable.n_54;
            case 55:
                return R.drawable.n_55;
            case 56:
                return R.drawable.n_56;
            case 57:
                return R.drawable.n_57;
            case 58:
                return R.drawable.n_58;
            case 59:
                return R.drawable.n_59;
            case 60:
                return R.drawable.n_60;
            case 61:
                return R.drawable.n_61;
            case 62:
                return R.drawable.n_62;
            case 63:
                return R.drawable.n_63;
            case 64:
                return R.drawable.n_64;
            case 65:
                return R.drawable.n_65;
            case 66:
                return R.drawable.n_66;
            case 67:
                return R.drawable.n_67;
            case 68:
                return R.drawable.n_68;
            case 69:
                return R.drawable.n_69;
            case 70:
                return R.drawable.n_70;
            case 71:
                return R.drawable.n_71;
            case 72:
                return R.drawable.n_72;
            case 73:
                return R.drawable.n_73;
            case 74:
                return R.drawable.n_74;
            case 75:
                return R.drawable.n_75;
            case 76:
                return R.drawable.n_76;
            case 77:
                return R.drawable.n_77;
            case 78:
                return R.drawable.n_78;
            case 79:
                return R.drawable.n_79;
            case 80:
                return R.drawable.n_80;
            case 81:
                return R.drawable.n_81;
            case 82:
                return R.drawable.n_82;
            case 83:
                return R.drawable.n_83;
            case 84:
                return R.drawable.n_84;
            case 85:
                return R.drawable.n_85;
            case 86:
                return R.drawable.n_86;
            case 87:
                return R.drawable.n_87;
            case 88:
                return R.drawable.n_88;
            case 89:
                return R.drawable.n_89;
            case 90:
                return R.drawable.n_90;
            case 91:
                return R.drawable.n_91;
            case 92:
                return R.drawable.n_92;
            case 93:
                return R.drawable.n_93;
            case 94:
                return R.drawable.n_94;
            case 95:
                return R.drawable.n_95;
            case 96:
                return R.drawable.n_96;
            case 97:
                return R.drawable.n_97;
            case 98:
                return R.drawable.n_98;
            case 99:
                return R.drawable.n_99;
            case 100:
                return R.drawable.n_100;
        }
        return R.drawable.n_0;
    }

    /**
     * Reports overheat, over-voltage or cold to LogWriteTask with type OH, OV or CO, then alerts. On
     * API 29+ the full-screen notification is posted three seconds later from a Timer thread and
     * is skipped under Do Not Disturb.
     */
    private void showDangerAlert(Context context, int batteryhs){
        String statusTxt = "";
        String sType = "";
        try {
            // A health value other than these three leaves statusTxt and sType empty;
            // readBatteryExtras calls this only for the three.
            if(batteryhs == BatteryManager.BATTERY_HEALTH_OVERHEAT){
                statusTxt = context.getResources().getString(R.string.content_txt_64);
                sType = "OH";
            }else if(batteryhs == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE){
                statusTxt = context.getResources().getString(R.string.content_txt_65);
                sType = "OV";
            }else if(batteryhs == BatteryManager.BATTERY_HEALTH_COLD){
                statusTxt = context.getResources().getString(R.string.content_txt_66);
                sType = "CO";
            }
            // The log entry is handed off before the Do Not Disturb check, so it is recorded even
            // when no notice appears.
            new LogWriteTask(context, "DANGER").execute(statusTxt, "CAUTION", sType);

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if(!isDndOn()){
                    final int notificationID = (int) (System.currentTimeMillis()%10000);
                    final Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("action", "dangerAlert");
                    intent.putExtra("batteryhs", batteryhs);
                    intent.putExtra("NOTIFICATION_ID"  , notificationID);

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationChannel mChannel = null;
                    String CHANNEL_ID = "y-ch-danger-alert";
                    // A separate y-ch-danger-alert channel; the text joins content_txt_67 and the
                    // health text with a " | " separator.
                    mChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                    // Create a notification and set the notification channel.
                    final Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setContentText(context.getResources().getString(R.string.content_txt_67) + " | " + statusTxt)
                            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true).build();

                    final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.createNotificationChannel(mChannel);

                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(new java.util.TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            nm.notify(notificationID, notification);
                        }
                    }, 3000);
                }
            }else{
                // API 28 and below: MainActivity opens directly with the health value, and unlike
                // the API 29 path without the clear-top and single-top flags.
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("action", "dangerAlert");
                intent.putExtra("batteryhs", batteryhs);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        }catch(Exception e){ }
    }

}
