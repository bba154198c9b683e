/*
 * Checks translation without a network using downloaded ML Kit models, and the AI retranslation
 * spent from a daily allowance. savedRecord asserts that WORD_LIST holds exactly one record and
 * decodes it, so each check also proves that no extra record was written. The AI tests first wait
 * until the fetched configuration has stored AZUREAICOMMAND1, then translate one page that
 * btn_magic works on.
 */
package com.zallenix.translator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.nl.translate.TranslateModelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflineAndAiTest extends AppHost {

    private static String[] savedRecord() {
        String[] records = prefs().getString(MainActivity.WORD_LIST, "").split("\\|");
        // Any test that saves a second record fails here.
        assertEquals(1, records.length);
        return MainActivity.decodeRecord(records[0]);
    }

    @Test
    public void withoutAConnectionDownloadedModelsTranslateOnTheDevice() throws Exception {
        // Downloads only the Spanish model and waits up to 5000 ms for the task to complete.
        Task<Void> download = TranslateModelManager.getInstance(RuntimeEnvironment.getApplication()).download("es");
        waitFor(download::isComplete, 5000);
        MainActivity activity = startMain();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        translate(activity, "good morning");
        String[] record = savedRecord();
        // An on-device result stores "0" in field 7 of the record.
        assertEquals("[es] good morning", record[1]);
        assertEquals("0", record[7]);

        // No model for en to de was downloaded in this test, so without a network the request
        // shows the internet error, and the saved record count stays at one.
        MainActivity.setLanguages(activity, "en", "de");
        translate(activity, "good night");
        assertEquals(activity.getString(R.string.error_internet), message(activity));
        savedRecord();
    }

    /** The main screen with one translated page, once the AI settings are fetched. */
    private static MainActivity withAISettings() throws InterruptedException {
        MainActivity activity = startMain();
        waitFor(() -> prefs().contains(ConfigController.AZUREAICOMMAND1), 5000);
        translate(activity, "good morning");
        return activity;
    }

    private static void translateByAI(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_magic).performClick();
        // Waits for translating to turn false, not for a fixed time, because the AI request
        // finishes after the click returns.
        waitFor(() -> !activity.translating, 5000);
        settle(100);
    }

    @Test
    public void aiTranslatesThePageAgainAndSpendsOneOfTodaysAllowance() throws Exception {
        MainActivity activity = withAISettings();
        int left = MainActivity.ai_optimise_left;
        translateByAI(activity);
        String[] record = savedRecord();
        // The AI keeps the source, replaces the translation in place, sets field 6 to "1" and uses
        // one unit of the allowance.
        assertEquals("good morning|[es AI] good morning", record[0] + "|" + record[1]);
        assertEquals("1", record[6]);
        assertEquals(left - 1, MainActivity.ai_optimise_left);
        assertEquals("[es AI] good morning", text(currentPage(activity), R.id.result_area, R.id.text));
    }

    @Test
    public void noAllowanceOffersPremiumAndAFailedRequestChangesNothing() throws Exception {
        MainActivity activity = withAISettings();
        String saved = prefs().getString(MainActivity.WORD_LIST, "");
        // A zero allowance applied with setLimit makes btn_magic show the limit dialog, whose
        // positive button opens PremiumDialog.
        MainActivity.updateAIOptimiseLimit(activity, 0);
        MainActivity.setLimit(activity);
        activity.findViewById(R.id.btn_magic).performClick();
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ai_optimise_daily_limit), ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        assertEquals(PremiumDialog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MainActivity.updateAIOptimiseLimit(activity, 3);
        MainActivity.setLimit(activity);
        // With the server stopped, the AI request shows gpt_error, leaves the stored record
        // unchanged and keeps the allowance at 3.
        server.stop();
        translateByAI(activity);
        assertEquals(activity.getString(R.string.gpt_error), message(activity));
        assertEquals(saved, prefs().getString(MainActivity.WORD_LIST, ""));
        assertEquals(3, MainActivity.ai_optimise_left);
        server = new com.zallenix.standin.StandInServer(com.zallenix.standin.StandInServer.PORT).start();
    }
}
