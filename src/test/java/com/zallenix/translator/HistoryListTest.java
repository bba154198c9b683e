/*
 * Exercises the bookmark and history lists of MainActivity. Each test translates three words,
 * opens a list with its toolbar button and checks the preference strings under WORD_LIST and
 * FAV_WORD_LIST after clicks, drags and swipes. Records in those strings are joined by "|", and
 * texts() decodes each one back to its source text so that the saved order can be compared as one
 * joined string. The last test calls ListAdapter.updateList directly to check which stored records
 * it keeps.
 */
package com.zallenix.translator;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class HistoryListTest extends AppHost {

    /**
     * Translates "one", "two" and "three" in that order, and later checks depend on it: for
     * example, history row 1 is "two" and the current page is "three".
     */
    private static MainActivity withThreeResults() throws Exception {
        MainActivity activity = startMain();
        for (String word : new String[]{"one", "two", "three"}) translate(activity, word);
        return activity;
    }

    /**
     * Returns the source text of each record. An empty stored value splits into a single empty
     * string, which is kept as "" rather than decoded, so an empty list gives {""}.
     */
    private static String[] texts(String key) {
        String[] records = prefs().getString(key, "").split("\\|");
        for (int i = 0; i < records.length; i++) records[i] = records[i].isEmpty() ? "" : MainActivity.decodeRecord(records[i])[0];
        return records;
    }

    /**
     * Clicks the given list button and returns the shared R.id.list view; the bookmark list and
     * the history list both use this one view.
     */
    private static RecyclerView openList(MainActivity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        settle(100);
        return activity.findViewById(R.id.list);
    }

    @Test
    public void bookmarksAndHistoryOpenRowsAndDeleteSelected() throws Exception {
        MainActivity activity = withThreeResults();
        // The bookmark button toggles: two clicks leave FAV_WORD_LIST empty, and the third saves
        // the current page, which is the last translation, "three".
        activity.findViewById(R.id.btn_bookmark).performClick();
        activity.findViewById(R.id.btn_bookmark).performClick();
        assertEquals("", prefs().getString(MainActivity.FAV_WORD_LIST, ""));
        activity.findViewById(R.id.btn_bookmark).performClick();
        assertEquals("three", texts(MainActivity.FAV_WORD_LIST)[0]);
        assertEquals(1, openList(activity, R.id.fav).getAdapter().getItemCount());

        RecyclerView list = openList(activity, R.id.history);
        assertEquals(3, list.getAdapter().getItemCount());
        // Opening history row 0 hides the large list and shows pager page 0.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(0, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.list_large).getVisibility());

        list = openList(activity, R.id.history);
        activity.findViewById(R.id.btn_select).performClick();
        settle(100);
        // In select mode, row 1 ("two") is marked and deleted, which leaves one|three.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.del2).performClick();
        assertEquals("one|three", String.join("|", texts(MainActivity.WORD_LIST)));
        // Select all followed by undo all clears the marks, so the next delete removes nothing and
        // two rows stay.
        activity.findViewById(R.id.select_all_option).performClick();
        activity.findViewById(R.id.undo_all_option).performClick();
        activity.findViewById(R.id.del2).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        activity.findViewById(R.id.select_all_option).performClick();
        activity.findViewById(R.id.del2).performClick();
        assertEquals("", prefs().getString(MainActivity.WORD_LIST, ""));
        // Once every record is deleted, the pager still holds one page and the empty-list message
        // is shown.
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.pager)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_msg).getVisibility());
    }

    @Test
    public void draggingAndSwipingRowsSaveTheNewOrder() throws Exception {
        MainActivity activity = withThreeResults();
        RecyclerView list = openList(activity, R.id.history);
        // The touch callback's methods are called directly rather than by simulated gestures; the
        // order is checked after clearView, which ends the drag.
        ItemTouchHelper.Callback callback = touchCallback(list);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Moving row 0 ("one") onto row 1 gives the saved order two|one|three.
        callback.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        callback.clearView(list, first);
        assertEquals("two|one|three", String.join("|", texts(MainActivity.WORD_LIST)));
        settle(100);
        // Swiping row 2 ("three") removes its record, but the pager still reports three pages.
        callback.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
        assertEquals("two|one", String.join("|", texts(MainActivity.WORD_LIST)));
        assertEquals(3, ((ViewPager2) activity.findViewById(R.id.pager)).getAdapter().getItemCount());
    }

    @Test
    public void updateListLeavesOutRecordsWithAnEmptyPart() {
        // Of the three stored records, one is complete, one has an empty translation part, and
        // "%%%" was not made by encodeData; only the complete one is kept.
        String good = MainActivity.encodeData("hi", "[es] hi", "en", "es", 0, 0);
        String noTranslation = MainActivity.encodeData("hi", "", "en", "es", 0, 0);
        prefs().edit().putString(MainActivity.WORD_LIST, good + "|" + noTranslation + "|%%%").commit();
        // The adapter starts with an empty list and reads the key named in updateList itself.
        ListAdapter adapter = new ListAdapter(RuntimeEnvironment.getApplication(), new java.util.ArrayList<>(), null);
        adapter.updateList(MainActivity.WORD_LIST);
        assertEquals(1, adapter.getItemCount());
        assertEquals(good, adapter.getItem(0));
    }
}
