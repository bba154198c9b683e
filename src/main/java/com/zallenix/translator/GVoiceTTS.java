/*
 * Plays a translated word aloud along two paths that share one MediaPlayer slot and a request
 * counter. speakText asks ZallenixTranslate for a prepared player on a background thread and arms
 * a 25-second timer; VoiceHandler either plays the returned player, reports a final failure, or
 * falls back to playTTS. playTTS synthesizes the text with the device TextToSpeech engine into a
 * cache WAV file and plays that. Each play call increments id, and every handler, timer task and
 * synthesis callback compares its captured id with it, so late results from older requests are
 * dropped. Results reach the hosting MainActivity or ImageTranslator as
 * startPlay/finishPlay/showMessage calls.
 */
package com.zallenix.translator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.zallenix.translate.ZallenixTranslate;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GVoiceTTS {
	
	/**
	 * Used both as the Android context and as the UI callback target; only MainActivity and
	 * ImageTranslator receive UI calls, while any other context only gets the handler messages.
	 */
	private Context c;
	public String current_word;
	public String current_locale;
	/**
	 * The single player shared by both paths; whichever path delivers audio replaces it, and
	 * stopPlaying only pauses and rewinds it so replay and resume keep working.
	 */
	private MediaPlayer current_player;
	/**
	 * File behind the last played audio: the cache WAV on the device path, the handler's
	 * "filepath" on the online path; clear deletes it.
	 */
	public String path;
	
	/**
	 * True while the device engine path (playTTS) is the active one, false after speakText starts
	 * an online request.
	 */
	public boolean isTTSPath=false;
	AudioManager audioManager;
	
	VoiceHandler voice_handler;
	/**
	 * Speech rate handed to the engine or the online call, unlike playbackSpeed, which only
	 * changes player speed.
	 */
	private float rate = 1;
	
	TTSHandler tts_handler;
	private static final String TTS_TEMP_FILENAME = "tts_temp.wav";
	/**
	 * Set once the engine's onInit reports SUCCESS; until then playTTS launches the data-check
	 * activity instead of speaking.
	 */
	private boolean tts_prepare;
	private TextToSpeech mTts;
	/**
	 * Request counter; incremented by every playTTS and speakText call, so a captured value that
	 * no longer matches marks a superseded request.
	 */
	int id=0;
	VoiceTimerTask timer_task;
	
	public OnAudioFocus onAudioFocus;
	
	/**
	 * Data and code from the online path's failure, kept so an engine init failure can report
	 * them; the code stays -1 when the online path never failed.
	 */
	private Bundle online_result;
	private int online_result_code = -1;
	private float playbackSpeed = 1;
	
	public GVoiceTTS(Context context){
		c = context;

		tts_prepare=false;
		audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
	}
	/**
	 * Any focus change other than a full gain (permanent loss, transient loss or ducking) stops
	 * playback; regaining focus does not resume it.
	 */
	class OnAudioFocus implements AudioManager.OnAudioFocusChangeListener {

	    @Override
	    public void onAudioFocusChange(int focusChange) {

	        switch (focusChange) {

	            case AudioManager.AUDIOFOCUS_GAIN:

	                break;
	            default:
	            	stopPlaying();
	                break;
	        }
	    }
	}
	
	/**
	 * Wraps a code and message into a Message for the current TTSHandler; does nothing if playTTS
	 * has not created one yet.
	 */
	private void sendTTSError(int errorCode, String errorMessage) {
		if (tts_handler != null) {
			Bundle b = new Bundle();
			Message m = new Message();
			m.what = errorCode;
			b.putString("error", errorMessage);
			m.setData(b);
			tts_handler.sendMessage(m);
		}
	}
	
	/**
	 * Receives the device-engine outcome: 0 for success, -6 for missing language data, -3 for an
	 * unsupported language and -1 or the saved online code for other failures.
	 */
	class TTSHandler extends Handler {
		
		int myid;
		
		public TTSHandler(int id){
			super();
			
			myid = id;
		}

	    @Override
	    public void handleMessage(Message msg) {
	    	
	        super.handleMessage(msg);

	        // A handler from an earlier playTTS call keeps its old id, so its messages are ignored
	        // once a newer request exists.
	        if (myid != id){
	        	return;
	        }
	        try{
	        	// stop() marks the task loaded so a pending run() no longer sends its timeout, and
	        	// cancel() removes it from its Timer.
	        	if (timer_task!=null&&!timer_task.isVoice_load()&&timer_task.getId()==id){
	        		timer_task.stop();
	        		timer_task.cancel();
	        	}
	        }catch(Exception e){
	        	
	        }
	        // Failure: the language name replaces "%" in the tts_fail text and the host's play
	        // state is ended.
	        if (msg.what!=0){
	        	if (c instanceof MainActivity){
	        		((MainActivity)c).showMessage(c.getString(R.string.tts_fail).replace("%", MainActivity.getTranslateLangName(c, current_locale)), false);
	        		((MainActivity)c).hideMessage();	

	        		((MainActivity)c).showRatingDialogTime(500);
	        		((MainActivity)c).finishPlay();
	        	}
	        	if (c instanceof ImageTranslator){
	        		((ImageTranslator)c).showMessage(c.getString(R.string.tts_fail).replace("%", MainActivity.getTranslateLangName(c, current_locale)), false);

	        		((ImageTranslator)c).finishPlay();
	        	}
	        }else{
        		// Success is sent as soon as synthesis is started, so this branch does not wait
        		// for playback to end.
        		if (c instanceof MainActivity){
        			((MainActivity)c).hideMessage();	
        			((MainActivity)c).showRatingDialogTime(1000);
	        	}
        		if (c instanceof ImageTranslator){
	        		((ImageTranslator)c).finishPlay();
	        	}
        	}
	    }
	}

	private void synthesizeToCurrent(String text){
		// Captured so the asynchronous callbacks can tell whether a newer request has begun.
		int capturedId = id;

		// Every synthesis writes the same cache file, so a newer request overwrites the previous
		// audio.
		File file = new File(c.getCacheDir(), TTS_TEMP_FILENAME);
		mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override public void onStart(String utteranceId) {}
			@Override public void onDone(String utteranceId) {
				// The engine calls the listener off the main thread; posting moves player setup
				// and UI calls onto the main looper.
				new Handler(Looper.getMainLooper()).post(() -> {
					if (capturedId != id) return;
					try {
						if (current_player != null) {
							current_player.release();
							current_player = null;
						}
						current_player = new MediaPlayer();
						current_player.setDataSource(file.getAbsolutePath());
						// Speed is applied before prepare here; a failure to set it is ignored and
						// playback continues at normal speed.
						if (playbackSpeed != 1) {
							try { current_player.setPlaybackParams(current_player.getPlaybackParams().setSpeed(playbackSpeed)); } catch (Exception ignored) {}
						}
						current_player.prepare();
						path = file.getAbsolutePath();

						current_player.setOnCompletionListener(mp -> {
							if (c instanceof MainActivity) {
								((MainActivity) c).showRatingDialog();
								((MainActivity) c).finishPlay();
							}
							if (c instanceof ImageTranslator) ((ImageTranslator) c).finishPlay();
							if (audioManager != null && onAudioFocus != null)
								audioManager.abandonAudioFocus(onAudioFocus);
						});

						// An existing listener first gives up its focus so the request below
						// re-registers it; otherwise one is created.
						if (onAudioFocus != null) {
							audioManager.abandonAudioFocus(onAudioFocus);
						} else {
							onAudioFocus = new GVoiceTTS.OnAudioFocus();
						}
						audioManager.requestAudioFocus(onAudioFocus,
								AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
						current_player.start();

						if (c instanceof MainActivity) {
							((MainActivity) c).hideMessage();
							((MainActivity) c).startPlay();
						} else if (c instanceof ImageTranslator) {
							((ImageTranslator) c).hideMessage();
							((ImageTranslator) c).startPlay();
						}
					} catch (Exception e) {
						// Any failure while loading or starting the WAV ends as the generic -1
						// error, but only for the still-current request.
						if (capturedId == id) sendTTSError(-1, "Unable to read due to unknown error");
					}
				});
			}
			@Override public void onError(String utteranceId) {
				new Handler(Looper.getMainLooper()).post(() -> {
					if (capturedId != id) return;
					sendTTSError(-1, "Unable to read due to unknown error");
				});
			}
		});
		Bundle ttsParams = new Bundle();
		// The utterance id is "tts_" plus the request id, e.g. "tts_3" for the third request.
		mTts.synthesizeToFile(text, ttsParams, file, "tts_" + capturedId);
	}

	/**
	 * Results go through tts_handler. When engine init fails, the code and bundle saved from the
	 * online attempt are forwarded instead (-1 when there was none).
	 */
	public void initTTS(){
		if (c!=null){
			mTts = new TextToSpeech(c,new TextToSpeech.OnInitListener() {
			    @Override
			    public void onInit(int status) {
			    	// On any status other than SUCCESS, tts_prepare stays false, so the next
			    	// playTTS runs the data check again.
			    	if (status == TextToSpeech.SUCCESS) {
					    if (c!=null){
					    	try{
					    		tts_prepare=true;
						    	// Locale.forLanguageTag parses the stored tag, e.g. "yue-HK" gives
						    	// language "yue" and region "HK".
						    	int result = mTts.setLanguage(Locale.forLanguageTag(current_locale));
						        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						        	if (tts_handler!=null){
						        		Message m=new Message();
						        		Bundle b=new Bundle();
						        		
						        		b.putString("error","Unsupported locale");
						        		if (result==TextToSpeech.LANG_MISSING_DATA){
						        			m.what=-6;
						        		}else{
						        			m.what=-3;
						        		}
						        		
						        		m.setData(b);
						        		tts_handler.sendMessage(m);
						        	}
						        	
					        	}else{
					        		if (c instanceof MainActivity){
			        					((MainActivity)c).hideMessage();	
			        				}
					        		if (c instanceof ImageTranslator){
					        			((ImageTranslator)c).hideMessage();
					        		}
					        		
					        		// Speaks the word stored by the playTTS call that triggered
					        		// initialization; an empty word produces no audio but still
					        		// reports success.
					        		if (current_word!=null&&current_word.length()>0){
					        			synthesizeToCurrent(current_word);
					        		}
					        		
					        		if (tts_handler!=null){
					        			Bundle b=new Bundle();
					        			Message m=new Message();
					        			m.what=0;
					        			m.setData(b);
					        			tts_handler.sendMessage(m);
					        		}
						        }
					    	}catch(Exception e){
					    		// The code is -1 here, while the bundle is the one saved from the
					    		// online path (null if none was saved).
					    		if (tts_handler!=null){
					    			Message m=new Message();
					    			m.setData(online_result);
					    			m.what=-1;
					    			tts_handler.sendMessage(m);
					    		}
					    	}
					    }
			        
			    	}else{
			    		if (tts_handler!=null){
		    				Message m=new Message();
		    				m.setData(online_result);
		    				m.what=online_result_code;
		    				tts_handler.sendMessage(m);
		    			}
			    	}
			    }
			});
		}
	}
	
	public boolean isPlaying(){
		// True if either the player or the engine is currently sounding.
		if ((current_player!=null&&current_player.isPlaying())||(mTts!=null&&mTts.isSpeaking()))return true;
		else return false;
	}
	
	public void pauseMedia() {
		try{
			if (current_player != null && current_player.isPlaying()) {
				current_player.pause();
			}
			// TextToSpeech has no pause, so engine speech is stopped rather than paused.
			if (mTts != null && mTts.isSpeaking()) {
				mTts.stop();
			}
		}catch(Exception e){
			
		}
	}
	public void playTTS(){
		playTTS(current_word, current_locale, rate);
	}
	/**
	 * Device engine path; also called by VoiceHandler as the fallback after the online timeout.
	 */
	public void playTTS(String word, String selected_locale, float r){
		stopPlaying();
		
		id++;
		isTTSPath=true;
		// The handler binds to the calling thread's Looper, so this must run on a thread that has
		// one, such as the main thread.
		tts_handler = new TTSHandler(id);
		
		current_word=word;
		current_locale=selected_locale;
		rate=r;
		// Resets any speed set for the previous audio.
		playbackSpeed=1;
		
		// Language availability is checked on every call because each request may use a different
		// locale.
		if (tts_prepare){
			int result = mTts.setLanguage(Locale.forLanguageTag(current_locale));
	        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
	        	if (tts_handler!=null){
	        		Bundle b=new Bundle();
	        		Message m=new Message();
	        		
	        		if (result==TextToSpeech.LANG_MISSING_DATA){
            			m.what=-6;
            		}else{
            			m.what=-3;
            		}
	        		b.putString("error","Unsupported locale");
	        		m.setData(b);
	        		tts_handler.sendMessage(m);
	        	}
	        	return;
	        }
	        
	        // With an empty word nothing is synthesized and no message is sent.
	        if (current_word!=null&&current_word.length()>0){
			
				mTts.setSpeechRate(rate);
				synthesizeToCurrent(word);
				return;
			}
		}else{
			// The engine is not ready yet. The data check result arrives in the Activity's
			// onActivityResult under request code REQUEST_TTS_CHECK.
			Intent checkIntent = new Intent();
	        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	        
	        try{
	        	// Casting c to Activity fails for a non-Activity context, which ends up in the
	        	// catch as the generic -1 error.
	        	if (c!=null)((Activity)c).startActivityForResult(checkIntent, MainActivity.REQUEST_TTS_CHECK);
	        }catch(Exception e){
	    		if (tts_handler!=null){
	    			Bundle b=new Bundle();
	    			Message m=new Message();
	    			m.what = -1;
	    			b.putString("error", "Unable to read due to unknown error");
	    			
	    			m.setData(b);
	    			tts_handler.sendMessage(m);
	    		}
		    }
		}
	}
	
	/**
	 * Returns true only if a player exists and both rewinding and starting succeed.
	 */
	public boolean replayCurrentMedia() {
		boolean suc=false;
		try{
			if (current_player!=null){
				current_player.seekTo(0);
				current_player.start();
				
				suc=true;
			}
		}catch(Exception e){
			
		}
		return suc;
	}
	/**
	 * Returns false when there is no player, it is already playing, or starting throws.
	 */
	public boolean resumeMedia() {
		try{
			if (current_player!=null&&!current_player.isPlaying()){
				current_player.start();
				return true;
			}
		}catch(Exception e){
			
		}
		
		return false;
	}
	/**
	 * Reports 0 when there is no player or the query fails.
	 */
	public int getCurrentPositionMs() {
		try{
			if (current_player != null) return current_player.getCurrentPosition();
		} catch(Exception e){}
		return 0;
	}

	/**
	 * Reports -1 when there is no player or the query fails, so callers can tell an unknown
	 * duration from a zero position.
	 */
	public int getDurationMs() {
		try{
			if (current_player != null) return current_player.getDuration();
		} catch(Exception e){}
		return -1;
	}

	public void seekTo(int ms) {
		try{
			if (current_player != null) current_player.seekTo(ms);
		} catch(Exception e){}
	}

	/**
	 * For the audio of the current speech only: the next speech is made at its own rate, so its
	 * player starts at normal speed.
	 */
	public void setPlaybackSpeed(float speed) {
		// Stored so a player created later for the same request starts at this speed;
		// setPlaybackParams can throw on older platforms, and that failure is ignored.
		playbackSpeed = speed;
		try{
			if (current_player != null) {
				current_player.setPlaybackParams(current_player.getPlaybackParams().setSpeed(speed));
			}
		} catch(Exception e){}
	}

	/**
	 * Full teardown: stops playback, cancels the timer, deletes the audio file, releases the
	 * player, shuts the engine down and drops audio focus.
	 */
	public void clear(){
		stopPlaying();
		
		try{
			if (timer_task!=null&&!timer_task.isVoice_load()){
        		timer_task.stop();
        		timer_task.cancel();
        	}
		}catch(Exception e){}
		
		// File deletion runs on its own thread so the caller does not wait on disk I/O.
		new Thread(){
			@Override
		    public void run(){
		        super.run();
		        if (path!=null&&path.length()>0){
		        	File f=new File(path);
		        	if (f.exists()){
		        		f.delete();
		        	}
		        }
		    }
		}.start();
		
		try{
			if (current_player!=null){
				current_player.stop();
				current_player.release();
			}
		}catch(Exception e){}
		
		current_player = null;
		if (mTts!=null){
			mTts.shutdown();
		}
		if (onAudioFocus!=null&&audioManager!=null){
			audioManager.abandonAudioFocus(onAudioFocus);
		}
		
		// Both references are dropped after focus is abandoned.
		audioManager=null;
		onAudioFocus=null;
	}
	
    /**
     * Runs the online request on a worker thread; the library answers through voice_handler.
     */
    private class createMPRunnable implements Runnable {
		@Override
		public void run() {
			ZallenixTranslate.speakText(c, current_word, current_locale, rate, voice_handler);
		}
	}
    
    /**
     * Timeout for the online path: if no reply has marked it loaded after 25 seconds, it sends -1
     * with "tts" true so VoiceHandler falls back to device TTS.
     */
    class VoiceTimerTask extends TimerTask {
    	boolean voice_load=false;
    	
    	int myid;
    	Handler handler;
    	
    	public VoiceTimerTask(int myid, Handler handler){
    		this.myid=myid;
    		this.handler=handler;
    	}
    	
		public int getId() {
			return id;
		}
		public boolean isVoice_load() {
			return voice_load;
		}
		
		@Override
	    public void run() {

	    	// voice_load is set before sending, so the timeout message goes out at most once, and
	    	// only while its request is still current.
	    	if (!voice_load&&myid==id){
	    		voice_load=true;
	    		Bundle b=new Bundle();
	    		Message m=new Message();
	    		b.putString("error","Unable to read due to unknown error");
	    		
	    		m.what=-1;
				b.putBoolean("tts", true);
				m.setData(b);
				
				if(handler!=null)handler.sendMessage(m);
	    	}
	    }
		public void stop() {
			voice_load=true;
		}
	}
    
	/**
	 * Receives the online result, the online failure, or the timer's timeout, for the request
	 * whose id it captured.
	 */
	class VoiceHandler extends Handler {
		
		int myid;
		
	    public VoiceHandler(int id){
	    	super();
			
	    	myid = id;
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	
	        super.handleMessage(msg);
	        if (myid!=id){
	        	// A player prepared for a superseded request is never played.
	        	if (msg.obj instanceof MediaPlayer) ((MediaPlayer) msg.obj).release();
	        	return;
	        }
	     
	        try{
	        	if (msg.what!=0){
	        		// Without the "tts" flag, a failure with an error string is final; one without
	        		// an error string is left unhandled.
	        		if(!msg.getData().getBoolean("tts")){
	        			if (msg.getData().getString("error")!=null){
	        				// The failure is final, so the timeout must not fall back to device TTS.
	        				if (timer_task!=null&&!timer_task.isVoice_load()&&timer_task.getId()==id){
	        					timer_task.stop();
	        					timer_task.cancel();
	        				}
	        				if (c instanceof MainActivity){
	        					((MainActivity)c).showMessage(c.getString(R.string.tts_fail).replace("%", MainActivity.getTranslateLangName(c, current_locale)), false);
	        					((MainActivity)c).hideMessage();
	        					((MainActivity)c).showRatingDialogTime(500);
				        		((MainActivity)c).finishPlay();
	        				}
	        				if (c instanceof ImageTranslator){
	        					((ImageTranslator)c).showMessage(c.getString(R.string.tts_fail).replace("%", MainActivity.getTranslateLangName(c, current_locale)), false);

				        		((ImageTranslator)c).finishPlay();
				        	}
	        			}
	        		}else{
	        			// Timeout branch: the bundle and code are saved so an engine init failure
	        			// can report them, then the device path is tried with the same word,
	        			// locale and rate.
	        			online_result=msg.getData();
	        			online_result_code=msg.what;
	        			playTTS(current_word,current_locale,rate);
	        		}
	        	}else{
	        		try{
	        			if (timer_task!=null&&!timer_task.isVoice_load()&&timer_task.getId()==id){
		        			timer_task.stop();
		        			timer_task.cancel();
		        		}
	        		}catch(Exception e){}
	        		
	        		// msg.obj must be a prepared MediaPlayer; a null or other object throws and
	        		// ends in the catch's failure message. speakText already released the previous
	        		// player.
	        		current_player = (MediaPlayer) msg.obj;
	        		current_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		        
		        		@Override
		        		public void onCompletion(MediaPlayer mp) {
		        			if (c instanceof MainActivity){
		        				((MainActivity)c).showRatingDialog();
		        				((MainActivity)c).finishPlay();
		        			}
		        			if (c instanceof ImageTranslator){
				        		((ImageTranslator)c).finishPlay();
				        	}
		        			if (audioManager!=null&&onAudioFocus!=null){
		        				audioManager.abandonAudioFocus(onAudioFocus);
		        	        }
		        		}
		        	});
	        		current_player.start();
	        		// Unlike the device path, speed is applied after start.
	        		if (playbackSpeed != 1) {
	        			try { current_player.setPlaybackParams(current_player.getPlaybackParams().setSpeed(playbackSpeed)); } catch (Exception ignored) {}
	        		}
	    	        if (onAudioFocus!=null){
	    				audioManager.abandonAudioFocus(onAudioFocus);
	    	        }else{
	    	        	onAudioFocus=new OnAudioFocus();
	    	        }
	    	        audioManager.requestAudioFocus(onAudioFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	    		    
	      
	        		// The returned file path replaces path so clear deletes this audio.
	        		path=msg.getData().getString("filepath");

	        		if (c instanceof MainActivity){
	        			((MainActivity)c).hideMessage();
	        			((MainActivity)c).startPlay();
	        		}
	        		if  (c instanceof ImageTranslator){
	        			((ImageTranslator)c).hideMessage();
	        			((ImageTranslator)c).startPlay();
	        		}
	        	}
	        	
	        }catch(Exception e){
	        	if (c instanceof MainActivity){
	        		((MainActivity)c).showMessage(c.getString(R.string.tts_fail).replace("%",MainActivity.getTranslateLangName(c, current_locale)),false);
	        		((MainActivity)c).hideMessage();
        			((MainActivity)c).showRatingDialogTime(500);
	        		((MainActivity)c).finishPlay();
	        	}
	        	if (c instanceof ImageTranslator){
	        		((ImageTranslator)c).showMessage(c.getString(R.string.tts_fail).replace("%",MainActivity.getTranslateLangName(c, current_locale)),false);

	        		((ImageTranslator)c).finishPlay();
	        	}
	        }
	    }
	    
	}
	
	/**
	 * Online path; results and the timeout both arrive through a new VoiceHandler tied to the
	 * incremented id.
	 */
	public void speakText(String word, String locale, float rate) {
		isTTSPath=false;
		stopPlaying();
		
		try{
			if (current_player!=null){
				current_player.stop();
				current_player.release();
			}
		}catch(Exception e){}
		
		current_player = null;
		// All Cantonese locale variants are mapped to yue-HK.
		String tempLocale;
		if (locale.equals("yue-HK") || locale.equals("zh-HK") || locale.equals("zh-yue")) {
			tempLocale = "yue-HK";
		} else {
			// Any tag other than the three listed, e.g. "zh-TW", is used unchanged.
			tempLocale = locale;
		}
		current_word=word;
		current_locale=tempLocale;
		this.rate=rate;
		playbackSpeed=1;
		
		id++;
		try{
			if (timer_task!=null&&!timer_task.isVoice_load()&&timer_task.getId()!=id){
        		timer_task.stop();
        		timer_task.cancel();
        	}
		}catch(Exception e){}
		
        voice_handler = new VoiceHandler(id);
        timer_task =new VoiceTimerTask(id, voice_handler);
        // Each call schedules its timeout on a new Timer, 25000 ms after the request starts.
        new Timer().schedule(timer_task, 25000);
        // The online request starts only after the handler and timer exist, so an early reply or
        // the timeout always has a handler to reach.
        new Thread(new createMPRunnable()).start();
	}

	/**
	 * Pauses and rewinds instead of releasing, so the same player can be resumed or replayed, and
	 * cancels the pending timeout so a stopped request does not fall back to device TTS.
	 */
	public void stopPlaying() {
		try{
			if (current_player!=null&&current_player.isPlaying()){
				current_player.pause();
				current_player.seekTo(0);
			}
			if (mTts!=null&&mTts.isSpeaking()){
				mTts.stop();
			}
		}catch(Exception e){}
		try{
			if (timer_task!=null&&!timer_task.isVoice_load()&&timer_task.getId()==id){
        		timer_task.stop();
        		timer_task.cancel();
        	}
		}catch(Exception e){}
	}
}
