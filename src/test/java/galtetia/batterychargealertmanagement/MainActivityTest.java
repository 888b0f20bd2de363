/*
 * Checks how MainActivity routes its launch intent. A plain launch starts the monitoring service,
 * and the buttons open the settings and about screens. Alert actions in the "action" extra are
 * forwarded to YelloBatteryActivity with their extras. Notice actions are shown as text in
 * txtMessage, and fastMode cancels the notification whose id it carries.
 */
package galtetia.batterychargealertmanagement;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent alert(String action) {
        // Alerts reach MainActivity as ACTION_MAIN, with an "action" extra that names the case.
        return new Intent(Intent.ACTION_MAIN).putExtra("action", action);
    }

    @Test
    public void launcherStartsServiceAndOpensSettingsAndAbout() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(YelloBatteryManageService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        activity.onBtnSettingClicked(null);
        assertEquals(YellowSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onBtnVersionClicked(null);
        assertEquals(YellowVersionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmActionsAreHandedToTheAlertScreenWithTheirExtras() {
        // ratio travels as an int and sType as a String; both must reach the alert screen with the
        // same type and value.
        MainActivity activity = launch(alert("tts").putExtra("ratio", 15).putExtra("sType", "15"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(YelloBatteryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tts", next.getStringExtra("action"));
        assertEquals(15, next.getIntExtra("ratio", 0));
        assertEquals("15", next.getStringExtra("sType"));
    }

    @Test
    public void noticesShowTheirTextAndNewIntentsAreHandled() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, alert("dangerAlert").putExtra("batteryhs", 7)).setup();
        MainActivity activity = controller.get();
        TextView message = activity.findViewById(R.id.txtMessage);
        // dangerAlert with batteryhs 7 shows two strings joined by " | ".
        assertEquals(activity.getString(R.string.content_txt_67) + " | " + activity.getString(R.string.content_txt_66),
                message.getText().toString());

        // newIntent delivers a second intent to the same instance: poweroff replaces the message
        // and opens no alert screen.
        controller.newIntent(alert("poweroff"));
        assertEquals(activity.getString(R.string.cont_29), message.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fastModeCancelsItsStickyNotice() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under id 4321, so the launch below can be seen to cancel the id
        // passed in NOTIFICATION_ID.
        nm.notify(4321, new Notification());
        MainActivity activity = launch(alert("fastMode").putExtra("NOTIFICATION_ID", 4321));
        assertNull(shadowOf(nm).getNotification(4321));
        assertEquals(activity.getString(R.string.content_txt_38),
                ((TextView) activity.findViewById(R.id.txtMessage)).getText().toString());
    }
}
