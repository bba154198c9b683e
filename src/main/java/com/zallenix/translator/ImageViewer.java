/*
 * Loads the image translation history from IMAGE_LIST into the all list and shows it through
 * ImageAdapter in a RecyclerView. Search rebuilds the shown list from the titles. Each deletion
 * goes through remove, which updates the adapter, deletes the stored picture and writes all back
 * with save. Dragging a row ends in save through ItemTouchHelperCallback. Sorting by date also
 * saves. selected holds the entries checked in edit mode; del2 deletes exactly those entries.
 */
package com.zallenix.translator;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

/**
 * The image translation history (ImageTranslator.IMAGE_LIST, newest first): search, sort by date,
 * an edit mode to delete selected entries, drag to reorder, and a long press to delete one.
 */
public class ImageViewer extends AppCompatActivity {
    /**
     * Every history entry in stored order; save writes exactly this list back to the preference.
     */
    private final ArrayList<String> all = new ArrayList<>();
    /**
     * Entries checked in edit mode; selectItem keeps it free of duplicates.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private ImageAdapter adapter;
    private ProgressDialog progressDialog;
    private EditText search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view);
        // Splitting an empty preference gives one empty string, which the length check skips, so
        // an empty history yields no entries.
        for (String entry : PreferenceManager.getDefaultSharedPreferences(this).getString(ImageTranslator.IMAGE_LIST, "").split("\n")) {
            if (entry.length() > 0) all.add(entry);
        }
        adapter = new ImageAdapter(this, new ArrayList<>(all), 1, 0, all);
        RecyclerView list = findViewById(R.id.img_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // clearView in the callback runs save whenever a drag ends, so a new order is stored at
        // once.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelperCallback(adapter, this::save) {
            @Override
            public boolean isItemViewSwipeEnabled() {
                // Swiping is turned off here, so rows can only be reordered or deleted through the
                // dialog or edit mode, never swiped away.
                return false;
            }
        });
        helper.attachToRecyclerView(list);
        adapter.setItemTouchHelper(helper);

        search = findViewById(R.id.searchEditText_input);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The list is filtered again after every edit of the search text.
                filter();
            }
        });
        findViewById(R.id.sort_date).setOnClickListener(v -> {
            // The date sort runs before save, so the sorted order is what gets stored.
            adapter.sortByDate();
            adapter.updateDataList();
            adapter.notifyDataSetChanged();
            save();
        });
        findViewById(R.id.btn_select).setOnClickListener(v -> {
            // The button toggles edit mode. Entering or leaving it clears every check, both in the
            // adapter and in selected.
            boolean editing = adapter.getVisible() != View.VISIBLE;
            adapter.setVisible(editing ? View.VISIBLE : View.GONE);
            adapter.clearAll();
            selected.clear();
            // The delete button for the checked entries is visible only in edit mode.
            findViewById(R.id.del2).setVisibility(editing ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.del2).setOnClickListener(v -> {
            // The loop runs over a copy, so selected can change during the deletions without
            // breaking it.
            for (String entry : new ArrayList<>(selected)) remove(entry);
            selected.clear();
            adapter.clearAll();
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.close).setOnClickListener(v -> finish());
        showEmpty();
    }

    /** Shows the entries whose title holds the search word, with the word highlighted. */
    private void filter() {
        // The search is trimmed and matched without case. An empty word shows every entry.
        String word = search.getText().toString().trim();
        ArrayList<String> shown = new ArrayList<>();
        for (String entry : all) {
            if (word.length() == 0 || title(entry).toLowerCase().contains(word.toLowerCase())) shown.add(entry);
        }
        // The adapter gets the word so it can highlight it in the shown titles.
        adapter.setSearchWord(word);
        adapter.updateList(shown);
        adapter.notifyDataSetChanged();
        showEmpty();
    }

    /**
     * Field 3 of an entry is its Base64 title. An entry with too few fields or bad Base64 gives
     * "", so it matches only the empty search.
     */
    private static String title(String entry) {
        try {
            return new String(Base64.decode(entry.split("\\|")[3], Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void showEmpty() {
        // The empty-state text appears whenever the adapter has no rows, whether from an empty
        // history or a search with no match.
        findViewById(R.id.no_msg).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void save() {
        // Entries are joined with '\n', the same format ImageTranslator.save writes. An empty list
        // stores "".
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(ImageTranslator.IMAGE_LIST, String.join("\n", all)).apply();
    }

    /** Removes an entry from the history and deletes its picture. */
    private void remove(String entry) {
        adapter.removeitem(entry);
        adapter.removeRefItem(entry);
        adapter.changeType(1);
        adapter.updateDataList();
        try {
            // Field 4 is the Base64 path of the stored picture. If decoding or deleting fails,
            // that is ignored, so the entry is removed anyway.
            new File(new String(Base64.decode(entry.split("\\|")[4], Base64.DEFAULT), "UTF-8")).delete();
        } catch (Exception ignored) {
        }
        // The history is written back after every single removal, so a bulk delete also saves once
        // per entry.
        save();
        showEmpty();
    }

    public void selectItem(String entry) {
        // Checking again has no effect, so each entry appears at most once.
        if (!selected.contains(entry)) selected.add(entry);
    }

    public void unselectItem(String entry) {
        selected.remove(entry);
    }

    /** A long press: asks whether to delete that entry. */
    public void selectImage(String entry, String imgPath, int refPosition) {
        // The entry is deleted only after the user confirms; cancelling leaves everything
        // unchanged.
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(R.string.del_one)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    remove(entry);
                    // remove does not refresh the rows itself, so the adapter is told here.
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the search field's window token.
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    public void showProgressDialog(String message) {
        // A single dialog is created lazily and reused for later messages.
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // A dialog that is still showing is dismissed, so it does not outlive the activity's
        // window.
        hideProgressDialog();
        adapter.destroy();
        super.onDestroy();
    }
}
