/*
 * Binds a list of Base64-encoded translation entries to a RecyclerView. Empty strings become title
 * rows, and other entries become rows with two words, two language flags, a drag handle and a
 * delete checkbox. check_list holds one selection flag per entry at the same index, so every
 * method that adds, removes, swaps or replaces entries updates both lists together. Flag bitmaps
 * are decoded once per resource id into lang_map and reused across binds. None of the adapter's
 * own methods calls notifyDataSetChanged, so callers refresh the view after bulk changes such as
 * updateList, selectAll or setVisible.
 */
package com.zallenix.translator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    private Handler del_handler;
    private LayoutInflater inflater;
    private View.OnClickListener click_listener = null;
    private ArrayList<String> group_list;
    private ArrayList<String> select_list;
    /**
     * One selection flag per entry, kept the same size and order as group_list and rebuilt as all
     * false whenever the list is replaced.
     */
    private ArrayList<Boolean> check_list;
    private Context mContext;
    /**
     * Full-size drag-handle image, tried first; dragb is the reduced copy used when drawing this
     * one runs out of memory.
     */
    private Bitmap drag;
    private Bitmap dragb;
    private String target = "";
    private int type = -1;
    /**
     * Decoded flag bitmaps keyed by drawable resource id, filled lazily during binding and emptied
     * by destroy; it holds one entry per distinct flag shown.
     */
    private HashMap<Integer, Bitmap> lang_map;
    /**
     * Visibility constant applied to each row's drag handle and delete box; View.GONE means rows
     * are not being edited.
     */
    private int editable = View.GONE;

    /**
     * Must be set through setItemTouchHelper before any drag handle is touched, because the
     * handle's touch listener calls startDrag on it.
     */
    ItemTouchHelper mItemTouchHelper;

    /**
     * Always returns false, so it never consumes a touch and the event continues to other
     * handlers.
     */
    public View.OnTouchListener dragTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return false;
        }
    };

    /**
     * Every entry starts unchecked. The list passed in is kept by reference, so a later updateList
     * call empties that same list object.
     */
    public ListAdapter(Context ctx, ArrayList<String> groupList, View.OnClickListener listener) {
        mContext = ctx;
        group_list = groupList;
        check_list = new ArrayList<>();
        for (int i = 0; i < group_list.size(); i++) {
            check_list.add(false);
        }
        inflater = LayoutInflater.from(ctx);
        click_listener = listener;

        // Only dragb uses these options. At 1/8 per side, a 96x96 icon decodes to 12x12. It
        // serves as the fallback after an OutOfMemoryError.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        // Decoded at full resolution; this is the copy the drag handle tries first.
        drag = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.drag);
        dragb = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.drag, options);
        lang_map = new HashMap<>();
    }

    /**
     * Changes only the flags; rows already on screen show the new state after they are rebound.
     */
    public void selectAll() {
        for (int i = 0; i < check_list.size(); i++) {
            check_list.set(i, true);
        }
    }

    public void clearAll() {
        for (int i = 0; i < check_list.size(); i++) {
            check_list.set(i, false);
        }
    }

    /**
     * Catching any exception turns an out-of-range index into false: with three entries,
     * getChecked(5) returns false instead of throwing.
     */
    public boolean getChecked(int idx) {
        boolean ret = false;
        try {
            ret = check_list.get(idx);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * An out-of-range index is silently ignored, leaving every flag unchanged.
     */
    public void updateChecked(int idx, boolean checked) {
        try {
            check_list.set(idx, checked);
        } catch (Exception e) {

        }
    }

    public void setItemTouchHelper(ItemTouchHelper helper) {
        mItemTouchHelper = helper;
    }

    /**
     * View.GONE also unchecks every entry, so leaving edit mode drops the selection, while VISIBLE
     * or INVISIBLE keep it. Rows pick up the new value only when they are rebound.
     */
    public void setVisible(int visible) {
        editable = visible;
        if (visible == View.GONE) {
            for (int i = 0; i < check_list.size(); i++) {
                check_list.set(i, false);
            }
        }
    }

    public int getVisible() {
        return editable;
    }

    @NonNull
    @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 comes from an empty entry (see getItemViewType) and gets the title layout;
        // every other type gets the word-pair layout.
        if (viewType == 0) {
            return new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.translate_list_title, parent, false));
        } else {
            return new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
        }
    }

    /**
     * The id is the position, so an entry's id changes once rows are moved or removed.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        String entry = group_list.get(position);
        if (getItemViewType(position) != 0) {
            View view = holder.itemView;
            // The row is tagged with its position and the transit view with the raw encoded entry,
            // so click handlers can look up either from the view.
            view.setTag(position);
            view.findViewById(R.id.word_transit).setTag(entry);
            view.findViewById(R.id.word_transit).setSelected(false);

            TextView word1View;
            TextView word2View;
            ImageView lang_left_flag;
            ImageView lang_right_flag;
            word1View = ((ResultViewHolder)holder).mTextView1;
            word2View = ((ResultViewHolder)holder).mTextView2;
            lang_left_flag = ((ResultViewHolder)holder).flag1;
            lang_right_flag = ((ResultViewHolder)holder).flag2;

            // These position tags are replaced below by the decoded word when it is non-empty, so
            // a listener reading the tag gets a String for a present word and an Integer for a
            // missing one.
            word1View.setTag(Integer.valueOf(position));
            word2View.setTag(Integer.valueOf(position));

            // Reset first because holders are recycled; only the last row shows the spacer.
            view.findViewById(R.id.spacer).setVisibility(View.GONE);
            if (position == getItemCount() - 1) {
                view.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
            }

            try {
                // entry is Base64 of "word1|word2|lang1|lang2", each part URL-encoded
                String[] split = new String(Base64.decode(entry.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8").split("\\|");
                // For decoded text "hello|hola|en|es" the parts are hello, hola, en and es.
                // String.split drops trailing empty parts, so "hello|hola|en|" yields three and
                // split[3] throws; the outer catch then leaves flags, handle and checkbox as the
                // recycled view had them.
                String word1Str = URLDecoder.decode(split[0], "UTF-8").trim();
                String word2Str = URLDecoder.decode(split[1], "UTF-8").trim();
                String word1Lang = URLDecoder.decode(split[2], "UTF-8").trim();
                String word2Lang = URLDecoder.decode(split[3], "UTF-8").trim();
                // Colors are reset to black on every bind because an empty word below turns its
                // view grey, and a recycled view would otherwise keep that grey.
                word1View.setTextColor(mContext.getResources().getColor(R.color.black));
                word2View.setTextColor(mContext.getResources().getColor(R.color.black));
                if (word1Str.length() > 0) {
                    word1View.setText(word1Str);
                    word1View.setTag(word1Str);
                } else {
                    word1View.setText(R.string.no_translate_result);
                    word1View.setTextColor(mContext.getResources().getColor(R.color.grey2));
                }
                if (word2Str.length() > 0) {
                    word2View.setText(word2Str);
                    word2View.setTag(word2Str);
                } else {
                    word2View.setText(R.string.no_translate_result);
                    word2View.setTextColor(mContext.getResources().getColor(R.color.grey2));
                }

                // The value from getFlagID serves both as the lang_map key and as the drawable
                // resource to decode.
                int code1 = MainActivity.getFlagID(mContext, word1Lang);
                // A recycled view may still carry the tint from the global icon, or be hidden by
                // an earlier failed decode.
                lang_left_flag.clearColorFilter();
                lang_left_flag.setVisibility(View.VISIBLE);
                try {
                    Bitmap bmp = null;
                    // Each flag resource is decoded once and then shared by every row that shows
                    // it, wrapped in a new BitmapDrawable on each bind.
                    if (lang_map.containsKey(code1)) {
                        bmp = lang_map.get(code1);
                    } else {
                        bmp = BitmapFactory.decodeResource(mContext.getResources(), code1);
                        lang_map.put(code1, bmp);
                    }
                    // Only the global icon goes through MainActivity.setTint with black; other
                    // flags are shown as decoded.
                    if (code1 == R.drawable.global) {
                        MainActivity.setTint(mContext, lang_left_flag, new BitmapDrawable(mContext.getResources(), bmp), -1, R.color.black, R.color.black, false);
                    } else {
                        lang_left_flag.setImageDrawable(new BitmapDrawable(mContext.getResources(), bmp));
                    }
                } catch (Exception e) {
                    // If decoding or wrapping throws, the view loads the resource itself through
                    // setImageResource.
                    lang_left_flag.setImageResource(code1);
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Retry at 1/4 per side, so a 64x64 flag decodes to 16x16; the smaller
                        // bitmap overwrites the cache entry, so later rows reuse it.
                        options.inSampleSize = 4;
                        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), code1, options);
                        lang_map.put(code1, bmp);
                        if (code1 == R.drawable.global) {
                            MainActivity.setTint(mContext, lang_left_flag, new BitmapDrawable(mContext.getResources(), bmp), -1, R.color.black, R.color.black, false);
                        } else {
                            lang_left_flag.setImageDrawable(new BitmapDrawable(mContext.getResources(), bmp));
                        }
                    } catch (Exception e2) {
                        lang_left_flag.setImageResource(code1);
                    } catch (OutOfMemoryError e2) {
                        // A second OutOfMemoryError hides the flag; the next bind makes it visible
                        // again before retrying.
                        lang_left_flag.setVisibility(View.INVISIBLE);
                    }
                }

                // The right flag goes through the same cache, tint and fallback steps as the left
                // one, using the second language.
                int code2 = MainActivity.getFlagID(mContext, word2Lang);
                lang_right_flag.clearColorFilter();
                lang_right_flag.setVisibility(View.VISIBLE);
                try {
                    Bitmap bmp = null;
                    if (lang_map.containsKey(code2)) {
                        bmp = lang_map.get(code2);
                    } else {
                        bmp = BitmapFactory.decodeResource(mContext.getResources(), code2);
                        lang_map.put(code2, bmp);
                    }
                    if (code2 == R.drawable.global) {
                        MainActivity.setTint(mContext, lang_right_flag, new BitmapDrawable(mContext.getResources(), bmp), -1, R.color.black, R.color.black, false);
                    } else {
                        lang_right_flag.setImageDrawable(new BitmapDrawable(mContext.getResources(), bmp));
                    }
                } catch (Exception e) {
                    lang_right_flag.setImageResource(code2);
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), code2, options);
                        lang_map.put(code2, bmp);
                        if (code2 == R.drawable.global) {
                            MainActivity.setTint(mContext, lang_right_flag, new BitmapDrawable(mContext.getResources(), bmp), -1, R.color.black, R.color.black, false);
                        } else {
                            lang_right_flag.setImageDrawable(new BitmapDrawable(mContext.getResources(), bmp));
                        }
                    } catch (Exception e2) {
                        lang_right_flag.setImageResource(code2);
                    } catch (OutOfMemoryError e2) {
                        lang_right_flag.setVisibility(View.INVISIBLE);
                    }
                }

                holder.itemView.findViewById(R.id.btn).setVisibility(editable);
                if (editable == View.VISIBLE) {
                    // Applied only while the view has no drawable, so recycled rows that already
                    // show a handle skip this step.
                    if (((ImageView) holder.itemView.findViewById(R.id.btn)).getDrawable() == null) {
                        try {
                            MainActivity.setTint(mContext,(ImageView) holder.itemView.findViewById(R.id.btn), new BitmapDrawable(mContext.getResources(), drag), -1, R.color.black, R.color.black, false);
                        } catch (Exception e) {
                            ((ImageView) holder.itemView.findViewById(R.id.btn)).setImageDrawable(new BitmapDrawable(mContext.getResources(), drag));
                        } catch (OutOfMemoryError e) {
                            // OutOfMemoryError
                            try {
                                // Falls back to the reduced dragb bitmap decoded in the
                                // constructor; if that also runs out of memory, the handle is
                                // hidden.
                                MainActivity.setTint(mContext,(ImageView) holder.itemView.findViewById(R.id.btn), new BitmapDrawable(mContext.getResources(), dragb), -1, R.color.black, R.color.black, false);
                            } catch (Exception e2) {
                                ((ImageView) holder.itemView.findViewById(R.id.btn)).setImageDrawable(new BitmapDrawable(mContext.getResources(), dragb));
                            } catch (OutOfMemoryError e2) {
                                holder.itemView.findViewById(R.id.btn).setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }

                // A new listener is attached on every bind so it captures this holder. Pressing
                // down starts a drag through mItemTouchHelper, and returning false lets the event
                // go on to other handlers.
                holder.itemView.findViewById(R.id.btn).setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            mItemTouchHelper.startDrag(holder);
                        }
                        return false;
                    }
                });

                // The delete box follows the same editable value as the drag handle.
                holder.itemView.findViewById(R.id.del).setVisibility(editable);

                ((CheckBox)(holder.itemView.findViewById(R.id.del)).findViewById(R.id.del_box)).setClickable(false);
                ((CheckBox)(holder.itemView.findViewById(R.id.del).findViewById(R.id.del_box))).setTag(holder.itemView);
                // The checkbox itself is not clickable, so taps reach the row's click listener,
                // which can find the row through the checkbox tag. Its checked state is set from
                // check_list on every bind because holders are recycled.
                if (!check_list.get(position)) {
                    ((CheckBox)(holder.itemView.findViewById(R.id.del).findViewById(R.id.del_box))).setChecked(false);
                } else {
                    ((CheckBox)(holder.itemView.findViewById(R.id.del).findViewById(R.id.del_box))).setChecked(true);
                }
            } catch (Exception e) {

            }
            // Set after the try, so rows whose entry fails to decode still respond to clicks.
            holder.itemView.setOnClickListener(click_listener);

        } else {
            // A non-empty select_list makes the first title read recently_used. Any other title
            // shows all_languages with "%" replaced by the size of translate_lang_list; a 100-item
            // array turns "%" into 100.
            if (select_list != null && select_list.size() > 0 && position == 0) {
                ((TitleViewHolder) holder).mTextView.setText(R.string.recently_used);
            } else {
                if (group_list.contains("auto")) {
                    ((TitleViewHolder) holder).mTextView.setText(mContext.getString(R.string.all_languages).replace("%", "" + mContext.getResources().getStringArray(R.array.translate_lang_list).length));
                } else {
                    ((TitleViewHolder) holder).mTextView.setText(mContext.getString(R.string.all_languages).replace("%", "" + mContext.getResources().getStringArray(R.array.translate_lang_list).length));
                }
            }
        }
    }

    @Override public int getItemViewType(int position) {
        // An empty string marks a title row; any other text is an encoded entry.
        if (group_list.get(position).length() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Returns the raw encoded string, not the decoded words.
     */
    @Nullable public String getItem(int position) {
        return group_list.get(position);
    }

    @Override
    public int getItemCount() {
        return group_list != null ? group_list.size() : 0;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the entry and its flag at the same index, so check_list stays aligned with
        // group_list.
        group_list.remove(position);
        check_list.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Equal positions report no move. Entries are swapped rather than shifted: moving 1 to 2
        // exchanges those two entries and their flags.
        if (fromPosition != toPosition) {
            updateList(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    public void updateList(ArrayList<String> list) {
        // Passing the current list changes nothing and keeps the selection. Any other list
        // replaces it, the previous list object is emptied, and all flags restart unchecked.
        ArrayList<String> old = group_list;
        if (list != old) {
            group_list = list;
            if (old != null) {
                old.clear();
            }
            check_list.clear();
            for (int i = 0; i < group_list.size(); i++) {
                check_list.add(false);
            }
        }
    }

    /**
     * favor is the preference key. Its value holds Base64 entries joined with "|", which the
     * Base64 alphabet never uses, so splitting on it cannot cut an entry apart. A value without
     * "|" is read as one entry.
     */
    public void updateList(String favor) {
        ArrayList<String> list = group_list;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String favorites = prefs.getString(favor, "");
        // A fresh list is built, and the previous list object is emptied only after rebuilding, so
        // any reference a caller holds to it ends up empty.
        group_list = new ArrayList<>();
        if (favorites.contains("|")) {
            ArrayList<String> results = new ArrayList();
            results.addAll(Arrays.asList(favorites.split("\\|")));
            for (String item : results) {
                try {
                    String[] split = new String(Base64.decode(item.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8").split("\\|");

                    // entries with an empty part are skipped
                    boolean isEmpty = false;
                    for (String str : split) {
                        // Each part is URL-decoded and trimmed before the check, so a part of
                        // "%20" counts as empty.
                        String s = URLDecoder.decode(str, "UTF-8").trim();
                        if (s.length() == 0) {
                            isEmpty = true;
                            break;
                        }
                    }

                    if (!isEmpty) {
                        group_list.add(item);
                    }
                } catch (Exception e) {
                    // Entries whose Base64 or URL decoding throws are left out of the list.
                    if (group_list.contains(item)) {
                        group_list.remove(item);
                    }
                }
            }
        } else {
            // Applies the same validation to a value holding a single entry.
            if (favorites.length() > 0) {
                ArrayList<String> results = new ArrayList();
                results.addAll(Arrays.asList(new String[] { favorites } ));
                for (String item : results) {
                    try {
                        String[] split = new String(Base64.decode(item.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8").split("\\|");

                        boolean isEmpty = false;
                        for (String str : split) {
                            String s = URLDecoder.decode(str, "UTF-8").trim();
                            if (s.length() == 0) {
                                isEmpty = true;
                                break;
                            }
                        }

                        if (!isEmpty) {
                            group_list.add(item);
                        }
                    } catch (Exception e) {
                        if (group_list.contains(item)) {
                            group_list.remove(item);
                        }
                    }
                }
            }
        }
        if (list != null) {
            list.clear();
        }
        // Every rebuilt entry starts unchecked.
        check_list.clear();
        for (int i = 0; i < group_list.size(); i++) {
            check_list.add(false);
        }
    }

    public void updateList(int fromPosition, int toPosition) {
        // Both lists are swapped at the same indices; an out-of-range position makes
        // Collections.swap throw IndexOutOfBoundsException.
        Collections.swap(group_list, fromPosition, toPosition);
        Collections.swap(check_list, fromPosition, toPosition);
    }

    /**
     * Drops the handle bitmaps and empties the flag cache, so any later bind decodes its flags
     * again.
     */
    public void destroy() {
        drag = null;
        dragb = null;
        if (lang_map != null) {
            lang_map.clear();
        }
    }

    class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public TitleViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.title);
        }
    }

    /**
     * resizeTextView runs once for each holder created, not on every bind.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView1;
        public TextView mTextView2;
        public ImageView flag1;
        public ImageView flag2;
        public ResultViewHolder(View itemView) {
            super(itemView);
            mTextView1 = itemView.findViewById(R.id.word1);
            mTextView2 = itemView.findViewById(R.id.word2);
            MainActivity.resizeTextView(mTextView1, mContext);
            MainActivity.resizeTextView(mTextView2, mContext);
            flag1 = itemView.findViewById(R.id.lang1);
            flag2 = itemView.findViewById(R.id.lang2);
        }
    }

    class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View itemView) {
            super(itemView);
        }
    }
}
