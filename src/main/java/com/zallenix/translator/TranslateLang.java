/*
 * Lists languages for one side of translation, and saves the chosen one with a five-entry recent
 * list in the default shared preferences. It also drives offline model downloads and deletions for
 * the adapter's rows. Three things are shared state: MainActivity.downloaded_models holds model
 * ids, MainActivity.download_progress_list holds language codes, and the adapter is told of each
 * change. Model-manager callbacks arrive asynchronously and update that state and the adapter.
 */
package com.zallenix.translator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.nl.translate.TranslateModelManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks the source ("type" 0) or target ("type" 1) language: recently used ones first, then all
 * languages. Also downloads and deletes the offline models of ML Kit.
 */
public class TranslateLang extends AppCompatActivity {
    /** A model needs this much free internal space. */
    static final long MODEL_SPACE_MB = 60;
    /**
     * Kept as a field so the download and delete callbacks can redraw its rows after the list is
     * built.
     */
    private TranslateLangAdapter adapter;
    /**
     * Read once in onCreate. pick uses it to choose between the SOURCE_LANG and TARGET_LANG keys.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_page);
        // A missing extra defaults to 0, so the screen then picks the source language.
        type = getIntent().getIntExtra("type", 0);
        ((TextView) findViewById(R.id.title)).setText(type == 0 ? R.string.translate_from : R.string.translate_to);
        String current = type == 0 ? MainActivity.getTranslateSourceLang(this) : MainActivity.getTranslateTargetLang(this);

        // An empty entry goes before each group. With recent [fr, de] and a three-language list
        // the rows are "", fr, de, "", then the three. With no recent languages only the second
        // group appears.
        ArrayList<String> recent = recentLanguages();
        ArrayList<String> rows = new ArrayList<>();
        if (!recent.isEmpty()) {
            rows.add("");
            rows.addAll(recent);
        }
        rows.add("");
        rows.addAll(Arrays.asList(getResources().getStringArray(R.array.translate_lang_list)));
        adapter = new TranslateLangAdapter(this, rows, v -> pick(v.getTag().toString()), recent, current, type);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.close).setOnClickListener(v -> finish());
        // The list first draws with whatever downloaded_models already holds. It refreshes once
        // the manager reports the set. On failure no listener runs and the old set stays.
        TranslateModelManager.getInstance(this).getDownloadedModels().addOnSuccessListener(set -> {
            MainActivity.downloaded_models = set;
            adapter.notifyDataSetChanged();
        });
    }

    private ArrayList<String> recentLanguages() {
        // An unset preference gives "". Splitting that yields one empty piece, which the length
        // check drops, so the result is an empty list. "a,,b" likewise gives [a, b].
        String saved = PreferenceManager.getDefaultSharedPreferences(this).getString("RECENT_LANG", "");
        ArrayList<String> recent = new ArrayList<>();
        for (String code : saved.split(",")) if (code.length() > 0) recent.add(code);
        return recent;
    }

    /** Selects the language for this screen's side, puts it first among the recent ones, and returns. */
    private void pick(String code) {
        // Removing first keeps the list free of duplicates. Picking fr from [de, fr, es, it, ja]
        // gives [fr, de, es, it, ja]. Picking ko gives six entries, and the trim drops ja.
        ArrayList<String> recent = recentLanguages();
        recent.remove(code);
        recent.add(0, code);
        while (recent.size() > 5) recent.remove(recent.size() - 1);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("RECENT_LANG", String.join(",", recent));
        // apply runs on the same editor, so the RECENT_LANG change above is saved together with
        // the side's language.
        editor.putString(type == 0 ? "SOURCE_LANG" : "TARGET_LANG", code).apply();
        // RESULT_OK tells the caller a language was chosen. Leaving through the close button keeps
        // Android's default RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    public void downloadOfflineModel(String lang) {
        // Rows and downloaded_models use the converted model id, while download_progress_list
        // holds the original language code.
        String model = MainActivity.convertLangOffline(lang);
        // With under 60 MB free the row is marked failed and nothing enters the progress list.
        if (AvailableSpaceHandler.getInternalAvailableSpaceInMB() < MODEL_SPACE_MB) {
            adapter.updateDownloadFail(model);
            Toast.makeText(this, R.string.download_model_error_msg1, Toast.LENGTH_LONG).show();
            return;
        }
        // Recorded before the request starts. Both the success and failure listeners remove it, so
        // an entry means a request is still pending.
        MainActivity.download_progress_list.add(lang);
        adapter.updateDownloadProgress(model);
        TranslateModelManager.getInstance(this).download(model)
                .addOnSuccessListener(v -> {
                    MainActivity.download_progress_list.remove(lang);
                    MainActivity.downloaded_models.add(model);
                    adapter.updateDownloaded(model);
                })
                .addOnFailureListener(e -> {
                    MainActivity.download_progress_list.remove(lang);
                    adapter.updateDownloadFail(model);
                    Toast.makeText(this, R.string.download_model_error_msg2, Toast.LENGTH_LONG).show();
                });
    }

    public void deleteOfflineModel(String lang) {
        String model = MainActivity.convertLangOffline(lang);
        // Only success is handled. If deletion fails, the set and the row stay unchanged.
        TranslateModelManager.getInstance(this).deleteDownloadedModel(model).addOnSuccessListener(v -> {
            MainActivity.downloaded_models.remove(model);
            adapter.updateDownloaded(model);
        });
    }

    @Override
    protected void onDestroy() {
        adapter.destroy();
        super.onDestroy();
    }
}
