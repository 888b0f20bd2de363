/*
 * Drives charge sessions through AlertHarness broadcasts and checks the rows written to
 * TB_CHARGE_HISTORY. It then calls ChargeHistoryDb's daily query and delete helpers directly, on
 * rows inserted by hand. Each session back-dates logStartDt, so its length in minutes is fixed
 * without waiting.
 */
package galtetia.batterychargealertmanagement;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import galtetia.batterychargealertmanagement.common.ChargeHistoryDb;
import galtetia.batterychargealertmanagement.common.DateFormatter;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChargeHistoryDbTest extends AlertHarness {

    private static String minutesAgo(long minutes) {
        // Uses logStartDt's own pattern; for example, 7 gives the timestamp of seven minutes
        // before now.
        return DateFormatter.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() - minutes * 60000);
    }

    /** Plug in at startLevel, let minutes pass, unplug at endLevel; the row is written one second later. */
    private void session(int startLevel, long minutes, int endLevel) {
        send(charging(startLevel));
        send(Intent.ACTION_POWER_CONNECTED);
        // Overwrites the start time stored on connection, so the session seems to have lasted the
        // given number of minutes.
        prefs.edit().putString("logStartDt", minutesAgo(minutes)).commit();
        send(charging(endLevel));
        send(Intent.ACTION_POWER_DISCONNECTED);
        idle(Duration.ofSeconds(1));
    }

    @Test
    public void aChargeSessionWritesOneRow() {
        session(40, 7, 85);
        // Columns joined with "|": 7 minutes, type NO, end level 85%, the transition 40% → 85%,
        // and the gain 85 − 40 = +45%.
        assertEquals(Collections.singletonList("7|NO|85%|40%  \u2192  85%|+45%"),
                historyRows("_charge_time, _type, _etc, _note_column1, _note_column2"));
        // logStartDt is emptied once the row is written, which is why the second disconnect below
        // adds no row.
        assertEquals("", prefs.getString("logStartDt", null));

        send(Intent.ACTION_POWER_DISCONNECTED);
        idle(Duration.ofSeconds(1));
        assertEquals(1, historyRows("_id").size());
    }

    @Test
    public void sessionRowsByLengthAndLevel() {
        session(50, 0, 60);     // under a minute: no row
        session(30, 90, 100);   // full
        session(20, 600, 100);  // ten hours: overcharge
        // Only the two sessions longer than a minute appear, in insertion order: 90 minutes ending
        // at 100 is FU, and 600 minutes ending at 100 is OC.
        assertEquals(Arrays.asList("90|FU", "600|OC"), historyRows("_charge_time, _type"));
    }

    private static void insert(SQLiteDatabase db, String start, String type) {
        ContentValues row = new ContentValues();
        row.put("_start_date", start);
        row.put("_type", type);
        db.insert("TB_CHARGE_HISTORY", null, row);
    }

    @Test
    public void dailyQueryAndDeletes() {
        String today = DateFormatter.formatNow("yyyy-MM-dd");
        // 86400000 ms is one day, so this is yesterday's date and the next line is three days
        // back.
        String yesterday = DateFormatter.format("yyyy-MM-dd", System.currentTimeMillis() - 86400000L);
        String older = DateFormatter.format("yyyy-MM-dd", System.currentTimeMillis() - 3 * 86400000L);
        SQLiteDatabase db = historyDb();
        insert(db, today + " 00:00:00", "FU");
        insert(db, today + " 23:59:59", "NO");
        insert(db, yesterday + " 12:00:00", "OH");
        insert(db, older + " 12:00:00", "NO");

        // tab1 returns two rows, newest first; the first carries full_cnt 1 and normal_cnt 1, so
        // both of today's types are counted. tab2 returns a single row whose overheat_cnt counts
        // yesterday's OH.
        Cursor rows = ChargeHistoryDb.queryDailyHistory(db, "tab1");
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(today + " 23:59:59", rows.getString(rows.getColumnIndex("_start_date")));
        assertEquals(1, rows.getInt(rows.getColumnIndex("full_cnt")));
        assertEquals(1, rows.getInt(rows.getColumnIndex("normal_cnt")));
        rows.close();
        rows = ChargeHistoryDb.queryDailyHistory(db, "tab2");
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(1, rows.getInt(rows.getColumnIndex("overheat_cnt")));
        rows.close();

        // The old-history delete drops only the row from three days back and keeps today's and
        // yesterday's; deleteAllHistory then empties the table.
        ChargeHistoryDb.deleteOldHistory(db);
        assertEquals(Arrays.asList("FU", "NO", "OH"), historyRows("_type"));
        ChargeHistoryDb.deleteAllHistory(db);
        assertEquals(0, historyRows("_id").size());
        db.close();
    }
}
