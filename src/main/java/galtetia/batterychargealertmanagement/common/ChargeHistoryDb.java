/*
 * Records charge sessions in the SQLite table TB_CHARGE_HISTORY and reads them back. A session's
 * start time and start percent come from the "Y_PREF" keys "logStartDt" and "logStartRate".
 * recordChargeLog turns them into a row and clears the start time. Dates are stored as "yyyy-MM-dd
 * HH:mm:ss" text, so plain string comparison in the WHERE clauses orders them by time. createTable
 * has to run on a database before the other methods use it.
 */
package galtetia.batterychargealertmanagement.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChargeHistoryDb {

	/**
	 * "if not exists" means repeated calls leave the existing table and its rows alone; a null
	 * database is skipped and SQL errors are printed rather than thrown.
	 */
	public static void createTable(SQLiteDatabase sqld) {
		if(sqld != null) {
			try {
				sqld.execSQL("CREATE TABLE if not exists TB_CHARGE_HISTORY ("
						+ "_id integer PRIMARY KEY autoincrement,"
						+ "_start_date VARCHAR(20),"
						+ "_end_date VARCHAR(20),"
						+ "_charge_time integer," // in minutes
						+ "_type VARCHAR(3)," // normal (NO), full (FU), overcharge (OC), overheat (OH), overvoltage (OV), cold (CO)
						+ "_note_column1 VARCHAR(10),"
						+ "_note_column2 VARCHAR(20),"
						+ "_note_column3 VARCHAR(30),"
						+ "_int_column1 integer,"
						+ "_int_column2 integer,"
						+ "_int_column3 integer,"
						+ "_etc VARCHAR(100)"
						+ ");");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void deleteOldHistory(SQLiteDatabase sqld) {
		Calendar cal = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		cal.add(Calendar.DATE, -1);

		// Deletes every row that started before midnight at the start of yesterday, so only
		// yesterday's and today's rows survive, which are the two days queryDailyHistory can show.
		sqld.execSQL("DELETE FROM TB_CHARGE_HISTORY WHERE _start_date <'" + sdf.format(cal.getTime()) + " 00:00:00'");
	}

	/**
	 * nTempRm and the stored start rate must be integer strings, because they are parsed before
	 * the try block below; the stored rate defaults to "0".
	 */
	public static void recordChargeLog(SQLiteDatabase sqld, Context context, String nTempRm, String sChargeType, String sTypeWas) {

		if(sqld != null) {
			SharedPreferences sp = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
			String logStartDt = sp.getString("logStartDt", "");
			String logStartRate = sp.getString("logStartRate", "0");

			int nDiff = Integer.parseInt(nTempRm) - Integer.parseInt(logStartRate);

			// A rise gets a plus sign and anything else keeps its own sign, e.g. 40 to 85 gives
			// "+45", 85 to 82 gives "-3", and no change gives "0".
			String sDiff = nDiff <= 0 ? String.valueOf(nDiff) : "+" + String.valueOf(nDiff);

			try {
				SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				// With no stored start time nothing is written and nothing is cleared.
				if(!logStartDt.isEmpty()) {
					Date d = form.parse(logStartDt);
					// The current time is formatted and parsed back so both instants have the same
					// whole-second precision.
					Date now = form.parse(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));

					long difference = now.getTime() - d.getTime();

					// The minutes are truncated: 125000 ms gives 125 s, which gives 2 min.
					long seconds = difference / 1000;
					long min = seconds / 60;

					// A session shorter than one minute writes no row, but the start time is still
					// cleared below.
					if(min > 0) {
						String sTemp = sTypeWas;
						if(min > 0) {
							// Whole hours are truncated: 600 minutes gives 10 hours and type "OC",
							// while 599 minutes gives 9 hours and keeps sTypeWas.
							long nHour = min / 60;
							if (nHour > 9) sTemp = "OC"; // charging longer than 9 hours counts as overcharge
						}
						// _etc gets the end percent, _note_column1 gets "start% → end%" and
						// _note_column2 gets the signed change from sDiff.
						sqld.execSQL("INSERT INTO TB_CHARGE_HISTORY(_start_date, _end_date, _charge_time, _type, _etc, _note_column1, _note_column2) VALUES('" + logStartDt + "','" + DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss") + "'," + min + ",'" + sTemp + "','" + nTempRm + "%','" + logStartRate + "%  \u2192  " + nTempRm + "%','" + sDiff + "%')");
					}

					// Clearing the start time ends the session, so a second call without a new
					// start time writes nothing.
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("logStartDt", "");
					ed.apply();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method never checks or clears "logStartDt". An empty start time makes parse throw a
	 * ParseException, which is caught and printed, so no row is written.
	 */
	public static void insertChargeRecord(SQLiteDatabase sqld, Context context, String qry, String sChargeType, String sTypeWas) {

		if(sqld != null) {
			SharedPreferences sp = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
			String logStartDt = sp.getString("logStartDt", "");
			sp.getString("logStartRate", "0");

			try {
				SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				Date d = form.parse(logStartDt);
				Date now = form.parse(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));

				long difference = now.getTime() - d.getTime();

				long seconds = difference / 1000;
				long min = seconds / 60;

				String sTemp = sTypeWas;
				if(min > 0) {
					long nHour = min / 60;
					if (nHour > 9) sTemp = "OC"; // charging longer than 9 hours counts as overcharge
				}
				// For "CHARGE" the row spans from the stored start time to now and _etc gets a "%"
				// appended; for any other type start and end are both the current time.
				sqld.execSQL("INSERT INTO TB_CHARGE_HISTORY(_start_date, _end_date, _charge_time, _type, _etc) VALUES('"
						 + (!"CHARGE".equals(sChargeType) ? DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss") : logStartDt)
						 + "','" + DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss")
						 + "'," + min
						 + ",'" + sTemp
						 + "','" + ("CHARGE".equals(sChargeType) ? (qry + "%'") : (qry + "'"))
						 + ")");

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * "tab1" selects today and "tab2" selects yesterday; any other caller leaves sDate empty, so
     * the range bounds hold only the times.
     */
    public static Cursor queryDailyHistory(SQLiteDatabase sqld, String caller) {

		Cursor detailTable = null;
        Calendar calendar;
        String sDate = "";

        if("tab1".equals(caller)) {
            sDate = DateFormatter.formatNow("yyyy-MM-dd");

        } else if("tab2".equals(caller)) {
            calendar = Calendar.getInstance();

            SimpleDateFormat sdfYmd = new SimpleDateFormat("yyyy-MM-dd");

            calendar.add(Calendar.DATE, -1);

            try {
                sDate = sdfYmd.format(calendar.getTime());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The day's rows are cross-joined with six one-row COUNT subqueries, so every returned row
        // also carries full_cnt through cold_cnt for that day, newest _id first. A day with no
        // rows gives an empty cursor, and then the counts are not available either. The caller
        // owns the returned cursor.
        detailTable = sqld.rawQuery("SELECT * FROM ( SELECT "+
                "_id, "+
                "_start_date, "+
                "_end_date, "+
                "_charge_time, "+
                "_etc ,_note_column1 ,_note_column2 "+
                "FROM TB_CHARGE_HISTORY WHERE _start_date >='"+sDate+" 00:00:00' AND _start_date <='"+sDate+" 23:59:59' "+
                "),(SELECT COUNT(1) AS full_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='"+sDate+" 00:00:00' AND _start_date <='"+sDate+" 23:59:59' AND _type = 'FU'"+
                "),(SELECT COUNT(1) AS normal_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='"+sDate+" 00:00:00' AND _start_date <='"+sDate+" 23:59:59' AND _type = 'NO'"+
                "),(SELECT COUNT(1) AS overcharge_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='"+sDate+" 00:00:00' AND _start_date <='"+sDate+" 23:59:59' AND _type = 'OC'"+
                "),(SELECT COUNT(1) AS overheat_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='"+sDate+" 00:00:00' AND _start_date <='"+sDate+" 23:59:59' AND _type = 'OH'"+
                "),(SELECT COUNT(1) AS over_voltage_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='"+sDate+" 00:00:00' AND _start_date <='"+sDate+" 23:59:59' AND _type = 'OV'"+
                ")," +
                "(SELECT COUNT(1) AS cold_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='"+sDate+" 00:00:00' AND _start_date <='"+sDate+" 23:59:59' AND _type = 'CO') ORDER BY _id DESC", null);

		return detailTable;
	}

	/**
	 * Removes every row but keeps the table.
	 */
	public static void deleteAllHistory(SQLiteDatabase sqld) {
		sqld.execSQL("DELETE FROM TB_CHARGE_HISTORY");
	}
}
