/*
 * Writes one charge-log entry to a private SQLite database on a background thread. The constructor
 * fixes the log type, and doInBackground opens or creates the database in the app's files
 * directory, calls ChargeHistoryDb.createTable, then passes the first three string parameters to
 * recordChargeLog or insertChargeRecord. The database handle is kept in a field and closed in the
 * finally block, again in onPostExecute, and in onCancelled.
 */
package galtetia.batterychargealertmanagement.common.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import galtetia.batterychargealertmanagement.common.ChargeHistoryDb;

public class LogWriteTask extends AsyncTask<String, Integer, String> {

    private Context context;
    SQLiteDatabase database;
    String logType;

    public LogWriteTask(Context context, String logType) {
        this.context = context;
        this.logType = logType;
    }

    @Override
    protected String doInBackground(String... param) {

        try {
            String path;

            path = context.getFilesDir().getPath();
            path += "/batteryChargeLog.db";
            // The full path under getFilesDir is tried first; if that returns null, the bare file
            // name is opened instead.
            database = context.openOrCreateDatabase(path, Context.MODE_PRIVATE, null);

            if (database == null){
                database = context.openOrCreateDatabase("batteryChargeLog.db", Context.MODE_PRIVATE, null);
            }

            ChargeHistoryDb.createTable(database);

            // Only NONPLUG and DANGER write a record; any other type still opens the database and
            // creates the table, then returns an empty string. Both cases read param[0..2], so
            // fewer than three parameters throws and yields "Unknown".
            switch (logType){
                case "NONPLUG":
                    ChargeHistoryDb.recordChargeLog(database, context, param[0], param[1], param[2]);
                    break;
                case "DANGER":
                    ChargeHistoryDb.insertChargeRecord(database, context, param[0], param[1], param[2]);
                    break;
            }
        } catch (Exception e) {
            // Any failure returns "Unknown" instead of an empty string, and the finally block
            // still closes the handle.
            return "Unknown";
        } finally {
            if (database != null){
                database.close();
            }
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
            if (database != null){
                database.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (database != null){
            database.close();
        }
    }

}
