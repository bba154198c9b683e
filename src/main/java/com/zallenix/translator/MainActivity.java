/*
 * Runs the main translation screen. Typed or spoken text goes to translate, which works online
 * through ZallenixTranslate on a thread, or offline through ML Kit when both language models are
 * present. encodeData turns the result into a Base64 record, and showTranslation puts it into
 * results just before the final placeholder page and saves WORD_LIST. Holding a microphone turns
 * the placeholder into "new" while the recogniser listens, and endListening passes what was heard
 * to translate. The AI button sends the current page through requestAI and replaces that record.
 * Playback state (gvoice, the playback bar, positionTick, currentSpeaker) is driven by startPlay
 * and finishPlay. The static helpers for languages, daily limits and tinting are shared with the
 * other screens.
 */
package com.zallenix.translator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateModelManager;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;
import com.zallenix.translate.ZallenixTranslate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The main screen: the language bar, the pager of saved results ending with the "" placeholder
 * page, the text input, and the buttons that open the other screens. Saved results are records
 * built by encodeData and kept, oldest first, in the '|'-separated preference WORD_LIST.
 */
public class MainActivity extends AppCompatActivity implements AppOpenAdManager.Host {
    /**
     * Records are joined by '|', oldest first. FAV_WORD_LIST holds bookmarks in the same format.
     */
    public static final String WORD_LIST = "WORD_LIST";
    public static final String FAV_WORD_LIST = "FAV_WORD_LIST";
    /**
     * REQUEST_TTS_CHECK is also handled by ImageTranslator when the speech data check returns
     * there.
     */
    static final int REQUEST_LANG = 1, REQUEST_BACKUP = 2, REQUEST_RECORD_AUDIO = 3, REQUEST_TTS_CHECK = 100;

