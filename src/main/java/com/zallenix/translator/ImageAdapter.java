/*
 * Binds saved image-translation entries to a RecyclerView, either as a three-column grid of
 * thumbnails or as rows with a title and date, along with header and spacer items. Each entry is a
 * pipe-separated string. group_list holds the entries shown, and ref_list holds the source entries
 * they are looked up in. updateDataList splits ref_list into parallel type, time, path and title
 * lists, indexed by ref_list position. Binding finds each shown entry's ref_list index, loads its
 * thumbnail with Glide and wires tap, long-press and drag-handle listeners. A tap opens
 * ImageTranslator, or in selection mode toggles a flag kept in check_list, which is parallel to
 * group_list.
 */
package com.zallenix.translator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the drag helper's move and dismiss callbacks through onItemMove and onItemDismiss,
 * which reorder or shrink the backing lists before notifying the RecyclerView.
 */
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
	/**
	 * Cast to Activity for metrics and launching, and to ImageViewer for dialogs and selection
	 * callbacks, so the adapter must be created from an ImageViewer activity.
	 */
	private Context mContext;
	private Handler del_handler;
	/**
	 * group_list and ref_list are the caller's list objects, not copies, and are the same object
	 * when the four-argument constructor is used; the other four are rebuilt from ref_list by
	 * updateDataList.
	 */
	private ArrayList<String> group_list, img_list, title_list, type_list, time_list, ref_list;
	/**
	 * One flag per group_list position, kept at the same indices by the constructor, updateList,
	 * onItemDismiss and the position swap.
	 */
	private ArrayList<Boolean> check_list;
	private HashMap<Integer,Bitmap> lang_map;
	private LayoutInflater inflater;
	private View.OnClickListener click_listener;
	Handler clickHandler;
	/**
	 * Maps an adapter position to the group_list index that is read; it is always filled as the
	 * identity, so it needs at least getItemCount() entries and is rebuilt only by the
	 * constructor, changeType and updateList(ArrayList).
	 */
	int[] map;
	/**
	 * View.VISIBLE means selection mode: checkboxes and drag handles show, taps toggle checks and
	 * long presses are disabled; any other value gives normal browsing.
	 */
	private int editable = View.GONE;
	/**
	 * Decoded once in the constructor and shared by every row; each stays null if decoding failed
	 * at all sample sizes.
	 */
	private Bitmap img_obj,img_text,drag,speaker2b;
	private String target = "";
	/**
	 * Layout mode returned by getItemViewType for ordinary entries, with 2 mixing grid and row
	 * holders by position.
	 */
	private int type=-1;
	/**
	 * Number of grid columns, used both to size ImageHolder and to find the first and last grid
	 * row when setting margins.
	 */
	public static final int row_item = 3;
	/**
	 * Must be set through setItemTouchHelper before a drag handle is touched, because the handle's
	 * touch listener calls it directly.
	 */
	ItemTouchHelper mItemTouchHelper;

	/**
	 * Shared tap listener for grid cards and list rows; the view's tag holds the adapter position,
	 * which also indexes group_list and check_list.
	 */
	private View.OnClickListener img_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				int p = Integer.parseInt(v.getTag().toString());
				String text = getItemContent(p);
				// In selection mode the check state lives in check_list, the view's selected state
				// and the checkbox together, and ImageViewer is told so it can track the chosen
				// entries.
				if(editable == View.VISIBLE){
					// selection mode: toggle the item's check state
					if(getChecked(p)){
						v.setSelected(false);
						((CheckBox)v.findViewById(R.id.del_box)).setChecked(false);
						updateChecked(p, false);
						((ImageViewer)mContext).unselectItem(getItem(p));
					}else{
						v.setSelected(true);
						updateChecked(p, true);
						((CheckBox)v.findViewById(R.id.del_box)).setChecked(true);
						((ImageViewer)mContext).selectItem(getItem(p));
					}
				}else {
					if (mContext instanceof ImageViewer) {
						((ImageViewer) mContext).hideKeyboard();
					}
					((ImageViewer)mContext).showProgressDialog(mContext.getString(R.string.loading_msg));

					// Field 0 is a yyyyMMddHHmmssSSS timestamp, 1 the mode, 2 the base64 result, 4
					// the base64 image path and 5 the provider id. A missing field or a failed
					// parse throws into the catch, so nothing is launched and the loading dialog
					// goes again.
					String[] tmp = text.split("\\|");
					Intent launchNext = new Intent(mContext, ImageTranslator.class);
					Date current_date = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(tmp[0]);
					SimpleDateFormat sdf_date = new SimpleDateFormat("dd/MM/yyyy");
					// Fields 2 and 4 are base64 text decoded back to UTF-8 strings before being
					// passed as extras.
					launchNext.putExtra("image_result", new String(Base64.decode(tmp[2].getBytes("UTF-8"), Base64.DEFAULT), "UTF-8"));
					launchNext.putExtra("img_path", new String(Base64.decode(tmp[4].getBytes("UTF-8"), Base64.DEFAULT), "UTF-8"));
					launchNext.putExtra("img_mode", Integer.parseInt(tmp[1]));
					launchNext.putExtra("provider_id", Integer.parseInt(tmp[5]));
					// The stored timestamp is shown as day/month/year followed by the device
					// locale's short time format.
					launchNext.putExtra("img_date", sdf_date.format(current_date) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(current_date));
					((ImageViewer)mContext).hideProgressDialog();
					((Activity) mContext).startActivityForResult(launchNext, 6);
				}
			}catch (Exception e){
				// Hides the dialog opened before parsing, so a malformed entry leaves no spinner
				// behind.
				if (mContext instanceof ImageViewer) ((ImageViewer) mContext).hideProgressDialog();
			}
		}
	};
	int row_count=4;
	/**
	 * Empty means no highlighting; set through setSearchWord and read at the next bind.
	 */
	String keyWord="";
	float parent_h=0;

	/**
	 * Never consumes a touch, since it returns false, so the event still reaches other handlers.
	 */
	public View.OnTouchListener dragTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	/**
	 * click_type becomes the layout mode; h is stored in parent_h. ref_list is set to the same
	 * object as list, so the data lists are first built from the shown entries themselves.
	 */
	public ImageAdapter(final Context context,ArrayList<String> list, int click_type, float h){
		mContext = context;
		group_list = list;
		ref_list = list;
		inflater = LayoutInflater.from(context);

		type = click_type;
		parent_h=h;
		img_list = new ArrayList<String>();
		title_list = new ArrayList<String>();
		type_list = new ArrayList<String>();
		time_list = new ArrayList<String>();
		// Must run after ref_list is assigned, since it iterates ref_list to fill the four
		// parallel lists.
		updateDataList();
		// Runs on the main thread and launches ImageTranslator from values in the message's
		// Bundle; a missing int key falls back to 0, and the result comes back under request code
		// 6, as with a tap.
		clickHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				super.handleMessage(inputMessage);
				if(inputMessage.getData()==null || mContext==null)
					return;
				Bundle b = inputMessage.getData();
				Intent launchNext = new Intent(mContext, ImageTranslator.class);
				launchNext.putExtra("image_result", b.getString("image_result"));
				launchNext.putExtra("img_path", b.getString("img_path"));
				launchNext.putExtra("img_mode", b.getInt("img_mode",0));
				launchNext.putExtra("provider_id", b.getInt("provider_id",0));
				((Activity)mContext).startActivityForResult(launchNext,6);
			}
		};

		// Starts with one unchecked flag per shown entry.
		check_list = new ArrayList<Boolean>();
		for(int i=0;i<group_list.size();i++){
			check_list.add(false);
		}


		// Identity mapping: position i reads group_list index i.
		map = new int[getItemCount()];
		int j=0;
		for(int i=0;i<map.length;i++){
			map[i]=j;
			j++;
		}

		// progressively smaller sample sizes used when decoding runs out of memory
		BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
		bfoOptions.inSampleSize = 2;
		BitmapFactory.Options bfoOptions2 = new BitmapFactory.Options();
		bfoOptions2.inSampleSize = 4;
		BitmapFactory.Options bfoOptions3 = new BitmapFactory.Options();
		bfoOptions3.inSampleSize = 8;
		// Each OutOfMemoryError retries all three decodes at the next coarser sample size, 2, then
		// 4, then 8, which scales each side down by that factor; any other exception stops at once
		// with all three null.
		try{
			img_obj = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_obj);
			img_text = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_text);
			drag = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.drag);
		}catch(Exception ex){
			img_obj=null;
			img_text=null;
			drag=null;
		}catch(OutOfMemoryError ome){
			try{
				img_obj = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_obj, bfoOptions);
				img_text = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_text, bfoOptions);
				drag = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.drag, bfoOptions);
			}catch(Exception ex){
				img_obj=null;
				img_text=null;
				drag=null;
			}catch(OutOfMemoryError ome2){
				try{
					img_obj = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_obj, bfoOptions2);
					img_text = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_text, bfoOptions2);
					drag = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.drag, bfoOptions2);
				}catch(Exception ex2){
					img_obj=null;
					img_text=null;
					drag=null;
				}catch(OutOfMemoryError ome3){
					try{
						img_obj = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_obj, bfoOptions3);
						img_text = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_text, bfoOptions3);
						drag = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.drag, bfoOptions3);
					}catch(Exception ex3){
						img_obj=null;
						img_text=null;
						drag=null;
					}catch(OutOfMemoryError ome4){
						// With all attempts failed, binding falls back to setImageResource for the
						// type icons.
						img_obj=null;
						img_text=null;
						drag=null;
					}
				}

			}

		}
	}

	/**
	 * Shows list but looks entries up in src_list, so the data lists are rebuilt after ref_list is
	 * replaced; the first constructor had built them from list.
	 */
	public ImageAdapter(final Context context,ArrayList<String> list, int click_type, float h, ArrayList<String> src_list){
		this(context, list, click_type, h);
		ref_list = src_list;
		updateDataList();
	}

	/**
	 * Removes only the first matching entry, and only when ref_list is a separate list. The
	 * parallel lists are not rebuilt here, so updateDataList must run before the next bind for
	 * their indices to match ref_list again.
	 */
	public void removeRefItem(String str){
		if(ref_list!=null && ref_list!=group_list && ref_list.contains(str))
			ref_list.remove(ref_list.indexOf(str));
	}

	/**
	 * Removes the first matching entry only; check_list and map are left as they are.
	 */
	public void removeitem(String str){
		if(group_list!=null && group_list.contains(str))
			group_list.remove(group_list.indexOf(str));
	}

	public int getVisible(){
		return editable;
	}

	/**
	 * Returns 0 when there is no list but -1 when the entry is absent, so 0 alone does not prove a
	 * match.
	 */
	public int getItemPos(String str){
		if(group_list==null)
			return 0;
		return group_list.indexOf(str);
	}

	public int getItemRefPos(String str){
		if(ref_list==null)
			return 0;
		return ref_list.indexOf(str);
	}

	public void setVisible(int val){
		editable=val;
	}

	/**
	 * Rebuilds map because the item count may have changed since it was last sized; no change
	 * notification is sent here.
	 */
	public void changeType(int val){
		type=val;
		map = new int[getItemCount()];
		int j=0;
		for(int i=0;i<map.length;i++){
			map[i]=j;
			j++;
		}
	}

	public int getType(){
		return type;
	}

	/**
	 * An out-of-range position is ignored silently.
	 */
	public void updateChecked(int p,boolean val){
		try{
			check_list.set(p,val);
		}catch(Exception ex){}
	}

	/**
	 * Only the flags change; visible checkboxes show the new state when their rows are next bound.
	 */
	public void selectAll(){
		for(int i=0;i<check_list.size();i++)
			check_list.set(i,true);
	}

	public void clearAll(){
		for(int i=0;i<check_list.size();i++)
			check_list.set(i,false);
	}

	/**
	 * Returns false for a position outside check_list instead of throwing.
	 */
	public boolean getChecked(int p){
		try{
			return check_list.get(p);
		}catch(Exception ex){}
		return false;
	}

	/**
	 * Counts shown entries, including header and spacer items.
	 */
	public int getItemCount() {
		if(group_list==null){
			return 0;
		}
		return group_list.size();
	}

	public int getRefCount() {
		if(ref_list!=null){
			return ref_list.size();
		}
		return 0;
	}

	/**
	 * The position itself, so an id changes whenever items move.
	 */
	public long getItemId(int p) {
		return p;
	}

	/**
	 * An index at or past the end yields an empty string; a negative index still throws from
	 * ArrayList.get.
	 */
	public String getItemContent(int p) {
		if(group_list==null){
			return "";
		}else{
			if(p>=group_list.size()){
				return "";
			}else
				return group_list.get(p);
		}
	}

	public String getRefItemContent(int p) {
		if(ref_list==null){
			return "";
		}else{
			if(p>=ref_list.size()){
				return "";
			}else
				return ref_list.get(p);
		}
	}

	/**
	 * Unlike getItemContent, this throws on a bad index.
	 */
	public String getItem(int p) {
		return group_list.get(p);
	}

	/**
	 * Grid cell holder. The square side is the screen width less two margin_10 and two margin_20,
	 * divided by three; for example, a 1080 px screen with margins of 30 and 60 gives
	 * (1080-60-120)/3 = 300 px.
	 */
	class ImageHolder extends RecyclerView.ViewHolder{
		public View img1, img2, img3, img4, container;
		public int margin=0,image_size=0;

		public ImageHolder(View v) {
			super(v);
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float screen_width=metrics.widthPixels;
			margin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_4);
			// three square images per row
			int img_size = (int)((screen_width-mContext.getResources().getDimensionPixelSize(R.dimen.margin_10)*2 - mContext.getResources().getDimensionPixelSize(R.dimen.margin_20)*2)/row_item);

			container = v;
			img1 = v;

			// The area view sits in a FrameLayout, so its params are FrameLayout params; onBind
			// later sets their top and bottom margins.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.findViewById(R.id.area).getLayoutParams();
			params.width = img_size;
			params.height = img_size;
			v.findViewById(R.id.area).setLayoutParams(params);
			image_size = img_size;
		}
	}

	/**
	 * List row holder with a square thumbnail beside a three-line title and a date line; all sizes
	 * are computed once per holder from the screen and the date text size.
	 */
	class ImageHolder2 extends RecyclerView.ViewHolder{
		public View img1, img2, img3, img4, container;
		public int margin=0,margin2=0,image_size=0;

		public ImageHolder2(View v) {
			super(v);
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final float scale = metrics.density;
			float screen_width=metrics.widthPixels;
			// At least 60 dp, otherwise an eighth of the width less 2 dp; at density 3 on 1080 px,
			// 180 beats (1080-6)/8 = 134.25, so the thumbnail is 180 px.
			int img_size = (int)Math.max(60*scale,((screen_width-2*scale)/8.0f));
			int wrapper_size = 0;

			container = v;
			img1 = v;

			margin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_20);
			margin2 = mContext.getResources().getDimensionPixelSize(R.dimen.margin_10);

			float text_size = ((TextView)img1.findViewById(R.id.text2)).getTextSize();
			float line_height = (text_size*1.2f);
			float text_height = (text_size*3.0f);
			wrapper_size = (int)(line_height+(text_height)+mContext.getResources().getDimensionPixelSize(R.dimen.margin_2));

			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) img1.findViewById(R.id.img_display).getLayoutParams();
			params2.height = img_size;
			params2.width = img_size;
			img1.findViewById(R.id.img_display).setLayoutParams(params2);

			image_size = img_size;

			LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) img1.findViewById(R.id.content_wrapper).getLayoutParams();
			params3.setMargins(margin, margin2, margin, margin2);
			img1.findViewById(R.id.content_wrapper).setLayoutParams(params3);

			LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams) img1.findViewById(R.id.del).getLayoutParams();
			params5.setMargins(0, margin2, 0, margin2);
			img1.findViewById(R.id.del).setLayoutParams(params5);

			LinearLayout.LayoutParams params7 = (LinearLayout.LayoutParams) img1.findViewById(R.id.end_wrapper).getLayoutParams();
			params7.setMargins(0, margin2, 0, margin2);
			img1.findViewById(R.id.end_wrapper).setLayoutParams(params7);

			LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) img1.findViewById(R.id.text).getLayoutParams();
			params4.height = (int)(text_height);
			params4.bottomMargin=mContext.getResources().getDimensionPixelSize(R.dimen.margin_2);
			img1.findViewById(R.id.text).setLayoutParams(params4);

			params4 = (LinearLayout.LayoutParams) img1.findViewById(R.id.text2).getLayoutParams();
			params4.height=(int)(line_height);
			img1.findViewById(R.id.text2).setLayoutParams(params4);
			params4 = (LinearLayout.LayoutParams) img1.findViewById(R.id.img_type).getLayoutParams();
			params4.height = (int)(line_height);
			params4.width = (int)(line_height);
			img1.findViewById(R.id.img_type).setLayoutParams(params4);

			RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) img1.findViewById(R.id.img_card).getLayoutParams();
			// The card is tall enough for whichever is taller, thumbnail or text block, plus
			// margin_10 above and below.
			params6.height=Math.max(img_size,wrapper_size)+(2*margin2);
			img1.findViewById(R.id.img_card).setLayoutParams(params6);
		}
	}

	/**
	 * Section header built in code: a grey FrameLayout holding one bold, single-line TextView that
	 * fills the width.
	 */
	class TitleHolder extends RecyclerView.ViewHolder{
		public TextView tv;

		public TitleHolder(FrameLayout v) {
			super(v);
			v.setBackgroundColor(mContext.getResources().getColor(R.color.greye));
			int margin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_20);
			int margin2 = mContext.getResources().getDimensionPixelSize(R.dimen.margin_10);
			tv=new TextView(mContext);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimensionPixelSize(R.dimen.text_size4));
			tv.setGravity(Gravity.START);
			tv.setMaxLines(1);
			tv.setIncludeFontPadding(false);
			tv.setTextColor(mContext.getResources().getColor(R.color.black));
			tv.setTypeface(null, Typeface.BOLD);
			v.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

			FrameLayout.LayoutParams fparams = (FrameLayout.LayoutParams)tv.getLayoutParams();
			fparams.setMargins(margin, margin2, margin, margin2);
			tv.setLayoutParams(fparams);
		}
	}

	/**
	 * Spacer item: an empty child whose width is the only thing binding changes, set from the
	 * entry text.
	 */
	class BorderHolder extends RecyclerView.ViewHolder{
		FrameLayout container;

		public BorderHolder(FrameLayout v) {
			super(v);
			container = new FrameLayout(mContext);
			// The 5 px width is replaced at bind time.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(5,FrameLayout.LayoutParams.WRAP_CONTENT);
			v.addView(container, params);
		}
	}

	class FooterHolder extends RecyclerView.ViewHolder{

		public FooterHolder(View v) {
			super(v);
		}
	}

	/**
	 * Empty text gives -1, which onCreateViewHolder turns into a grid holder; "image" and
	 * "detailed" give headers and any "border..." text a spacer; other entries get the layout
	 * mode.
	 */
	public int getItemViewType(int p) {
		String text = group_list.get(p);
		if(text.length()==0)
			return -1;
		if(text.equals("image") || text.equals("detailed"))
			return 2;
		else if(text.startsWith("border"))
			return 3;
		else {
			// In mode 2, positions up to and including the ref count use the grid holder and later
			// ones the row holder; with 5 source entries, positions 0 to 5 give 0 and position 6
			// gives 1.
			if(type==2){
				if(p>getRefCount())
					return 1;
				return 0;
			}
			return type;
		}
	}

	/**
	 * The parameter type shadows the field; values 0 and -1, and any unknown value, fall through
	 * to the grid holder.
	 */
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
		if (type == 1)
			return new ImageHolder2(LayoutInflater.from(p.getContext()).inflate(R.layout.image_view_item3b,p,false));
		else if (type == 2)
			return new TitleHolder(new FrameLayout(p.getContext()));
		else if(type == 3)
			return new BorderHolder(new FrameLayout(p.getContext()));
		else
			return new ImageHolder(LayoutInflater.from(p.getContext()).inflate(R.layout.image_view_item3,p,false));
	}

	public void onBindViewHolder(final RecyclerView.ViewHolder rvh, int p) {
		// Always equals p, because map is the identity.
		final int pos = map[p];
		if(pos!=-1){
			// Tags the item view with its position as a string; the container and card get Integer
			// tags below, and the listeners parse either kind back with parseInt.
			rvh.itemView.setTag(""+p);
			int view_type = getItemViewType(p);
			if(view_type==1){
				final View img_row1 = ((ImageHolder2)rvh).img1;
				try{
					// Hidden first so a recycled row leaves selection mode when editable is no
					// longer VISIBLE.
					img_row1.findViewById(R.id.del).setVisibility(View.GONE);
					img_row1.findViewById(R.id.end_wrapper).setVisibility(View.GONE);

					if(editable==View.VISIBLE){
						img_row1.findViewById(R.id.del).setVisibility(View.VISIBLE);
						img_row1.findViewById(R.id.end_wrapper).setVisibility(View.VISIBLE);

						ImageView img_view = rvh.itemView.findViewById(R.id.btn);
						// The handle image is set only once per recycled view; if tinting fails,
						// the untinted bitmap is used.
						if(img_view.getDrawable()==null){
							try{
								MainActivity.setTint(mContext, (ImageView)(rvh.itemView.findViewById(R.id.btn)), new BitmapDrawable(mContext.getResources(),drag), Color.WHITE, R.color.black, R.color.black, false);

							}catch(Exception ex){
								((ImageView)(rvh.itemView.findViewById(R.id.btn))).setImageDrawable(new BitmapDrawable(mContext.getResources(),drag));

							}catch(OutOfMemoryError ome){
								// With no memory for the drawable, the handle is hidden but still
								// takes up its space.
								rvh.itemView.findViewById(R.id.btn).setVisibility(View.INVISIBLE);
							}
						}

						// dragging starts as soon as the handle is touched
						rvh.itemView.findViewById(R.id.btn).setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(final View v, MotionEvent event) {
								switch(event.getActionMasked()){
									case MotionEvent.ACTION_DOWN:
										// Requires setItemTouchHelper to have been called before
										// the handle is touched.
										mItemTouchHelper.startDrag(rvh);
										break;
								}
								// Returning false leaves the event for other handlers after the
								// drag has been requested.
								return false;
							}
						});


						// The checkbox is made non-clickable so taps fall through to the
						// container's img_listener, which updates check_list and the box together.
						rvh.itemView.findViewById(R.id.del).setVisibility(editable);
						((CheckBox)rvh.itemView.findViewById(R.id.del).findViewById(R.id.del_box)).setClickable(false);
						((CheckBox)rvh.itemView.findViewById(R.id.del).findViewById(R.id.del_box)).setTag(rvh.itemView);
						// A position past check_list throws here, and the outer catch then leaves
						// the rest of the row unbound.
						if(!check_list.get(p)){
							((CheckBox)rvh.itemView.findViewById(R.id.del).findViewById(R.id.del_box)).setChecked(false);
						}else{
							((CheckBox)rvh.itemView.findViewById(R.id.del).findViewById(R.id.del_box)).setChecked(true);
						}

					}

					String ref = group_list.get(pos);
					// Translates the shown entry into its index in ref_list, which is where the
					// parallel type, path, title and time lists are kept; an entry not in ref_list
					// leaves the row's content as the recycled view had it.
					int ref_pos = ref_list.indexOf(ref);

					if(ref_pos!=-1){
						// A type field of "0" marks a text translation; any other value gets the
						// object icon.
						boolean is_text = type_list.get(ref_pos).equals("0");
						if(is_text){
							if(img_text!=null)
								MainActivity.setTint(mContext, (ImageView)img_row1.findViewById(R.id.img_type), new BitmapDrawable(mContext.getResources(),img_text), Color.WHITE, R.color.grey9, R.color.grey9, false);
							else
								((ImageView)img_row1.findViewById(R.id.img_type)).setImageResource(R.drawable.img_text);
						}else{
							if(img_obj!=null)
								MainActivity.setTint(mContext, (ImageView)img_row1.findViewById(R.id.img_type), new BitmapDrawable(mContext.getResources(),img_obj), Color.WHITE, R.color.grey9, R.color.grey9, false);
							else
								((ImageView)img_row1.findViewById(R.id.img_type)).setImageResource(R.drawable.img_obj);
						}

						final String img_path = img_list.get(ref_pos);
						String title = title_list.get(ref_pos);

						try {
							// Loads the file at thumbnail size, center-cropped and then rounded at
							// 16 px; on failure the listener puts the raw URI into the view
							// instead.
							RequestOptions requestOptions = new RequestOptions()
									.override(((ImageHolder2) rvh).image_size, ((ImageHolder2) rvh).image_size);
							Glide.with(mContext)
									.load(new File(img_path))
									.transform(new CenterCrop(), new RoundedCorners(16))
									.apply(requestOptions)
									.listener(new RequestListener<Drawable>() {
										@Override
										public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> glide_target, boolean isFirstResource) {
											try {
												if(img_row1!=null)
													((ImageView)img_row1.findViewById(R.id.img_display)).setImageURI(Uri.parse(img_path));
											}catch (Exception | OutOfMemoryError ex){}
											// Returning false lets Glide go on to its own failure
											// handling for the target.
											return false;
										}

										@Override
										public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> glide_target, DataSource dataSource, boolean isFirstResource) {
											return false;
										}
									})
									.priority(Priority.LOW)
									.into((ImageView) img_row1.findViewById(R.id.img_display));
						}catch(Exception ex){
							try {
								if(img_row1!=null)
									((ImageView)img_row1.findViewById(R.id.img_display)).setImageURI(Uri.parse(img_path));
							}catch (Exception | OutOfMemoryError e){}
						}

						img_row1.setVisibility(View.VISIBLE);
						SpannableString span = new SpannableString(title);
						// highlight the search word in the title
						if(keyWord.length()>0 && title.toLowerCase().contains(keyWord.toLowerCase())){
							int pos_txt = title.toLowerCase().indexOf(keyWord.toLowerCase());
							span.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue2)), pos_txt, pos_txt+keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						((TextView)img_row1.findViewById(R.id.text)).setText(span);
						// time_list holds the raw yyyyMMddHHmmssSSS field; a parse failure throws
						// to the outer catch after the title has already been set.
						Date current_date = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(time_list.get(ref_pos));

						((TextView)img_row1.findViewById(R.id.text2)).setText(new SimpleDateFormat("dd/MM/yyyy").format(current_date)+" "+ DateFormat.getTimeInstance(DateFormat.SHORT,Locale.getDefault()).format(current_date));

						// Integer position tags let the click and long-press listeners find the
						// entry again through getItemContent.
						img_row1.findViewById(R.id.img_card).setTag(Integer.valueOf(p));
						img_row1.findViewById(R.id.container).setTag(Integer.valueOf(p));
						img_row1.findViewById(R.id.container).setOnClickListener(img_listener);
						if(editable==View.VISIBLE){
							// Long press is cleared in selection mode and set otherwise, so a
							// recycled view never keeps the listener from the other mode.
							img_row1.findViewById(R.id.container).setOnLongClickListener(null);
						}else{
							img_row1.findViewById(R.id.container).setOnLongClickListener(new View.OnLongClickListener(){
								public boolean onLongClick(View v) {
									try{
										// Decodes field 4, the image path, and passes it together
										// with the whole entry and its ref_list index to
										// ImageViewer.
										int p = Integer.parseInt(v.getTag().toString());
										String text = getItemContent(p);
										String tmp[] = text.split("\\|");
										String img_path = new String(Base64.decode(tmp[4].getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
										if(mContext instanceof ImageViewer){
											((ImageViewer)mContext).selectImage(text,img_path,getItemRefPos(text));
										}
									}catch(Exception ex){}
									// Returning true consumes the long press, so no tap follows
									// it.
									return true;
								}
							});
						}

						// Reset first, because a recycled view may have been the last item and
						// still carry the extra padding.
						img_row1.findViewById(R.id.divider).setPaddingRelative(0, 0, 0, 0);
						// extra space below the last item so the floating button does not cover it
						if(p==(getItemCount()-1)){
							img_row1.findViewById(R.id.divider).setPaddingRelative(0, 0, 0, (int)(mContext.getResources().getDimensionPixelSize(R.dimen.margin_16) + mContext.getResources().getDimensionPixelSize(R.dimen.fab_size)));
						}
					}
				}catch(Exception ex){
				}
			}else if(view_type!=2 && view_type!=3) {
				final View img_row1 = ((ImageHolder) rvh).img1;
				// Grid cells: vertical margins depend on which grid row the entry falls in, which
				// is counted over the source list unless the mode is 1.
				FrameLayout.LayoutParams area_params = (FrameLayout.LayoutParams)img_row1.findViewById(R.id.area).getLayoutParams();
				int bottom_margin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_4)*2;
				int item_count = getItemCount();
				int item_pos;
				// item_pos is the entry's index in ref_list; indexOf gives -1 for an absent entry,
				// which counts as the first row.
				if(type!=1){
					item_count = getRefCount();
					try{
						item_pos = ref_list.indexOf(group_list.get(pos));
					}catch(Exception ex){
						item_pos = p;
					}
				}else
					item_pos = p;
				// grid rows of three: the first row gets a top margin, the last row a bottom margin
				int full_rows = (item_count-1)/row_item;
				int row_kind;
				if(item_pos<row_item)
					row_kind = 0;
				else if(item_pos>=full_rows*row_item)
					row_kind = 3;
				else
					row_kind = 1;
				int top_margin;
				// With at most one row, the cell is both first and last, so it gets both the top
				// margin and the last-row bottom margin.
				if(item_count<=row_item){
					top_margin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_16);
					bottom_margin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_16);
					// Outside mode 2 the last row also clears the floating button's height.
					if(type!=2)
						bottom_margin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_16) + mContext.getResources().getDimensionPixelSize(R.dimen.fab_size);
				}else if(row_kind==0){
					top_margin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_16);
				}else{
					if(row_kind==3){
						bottom_margin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_16);
						if(type!=2)
							bottom_margin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_16) + mContext.getResources().getDimensionPixelSize(R.dimen.fab_size);
					}
					top_margin = 0;
				}
				area_params.topMargin = top_margin;
				area_params.bottomMargin = bottom_margin;
				img_row1.findViewById(R.id.area).setLayoutParams(area_params);
				try {
					String ref = group_list.get(pos);
					int ref_pos = ref_list.indexOf(ref);
					if(ref_pos!=-1){
						boolean is_text = type_list.get(ref_pos).equals("0");
						if(is_text){
							if(img_text!=null)
								MainActivity.setTint(mContext, (ImageView)img_row1.findViewById(R.id.img_type), new BitmapDrawable(mContext.getResources(),img_text), Color.WHITE, R.color.black, R.color.black, false);
							else
								((ImageView)img_row1.findViewById(R.id.img_type)).setImageResource(R.drawable.img_text);
						}else{
							if(img_obj!=null)
								MainActivity.setTint(mContext, (ImageView)img_row1.findViewById(R.id.img_type), new BitmapDrawable(mContext.getResources(),img_obj), Color.WHITE, R.color.black, R.color.black, false);
							else
								((ImageView)img_row1.findViewById(R.id.img_type)).setImageResource(R.drawable.img_obj);
						}

						final String img_path = img_list.get(ref_pos);
						String title = title_list.get(ref_pos);

						try {
							RequestOptions requestOptions = new RequestOptions()
									.override(((ImageHolder) rvh).image_size, ((ImageHolder) rvh).image_size);
							// Same load as the row version, but the grid also caches the original
							// and the transformed thumbnail on disk.
							Glide.with(mContext)
									.load(new File(img_path))
									.diskCacheStrategy(DiskCacheStrategy.ALL)
									.transform(new CenterCrop(), new RoundedCorners(16))
									.apply(requestOptions)
									.listener(new RequestListener<Drawable>() {
										@Override
										public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> glide_target, boolean isFirstResource) {
											try {
												if(img_row1!=null)
													((ImageView)img_row1.findViewById(R.id.img_display)).setImageURI(Uri.parse(img_path));
											}catch (Exception | OutOfMemoryError ex){}
											return false;
										}

										@Override
										public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> glide_target, DataSource dataSource, boolean isFirstResource) {
											return false;
										}
									})
									.priority(Priority.LOW)
									.into((ImageView) img_row1.findViewById(R.id.img_display));
						}catch(Exception ex){
							try {
								((ImageView)img_row1.findViewById(R.id.img_display)).setImageURI(Uri.parse(img_path));
							}catch (Exception | OutOfMemoryError e){}
						}

						img_row1.setVisibility(View.VISIBLE);
						img_row1.findViewById(R.id.img_card).setTag(Integer.valueOf(p));
						// The grid uses the card itself as the tap target, where the row uses its
						// container.
						img_row1.findViewById(R.id.img_card).setOnClickListener(img_listener);
						if(editable==View.VISIBLE){
							img_row1.findViewById(R.id.img_card).setOnLongClickListener(null);
						}else{
							img_row1.findViewById(R.id.img_card).setOnLongClickListener(new View.OnLongClickListener(){
								public boolean onLongClick(View v) {
									try{
										int p = Integer.parseInt(v.getTag().toString());
										String text = getItemContent(p);
										String tmp[] = text.split("\\|");
										String img_path = new String(Base64.decode(tmp[4].getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
										if(mContext instanceof ImageViewer){
											((ImageViewer)mContext).selectImage(text,img_path,getItemRefPos(text));
										}
									}catch (Exception ex){}
									return true;
								}
							});
						}
					}
				} catch (Exception ex) {}
			}else if(view_type==2){//Header
				final View view = ((TitleHolder)rvh).itemView;
				try{
					view.setVisibility(View.VISIBLE);
					// Header text comes from string resources for the two header keys.
					if(group_list.get(pos).equals("detailed")){
						((TitleHolder)rvh).tv.setText(R.string.detailed);
					}
					else if(group_list.get(pos).equals("image")){
						((TitleHolder)rvh).tv.setText(R.string.image);
					}else{
						((TitleHolder)rvh).tv.setText(group_list.get(pos));
					}
				}catch(Exception ex){}
			}else{
				final View view = ((BorderHolder)rvh).itemView;
				try{
					// Exactly "border" gets twice margin_4; other "border..." entries get
					// margin_20.
					int border_width = mContext.getResources().getDimensionPixelSize(R.dimen.margin_4)*2;
					ViewGroup.LayoutParams params = ((BorderHolder)rvh).container.getLayoutParams();
					if(group_list.get(pos).equals("border"))
						params.width = border_width;
					else
						params.width = mContext.getResources().getDimensionPixelSize(R.dimen.margin_20);
					((BorderHolder)rvh).container.setLayoutParams(params);
					view.setVisibility(View.VISIBLE);
				}catch(Exception ex){}
			}
		}

	}

	/**
	 * Removes at the same index from group_list, from ref_list when it is a separate list, and
	 * from check_list, then rebuilds the data lists from ref_list before notifying, so the next
	 * bind sees aligned lists.
	 */
	public void onItemDismiss(int fromPosition) {
		group_list.remove(fromPosition);
		if(ref_list!=group_list)
			ref_list.remove(fromPosition);
		check_list.remove(fromPosition);
		updateDataList();
		notifyItemRemoved(fromPosition);
	}

	/**
	 * A move onto the same position is ignored, so no swap or notification happens.
	 */
	public void onItemMove(int fromPosition, int toPosition) {
		if (fromPosition != toPosition) {
			updateList(fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
		}
	}

	/**
	 * group_list and check_list are swapped at the shown positions; ref_list and the data lists
	 * parallel to it at the two entries' positions in ref_list, which differ while a search
	 * filters the list. ref_list is skipped when it is group_list, because a second swap would
	 * undo the first.
	 */
	public void updateList(int fromPos, int toPos){
		// Both ref_list indices are read before swapping, because afterwards
		// group_list.get(fromPos) returns the other entry.
		int refFrom = ref_list.indexOf(group_list.get(fromPos)), refTo = ref_list.indexOf(group_list.get(toPos));
		Collections.swap(group_list, fromPos, toPos);
		Collections.swap(check_list, fromPos, toPos);
		if(ref_list!=group_list){
			Collections.swap(ref_list, refFrom, refTo);
		}
		Collections.swap(type_list, refFrom, refTo);
		Collections.swap(time_list, refFrom, refTo);
		Collections.swap(img_list, refFrom, refTo);
		Collections.swap(title_list, refFrom, refTo);
	}

	/**
	 * Replaces the shown list and empties the previous one. When the previous list is also
	 * ref_list, that empties ref_list as well. The method resets every check to false and rebuilds
	 * map, but sends no change notification.
	 */
	public void updateList(ArrayList<String> list){
		if(list!=group_list){
			ArrayList<String> old_list = group_list;
			group_list = list;
			// The old list is cleared in place, so any other holder of that list object sees it
			// empty.
			if(old_list!=null)
				old_list.clear();

			check_list.clear() ;
			for(int i=0;i<group_list.size();i++){
				check_list.add(false);
			}

			map = new int[getItemCount()];
			int j=0;
			for(int i=0;i<map.length;i++){
				map[i]=j;
				j++;
			}
		}
	}

	/**
	 * Replaces ref_list and empties the old one in place, which also empties group_list if they
	 * were the same object; updateDataList must follow for the parallel lists to match the new
	 * list.
	 */
	public void updateRefList(ArrayList<String> list){
		if(list!=ref_list){
			ArrayList<String> old_list = ref_list;
			ref_list = list;
			if(old_list!=null)
				old_list.clear();
		}
	}

	/**
	 * Rebuilds the four lists so that index i in each describes ref_list.get(i); needed after any
	 * change to ref_list's contents or order.
	 */
	public void updateDataList(){
		try{
			type_list.clear();
			time_list.clear();
			img_list.clear();
			title_list.clear();
		}catch(Exception ex){}
		// entries are "time|type|result|title|path|provider" with base64 fields
		for (String data: ref_list) {
			// An entry with too few fields or bad base64 keeps "" from the first field that fails, so
			// the four lists stay in step with ref_list.
			String type = "", time = "", img = "", title = "";
			try{
				String[] tmp = data.split("\\|");
				type = tmp[1];
				time = tmp[0];
				img = new String(Base64.decode(tmp[4].getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
				title = new String(Base64.decode(tmp[3].getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
			}catch (Exception ex){}
			type_list.add(type);
			time_list.add(time);
			img_list.add(img);
			title_list.add(title);
		}
	}

	/**
	 * Drops the shared bitmaps and empties the lists. group_list and ref_list are the caller's own
	 * objects, so the caller's lists end up empty too, and getItemCount() then returns 0.
	 */
	public void destroy(){
		img_text = null;
		img_obj = null;
		drag = null;
		speaker2b = null;

		if(lang_map!=null)
			lang_map.clear();
		if(group_list!=null)
			group_list.clear();
		if(ref_list!=null)
			ref_list.clear();
		if(img_list!=null)
			img_list.clear();
		if(title_list!=null)
			title_list.clear();
		if(type_list!=null)
			type_list.clear();
		if(time_list!=null)
			time_list.clear();
	}

	public void setItemTouchHelper(ItemTouchHelper helper) {
		mItemTouchHelper=helper;
	}

	/**
	 * Orders newest first by the numeric timestamp before the first "|", so a prefix of 200 sorts
	 * ahead of 150. Equal timestamps fall back to the decoded titles in ascending order.
	 */
	public void sortByDate(){
 		Collections.sort(group_list, new Comparator<String>() {
 			@Override
			public int compare(String s1, String s2) {
				try {
					// The fixed-width yyyyMMddHHmmssSSS timestamp fits in a long, so comparing the
					// numbers matches comparing the times.
					long t1 = Long.parseLong(s1.substring(0,s1.indexOf("|")));
					long t2 = Long.parseLong(s2.substring(0,s2.indexOf("|")));
					if(t1>t2)
						return -1;
					else if(t1<t2)
						return 1;
					String str1 = new String(Base64.decode(s1.split("\\|")[3].getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
					String str2 = new String(Base64.decode(s2.split("\\|")[3].getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
					return str1.compareTo(str2);
		        }catch(Exception ex){}
		        // An entry that fails to parse compares as equal to the other entry.
		        return 0;
			}
		});
 		// ref_list is sorted separately only when it is a different list. check_list is not
 		// reordered, and the parallel data lists follow the new order only after updateDataList.
 		if(group_list!=ref_list){
	 		Collections.sort(ref_list, new Comparator<String>() {
	 			@Override
				public int compare(String s1, String s2) {
					try {
						long t1 = Long.parseLong(s1.substring(0,s1.indexOf("|")));
						long t2 = Long.parseLong(s2.substring(0,s2.indexOf("|")));
						if(t1>t2)
							return -1;
						else if(t1<t2)
							return 1;
						String str1 = new String(Base64.decode(s1.split("\\|")[3].getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
						String str2 = new String(Base64.decode(s2.split("\\|")[3].getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
						return str1.compareTo(str2);
			        }catch(Exception ex){}
			        return 0;
				}
			});
 		}
 	}

	/**
	 * Takes effect when rows are next bound; matching ignores case and highlights only the first
	 * occurrence in each title.
	 */
	public void setSearchWord(String word){
		keyWord=word;
	}
}
