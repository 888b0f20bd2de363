/*
 * Runs a music player screen over a song list that SongScanTask fills in the background and
 * SongSearchTask can refill. A MediaPlayer is driven by list taps, next, previous, play/pause, a
 * repeat toggle and a progress bar that a Handler refreshes each second. currentIndex, isPlaying
 * and position are the shared playback state: taps, playNext and playPrevious set currentIndex and
 * then call playSong, which resets or recreates the player, opens the row's media and starts it.
 * The screen also sets the music stream volume, lets the user pick a ringtone saved under Y_PREF,
 * shows short dialogs about the saved alert sound, and hosts an adaptive banner ad loaded after
 * its container is laid out.
 */
package galtetia.batterychargealertmanagement;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import galtetia.batterychargealertmanagement.model.AppItem;
import galtetia.batterychargealertmanagement.common.task.SongScanTask;
import galtetia.batterychargealertmanagement.common.task.SongSearchTask;
import galtetia.batterychargealertmanagement.common.MediaUriUtils;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicActivity extends ListActivity {

    /**
     * The activity's built-in list; playSong reads items from this list's adapter, not from songs,
     * so every index used here counts adapter rows.
     */
    private ListView listView;

    /**
     * Handed to both the scan and the search task; this class itself never reads it.
     */
    private ArrayList<AppItem> songs = new ArrayList<>();

    /**
     * Adapter row of the current song, -1 until one is picked; btnPlayClicked does nothing while
     * it is below 0.
     */
    int currentIndex = -1;

    /**
     * Play/pause toggles on this flag rather than on mediaPlayer.isPlaying(), and updatePlayIcon
     * reads it to choose the icon.
     */
    private Boolean isPlaying = false;

    TextView timeText, titleText, artistText;

    MediaPlayer mediaPlayer;

    SeekBar progressSeekBar;
    
    SeekBar volumeSeekBar;

    Button playButton, prevButton;

    private boolean shuffle = false;

    /**
     * 1 while the repeat toggle is checked, else 0; the completion listener restarts the same song
     * on 1 and moves to the next row otherwise.
     */
    private int repeatMode;

    /**
     * Overwritten in onCreate from the launching intent's parentview extra, becoming null if that
     * extra is absent; this class does not read it afterwards.
     */
    private String parentView = "MAIN";

    ToggleButton repeatToggle;

    /**
     * Set once in onCreate(); playSong() gives it to a player it has to create again after Stop.
     */
    private MediaPlayer.OnCompletionListener completionListener;

    /**
     * Playback position in milliseconds, written by the progress updater, the progress bar
     * listener and pause, and used by seekTo when playback resumes.
     */
    int position = 0;
    /**
     * Formatted length of the current song, set once per song by playSong so each tick only
     * formats the current position.
     */
    String durationText = "";
    /**
     * Created during field initialisation on the main thread, so runnables posted here run on the
     * UI thread and may touch views.
     */
    Handler handler = new Handler();
    AudioManager audioManager = null;

    /**
     * Reposts itself every second while a player exists, so once started it keeps running until
     * the player is nulled or its callbacks are removed. Example: at 65,000 ms it sets the bar to
     * 65000 and shows 01:05 / durationText.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            // Once releasePlayer has nulled the field, the loop ends here without reposting.
            if (mediaPlayer == null) return;

            // While paused the views stay as they are, but the loop keeps polling every second.
            if (mediaPlayer.isPlaying()) {
                position = mediaPlayer.getCurrentPosition();
                progressSeekBar.setProgress(position);
                timeText.setText(formatTime(position) + " / " + durationText);
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Swaps the play button background between the pause and play selectors according to the
     * isPlaying field.
     */
    private void updatePlayIcon(boolean playing) {

        if (isPlaying) {
            playButton.setBackgroundResource(R.drawable.pause_btn_selector2);
        } else {
            playButton.setBackgroundResource(R.drawable.play_btn_selector2);
        }
    }

    /**
     * Turns milliseconds into a zero-padded mm:ss string using integer division, with minutes not
     * wrapped into hours. Example: 125,400 ms gives minutes 2 and seconds (125400 - 120000) / 1000
     * = 5, so 02:05; 3,723,000 ms gives 62:03.
     */
    private String formatTime(int timeMs) {

        int minutes = (int) Math.floor(timeMs / (60 * 1000));
        int second = (int) Math.floor(((timeMs - 60 * minutes * 1000) / 1000));

        String time = (minutes < 10 ? "0" + minutes : "" + minutes) + ":"
                + (second < 10 ? "0" + second : "" + second);
        return time;
    }

    /**
     * Converts the container width to density-independent pixels for an anchored adaptive banner,
     * using the full screen width when the container has not been measured yet. Example: 1080 px
     * at density 2.75 gives an ad width of 392 dp.
     */
    private AdSize computeAdSize(FrameLayout adContainer) {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Moves currentIndex one row forward, staying on the last row when already there, or picks a
     * random row when shuffle is set, then plays that row and scrolls the list to it. Example:
     * with 5 rows, currentIndex 4 stays 4 and the last song plays again, while -1 becomes row 0.
     */
    private void playNext() {
        if (listView == null) return;

        int pos;
        int len = listView.getCount();
        if (!shuffle) {
            if (currentIndex >= len - 1) {
                pos = len - 1;
                currentIndex = pos;
            } else {
                pos = currentIndex + 1;
                currentIndex = pos;
            }
        } else {
            pos = new Random().nextInt(len);
            currentIndex = pos;
        }

        // An empty list skips playback, but currentIndex has already been changed above.
        if (len > 0) {
            playSong(currentIndex);
            listView.smoothScrollToPosition(currentIndex);
        }
    }

    /**
     * Runs SongSearchTask with the typed text over the same list view and songs list that the scan
     * uses.
     */
    private void searchSongs(String searchText) {

        SongSearchTask songSearchTask = new SongSearchTask(this, listView, songs);
        songSearchTask.execute(searchText);
    }

    /**
     * Freeing the player and nulling the field stops progressUpdater at its next tick and makes
     * playSong build a fresh player.
     */
    private void releasePlayer() {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds the alert sound info text: a default two-line message, unless the media path saved
     * under asp still resolves, in which case the second line becomes the name saved under asn.
     * Any failure during the lookup keeps the default text.
     */
    private String buildSongInfo() {

        String info = getResources().getString(R.string.content_txt_49) + "\n" +
                getResources().getString(R.string.content_txt_50);

        SharedPreferences sharedPreferences = getSharedPreferences
                ("Y_PREF", MODE_PRIVATE);

        try {

            String ringToneUri = "content://media" + sharedPreferences.getString("asp", "");

            Uri uri = Uri.parse(ringToneUri);

            Boolean bExist = MediaUriUtils.exists(this.getApplicationContext(), uri);

            if (bExist) {

                info = getResources().getString(R.string.content_txt_49) +
                        "\n" + sharedPreferences.getString("asn", "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Runs from initAds through adContainer.post, so adContainer is already assigned; any earlier
     * banner in the container is removed before the new one is added.
     */
    private void loadBannerAd() {
        // Create the banner view.
        adView = new AdView(this.getApplicationContext());
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        adContainer.removeAllViews();
        adContainer.addView(adView);

        // Since we're loading the banner based on the adContainerView size, we need
        // to wait until this view is laid out before we can get the width.
        AdSize adSize = computeAdSize(adContainer);
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Public with a View argument so it can serve as a click handler; it only delegates to
     * playNext.
     */
    public void NextClicked(View view) {
        playNext();
    }

    /**
     * The banner owned by this activity; it is paused, resumed and destroyed along with the
     * activity lifecycle below.
     */
    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Opens the system ringtone picker with the stored ringToneUri preselected, silent hidden and
     * default shown; the choice comes back through onActivityResult. If the picker cannot be
     * started, a guide dialog explains this instead.
     */
    private void pickRingtone() {

        SharedPreferences sharedPreferences = getSharedPreferences
                ("Y_PREF", MODE_PRIVATE);

        try {
            String ringToneUri = sharedPreferences.getString("ringToneUri", "");
            Uri existingUri = Uri.parse(ringToneUri);

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);

            // Request code 777 must match the check in onActivityResult.
            startActivityForResult(intent, 777);
        } catch (Exception e) {

            showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24));
        }
    }

    /**
     * Wires views and listeners, sizes the volume bar from the music stream, starts the ads,
     * creates the player with the shared completion listener, and only then starts the background
     * song scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_music);

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is missing, so parentView can become null
            // here.
            parentView = intent.getStringExtra("parentview");
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Fallback range and level, used only if the audio service is unavailable.
        int maxVolume = 15;
        int curVolume = 10;

        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        playButton = findViewById(R.id.button3);
        prevButton = findViewById(R.id.prevSong);

        this.listView = getListView();

        progressSeekBar = findViewById(R.id.seekBar);
        // Draws the progress bar without a thumb.
        progressSeekBar.setThumb(null);
        volumeSeekBar = findViewById(R.id.seekVolumn);

        timeText = findViewById(R.id.totTime);
        // Relies on the label having a background in the layout, since getBackground() is used
        // without a null check.
        timeText.getBackground().setAlpha(0);
        titleText = findViewById(R.id.playGok);
        artistText = findViewById(R.id.playSinger);

        // 프로그레스바 표시 설정
        try {

            // 음악바.
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Records every change, including those made by progressUpdater, so position
                    // follows the bar.
                    position = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Pausing during a drag stops progressUpdater from moving the bar under the
                    // finger, because it only updates while the player is playing.
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Resume playback from the chosen position if it is paused.
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(position);
                        mediaPlayer.start();
                        isPlaying = true;
                        updatePlayIcon(isPlaying);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        // 볼륨바.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(curVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (audioManager != null) {
                    // Flag 0 changes the volume without showing the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Empty method.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Empty method.
            }
        });

        repeatToggle = findViewById(R.id.toggleButton);
        repeatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                repeatMode = isChecked ? 1 : 0;
            }
        });


        // Starts the list at its first row.
        if (listView != null) listView.smoothScrollToPosition(0);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });



        // Admob init start~
        initAds();
        // Admob init end~

        mediaPlayer = new MediaPlayer();

        // Got Media Player event.
        completionListener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                // Uses the field instead of mp; they are the same object because this listener is
                // only attached to the player held in the field.
                if (repeatMode == 1) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else {
                    playNext();
                }
            }
        };
        // Attached here and again in playSong whenever that method has to create a new player.
        mediaPlayer.setOnCompletionListener(completionListener);

        // Starts the background scan with the list view and songs list, after the player and its
        // listener exist.
        SongScanTask songLoader = new SongScanTask(this, listView, songs);
        songLoader.execute();
    }

    /**
     * Steps back one row and plays it; it returns at once when no song is current or the first row
     * is current. Example: currentIndex 3 plays row 2, while currentIndex 0 does nothing.
     */
    public void playPrevious() {

        if (listView == null || currentIndex <= 0) return;


        int len = listView.getCount();
        // An index above the row count is reset to -1, and the range check below then leaves it
        // unchanged.
        if (currentIndex > len) {
            currentIndex = -1;
        }

        int pos = currentIndex;
        if (pos > 0 && pos < len) {
            pos = currentIndex - 1;
            currentIndex = pos;
        }

        if (len > 0) {
            playSong(currentIndex);
            listView.smoothScrollToPosition(currentIndex);
        }
    }

    /**
     * Reuses the player by resetting it, or creates one with the shared completion listener after
     * a release, then loads the row's media, prepares it synchronously, starts it and updates
     * labels, bar and timer. Any exception, including one from an out-of-range index, is caught
     * and leaves the play icon showing play.
     */
    public void playSong(int songIndex) {


        try {
            AppItem selSong = (AppItem) listView.getAdapter().getItem(songIndex);

            // Play song  start
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(completionListener);
            }
            mediaPlayer.reset();

            try {

                // From Android 9 the media is opened through a content URI built from the item's
                // banner URI path; older versions pass the item's description as a path, falling
                // back to the content URI if that throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String path = "content://media" + selSong.getBannerUri().getPath();
                    Uri uri = Uri.parse(path);
                    mediaPlayer.setDataSource(this, uri);
                } else {
                    mediaPlayer.setDataSource(selSong.getDescription());
                }

            } catch (Exception e) {
                String path = "content://media" + selSong.getBannerUri().getPath();
                Uri uri = Uri.parse(path);
                mediaPlayer.setDataSource(this, uri);

            }

            // prepare() is synchronous, so the source is ready and getDuration below returns its
            // length.
            mediaPlayer.prepare();
            mediaPlayer.start();
            isPlaying = true;

            playButton.setBackgroundResource(R.drawable.pause_btn_selector2);
            // udpdate seekbar, song name and artist name text view.

            String title = selSong.getPackageName();
            // Names longer than 16 characters are cut to 15 plus an ellipsis; a name of exactly 16
            // is kept. Example: a 20-character title shows its first 15 characters followed by
            // "...".
            int strlen = title.length();
            if (strlen > 16) {
                title = title.substring(0, 15) + "...";
            }
            titleText.setText(title);

            // The artist label is filled from getTitle and shortened by the same rule.
            String artist = selSong.getTitle();
            strlen = artist.length();
            if (strlen > 16) {
                artist = artist.substring(0, 15) + "...";
            }
            artistText.setText(artist);

            int duration = mediaPlayer.getDuration();

            durationText = formatTime(duration);
            // The bar's maximum is in milliseconds, the same unit as getCurrentPosition in
            // progressUpdater.
            progressSeekBar.setMax(duration);
            // The first refresh comes 800 ms after starting, then progressUpdater repeats every
            // second.
            handler.postDelayed(progressUpdater, 800);
            // Play song.           END~
        } catch (Exception e) {
            e.printStackTrace();
            // A song that cannot be opened leaves the player reset, so nothing plays now.
            isPlaying = false;
            updatePlayIcon(isPlaying);
        }
    }

    /**
     * Shows a search dialog whose close button dismisses it and then searches with the entered
     * text, with no check for empty text.
     */
    public void onBtnSearch(View view) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_search_view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button button = dialog.findViewById(R.id.btnClose);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int btnId = v.getId();
                if (btnId == R.id.btnClose) {

                    EditText searchText = dialog.findViewById(R.id.searchText);

                    if (!isFinishing() && dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    // The search runs after the dialog is dismissed and receives the raw text.
                    searchSongs(searchText.getText().toString());
                }
            }
        });

        dialog.show(); // 다이얼로그 보여주기.
    }


    /**
     * Shows a one-button message dialog unless the activity is finishing; any exception while
     * building it is swallowed, so nothing appears.
     */
    public void showConfirmDialog(String text) {

        try {
            if (this.isFinishing() == false) {
                final Dialog dialog = new Dialog(this);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 없애기.
                dialog.setContentView(R.layout.dialog_confirm);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView contentView = dialog.findViewById(R.id.txtContent);
                contentView.setText(text);

                Button button = dialog.findViewById(R.id.buttonConfirm);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int id = v.getId();

                        if (id == R.id.buttonConfirm) {
                            if (!isFinishing() && dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                });

                dialog.show(); // 다이얼로그 보여주기.
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows a title and message that close themselves after 3 seconds; the Timer cancels itself on
     * its first run so its thread ends.
     */
    public void showGuideDialog(String title, String text) {

        try {
            if (this.isFinishing() == false) {
                final Dialog dialog = new Dialog(this);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 없애기.
                dialog.setContentView(R.layout.dialog_guide);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView contentView = dialog.findViewById(R.id.txt_content);
                TextView targetTitle = dialog.findViewById(R.id.txtTitle);

                targetTitle.setText(title);
                contentView.setText(text);

                dialog.show(); // 다이얼로그 보여주기.

                Timer timer = new Timer();

                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();

                        if (!isFinishing() && dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                }, 3000);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Starts Mobile Ads initialisation without waiting for it, then defers the banner load with
     * post so that the container has been laid out and has a width for computeAdSize.
     */
    public void initAds() {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainer = findViewById(R.id.ad_view_container);

        adContainer.post(
                new Runnable() {
                    @Override
                    public void run() {
                        loadBannerAd();
                    }
                });

    }

    /**
     * Asks for confirmation: Cancel only closes the dialog, while Confirm clears the saved alert
     * choice, setting isRingTone to false and asp, asn and aiu to empty, and then shows a short
     * guide message.
     */
    public void showQuestionDialog(String text) {

        try {
            if (this.isFinishing() == false) {
                final Dialog dialog = new Dialog(this);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 없애기.
                dialog.setContentView(R.layout.activity_question_dialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView contentView = dialog.findViewById(R.id.txtContent);
                contentView.setText(text);

                Button button = dialog.findViewById(R.id.buttonCancel);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int id = v.getId();

                        if (id == R.id.buttonCancel) {
                            if (!isFinishing() && dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                });


                button = dialog.findViewById(R.id.buttonConfirm);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int id = v.getId();

                        if (id == R.id.buttonConfirm) {
                            if (!isFinishing() && dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }

                            SharedPreferences sharedPreferences = getSharedPreferences("Y_PREF", MODE_PRIVATE);
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putBoolean("isRingTone", false);
                            edit.putString("asp", "");
                            edit.putString("asn", "");
                            edit.putString("aiu", "");
                            // apply writes to disk in the background, but the in-memory values
                            // change at once, so later reads in this process see the reset.
                            edit.apply();

                            showGuideDialog(getResources().getString(R.string.info_info_text),
                                    getResources().getString(R.string.content_txt_48));
                        }
                    }
                });

                dialog.show(); // 다이얼로그 보여주기.
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows which alert sound is set: the song info from buildSongInfo when isRingTone is false,
     * otherwise the title of the stored ringtone. If the ringtone lookup throws, the song info is
     * shown instead.
     */
    public void btnHelpClicked(View view) {

        if (!isFinishing()) {

            try {
                SharedPreferences sharedPreferences = getSharedPreferences(
                        "Y_PREF", MODE_PRIVATE);

                String infoText;

                if (sharedPreferences.getBoolean("isRingTone", false) == false) {

                    infoText = buildSongInfo();
                } else {

                    String ringToneUri = sharedPreferences.getString("ringToneUri", "");
                    Uri uri = Uri.parse(ringToneUri);
                    RingtoneManager ringManager = new RingtoneManager(this);
                    Ringtone ringTone = RingtoneManager.getRingtone(this, uri);
                    // getRingtone returns null when no ringtone can be made from the URI; getTitle
                    // then throws and the catch below shows the song info.
                    infoText = getResources().getString(R.string.content_txt_49) + "\n" + ringTone.getTitle(this);
                }

                showConfirmDialog(infoText);
            } catch (Exception e) {

                String infoText = buildSongInfo();
                showConfirmDialog(infoText);
            }
        }
    }

    /**
     * Only opens the reset question; the clearing itself happens in the Confirm handler of
     * showQuestionDialog.
     */
    public void btnInitClicked(View view) {

        showQuestionDialog(getResources().getString(R.string.content_txt_47));
    }

    /**
     * Toggles pause and resume on the existing player and does nothing until a song has been
     * chosen. Pausing saves the position so that resuming can seek back to it.
     */
    public void btnPlayClicked(View view) {

        if (mediaPlayer != null && currentIndex >= 0) {

            if (isPlaying) {
                position = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
                isPlaying = false;
            } else {
                mediaPlayer.start();
                mediaPlayer.seekTo(position);
                isPlaying = true;
            }

            updatePlayIcon(isPlaying);
        }
    }

    /**
     * Handles only a successful return from the picker opened by pickRingtone. A non-null picked
     * URI is saved as ringToneUri with isRingTone true, which makes btnHelpClicked report the
     * ringtone, and a guide dialog confirms this for 2 seconds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 777) {

            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null URI leaves the saved choice and flags unchanged.
            if (uri != null) {
                String path = uri.toString();

                SharedPreferences sharedPreferences = getSharedPreferences
                        ("Y_PREF", MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("ringToneUri", path);
                edit.putBoolean("isRingTone", true);
                edit.apply();


                final Dialog dialog = new Dialog(this);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 없애기.
                dialog.setContentView(R.layout.dialog_guide);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView contentView = dialog.findViewById(R.id.txt_content);
                TextView targetTitle = dialog.findViewById(R.id.txtTitle);

                targetTitle.setText(R.string.info_info_text);
                contentView.setText(R.string.info_song_complete_text);

                dialog.show(); // 다이얼로그 보여주기.

                java.util.Timer timer = new java.util.Timer();

                timer.schedule(new java.util.TimerTask() {
                    public void run() {
                        timer.cancel();
                        if (!isFinishing() && dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }

                }, 2000);
            }
        }
    }

    /**
     * Click handler that only opens the ringtone picker.
     */
    public void onBtnRingTone(View view) {
        pickRingtone();
    }

    /**
     * Destroys the banner, releases the player and removes pending progress callbacks before the
     * superclass call, so no tick runs on a destroyed screen.
     */
    @Override
    protected void onDestroy() {

        if (adView != null) {
            adView.destroy();
        }

        releasePlayer();
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    /**
     * Makes the tapped row current, fades it in from 30% opacity over 4 seconds and plays it. The
     * parameter named position hides the field of the same name, so the stored playback position
     * is not changed here.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Play song by click.

        currentIndex = position;

        Animation anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setDuration(4000);

        v.startAnimation(anim);

        playSong(position);
    }

    @Override
    public void onBackPressed() {
        // Releasing before finishing stops playback together with the screen, and the caller
        // receives RESULT_OK.
        releasePlayer();
        setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public void onPause() {

        // The banner is paused before the superclass call here and resumed after it in onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Finishes without releasing the player or setting a result; the player is released later in
     * onDestroy.
     */
    public void onBtn2Clicked(View view) {
        this.finish();
    }

    /**
     * Stops the progress refresh and frees the player; a later playSong creates a new one with the
     * saved completion listener.
     */
    public void onsssClick(View view) {
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
    }

    /**
     * Same steps as onBackPressed: release the player, return RESULT_OK and finish.
     */
    public void onCloseBtnClicked(View view) {
        releasePlayer();
        setResult(RESULT_OK);
        this.finish();
    }
}
