package galtetia.batterychargealertmanagement.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

/**
 * Built with a context rather than started as an Activity, and it reads "Y_PREF" through that
 * context. The music volume it changes is restored in onUtteranceCompleted, or in onInit when the
 * engine fails or the language is not supported.
 */
public class TtsSpeaker extends BasePrefActivity implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	private Context context;
    private TextToSpeech tts = null;
    private String pendingText;
    private int savedVolume = 0;
    
    private AudioManager audioManager;
    
    public TtsSpeaker(Context context) {
        this.context = context;
        this.audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        // The current music volume is saved before it is overridden with "nVolume", whose default
        // is 5.
        this.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("Y_PREF", MODE_PRIVATE);
        int alertVolume = sharedPreferences.getInt("nVolume", 5);
        
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alertVolume, AudioManager.FLAG_PLAY_SOUND);
    }

    public static void requestTtsInstall(Context context) {
        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
	/**
	 * Only a call made while no engine exists starts speech. While an engine exists, the call
	 * returns false and the text is dropped.
	 */
	public boolean speak(String text) {
        if(tts == null) {
        	//set pending text
        	pendingText = text;
        	//init TTS engine
            tts = new TextToSpeech(context, this);
            
            return true;
            
        } else {
		    return false;
        }
    }

	@Override
	public void onInit(int status) {
		try {
            if (status == TextToSpeech.SUCCESS) {
                Locale currentLocale = Locale.getDefault();
                int result = tts.setLanguage(currentLocale);

                if (result != TextToSpeech.LANG_MISSING_DATA
                        && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setSpeechRate(0.9f);
                    tts.setOnUtteranceCompletedListener(this);
                    HashMap<String, String> params = new HashMap<String, String>();
                    // This utterance id is used only on the pre-Lollipop path. Newer versions use
                    // this object's hashCode as the id.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    	final String utteranceId = "" + hashCode();
                        tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                    } else {
                        tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, params);
                    }
                    return;
                }
            }
            // A failed init or an unsupported language restores the music volume and shuts the
            // engine down and drops it, so the next speak creates a new one.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
            if (tts != null) tts.shutdown();
            tts = null;
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
        if(audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC
                    , savedVolume
                    , AudioManager.FLAG_PLAY_SOUND);
        }
        
        // Shutting down and nulling the engine lets the next speak call start again.
        tts.shutdown();
        tts = null;
	}
}
