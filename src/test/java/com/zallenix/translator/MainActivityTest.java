/*
 * Checks MainActivity from start to finished translation: the empty page and the banner, a typed
 * translation and the record it saves, inputs that save nothing, text forwarded from another app
 * through SearchableActivity, the top-side rotation toggle, the verify switch on remote settings,
 * and the banner and app-open ad for premium and standard users. Several tests stop or replace the
 * inherited server, or set static fields such as pro and displayMode, and depend on the order of
 * those steps.
 */
package com.zallenix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    @Test
    public void startShowsPlaceholderPageAndBanner() throws Exception {
        MainActivity activity = startMain();
        // With nothing translated yet, the page shows labels made from the default pair, English
        // to Spanish.
        View page = currentPage(activity);
        assertEquals("From English", text(page, R.id.text_area, R.id.text));
        assertEquals("To Spanish", text(page, R.id.result_area, R.id.text));
        assertNotNull(activity.gvoice);
        ViewGroup ads = activity.findViewById(R.id.ads_view);
        // A standard user gets an AdView as the first child of ads_view.
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void typedTextBecomesPageAndRecord() throws Exception {
        MainActivity activity = startMain();
        ((TextView) activity.findViewById(R.id.input)).setText("good morning");
        activity.findViewById(R.id.btn_translate).performClick();
        // translating is already true straight after the click and becomes false only after the
        // wait, so the request finishes after the click returns.
        assertTrue(activity.translating);
        settle(2000);
        assertFalse(activity.translating);
        View page = currentPage(activity);
        // The source text is read from the text view's tag, not from its displayed text.
        assertEquals("good morning", ((TextView) page.findViewById(R.id.text_area).findViewById(R.id.text)).getTag());
        assertEquals("[es] good morning", text(page, R.id.result_area, R.id.text));
        // A saved record decodes into eight fields; the first four are source, translation, source
        // language and target language.
        String[] record = MainActivity.decodeRecord(prefs().getString(MainActivity.WORD_LIST, ""));
        assertEquals("good morning|[es] good morning|en|es", String.join("|", Arrays.copyOf(record, 4)));
        assertEquals(8, record.length);
    }

    @Test
    public void emptyInputFailedRequestAndNoConnectionSaveNothing() throws Exception {
        MainActivity activity = startMain();
        // Input made only of whitespace leaves translating false.
        translate(activity, "   ");
        assertFalse(activity.translating);
        server.stop();
        translate(activity, "hello");
        assertEquals(activity.getString(R.string.no_translate_result), ((TextView) activity.findViewById(R.id.message)).getText().toString());
        // With no active network, the internet error message is shown instead of
        // no_translate_result.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        translate(activity, "hello");
        assertEquals(activity.getString(R.string.error_internet), ((TextView) activity.findViewById(R.id.message)).getText().toString());
        // None of the three attempts saved a record.
        assertEquals("", prefs().getString(MainActivity.WORD_LIST, ""));
        server = new com.zallenix.standin.StandInServer(com.zallenix.standin.StandInServer.PORT).start();
    }

    @Test
    public void selectedTextFromAnotherAppIsTranslated() throws Exception {
        // SearchableActivity trims the selected text, forwards it as query_select and finishes
        // itself.
        Intent process = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "  thank you ");
        SearchableActivity searchable = Robolectric.buildActivity(SearchableActivity.class, process).setup().get();
        Intent forwarded = shadowOf(searchable).getNextStartedActivity();
        assertTrue(searchable.isFinishing());
        assertEquals("thank you", forwarded.getStringExtra("query_select"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, forwarded).setup().get();
        settle(2000);
        assertEquals("[es] thank you", text(currentPage(activity), R.id.result_area, R.id.text));

        // A second query delivered through onNewIntent to the running activity is translated too,
        // which leaves two saved records.
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("query_select", "good night"));
        settle(2000);
        assertEquals("[es] good night", text(currentPage(activity), R.id.result_area, R.id.text));
        assertEquals(2, prefs().getString(MainActivity.WORD_LIST, "").split("\\|").length);
    }

    @Test
    public void modeButtonTurnsTopSideOver() throws Exception {
        MainActivity activity = startMain();
        // Each click flips displayMode between 0 and -1, and text_area rotates to 180 degrees and
        // back to 0.
        activity.findViewById(R.id.mode).performClick();
        settle(300);
        assertEquals(-1, MainActivity.displayMode);
        assertEquals(180f, currentPage(activity).findViewById(R.id.text_area).getRotation(), 0);
        activity.findViewById(R.id.mode).performClick();
        settle(300);
        assertEquals(0, MainActivity.displayMode);
        assertEquals(0f, currentPage(activity).findViewById(R.id.text_area).getRotation(), 0);
    }

    @Test
    public void remoteSettingsApplyOnlyWithTheVerifyLine() throws Exception {
        prefs().edit().putInt(ConfigController.CONFIG_DATE, Integer.parseInt(MainActivity.getTodayCode())).commit();
        MainActivity activity = startMain();
        String defaultLink = "https://ai-image.example/ai_image.php";
        // Presets ai_img_link to a known value so the test can tell whether the fetched settings
        // were applied.
        ConfigController.ai_img_link = defaultLink;
        // When the server does not send the verify line, the link and the ad provider preference
        // stay unchanged, but CONFIG_DATE is still set to today's code.
        server.verify = false;
        ConfigController.getConfiguration(null, activity);
        assertEquals(defaultLink, ConfigController.ai_img_link);
        assertEquals("", prefs().getString("NEXT_AD_PROVIDER_S2_V2", ""));
        assertEquals(Integer.parseInt(MainActivity.getTodayCode()), prefs().getInt(ConfigController.CONFIG_DATE, 0));

        server.verify = true;
        // Setting the limit date and the remaining count to zero lets the fetched limit of 5
        // refill image_translate_left.
        prefs().edit().putInt("IMAGE_TRANSLATE_LIMIT_DATE", 0).putInt("IMAGE_TRANSLATE_LEFT", 0).commit();
        ConfigController.getConfiguration(null, activity);
        assertEquals("http://127.0.0.1:8765/ai_image.php", ConfigController.ai_img_link);
        assertEquals("Banner,Max", prefs().getString("NEXT_AD_PROVIDER_S2_V2", ""));
        assertEquals(5, ConfigController.image_translate_limit);
        assertEquals(5, MainActivity.image_translate_left);

        // A stored limit that is not numeric makes loadConfig fall back to IMAGE_TRANSLATE_LIMIT.
        prefs().edit().putString(ConfigController.IMAGE_TRANSLATE_LIMIT_STR, "ten").commit();
        ConfigController.loadConfig(activity);
        assertEquals(ConfigController.IMAGE_TRANSLATE_LIMIT, ConfigController.image_translate_limit);
    }

    @Test
    public void premiumGetsNoBannerAndAppStartShowsLoadingUntilTheAdCloses() throws Exception {
        MainActivity.pro = true;
        // A premium user gets no banner child. That activity is then paused, stopped and destroyed
        // before the next one is built.
        ActivityController<MainActivity> premium = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, ((ViewGroup) premium.get().findViewById(R.id.ads_view)).getChildCount());
        premium.pause().stop().destroy();

        MainActivity.pro = false;
        // Clears the static AppOpenAdManager instance through reflection so that the next activity
        // does not reuse a manager from earlier.
        Field instance = AppOpenAdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4,294,967,296 bytes, reported as the device's total memory before the
        // activity starts.
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loading area stays visible while the app-open ad dialog is showing, and dismissing
        // the dialog hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_open_loading_area).getVisibility());
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        settle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.app_open_loading_area).getVisibility());
    }
}
