/*
 * Plays songs from the list shown in this ListActivity through one MediaPlayer, and lets the user
 * pick a ringtone or reset the stored alert sound kept in the "Y_PREF" preferences. onCreate wires
 * the seek bars, repeat toggle and previous button, starts the banner ad, creates the player with
 * a completion listener that restarts or advances, then hands the list view and song list to a
 * SongScanTask. playSong resets and prepares the player for an adapter item, fills in the title,
 * artist and duration, and posts progressUpdater, which re-posts itself every second. Callbacks
 * share mediaPlayer, currentIndex, playing and savedPosition: pausing stores the position and
 * resuming seeks back to it. Releasing the player sets the field to null, and playSong creates a
 * new one on demand.
 */
package galtetia.batterychargealertmanagement;

import android.app.Dialog;
import android.app.ListActivity;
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
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import galtetia.batterychargealertmanagement.common.MediaUriUtils;
import galtetia.batterychargealertmanagement.common.task.SongScanTask;
import galtetia.batterychargealertmanagement.common.task.SongSearchTask;
import galtetia.batterychargealertmanagement.model.AppItem;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class YellowMusicActivity extends ListActivity {
    private ListView listView;
    private AdView adView;
    private FrameLayout adContainer;
    MediaPlayer mediaPlayer;
    /**
     * Adapter position of the current song; -1 until a row is clicked, and btnPlayClicked does
     * nothing while it is negative.
     */
    int currentIndex = -1;
    private ArrayList<AppItem> songs = new ArrayList<>();

    /**
     * True after playSong starts or a paused song resumes; NextClicked and the previous button act
     * only while it is true, and btnPlayClicked uses it to choose between pause and resume.
     */
    private Boolean playing = false;
    /**
     * When true, playNext picks a random position instead of the next one.
     */
    private boolean shuffle = false;
    /**
     * 1 while the repeat toggle is checked, 0 otherwise; the completion listener restarts the
     * current song when it is 1.
     */
    private int repeatMode;

    /**
     * Playback position in milliseconds, written by progressUpdater, by pausing and by the
     * progress bar's onProgressChanged; resuming and releasing the seek bar both seek to it.
     */
    int savedPosition = 0;
    SeekBar progressBar;
    SeekBar volumeBar;
    /**
     * Formatted duration of the current song, shown after the running position, e.g. "01:05 /
     * 03:20".
     */
    String totalTime = "";
    TextView totalTimeView,titleView,artistView;
    /**
     * Schedules progressUpdater; onsssClick and onDestroy remove its callbacks to end the update
     * loop.
     */
    Handler handler = new Handler();
    // 오디오 매니저 추가
    AudioManager audioManager = null;
    Button playButton,prevButton ;
    ToggleButton repeatToggle;
    // onCreate sets it; playSong gives it to a player it creates again after Stop.
    private MediaPlayer.OnCompletionListener completionListener;

    /**
     * Moves the progress bar and time label once a second while the player is playing; while
     * paused it keeps re-posting itself without updating, so updates resume with playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning here ends the loop, because the re-post below is skipped.
            if (mediaPlayer == null) return;
            if (mediaPlayer.isPlaying()) {
                savedPosition = mediaPlayer.getCurrentPosition();
                progressBar.setProgress(savedPosition);
                totalTimeView.setText(formatTime(savedPosition) + " / " + totalTime);
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Uses integer division to split milliseconds into whole minutes and leftover seconds, each
     * padded to two digits: 125300 ms gives minutes 2 and seconds (125300 - 120000) / 1000 = 5, so
     * "02:05". Minutes above 99 print with three or more digits.
     */
    private String formatTime(int ms) {
        int minutes = (int) Math.floor(ms / (1000 * 60));
        int seconds = (int) Math.floor((ms - (minutes * 1000 * 60))/1000);
        return (minutes < 10? "0" + minutes : "" + minutes)
                + ":" + (seconds < 10? "0" + seconds : "" + seconds);
    }

    /**
     * The adaptive banner needs its width in density-independent units, so the container width in
     * pixels is divided by the density, e.g. 1080 px at density 2.75 gives 392. A container that
     * reports width 0 (not yet laid out) falls back to the full screen width.
     */
    private AdSize computeAdSize(FrameLayout adContainer) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float scale = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();
        if (adWidthPixels == 0) adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / scale);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds the text naming the stored alert song: the saved path "asp" is appended to the
     * MediaStore authority to form a content URI, and if MediaUriUtils reports that it exists the
     * saved name "asn" is shown, otherwise the content_txt_50 text. Any exception leaves the
     * fallback message set before the try.
     */
    private String buildInfoMessage() {
        String msg = getResources().getString(R.string.content_txt_49)+"\n" + getResources().getString(R.string.content_txt_50);
        String uriText;
        SharedPreferences pref = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        try {
            uriText = "content://" + MediaStore.AUTHORITY + pref.getString("asp", "");
            Uri uri = Uri.parse(uriText);
            if (MediaUriUtils.exists(getApplicationContext(), uri)) {
                String title = pref.getString("asn", "");
                msg = getResources().getString(R.string.content_txt_49) + "\n" + title ;
            } else {
                msg = getResources().getString(R.string.content_txt_49)+"\n" + getResources().getString(R.string.content_txt_50);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Setting the field to null after release is what progressUpdater, btnPlayClicked and the seek
     * listeners check, and it makes playSong build a new player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release(); mediaPlayer = null;
        }
    }

    /**
     * Creates a fresh AdView on each call and replaces whatever the container holds before sizing
     * it from the container; initAds runs this through the container's post queue.
     */
    private void loadBannerAd() {
        adView = new AdView(getApplicationContext() );
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = computeAdSize(adContainer);
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * Advances currentIndex and plays that song, scrolling the list to it. In order it does not
     * wrap: on the last of 10 songs (index 9) it stays at 9 and replays it. With shuffle any
     * position 0..len-1 can come up, including the current one. In order with an empty list
     * currentIndex becomes -1 and nothing plays.
     */
    private void playNext() {
        if(listView == null) return;
        int len = listView.getCount();
        if (!shuffle) {
            if (currentIndex >= (len - 1))
                currentIndex = len - 1;
            else
                currentIndex++;
        } else {
            Random random = new Random();
            currentIndex = random.nextInt(len);
        }
        if(len>0) {
            playSong(currentIndex);
            listView.smoothScrollToPosition(currentIndex);
        }
    }

    /**
     * Starts a SongSearchTask with the typed text, the list view and the same songs list the scan
     * task received in onCreate.
     */
    private void searchSongs(String query) {
        if (query.isEmpty()) {
        }
        SongSearchTask task = new SongSearchTask(this, listView, songs) ;
        task.execute(query);
    }
    /**
     * Shows the pause image while playing and the play image otherwise, so the button shows what a
     * press will do.
     */
    private void updatePlayButton(boolean playing) {
        if (playing){
            playButton.setBackgroundResource(R.drawable.pause_btn_selector2);
        } else {
            playButton.setBackgroundResource(R.drawable.play_btn_selector2);
        }
    }

    /**
     * Opens the system ringtone picker with the URI saved under "ringToneUri" preselected and the
     * silent choice hidden; the pick returns to onActivityResult under request code 777. If
     * building or launching the intent throws, a guide dialog with cont_24 is shown instead.
     */
    private void pickRingtone() {
        SharedPreferences pref = getSharedPreferences("Y_PREF", MODE_PRIVATE);
        try {
            String savedUri = pref.getString("ringToneUri", "");
            Uri uri = Uri.parse(savedUri);
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            startActivityForResult(intent, 777);
        } catch (Exception e) {
            showGuideDialog(getResources().getString(R.string.info_info_text),
                    getResources().getString(R.string.cont_24));
        }
    }

    /**
     * Ignored unless a song is playing, like the previous button.
     */
    public void NextClicked(View v) {
        if(playing) playNext();
    }

    /**
     * Acts only when currentIndex is above 0: from 3 it steps to 2, plays that song and scrolls
     * the list to it. At 0, or -1 before any song was chosen, nothing happens, so the first song
     * is not restarted.
     */
    public void playPrevious() {
        if(listView == null) return;
        int len = listView.getCount();
        if (currentIndex > 0 ) {
            if(currentIndex > len) currentIndex = -1;
            if( currentIndex > 0 && currentIndex < len)
                currentIndex--;
            if(len>0) {
                playSong(currentIndex);
                listView.smoothScrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Shows which alert sound is set: when "isRingTone" is true the title comes from the ringtone
     * at the saved "ringToneUri", otherwise buildInfoMessage describes the stored song. If the
     * ringtone lookup throws, the buildInfoMessage text is shown instead.
     */
    public void btnHelpClicked(View v) {
        if (!isFinishing()) {
            try {
                SharedPreferences pref = getSharedPreferences("Y_PREF", MODE_PRIVATE);
                boolean isRingTone = pref.getBoolean("isRingTone", false);
                String message;
                if (!isRingTone) {
                    message = buildInfoMessage();
                } else {
                    String uriText = pref.getString("ringToneUri", "");
                    Uri uri = Uri.parse(uriText);
                    RingtoneManager ringtoneManager = new RingtoneManager(this);
                    Ringtone ringtone = ringtoneManager.getRingtone(this, uri);
                    String title = ringtone.getTitle(this);
                    message =  getResources().getString(R.string.content_txt_49) + "\n" + title;
                }
                showConfirmDialog(message);
            } catch (Exception e) {
                String message = buildInfoMessage();
                showConfirmDialog(message);
            }
        }
    }

    /**
     * Only asks for confirmation; the stored alert choice is cleared by the confirm button in
     * showResetDialog.
     */
    public void btnInitClicked(View v) {
        String message = getResources().getString(R.string.content_txt_47);
        showResetDialog(message);
    }

    /**
     * Pauses or resumes the loaded song; does nothing before a player exists or a row has been
     * chosen.
     */
    public void btnPlayClicked(View v) {
        if(mediaPlayer==null || currentIndex<0) return;
        if (playing) {
            savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            playing = false;
        } else {
            // The player is started first and then moved to the position saved at pause, or to
            // where the progress bar was last set.
            mediaPlayer.start();
            mediaPlayer.seekTo(savedPosition);
            playing = true;
        }
        updatePlayButton(playing);
    }

    /**
     * Starts the Mobile Ads SDK without waiting for its completion callback, then loads the banner
     * by posting to the ad container's queue.
     */
    public void initAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        adContainer = findViewById(R.id.ad_view_container);
        adContainer.post(new Runnable() {
            @Override
            public void run() {loadBannerAd();}
        });
    }

    /**
     * Shows message in a title-less dialog with a transparent window background and a confirm
     * button that dismisses it. Nothing is shown while the activity is finishing, and any
     * exception while building the dialog is swallowed, so no dialog appears.
     */
    public void showConfirmDialog(String message) {
        try {
            if (isFinishing()) return;
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.yellow_dialog_confirm);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView messageText = dialog.findViewById(R.id.txtContent);
            messageText.setText(message);

            Button btnConfirm = dialog.findViewById(R.id.buttonConfirm);
            btnConfirm.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.buttonConfirm:
                            if (isFinishing()) return;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            break;
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {}
    }

    /**
     * Two-button question dialog: cancel only dismisses it, while confirm dismisses it and clears
     * the stored alert choice.
     */
    public void showResetDialog(String message) {
        try {
            if (isFinishing()) return;
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.yellow_activity_question_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView messageText = dialog.findViewById(R.id.txtContent);
            messageText.setText(message);
            Button btnCancel = dialog.findViewById(R.id.buttonCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.buttonCancel:
                            if (isFinishing()) return;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            break;
                    }
                }
            });

            Button btnConfirm = dialog.findViewById(R.id.buttonConfirm);
            btnConfirm.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.buttonConfirm:
                            if (!isFinishing()) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                            SharedPreferences.Editor editor =
                                    getSharedPreferences("Y_PREF",MODE_PRIVATE).edit();
                            // After this reset "isRingTone" is false and "asp", "asn" and "aiu"
                            // are empty, so btnHelpClicked goes through buildInfoMessage again.
                            editor.putBoolean("isRingTone",false);
                            editor.putString("asp","");
                            editor.putString("asn","");
                            editor.putString("aiu","");
                            // apply writes to disk in the background, but later reads through
                            // SharedPreferences in this process see the new values at once.
                            editor.apply();
                            String message = getResources().getString(R.string.content_txt_48);
                            showGuideDialog(getResources().getString(R.string.info_info_text),message);
                            break;
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {}
    }

    /**
     * Shows a titled message that closes itself after 3 seconds. Timer runs its task on its own
     * background thread, so the task cancels the timer to end that thread, and it checks
     * isFinishing and isShowing before dismissing.
     */
    public void showGuideDialog(String title, String message) {
        try {
            if (isFinishing()) return;
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.yellow_dialog_guide);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView contentText = dialog.findViewById(R.id.txt_content);
            contentText.setText(message);
            TextView titleText = dialog.findViewById(R.id.txtTitle);
            titleText.setText(title);

            dialog.show();
            Timer timer;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    if (isFinishing()) return;
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }, 3000);
        } catch (Exception e) {}
    }

    /**
     * Handles the ringtone picker started with code 777: a picked URI is saved as "ringToneUri"
     * with "isRingTone" set true, which btnHelpClicked then reads, and a notice dialog closes
     * itself after 2 seconds. A cancelled picker or a null pick leaves the stored choice
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode , int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        if(resultCode == RESULT_OK && requestCode == 777)
        {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // 선택한 음악 파일이나 기본 알람음이 있으면
            if(uri != null)
            {
                // 선택한 URI 내용 문자열 변환.
                String uriString = uri.toString();
                SharedPreferences.Editor editor =
                        getSharedPreferences("Y_PREF",MODE_PRIVATE).edit();
                editor.putString("ringToneUri", uriString);
                editor.putBoolean("isRingTone",true);
                editor.apply();
                // Built here rather than through showGuideDialog, with a 2-second instead of a
                // 3-second close.
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.yellow_dialog_guide);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView contentText = dialog.findViewById(R.id.txt_content);
                contentText.setText(R.string.info_song_complete_text);
                TextView titleText =
                        dialog.findViewById(R.id.txtTitle);
                titleText.setText(R.string.info_info_text);

                dialog.show();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        if (isFinishing()) return;
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }, 2000);
            }
        }
    }
    /**
     * Releases the player and reports RESULT_OK, then finishes; the default back handling is not
     * called.
     */
    @Override
    public void onBackPressed() {
        releasePlayer();
        setResult(RESULT_OK);
        finish();
    }
    /**
     * Finishes without calling setResult, so the caller gets the default RESULT_CANCELED; the
     * player is released later in onDestroy.
     */
    public void onBtn2Clicked(View v) {
        finish();
    }

    public void onBtnRingTone(View v) {
        pickRingtone();
    }

    /**
     * The close button both dismisses the search dialog and runs searchSongs with the typed text,
     * so closing with an empty field still starts a search.
     */
    public void onBtnSearch(View v) {
        // 음악 검색하기 위해서 최상단에 검색대화창띄우기.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yellow_dialog_search_view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 닫기 버튼
        Button close = dialog.findViewById(R.id.btnClose);
        close.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    //닫기
                    case R.id.btnClose:
                        EditText editView = dialog.findViewById(R.id.searchText);
                        if (!isFinishing()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        searchSongs(editView.getText().toString());
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Same exit as the back key: release, RESULT_OK, finish.
     */
    public void onCloseBtnClicked(View v) {
        releasePlayer();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yellow_activity_music);
        Intent intent = getIntent();
        if(intent!=null)
            intent.getStringExtra("parentview");

        // 오디오 매니저 인식
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Fallback maximum and current volume, used only if the audio service is unavailable.
        int nMaxVolume = 15;
        int nCurrentVolume = 10;
        // 최대 볼륨값과 현재 볼륨값을 가져온다.
        if (audioManager != null) {
            nMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            nCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        playButton = findViewById(R.id.button3);
        prevButton = findViewById(R.id.prevSong);
        listView = getListView();
        progressBar = findViewById(R.id.seekBar);
        // With no thumb the bar reads as a progress display, yet touches still reach the listener
        // below.
        progressBar.setThumb(null);
        volumeBar = findViewById(R.id.seekVolumn);
        totalTimeView = findViewById(R.id.totTime);
        // Makes the label's background fully transparent.
        totalTimeView.getBackground().setAlpha(0);
        titleView = findViewById(R.id.playGok);
        artistView = findViewById(R.id.playSinger);
        try {
            // onProgressChanged fires both for drags and for progressUpdater's setProgress calls,
            // so savedPosition always follows the bar; grabbing the bar pauses playback and
            // releasing it resumes at the new position.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // 진행 값이 바뀔 때 호출
                    savedPosition = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // 바를 잡았을 때
                    if (mediaPlayer != null)
                        mediaPlayer.pause();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // 바를 놓았을 때
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(savedPosition);
                        mediaPlayer.start();
                        playing = true;
                        updatePlayButton(playing);
                    }
                }
            });
        } catch (Exception e) {e.printStackTrace();}
        // The bar's range matches the stream's volume steps, so its progress can be passed
        // straight to setStreamVolume.
        volumeBar.setMax(nMaxVolume);               // 가장 큰 볼륨 설정.
        volumeBar.setProgress(nCurrentVolume);  //현재 음량으로 설정.
        // 볼륨 컨트롤 이벤트 리스너
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            //progress 변수는 seekbar에 설정해놓은 progress 값 범위내에서 사용자가 터치한 바의 상태값
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //fromUser는 이벤트 발생했을시 true 추후 UI변경된값이면 false
                if (audioManager != null) {
                    // Flag 0 changes the music stream volume without showing the system volume
                    // panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 바를 잡았을 때
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 바를 놓았을 때

            }
        });
        // 반복 재생 토글버튼 설정 부분
        repeatToggle = findViewById(R.id.toggleButton);
        repeatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Read by the completion listener when a song ends, so toggling takes effect at
                // the next song end.
                repeatMode = isChecked ? 1 : 0;
            }
        });
        // 화면리스트 목록 상단으로 이동
        if (listView != null) {
            // Starts the list at its first row.
            listView.smoothScrollToPosition(0);
        }
        // 이전곡 버튼
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like NextClicked, the previous button does nothing while playback is stopped or
                // paused.
                if(playing) playPrevious();
            }
        });
        // 광고 초기화를 한다.
        initAds();
        // Created before any song is chosen; playSong resets it before setting a data source.
        mediaPlayer = new MediaPlayer();
        // Uses the mediaPlayer field rather than mp. With repeat on it seeks to 0 and restarts the
        // same song; otherwise playNext advances, and at the end of the list that replays the last
        // song.
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (repeatMode == 1) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else playNext();
            }
        };
        mediaPlayer.setOnCompletionListener(completionListener);
        // The scan task gets the same list view and songs list that searchSongs later passes to
        // the search task.
        SongScanTask task = new SongScanTask(this, listView, songs);
        task.execute();
    }

    /**
     * Destroys the banner, releases the player and removes pending progress updates; with the
     * player null, a progressUpdater run would also stop by itself.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) { adView.destroy(); }
        releasePlayer();
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    /**
     * Stores the clicked position so next and previous step from it, fades the row in from 30%
     * opacity over 4 seconds, and plays the song.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        currentIndex = position;
        // 클릭될때 잠깐 애니메이션 위해
        AlphaAnimation animation1 = new AlphaAnimation(0.3f, 1.0f);
        animation1.setDuration(4000);
        v.startAnimation(animation1);
        playSong(position);
    }

    /**
     * The banner is paused and resumed with the activity.
     */
    @Override
    public void onPause() {
        if (adView != null) {adView.pause();}
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {adView.resume();}
    }

    /**
     * Stops the progress loop and releases the player; playing and currentIndex keep their values.
     */
    public void onsssClick(View v) {
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
    }


    /**
     * Loads the adapter item at songIndex and plays it synchronously: reset puts a reused player
     * back in its idle state so a new source can be set, and prepare blocks until it is ready. On
     * Android P and newer the source is a MediaStore content URI built from the item's banner URI
     * path; on older versions the description is used as a path, and if that throws the content
     * URI is tried. Any failure, an invalid index included, is caught and printed, and the steps
     * after it do not run.
     */
    public void playSong(int songIndex) {
        try {
            AppItem song = (AppItem) listView.getAdapter().getItem(songIndex);
            // The player may have been released by onsssClick, so it is created again on demand,
            // with the completion listener that repeat and auto-advance rely on.
            if( mediaPlayer == null ) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(completionListener);
            }
            mediaPlayer.reset();
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Uri contentUri = Uri.parse("content://" + MediaStore.AUTHORITY + song.getBannerUri().getPath());
                    mediaPlayer.setDataSource(this, contentUri);
                } else {
                    mediaPlayer.setDataSource(song.getDescription());
                }
            } catch(Exception e ) {
                Uri contentUri = Uri.parse("content://" + MediaStore.AUTHORITY + song.getBannerUri().getPath());
                mediaPlayer.setDataSource(this, contentUri);
            }
            mediaPlayer.prepare();
            mediaPlayer.start();
            playing = true;
            playButton.setBackgroundResource(R.drawable.pause_btn_selector2);
            String title = song.getPackageName();
            // Texts longer than 16 characters become their first 15 plus "...", so a 20-character
            // title shows as 18 characters; exactly 16 characters are kept.
            if(title.length() > 16 ) {
                title = title.substring(0, 15)+"...";
            }

            titleView.setText(title);

            // The artist line comes from getTitle and is shortened the same way.
            String artist = song.getTitle();
            if( artist.length() > 16 ){
                artist = artist.substring(0,15)+"...";
            }
            artistView.setText(artist);
            // The duration in milliseconds sets both the label and the bar's maximum, so bar
            // values are milliseconds, the same unit as savedPosition and seekTo.
            totalTime = formatTime(mediaPlayer.getDuration());
            progressBar.setMax(mediaPlayer.getDuration());
            // Starts the progress loop 800 ms after playback begins.
            handler.postDelayed(progressUpdater, 800);
        } catch(Exception e) {e.printStackTrace();}
    }

}
