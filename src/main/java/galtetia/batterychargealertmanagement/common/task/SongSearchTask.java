/*
 * Filters a list of AppItem songs by a search string on a background thread and shows the result
 * in a ListView. doInBackground keeps items whose title or package name contains the lowercased
 * query and replaces the songs field with them; onPostExecute then binds the matches through the
 * inner SongAdapter or, when there are none, shows a guide dialog that a Timer closes after three
 * seconds. Each row's option button opens showSongDialog, which previews the item's album art and
 * names and, when tapped, stores the chosen item's paths and label in Y_PREF. The context is cast
 * to Activity throughout, so it must be one.
 */
package galtetia.batterychargealertmanagement.common.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galtetia.batterychargealertmanagement.R;
import galtetia.batterychargealertmanagement.model.AppItem;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SongSearchTask extends AsyncTask<String, Void, List<AppItem>> {

    private Context context;
    private ListView listView;

    /**
     * Holds the full list until doInBackground runs a non-empty query, then the filtered list that
     * is returned to onPostExecute.
     */
    private List<AppItem> songs;

    public SongSearchTask(Context context, ListView listView, List<AppItem> songs) {
		this.context = context;
        this.listView = listView;
        this.songs = songs;
	}

    /**
     * Builds a title-less preview dialog for one item and shows it; it is called from a row's
     * option button, so it runs on the UI thread.
     */
    private void showSongDialog(AppItem item) {
        final Dialog dialog1 = new Dialog(context);
        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog1.setContentView(R.layout.dialog_song_view);

        ImageView albumImageView = dialog1.findViewById(R.id.albumImageView);
        TextView subject = dialog1.findViewById(R.id.subjectTextView);
        TextView singer = dialog1.findViewById(R.id.singerTextView);
        RelativeLayout musicMainLayout = dialog1.findViewById(R.id.musicMainLayout);

        if (item != null) {

            // A null bitmap, meaning the URI could not be opened or decoded, hides the image and
            // sets the main layout to a fixed height.
            Bitmap bm = loadAlbumArt(item.getIconUri());

            if (bm!=null){
                albumImageView.setImageBitmap(bm);
            } else {
                albumImageView.setVisibility(View.GONE);

                Resources r = context.getResources();
                // This is 130 dp. For example, at
                // density 2.0 it gives 260 px.
                int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        130,
                        r.getDisplayMetrics()
                );
                musicMainLayout.getLayoutParams().height = px;
            }
            String subjectStr = item.getPackageName();
            // Names longer than 26 characters are cut to their first 26 plus "..."; a 30-character
            // name shows 26 characters and the ellipsis, while one of exactly 26 is shown whole.
            subject.setText(subjectStr.length() > 26?subjectStr.substring(0, 26) + "...":subjectStr);

            String singerStr = item.getTitle();
            singer.setText(singerStr.length() > 26?singerStr.substring(0, 26) + "...":singerStr);
        }

        LinearLayout btnLayout = dialog1.findViewById(R.id.btnLayout);
        btnLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A 50 ms vibration comes before the selection is saved.
                Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                // Saves the pick: asp is the banner URI path, asn joins title and package name
                // (title "A", package "B" gives "A - B"), aiu is the icon URI path, and isRingTone
                // is set false; apply writes asynchronously.
                SharedPreferences.Editor editor = context.getSharedPreferences("Y_PREF", Activity.MODE_PRIVATE).edit();
                editor.putString("asp", item.getBannerUri().getPath());
                editor.putString("asn", item.getTitle() + " - " + item.getPackageName());
                editor.putString("aiu", item.getIconUri().getPath());
                editor.putBoolean("isRingTone", false);
                editor.apply();

                // The confirmation dialog is built only while the activity is not finishing.
                if (context != null && !((Activity) context).isFinishing()){
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.yellow_dialog_guide);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    TextView txt_content = dialog.findViewById(R.id.txt_content);
                    TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                    txtTitle.setText(R.string.info_info_text);
                    txt_content.setText(R.string.info_song_complete_text);

                    if (context != null && !((Activity) context).isFinishing()) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.show();
                            }
                        });
                    }

                    // A one-shot Timer closes the confirmation after 3000 ms; its task cancels the
                    // timer first so the timer thread ends, then dismisses from that background
                    // thread if the dialog is still showing.
                    Timer timer = new Timer();
                    TimerTask t = new TimerTask (){
                        @Override
                        public void run() {
                            timer.cancel();
                            if (!((Activity) context).isFinishing()){
                                if (dialog != null && dialog.isShowing()){
                                    dialog.dismiss();
                                }
                            }
                        }
                    };
                    timer.schedule(t, 3000);
                }

                // The preview dialog is closed after the confirmation has been shown.
                if (dialog1 != null && dialog1.isShowing() && !((Activity) context).isFinishing()){
                    dialog1.dismiss();
                }
            }
        });
        if (context != null && !((Activity) context).isFinishing()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog1.show();
                }
            });
        }
    }

    @Override
    protected List<AppItem> doInBackground(String... args) {

        // A null args array or an empty first query skips filtering, so the whole songs field is
        // returned as it was.
        if (args != null && !"".equals(args[0])) {

            // keep only songs whose title or artist contains the search text
            String targetString = (args[0] != null && args[0].length() >= 1) ? args[0].toLowerCase() : "";
            // A null args[0] becomes an empty target, which every item with a non-null title or
            // package name contains. Example: query "Rain" is lowercased to "rain" and matches the
            // title "Purple Rain".
            ArrayList<AppItem> filteredList = new ArrayList<AppItem>();

            if (songs != null){
                if (songs.size() > 0){

                    for (int i=0; i < songs.size(); i++){

                        AppItem item = songs.get(i);

                        if (item != null && ((item.getTitle() != null && item.getTitle().toLowerCase().contains(targetString)) || (item.getPackageName() != null && item.getPackageName().toLowerCase().contains(targetString)))){

                            // A matched item's null title or package name is set to "" in place on
                            // the shared AppItem, so the later length and substring calls in
                            // showSongDialog never see null.
                            if (item.getTitle() == null){
                                item.setTitle("");
                            }
                            if (item.getPackageName() == null){
                                item.setPackageName("");
                            }
                            filteredList.add(item);
                        }
                    }
                }
            }

            // When songs is null the filtered list stays empty, so an empty list is returned
            // rather than null.
            songs = filteredList;
        }
        return songs;
    }

    /**
     * Returns null when the URI cannot be opened or decoding throws; decodeStream itself also
     * returns null for data that is not an image.
     */
    public Bitmap loadAlbumArt(Uri bitmapUri){
        ContentResolver contentResolver = context.getContentResolver();

        InputStream in;
        try {
            in = contentResolver.openInputStream(bitmapUri);
        } catch (FileNotFoundException e) {
            return null;
        }

        try {
            Bitmap imageBitmap = BitmapFactory.decodeStream(in);
            in.close();
            return imageBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<AppItem> result) {
        super.onPostExecute(result);
        try{
            // A null result throws here and is swallowed by the empty catch, so nothing is shown.
            // With at least one match the old adapter is detached before the new one is set.
            if (result.size() >= 1){
                SongAdapter adapter = new SongAdapter(context, R.layout.yellow_music_row, result);
                listView.clearAnimation();
                listView.setAdapter(null);
                listView.setAdapter(adapter);
            } else {

                // No matches: a guide dialog with the content_txt_99 text is shown and closed
                // after 3000 ms by a one-shot Timer, as in the confirmation dialog.
                if (context != null && !((Activity) context).isFinishing()){
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.yellow_dialog_guide);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    TextView txt_content = dialog.findViewById(R.id.txt_content);
                    TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                    txtTitle.setText(R.string.info_info_text);
                    txt_content.setText(R.string.content_txt_99);

                    if (context != null && !((Activity) context).isFinishing()) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.show();
                            }
                        });
                    }

                    Timer timer = new Timer();
                    TimerTask t = new TimerTask (){
                        @Override
                        public void run() {
                            timer.cancel();
                            if (!((Activity) context).isFinishing()){
                                if (dialog != null && dialog.isShowing()){
                                    dialog.dismiss();
                                }
                            }
                        }
                    };
                    timer.schedule(t, 3000);
                }
            }
        }
        catch(Exception e){}
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Binds each AppItem to a row; it keeps its own list reference, and inside it the name songs
     * refers to that field rather than the task's field.
     */
    private class SongAdapter extends ArrayAdapter<AppItem> {

        //bind the layout to the array
        public SongAdapter(Context context, int resource, List<AppItem> items) {
            super(context, resource, items);
            songs=items;
            inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        }

        private List<AppItem> songs;
        private ContentResolver resolver;
        /**
         * Shared across getView calls and reset to null on each bind, so it only ever holds the
         * bitmap of the row being bound.
         */
        private Bitmap currentBitmap;
        LayoutInflater inflater;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Children of the list cannot take focus.
            parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            //get the view for the current Song
            View songView = convertView;

            // Any exception while binding, or running out of memory on the album art, is
            // swallowed, and the view is returned as far as it was bound.
            try {

                // A recycled convertView is reused; otherwise music_row_for_list is inflated, not
                // the resource passed to the constructor.
                if(songView == null)
                    songView = inflater.inflate(R.layout.music_row_for_list, parent,false);

                //get the Song for the current position
                final AppItem currSong = songs.get(position);

                if (currSong != null){
                    //get the row views
                    ImageView albumImageView = songView.findViewById(R.id.row_album_art);
                    TextView artistView = songView.findViewById(R.id.row_artist);
                    TextView titleView = songView.findViewById(R.id.row_title);
                    ImageView musicOptionBtn = songView.findViewById(R.id.musicOptionBtn);

                    //set the artist
                    if (artistView != null) { artistView.setText(currSong.getTitle()); }

                    //set the title
                    if (titleView != null) { titleView.setText(currSong.getPackageName()); }

                    resolver = context.getContentResolver();

                    // The art is opened and decoded synchronously on every bind; a URI that cannot
                    // be opened leaves in null and the row gets no image.
                    InputStream in = null;
                    try {
                        in = resolver.openInputStream(currSong.getIconUri());
                    } catch (Exception e) {
                        // no album art available
                    }
                    currentBitmap = null;
                    if (in != null){
                        currentBitmap = BitmapFactory.decodeStream(in);
                    }

                    if (in != null){ in.close(); }

                    if (currentBitmap != null){
                        albumImageView.setImageBitmap(currentBitmap);
                    } else {
                        // Clearing the image keeps a recycled row from showing the previous item's
                        // art.
                        albumImageView.setImageBitmap(null);
                    }
                    // The listener is set again on every bind, so a recycled row opens the dialog
                    // for its current item.
                    musicOptionBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSongDialog(currSong);
                        }
                    });

                    // The zoom_in animation restarts on every bind, including recycled rows during
                    // scrolling.
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
                    songView.startAnimation(animation);
                }
            } catch(Exception | OutOfMemoryError e){}

            //return the view
            return songView;
        }
    }
}
