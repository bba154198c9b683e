package com.zallenix.translate;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the translation server: text translation and speech audio. The server root is the
 * system property "zallenix.translate.server". Both calls block, so run them off the main thread.
 */
public class ZallenixTranslate {
    static final String SERVER = System.getProperty("zallenix.translate.server", "https://config.example/translate-api");

    /** Returns the translation of text from one language code to another; throws on any failure. */
    public static String translate(String text, String from, String to) throws IOException {
        String result = new String(get("/translate?from=" + enc(from) + "&to=" + enc(to) + "&text=" + enc(text)), "UTF-8").trim();
        if (result.length() == 0) throw new IOException("empty translation");
        return result;
    }

    /**
     * Fetches the spoken text as audio into the cache and prepares a player for it. The handler
     * gets what 0 with the player in obj and "filepath" in the data, or -1 with "error" and the
     * "tts" flag, which asks for the device TTS instead.
     */
    public static void speakText(Context c, String word, String locale, float rate, Handler handler) {
        Message m = new Message();
        Bundle b = new Bundle();
        try {
            byte[] audio = get("/tts?lang=" + enc(locale) + "&rate=" + rate + "&text=" + enc(word));
            File file = File.createTempFile("tts_online", ".wav", c.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(audio);
            }
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            m.what = 0;
            m.obj = player;
            b.putString("filepath", file.getAbsolutePath());
        } catch (Exception e) {
            m.what = -1;
            b.putString("error", "Unable to read due to unknown error");
            b.putBoolean("tts", true);
        }
        m.setData(b);
        if (handler != null) handler.sendMessage(m);
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static byte[] get(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("server answered " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];
                for (int n; (n = in.read(bytes)) != -1; ) buffer.write(bytes, 0, n);
                return buffer.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }
}
