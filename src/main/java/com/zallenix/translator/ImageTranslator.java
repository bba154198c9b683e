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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Translates the text of a picture: the picture, scaled to ConfigController.upload_image_size_limit
 * pixels on its longer side, goes to the image translation server; the recognised text and its
 * translation are shown, can be spoken, and are saved to the image history. Opened with the
 * extras of a history entry, it shows that entry.
 */
public class ImageTranslator extends AppCompatActivity {
    public static final String IMAGE_LIST = "IMAGE_LIST";
    static final int REQUEST_PICK = 1;
    GVoiceTTS gvoice;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String translation = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_translator);
        gvoice = new GVoiceTTS(this);
        findViewById(R.id.button_select).setOnClickListener(v -> pick());
        findViewById(R.id.close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_sound_result).setOnClickListener(v -> {
            if (translation.length() == 0) return;
            gvoice.speakText(translation, MainActivity.getTranslateTargetLang(this), MainActivity.sound_speed);
            showMessage(getString(R.string.speech_loading).replace("%", MainActivity.getTranslateLangName(this, MainActivity.getTranslateTargetLang(this))), true);
        });
        String saved = getIntent().getStringExtra("image_result");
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
        if (!MainActivity.pro && !MainActivity.pro_sub && MainActivity.image_translate_left <= 0) {
            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.image_translate_daily_limit_title)
                    .setMessage(R.string.upgrade_image_translate_daily_limit)
                    .setPositiveButton(R.string.get_premium, (d, w) -> startActivity(new Intent(this, PremiumDialog.class).putExtra("target", "image")))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MainActivity.REQUEST_TTS_CHECK) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) gvoice.initTTS();
            else finishPlay();
        } else if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Bitmap picture = BitmapFactory.decodeStream(in);
                if (picture == null) throw new IllegalArgumentException("not a picture");
                translate(picture);
            } catch (Exception e) {
                showMessage(getString(R.string.image_error_general), false);
            }
        }
    }

    /** Scales the picture so that its longer side is at most limit pixels. */
    static Bitmap scale(Bitmap picture, int limit) {
        int longer = Math.max(picture.getWidth(), picture.getHeight());
        if (longer <= limit) return picture;
        float f = limit / (float) longer;
        return Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * f)), Math.max(1, Math.round(picture.getHeight() * f)), true);
    }

    private void translate(Bitmap picture) {
        if (!MainActivity.checkInternetConnection(this)) {
            showMessage(getString(R.string.error_internet), false);
            return;
        }
        Bitmap scaled = scale(picture, ConfigController.upload_image_size_limit);
        ((ImageView) findViewById(R.id.img_display)).setImageBitmap(scaled);
        showMessage(getString(R.string.recognizing), true);
        String source = MainActivity.getTranslateSourceLang(this), target = MainActivity.getTranslateTargetLang(this);
        new Thread(() -> {
            String result = null;
            try {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                HttpURLConnection conn = (HttpURLConnection) new URL(ConfigController.ai_img_link + "?from=" + URLEncoder.encode(source, "UTF-8")
                        + "&to=" + URLEncoder.encode(target, "UTF-8")).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(ConfigController.img_translate_server_time);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "image/jpeg");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(jpeg.toByteArray());
                }
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        result = new String(in.readAllBytes(), "UTF-8");
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                result = null;
            }
            final String answer = result;
            handler.post(() -> {
                hideMessage();
                if (answer == null || !showResult(answer)) {
                    showMessage(getString(R.string.image_translate_error), false);
                    return;
                }
                save(scaled, answer);
                if (!MainActivity.pro && !MainActivity.pro_sub) {
                    MainActivity.updateImageTranslateLimit(this, MainActivity.image_translate_left - 1);
                    MainActivity.setLimit(this);
                }
            });
        }).start();
    }

    /** Shows a server answer ({"text", "translation"}); false when it is not one. */
    private boolean showResult(String answer) {
        try {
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
            String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
            File dir = new File(getFilesDir(), "images");
            dir.mkdirs();
            File file = new File(dir, time + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            String title = ((TextView) findViewById(R.id.source_text)).getText().toString();
            String entry = time + "|0|" + b64(answer) + "|" + b64(title) + "|" + b64(file.getAbsolutePath()) + "|0";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String list = prefs.getString(IMAGE_LIST, "");
            prefs.edit().putString(IMAGE_LIST, list.length() == 0 ? entry : entry + "\n" + list).apply();
        } catch (Exception e) {
            showMessage(getString(R.string.image_error_general), false);
        }
    }

    private static String b64(String s) throws Exception {
        return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public void showMessage(String text, boolean loading) {
        ((TextView) findViewById(R.id.message)).setText(text);
        findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void hideMessage() {
        findViewById(R.id.progress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.message)).setText("");
    }

    public void startPlay() {
        findViewById(R.id.btn_sound_result).setSelected(true);
    }

    public void finishPlay() {
        findViewById(R.id.btn_sound_result).setSelected(false);
    }
}
