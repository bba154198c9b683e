// Stand-in for ML Kit's model manager for Translate models (not served here). Models are
// downloaded from the model server (system property "mlkit.model.server") into the app's files
// folder; tasks run on a worker thread and report on the main thread.
package com.google.mlkit.nl.translate;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TranslateModelManager {
    private static final String SERVER = System.getProperty("mlkit.model.server", "https://mlkit.config.example");
    private static TranslateModelManager instance;
    private final File dir;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private TranslateModelManager(Context context) {
        dir = new File(context.getFilesDir(), "mlkit_translate");
    }

    public static synchronized TranslateModelManager getInstance(Context context) {
        if (instance == null || !instance.dir.getParentFile().equals(context.getFilesDir())) {
            instance = new TranslateModelManager(context.getApplicationContext());
        }
        return instance;
    }

    private File file(String language) {
        return new File(dir, language + ".model");
    }

    /**
     * Takes only a language code and downloads at once, unlike ML Kit's RemoteModelManager
     * download, which takes a TranslateRemoteModel and DownloadConditions such as requiring Wi-Fi.
     */
    public Task<Void> download(String language) {
        return Tasks.call(worker, () -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "/models/" + language).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            try {
                if (conn.getResponseCode() != 200) throw new IOException("model download failed: " + conn.getResponseCode());
                dir.mkdirs();
                File part = new File(dir, language + ".part");
                try (InputStream in = conn.getInputStream()) {
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(part.toPath(), file(language).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return null;
            } finally {
                conn.disconnect();
            }
        });
    }

    public Task<Void> deleteDownloadedModel(String language) {
        return Tasks.call(worker, () -> {
            Files.deleteIfExists(file(language).toPath());
            return null;
        });
    }

    public Task<Set<String>> getDownloadedModels() {
        return Tasks.call(worker, this::downloaded);
    }

    /** The languages whose model is on the device; English is built in, as in ML Kit. */
    Set<String> downloaded() {
        Set<String> languages = new HashSet<>();
        languages.add("en");
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) if (name.endsWith(".model")) languages.add(name.substring(0, name.length() - 6));
        }
        return languages;
    }
}
