/*
 * Tests the language picker TranslateLang opened from the main screen. Choosing a row finishes it
 * with RESULT_OK, the main screen's button and page follow, and the language heads the recently
 * used section next time. Each row's download button offers to download or delete an offline
 * model, or explains English. open builds the picker from the intent MainActivity started, row
 * scrolls the list until the row tagged with a language code is laid out, and confirm presses the
 * latest dialog's positive button. Failures are forced with ShadowStatFs for low storage and by
 * stopping the server.
 */
package com.zallenix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TranslateLangTest extends AppHost {

    private static TranslateLang open(MainActivity main, int button) throws InterruptedException {
        main.findViewById(button).performClick();
        // Robolectric records the started intent instead of launching it, so the picker is built
        // from that intent.
        TranslateLang picker = Robolectric.buildActivity(TranslateLang.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle(300);
        return picker;
    }

    private static View row(TranslateLang picker, String code) throws InterruptedException {
        RecyclerView list = picker.findViewById(R.id.list);
        TranslateLangAdapter adapter = (TranslateLangAdapter) list.getAdapter();
        // Scrolling makes the RecyclerView lay out the row; if a code appears twice, as in the
        // recent section and the full list, the last position is scrolled to.
        for (int i = 0; i < adapter.getItemCount(); i++) if (code.equals(adapter.getItem(i))) list.scrollToPosition(i);
        settle(50);
        // Rows are matched by their tag, the language code, among the children laid out now; the
        // first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (code.equals(list.getChildAt(i).getTag())) return list.getChildAt(i);
        }
        // Reached when no laid-out row carries the code.
        throw new AssertionError("no row " + code);
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(500);
    }

    @Test
    public void pickingALanguageReturnsItRecordsItAndTheMainScreenFollows() throws Exception {
        MainActivity main = startMain();
        TranslateLang picker = open(main, R.id.target_btn);
        row(picker, "bg").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is handed back with no data, so the main screen's update cannot come from a
        // result intent.
        shadowOf(main).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
        settle(100);
        assertEquals("Bulgarian", ((TextView) main.findViewById(R.id.target_btn)).getText().toString());
        assertEquals("To Bulgarian", text(currentPage(main), R.id.result_area, R.id.text));

        picker = open(main, R.id.source_btn);
        RecyclerView list = picker.findViewById(R.id.list);
        // On the next opening the first row is the recently used header and the one below it is
        // Bulgarian.
        assertEquals(main.getString(R.string.recently_used), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("bg", list.getChildAt(1).getTag());

        // Swap exchanges the two languages, leaving Bulgarian as the source.
        main.findViewById(R.id.swap).performClick();
        assertEquals("bg", MainActivity.getTranslateSourceLang(main));
        assertEquals("en", MainActivity.getTranslateTargetLang(main));
    }

    @Test
    public void offlineModelsDownloadAndDeleteThroughTheirDialogs() throws Exception {
        MainActivity main = startMain();
        TranslateLang picker = open(main, R.id.target_btn);
        // Arabic has no model yet, so the button asks to download; once confirmed, a non-empty
        // model file exists and ar is no longer listed as in progress.
        row(picker, "ar").findViewById(R.id.download).performClick();
        assertEquals(main.getString(R.string.download_model_msg), dialogMessage());
        confirm();
        assertTrue(MainActivity.isModelDownloaded("ar"));
        assertTrue(new File(picker.getFilesDir(), "mlkit_translate/ar.model").length() > 0);
        assertFalse(MainActivity.download_progress_list.contains("ar"));

        // The same button on a downloaded model asks to delete it, and confirming removes the
        // file.
        row(picker, "ar").findViewById(R.id.download).performClick();
        assertEquals(main.getString(R.string.del_model_msg), dialogMessage());
        confirm();
        assertFalse(MainActivity.isModelDownloaded("ar"));
        assertFalse(new File(picker.getFilesDir(), "mlkit_translate/ar.model").exists());

        // English gets its own message instead of a download offer.
        row(picker, "en").findViewById(R.id.download).performClick();
        assertEquals(main.getString(R.string.english_model_msg), dialogMessage());
    }

    @Test
    public void modelDownloadFailsWithoutSpaceOrWithoutTheServer() throws Exception {
        MainActivity main = startMain();
        TranslateLang picker = open(main, R.id.target_btn);
        // A /data volume of 100 blocks with 10 free is too small, so the download stops with
        // download_model_error_msg1.
        ShadowStatFs.registerStats("/data", 100, 10, 10);
        row(picker, "ar").findViewById(R.id.download).performClick();
        confirm();
        assertEquals(main.getString(R.string.download_model_error_msg1), ShadowToast.getTextOfLatestToast());

        // With half of a million blocks free, space passes, and the stopped server makes the
        // download fail with download_model_error_msg2 and no model.
        ShadowStatFs.registerStats("/data", 1_000_000, 500_000, 500_000);
        server.stop();
        row(picker, "ar").findViewById(R.id.download).performClick();
        confirm();
        assertEquals(main.getString(R.string.download_model_error_msg2), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isModelDownloaded("ar"));
        server = new com.zallenix.standin.StandInServer(com.zallenix.standin.StandInServer.PORT).start();
    }
}
