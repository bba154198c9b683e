/*
 * Binds a list of language codes to a RecyclerView, where an empty string marks a section title
 * row and any other string is a language row with name, flag, speaker or microphone icon and an
 * offline-model download status icon. The constructor decodes the shared icon bitmaps once,
 * retrying at 4x and then 8x subsampling on OutOfMemoryError, while flags are decoded on demand
 * during binding and cached by resource id. Download state comes from MainActivity's static lists
 * plus the adapter's own failure list, which updateDownloaded, updateDownloadProgress and
 * updateDownloadFail adjust before asking matching rows to rebind. Tapping a download icon opens a
 * dialog whose OK button casts the context to TranslateLang to download or delete a model, so
 * those actions only run when the adapter was built with that activity.
 */
package com.zallenix.translator;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TranslateLangAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * group_list is the display order of rows and is kept by reference from the constructor
     * argument, so the caller's list and this adapter see the same changes; download_error_list
     * holds row codes whose last model download failed.
     */
    private ArrayList<String> group_list, select_list, download_error_list;
    /**
     * Decoded flag bitmaps keyed by drawable resource id, so rows that share a flag reuse one
     * bitmap instead of decoding it again on every bind.
     */
    private HashMap<Integer, Bitmap> lang_map;
    private Context mContext;
    private LayoutInflater inflater;
    private View.OnClickListener click_listener;
    /**
     * Only stored and returned through getVisible and setVisible; binding never reads it.
     */
    private int editable = View.GONE;
    /**
     * The row whose code equals this string gets blue text and blue-tinted icons.
     */
    private String target = "";
    /**
     * Read only when MainActivity.displayMode is not -1: type 0 puts the microphone icon in the
     * speaker slot, any other value puts the speaker icon there.
     */
    private int type = -1;
    private Handler del_handler;
    /**
     * Icons decoded once here and wrapped in a fresh BitmapDrawable on each bind; speakerb and
     * microphoneb are only ever cleared, by destroy.
     */
    private Bitmap speaker, microphone, speakerb, microphoneb, download, ready, download_error;
    public TranslateLangAdapter(Context context, ArrayList<String> data_array, View.OnClickListener listener, ArrayList<String> select_array, String target, int type) {
        mContext = context;
        group_list = data_array;
        select_list = select_array;
        inflater = LayoutInflater.from(context);
        this.click_listener = listener;
        this.target = target;
        this.type = type;
        download_error_list = new ArrayList<>();
        // inSampleSize 4 decodes at a quarter of the width and height, 1/16 of the pixels, and 8
        // gives 1/64; a 200x200 icon becomes 50x50, then 25x25.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = 8;
        // Full-size decode first; an ordinary exception nulls the icons with no retry, and only
        // OutOfMemoryError moves on to the next, smaller sample size.
        try {
            speaker = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.speaker);
            microphone = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.microphone);
            download = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.download);
            ready = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ready);
            download_error = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.download_error);
        } catch (Exception e) {
            speaker = null;
            microphone = null;
            download = null;
            ready = null;
        } catch (OutOfMemoryError e) {
            try {
                speaker = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.speaker, options);
                microphone = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.microphone, options);
                download = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.download, options);
                ready = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ready, options);
                download_error = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.download_error, options);
            } catch (Exception e2) {
                speaker = null;
                microphone = null;
                download = null;
                ready = null;
            } catch (OutOfMemoryError e3) {
                try {
                    speaker = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.speaker, options2);
                    microphone = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.microphone, options2);
                    download = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.download, options2);
                    ready = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ready, options2);
                    download_error = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.download_error, options2);
                } catch (Exception | OutOfMemoryError e4) {
                    speaker = null;
                    microphone = null;
                    download = null;
                    ready = null;
                }
            }
        }
        // Starts empty and is filled lazily as flags are bound.
        lang_map = new HashMap<>();
    }
    /**
     * Drops the speaker and microphone bitmaps and empties the flag cache. A later bind decodes the
     * flags again. The download icons are kept.
     */
    public void destroy() {
        speaker = null;
        microphone = null;
        speakerb = null;
        microphoneb = null;
        if (lang_map!=null)
            lang_map.clear();
    }
    /**
     * An empty string gives view type 0 (title), anything else 1; onCreateViewHolder and
     * onBindViewHolder both branch on this, so entries must be non-null.
     */
    @Override
    public int getItemViewType(int position) {
        if (group_list.get(position).length() == 0)
            return 0;
        else
            return 1;
    }
    /**
     * Swaps in a new selection list and empties the previous one only when a different list is
     * passed, so a caller still holding the old list sees it cleared; passing the same list
     * changes nothing, and no rows are notified.
     */
    public void updateList(ArrayList<String> new_list) {
        ArrayList<String> old_list = select_list;
        if (new_list!=old_list) {
            select_list = new_list;
            if (old_list!=null)
                old_list.clear();
        }
    }
    /**
     * Exchanges two entries of group_list in place, e.g. positions 2 and 5 trade codes and every
     * other row stays put; no move is notified here, so the caller must tell the RecyclerView.
     */
    public void updateList(int fromPosition, int toPosition) {
        Collections.swap(group_list, fromPosition, toPosition);
    }
    /**
     * Caches the text and flag views of a language row; the other child views are looked up with
     * findViewById on each bind.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView flag;
        public ResultViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.word);
            flag = v.findViewById(R.id.flag);
        }
    }
    class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public TitleViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.title);
        }
    }
    class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View v) {
            super(v);
        }
    }
    /**
     * The id is just the position, so it changes when rows are swapped and is not tied to a
     * language code.
     */
    @Override
    public long getItemId(int index) {
        return index;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates the title layout; type 1 and any other value inflate the language row
        // layout.
        if (viewType == 0) {
            return new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.translate_list_title, parent, false));
        } else if (viewType == 1) {
            return new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.translate_list_item_lang, parent, false));
        }
        return new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.translate_list_item_lang, parent, false));
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String text = group_list.get(position);
        if (getItemViewType(position) != 0) {
            // The language code goes into the tags of the row and word_transit so click_listener
            // can tell which language was tapped; the text view carries the position instead.
            holder.itemView.setTag(text);
            holder.itemView.findViewById(R.id.word_transit).setTag(text);
            holder.itemView.findViewById(R.id.word_transit).setSelected(false);
            ResultViewHolder resultHolder = (ResultViewHolder) holder;
            resultHolder.mTextView.setTag(position);
            // Reset to GONE first because holders are recycled; only the last row shows the
            // spacer.
            holder.itemView.findViewById(R.id.spacer).setVisibility(View.GONE);
            if (position == (getItemCount()-1))
                holder.itemView.findViewById(R.id.spacer).setVisibility(View.VISIBLE);

	    resultHolder.mTextView.setText(MainActivity.getTranslateLangName(mContext, text));
	    int flag = MainActivity.getFlagID(mContext, text);
            // A recycled holder may still carry the tint set for the global icon, so the filter is
            // cleared before a new flag is shown.
            resultHolder.flag.clearColorFilter();
            resultHolder.flag.setVisibility(View.VISIBLE);
	    try {
                Bitmap flag2;
                // Cache hit reuses the stored bitmap; a miss decodes at full size and stores the
                // result for later rows.
                if (lang_map.containsKey(flag)) {
                    flag2 = lang_map.get(flag);
                } else {
                    flag2 = BitmapFactory.decodeResource(mContext.getResources(), flag);
                    lang_map.put(flag, flag2);
                }
                // The global drawable is tinted black through setTint; every other flag is shown
                // untinted.
                if (flag == R.drawable.global)
                    MainActivity.setTint(mContext, resultHolder.flag, new BitmapDrawable(mContext.getResources(), flag2), -1, R.color.black, R.color.black, false);
                else
                    resultHolder.flag.setImageDrawable(new BitmapDrawable(mContext.getResources(), flag2));
	    } catch (Exception e) {
		// On an ordinary exception the ImageView loads the resource itself, and nothing is cached.
		resultHolder.flag.setImageResource(flag);
	    } catch (OutOfMemoryError e) {
                // After OutOfMemoryError the flag is decoded at a quarter size and that smaller
                // bitmap is cached, so later rows with this flag reuse it; a second
                // OutOfMemoryError hides the flag but keeps its space with INVISIBLE.
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap flag2 = BitmapFactory.decodeResource(mContext.getResources(), flag, options);
                    lang_map.put(flag, flag2);
                    if (flag == R.drawable.global)
                        MainActivity.setTint(mContext, resultHolder.flag, new BitmapDrawable(mContext.getResources(), flag2), -1, R.color.black, R.color.black, false);
                    else
                        resultHolder.flag.setImageDrawable(new BitmapDrawable(mContext.getResources(), flag2));
                } catch (Exception e2) {
                    resultHolder.flag.setImageResource(flag);
                } catch (OutOfMemoryError e2) {
                    resultHolder.flag.setVisibility(View.INVISIBLE);
                }
            }
            // The same color id also tints the speaker, microphone and download icons, so the
            // target row's icons turn blue with its text.
            int color_id = R.color.black;
            if (text.equals(target))
                color_id = R.color.blue;
            resultHolder.mTextView.setTextColor(mContext.getResources().getColor(color_id));

            // Mode -1 shows both icons: the speaker is hidden when hasSound is false and the
            // microphone when supportLang is false, and each is still tinted either way.
            if (MainActivity.displayMode == -1) {
                holder.itemView.findViewById(R.id.speaker).setVisibility(View.VISIBLE);
                // If setTint throws, the untinted drawable is set instead; a second failure or any
                // OutOfMemoryError hides the icon.
                try {
                    if (!MainActivity.hasSound(mContext, text))
                        holder.itemView.findViewById(R.id.speaker).setVisibility(View.INVISIBLE);
                    MainActivity.setTint(mContext, ((ImageView) holder.itemView.findViewById(R.id.speaker)), new BitmapDrawable(mContext.getResources(), speaker), Color.WHITE, color_id, color_id, false);
                } catch (Exception e) {
                    try {
                        ((ImageView) holder.itemView.findViewById(R.id.speaker)).setImageDrawable(new BitmapDrawable(mContext.getResources(), speaker));
                    } catch (Exception e3) {
                        holder.itemView.findViewById(R.id.speaker).setVisibility(View.INVISIBLE);
                    } catch (OutOfMemoryError e3) {
                        holder.itemView.findViewById(R.id.speaker).setVisibility(View.INVISIBLE);
                    }
                } catch (OutOfMemoryError e) {
                    holder.itemView.findViewById(R.id.speaker).setVisibility(View.INVISIBLE);
                }
                holder.itemView.findViewById(R.id.microphone).setVisibility(View.VISIBLE);
                try {
                    if (!MainActivity.supportLang(mContext, text))
                        holder.itemView.findViewById(R.id.microphone).setVisibility(View.INVISIBLE);
                    MainActivity.setTint(mContext, ((ImageView) holder.itemView.findViewById(R.id.microphone)), new BitmapDrawable(mContext.getResources(), microphone), Color.WHITE, color_id, color_id, false);
                } catch (Exception e) {
                    try {
                        ((ImageView) holder.itemView.findViewById(R.id.microphone)).setImageDrawable(new BitmapDrawable(mContext.getResources(), microphone));
                    } catch (Exception e3) {
                        holder.itemView.findViewById(R.id.microphone).setVisibility(View.INVISIBLE);
                    } catch (OutOfMemoryError e3) {
                        holder.itemView.findViewById(R.id.microphone).setVisibility(View.INVISIBLE);
                    }
                } catch (OutOfMemoryError e) {
                    holder.itemView.findViewById(R.id.microphone).setVisibility(View.INVISIBLE);
                }
            } else {
                // Other modes show one icon in the speaker slot and remove the microphone view,
                // with type choosing which bitmap and which check decides visibility.
                holder.itemView.findViewById(R.id.speaker).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.microphone).setVisibility(View.GONE);
                try {
                    if (type == 0) {
                        if (!MainActivity.supportLang(mContext, text))
                            holder.itemView.findViewById(R.id.speaker).setVisibility(View.INVISIBLE);
                        MainActivity.setTint(mContext, ((ImageView) holder.itemView.findViewById(R.id.speaker)), new BitmapDrawable(mContext.getResources(), microphone), Color.WHITE, color_id, color_id, false);
                    } else {
                        if (!MainActivity.hasSound(mContext, text))
                            holder.itemView.findViewById(R.id.speaker).setVisibility(View.INVISIBLE);
                        MainActivity.setTint(mContext, ((ImageView) holder.itemView.findViewById(R.id.speaker)), new BitmapDrawable(mContext.getResources(), speaker), Color.WHITE, color_id, color_id, false);
                    }
                } catch (Exception e) {
                    try {
                        if (type == 0)
                            ((ImageView) holder.itemView.findViewById(R.id.speaker)).setImageDrawable(new BitmapDrawable(mContext.getResources(), microphone));
                        else {
                            ((ImageView) holder.itemView.findViewById(R.id.speaker)).setImageDrawable(new BitmapDrawable(mContext.getResources(), speaker));
                        }
                    } catch (Exception e3) {
                        holder.itemView.findViewById(R.id.speaker).setVisibility(View.INVISIBLE);
                    } catch (OutOfMemoryError e3) {
                        holder.itemView.findViewById(R.id.speaker).setVisibility(View.INVISIBLE);
                    }
                } catch (OutOfMemoryError e) {
                    holder.itemView.findViewById(R.id.speaker).setVisibility(View.INVISIBLE);
                }
            }
            // Both download views are reset first because holders are recycled; when no branch
            // below shows the icon, it stays INVISIBLE.
            holder.itemView.findViewById(R.id.download_progress).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.download).setVisibility(View.INVISIBLE);
            holder.itemView.findViewById(R.id.download).setTag(text);
            try {
                // Codes "en" and "en-..." always show the ready icon with no model check. Other
                // codes show an icon only when the language is supported, download_list is
                // non-empty and ML Kit reports initialized; otherwise the icon stays hidden.
                if (!text.equals("en") && !text.startsWith("en-")) {
                    if (MainActivity.isLanguageSupported(text) && MainActivity.download_list!=null && MainActivity.download_list.size()>0) {
                        if (MainActivity.checkMlKitInitialization()) {
                            holder.itemView.findViewById(R.id.download).setVisibility(View.VISIBLE);
                            holder.itemView.findViewById(R.id.download_progress).setVisibility(View.GONE);
                            // Checks run in order: a downloaded model gives the ready icon, an
                            // in-progress code gives the spinner, a recorded failure gives the red
                            // error icon, and anything else the plain download icon in the row
                            // color. A code that is in both the progress and failure lists shows
                            // the spinner, because progress is checked first.
                            int download_done = 0;
                            Bitmap download_icon = download;
                            int download_icon_color = color_id;
                            if (MainActivity.isModelDownloaded(text)) {
                                download_icon = ready;
                            } else if (MainActivity.download_progress_list!=null && MainActivity.download_progress_list.contains(text)) {
                                download_done = 1;
                            } else if (download_error_list!=null && download_error_list.contains(text)) {
                                download_icon = download_error;
                                download_icon_color = R.color.red;
                            }
                            // A download in progress replaces the icon with the progress view, and
                            // the icon is removed from layout with GONE.
                            if (download_done!=0) {
                                holder.itemView.findViewById(R.id.download).setVisibility(View.GONE);
                                holder.itemView.findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                            } else {
                                try {
                                    MainActivity.setTint(mContext, ((ImageView) holder.itemView.findViewById(R.id.download)), new BitmapDrawable(mContext.getResources(), download_icon), Color.WHITE, download_icon_color, download_icon_color, false);
                                } catch (Exception e) {
                                    try {
                                        ((ImageView) holder.itemView.findViewById(R.id.download)).setImageDrawable(new BitmapDrawable(mContext.getResources(), download_icon));
                                    } catch (Exception e3) {
                                        holder.itemView.findViewById(R.id.download).setVisibility(View.INVISIBLE);
                                    } catch (OutOfMemoryError e3) {
                                        holder.itemView.findViewById(R.id.download).setVisibility(View.INVISIBLE);
                                    }
                                } catch (OutOfMemoryError e) {
                                    holder.itemView.findViewById(R.id.download).setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    } else
                        holder.itemView.findViewById(R.id.download).setVisibility(View.INVISIBLE);
                } else { // English
                    holder.itemView.findViewById(R.id.download).setVisibility(View.VISIBLE);
                    Bitmap download_icon = ready;
                    try {
                        MainActivity.setTint(mContext, ((ImageView) holder.itemView.findViewById(R.id.download)), new BitmapDrawable(mContext.getResources(), download_icon), Color.WHITE, color_id, color_id, false);
                    } catch (Exception e) {
                        try {
                            ((ImageView) holder.itemView.findViewById(R.id.download)).setImageDrawable(new BitmapDrawable(mContext.getResources(), download_icon));
                        } catch (Exception e3) {
                            holder.itemView.findViewById(R.id.download).setVisibility(View.INVISIBLE);
                        } catch (OutOfMemoryError e3) {
                            holder.itemView.findViewById(R.id.download).setVisibility(View.INVISIBLE);
                        }
                    } catch (OutOfMemoryError e) {
                        holder.itemView.findViewById(R.id.download).setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                // Any exception in the whole download-state block leaves the icon hidden.
                holder.itemView.findViewById(R.id.download).setVisibility(View.INVISIBLE);
            }
            // The listener reads the language from the tag set above at click time, so a recycled
            // holder acts on the code it currently shows.
            holder.itemView.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    final String lang = v.getTag().toString();
                    // English needs no model, so tapping only shows an information dialog and
                    // returns.
                    if (lang.equals("en") || lang.startsWith("en-")) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                            builder.setMessage(mContext.getString(R.string.english_model_msg));
                            builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (Exception e) {
                        }
                        return;
                    } else if (!MainActivity.isModelDownloaded(lang)) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                            builder.setMessage(R.string.download_model_msg);

                            builder.setNegativeButton(mContext.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        ((TranslateLang) mContext).downloadOfflineModel(lang);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            // The message TextView exists only once show() has run, so its color
                            // is set afterwards and only if it is found.
                            TextView message_text = alert.findViewById(android.R.id.message);
                            if (message_text != null)
                                message_text.setTextColor(mContext.getResources().getColor(R.color.brand_color));
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.AlertDialogTheme);
                            builder.setMessage(R.string.del_model_msg);
                            builder.setNegativeButton(mContext.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        ((TranslateLang) mContext).deleteOfflineModel(lang);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            TextView message_text = alert.findViewById(android.R.id.message);
                            if (message_text != null)
                                message_text.setTextColor(mContext.getResources().getColor(R.color.red));
                        } catch (Exception e) {
                        }
                    }
                }
            });
            // Row taps go to the listener passed to the constructor, which can read the language
            // code from the row's tag.
            holder.itemView.setOnClickListener(click_listener);
        } else {
            // Position 0 reads "recently used" when select_list has entries; every other title
            // shows the all-languages string with "%" replaced by the size of translate_lang_list,
            // e.g. "100" for 100 entries.
            if (select_list.size() > 0 && position == 0)
                ((TitleViewHolder) holder).mTextView.setText(R.string.recently_used);
            else if (group_list.contains("auto"))
                ((TitleViewHolder) holder).mTextView.setText(mContext.getString(R.string.all_languages).replace("%", "" + mContext.getResources().getStringArray(R.array.translate_lang_list).length));
            else
                ((TitleViewHolder) holder).mTextView.setText(mContext.getString(R.string.all_languages).replace("%", "" + mContext.getResources().getStringArray(R.array.translate_lang_list).length));
        }
    }
    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than throwing.
        if (group_list!=null)
            return group_list.size();
        else
            return 0;
    }
    public int getVisible() {
        return editable;
    }
    public void setVisible(int mode) {
        editable = mode;
    }
    /**
     * No bounds check, so an index outside group_list throws from ArrayList.get.
     */
    public String getItem(int index) {
        return group_list.get(index);
    }
    /**
     * Each language row's code is mapped through convertLangOffline and compared with text_in, so
     * every row whose code maps to that model refreshes, not just one. Its failure mark is
     * dropped, and notifyItemChanged makes onBindViewHolder read the current MainActivity state
     * again; title rows are skipped.
     */
    public void updateDownloaded(String text_in) {
        for (int i =0; i<group_list.size(); i++) {
            String text = group_list.get(i);
            if (getItemViewType(i) != 0) {
                String check_text = MainActivity.convertLangOffline(text);
                if (check_text.equals(text_in)) {
                    if (download_error_list!=null && download_error_list.contains(text))
                        download_error_list.remove(text);
                    notifyItemChanged(i);
                }
            }
        }
    }
    /**
     * Same matching as updateDownloaded; dropping the failure mark here means that when the new
     * attempt ends neither downloaded nor still in progress, the row falls back to the plain
     * download icon rather than the old error icon.
     */
    public void updateDownloadProgress(String text_in) {
        for (int i =0; i<group_list.size(); i++) {
            String text = group_list.get(i);
            if (getItemViewType(i) != 0) {
                String check_text = MainActivity.convertLangOffline(text);
                if (check_text.equals(text_in)) {
                    if (download_error_list!=null && download_error_list.contains(text))
                        download_error_list.remove(text);
                    notifyItemChanged(i);
                }
            }
        }
    }
    /**
     * Marks every matching row as failed, adding each code once because of the contains check, so
     * it shows the red error icon unless the model is already downloaded or still in the progress
     * list.
     */
    public void updateDownloadFail(String text_in) {
        for (int i =0; i<group_list.size(); i++) {
            String text = group_list.get(i);
            if (getItemViewType(i) != 0) {
                String check_text = MainActivity.convertLangOffline(text);
                if (check_text.equals(text_in)) {
                    if (download_error_list!=null && !download_error_list.contains(text))
                        download_error_list.add(text);
                    notifyItemChanged(i);
                }
            }
        }
    }
    /**
     * Returning false leaves every touch unconsumed, so events pass on to the view's normal click
     * handling.
     */
    public View.OnTouchListener dragTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };
}
