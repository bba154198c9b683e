/*
 * Builds its layout in code: a scrolling vertical column with the word as a title, then a status
 * line. A background thread asks the image search address for the word and parses the reply as a
 * JSON array of picture URLs. The thread posts the list, or null on any failure, to show on the
 * main thread. show then adds one ImageView per URL, each loaded by Glide.
 */
package com.zallenix.translator;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/** Shows the pictures that the image search server finds for the "word" extra. */
public class ImageActivity extends AppCompatActivity {
    private LinearLayout column;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String word = getIntent().getStringExtra("word");
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_16);
        column.setPadding(margin, margin, margin, margin);
        TextView title = new TextView(this);
        title.setText(word);
        title.setTextSize(24);
        column.addView(title);
        status = new TextView(this);
        status.setText(R.string.loading);
        column.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);

        // The address comes from the IMAGE_SEARCH_LINK setting; when that setting is empty, a
        // built-in address is used instead.
        String link = PreferenceManager.getDefaultSharedPreferences(this).getString(ConfigController.IMAGE_SEARCH_LINK, "");
        if (link.length() == 0) link = "https://config.example/image_search";
        // link is reassigned above, so the thread's lambda needs this effectively final copy.
        final String url = link;
        // Views may only be changed on the main thread, so the result is handed back through a
        // main-looper handler.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ArrayList<String> images = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url + "?q=" + URLEncoder.encode(word, "UTF-8")).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                // getInputStream throws for an error status, so a failed HTTP reply ends in the
                // catch like a network error does.
                try (InputStream in = conn.getInputStream()) {
                    images = new ArrayList<>();
                    // The whole body must be a JSON array of strings. A non-array body, or any
                    // element that is not a string, throws part way through the loop.
                    for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonArray()) images.add(e.getAsString());
                }
                conn.disconnect();
            } catch (Exception e) {
                // Resetting here discards a partly filled list, so show reports the failure
                // instead of showing only some pictures.
                images = null;
            }
            final ArrayList<String> found = images;
            handler.post(() -> show(found));
        }).start();
    }

    private void show(ArrayList<String> images) {
        // The search can finish after the screen has closed; views and Glide are not touched on a
        // destroyed activity.
        if (isDestroyed()) return;
        if (images == null) {
            // null means the request or the parsing failed. This is kept apart from an empty list,
            // which means the search found nothing.
            status.setText(R.string.unable_load);
            return;
        }
        // An empty list shows the no-image text. Otherwise the status line is cleared, because the
        // pictures are shown below it.
        status.setText(images.isEmpty() ? getString(R.string.no_image) : "");
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_8);
        for (String url : images) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = margin;
            column.addView(image, lp);
            // A URL that fails to load shows the globe drawable in its place, so each result keeps
            // its row.
            Glide.with(this).load(url).error(R.drawable.global).into(image);
        }
    }
}
