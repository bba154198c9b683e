// Stand-in for ML Kit Translate's on-device Translator (not served here). It refuses when the
// model of either language is not among the model manager's downloaded ones; otherwise it
// answers a plain translation computed from the text, the text marked with the target language,
// as the translation server's stand-in does. Tasks run on a worker thread and report on the
// main thread.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.io.Closeable;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Translator implements Closeable {
    private final TranslatorOptions options;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<String> translate(String text) {
        return Tasks.call(worker, () -> {
            Set<String> models = TranslateModelManager.getInstance(MlKitContext.getInstance().getApplicationContext()).downloaded();
            if (!models.contains(options.source) || !models.contains(options.target)) {
                throw new MlKitException("The translation model is not downloaded", MlKitException.NOT_FOUND);
            }
            return "[" + options.target + "] " + text.trim();
        });
    }

    @Override
    public void close() {
        worker.shutdown();
    }
}
