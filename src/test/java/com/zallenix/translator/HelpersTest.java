/*
 * Checks the small helpers directly under Robolectric, with native graphics so bitmap pixels can
 * be read back. The helpers are storage-space queries, bitmap fill and blur, analytics logging,
 * the audio recorder's state changes, and how the decrypters handle blank or invalid input. Each
 * test asserts the concrete values these helpers return in this host, including the failure codes
 * for a null context and the exceptions for null arguments.
 */
package com.zallenix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallenix.translate.StringDecrypter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest extends AppHost {

    @Test
    public void availableSpaceInEachUnitAndOnFailure() {
        // Expects the host to report 500,000 free internal blocks of ShadowStatFs.BLOCK_SIZE. KB
        // and MB are whole divisions by 1024 and 1048576.
        long bytes = 500_000L * ShadowStatFs.BLOCK_SIZE;
        assertEquals(bytes, AvailableSpaceHandler.getInternalAvailableSpaceInBytes());
        assertEquals(bytes / 1024, AvailableSpaceHandler.getInternalAvailableSpaceInKB());
        assertEquals(bytes / 1048576, AvailableSpaceHandler.getInternalAvailableSpaceInMB());
        assertEquals(500_000L, AvailableSpaceHandler.getInternalStorageAvailableBlocks());
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Marks 1024 blocks as available on the external files directory. With a 4096-byte block
        // that is 4 MB, as asserted below.
        ShadowStatFs.registerStats(external, 2048, 1024, 1024);
        assertEquals(1024L * ShadowStatFs.BLOCK_SIZE, AvailableSpaceHandler.getExternalAvailableSpaceInBytes(RuntimeEnvironment.getApplication()));
        assertEquals(4, AvailableSpaceHandler.getExternalAvailableSpaceInMB(RuntimeEnvironment.getApplication()));
        // getInKB keeps the fraction: 1536 / 1024 = 1.5. getInMB truncates: 1,572,864 bytes is 1.5
        // MB, but it reports 1.
        assertEquals(1.5, AvailableSpaceHandler.getInKB(1536.0), 0);
        assertEquals(1, AvailableSpaceHandler.getInMB(1_572_864L));

        // With no context the byte and block queries give -1 but the KB query gives 0, so failure
        // shows differently in each unit.
        assertEquals(-1, AvailableSpaceHandler.getExternalAvailableSpaceInBytes(null));
        assertEquals(-1, AvailableSpaceHandler.getExternalStorageAvailableBlocks(null));
        assertEquals(0, AvailableSpaceHandler.getExternalAvailableSpaceInKB(null));
    }

    @Test
    public void imageUtilsFillAndBlur() {
        Bitmap white = ImageUtils.createWhiteBitmap(20, 10, Color.BLUE);
        // The colour argument is what fills the pixels, checked at the far corner (19, 9) of the
        // 20 by 10 bitmap.
        assertEquals(Color.BLUE, white.getPixel(19, 9));
        Bitmap stripes = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // Left half black and right half white gives the blur a hard edge.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) stripes.setPixel(x, y, x < 10 ? Color.BLACK : Color.WHITE);
        // The blur runs in place and hands back the same bitmap (this host's RenderScript draws nothing).
        assertTrue(ImageUtils.applyBlur(RuntimeEnvironment.getApplication(), stripes, 5f) == stripes);
    }

    @Test
    public void analyticsLogsClicksAndInput() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The logged name joins screen and button as "main|copy", in that order.
        AnalyticsTracker.trackButtonClick(analytics, "copy", "main");
        AnalyticsTracker.trackInput(analytics, "hello");
        AnalyticsTracker.trackInput(null, null);
        String log = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(log, log.contains("button_click_track button_name=main|copy"));
        // input_length is the text's length: 5 for "hello".
        assertTrue(log, log.contains("input_string=hello") && log.contains("input_length=5"));
        assertThrows(NullPointerException.class, () -> AnalyticsTracker.trackInput(analytics, null));
    }

    @Test
    public void audioRecorderRecordsStopsAndCancels() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.3gp");
        AudioRecorder recorder = new AudioRecorder();
        // Stopping before any start gives 0 rather than throwing.
        assertEquals(0, recorder.stopRecording());
        recorder.startRecording(file.getPath());
        assertTrue(recorder.isRecording());
        assertEquals(file.getPath(), recorder.getCurrentFilePath());
        // Starting while already recording throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> recorder.startRecording(file.getPath()));
        // The short sleep makes the measured duration positive.
        Thread.sleep(20);
        assertTrue(recorder.getRecordingDuration() > 0);
        assertTrue(recorder.stopRecording() > 0);
        assertFalse(recorder.isRecording());
        assertNull(recorder.getCurrentFilePath());

        recorder.startRecording(file.getPath());
        // Writes the file so there is something for cancelRecording to delete. Cancelling also
        // ends the recording.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        recorder.cancelRecording();
        assertFalse(file.exists());
        assertFalse(recorder.isRecording());
    }

    @Test
    public void decryptersGiveEmptyTextForBlankOrInvalidInput() {
        // Each decrypter returns an empty string instead of throwing for blank or unreadable
        // input. Only null throws.
        assertEquals("", StringDecrypter.decrypt("  "));
        assertEquals("", StringDecrypter.decrypt("not encrypted"));
        assertEquals("", StringDecrypter.decryptLink(""));
        assertEquals("", StringDecrypter.decryptLink("bm90IGVuY3J5cHRlZA=="));
        assertEquals("", StringDecrypterImageTranslate.decryptGeneralKey(""));
        assertEquals("", StringDecrypterImageTranslate.decryptGeneralKey("AAAA"));
        assertEquals("", StringDecrypterImageTranslate.decryptAppID("%%%"));
        assertEquals("", StringDecrypterImageTranslate.decryptAppKey(" "));
        assertThrows(NullPointerException.class, () -> StringDecrypter.decrypt(null));
    }
}
