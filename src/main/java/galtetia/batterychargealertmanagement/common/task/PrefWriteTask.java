/*
 * Writes one value into the Y_PREF shared preferences on a background thread. The constructor
 * picks the key and the first string parameter of execute supplies the value: three keys store it
 * as a string, and the rest turn it into a boolean or a 0/1 int by testing whether it equals "1".
 * Sixteen keys are saved with commit, which writes synchronously on the worker thread, while
 * sBSAIR uses apply and returns early. The result is an empty string on success or for an
 * unhandled key, and "Unknown" if anything throws.
 */
package galtetia.batterychargealertmanagement.common.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class PrefWriteTask extends AsyncTask<String, Integer, String> {

    private Context context;
    String key;

    public PrefWriteTask(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    @Override
    protected String doInBackground(String... param) {

        try {
            // Edits stay in this editor until commit or apply is called; a path that returns
            // before either discards them.
            SharedPreferences.Editor editor = context.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE).edit();

            switch (key){
                // String keys store param[0] unchanged; with no parameters the index access throws
                // and the task returns "Unknown".
                case "fullStartDt":
                    editor.putString("fullStartDt", param[0]);
                    break;
                case "logStartRate":
                    editor.putString("logStartRate", param[0]);
                    break;
                case "logStartDt":
                    editor.putString("logStartDt", param[0]);
                    break;
                case "bfcm":
                    // Only the exact string "1" stores true; "0", "true" or " 1" store false, as
                    // does a null parameter array.
                    editor.putBoolean("bfcm", (param != null && param[0].equals("1")));
                    break;
                case "nIsAlarm":
                    editor.putBoolean("nIsAlarm", (param != null && param[0].equals("1")));
                    break;
                case "nHeadSetPlug":
                    editor.putBoolean("nHeadSetPlug", (param != null && param[0].equals("1")));
                    break;
                case "nTtsModeInt8":
                    // Same test as the boolean keys but stored as an int: "1" gives 1, anything
                    // else gives 0.
                    editor.putInt("nTtsModeInt8", (param != null && param[0].equals("1")) ? 1:0);
                    break;
                case "nTtsModeInt7":
                    editor.putInt("nTtsModeInt7", (param != null && param[0].equals("1")) ? 1:0);
                    break;
                case "nTtsModeInt6":
                    editor.putInt("nTtsModeInt6", (param != null && param[0].equals("1")) ? 1:0);
                    break;
                case "nTtsModeInt5":
                    editor.putInt("nTtsModeInt5", (param != null && param[0].equals("1")) ? 1:0);
                    break;
                case "nTtsModeInt4":
                    editor.putInt("nTtsModeInt4", (param != null && param[0].equals("1")) ? 1:0);
                    break;
                case "nTtsModeInt3":
                    editor.putInt("nTtsModeInt3", (param != null && param[0].equals("1")) ? 1:0);
                    break;
                case "nTtsModeInt2":
                    editor.putInt("nTtsModeInt2", (param != null && param[0].equals("1")) ? 1:0);
                    break;
                case "nTtsModeInt1":
                    editor.putInt("nTtsModeInt1", (param != null && param[0].equals("1")) ? 1:0);
                    break;
                case "nTCust":
                    editor.putInt("nTCust", (param != null && param[0].equals("1")) ? 1:0);
                    break;
                case "poff":
                    editor.putBoolean("poff", (param != null && param[0].equals("1")));
                    break;
                case "sBSAIR":
                    // This key is saved with apply, which queues the write asynchronously, and
                    // returns before the commit below.
                    editor.putBoolean("sBSAIR", (param != null && param[0].equals("1")));
                    editor.apply();
                    return "";
                default:
                    // An unrecognised key writes nothing and returns an empty string, the same
                    // result as a successful write.
                    return "";
            }
            // commit blocks this worker thread until the write finishes; its boolean result is not
            // checked.
            editor.commit();

        } catch (Exception e){
            // For example, an empty parameter array or a null param[0] on a boolean key lands
            // here.
            return "Unknown";
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
