/*
 * Drives each alert from end to end on the shared harness. A broadcast reaches the started
 * service, and the posted notice's full-screen intent opens MainActivity. That screen either
 * forwards to YelloBatteryActivity or shows a message. The tests check the action extra, the
 * playing sound, the spoken text, the logged history row and the restored settings. Preferences
 * are set before the broadcast because the service reads them while it handles it.
 */
package galtetia.batterychargealertmanagement;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each alert from the broadcast the service gets, through its notice and MainActivity, to what the user sees. */
@RunWith(RobolectricTestRunner.class)
public class AlertFlowTest extends AlertHarness {

    @Test
    public void fullChargeAlarmPlaysUntilClosed() {
        // With default preferences, a full battery at 100 posts its alarm on the "y-ch-complete"
        // channel.
        send(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB));
        YelloBatteryActivity alert = openAlert(notice("y-ch-complete"));

        assertEquals("fulled", alert.getIntent().getStringExtra("action"));
        assertEquals("100%", alert.ratioText.getText().toString());
        assertTrue(alert.alarmPlayer.isPlaying());
        // With no song chosen, the alarm plays the bundled raw sound and musicText shows the
        // content_txt_50 name.
        assertEquals(R.raw.frog_hongnanpa, shadowOf(alert.alarmPlayer).getSourceResId());
        assertEquals(alert.getString(R.string.content_txt_50), alert.musicText.getText().toString());

        // Closing finishes the screen and releases the player, leaving the field null.
        alert.onCloseBtnClicked(null);
        assertTrue(alert.isFinishing());
        assertNull(alert.alarmPlayer);
    }

    @Test
    public void fastChargeModeCountsDownTheTrickleThenAlarms() {
        // With bfcm on, a full battery first counts down nTrickleTimes minutes before alarming,
        // which is why two minutes are idled below.
        prefs.edit().putBoolean("bfcm", true).putInt("nTrickleTimes", 2).commit();
        send(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        // No notice yet, because the alarm waits for the countdown.
        assertNull(notice("y-ch-complete"));

        idle(Duration.ofMinutes(2)); // the countdown ends and CounterDownReceiver gets the ratio
        YelloBatteryActivity alert = openAlert(notice("y-ch-complete"));
        assertEquals("TRICKLE_FULL", alert.getIntent().getStringExtra("action"));
        assertTrue(alert.alarmPlayer.isPlaying());
        // nIsAlarm true marks this session's alarm as spent, and fullStartDt is left empty.
        assertTrue(prefs.getBoolean("nIsAlarm", false));
        assertEquals("", prefs.getString("fullStartDt", null));
    }

    @Test
    public void lowBatteryAlertSpeaks() {
        prefs.edit().putBoolean("nTTSModeLowBattery", true).commit();
        // 20 is one of the low thresholds that speaks when nTTSModeLowBattery is on.
        send(discharging(20));
        YelloBatteryActivity alert = openAlert(notice("y-ch-low"));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The default locale is registered before init is reported, so the screen finds its
        // language available and speaks.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Init is fired by hand; nothing is spoken before SUCCESS arrives.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String text = alert.getString(R.string.content_txt_25);
        assertEquals(text, shadowOf(tts).getLastSpokenText());
        assertEquals(text, ((TextView) alert.findViewById(R.id.ttsTextView)).getText().toString());
    }

    @Test
    public void customLevelSoundAlertStaysQuietWhenTheLevelNoLongerMatches() {
        prefs.edit().putInt("lowsel", 1).putInt("nClvl", 5).putInt("lowbMode", 1).commit();
        send(discharging(5));
        // The alert screen checks the level against nClvl again when it opens, so moving the level
        // from 5 to 10 in between leaves it silent.
        prefs.edit().putInt("nClvl", 10).commit(); // the custom level is moved before the notice is opened
        YelloBatteryActivity alert = openAlert(notice("y-ch-low"));
        assertNull(alert.alarmPlayer);
        assertNull(alert.ringtonePlayer);
    }

    @Test
    public void healthAlertShowsTheCauseAndLogsOneRow() throws InterruptedException {
        // The power-connected broadcast comes first, so the health update arrives inside a charge
        // session.
        send(Intent.ACTION_POWER_CONNECTED);
        send(charging(45).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        // Polls in real time, at most 100 × 100 ms = 10 s, because the Timer thread does not run
        // on the idled looper.
        for (int i = 0; i < 100 && notice("y-ch-danger-alert") == null; i++) Thread.sleep(100); // posted from a Timer after 3 s

        MainActivity main = openMain(notice("y-ch-danger-alert"));
        String cause = context.getString(R.string.content_txt_64);
        assertEquals(context.getString(R.string.content_txt_67) + " | " + cause, message(main));
        // Exactly one "OH|cause" row shows the overheat alert was logged once.
        assertEquals(Collections.singletonList("OH|" + cause), historyRows("_type, _etc"));
    }

    @Test
    public void unplugAlertShowsOnTheMainScreen() {
        // The unplug notice is off by default, and powOff turns it on.
        prefs.edit().putBoolean("powOff", true).commit();
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(context.getString(R.string.cont_29), message(openMain(notice("y-ch-poweroff"))));
    }

    @Test
    public void fastChargeEndClearsItsStickyNoticeAndRestoresSettings() {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // With the device locked, the fast-charge end notice is posted as a sticky notice.
        shadowOf(km).setIsDeviceLocked(true);
        shadowOf(km).setKeyguardLocked(true);
        // fcmSOT holds the screen-off timeout saved when fast mode began. The system value is set
        // to 15000 so the restore can be seen.
        prefs.edit().putBoolean("bfcm", true).putInt("fcmSOT", 60000).commit();
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);

        send(Intent.ACTION_POWER_DISCONNECTED);
        Notification sticky = notice("y-ch-complete");
        assertNotNull(sticky);
        assertTrue((sticky.flags & Notification.FLAG_NO_CLEAR) != 0);
        // Unplugging ends fast mode and clears bfcm.
        assertFalse(prefs.getBoolean("bfcm", true));

        MainActivity main = openMain(sticky);
        // MainActivity cancels the notice by NOTIFICATION_ID, which is what removes a notice the
        // user cannot clear.
        assertNull(notice("y-ch-complete"));
        assertEquals(context.getString(R.string.content_txt_38), message(main));
        // The "OFF" task has already written 60000 back, because the harness runs AsyncTask work
        // inline.
        assertEquals(60000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }

    @Test
    public void headsetPlugSetsItsFlag() {
        // The headset extra "state" is 1 when plugged and 0 when unplugged.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(prefs.getBoolean("nHeadSetPlug", false));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(prefs.getBoolean("nHeadSetPlug", true));
    }
}
