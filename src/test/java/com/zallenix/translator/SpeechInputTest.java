/*
 * Tests hold-to-talk input on the main screen: pressing the microphone starts the speech
 * recogniser in the source language, and releasing it with a recognised phrase translates that
 * phrase and saves it as a record. In the other display mode a second microphone listens in the
 * target language and saves the reverse direction. A refused permission or a recogniser error
 * shows a message, restores the placeholder and saves nothing. Touches go through
 * AppLauncher.touch, and results and errors are delivered through Robolectric's
 * ShadowSpeechRecognizer.
 */
package com.zallenix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;

import com.zallenix.standin.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechInputTest extends AppHost {

    /** Lets go of the microphone while the recogniser hears text, and lets the translation run. */
    private static void release(MainActivity activity, View mic, String heard) throws InterruptedException {
        AppLauncher.touch(mic, MotionEvent.ACTION_UP);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(heard)));
        // Results go to the most recently created recogniser, so this must follow the press that
        // started listening; the wait ends when translating clears, and settle leaves 1500 ms for
        // the result to be shown and saved.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        waitFor(() -> !activity.translating, 5000);
        settle(1500);
    }

    private static String listeningIn() {
        // The language the recogniser was last asked to listen in, as set on its intent.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }

    @Test
    public void heldMicrophoneTranslatesWhatItHeardForEitherSide() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = startMain();
        View mic = activity.findViewById(R.id.fab);
        AppLauncher.touch(mic, MotionEvent.ACTION_DOWN);
        settle(100);
        assertTrue(activity.touching);
        // While the button is held, touching is set and the text side shows the listening prompt.
        assertEquals(activity.getString(R.string.listening), text(currentPage(activity), R.id.text_area, R.id.text));
        assertEquals("en", listeningIn());
        release(activity, mic, "good morning");
        assertEquals("[es] good morning", text(currentPage(activity), R.id.result_area, R.id.text));

        // The mode button shows the second microphone, which listens in Spanish.
        activity.findViewById(R.id.mode).performClick();
        View opposite = activity.findViewById(R.id.fab2);
        assertEquals(View.VISIBLE, opposite.getVisibility());
        AppLauncher.touch(opposite, MotionEvent.ACTION_DOWN);
        settle(100);
        assertEquals("es", listeningIn());
        release(activity, opposite, "buenos dias");
        // Records in the saved list are separated by |, so two entries mean the second phrase
        // added a record; it runs from Spanish to English with its sixth field set to 2.
        String[] records = prefs().getString(MainActivity.WORD_LIST, "").split("\\|");
        assertEquals(2, records.length);
        String[] record = MainActivity.decodeRecord(records[1]);
        assertEquals("buenos dias|[en] buenos dias|es|en", String.join("|", Arrays.copyOf(record, 4)));
        assertEquals("2", record[5]);
    }

    @Test
    public void refusedMicrophoneOrARecogniserErrorSavesNothing() throws Exception {
        MainActivity activity = startMain();
        View mic = activity.findViewById(R.id.fab);
        AppLauncher.touch(mic, MotionEvent.ACTION_DOWN);
        // Without the permission a press only asks for RECORD_AUDIO; the test releases, then
        // reports a denial by calling onRequestPermissionsResult itself, which must show
        // permission_message and leave touching false.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        AppLauncher.touch(mic, MotionEvent.ACTION_UP);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_message), message(activity));
        assertFalse(activity.touching);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppLauncher.touch(mic, MotionEvent.ACTION_DOWN);
        AppLauncher.touch(mic, MotionEvent.ACTION_UP);
        // With permission, a NO_MATCH error after release shows error_msg, puts the placeholder
        // back and leaves an empty list.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        settle(100);
        assertEquals(activity.getString(R.string.error_msg), message(activity));
        assertEquals("From English", text(currentPage(activity), R.id.text_area, R.id.text));
        assertEquals("", prefs().getString(MainActivity.WORD_LIST, ""));
    }
}
