/*
 * Queries the device's audio media store in the background, turns each row into an AppItem and
 * shows the list, or shows a self-closing notice when nothing was found. doInBackground fills the
 * caller's list through querySongs. On failure it returns a fresh empty list, and a
 * SecurityException is flagged so onPostExecute can pick the permission message. Each adapter row
 * loads album art through the content resolver, and its option button opens a detail dialog.
 * Tapping there stores the song's paths and label in "Y_PREF" and shows a three-second
 * confirmation. The dialog paths cast the statically held context to Activity.
 */
package galtetia.batterychargealertmanagement.common.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.provider.MediaStore;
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*기기의 음악 목록을 조회해 리스트에 표시하는 AsyncTask
*/
public class SongScanTask extends AsyncTask<Void, Void, List<AppItem>> {

    /**
     * The caller's list, appended to in place; when a query fails it is replaced by a new empty
     * list, which is what gets returned.
     */
    private List<AppItem> songs;
    private ListView listView;
    /**
     * Static, so every instance shares the context of the most recently constructed task.
     */
    private static Context appContext;
    private Cursor cursor;
    /**
     * Set only on a SecurityException in doInBackground; onPostExecute reads it to choose the
     * permission message over the empty-scan message.
     */
    private boolean permissionDenied = false;

    public SongScanTask(Context context, ListView listView, List<AppItem> songs) {
        appContext = context;
        this.listView = listView;
        this.songs = songs;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<AppItem> doInBackground(Void... params) {

        try {
            querySongs();

        } catch (SecurityException e) {
            // Because the list is replaced rather than cleared, the returned result is empty even
            // if querySongs had already added rows to the caller's list.
            songs = new ArrayList<>();
            permissionDenied = true;
        } catch (Exception e) {
            songs = new ArrayList<>();
        }
        return songs;
    }


    public void querySongs() {

        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID};

        cursor = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

        // A null cursor or an empty result skips the loop and leaves songs unchanged.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

            try {
                cursor.moveToFirst();
                do {
                    String title = cursor.getString(titleColumn);
                    String artist = cursor.getString(artistColumn);
                    String album = cursor.getString(albumColumn);
                    String data = cursor.getString(dataColumn);

                    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                    long id = cursor.getLong(idColumn);
                    // The album-art URI is the albumart content URI with the album id appended;
                    // for example, album id 7 gives .../albumart/7.
                    Uri albumCoverUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                    Uri songUri = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            id);

                    // Null columns become empty strings so the later length() and setText calls
                    // get text; the fourth argument is passed as null.
                    AppItem song = new AppItem((artist == null ? "" : artist),
                            (title == null ? "" : title),
                            (album == null ? "" : album), null, (data == null ? "" : data), albumCoverUri, songUri);
                    songs.add(song);

                } while (cursor.moveToNext());

            } catch (IllegalStateException e) {
                // An IllegalStateException keeps the rows read so far, while the other exceptions
                // below discard them by swapping in an empty list.
                e.printStackTrace();
            } catch (SecurityException e) {
                songs = new ArrayList<>();
            } catch (Exception e) {
                songs = new ArrayList<>();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Also reached when the cursor was non-null but empty, which skipped the block above.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onPostExecute(List<AppItem> result) {
        super.onPostExecute(result);

        try {
            if (result.size() < 1) {

                // A dialog is only built while the activity is not finishing, because its window
                // would otherwise be going away.
                if (!((Activity) appContext).isFinishing() && appContext != null) {

                    final Dialog mDialog = new Dialog(appContext);

                    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mDialog.setContentView(R.layout.yellow_dialog_guide);

                    /*투명 배경*/
                    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    TextView txt_content = mDialog.findViewById(R.id.txt_content);
                    TextView txtTitle = mDialog.findViewById(R.id.txtTitle);
                    txtTitle.setText(R.string.info_info_text);
                    if (permissionDenied) {

                        // In the permission case, the message is the auth text in square brackets
                        // followed by info_2.
                        txt_content.setText("[" + appContext.getResources().getString(R.string.info_auth_text) + "]" + appContext.getResources().getString(R.string.info_2));

                    } else {

                        txt_content.setText(R.string.info_scan_result_text);
                    }

                    if (!((Activity) appContext).isFinishing() && appContext != null) {

                        ((Activity) appContext).runOnUiThread(new Runnable() {
                            public void run() {
                                mDialog.show();
                            }
                        });
                    }

                    // A new Timer is created for each notice, and its task cancels that timer so
                    // the timer thread ends after the single run.
                    Timer timer = new Timer();
                    TimerTask closeTask = new TimerTask() { /*3초 후 닫기*/

                        @Override
                        public void run() {
                            timer.cancel();
                            if (!((Activity) appContext).isFinishing()) {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                            }
                        }
                    };

                    // Closes the notice 3000 ms after scheduling, unless the activity is finishing
                    // by then.
                    timer.schedule(closeTask, 3000);
                }

            } else {

                // Non-empty results are bound to the list view through the row adapter.
                SongListAdapter adapter = new SongListAdapter(appContext, R.layout.music_row_for_list, result);
                listView.setAdapter(adapter);

            }
        } catch (Exception e) {
        }

    }


    private class SongListAdapter extends ArrayAdapter<AppItem> {
        private List<AppItem> songs;
        private ContentResolver resolver;
        private Bitmap bm;
        LayoutInflater inflater;

        /**
         * songs keeps the same list handed to ArrayAdapter, so getView indexes the same data the
         * adapter counts.
         */
        public SongListAdapter(Context context, int textViewResourceId, List<AppItem> objects) {
            super(context, textViewResourceId, objects);
            this.songs = objects;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Blocking descendant focus keeps the row's option button from taking focus, so item
            // clicks on the list still register.
            parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            InputStream ins = null;
            View row = null;
            try {

                // Reuses a recycled row when one is given; every binding below overwrites that
                // row's previous content.
                if (convertView == null) {
                    row = inflater.inflate(R.layout.music_row_for_list, parent, false);
                } else {
                    row = convertView;
                }
                final AppItem song = songs.get(position);
                if (song != null) {
                    ImageView albumArtView = row.findViewById(R.id.row_album_art);
                    TextView artistView = row.findViewById(R.id.row_artist);
                    TextView titleView = row.findViewById(R.id.row_title);
                    ImageView optionBtn = row.findViewById(R.id.musicOptionBtn);

                    if (artistView != null) {
                        artistView.setText(song.getTitle());
                    }
                    if (titleView != null) {
                        titleView.setText(song.getPackageName());
                    }

                    resolver = appContext.getContentResolver();

                    try {
                        // If opening fails, ins stays null and the image is cleared below rather
                        // than keeping a recycled row's bitmap.
                        ins = resolver.openInputStream(song.getIconUri());
                    } catch (Exception e) {

                    }
                    // bm is an adapter field shared by all rows, so it is reset before each row is
                    // bound.
                    bm = null;

                    if (ins != null) {
                        bm = BitmapFactory.decodeStream(ins);
                    }
                    if (bm != null) {
                        albumArtView.setImageBitmap(bm);
                    } else {
                        albumArtView.setImageBitmap(null);
                    }


                    // A new listener on every bind replaces the recycled row's listener, so the
                    // button opens the song at this position.
                    optionBtn.setOnClickListener(new View.OnClickListener() {
                        AppItem currentSong = song;

                        @Override
                        public void onClick(View v) {
                            showSongDialog(currentSong);

                        }
                    });
                    // The zoom animation replays on every bind, including recycled rows during
                    // scrolling.
                    Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.zoom_in);
                    row.startAnimation(animation);
                }
                return row;
            } catch (OutOfMemoryError outOfMemoryError) {
                // The row is returned as far as it was bound: a null view would crash the list.
                return row;
            } catch (Exception e) {
                // Other failures also return the partly bound row; row is null only if inflation
                // itself failed.
                return row;
            } finally {
                // Runs on every path, including the OutOfMemoryError one, so the art stream is
                // always released.
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Returns null when the stream cannot be opened or is null; decodeStream also yields null for
     * data it cannot decode.
     */
    public Bitmap decodeAlbumArt(Uri albumArtUri) {
        ContentResolver cr = appContext.getContentResolver();
        InputStream in = null;
        try {
            in = cr.openInputStream(albumArtUri);
            if (in == null) {
                return null;
            }

        } catch (Exception ex) {
            return null;
        }
        Bitmap albumArt = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (Exception ex) {
        }
        return albumArt;

    }


    /**
     * Builds the detail dialog for one song and wires its button so the tap saves the selection
     * and swaps in a confirmation notice.
     */
    private void showSongDialog(final AppItem song) {

        if (appContext != null && !((Activity) appContext).isFinishing()) {

            final Dialog mDialog = new Dialog(appContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_song_view);
            ImageView albumArt = mDialog.findViewById(R.id.albumImageView);
            TextView subjectTextView = mDialog.findViewById(R.id.subjectTextView); /*제목*/
            TextView singerTextView = mDialog.findViewById(R.id.singerTextView); /*부제*/

            LinearLayout btnLayout = mDialog.findViewById(R.id.btnLayout);
            RelativeLayout musicMainLayout = mDialog.findViewById(R.id.musicMainLayout);

            if (song != null) {
                //음악
                Bitmap mBitmap = decodeAlbumArt(song.getIconUri());
                if (mBitmap != null) {
                    albumArt.setImageBitmap(mBitmap);
                } else {
                    //앨범아트가 없으면 이미지를 숨기고 높이를 줄임
                    albumArt.setVisibility(View.GONE);
                    // Converts 130 dp to pixels for the shrunken layout; for example, at density
                    // 3.0 this gives 390 px.
                    int musicHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, appContext.getResources().getDisplayMetrics());
                    musicMainLayout.getLayoutParams().height = musicHeight;
                }

                String subject = song.getPackageName();
                int subjectLength = subject.length();
                // Text longer than 26 characters is cut to its first 26 plus "...", so a
                // 30-character name becomes 29 characters.
                if (subjectLength > 26) {
                    subject = subject.substring(0, 26) + "...";
                }
                subjectTextView.setText(subject);

                String singer = song.getTitle();
                int singerLength = singer.length();
                if (singerLength > 26) {
                    singer = singer.substring(0, 26) + "...";
                }
                singerTextView.setText(singer);

            }

            /*버튼1*/
            btnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //선택 진동
                    Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    // Gives a short 50 ms vibration as tap feedback.
                    vibrator.vibrate(50);

                    // The selection is saved under "asp", "aiu" and "asn", where "asn" joins
                    // getTitle and getPackageName with " - ", and isRingTone is set to false.
                    SharedPreferences pref = appContext.getSharedPreferences("Y_PREF", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putString("asp", song.getBannerUri().getPath());
                    ed.putString("asn", song.getTitle() + " - " + song.getPackageName());
                    ed.putString("aiu", song.getIconUri().getPath());
                    //일반노래저장
                    ed.putBoolean("isRingTone", false);
                    ed.apply();

                    if (appContext != null && !((Activity) appContext).isFinishing()) {
                        // The confirmation only appears if the detail dialog is still showing;
                        // that dialog is dismissed first, so one dialog is up at a time.
                        if (mDialog != null && mDialog.isShowing()) {

                            mDialog.dismiss();

                            final Dialog mDialog1 = new Dialog(appContext);

                            mDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            mDialog1.setContentView(R.layout.yellow_dialog_guide);

                            /*투명 배경*/
                            mDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            TextView txt_content = mDialog1.findViewById(R.id.txt_content);
                            TextView txtTitle = mDialog1.findViewById(R.id.txtTitle);
                            txtTitle.setText(R.string.info_info_text);
                            txt_content.setText(R.string.info_song_complete_text);

                            if (appContext != null && !((Activity) appContext).isFinishing()) {
                                ((Activity) appContext).runOnUiThread(new Runnable() {
                                    public void run() {
                                        mDialog1.show();
                                    }
                                });
                            }

                            // The confirmation uses the same one-shot timer pattern as the
                            // empty-scan notice and closes after 3000 ms.
                            Timer timer = new Timer();
                            TimerTask closeTask = new TimerTask() { /*3초 후 닫기*/

                                @Override
                                public void run() {
                                    timer.cancel();
                                    if (!((Activity) appContext).isFinishing()) {
                                        if (mDialog1 != null && mDialog1.isShowing()) {
                                            mDialog1.dismiss();
                                        }
                                    }
                                }
                            };
                            timer.schedule(closeTask, 3000);
                        }
                    }
                }
            });

            // The detail dialog is shown last, after its content and click handler are set up.
            if (appContext != null && !((Activity) appContext).isFinishing()) {
                ((Activity) appContext).runOnUiThread(new Runnable() {
                    public void run() {
                        mDialog.show();
                    }
                });
            }

        }

    }
}
