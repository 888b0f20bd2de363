/*
 * Launches MainActivity under Robolectric with a launcher intent and prints every visible,
 * non-empty text in its window. It then builds and starts the service the activity asked for,
 * sends a sticky battery broadcast, and prints each posted notification's channel, small-icon name
 * and texts. Nothing is asserted, so the output is only for reading.
 */
package galtetia.batterychargealertmanagement;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher does and prints what the screen shows and the
 * notifications the service posted. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Screen MainActivity:");
        print(activity.getWindow().getDecorView());

        // Robolectric queues service starts instead of running them, so the start request is taken
        // from the queue; if MainActivity started no service this is null and the next line
        // throws.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        System.out.println("Started service: " + started.getComponent().getShortClassName());
        // The service is created and started (flags 0, start id 1) before the broadcast below, so
        // whatever it registers in those callbacks receives it.
        Robolectric.buildService(YelloBatteryManageService.class, started).create().startCommand(0, 1);
        // Values: level 57 of scale 100, temperature 312 in tenths of a degree (31.2 °C), voltage
        // 4012 mV, discharging.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Runs the queued main-looper work, so the broadcast is handled and its notifications are
        // posted before they are listed.
        ShadowLooper.idleMainLooper();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification [" + n.getChannelId() + "] icon "
                    + activity.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
            // The custom view is inflated against the activity so print can walk it; a
            // notification without one prints only its header line.
            if (n.contentView != null) print(n.contentView.apply(activity, null));
        }
    }

    private static void print(View view) {
        // Depth-first walk: an invisible or gone view hides its whole subtree, and only TextViews
        // (buttons included) with text are printed, indented two spaces.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
