/*
 * Draws a home-screen battery gauge and records in the "Y_PREF" preferences whether any copy of
 * the widget is placed. onEnabled and onDisabled set the "ibw" flag that the service reads.
 * onUpdate reads the last sticky battery broadcast, turns it into a whole percent and draws it
 * with the service's gauge helper.
 */
package galtetia.batterychargealertmanagement;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.RemoteViews;

/**
 * Home-screen widget. While it is placed, "ibw" is true and YelloBatteryManageService pushes each
 * battery change to it.
 */
public class BatteryYelloWidget extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        putWidgetPref(context, true);
    }

    @Override
    public void onDisabled(Context context) {
        putWidgetPref(context, false);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // ACTION_BATTERY_CHANGED is sticky: a null receiver returns the last value.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Until a battery broadcast has been sent there is nothing to draw, so the widget keeps
        // its old views.
        if (battery == null) return;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Multiplying before dividing keeps the percent exact to the unit: level 37 with scale 50
        // gives 3700 / 50 = 74.
        int ratio = (100 * level) / scale;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.battery_widget);
        views.setTextViewText(R.id.widget_ratioTxt, String.valueOf(ratio) + "%");
        YelloBatteryManageService.setGaugeBars(views, ratio);
        // One RemoteViews is pushed to every id passed in, so all placed copies show the same
        // value.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    private void putWidgetPref(Context context, boolean placed) {
        // The flag tracks the first copy added and the last copy removed, not each one.
        context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE).edit().putBoolean("ibw", placed).apply();
    }
}
