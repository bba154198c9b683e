/*
 * Handles two modes. In text mode, the server reads and translates the text in a picture. In
 * object mode, it names what the picture shows. onActivityResult decodes the picked picture, and
 * translate scales it, shows it, and sends it as JPEG on a background thread. The reply comes back
 * to the main thread as a {"text","translation"} JSON string, which showResult parses into the
 * views and into the translation field used by the speak button. Only when parsing succeeds does
 * save write the picture and prepend an entry to IMAGE_LIST. Users without premium then spend one
 * of today's image translations. mode and provider are shared between the radio buttons, the
 * request and the saved entry.
 */
package com.zallenix.translator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallenix.translate.ZallenixTranslate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Translates the text of a picture (text mode), or names and translates what it shows (object
 * mode): the picture, scaled to ConfigController.upload_image_size_limit pixels on its longer
 * side, goes to the image translation server, or to the object server of the settings (Google's,
 * else Bing's); the recognised text or object name and its translation are shown, can be spoken,
 * and are saved to the image history with the mode and the server's provider id. Opened with the
 * extras of a history entry, it shows that entry in its mode.
 */
public class ImageTranslator extends AppCompatActivity {
    /**
     * Preference key of the history: entries are separated by '\n', newest first. ImageViewer
     * reads and rewrites the same key.
     */
    public static final String IMAGE_LIST = "IMAGE_LIST";
    static final int REQUEST_PICK = 1;
    /** Entry modes, and the provider ids of the servers that make entries. */
    static final int MODE_TEXT = 0, MODE_OBJECT = 1, PROVIDER_AI = 0, PROVIDER_GOOGLE = 1, PROVIDER_BING = 2;
    /**
     * Speaks the translation; it is released in onDestroy.
     */
    GVoiceTTS gvoice;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last translation that showResult accepted. The speak button does nothing while it is
     * empty.
     */
    private String translation = "";
    /**
     * mode follows the radio buttons and applies to the next picture. provider is changed only
     * after a successful translation, so save records the server that actually answered.
     */
    private int mode, provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_translator);
        gvoice = new GVoiceTTS(this);
        findViewById(R.id.button_select).setOnClickListener(v -> pick());
        findViewById(R.id.close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_sound_result).setOnClickListener(v -> {
            if (translation.length() == 0) return;
            // The translation is spoken in the current target language, at the shared sound_speed.
            gvoice.speakText(translation, MainActivity.getTranslateTargetLang(this), MainActivity.sound_speed);
            showMessage(getString(R.string.speech_loading).replace("%", MainActivity.getTranslateLangName(this, MainActivity.getTranslateTargetLang(this))), true);
        });
        // A history entry passes its mode and provider id as extras. A fresh start defaults to
        // text mode and the AI provider.
        mode = getIntent().getIntExtra("img_mode", MODE_TEXT);
        provider = getIntent().getIntExtra("provider_id", PROVIDER_AI);
        ((RadioButton) findViewById(mode == MODE_OBJECT ? R.id.select_obj : R.id.select_text)).setChecked(true);
        // A radio click changes only the mode for the next picture. The result on screen keeps its
        // layout until showResult runs again.
        findViewById(R.id.select_text).setOnClickListener(v -> mode = MODE_TEXT);
        findViewById(R.id.select_obj).setOnClickListener(v -> mode = MODE_OBJECT);
        String saved = getIntent().getStringExtra("image_result");
        // "image_result" is present only when opening a history entry. The saved answer, picture
        // file and date are shown without any new request.
        if (saved != null) {
            showResult(saved);
            ((ImageView) findViewById(R.id.img_display)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("img_path")));
            ((TextView) findViewById(R.id.date_title)).setText(getIntent().getStringExtra("img_date"));
        }
    }

    @Override
    protected void onDestroy() {
        gvoice.clear();
        super.onDestroy();
    }

    private void pick() {
        // Users without premium and with no image translations left today see the premium offer
        // instead of the picker.
        if (!MainActivity.pro && !MainActivity.pro_sub && MainActivity.image_translate_left <= 0) {
            PremiumDialog.offer(this, R.string.image_translate_daily_limit_title, R.string.upgrade_image_translate_daily_limit, "image");
            return;
        }
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The speech data check returns with MainActivity's request code. A pass initialises the
        // engine; a fail only resets the speak button.
        if (requestCode == MainActivity.REQUEST_TTS_CHECK) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) gvoice.initTTS();
            else finishPlay();
        } else if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The content URI is read through the resolver; try-with-resources closes the stream
            // even when decoding fails.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Bitmap picture = BitmapFactory.decodeStream(in);
                // decodeStream gives null for data that is not an image. Throwing here routes that
                // case to the same general error as a failed open.
                if (picture == null) throw new IllegalArgumentException("not a picture");
                translate(picture);
            } catch (Exception e) {
                showMessage(getString(R.string.image_error_general), false);
            }
        }
    }

    /** Scales the picture so that its longer side is at most limit pixels. */
    static Bitmap scale(Bitmap picture, int limit) {
        // The scale factor comes from the longer side. For example, a 4000x3000 picture with a
        // limit of 1024 gives f = 0.256 and a 1024x768 result.
        int longer = Math.max(picture.getWidth(), picture.getHeight());
        // A picture that already fits is returned as it is, not copied.
        if (longer <= limit) return picture;
        float f = limit / (float) longer;
        // Math.max(1, ...) keeps a very thin picture from rounding a side to zero. For example,
        // 5000x2 with a limit of 1000 gives a height of 0.4, which becomes 1 instead of 0.
        return Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * f)), Math.max(1, Math.round(picture.getHeight() * f)), true);
    }

    private void translate(Bitmap picture) {
        // The connection is checked before anything is shown, so an offline attempt leaves the
        // screen and the allowance unchanged.
        if (!MainActivity.checkInternetConnection(this)) {
            showMessage(getString(R.string.error_internet), false);
            return;
        }
        // This one scaled bitmap is displayed, uploaded and later saved to the history.
        Bitmap scaled = scale(picture, ConfigController.upload_image_size_limit);
        ((ImageView) findViewById(R.id.img_display)).setImageBitmap(scaled);
        showMessage(getString(R.string.recognizing), true);
        String source = MainActivity.getTranslateSourceLang(this), target = MainActivity.getTranslateTargetLang(this);
        // Object mode uses the Google object server whenever its link is configured, and the Bing
        // one otherwise.
        boolean object = mode == MODE_OBJECT, google = ConfigController.google_obj_link.length() > 0;
        // The provider id is fixed now, before the thread runs, so the entry names the server that
        // this request was sent to.
        int made = object ? (google ? PROVIDER_GOOGLE : PROVIDER_BING) : PROVIDER_AI;
        new Thread(() -> {
            String result;
            try {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The picture is sent as JPEG at quality 90, the same encoding save uses for the
                // stored file.
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                if (object) {
                    // The object server must reply with JSON holding a "name". The name is then
                    // translated from English ("en") into the target language.
                    String name = JsonParser.parseString(upload(google ? ConfigController.google_obj_link : ConfigController.bing_obj_link,
                            "key", google ? ConfigController.google_obj_key : ConfigController.bing_obj_key, jpeg.toByteArray()))
                            .getAsJsonObject().get("name").getAsString();
                    // The object answer is rebuilt in the same {"text","translation"} shape the
                    // text server returns, so showResult and the history handle both modes alike.
                    JsonObject json = new JsonObject();
                    json.addProperty("text", name);
                    json.addProperty("translation", ZallenixTranslate.translate(name, "en", target));
                    result = json.toString();
                } else {
                    // The source language goes into the URL here and upload appends the target as
                    // "to". The server's body is used as the answer itself.
                    result = upload(ConfigController.ai_img_link + "?from=" + URLEncoder.encode(source, "UTF-8"), "to", target, jpeg.toByteArray());
                }
            } catch (Exception e) {
                // Any failure becomes null, and the main thread shows it as a translation error.
                result = null;
            }
            final String answer = result;
            handler.post(() -> {
                hideMessage();
                // A reply that is not the expected JSON counts as a failure: nothing is saved and
                // no allowance is spent.
                if (answer == null || !showResult(answer)) {
                    showMessage(getString(R.string.image_translate_error), false);
                    return;
                }
                // The provider is recorded only once the answer is on screen, just before save
                // writes it into the entry.
                provider = made;
                save(scaled, answer);
                if (!MainActivity.pro && !MainActivity.pro_sub) {
                    // The stored allowance goes down by one, and setLimit reloads it into
                    // MainActivity.image_translate_left, which pick checks next time.
                    MainActivity.updateImageTranslateLimit(this, MainActivity.image_translate_left - 1);
                    MainActivity.setLimit(this);
                }
            });
        }).start();
    }

    /** Posts the picture to url with one more query parameter; the answer of a 200 reply. */
    private static String upload(String url, String name, String value, byte[] jpeg) throws Exception {
        // The extra parameter is joined with '&' when the URL already has a query, as the text
        // server's "?from=" link does. For example, "...?from=en" becomes "...?from=en&to=es".
        HttpURLConnection conn = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(value, "UTF-8")).openConnection();
        conn.setConnectTimeout(10000);
        // The connect timeout is fixed at 10 s; the read timeout comes from the configuration.
        conn.setReadTimeout(ConfigController.img_translate_server_time);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "image/jpeg");
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(jpeg);
            }
            // Only 200 is accepted. Any other status, including other 2xx codes, throws before the
            // body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("server answered " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } finally {
            // The connection is released on both the success path and the failure path.
            conn.disconnect();
        }
    }

    /** Shows a server answer ({"text", "translation"}), in object mode as the object's name; false when it is not one. */
    private boolean showResult(String answer) {
        // The object panel is shown or hidden before parsing, so it follows the current mode even
        // when the answer turns out to be invalid.
        findViewById(R.id.translate_content_obj).setVisibility(mode == MODE_OBJECT ? View.VISIBLE : View.GONE);
        try {
            // A missing "text" or "translation" key makes get return null. The call on that null
            // throws, which returns false.
            JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
            ((TextView) findViewById(R.id.source_text)).setText(json.get("text").getAsString());
            translation = json.get("translation").getAsString();
            ((TextView) findViewById(R.id.result_text)).setText(translation);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Adds "time|type|result|title|path|provider" (result, title and path in Base64) to the history. */
    private void save(Bitmap picture, String answer) {
        try {
            // This millisecond stamp is both the entry's first field and the picture's file name
            // under files/images.
            String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
            File dir = new File(getFilesDir(), "images");
            // The images folder is created on the first save; mkdirs does nothing if it already
            // exists.
            dir.mkdirs();
            File file = new File(dir, time + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The title is the recognised text or object name that showResult has just put into
            // the view.
            String title = ((TextView) findViewById(R.id.source_text)).getText().toString();
            // The answer, title and path are Base64-encoded because they may contain '|' or '\n',
            // which separate fields and entries. The mode and provider are plain numbers.
            String entry = time + "|" + mode + "|" + b64(answer) + "|" + b64(title) + "|" + b64(file.getAbsolutePath()) + "|" + provider;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String list = prefs.getString(IMAGE_LIST, "");
            // The new entry is placed first. An empty history takes the entry alone, so no
            // trailing '\n' is stored.
            prefs.edit().putString(IMAGE_LIST, list.length() == 0 ? entry : entry + "\n" + list).apply();
        } catch (Exception e) {
            // On any failure the translation stays on screen and only the general image error is
            // shown.
            showMessage(getString(R.string.image_error_general), false);
        }
    }

    private static String b64(String s) throws Exception {
        // NO_WRAP keeps the Base64 on one line, because a line break would split the history
        // entry.
        return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    /**
     * loading shows the progress spinner next to the message; other messages are plain text.
     */
    public void showMessage(String text, boolean loading) {
        ((TextView) findViewById(R.id.message)).setText(text);
        findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void hideMessage() {
        // The spinner and the text are both cleared, so no message stays visible.
        findViewById(R.id.progress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.message)).setText("");
    }

    public void startPlay() {
        // While audio plays, the speak button is marked selected.
        findViewById(R.id.btn_sound_result).setSelected(true);
    }

    public void finishPlay() {
        // Also called when the speech data check fails, so the button does not stay selected.
        findViewById(R.id.btn_sound_result).setSelected(false);
    }
}