    /**
     * Either flag counts as premium in isPremium and setLimit.
     */
    public static boolean pro = false, pro_sub = false;
    /** 0 for the normal screen, -1 for face to face, where the top side is turned over. */
    public static int displayMode = 0;
    /** 2 while the listening hint belongs to the target side. */
    public static int speak_mode = 1;
    /**
     * Index 2 is the normal speed of 1.0. sound_speed is computed from the index once, when the
     * class loads, so changing sound_speed_index alone does not change it.
     */
    public static final float[] sound_speed_values = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f};
    public static int sound_speed_index = 2;
    public static float sound_speed = sound_speed_values[sound_speed_index];
    public static boolean isAppendOpen = true;
    /** Model codes ML Kit can download, and the language codes whose model is downloading. */
    public static ArrayList<String> download_list = new ArrayList<>(), download_progress_list = new ArrayList<>();
    /**
     * ML Kit fills this asynchronously in onCreate. Until then it is empty, so isModelDownloaded
     * is false and offline translation is refused.
     */
    static Set<String> downloaded_models = new HashSet<>();
    /** Today's remaining image translations and AI optimisations, filled by setLimit. */
    public static int image_translate_left = ConfigController.IMAGE_TRANSLATE_LIMIT, ai_optimise_left = ConfigController.AI_OPTIMISE_LIMIT;

    public GVoiceTTS gvoice;
    /**
     * translating blocks new translations, AI requests and speech while a request is running.
     * touching is true while a microphone is held and listening.
     */
    public boolean translating = false, touching = false;

    /**
     * The records, oldest first, followed by one placeholder page: "" normally, or "new" while
     * listening. Index size - 1 is always that placeholder.
     */
    private final ArrayList<String> results = new ArrayList<>();
    private ResultAdapter adapter;
    private ViewPager2 pager;
    private EditText input;
    private PlaybackBar playbackBar;
    private ListAdapter listAdapter;
    /**
     * The preference key of the open history or bookmark list; null until a list is first opened.
     */
    private String listKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The speaker view whose speech is playing; it is selected so it shows the active tint.
     */
    private View currentSpeaker;
    /**
     * repeat follows the bar's toggle. userPaused tells a pause by the user apart from playback
     * ending by itself.
     */
    private boolean repeat = false, userPaused = false, firstLaunch;
    /** The sound_speed that the audio playing now was made at. */
    private float playedSpeed = sound_speed;
    /**
     * Becomes part of the analytics name "practice_" + type when practice opens.
     */
    private String recordWordType = "source";
    /** The record that the next translation replaces (an append), or null. */
    private String appendRecord;
    private AudioRecorder recorder;
    private MediaPlayer practicePlayer;
    private SpeechRecognizer recognizer;

    /**
     * While posted, this moves the bar's position every 200 ms. startPlay posts it, and finishPlay
     * and onDestroy remove it.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (gvoice == null) return;
            playbackBar.setCurrentPositionMs(gvoice.getCurrentPositionMs());
            handler.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The listener goes on the parent and pads content_area for every system bar, including
        // the top one.
        applyEdgeToEdge(this, (View) findViewById(R.id.content_area).getParent(), findViewById(R.id.content_area), true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // firstLaunch is true only on the first run ever; the flag is stored at once, so a later
        // onCreate sees false.
        firstLaunch = !prefs.getBoolean("LAUNCHED", false);
        prefs.edit().putBoolean("LAUNCHED", true).apply();

        // The configuration is loaded first, since later steps read ConfigController values.
        ConfigController.loadConfig(this);
        ConfigController.getConfigurationIfNeeded(this);
        gvoice = new GVoiceTTS(this);
        // Every language ML Kit can translate, as model codes; isLanguageSupported checks against
        // this list.
        download_list = new ArrayList<>(TranslateLanguage.getAllLanguages());
        // The downloaded set arrives later and replaces the empty set when ML Kit answers.
        TranslateModelManager.getInstance(this).getDownloadedModels().addOnSuccessListener(set -> downloaded_models = set);

        pager = findViewById(R.id.pager);
        input = findViewById(R.id.input);
        // results must be filled before the adapter is built, because the adapter is given this
        // same list.
        loadResults();
        adapter = new ResultAdapter(this, results, getLayoutInflater(), pager);
        pager.setAdapter(adapter);
        // The last page is the placeholder, so the screen opens on the empty input page.
        pager.setCurrentItem(results.size() - 1, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // ViewPager2's only child is its internal RecyclerView. The holder can be null
                // before the page is laid out, and the adapter then gets a null view.
                RecyclerView rv = (RecyclerView) pager.getChildAt(0);
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
                adapter.selected(position, holder == null ? null : holder.itemView);
            }
        });

        playbackBar = findViewById(R.id.overlay_playback_bar);
        playbackBar.setListener(new PlaybackBarListener() {
            @Override
            public void onPlayPauseClicked() {
                if (gvoice.isPlaying()) {
                    gvoice.pauseMedia();
                    userPaused = true;
                } else {
                    // resumeMedia reports whether playback resumed; if it did not, the state
                    // counts as paused.
                    userPaused = !gvoice.resumeMedia();
                }
                // The bar shows playing exactly when the user has not paused.
                playbackBar.setPlaying(!userPaused);
            }

            /** The audio playing was made at playedSpeed; the next speech is made at newSpeed itself. */
            @Override
            public void onSpeedChanged(float newSpeed) {
                // The rate is set relative to the speed the audio was made at. For example, audio
                // made at 0.5 with a new speed of 1.0 plays at 2.0, so it sounds like 1.0.
                gvoice.setPlaybackSpeed(newSpeed / playedSpeed);
            }

            @Override
            public void onRepeatToggled(boolean enabled) {
                repeat = enabled;
            }

            @Override
            public void onSeekTo(int progressMs) {
                gvoice.seekTo(progressMs);
            }
        });

        findViewById(R.id.btn_translate).setOnClickListener(v -> translate(input.getText().toString()));
        findViewById(R.id.swap).setOnClickListener(v -> {
            // Swapping writes both languages in one edit, then the labels and pages are refreshed.
            setLanguages(this, getTranslateTargetLang(this), getTranslateSourceLang(this));
            refreshLanguages();
        });
        findViewById(R.id.source_btn).setOnClickListener(v -> openLanguages(0));
        findViewById(R.id.target_btn).setOnClickListener(v -> openLanguages(1));
        findViewById(R.id.mode).setOnClickListener(v -> {
            // Toggles between normal (0) and face to face (-1). The second microphone for the
            // opposite side exists only in face to face, and the pages are redrawn to turn over.
            displayMode = displayMode == -1 ? 0 : -1;
            findViewById(R.id.fab2).setVisibility(displayMode == -1 ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        });
        // Microphone 1 listens in the source language and microphone 2, for the person opposite,
        // in the target language.
        setupMicrophone(findViewById(R.id.fab), 1);
        setupMicrophone(findViewById(R.id.fab2), 2);
        findViewById(R.id.fab2).setVisibility(displayMode == -1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_magic).setOnClickListener(v -> translateByAI());
        findViewById(R.id.history).setOnClickListener(v -> showList(WORD_LIST));
        findViewById(R.id.fav).setOnClickListener(v -> showList(FAV_WORD_LIST));
        findViewById(R.id.btn_bookmark).setOnClickListener(v -> toggleBookmark());
        findViewById(R.id.camera).setOnClickListener(v -> startActivity(new Intent(this, ImageTranslator.class)));
        findViewById(R.id.image).setOnClickListener(v -> startActivity(new Intent(this, ImageViewer.class)));
        findViewById(R.id.btn_backup).setOnClickListener(v -> startActivityForResult(new Intent(this, CloudBackup.class), REQUEST_BACKUP));
        findViewById(R.id.btn_premium).setOnClickListener(v -> startActivity(new Intent(this, PremiumDialog.class).putExtra("target", "ads")));
        findViewById(R.id.text_enlarge_area).setOnClickListener(v -> v.setVisibility(View.GONE));
        setupList();
        refreshLanguages();
        // The banner is added only if the user is not premium when the screen is created.
        if (!isPremium()) showBanner();

        AppOpenAdManager.get(this).attach(this);
        // The cold start ad flow runs only on a fresh start, not when the activity is recreated
        // from saved state.
        AppOpenAdManager.get(this).startColdStartFlow(savedInstanceState == null);
        // A launch may carry text to translate at once in "query_select".
        handleQuery(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleQuery(intent);
    }

    private void handleQuery(Intent intent) {
        String query = intent.getStringExtra("query_select");
        if (query != null) {
            // The extra is removed from the intent, so the same intent is not translated a second
            // time.
            intent.removeExtra("query_select");
            input.setText(query);
            translate(query);
        }
    }

    @Override
    protected void onDestroy() {
        AppOpenAdManager.get(this).detach(this);
        // Drops every pending runnable: the position ticks, the message hide and a delayed rating
        // dialog.
        handler.removeCallbacksAndMessages(null);
        adapter.clearAnimateText();
        adapter.destroy();
        listAdapter.destroy();
        gvoice.clear();
        closePractice();
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }

    /** GVoiceTTS's TTS data check leaves for the speech engine and comes back: no resume ad then. */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (requestCode == REQUEST_TTS_CHECK) AppOpenAdManager.get(this).skipNextResumeAd();
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted; it is treated like a denial.
        if (requestCode == REQUEST_RECORD_AUDIO && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            showMessage(getString(R.string.permission_message), false);
        }
    }

    /** Asks for RECORD_AUDIO when it is not granted yet; true when it is. */
    private boolean hasRecordPermission() {
        // When the permission is not yet granted, the call only asks for it and returns false. The
        // user has to press again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The speech data check returns here. A pass initialises the engine; a fail names the
        // language that has no voice and resets playback.
        if (requestCode == REQUEST_TTS_CHECK) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                gvoice.initTTS();
            } else {
                showMessage(getString(R.string.tts_fail).replace("%", getTranslateLangName(this, gvoice.current_locale)), false);
                finishPlay();
            }
        } else if (requestCode == REQUEST_LANG) {
            refreshLanguages();
        } else if (requestCode == REQUEST_BACKUP && data != null && data.getBooleanExtra(CloudBackup.EXTRA_RESTORED, false)) {
            reloadResults();
            if (listKey != null) showList(listKey);
        }
    }

    // ── Translation ─────────────────────────────────────────────────────────────────────────────

    private void loadResults() {
        // The placeholder is always appended last, so results is never empty.
        results.clear();
        results.addAll(DriveBackup.splitList(PreferenceManager.getDefaultSharedPreferences(this).getString(WORD_LIST, "")));
        results.add("");
    }

    private void reloadResults() {
        loadResults();
        adapter.notifyDataSetChanged();
        // The pager goes back to the placeholder page after a reload.
        pager.setCurrentItem(results.size() - 1, false);
    }

    private void saveResults() {
        // The placeholder is left out. Records are Base64, which never contains '|', so joining
        // with '|' cannot split a record.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(WORD_LIST, String.join("|", results.subList(0, results.size() - 1))).apply();
    }

    /** Translates the text from the source into the target language into a new page. */
    void translate(String raw) {
        // A typed translation always goes from source to target with offset 0.
        translate(raw, getTranslateSourceLang(this), getTranslateTargetLang(this), 0);
    }

    /**
     * Translates online, or without a connection on the device when both languages' offline
     * models are downloaded, into a new page; an append replaces the record it extends. Offset 2
     * marks what the person opposite said in face-to-face mode.
     */
    private void translate(String raw, String source, String target, int offset) {
        // Blank text is ignored silently, and so is any request made while another translation is
        // running.
        String text = raw.trim();
        if (text.length() == 0 || translating) return;
        boolean online = checkInternetConnection(this);
        // Without a connection, translation goes ahead only when both languages' ML Kit models are
        // downloaded.
        if (!online && !(isModelDownloaded(source) && isModelDownloaded(target))) {
            showMessage(getString(R.string.error_internet), false);
            return;
        }
        AnalyticsTracker.trackInput(FirebaseAnalytics.getInstance(this), text);
        // The append target is taken now and cleared. A later translation therefore never reuses
        // it, even if this one fails.
        final String replaced = appendRecord;
        appendRecord = null;
        // The flag is set before the asynchronous work starts, so a second tap is ignored until
        // showTranslation clears it.
        translating = true;
        showMessage(getString(R.string.translating), true);
        if (!online) {
            Translator translator = Translation.getClient(new TranslatorOptions.Builder()
                    .setSourceLanguage(convertLangOffline(source)).setTargetLanguage(convertLangOffline(target)).build());
            translator.translate(text).addOnCompleteListener(task -> {
                // A translator client is built and closed for each offline request.
                translator.close();
                // On-device results are stored with api type 0 and online type 0.
                showTranslation(task.isSuccessful() ? encodeData(text, task.getResult(), source, target, offset, 0, 0) : null, replaced, true);
            });
            return;
        }
        new Thread(() -> {
            String record;
            try {
                // Online results are stored with api type 0 and online type 1.
                record = encodeData(text, ZallenixTranslate.translate(text, source, target), source, target, offset, 0, 1);
            } catch (Exception e) {
                record = null;
            }
            final String translated = record;
            // The thread cannot touch views, so the result is posted back to the main thread.
            handler.post(() -> showTranslation(translated, replaced, true));
        }).start();
    }

    /**
     * Shows a new record as the last page with the typing animation, or in place of replaced; the
     * input is emptied when it held the text. A null record failed.
     */
    private void showTranslation(String record, String replaced, boolean typed) {
        // The busy flag is cleared first, so a failed or late result still lets new translations
        // start.
        translating = false;
        hideMessage();
        // A result that arrives after the screen has closed is dropped.
        if (isDestroyed()) return;
        if (record == null) {
            // Typed and spoken failures show the no-result text; AI failures (typed false) show
            // the AI error.
            showMessage(getString(typed ? R.string.no_translate_result : R.string.gpt_error), false);
            return;
        }
        if (typed) input.setText("");
        // The replaced record is found by equality. If it has been deleted in the meantime, the
        // result is added as a new page instead.
        int index = replaced == null ? -1 : results.indexOf(replaced);
        if (index >= 0) {
            results.set(index, record);
        } else {
            index = results.size() - 1;
            // The result goes just before the placeholder. For example, [A, B, ""] becomes [A, B,
            // R, ""] and page 2 is shown.
            results.add(index, record);
        }
        saveResults();
        adapter.setMagicIndex(index);
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(index, false);
    }

    // ── Speech input ────────────────────────────────────────────────────────────────────────────

    /** Holding the microphone listens in the speaking side's language (speak_mode 1 or 2). */
    @SuppressLint("ClickableViewAccessibility")
    private void setupMicrophone(ImageView mic, int mode) {
        // The microphone is grey when disabled, the brand colour normally, and red while pressed.
        setTint(this, mic, R.drawable.microphone, R.color.greyc, R.color.brand_color, R.color.red, false);
        mic.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                // Listening starts on finger down and is stopped on finger up or cancel, so the
                // user holds the button to speak.
                startListening(mode);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                // touching is true only after startListening has created the recogniser, so the
                // recogniser is never null here.
                if (touching) recognizer.stopListening();
                touching = false;
            }
            // Every touch event is consumed, so the view's own click handling never runs.
            return true;
        });
    }

    /** Puts the "new" page in place of the placeholder and starts the recogniser. */
    private void startListening(int mode) {
        // Ignored while a translation runs or another microphone is held. The first press without
        // permission only asks for it.
        if (translating || touching || !hasRecordPermission()) return;
        String lang = mode == 2 ? getTranslateTargetLang(this) : getTranslateSourceLang(this);
        // Languages missing from the speech_support list cannot be spoken, so the user is told to
        // type instead.
        if (!supportLang(this, lang)) {
            showMessage(getString(R.string.use_keyboard), false);
            return;
        }
        // Any speech that is playing is stopped and its bar closed before listening begins.
        gvoice.stopPlaying();
        finishPlay();
        touching = true;
        speak_mode = mode;
        // The placeholder becomes "new" so the adapter shows the listening page; endListening
        // turns it back into "".
        results.set(results.size() - 1, "new");
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(results.size() - 1, false);
        // One recogniser is created on the first use, reused for every later press, and destroyed
        // in onDestroy.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onResults(Bundle bundle) {
                    ArrayList<String> heard = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // The first hypothesis is used. If there are none, that counts as hearing
                    // nothing.
                    endListening(heard == null || heard.isEmpty() ? "" : heard.get(0));
                }

                @Override
                public void onError(int error) {
                    // Any recogniser error is treated as hearing nothing, which also resets the
                    // page.
                    endListening("");
                }

                @Override public void onReadyForSpeech(Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });
        }
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang));
    }

    /**
     * Takes the "new" page away; heard text is translated into the other side's language, what the
     * person opposite said (speak_mode 2) from the target language with offset 2.
     */
    private void endListening(String heard) {
        touching = false;
        // If the last page is no longer "new", for example after a reload, there is nothing more
        // to do.
        if (!results.get(results.size() - 1).equals("new")) return;
        results.set(results.size() - 1, "");
        adapter.notifyDataSetChanged();
        // Silence shows an error instead of a translation.
        if (heard.trim().length() == 0) {
            showMessage(getString(R.string.error_msg), false);
        } else if (speak_mode == 2) {
            // What the person opposite said is translated from the target into the source language
            // and marked with offset 2.
            translate(heard, getTranslateTargetLang(this), getTranslateSourceLang(this), 2);
        } else {
            translate(heard);
        }
    }

    // ── AI translation ──────────────────────────────────────────────────────────────────────────

    /**
     * Translates the current page's source text again through the AI settings that
     * ConfigController fetched; the answer replaces the page's record with api type 1. Users
     * without premium spend one of today's AI optimisations.
     */
    private void translateByAI() {
        // The current page's record; for the placeholder this is "".
        String record = adapter.getItem(pager.getCurrentItem());
        String[] fields = decodeRecord(record);
        // At least text, translation, source and target are needed. A placeholder "" decodes to a
        // single empty field and is ignored.
        if (fields.length < 4 || fields[0].length() == 0 || translating || touching) return;
        if (!isPremium() && ai_optimise_left <= 0) {
            PremiumDialog.offer(this, R.string.ai_optimise_daily_limit_title, R.string.ai_optimise_daily_limit, "ai");
            return;
        }
        if (!checkInternetConnection(this)) {
            showMessage(getString(R.string.error_internet), false);
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String link = prefs.getString(ConfigController.AZUREAILINK1, ""), command = prefs.getString(ConfigController.AZUREAICOMMAND1, "");
        // All four AI settings must be present. The two numbers are checked with contains because
        // getInt would otherwise quietly give 0.
        if (link.length() == 0 || command.length() == 0 || !prefs.contains(ConfigController.AZUREAIMAXTOKEN1) || !prefs.contains(ConfigController.AZUREOPENAITIMEOUT)) {
            showMessage(getString(R.string.gpt_error), false);
            return;
        }
        String key = prefs.getString(ConfigController.AZUREAI_KEY_PAID, "");
        // The timeout is stored in seconds; for example, 30 becomes 30000 ms.
        int maxTokens = prefs.getInt(ConfigController.AZUREAIMAXTOKEN1, 0), timeoutMs = prefs.getInt(ConfigController.AZUREOPENAITIMEOUT, 0) * 1000;
        // A record that was spoken by the person opposite keeps its offset 2 in the new record.
        int offset = fields.length > 5 && fields[5].equals("2") ? 2 : 0;
        translating = true;
        showMessage(getString(R.string.loading_magic), true);
        new Thread(() -> {
            String answer;
            try {
                // Fields 0, 2 and 3 are the original text, source and target; the old translation
                // is not sent.
                answer = requestAI(link, key, command, maxTokens, timeoutMs, fields[0], fields[2], fields[3]);
            } catch (Exception e) {
                answer = null;
            }
            final String translation = answer;
            handler.post(() -> {
                // An AI optimisation is spent only when an answer arrived and the user is not
                // premium.
                if (translation != null && !isPremium()) {
                    updateAIOptimiseLimit(this, ai_optimise_left - 1);
                    setLimit(this);
                }
                // The six-argument encodeData marks the record as api type 1. Passing the old
                // record as replaced puts the new one on the same page, and typed false keeps the
                // input as it is.
                showTranslation(translation == null ? null : encodeData(fields[0], translation, fields[2], fields[3], offset, 1), record, false);
            });
        }).start();
    }

    /** Asks the AI chat completions endpoint for the translation; throws on any failure. */
    static String requestAI(String link, String key, String command, int maxTokens, int timeoutMs, String text, String source, String target) throws IOException {
        // The system message is the configured command. The user message names both language codes
        // before the text, for example "From en to es:\n" followed by the text.
        JsonArray messages = new JsonArray();
        messages.add(chatMessage("system", command));
        messages.add(chatMessage("user", "From " + source + " to " + target + ":\n" + text));
        JsonObject body = new JsonObject();
        body.add("messages", messages);
        body.addProperty("max_tokens", maxTokens);
        HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        // The key travels in the "api-key" header; an empty stored key is sent as it is.
        conn.setRequestProperty("api-key", key);
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any status other than 200 throws, so the caller receives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("AI server answered " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                // The answer is read from choices[0].message.content. Any missing part of that
                // path throws, which the caller also turns into null.
                String answer = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject()
                        .getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message").get("content").getAsString().trim();
                if (answer.length() == 0) throw new IOException("empty AI answer");
                return answer;
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Builds one chat message object with a "role" and a "content".
     */
    private static JsonObject chatMessage(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    /**
     * Builds a saved record of an online translation (online type 1).
     */
    public static String encodeData(String text, String translation, String source, String target, int offset, int api_type) {
        // AI results are always online, so this form fixes the online type at 1.
        return encodeData(text, translation, source, target, offset, api_type, 1);
    }

    /**
     * Builds a saved record: Base64 of the URL-encoded fields text, translation, source, target,
     * time, offset, api type (1 for AI) and online type (0 for on the device), joined by '|'.
     * Returns "" if encoding fails.
     */
    public static String encodeData(String text, String translation, String source, String target, int offset, int api_type, int online_type) {
        try {
            // The time is stored to the second. offset, api type and online type are stored as
            // decimal text.
            String[] fields = {text, translation, source, target, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()),
                    "" + offset, "" + api_type, "" + online_type};
            StringBuilder sb = new StringBuilder();
            // Each field is URL-encoded, so a '|' inside the text becomes %7C and cannot split the
            // record. The separator goes before every field except the first.
            for (String field : fields) sb.append(sb.length() == 0 ? "" : "|").append(URLEncoder.encode(field, "UTF-8"));
            // NO_WRAP keeps the record on one line, and Base64 has no '|', so records can be
            // joined by '|' in WORD_LIST.
            return Base64.encodeToString(sb.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean checkNeedAppend(String data) {
        // True when the data is the newest saved record, the one just before the placeholder. At
        // least one record must exist.
        return results.size() > 1 && data.equals(results.get(results.size() - 2));
    }

    /**
     * Lets the user add words to a short source text: the input gets the text, the languages of
     * plaintext (the record re-encoded without its translation) are selected, and sending
     * translates the longer text into the record that had this text.
     */
    public void startAppend(String plaintext, int offset, String text) {
        // plaintext is decoded like a record; anything with fewer than four fields does nothing.
        String[] fields = decodeRecord(plaintext);
        if (fields.length < 4) return;
        setLanguages(this, fields[2], fields[3]);
        refreshLanguages();
        // The loop does not stop at the first match, so the newest record with the same text and
        // source language becomes the append target.
        for (String record : results) {
            String[] saved = decodeRecord(record);
            if (saved.length >= 4 && saved[0].equals(text) && saved[2].equals(fields[2])) appendRecord = record;
        }
        // A trailing space is added and the cursor is placed at the end, ready for the next word.
        input.setText(text + " ");
        input.setSelection(input.getText().length());
        input.requestFocus();
    }

    /** The URL-decoded fields of a record, or none when it does not decode. */
    static String[] decodeRecord(String record) {
        try {
            // Flag 0 is Base64.DEFAULT. The fields are split on '|' and each one is URL-decoded
            // and trimmed. Any decoding error gives an empty array.
            String[] fields = new String(Base64.decode(record, 0), "UTF-8").split("\\|");
            for (int i = 0; i < fields.length; i++) fields[i] = java.net.URLDecoder.decode(fields[i], "UTF-8").trim();
            return fields;
        } catch (Exception e) {
            return new String[0];
        }
    }

    // ── Languages ───────────────────────────────────────────────────────────────────────────────

    public static String getTranslateSourceLang(Context context) {
        // The source defaults to "en" and the target to "es" until the user chooses.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("SOURCE_LANG", "en");
    }

    public static String getTranslateTargetLang(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("TARGET_LANG", "es");
    }

    static void setLanguages(Context context, String source, String target) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SOURCE_LANG", source).putString("TARGET_LANG", target).apply();
    }

    private void openLanguages(int type) {
        startActivityForResult(new Intent(this, TranslateLang.class).putExtra("type", type), REQUEST_LANG);
    }

    private void refreshLanguages() {
        ((TextView) findViewById(R.id.source_btn)).setText(getTranslateLangName(this, getTranslateSourceLang(this)));
        ((TextView) findViewById(R.id.target_btn)).setText(getTranslateLangName(this, getTranslateTargetLang(this)));
        adapter.notifyDataSetChanged();
    }

    /** The English name of a language code, e.g. "zh-TW" gives "Chinese (Taiwan)". */
    public static String getTranslateLangName(Context context, String code) {
        // If Locale has no name for the code, the code is returned unchanged.
        if (code == null) return "";
        Locale locale = Locale.forLanguageTag(code);
        String name = locale.getDisplayName(Locale.ENGLISH);
        return name.length() == 0 || name.equals(code) ? code : capitalize(name);
    }

    /** The flag drawable named after the code without its dash ("zh-CN" gives zhcn), else the globe. */
    public static int getFlagID(Context context, String code) {
        // A null code shows the globe.
        if (code == null) return R.drawable.global;
        String name = code.toLowerCase(Locale.US).replace("-", "");
        // Some codes use a differently named drawable. For example, "en" maps to enus and "fil" to
        // ph; other codes, such as "pt-BR", become ptbr.
        int alias = Arrays.asList("en", "es", "uk", "yue", "fil", "nb").indexOf(name);
        if (alias >= 0) name = new String[]{"enus", "eses", "ukua", "zhyue", "ph", "no"}[alias];
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so the globe is shown.
        return id == 0 ? R.drawable.global : id;
    }

    public static boolean supportLang(Context context, String code) {
        // Speech input works only for codes listed in the speech_support array.
        return Arrays.asList(context.getResources().getStringArray(R.array.speech_support)).contains(code);
    }

    public static boolean hasSound(Context context, String code) {
        // A language has sound unless it appears in the no-sound array.
        return !Arrays.asList(context.getResources().getStringArray(R.array.translate_lang_list_nosund)).contains(code);
    }

    /** The ML Kit model code of a language code, or "" when ML Kit has no model for it. */
    public static String convertLangOffline(String code) {
        // ML Kit gives null for a tag it has no model for, and that becomes "".
        String model = TranslateLanguage.fromLanguageTag(code);
        return model == null ? "" : model;
    }

    public static boolean isLanguageSupported(String code) {
        // download_list is filled in onCreate; before that, every language counts as unsupported.
        return download_list.contains(convertLangOffline(code));
    }

    public static boolean isModelDownloaded(String code) {
        // downloaded_models is filled asynchronously, so this can be false for a short time after
        // start.
        return downloaded_models.contains(convertLangOffline(code));
    }

    public static boolean checkMlKitInitialization() {
        // An exception from getInstance counts as ML Kit not being initialised.
        try {
            return MlKitContext.getInstance() != null;
        } catch (Exception e) {
            return false;
        }
    }

    // ── Static helpers ──────────────────────────────────────────────────────────────────────────

    public static String getTodayCode() {
        // Today as yyyyMMdd, eight digits.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static void updateImageTranslateLimit(Context context, int left) {
        // commit writes the new count before returning.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("IMAGE_TRANSLATE_LEFT", left).commit();
    }

    public static void updateAIOptimiseLimit(Context context, int left) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("AI_OPTIMISE_LEFT", left).commit();
    }

    /** Reads today's remaining allowances; premium users have no limit. */
    public static void setLimit(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean premium = pro || pro_sub;
        // Premium users get the pro limits. Others get the stored count, or the configured daily
        // limit when nothing is stored yet.
        image_translate_left = premium ? ConfigController.IMAGE_TRANSLATE_LIMIT_PRO : prefs.getInt("IMAGE_TRANSLATE_LEFT", ConfigController.image_translate_limit);
        ai_optimise_left = premium ? ConfigController.AI_OPTIMISE_LIMIT_PRO : prefs.getInt("AI_OPTIMISE_LEFT", ConfigController.ai_optimise_limit);
    }

    public static boolean checkInternetConnection(Context context) {
        return ConfigController.checkInternetConnection(context);
    }

    public static String capitalize(String s) {
        // Only the first character is upper-cased; null or "" gives "".
        if (s == null || s.length() == 0) return "";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Draws content edge to edge, padding it by the system bars (the top one only if asked). */
    public static void applyEdgeToEdge(Activity activity, View root, View content, boolean padTop) {
        // The window stops fitting the system bars, so the content draws under them and the
        // listener below adds the padding back.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The bottom and sides are always padded; the top only when padTop is true.
            content.setPadding(bars.left, padTop ? bars.top : 0, bars.right, bars.bottom);
            return insets;
        });
    }

    /**
     * Shows the drawable tinted with colorRes, pressedColorRes when pressed, and background (a
     * colour, or a colour resource) when disabled.
     */
    public static void setTint(Context context, ImageView view, Drawable drawable, int background, int colorRes, int pressedColorRes, boolean selected) {
        // A value whose top byte is 0x7f is taken as an app resource id and resolved to a colour;
        // any other value is used as the colour itself.
        int disabled = (background >>> 24) == 0x7f ? ContextCompat.getColor(context, background) : background;
        ColorStateList tint = new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}},
                new int[]{disabled, ContextCompat.getColor(context, pressedColorRes), ContextCompat.getColor(context, pressedColorRes), ContextCompat.getColor(context, colorRes)});
        // mutate keeps the tint from spreading to other users of the same drawable resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, tint);
        view.setImageDrawable(wrapped);
        view.setSelected(selected);
    }

    public static void setTint(Context context, ImageView view, int drawableRes, int background, int colorRes, int pressedColorRes, boolean selected) {
        setTint(context, view, ContextCompat.getDrawable(context, drawableRes), background, colorRes, pressedColorRes, selected);
    }

    /** Scales the text down on screens narrower than 360dp. */
    public static void resizeTextView(TextView view, Context context) {
        float widthDp = context.getResources().getConfiguration().screenWidthDp;
        // getTextSize is in pixels, so the size is scaled in pixels. For example, at 320dp a 36px
        // text becomes 32px.
        if (widthDp > 0 && widthDp < 360) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * widthDp / 360f);
    }

    // ── Messages and playback ───────────────────────────────────────────────────────────────────

    private boolean messageLoading = false;
    /**
     * Hides the whole message area.
     */
    private final Runnable hideMessageRunnable = () -> findViewById(R.id.message_area).setVisibility(View.GONE);

    /** A loading message stays until hideMessage; any other one goes by itself. */
    public void showMessage(String text, boolean loading) {
        showMessage(text, loading, 0);
    }

    /**
     * A rotation of 180 turns the message toward the person opposite in face-to-face mode.
     */
    private void showMessage(String text, boolean loading, float rotation) {
        messageLoading = loading;
        // Any pending auto-hide is cancelled, so the new message is not hidden early by an older
        // timer.
        handler.removeCallbacks(hideMessageRunnable);
        ((TextView) findViewById(R.id.message)).setText(text);
        findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
        View area = findViewById(R.id.message_area);
        area.setRotation(rotation);
        area.setVisibility(View.VISIBLE);
        // Messages that are not loading messages hide themselves after 2.5 s.
        if (!loading) handler.postDelayed(hideMessageRunnable, 2500);
    }

    public void hideMessage() {
        // Only a loading message is hidden. An error already replacing it stays until its own
        // timer runs out.
        if (messageLoading) {
            messageLoading = false;
            hideMessageRunnable.run();
        }
    }

    public boolean isSpeaker(View v) {
        // A null view is never the speaker.
        return v != null && v == currentSpeaker;
    }

    public void setCurrentSpeaker(View v) {
        currentSpeaker = v;
        // The selected state gives the speaker its active tint until finishPlay clears it.
        v.setSelected(true);
    }

    /** Shows the playback bar bound to gvoice while its audio plays. */
    public void startPlay() {
        userPaused = false;
        // The speed at which this audio was made; onSpeedChanged divides by it.
        playedSpeed = sound_speed;
        playbackBar.setVisibility(View.VISIBLE);
        playbackBar.setActive(true);
        playbackBar.setPlaybackSpeed(sound_speed);
        // A negative duration from gvoice is shown as 0.
        playbackBar.setDurationMs(Math.max(0, gvoice.getDurationMs()));
        playbackBar.setPlaying(true);
        // The tick is removed before posting, so only one runs at a time.
        handler.removeCallbacks(positionTick);
        handler.post(positionTick);
    }

    /** Ends playback; when it ended by itself with repeat on, plays it again instead. */
    public void finishPlay() {
        // Replays only when repeat is on, the user did not pause, the bar was showing, the player
        // has stopped and the replay started. Otherwise playback ends as normal.
        if (repeat && !userPaused && playbackBar.getVisibility() == View.VISIBLE && !gvoice.isPlaying() && gvoice.replayCurrentMedia()) {
            return;
        }
        handler.removeCallbacks(positionTick);
        playbackBar.setPlaying(false);
        playbackBar.setVisibility(View.GONE);
        // The speaker loses its selected state and is forgotten, so the next tap starts new
        // speech.
        if (currentSpeaker != null) currentSpeaker.setSelected(false);
        currentSpeaker = null;
    }

    /** Asks for a rating once, after the tenth playback. */
    public void showRatingDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Every call counts a playback, and the count is stored at once.
        int count = prefs.getInt("PLAY_COUNT", 0) + 1;
        prefs.edit().putInt("PLAY_COUNT", count).apply();
        // The dialog can appear only when the count is exactly 10. Choosing "later" therefore
        // means it never comes again.
        if (count != 10 || prefs.getBoolean("RATED", false) || isFinishing()) return;
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(R.string.rate_msg)
                .setPositiveButton(R.string.rate_now, (d, w) -> {
                    prefs.edit().putBoolean("RATED", true).apply();
                    // Leaving for the store should not bring a resume ad on return.
                    AppOpenAdManager.get(this).skipNextResumeAd();
                    try {
                        // The store link is the market_link text followed by the package name. If
                        // no app can open it, the failure is ignored.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link) + getPackageName())));
                    } catch (Exception ignored) {
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }

    public void showRatingDialogTime(int delayMs) {
        handler.postDelayed(this::showRatingDialog, delayMs);
    }

    // ── Result page actions ─────────────────────────────────────────────────────────────────────

    public void copyText(String text, String message, boolean flipped) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The app name serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text));
        // When the copied text belongs to the turned-over side, the message is turned over too.
        showMessage(message, false, flipped ? 180 : 0);
    }

    public void shareText(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // Returning from the share sheet shows no resume ad.
        AppOpenAdManager.get(this).skipNextResumeAd();
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }

    /** Asks, then removes the page's record from the pager and from WORD_LIST. */
    public void showDeleteOption(int position, View anchor) {
        // The placeholder page and out-of-range positions cannot be deleted.
        if (position < 0 || position >= results.size() - 1) return;
        String record = results.get(position);
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(R.string.del_one)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    // The record is looked up again on confirmation, because the list may have
                    // changed while the dialog was open.
                    int index = results.indexOf(record);
                    if (index < 0) return;
                    results.remove(index);
                    saveResults();
                    adapter.notifyDataSetChanged();
                    // The pager stays on the same index, clamped to the placeholder. For example,
                    // deleting the last record shows the placeholder.
                    pager.setCurrentItem(Math.min(index, results.size() - 1), false);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Puts the text in the input, with the languages arranged so that it is the source. */
    public void showInput(String text, String lang) {
        if (!lang.equals(getTranslateSourceLang(this))) {
            // lang becomes the source. If it was the target, the two are swapped; otherwise the
            // target stays. For example, with en to es, lang "es" gives es to en and lang "fr"
            // gives fr to es.
            setLanguages(this, lang, lang.equals(getTranslateTargetLang(this)) ? getTranslateSourceLang(this) : getTranslateTargetLang(this));
            refreshLanguages();
        }
        input.setText(text);
        input.setSelection(text.length());
        input.requestFocus();
    }

    public void showEnlargeText(String text, String lang, int position) {
        showEnlargeText(text, false, lang, position);
    }

    /** Shows the text large, with its normal and slow speakers, turned over for the opposite side. */
    public void showEnlargeText(String text, boolean flipped, String lang, int position) {
        TextView large = findViewById(R.id.text_large);
        large.setText(text);
        ((View) large.getParent()).setRotation(flipped ? 180 : 0);
        View speaker = findViewById(R.id.speaker1), slow = findViewById(R.id.speaker2);
        adapter.setSpeakerIcon(speaker);
        adapter.setSlowIcon(slow);
        speaker.setOnClickListener(v -> speakEnlarged(v, text, lang, sound_speed));
        // The slow speaker uses 0.6 of the current speed; for example, 1.0 becomes 0.6.
        slow.setOnClickListener(v -> speakEnlarged(v, text, lang, sound_speed * 0.6f));
        speaker.setVisibility(hasSound(this, lang) ? View.VISIBLE : View.GONE);
        // The slow speaker is shown exactly when the normal one is.
        slow.setVisibility(speaker.getVisibility());
        findViewById(R.id.text_enlarge_area).setVisibility(View.VISIBLE);
    }

    /** As a page's speaker does: a tap speaks the text, a second tap on the one speaking stops it. */
    private void speakEnlarged(View v, String text, String lang, float rate) {
        // Speaking is ignored while a translation runs or a microphone is held.
        if (translating || touching) return;
        // This must be checked before finishPlay, which clears currentSpeaker.
        boolean speaking = isSpeaker(v);
        finishPlay();
        if (speaking) {
            gvoice.stopPlaying();
            return;
        }
        gvoice.speakText(text, lang, rate);
        setCurrentSpeaker(v);
        // The loading message stays until playback starts or fails.
        showMessage(getString(R.string.speech_loading).replace("%", getTranslateLangName(this, lang)), true);
    }

    public void setRecordWordType(String type) {
        recordWordType = type;
    }

    // ── Pronunciation practice ──────────────────────────────────────────────────────────────────

    public void startPronunciationPractice(String text, String lang) {
        // With no rotation, the overlay faces the normal side.
        startPronunciationPractice(text, lang, 0);
    }

    /** Opens the practice overlay: listen, record yourself, play it back, or cancel. */
    public void startPronunciationPractice(String text, String lang, float rotation) {
        // Any earlier overlay is closed first, so only one recorder and one player exist at a
        // time.
        closePractice();
        AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(this), "practice_" + recordWordType, "pronunciation");
        ViewGroup area = findViewById(R.id.record_overlay_area);
        View overlay = LayoutInflater.from(this).inflate(R.layout.pronunciation_recording_overlay, area, false);
        // A rotated overlay faces the person opposite.
        overlay.setRotation(rotation);
        area.addView(overlay);
        area.setVisibility(View.VISIBLE);
        TextView status = overlay.findViewById(R.id.status_text);
        ((TextView) overlay.findViewById(R.id.practice_header)).setText(text);
        // Every practice session uses this same cache file.
        File file = new File(getCacheDir(), "practice.3gp");
        recorder = new AudioRecorder();
        overlay.findViewById(R.id.btn_speaker_normal).setOnClickListener(v -> gvoice.speakText(text, lang, sound_speed));
        overlay.findViewById(R.id.btn_start_speaking).setOnClickListener(v -> {
            // The first tap without permission only asks for it.
            if (!hasRecordPermission()) return;
            try {
                recorder.startRecording(file.getAbsolutePath());
                status.setText(R.string.speak_now);
            } catch (Exception e) {
                status.setText(R.string.error_msg);
            }
        });
        overlay.findViewById(R.id.btn_stop).setOnClickListener(v -> {
            if (recorder.stopRecording() > 0) status.setText(R.string.done);
        });
        overlay.findViewById(R.id.btn_sound_source).setOnClickListener(v -> {
            // Nothing is played until a recording file exists and recording has stopped.
            if (!file.exists() || recorder.isRecording()) return;
            try {
                // The previous player is released before a new one is made, so each playback owns
                // exactly one player.
                if (practicePlayer != null) practicePlayer.release();
                practicePlayer = new MediaPlayer();
                practicePlayer.setDataSource(file.getAbsolutePath());
                practicePlayer.prepare();
                practicePlayer.start();
            } catch (Exception e) {
                status.setText(R.string.error_msg);
            }
        });
        overlay.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            recorder.cancelRecording();
            status.setText("");
        });
        overlay.findViewById(R.id.btn_close).setOnClickListener(v -> closePractice());
    }

    private void closePractice() {
        // Recording is cancelled and the player released before the overlay is removed; onDestroy
        // also runs this.
        if (recorder != null) recorder.cancelRecording();
        recorder = null;
        if (practicePlayer != null) practicePlayer.release();
        practicePlayer = null;
        ViewGroup area = findViewById(R.id.record_overlay_area);
        area.removeAllViews();
        area.setVisibility(View.GONE);
    }

    // ── History and bookmarks ───────────────────────────────────────────────────────────────────

    private void setupList() {
        listAdapter = new ListAdapter(this, new ArrayList<>(), v -> {
            // The row's tag holds its position.
            int position = (Integer) v.getTag();
            // In edit mode, a tap only toggles the row's check.
            if (listAdapter.getVisible() == View.VISIBLE) {
                listAdapter.updateChecked(position, !listAdapter.getChecked(position));
                listAdapter.notifyItemChanged(position);
                return;
            }
            String record = listAdapter.getItem(position);
            int index = results.indexOf(record);
            // A bookmark that is not in the history is added before the placeholder and saved, so
            // it can be shown.
            if (index < 0) {
                index = results.size() - 1;
                results.add(index, record);
                saveResults();
                adapter.notifyDataSetChanged();
            }
            pager.setCurrentItem(index, false);
            findViewById(R.id.list_large).setVisibility(View.GONE);
        });
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(listAdapter);
        // Swiping uses the default callback here, so a swiped row is dismissed and saveList runs.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelperCallback(listAdapter, this::saveList));
        helper.attachToRecyclerView(list);
        listAdapter.setItemTouchHelper(helper);
        findViewById(R.id.btn_select).setOnClickListener(v -> {
            listAdapter.setVisible(listAdapter.getVisible() == View.VISIBLE ? View.GONE : View.VISIBLE);
            listAdapter.notifyDataSetChanged();
        });
        findViewById(R.id.select_all_option).setOnClickListener(v -> {
            listAdapter.selectAll();
            listAdapter.notifyDataSetChanged();
        });
        findViewById(R.id.undo_all_option).setOnClickListener(v -> {
            listAdapter.clearAll();
            listAdapter.notifyDataSetChanged();
        });
        findViewById(R.id.del2).setOnClickListener(v -> {
            // Removing from the end keeps the positions of rows not yet visited unchanged. For
            // example, with rows 1 and 3 checked, 3 goes first.
            for (int i = listAdapter.getItemCount() - 1; i >= 0; i--) {
                if (listAdapter.getChecked(i)) listAdapter.onItemDismiss(i);
            }
            // The list is stored once after all the checked rows are gone.
            saveList();
        });
        findViewById(R.id.close).setOnClickListener(v -> {
            listAdapter.setVisible(View.GONE);
            findViewById(R.id.list_large).setVisibility(View.GONE);
        });
    }

    /** Opens the history (WORD_LIST) or the bookmarks (FAV_WORD_LIST). */
    void showList(String key) {
        listKey = key;
        listAdapter.updateList(key);
        // A list always opens outside edit mode.
        listAdapter.setVisible(View.GONE);
        listAdapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.title)).setText(key.equals(WORD_LIST) ? R.string.history : R.string.bookmarks);
        // The empty-state text shows when the list has no rows.
        findViewById(R.id.no_msg).setVisibility(listAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.list_large).setVisibility(View.VISIBLE);
    }

    /** Writes the open list back to its preference; the history also refills the pager. */
    private void saveList() {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < listAdapter.getItemCount(); i++) items.add(listAdapter.getItem(i));
        // The open list is saved in the same '|'-joined format as the other record lists.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(listKey, String.join("|", items)).apply();
        if (listKey.equals(WORD_LIST)) {
            // The history list rebuilds the pager's records and adds the placeholder back at the
            // end.
            results.clear();
            results.addAll(items);
            results.add("");
            adapter.notifyDataSetChanged();
        }
        findViewById(R.id.no_msg).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Adds the current result to the bookmarks, or removes it when it is there already. */
    private void toggleBookmark() {
        String record = adapter.getItem(pager.getCurrentItem());
        // Nothing happens on the placeholder page.
        if (record.length() == 0) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ArrayList<String> favs = DriveBackup.splitList(prefs.getString(FAV_WORD_LIST, ""));
        // remove is true when the record was already bookmarked. Otherwise the record is appended
        // at the end.
        boolean added = !favs.remove(record);
        if (added) favs.add(record);
        prefs.edit().putString(FAV_WORD_LIST, String.join("|", favs)).apply();
        showMessage(getString(added ? R.string.add_fav : R.string.del_fav), false);
    }

    // ── Ads ─────────────────────────────────────────────────────────────────────────────────────

    private void showBanner() {
        ViewGroup area = findViewById(R.id.ads_view);
        // The screen width is passed in pixels to both banner builders.
        float width = getResources().getDisplayMetrics().widthPixels;
        View banner;
        if (AdsController.checkHMS(this)) {
            banner = HmsHelper.getBannerAds(this, width);
        } else {
            String provider = AdsController.getNativeAdsProvider(this);
            banner = AdsController.generateAds3(this, area, AdsController.getNativeAdsId(provider, getString(R.string.banner_id)), true, width);
        }
        // A null banner leaves the ad area empty.
        if (banner != null) area.addView(banner);
    }

    @Override
    public boolean isPremium() {
        return pro || pro_sub;
    }

    @Override
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    @Override
    public boolean isNetworkAvailable() {
        return checkInternetConnection(this);
    }

    @Override
    public void onResumeAdWillShow() {
        // Speech is stopped and the bar closed before the resume ad covers the screen.
        gvoice.stopPlaying();
        finishPlay();
    }

    @Override
    public void onResumeAdDismissed() {
        trackAd("resume_ad_dismissed");
    }

    @Override
    public void onResumeAdFailedToShow() {
        trackAd("resume_ad_failed");
    }

    @Override
    public void onColdStartAdDismissed() {
        trackAd("start_ad_dismissed");
    }

    @Override
    public void onColdStartAdNotShown() {
        trackAd("start_ad_not_shown");
    }

    private void trackAd(String name) {
        AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(this), name, "app_open");
    }

    @Override
    public void onStartAdLoadingShow() {
        findViewById(R.id.app_open_loading_area).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStartAdLoadingHide() {
        findViewById(R.id.app_open_loading_area).setVisibility(View.GONE);
    }
}
