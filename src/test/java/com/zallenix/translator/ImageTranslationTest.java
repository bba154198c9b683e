/*
 * Covers the picture translation screen ImageTranslator and its history screen ImageViewer.
 * openTranslator reaches ImageTranslator through MainActivity's camera button. pickPicture answers
 * the screen's content picker with a red PNG file, so the upload runs against the server field
 * inherited from AppHost. entry() writes IMAGE_LIST lines by hand, and the tests then check the
 * allowance counter image_translate_left, what gets saved, search, sorting, dragging and deletion.
 * The tests share preference state and the static counters on MainActivity. Tests that stop the
 * server start a new one on the same port before they end.
 */
package com.zallenix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageTranslationTest extends AppHost {

    private static ImageTranslator openTranslator() throws Exception {
        MainActivity main = startMain();
        ConfigController.getConfiguration(null, main);
        main.findViewById(R.id.camera).performClick();
        // Robolectric records the intent that MainActivity started instead of launching it;
        // building ImageTranslator from that intent gives the new screen the same extras.
        return Robolectric.buildActivity(ImageTranslator.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Picks an 800x600 red picture in the picker that the screen opens. */
    private static void pickPicture(ImageTranslator translator) throws Exception {
        // The select button must start an ACTION_GET_CONTENT picker, or the test fails at this
        // point.
        translator.findViewById(R.id.button_select).performClick();
        Intent picker = shadowOf(translator).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Writes an 800x600 solid red bitmap as a PNG. The same cache file is overwritten on every
        // call, so a second pick in one test reuses the same path.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(translator.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns RESULT_OK with the file URI as the data, the shape of result a content picker
        // delivers.
        shadowOf(translator).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle(1000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds one history line with six "|" fields: time key, mode 0, base64 JSON holding the text
     * and "[es] " plus the title, base64 title, base64 picture path, and provider 0. It also
     * creates an empty .jpg named after the time key in filesDir, so the entry points at a real
     * file and the test can check that deletion removes it.
     */
    private static String entry(String time, String title) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), time + ".jpg");
        picture.createNewFile();
        return time + "|0|" + b64("{\"text\":\"" + title + "\",\"translation\":\"[es] " + title + "\"}") + "|" + b64(title) + "|" + b64(picture.getPath()) + "|0";
    }

    /**
     * NO_WRAP keeps each base64 field on one line, which matters because history lines are
     * separated by "\n".
     */
    private static String b64(String s) throws Exception {
        return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    @Test
    public void pictureIsTranslatedSavedCountedAndReopenedFromTheHistory() throws Exception {
        ImageTranslator translator = openTranslator();
        int left = MainActivity.image_translate_left;
        pickPicture(translator);
        // The expected text reports 300x225 for an 800x600 pick, the same 4:3 ratio at a smaller
        // size.
        assertEquals("A red picture 300x225", text(translator, R.id.source_text));
        assertEquals("[es] A red picture 300x225", text(translator, R.id.result_text));
        // One successful picture translation uses exactly one unit of the allowance.
        assertEquals(left - 1, MainActivity.image_translate_left);

        // The new history screen shows one row. Clicking its container starts ImageTranslator with
        // an img_path extra naming a file that exists, and that screen shows the saved translation
        // without a new pick.
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        RecyclerView list = viewer.findViewById(R.id.img_list);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.container).performClick();
        Intent open = shadowOf(viewer).getNextStartedActivity();
        ImageTranslator saved = Robolectric.buildActivity(ImageTranslator.class, open).setup().get();
        assertEquals("[es] A red picture 300x225", text(saved, R.id.result_text));
        assertTrue(new File(open.getStringExtra("img_path")).exists());
    }

    @Test
    public void objectModeNamesThePictureAndReopensInObjectMode() throws Exception {
        prefs().edit().putInt(ConfigController.CONFIG_DATE, Integer.parseInt(MainActivity.getTodayCode())).commit();
        ImageTranslator translator = openTranslator();
        // Object mode is selected before the upload. With the server stopped, the pick shows
        // image_translate_error and writes nothing to IMAGE_LIST.
        translator.findViewById(R.id.select_obj).performClick();
        server.stop();
        pickPicture(translator);
        assertEquals(translator.getString(R.string.image_translate_error), text(translator, R.id.message));
        assertEquals("", prefs().getString(ImageTranslator.IMAGE_LIST, ""));
        // Starts a new server on the same port and stores it in the field, so the second pick and
        // the later tests reach a running server.
        server = new com.zallenix.standin.StandInServer(com.zallenix.standin.StandInServer.PORT).start();

        pickPicture(translator);
        assertEquals("apple", text(translator, R.id.source_text));
        assertEquals("[es] apple", text(translator, R.id.result_text));
        // Field 1 of the saved line is the mode, "1" for object mode; field 5 is the provider.
        String[] entry = prefs().getString(ImageTranslator.IMAGE_LIST, "").split("\\|");
        assertEquals("mode", "1", entry[1]);
        assertEquals("provider", "" + ImageTranslator.PROVIDER_GOOGLE, entry[5]);

        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        View row = ((RecyclerView) viewer.findViewById(R.id.img_list)).getChildAt(0);
        // The row icon for an object-mode entry is decoded from R.drawable.img_obj, which
        // Robolectric's bitmap shadow records as its source resource.
        Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_type)).getDrawable()).getBitmap();
        assertEquals(R.drawable.img_obj, shadowOf(icon).getCreatedFromResId());
        row.findViewById(R.id.container).performClick();
        ImageTranslator saved = Robolectric.buildActivity(ImageTranslator.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        // Reopening the entry restores the object-mode radio button and shows the object content
        // area.
        assertTrue(((RadioButton) saved.findViewById(R.id.select_obj)).isChecked());
        assertEquals(View.VISIBLE, saved.findViewById(R.id.translate_content_obj).getVisibility());
        assertEquals("[es] apple", text(saved, R.id.result_text));
    }

    @Test
    public void noAllowanceOffersPremiumAndAFailedUploadSavesNothing() throws Exception {
        ImageTranslator translator = openTranslator();
        // Sets the allowance to zero and applies it with setLimit, so the select button shows the
        // limit dialog instead of the picker.
        MainActivity.updateImageTranslateLimit(translator, 0);
        MainActivity.setLimit(translator);
        translator.findViewById(R.id.button_select).performClick();
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(translator.getString(R.string.upgrade_image_translate_daily_limit), ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        // The positive button of the limit dialog starts PremiumDialog.
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        assertEquals(PremiumDialog.class.getName(), shadowOf(translator).getNextStartedActivity().getComponent().getClassName());

        // With an allowance of 3 and the server stopped, the failed upload leaves the counter at 3
        // and IMAGE_LIST empty, so only a successful translation uses allowance.
        MainActivity.updateImageTranslateLimit(translator, 3);
        MainActivity.setLimit(translator);
        server.stop();
        pickPicture(translator);
        assertEquals(translator.getString(R.string.image_translate_error), text(translator, R.id.message));
        assertEquals("", prefs().getString(ImageTranslator.IMAGE_LIST, ""));
        assertEquals(3, MainActivity.image_translate_left);
        server = new com.zallenix.standin.StandInServer(com.zallenix.standin.StandInServer.PORT).start();
    }

    @Test
    public void draggingWhileSearchingKeepsTheSavedOrderRight() throws Exception {
        String cat = entry("20261201101010000", "A cat"), sun = entry("20261202101010000", "The sun"), dog = entry("20261203101010000", "A dog");
        // Stored order: cat, sun, dog.
        prefs().edit().putString(ImageTranslator.IMAGE_LIST, cat + "\n" + sun + "\n" + dog).commit();
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        RecyclerView list = viewer.findViewById(R.id.img_list);
        ((EditText) viewer.findViewById(R.id.searchEditText_input)).setText("a");
        settle(100);
        ItemTouchHelper.Callback callback = touchCallback(list);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        callback.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        callback.clearView(list, first);
        // The two visible entries trade places while sun, hidden by the search, keeps its middle
        // slot in the saved string.
        assertEquals(dog + "\n" + sun + "\n" + cat, prefs().getString(ImageTranslator.IMAGE_LIST, ""));
    }

    @Test
    public void anEntryWithMissingFieldsLeavesTheOtherRowsRightAndTheScreenFree() throws Exception {
        String cat = entry("20261201101010000", "A cat"), dog = entry("20261203101010000", "A dog");
        // Cuts the line just before its second-to-last "|", which drops the path and provider
        // fields and leaves four fields.
        String noPath = cat.substring(0, cat.lastIndexOf('|', cat.lastIndexOf('|') - 1));
        prefs().edit().putString(ImageTranslator.IMAGE_LIST, noPath + "\n" + dog).commit();
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        RecyclerView list = viewer.findViewById(R.id.img_list);
        // The row with missing fields is still listed, at position 0 with empty text, and the dog
        // row beside it keeps its own title.
        assertEquals("A dog", ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText().toString());
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // Clicking the row with no path neither leaves a dialog showing nor starts another screen.
        list.getChildAt(0).findViewById(R.id.container).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void historySearchesSortsAndDeletesEntries() throws Exception {
        String cat = entry("20261201101010000", "A cat"), dog = entry("20261203101010000", "A dog"), sun = entry("20261202101010000", "The sun");
        prefs().edit().putString(ImageTranslator.IMAGE_LIST, cat + "\n" + dog + "\n" + sun).commit();
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        RecyclerView list = viewer.findViewById(R.id.img_list);

        ((EditText) viewer.findViewById(R.id.searchEditText_input)).setText("dog");
        settle(100);
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) viewer.findViewById(R.id.searchEditText_input)).setText("");
        settle(100);

        viewer.findViewById(R.id.sort_date).performClick();
        // Date sorting saves the entries by descending time key, giving dog, sun, cat.
        assertEquals(dog + "\n" + sun + "\n" + cat, prefs().getString(ImageTranslator.IMAGE_LIST, ""));

        viewer.findViewById(R.id.btn_select).performClick();
        settle(100);
        // After the sort, rows 0 and 2 are dog and cat. Deleting them leaves only sun and removes
        // cat's picture file from filesDir.
        list.getChildAt(0).findViewById(R.id.container).performClick();
        list.getChildAt(2).findViewById(R.id.container).performClick();
        viewer.findViewById(R.id.del2).performClick();
        settle(100);
        assertEquals(sun, prefs().getString(ImageTranslator.IMAGE_LIST, ""));
        assertFalse(new File(viewer.getFilesDir(), "20261201101010000.jpg").exists());

        viewer.findViewById(R.id.btn_select).performClick();
        settle(100);
        // A long press in select mode opens a confirmation dialog; confirming deletes the last
        // entry, and the empty-list message is shown.
        list.getChildAt(0).findViewById(R.id.container).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("", prefs().getString(ImageTranslator.IMAGE_LIST, ""));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.no_msg).getVisibility());
    }
}
