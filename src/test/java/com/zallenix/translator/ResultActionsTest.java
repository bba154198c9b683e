/*
 * Drives MainActivity under Robolectric through what can be done with a translated result. It
 * covers speaking with the playback bar, the device-voice fallback when online speech fails, the
 * word menu's options, enlarged text and appending words to a record. Each test starts the
 * activity with startMain and makes a record with translate, both inherited from AppHost. The
 * server answers with the text prefixed by the target code, as the assertions show. Tests then
 * click views and check activity fields, started intents, the latest popup or dialog, and the
 * saved word list. Tests that stop the server start a new one on the same port before they return.
 */
package com.zallenix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest extends AppHost {

    /** Opens the word menu of one side of the current page and picks an option. */
    private static void menu(MainActivity activity, int side, int option) throws InterruptedException {
        // The enlarge button inside the chosen side opens the word menu as a popup, and the option
        // is looked up in whichever popup window was shown last, so the two clicks must stay
        // together; settle then gives the chosen action 200 ms to run.
        currentPage(activity).findViewById(side).findViewById(R.id.enlarge).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(option).performClick();
        settle(200);
    }

    @Test
    public void speakingShowsThePlaybackBarThatPausesAndRepeats() throws Exception {
        MainActivity activity = startMain();
        translate(activity, "good morning to all of you");
        // The result side holds the Spanish translation, so its speaker asks for Spanish speech,
        // and the message says so before any audio has arrived.
        View speaker = currentPage(activity).findViewById(R.id.result_area).findViewById(R.id.speaker);
        speaker.performClick();
        assertEquals("Loading Spanish speech…", message(activity));
        PlaybackBar bar = activity.findViewById(R.id.overlay_playback_bar);
        // waitFor polls for up to 5000 ms; the bar only shows once audio plays, and the next
        // assertions also check that this button is marked as the active speaker.
        waitFor(() -> bar.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(activity.gvoice.isPlaying());
        assertTrue(activity.isSpeaker(speaker));

        // The play and pause button toggles, so two clicks must leave playback running again.
        bar.findViewById(R.id.pb_play_pause).performClick();
        assertFalse(activity.gvoice.isPlaying());
        bar.findViewById(R.id.pb_play_pause).performClick();
        assertTrue(activity.gvoice.isPlaying());

        // The first repeat click turns repeating on: after the whole clip plus 300 ms (for a 2000
        // ms clip, 2300 ms) the bar is still shown and playing has started over.
        bar.findViewById(R.id.pb_repeat_btn).performClick();
        settle(activity.gvoice.getDurationMs() + 300);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(activity.gvoice.isPlaying());

        // A second repeat click turns repeating off, so the same wait ends playback, hides the bar
        // and releases the speaker.
        bar.findViewById(R.id.pb_repeat_btn).performClick();
        settle(activity.gvoice.getDurationMs() + 300);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(activity.isSpeaker(speaker));
    }

    private static float playerSpeed(MainActivity activity) throws ReflectiveOperationException {
        // playbackSpeed is private, so it is read by reflection; it is the rate the player applies
        // to audio already made, not the rate speech is made at.
        Field speed = GVoiceTTS.class.getDeclaredField("playbackSpeed");
        speed.setAccessible(true);
        return speed.getFloat(activity.gvoice);
    }

    @Test
    public void speedPickedWhilePlayingAppliesOnce() throws Exception {
        MainActivity activity = startMain();
        translate(activity, "good morning to all of you");
        View speaker = currentPage(activity).findViewById(R.id.result_area).findViewById(R.id.speaker);
        PlaybackBar bar = activity.findViewById(R.id.overlay_playback_bar);
        speaker.performClick();
        waitFor(() -> bar.getVisibility() == View.VISIBLE, 5000);
        // Length of the clip made at normal speed, kept to compare with the clip made later.
        int normalMs = activity.gvoice.getDurationMs();
        bar.findViewById(R.id.pb_speed_label).performClick();
        // The speed popup lists one TextView per speed, labelled like 1.5×; only the one with that
        // exact label is clicked.
        ViewGroup speeds = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < speeds.getChildCount(); i++) {
            if (((TextView) speeds.getChildAt(i)).getText().toString().equals("1.5×")) speeds.getChildAt(i).performClick();
        }
        // Picked while a clip plays, the speed is applied by the player, since that clip was made
        // at 1.0.
        assertEquals("audio made at 1.0 plays at 1.5", 1.5f, playerSpeed(activity), 0.01f);

        // After two more clicks on the speaker, speech is made again at 1.5: with a normal clip of
        // 3000 ms the new one is about 2000 ms, below the 2400 ms limit, and the player speed is
        // back to 1 so the faster rate is not applied twice.
        speaker.performClick();
        speaker.performClick();
        waitFor(() -> bar.getVisibility() == View.VISIBLE, 5000);
        assertTrue("speech made at 1.5", activity.gvoice.getDurationMs() < normalMs * 0.8);
        assertEquals("and played as made", 1f, playerSpeed(activity), 0.01f);
    }

    @Test
    public void failedOnlineSpeechFallsBackToTheDeviceVoice() throws Exception {
        MainActivity activity = startMain();
        translate(activity, "good morning");
        // With the server stopped, online speech for the English text side fails, and the app
        // falls back to the device voice by first asking for a check of its voice data, with
        // request code 100.
        server.stop();
        currentPage(activity).findViewById(R.id.text_area).findViewById(R.id.speaker).performClick();
        settle(300);
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        assertEquals(100, check.requestCode);

        // A passing check creates a TextToSpeech; English is made available before its init
        // listener reports success, and the text is then synthesised to a file.
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle(100);
        assertEquals("good morning", shadowOf(tts).getLastSynthesizeToFileText());

        // A failing check for the same request ends with a message and no device speech.
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        assertEquals("Cannot speak English", message(activity));
        // Started again on the same port, as translations in the other tests go through this
        // server.
        server = new com.zallenix.standin.StandInServer(com.zallenix.standin.StandInServer.PORT).start();
    }

    @Test
    public void deviceVoiceTakesLanguageTagsAndEveryFailureIsFinal() throws Exception {
        MainActivity activity = startMain();
        // playTTS goes straight to the device voice with no online try; an engine whose init
        // reports ERROR ends with the same message as a failed voice check.
        activity.gvoice.playTTS("good morning", "en", 1f);
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        settle(100);
        assertEquals("an engine that fails with no online try before", "Cannot speak English", message(activity));

        server.stop();
        // Only Locale.TAIWAN is made available and the engine must end up on it, so the tag zh-TW
        // is split into language and region rather than used as a bare language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.TAIWAN);
        activity.gvoice.speakText("good morning", "zh-TW", 1f);
        settle(300);
        check = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle(100);
        assertEquals(Locale.TAIWAN, shadowOf(tts).getCurrentLanguage());
        assertEquals("good morning", shadowOf(tts).getLastSynthesizeToFileText());

        // A Message with what -1 and an error string is handed straight to voice_handler as the
        // online voice's failure; timer_task must then count the load as finished, so its timeout
        // does not start a second device-voice fallback.
        activity.gvoice.speakText("good night", "es", 1f);
        Message failure = new Message();
        failure.what = -1;
        failure.getData().putString("error", "no voice");
        activity.gvoice.voice_handler.handleMessage(failure);
        assertTrue("the timeout is not left to fall back to the device voice", activity.gvoice.timer_task.isVoice_load());
        server = new com.zallenix.standin.StandInServer(com.zallenix.standin.StandInServer.PORT).start();
    }

    @Test
    public void menuCopiesSharesAndDeletes() throws Exception {
        MainActivity activity = startMain();
        translate(activity, "good morning");
        // Copy from the result side puts the translated text on the clipboard and confirms with
        // copy_msg2.
        menu(activity, R.id.result_area, R.id.copy_option);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("[es] good morning", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copy_msg2), message(activity));

        // Share from the text side starts a chooser wrapping a send intent that carries the source
        // text in EXTRA_TEXT.
        menu(activity, R.id.text_area, R.id.share_option);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("good morning", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Delete asks first; after the positive button the only record is gone, the saved list is
        // an empty string rather than absent (the default x is not returned) and the page shows
        // its placeholder.
        menu(activity, R.id.text_area, R.id.del_option);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("", prefs().getString(MainActivity.WORD_LIST, "x"));
        assertEquals("From English", text(currentPage(activity), R.id.text_area, R.id.text));
    }

    @Test
    public void menuOpensFlashCardImagesEditAndEnlargedText() throws Exception {
        MainActivity activity = startMain();
        translate(activity, "good morning");
        menu(activity, R.id.result_area, R.id.enlarge_option);
        // Robolectric only records started activities, so the flash card is built from the
        // recorded intent; it shows the result text.
        Intent card = shadowOf(activity).getNextStartedActivity();
        FlashCard flashCard = Robolectric.buildActivity(FlashCard.class, card).setup().get();
        assertEquals("[es] good morning", ((TextView) flashCard.findViewById(R.id.text)).getText().toString());

        menu(activity, R.id.text_area, R.id.search_option);
        // Image search opens ImageActivity for the text side; after 500 ms its scrolled column
        // holds a title, a status line and four pictures, six children in all.
        ImageActivity images = Robolectric.buildActivity(ImageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        settle(500);
        ViewGroup scroll = (ViewGroup) ((ViewGroup) images.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("title, status and four pictures", 6, ((ViewGroup) scroll.getChildAt(0)).getChildCount());

        // Edit copies the result back into the input and swaps the languages, Spanish to English.
        menu(activity, R.id.result_area, R.id.edit_option);
        assertEquals("[es] good morning", ((TextView) activity.findViewById(R.id.input)).getText().toString());
        assertEquals("es", MainActivity.getTranslateSourceLang(activity));
        assertEquals("en", MainActivity.getTranslateTargetLang(activity));

        // A click on the result side's text wrapper opens the enlarged-text overlay with that
        // side's text.
        currentPage(activity).findViewById(R.id.result_area).findViewById(R.id.text_wrapper2).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_enlarge_area).getVisibility());
        assertEquals("[es] good morning", ((TextView) activity.findViewById(R.id.text_large)).getText().toString());
    }

    @Test
    public void pageReusedForThePlaceholderOpensNoEnlargedText() throws Exception {
        MainActivity activity = startMain();
        translate(activity, "good morning");
        ViewPager2 pager = activity.findViewById(R.id.pager);
        // A page holder is made by hand, bound to the record at position 0, then rebound to the
        // last position, the placeholder page; its click must open nothing, so the first binding's
        // behaviour must not survive rebinding.
        RecyclerView.Adapter adapter = pager.getAdapter();
        // The pager's first child is the RecyclerView that ViewPager2 wraps, used as the parent
        // for the new holder.
        RecyclerView.ViewHolder page = adapter.onCreateViewHolder((ViewGroup) pager.getChildAt(0), 0);
        adapter.onBindViewHolder(page, 0);
        adapter.onBindViewHolder(page, adapter.getItemCount() - 1);
        page.itemView.findViewById(R.id.text_area).findViewById(R.id.text_wrapper2).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.text_enlarge_area).getVisibility());
    }

    @Test
    public void appendingWordsTranslatesTheLongerTextIntoTheSameRecord() throws Exception {
        MainActivity activity = startMain();
        translate(activity, "hello");
        // The text side's text2 carries clickable spans; clicking the last one leaves the input as
        // hello followed by a space, ready for more words.
        Spanned shown = (Spanned) ((TextView) currentPage(activity).findViewById(R.id.text_area).findViewById(R.id.text2)).getText();
        ClickableSpan[] spans = shown.getSpans(0, shown.length(), ClickableSpan.class);
        spans[spans.length - 1].onClick(activity.findViewById(R.id.input));
        assertEquals("hello ", ((TextView) activity.findViewById(R.id.input)).getText().toString());
        translate(activity, "hello world");
        // The whole word list decodes as one record, so translating the longer text replaced that
        // record's source and result instead of adding a second.
        String[] record = MainActivity.decodeRecord(prefs().getString(MainActivity.WORD_LIST, ""));
        assertEquals("hello world", record[0]);
        assertEquals("[es] hello world", record[1]);
    }

    @Test
    public void practiceRecordsAndCancelDeletesTheRecording() throws Exception {
        MainActivity activity = startMain();
        translate(activity, "good morning");
        // RECORD_AUDIO is granted up front so practice opens without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        currentPage(activity).findViewById(R.id.practice_inside).performClick();
        // The practice panel is the first child of the overlay area and is headed with the text
        // being practised.
        View overlay = ((ViewGroup) activity.findViewById(R.id.record_overlay_area)).getChildAt(0);
        assertEquals("good morning", ((TextView) overlay.findViewById(R.id.practice_header)).getText().toString());
        overlay.findViewById(R.id.btn_start_speaking).performClick();
        assertEquals(activity.getString(R.string.speak_now), ((TextView) overlay.findViewById(R.id.status_text)).getText().toString());
        // The test writes a one-byte file at the recording path itself, so cancel has a file to
        // delete and its removal can be checked.
        File recording = new File(activity.getCacheDir(), "practice.3gp");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(1);
        }
        overlay.findViewById(R.id.btn_cancel).performClick();
        assertFalse(recording.exists());
        overlay.findViewById(R.id.btn_close).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.record_overlay_area).getVisibility());

        // With displayMode set to -1 and every page rebound, practice opened from the text side's
        // menu shows the panel turned 180 degrees and headed with the result text.
        MainActivity.displayMode = -1;
        ((androidx.viewpager2.widget.ViewPager2) activity.findViewById(R.id.pager)).getAdapter().notifyDataSetChanged();
        settle(100);
        menu(activity, R.id.text_area, R.id.practice_option);
        overlay = ((ViewGroup) activity.findViewById(R.id.record_overlay_area)).getChildAt(0);
        assertEquals(180f, overlay.getRotation(), 0);
        assertEquals("[es] good morning", ((TextView) overlay.findViewById(R.id.practice_header)).getText().toString());
    }
}
