/*
 * Binds a list of encoded translation records to RecyclerView pages, each page holding a source
 * area and a result area with text, a language flag, and speaker, slow and menu buttons.
 * onBindViewHolder tags the page with its position and hands it to updateView, which first resets
 * every reused child view and then branches on the record: an empty string, "new", "sale", or a
 * Base64 string whose decoded text is split on "|" into URL-encoded fields. Icon bitmaps decoded
 * in the constructor and flag bitmaps cached in lang_map are shared by all pages. MainActivity's
 * static displayMode and its translating and touching flags steer the layout and gate most clicks.
 * selected, magic_index and result_index, set from outside through selected, setMagicIndex and
 * setResultIndex, decide which bound page runs the typewriter animation and fires its divider
 * explanation, with translate_result_v pointing at that page's target area.
 */
package com.zallenix.translator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ResultAdapter extends RecyclerView.Adapter{
    /**
     * Backing records, one per page, read by position in updateView and getItem. updateList
     * replaces it and empties the previous list object.
     */
    private ArrayList<String> list;
    private LayoutInflater inflater;
    /**
     * Held as an Activity for window and display access, but updateView and the listeners cast it
     * to MainActivity, so binding a record page assumes the host is a MainActivity.
     */
    private Activity mContext;

    ViewPager2 pager;

    /**
     * Decoded once in the constructor and shared by every page. They can be null when decoding
     * failed, and destroy also sets them to null.
     */
    private Bitmap speaker,slow;
    /**
     * enlarge and practice come from the same decode ladder as speaker and slow. arrow is decoded
     * on its own ladder and tints each page's divider.
     */
    private Bitmap enlarge,practice,arrow;
    private Bitmap speakerb,slowb;
    private Bitmap enlargeb;

    private Bitmap image,edit,delete,share,copy;

    /**
     * Cache from a flag drawable resource id to its decoded bitmap, filled lazily by updateView
     * and emptied by destroy. Nothing evicts entries, so it holds one bitmap per distinct flag
     * shown since the last destroy.
     */
    private HashMap<Integer,Bitmap> lang_map;

    /**
     * Callback from showWordPopupMenu. The int it receives is the view id of the tapped item, such
     * as R.id.copy_option, not an index into the menu.
     */
    private interface WordPopupMenuListener {
        void onItemClick(int position);
    }


    /**
     * Stores the collaborators and decodes the shared icons. Each icon group goes down a ladder:
     * full size first, then on OutOfMemoryError inSampleSize 4, then inSampleSize 8. Any Exception
     * at any step leaves the whole group null instead of moving on to a smaller size.
     */
    public ResultAdapter(Activity context, ArrayList<String> list, LayoutInflater inflater,ViewPager2 pager) {
        mContext = context;
        this.list = list;
        this.inflater = inflater;
        this.pager = pager;

        // inSampleSize 4 decodes every fourth pixel in each direction, so a 400x400 resource
        // becomes 100x100, one sixteenth of the memory. With 8, it becomes 50x50.
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = 4;

        BitmapFactory.Options option2 = new BitmapFactory.Options();
        option2.inSampleSize = 8;

        // The four icons share one try block. A failure on any of them nulls all four, even those
        // that had already decoded.
        try {
            speaker = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.speaker);
            slow = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.slow);
            enlarge = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.more);
            practice = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.practice);
        }
        catch(Exception e){
            speaker = null;
            slow = null;
            enlarge = null;
            practice = null;
        }
        catch(OutOfMemoryError e){
            try{
                speaker = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.speaker,option);
                slow = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.slow,option);
                enlarge = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.more,option);
                practice = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.practice,option);
            }
            catch(Exception e1){
                speaker = null;
                slow = null;
                enlarge = null;
                practice = null;
            }
            catch(OutOfMemoryError e1){
                try {
                    speaker = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.speaker, option2);
                    slow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.slow, option2);
                    enlarge = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.more, option2);
                    practice = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.practice, option2);
                }
                catch(Exception|OutOfMemoryError e2){
                    speaker = null;
                    slow = null;
                    enlarge = null;
                    practice = null;
                }
            }
        }

        // arrow has its own ladder, so its failure does not affect the four icons above, and
        // theirs does not affect it.
        try {
            arrow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow4);
        }
        catch(Exception e){
            arrow = null;
        }
        catch(OutOfMemoryError e){
            try{
                arrow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow4,option);
            }
            catch(Exception e1){
                arrow = null;
            }
            catch(OutOfMemoryError e1){
                try{
                    arrow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow4,option2);
                }
                catch(Exception|OutOfMemoryError e2){
                    arrow = null;
                }
            }
        }

        // Starts empty. Flags are decoded on first use in updateView.
        lang_map = new HashMap<Integer,Bitmap>();
    }

    /**
     * Plays a 300 ms fade-in, a 1000 ms hold and a 300 ms fade-out in sequence, 1600 ms in all. It
     * starts the set at once and also stores it in arrow_animatorSet so selected() can end it when
     * the page changes. view may be null, since callers pass the result of findViewById.
     */
    private AnimatorSet createFadeInOutAnimation(View view) {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Made visible only when the fade-in starts, because createFadeInOutAnimation is
                // used on message areas that updateView leaves INVISIBLE.
                if(view!=null)view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }
            @Override
            public void onAnimationEnd(Animator animator) {
                // Hidden again after the fade-out, so the area takes no taps and returns to the
                // state updateView left it in.
                if(view!=null)view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Animates alpha from 1 to 1, so it changes nothing on screen and only adds a one-second
        // pause between the fade-in and the fade-out.
        ObjectAnimator delay = ObjectAnimator.ofFloat(view, "alpha", 1f, 1f);
        delay.setDuration(1000);

        // Each call replaces the stored reference, so selected() can end only the most recently
        // started set.
        arrow_animatorSet = new AnimatorSet();
        arrow_animatorSet.playSequentially(fadeIn,delay,fadeOut);
        arrow_animatorSet.start();

        return arrow_animatorSet;
    }

    /**
     * Restyles a panel button as a flat MaterialCardView with elevation 8, a greye3 inner
     * background padded by margin_8, and a full-size icon. The icon is tinted white on black. If
     * tinting throws an Exception, the raw bitmap is used; if it runs out of memory, the icon is
     * hidden. panel_button must be a MaterialCardView whose icon sits in a RelativeLayout, or the
     * casts throw.
     */
    private void setPanelButton(View panel_button,Bitmap bm){

        ImageView icon = panel_button.findViewById(R.id.icon);
        // Clearing the drawable first makes the null check below pass, so the icon is always
        // re-applied from bm.
        icon.setImageDrawable(null);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)icon.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        icon.setLayoutParams(params);

        panel_button.findViewById(R.id.bg_front2).setBackgroundColor(mContext.getResources().getColor(R.color.greye3));
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.margin_8);
        panel_button.findViewById(R.id.bg_front2).setPadding(padding,padding,padding,padding);

        MaterialCardView mcv = (MaterialCardView)panel_button;

        mcv.setStrokeWidth(0);
        mcv.setElevation(8f);

        if(icon.getDrawable()==null){

            try{
                MainActivity.setTint(mContext,icon,new BitmapDrawable(mContext.getResources(),bm),Color.WHITE, R.color.black, R.color.black,false);
            }
            catch(Exception e){
                icon.setImageBitmap(bm);
            }
            catch(OutOfMemoryError e){
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the per-word action menu next to anchor. When key, the text area the button belongs
     * to, is rotated by any positive angle, the popup is turned 180 degrees and placed above the
     * anchor instead of below. That way it reads the same way up as the rotated area.
     */
    private void showWordPopupMenu(View anchor, View key, WordPopupMenuListener listener) {
        boolean flip180 = false;

        try {
            // In updateView the only rotation applied to an area is 180 when displayMode is -1, so
            // this is how the menu learns it belongs to the flipped area.
            if (key != null && key.getRotation() > 0) {
                flip180 = true;
            }
        }
        catch (Exception e) {flip180 = false;}

        View popupView = inflater.inflate(R.layout.popup_menu_word, null);
        LinearLayout container = popupView.findViewById(R.id.popup_container);

        // Focusable, so the window takes touches and closes on back. Together with the transparent
        // background and outside-touchable flag below, a tap outside also dismisses it.
        PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        // Without clipping the window may extend past the screen edges. The x clamp at the end of
        // this method keeps it within the visible frame horizontally.
        popupWindow.setClippingEnabled(false);

        if(flip180) {
            popupView.setRotation(180);
        }


        // Each row pairs the view id given to the menu item with its label string. Items are added
        // in this order, and the id is what the listener receives.
        int[][] menuItems = {
                {R.id.practice_option, R.string.practice_pronunciation_short},
                {R.id.copy_option, R.string.copy},
                {R.id.enlarge_option, R.string.enlarge},
                {R.id.share_option, R.string.share},
                {R.id.search_option, R.string.image_search},
                {R.id.edit_option, R.string.edit},
                {R.id.del_option, R.string.del}
        };

        for (int i = 0; i < menuItems.length; i++) {
            final int[] item = menuItems[i];
            // Inflated against container so the item gets LinearLayout params, but not attached
            // until addView below.
            TextView itemView = (TextView) inflater.inflate(R.layout.popup_menu_item, container, false);
            // The item takes the option's id so the click handler can report which option was
            // chosen without a separate lookup.
            itemView.setId(item[0]);
            itemView.setText(item[1]);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the callback, because several callbacks start activities or
                    // dialogs that should not open beneath a live popup.
                    popupWindow.dismiss();
                    listener.onItemClick(item[0]);
                }
            });

            container.addView(itemView);
        }

        // Measured with UNSPECIFIED specs to get the popup's natural size before it is shown. The
        // placement arithmetic below needs that size.
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = popupView.getMeasuredWidth();
        int popupHeight = popupView.getMeasuredHeight();
        popupWindow.setWidth(popupWidth);

        // Anchor and decor view positions are both taken on screen and subtracted, so all later
        // coordinates are relative to the decor view that showAtLocation is given.
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();

        Rect displayFrame = new Rect();
        mContext.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);

        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());

        View content = mContext.getWindow().getDecorView();
        int[] contentLocation = new int[2];
        content.getLocationOnScreen(contentLocation);

        // Example: anchor on screen at (600, 900), 120x60, decor at (0, 0). This gives contentRelX
        // 600, contentRelTopY 900, contentRelBottomY 960 and a centre of 660.
        int contentRelX = anchorLocation[0] - contentLocation[0];
        int contentRelBottomY = anchorLocation[1] - contentLocation[1] + anchorHeight;
        int contentRelTopY = anchorLocation[1] - contentLocation[1];

        int buttonCenterRelX = contentRelX + anchorWidth / 2;

        int x;
        int y;
        int maxHeight;

        // Flipped case. The popup goes above the anchor, and its height is capped by the room
        // between the top of the visible frame and the anchor's top, less the padding.
        if (flip180) {

            // Example at density 3: padding is 24 px. With anchor top 900 and frame top 72,
            // maxHeight is 900 - 72 - 24 = 804.
            maxHeight = contentRelTopY - (displayFrame.top - contentLocation[1]) - padding;
            // If the popup fits, or there is no room at all (maxHeight at or below zero), the full
            // measured height is kept. The window is resized only when the popup has to shrink to
            // fit.
            if (popupHeight <= maxHeight || maxHeight <= 0) maxHeight = popupHeight;
            if (maxHeight != popupHeight) popupWindow.setHeight(maxHeight);

            // Centred horizontally on the anchor, and placed so its bottom edge meets the anchor's
            // top edge, using the possibly reduced height.
            x = buttonCenterRelX - popupWidth / 2;
            y = contentRelTopY - maxHeight;

        } else {

            // Normal case. The popup hangs below the anchor, and spaceBelow is the room from the
            // anchor's bottom edge to the bottom of the visible frame, less the padding.
            int spaceBelow = (displayFrame.bottom - contentLocation[1]) - contentRelBottomY - padding;
            int desiredHeight = popupHeight;

            // Shrunk only when it does not fit and some room exists. With no room (spaceBelow at
            // or below zero), the full height is used and the popup runs past the frame.
            if (desiredHeight > spaceBelow && spaceBelow > 0) {
                desiredHeight = spaceBelow;
            }
            if (desiredHeight != popupHeight) {
                popupWindow.setHeight(desiredHeight);
            }

            // Left edge aligned with the anchor's left edge, not centred as in the flipped case.
            x = contentRelX;
            y = contentRelBottomY;
        }

        // Clamps x to the visible frame, with padding on both sides. Example: frame 0 to 1080,
        // popup 300 wide, padding 24. x must then lie between 24 and 756, so an x of 900 becomes
        // 756. If the popup is wider than the frame, maxX falls below minX and Math.max settles on
        // minX.
        int minX = displayFrame.left - contentLocation[0] + padding;
        int maxX = displayFrame.right - contentLocation[0] - popupWidth - padding;
        x = Math.max(minX, Math.min(x, maxX));

        popupWindow.showAtLocation(content, Gravity.TOP | Gravity.LEFT, x, y);
    }

    /**
     * The last fade set started by createFadeInOutAnimation, kept so selected() can end it when
     * the user leaves the page.
     */
    AnimatorSet arrow_animatorSet;

    /**
     * Position of the current page as last reported through selected(). updateView compares it
     * with the bound position to decide about animation and the divider click.
     */
    int selected = 0;
    /**
     * Binds one page. It first undoes everything an earlier binding of this reused view may have
     * changed: sizes, listeners, visibility, rotation, tags, text colour and text size. Then it
     * fills the page according to the record at position. top_v and top_v_f stand for the source
     * and target areas, and they are swapped when displayMode is -1. Any exception while decoding
     * or binding a record is swallowed, leaving that page partly bound.
     */
    private void updateView(final View theView, final int position) {
        if(theView==null) return;
        // Guards the list.get below. A position beyond the list leaves the view as it was.
        if(position>=list.size()) return;

        // The divider starts hidden, unrotated and accent-tinted. Only a decoded record shows and
        // rotates it.
        theView.findViewById(R.id.divider_b).setVisibility(View.GONE);
        theView.findViewById(R.id.practice_inside).setVisibility(View.GONE);
        theView.findViewById(R.id.default_divider).setVisibility(View.VISIBLE);
        theView.findViewById(R.id.divider_b).setRotation(0);
        if(arrow!=null)MainActivity.setTint(mContext,(ImageView) theView.findViewById(R.id.divider_src),new BitmapDrawable(mContext.getResources(),arrow),Color.WHITE, R.color.colorAccent, R.color.colorAccent,false);

        View top_v = theView.findViewById(R.id.text_area);
        View top_v_f = theView.findViewById(R.id.result_area);

        // Both text views in both areas go back to MATCH_PARENT, because the append link branch
        // switches the source text2 to WRAP_CONTENT in a posted runnable.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) top_v.findViewById(R.id.text).getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        top_v.findViewById(R.id.text).setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) top_v_f.findViewById(R.id.text).getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        top_v_f.findViewById(R.id.text).setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) top_v.findViewById(R.id.text2).getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        top_v.findViewById(R.id.text2).setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) top_v_f.findViewById(R.id.text2).getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        top_v_f.findViewById(R.id.text2).setLayoutParams(lp);

        // Listeners from an earlier record are dropped, so a reused view never acts on another
        // record's text.
        top_v.findViewById(R.id.text).setOnClickListener(null);
        top_v_f.findViewById(R.id.text).setOnClickListener(null);
        top_v.findViewById(R.id.text).setClickable(false);
        top_v_f.findViewById(R.id.text).setClickable(false);

        top_v.findViewById(R.id.text2).setOnClickListener(null);
        top_v_f.findViewById(R.id.text2).setOnClickListener(null);
        top_v.findViewById(R.id.text2).setClickable(false);
        top_v_f.findViewById(R.id.text2).setClickable(false);

        // text2 stays hidden unless the append link branch fills it, and text is the default
        // display.
        top_v.findViewById(R.id.text2).setVisibility(View.GONE);
        top_v_f.findViewById(R.id.text2).setVisibility(View.GONE);

        top_v.findViewById(R.id.text).setVisibility(View.VISIBLE);
        top_v_f.findViewById(R.id.text).setVisibility(View.VISIBLE);

        // Tags are reset to "". A decoded record later sets "source" and "target", which
        // selected() reads to find the target area. An area left at "" is never picked.
        top_v.setRotation(0);
        top_v.setTag("");
        top_v.findViewById(R.id.top_spacer).setVisibility(View.GONE);
        top_v.findViewById(R.id.bottom_spacer).setVisibility(View.GONE);
        
        top_v_f.setRotation(0);
        top_v_f.setTag("");
        top_v_f.findViewById(R.id.text_wrapper).setTag("bottom");
        top_v_f.findViewById(R.id.top_spacer).setVisibility(View.GONE);
        top_v_f.findViewById(R.id.bottom_spacer).setVisibility(View.GONE);

        // In displayMode -1 the roles swap. result_area becomes the source area and text_area the
        // target, which is turned 180 degrees. The resets above ran on the unswapped views, so
        // both areas started with rotation 0.
        if(MainActivity.displayMode==-1){
            top_v = theView.findViewById(R.id.result_area);
            top_v_f = theView.findViewById(R.id.text_area);
            top_v_f.setRotation(180);
        }

        top_v.findViewById(R.id.speaker).setVisibility(View.GONE);
        top_v_f.findViewById(R.id.speaker).setVisibility(View.GONE);
        top_v.findViewById(R.id.slow).setVisibility(View.GONE);
        top_v_f.findViewById(R.id.slow).setVisibility(View.GONE);
        top_v.findViewById(R.id.enlarge).setVisibility(View.GONE);
        top_v_f.findViewById(R.id.enlarge).setVisibility(View.GONE);

        ((TextView) top_v.findViewById(R.id.text)).setTextColor(mContext.getResources().getColor(R.color.black));
        ((TextView) top_v_f.findViewById(R.id.text)).setTextColor(mContext.getResources().getColor(R.color.black));

        ((TextView) top_v.findViewById(R.id.text2)).setTextColor(mContext.getResources().getColor(R.color.black));
        ((TextView) top_v_f.findViewById(R.id.text2)).setTextColor(mContext.getResources().getColor(R.color.black));

        // 44 dp converted to pixels. At density 3 this is 132 px, used as bottom padding.
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dpHeight = 44 * metrics.density;

        View translate_area_v = theView.findViewById(R.id.translate_area);
        // The padding goes on translate_area in the normal mode. In displayMode -1 it is removed
        // here, and a decoded record puts the same amount on each area's text_wrapper2 instead.
        translate_area_v.setPaddingRelative(0,0,0,(int)dpHeight);

        if(MainActivity.displayMode==-1){
            translate_area_v.setPaddingRelative(0,0,0,0);
        }
        ((TextView)theView.findViewById(R.id.text_area).findViewById(R.id.text)).setPadding(((TextView)theView.findViewById(R.id.text_area).findViewById(R.id.text)).getPaddingLeft(),0,((TextView)theView.findViewById(R.id.text_area).findViewById(R.id.text)).getPaddingRight(),0);
        ((TextView)theView.findViewById(R.id.result_area).findViewById(R.id.text)).setPadding(((TextView)theView.findViewById(R.id.result_area).findViewById(R.id.text)).getPaddingLeft(),0,((TextView)theView.findViewById(R.id.result_area).findViewById(R.id.text)).getPaddingRight(),0);
        ((TextView)theView.findViewById(R.id.text_area).findViewById(R.id.text2)).setPadding(((TextView)theView.findViewById(R.id.text_area).findViewById(R.id.text2)).getPaddingLeft(),0,((TextView)theView.findViewById(R.id.text_area).findViewById(R.id.text2)).getPaddingRight(),0);
        ((TextView)theView.findViewById(R.id.result_area).findViewById(R.id.text2)).setPadding(((TextView)theView.findViewById(R.id.result_area).findViewById(R.id.text2)).getPaddingLeft(),0,((TextView)theView.findViewById(R.id.result_area).findViewById(R.id.text2)).getPaddingRight(),0);


        // The minimum and maximum text sizes are read once, from the first bound page's source
        // text view, and then shared by all pages. TextViewCompat reports -1 as the maximum when
        // auto-size is off, and in that case both bounds become the current text size.
        if(min_text_size==0) {
            if (TextViewCompat.getAutoSizeMaxTextSize(((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text))) == -1) {
                min_text_size = ((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text)).getTextSize();
            }
            else {
                min_text_size = ((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text)).getTextSize();
                try {
                    min_text_size = TextViewCompat.getAutoSizeMinTextSize(((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text)));
                }
                catch(Exception e){}
            }
        }
        // Same procedure for the upper bound. Both fields are zero only until the first successful
        // bind.
        if(max_text_size==0) {
            if (TextViewCompat.getAutoSizeMaxTextSize(((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text))) == -1) {
                max_text_size = ((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text)).getTextSize();
            }
            else {
                max_text_size = ((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text)).getTextSize();
                try {
                    max_text_size = TextViewCompat.getAutoSizeMaxTextSize(((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text)));
                }
                catch(Exception e){}
            }
        }

        // Each of the four text views is put back to the maximum size. Where auto-size is on, it
        // is reconfigured with the shared bounds and a 1 px step, so a view shrunk for long text
        // on an earlier bind grows again. Example: bounds of 36.0 and 72.0 px are passed as 36 and
        // 72 after the int cast.
        if (TextViewCompat.getAutoSizeMaxTextSize(((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text))) == -1) {
            ((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,max_text_size);
        }
        else {
            ((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,max_text_size);
            try {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text), (int)min_text_size, (int)max_text_size, 1, TypedValue.COMPLEX_UNIT_PX);
            }
            catch(Exception e){}
        }

        if (TextViewCompat.getAutoSizeMaxTextSize(((TextView) theView.findViewById(R.id.result_area).findViewById(R.id.text))) == -1) {
            ((TextView) theView.findViewById(R.id.result_area).findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,max_text_size);
        }
        else {
            ((TextView) theView.findViewById(R.id.result_area).findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,max_text_size);
            try {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) theView.findViewById(R.id.result_area).findViewById(R.id.text), (int)min_text_size, (int)max_text_size, 1, TypedValue.COMPLEX_UNIT_PX);
            }
            catch(Exception e){}
        }

        if (TextViewCompat.getAutoSizeMaxTextSize(((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text2))) == -1) {
            ((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,max_text_size);
        }
        else {
            ((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,max_text_size);
            try {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text2), (int)min_text_size, (int)max_text_size, 1, TypedValue.COMPLEX_UNIT_PX);
            }
            catch(Exception e){}
        }

        if (TextViewCompat.getAutoSizeMaxTextSize(((TextView) theView.findViewById(R.id.result_area).findViewById(R.id.text2))) == -1) {
            ((TextView) theView.findViewById(R.id.result_area).findViewById(R.id.text2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,max_text_size);
        }
        else {
            ((TextView) theView.findViewById(R.id.result_area).findViewById(R.id.text2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,max_text_size);
            try {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) theView.findViewById(R.id.result_area).findViewById(R.id.text2), (int)min_text_size, (int)max_text_size, 1, TypedValue.COMPLEX_UNIT_PX);
            }
            catch(Exception e){}
        }

        // Run after the size reset, so it works on the restored sizes rather than on those left by
        // an earlier record.
        MainActivity.resizeTextView(((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text)),mContext);
        MainActivity.resizeTextView(((TextView) theView.findViewById(R.id.result_area).findViewById(R.id.text)),mContext);
        MainActivity.resizeTextView(((TextView) theView.findViewById(R.id.text_area).findViewById(R.id.text2)),mContext);
        MainActivity.resizeTextView(((TextView) theView.findViewById(R.id.result_area).findViewById(R.id.text2)),mContext);

        // Panels are hidden and wrapper padding and click handlers are cleared. The flag view is
        // shown again, because a failed flag decode on an earlier bind may have left it INVISIBLE.
        theView.findViewById(R.id.text_area).findViewById(R.id.panel).setVisibility(View.GONE);
        theView.findViewById(R.id.result_area).findViewById(R.id.panel).setVisibility(View.GONE);
        theView.findViewById(R.id.text_area).findViewById(R.id.text_wrapper2).setPaddingRelative(0,0,0,0);
        theView.findViewById(R.id.result_area).findViewById(R.id.text_wrapper2).setPaddingRelative(0,0,0,0);
        theView.findViewById(R.id.text_area).findViewById(R.id.text_wrapper2).setOnClickListener(null);
        theView.findViewById(R.id.result_area).findViewById(R.id.text_wrapper2).setOnClickListener(null);
        theView.findViewById(R.id.text_area).findViewById(R.id.text_wrapper2).setClickable(false);
        theView.findViewById(R.id.result_area).findViewById(R.id.text_wrapper2).setClickable(false);
        theView.findViewById(R.id.text_area).findViewById(R.id.lang).setVisibility(View.VISIBLE);
        theView.findViewById(R.id.result_area).findViewById(R.id.lang).setVisibility(View.VISIBLE);

        // Safe to read here because of the size check at the top of the method.
        String data = list.get(position);

        if(position>=list.size()){
            ;
        }
        else if(data.length()==0){
            theView.findViewById(R.id.translate_area).setVisibility(View.VISIBLE);
            if(MainActivity.displayMode==-1){
                ((TextView) top_v.findViewById(R.id.text)).setText(MainActivity.getTranslateLangName(mContext,MainActivity.getTranslateSourceLang(mContext)));
                ((TextView) top_v_f.findViewById(R.id.text)).setText(MainActivity.getTranslateLangName(mContext,MainActivity.getTranslateTargetLang(mContext)));
            }
            else {
                String lang_1 = MainActivity.getTranslateLangName(mContext, MainActivity.getTranslateSourceLang(mContext));
                String text = mContext.getString(R.string.from).replace("%", lang_1);
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(lang_1), text.indexOf(lang_1) + lang_1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) top_v.findViewById(R.id.text)).setText(spannableString);

                String lang_2 = MainActivity.getTranslateLangName(mContext, MainActivity.getTranslateTargetLang(mContext));
                text = mContext.getString(R.string.to).replace("%", lang_2);
                spannableString = new SpannableString(text);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(lang_2), text.indexOf(lang_2) + lang_2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) top_v_f.findViewById(R.id.text)).setText(spannableString);
            }

            // The information rows stay hidden on the prompt page and are shown for "new" and for
            // decoded records.
            top_v_f.findViewById(R.id.information).setVisibility(View.GONE);
            top_v.findViewById(R.id.information).setVisibility(View.GONE);
        }
        else if (data.equals("new")) {

            theView.findViewById(R.id.translate_area).setVisibility(View.VISIBLE);

            ((TextView) top_v.findViewById(R.id.text)).setText(mContext.getString(R.string.listening));
            ((TextView) top_v.findViewById(R.id.text)).setTextColor(mContext.getResources().getColor(R.color.grey2));

            ((TextView) top_v.findViewById(R.id.lang_name)).setText(MainActivity.getTranslateLangName(mContext,MainActivity.getTranslateSourceLang(mContext)));
            ((TextView) top_v_f.findViewById(R.id.lang_name)).setText(MainActivity.getTranslateLangName(mContext,MainActivity.getTranslateTargetLang(mContext)));

            ((TextView) top_v_f.findViewById(R.id.text)).setText("");

            top_v_f.findViewById(R.id.information).setVisibility(View.VISIBLE);
            top_v.findViewById(R.id.information).setVisibility(View.VISIBLE);

            top_v.findViewById(R.id.top_spacer).setVisibility(View.VISIBLE);
            top_v_f.findViewById(R.id.top_spacer).setVisibility(View.VISIBLE);

            // In displayMode -1 the spacers stay hidden. When speak_mode is 2, the placeholder
            // moves from the source area to the target area.
            if(MainActivity.displayMode==-1){

                top_v.findViewById(R.id.top_spacer).setVisibility(View.GONE);
                top_v_f.findViewById(R.id.top_spacer).setVisibility(View.GONE);

                if(MainActivity.speak_mode == 2){
                    ((TextView) top_v.findViewById(R.id.text)).setText("");
                    ((TextView) top_v_f.findViewById(R.id.text)).setText(mContext.getString(R.string.listening));
                    ((TextView) top_v_f.findViewById(R.id.text)).setTextColor(mContext.getResources().getColor(R.color.grey2));
                }
            }

            // The flag is looked up in lang_map first, so each flag resource is decoded once. The
            // global drawable is tinted black, and others are shown as they are. On Exception the
            // resource is set directly. On OutOfMemoryError a quarter-size decode is cached
            // instead, and if that also fails the flag is hidden.
            int id = MainActivity.getFlagID(mContext,MainActivity.getTranslateSourceLang(mContext));
            ((ImageView)top_v.findViewById(R.id.lang)).clearColorFilter();

            try {
                Bitmap flag;
                if(lang_map.containsKey(id)) flag = lang_map.get(id);
                else{
                    flag = BitmapFactory.decodeResource(mContext.getResources(), id);
                    lang_map.put(id,flag);
                }

                if(id== R.drawable.global){
                    MainActivity.setTint(mContext,(ImageView)top_v.findViewById(R.id.lang),new BitmapDrawable(mContext.getResources(),flag),Color.WHITE, R.color.black, R.color.black,false);
                }
                else {
                    ((ImageView) top_v.findViewById(R.id.lang)).setImageDrawable(new BitmapDrawable(mContext.getResources(), flag));
                }
            } catch (Exception e) {
                ((ImageView) top_v.findViewById(R.id.lang)).setImageResource(id);
            } catch (OutOfMemoryError e) {
                try {
                    // The quarter-size bitmap is stored under the same id, so later binds reuse
                    // the smaller copy and skip the full-size decode.
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    option.inSampleSize = 4;
                    Bitmap flag = BitmapFactory.decodeResource(mContext.getResources(), id, option);
                    lang_map.put(id,flag);
                    if(id== R.drawable.global){
                        MainActivity.setTint(mContext,(ImageView)top_v.findViewById(R.id.lang),new BitmapDrawable(mContext.getResources(),flag),Color.WHITE, R.color.black, R.color.black,false);
                    }
                    else {
                        ((ImageView) top_v.findViewById(R.id.lang)).setImageDrawable(new BitmapDrawable(mContext.getResources(), flag));
                    }
                } catch (Exception e1) {
                    ((ImageView) top_v.findViewById(R.id.lang)).setImageResource(id);
                } catch (OutOfMemoryError e1) {
                    top_v.findViewById(R.id.lang).setVisibility(View.INVISIBLE);
                }
            }

            // Same lookup for the target language's flag.
            id = MainActivity.getFlagID(mContext,MainActivity.getTranslateTargetLang(mContext));
            ((ImageView)top_v_f.findViewById(R.id.lang)).clearColorFilter();
            try {
                Bitmap flag;
                if(lang_map.containsKey(id)) flag = lang_map.get(id);
                else{
                    flag = BitmapFactory.decodeResource(mContext.getResources(), id);
                    lang_map.put(id,flag);
                }

                if(id== R.drawable.global){
                    MainActivity.setTint(mContext,(ImageView)top_v_f.findViewById(R.id.lang),new BitmapDrawable(mContext.getResources(),flag),Color.WHITE, R.color.black, R.color.black,false);
                }
                else {
                    ((ImageView) top_v_f.findViewById(R.id.lang)).setImageDrawable(new BitmapDrawable(mContext.getResources(), flag));
                }
            } catch (Exception e) {
                ((ImageView) top_v_f.findViewById(R.id.lang)).setImageResource(id);
            } catch (OutOfMemoryError e) {
                try {
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    option.inSampleSize = 4;
                    Bitmap flag = BitmapFactory.decodeResource(mContext.getResources(), id,option);
                    lang_map.put(id,flag);
                    if(id== R.drawable.global){
                        MainActivity.setTint(mContext,(ImageView)top_v_f.findViewById(R.id.lang),new BitmapDrawable(mContext.getResources(),flag),Color.WHITE, R.color.black, R.color.black,false);
                    }
                    else {
                        ((ImageView) top_v_f.findViewById(R.id.lang)).setImageDrawable(new BitmapDrawable(mContext.getResources(), flag));
                    }
                } catch (Exception e1) {
                    ((ImageView) top_v_f.findViewById(R.id.lang)).setImageResource(id);
                } catch (OutOfMemoryError e1) {
                    top_v_f.findViewById(R.id.lang).setVisibility(View.INVISIBLE);
                }
            }
            
            top_v.findViewById(R.id.speaker).setVisibility(View.GONE);
            top_v_f.findViewById(R.id.speaker).setVisibility(View.GONE);
            top_v.findViewById(R.id.slow).setVisibility(View.GONE);
            top_v_f.findViewById(R.id.slow).setVisibility(View.GONE);
            top_v.findViewById(R.id.enlarge).setVisibility(View.GONE);
            top_v_f.findViewById(R.id.enlarge).setVisibility(View.GONE);
        }
        else if(data.equals("sale")){
            ;
        }
        else {
            // Any other string is an encoded translation record.
            theView.findViewById(R.id.translate_area).setVisibility(View.VISIBLE);
            try {
                // Decoded as Base64 over UTF-8 and split on "|", with each field URL-decoded and
                // trimmed. Fields are 0 source text, 1 translation, 2 source language, 3 target
                // language, 5 offset, 6 api_type and 7 online_type. Field 4 is not read here.
                // Example: "a%20b|c|L1|L2" gives text "a b" and text2 "c", with offset, api_type
                // and online_type empty.
                String lan = new String(Base64.decode(data.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");

                // split drops trailing empty fields, so "a|b|c|d||" yields four elements and the
                // optional fields stay "". Fewer than four elements throws, and the outer catch
                // leaves the page partly bound.
                String vals[] = lan.split("\\|");

                String text = URLDecoder.decode(vals[0], "UTF-8").trim();
                String text2 = URLDecoder.decode(vals[1], "UTF-8").trim();
                String source_lang = URLDecoder.decode(vals[2], "UTF-8").trim();
                String target_lang = URLDecoder.decode(vals[3], "UTF-8").trim();

                String offset = "";
                if (vals.length > 5) offset = URLDecoder.decode(vals[5], "UTF-8").trim();

                String api_type = "";
                if (vals.length > 6) api_type = URLDecoder.decode(vals[6], "UTF-8").trim();

                String online_type = "";
                if (vals.length > 7) online_type = URLDecoder.decode(vals[7], "UTF-8").trim();

                // A do-nothing listener replaces whatever an earlier record set, so a later
                // performClick on this divider does nothing unless one of the branches below
                // installs a real one.
                theView.findViewById(R.id.divider_b).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                // Checked in order. api_type "1" wins, giving a chatdpt_green arrow and the AI
                // explanation. Otherwise online_type "0" gives a grey3 arrow and the offline
                // explanation. Otherwise offset "2" in displayMode -1 gives a red arrow and no
                // explanation. Any other record keeps the accent tint from the reset.
                if (api_type.equals("1")) {
                    if (arrow != null) {
                        MainActivity.setTint(mContext, (ImageView) theView.findViewById(R.id.divider_src), new BitmapDrawable(mContext.getResources(), arrow), Color.WHITE, R.color.chatdpt_green, R.color.chatdpt_green, false);
                    }
                    theView.findViewById(R.id.divider_b).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "arrow_ai_info", "result_area");
                            // The explanation goes into translate_result_v, the selected page's
                            // target area, which need not be the area on this page.
                            if(translate_result_v!=null) {
                                ((TextView) translate_result_v.findViewById(R.id.arrow_message)).setText(mContext.getString(R.string.ai_translation));
                                createFadeInOutAnimation(translate_result_v.findViewById(R.id.arrow_message_area));
                            }
                        }
                    });
                } else if (online_type.equals("0")) {
                    if (arrow != null) {
                        MainActivity.setTint(mContext, (ImageView) theView.findViewById(R.id.divider_src), new BitmapDrawable(mContext.getResources(), arrow), Color.WHITE, R.color.grey3, R.color.grey3, false);
                    }
                    theView.findViewById(R.id.divider_b).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "arrow_offline_info", "result_area");
                            if(translate_result_v!=null) {
                                ((TextView) translate_result_v.findViewById(R.id.arrow_message)).setText(mContext.getString(R.string.offline_translation));
                                createFadeInOutAnimation(translate_result_v.findViewById(R.id.arrow_message_area));
                            }
                        }
                    });
                } else if (offset.equals("2") && MainActivity.displayMode == -1) {
                    if (arrow != null)
                        MainActivity.setTint(mContext, (ImageView) theView.findViewById(R.id.divider_src), new BitmapDrawable(mContext.getResources(), arrow), Color.WHITE, R.color.red, R.color.red, false);
                }

                top_v_f.findViewById(R.id.top_spacer).setVisibility(View.VISIBLE);
                top_v.findViewById(R.id.top_spacer).setVisibility(View.VISIBLE);

                // A decoded record swaps the default divider for divider_b turned 180 degrees.
                theView.findViewById(R.id.divider_b).setRotation(180);
                theView.findViewById(R.id.default_divider).setVisibility(View.GONE);
                theView.findViewById(R.id.divider_b).setVisibility(View.VISIBLE);
                // In displayMode -1 the wrappers get the 44 dp bottom padding instead of
                // translate_area. With offset "2", source and target go back to text_area and
                // result_area, which puts the source in the rotated area and keeps the divider at
                // 180. For any other offset the divider is set back to 0 and the roles stay as
                // swapped above.
                if(MainActivity.displayMode==-1){

                    top_v.findViewById(R.id.top_spacer).setVisibility(View.GONE);
                    top_v_f.findViewById(R.id.top_spacer).setVisibility(View.GONE);

                    theView.findViewById(R.id.text_area).findViewById(R.id.text_wrapper2).setPaddingRelative(0,0,0,(int)dpHeight);
                    theView.findViewById(R.id.result_area).findViewById(R.id.text_wrapper2).setPaddingRelative(0,0,0,(int)dpHeight);

                    if (offset.equals("2")) {
                        top_v = theView.findViewById(R.id.text_area);
                        top_v_f = theView.findViewById(R.id.result_area);
                    }
                    else {
                        theView.findViewById(R.id.divider_b).setRotation(0);
                    }
                }

                // final copies of the source and target areas for the listeners below
                final View source_v = top_v;
                // Taken after the last role swap, so every listener below compares rotation on the
                // area that actually shows its text.
                final View target_v = top_v_f;

                // One Drawable object, set to light grey, becomes the background of both areas'
                // message strips. Both strips start INVISIBLE and appear only through the fade
                // animation.
                Drawable d = mContext.getDrawable(R.drawable.bg_round3);
                if(d instanceof GradientDrawable){
                    ((GradientDrawable)d).setColor(Color.LTGRAY);
                } else if(d instanceof StateListDrawable) {
                    Drawable f = ((StateListDrawable)d).getCurrent();
                    if(f instanceof GradientDrawable){
                        ((GradientDrawable)f).setColor(Color.LTGRAY);
                    }
                }
                top_v.findViewById(R.id.arrow_message_area).setBackground(d);
                top_v_f.findViewById(R.id.arrow_message_area).setBackground(d);
                top_v.findViewById(R.id.arrow_message_area).setVisibility(View.INVISIBLE);
                top_v_f.findViewById(R.id.arrow_message_area).setVisibility(View.INVISIBLE);

                top_v.findViewById(R.id.panel).setVisibility(View.GONE);
                top_v_f.findViewById(R.id.panel).setVisibility(View.GONE);

                ((TextView) top_v.findViewById(R.id.lang_name)).setText(MainActivity.getTranslateLangName(mContext, source_lang));
                ((TextView) top_v_f.findViewById(R.id.lang_name)).setText(MainActivity.getTranslateLangName(mContext, target_lang));

                // These tags let selected() find the target area on the page that becomes current.
                top_v.setTag("source");
                top_v_f.setTag("target");

                ((TextView) top_v.findViewById(R.id.text)).setTextColor(mContext.getResources().getColor(R.color.black));
                ((TextView) top_v_f.findViewById(R.id.text)).setTextColor(mContext.getResources().getColor(R.color.black));

                ((TextView) top_v.findViewById(R.id.text)).setMovementMethod(((TextView) top_v.findViewById(R.id.lang_name)).getMovementMethod());
                ((TextView) top_v_f.findViewById(R.id.text)).setMovementMethod(((TextView) top_v.findViewById(R.id.lang_name)).getMovementMethod());

                ((TextView) top_v.findViewById(R.id.text2)).setTextColor(mContext.getResources().getColor(R.color.black));
                ((TextView) top_v_f.findViewById(R.id.text2)).setTextColor(mContext.getResources().getColor(R.color.black));

                ((TextView) top_v.findViewById(R.id.text2)).setMovementMethod(((TextView) top_v.findViewById(R.id.lang_name)).getMovementMethod());
                ((TextView) top_v_f.findViewById(R.id.text2)).setMovementMethod(((TextView) top_v.findViewById(R.id.lang_name)).getMovementMethod());

                if(text.length()>0){
                    // The append link is offered only for non-AI records, for source text no
                    // longer than ConfigController.append_limit and for a supported source
                    // language. MainActivity must also have append open and accept this record in
                    // checkNeedAppend. In every other case the text is shown plainly in text.
                    if(!api_type.equals("1") && text.length()<=ConfigController.append_limit && MainActivity.supportLang(mContext,source_lang)){
                        if(MainActivity.isAppendOpen && ((MainActivity)mContext).checkNeedAppend(data)) {
                            try {
                                ((TextView) top_v.findViewById(R.id.text2)).setMovementMethod(LinkMovementMethod.getInstance());

                                // Two spaces are added, and the blue append icon replaces the last
                                // of them. Example: "abcdef" becomes 8 characters, with the icon
                                // over index 7 to 8.
                                SpannableString spannableString = new SpannableString(text+"  ");
                                Drawable drawable = mContext.getResources().getDrawable( R.drawable.append );
                                drawable.setBounds( 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.fab_icon_size), mContext.getResources().getDimensionPixelSize(R.dimen.fab_icon_size) );

                                drawable.setTint(mContext.getResources().getColor(R.color.blue));

                                ImageSpan image = new ImageSpan(drawable,DynamicDrawableSpan.ALIGN_BOTTOM);

                                spannableString.setSpan( image, spannableString.length() - 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                // Forwards a tap on the leading text to the parent of the text
                                // view, so that part behaves like the rest of the area instead of
                                // acting as a link. No underline is drawn.
                                ClickableSpan clickableSpan = new ClickableSpan() {
                                    @Override
                                    public void onClick(View view) {
                                        ((View) view.getParent()).performClick();
                                    }
                                    @Override
                                    public void updateDrawState(TextPaint textPaint) {
                                        textPaint.setUnderlineText(false);
                                    }
                                };
                                // Example: text "abcdef" with append_area_range 3. click_start is
                                // 3 and addition_start is 8 - 5 = 3, so ResultClickableSpan covers
                                // "def", both spaces and the icon. The decrement then gives 2, the
                                // forwarding span covers "ab", and index 2 is left in neither
                                // span.
                                int click_start = Math.min(text.length(),ConfigController.append_area_range);
                                int addition_start = spannableString.length()-(click_start+2);
                                // Because click_start never exceeds the text length,
                                // addition_start is at least 0. With text "ab" and range 3 it is
                                // 0: the append span covers all four characters and no forwarding
                                // span is added.
                                if(addition_start<0) addition_start = spannableString.length()-2;

                                spannableString.setSpan(new ResultClickableSpan(data),addition_start,spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if(--addition_start>0)spannableString.setSpan(clickableSpan,0,addition_start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                ((TextView) top_v.findViewById(R.id.text2)).setHighlightColor(Color.TRANSPARENT);
                                ((TextView) top_v.findViewById(R.id.text2)).setText(spannableString);
                                // Posted so the switch to WRAP_CONTENT happens after the new text
                                // is laid out. The tap target then hugs the text. The next bind
                                // sets MATCH_PARENT again.
                                top_v.findViewById(R.id.text2).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(source_v!=null) {
                                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) source_v.findViewById(R.id.text2).getLayoutParams();
                                            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            source_v.findViewById(R.id.text2).setLayoutParams(lp);
                                        }
                                    }
                                });

                                // Only the link view is shown. If building the spans runs out of
                                // memory, the plain text goes into text, which is still visible.
                                top_v.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                                top_v.findViewById(R.id.text).setVisibility(View.GONE);
                            } catch(OutOfMemoryError e){
                                ((TextView) top_v.findViewById(R.id.text)).setText(text);
                            }
                        }
                        else {
                            ((TextView) top_v.findViewById(R.id.text)).setText(text);
                        }
                    }
                    else {
                        ((TextView) top_v.findViewById(R.id.text)).setText(text);
                    }

                    ((TextView) top_v.findViewById(R.id.text)).setTag(text);
                }
                else {
                    ((TextView) top_v.findViewById(R.id.text)).setText(mContext.getString(R.string.listening));
                    ((TextView) top_v.findViewById(R.id.text)).setTextColor(mContext.getResources().getColor(R.color.grey2));

                    if (MainActivity.displayMode == -1) {
                        if (MainActivity.speak_mode == 2) {
                            ((TextView) top_v.findViewById(R.id.text)).setText("");
                            ((TextView) top_v_f.findViewById(R.id.text)).setText(mContext.getString(R.string.listening));
                            ((TextView) top_v_f.findViewById(R.id.text)).setTextColor(mContext.getResources().getColor(R.color.grey2));
                        }
                    }
                }

                // Set only when a translation exists. It decides whether the target area gets an
                // enlarge handler and whether this page can fire its divider.
                boolean translated_flag = false;
                if (text2.length() > 0) {
                    // The typewriter runs only on the selected page, and only after setMagicIndex
                    // has named that page. characterAdder sets magic_index back to -1 when it
                    // finishes, so a later bind shows the text at once.
                    if (magic_index == selected && position == selected) {

                        // No animation running: the target is cleared so the reveal starts from
                        // nothing.
                        if (animate_tv == null) {
                            ((TextView) top_v_f.findViewById(R.id.text)).setText("");
                        } else if (!((TextView) top_v_f.findViewById(R.id.text)).getText().equals(text2) && ((TextView) top_v_f.findViewById(R.id.text)).getText().length()>0) {
                            try{
                                typeHandler.removeCallbacks(characterAdder);
                            }
                            catch(Exception e){}

                            ((TextView) top_v_f.findViewById(R.id.text)).setText(text2);
                            ((TextView) top_v_f.findViewById(R.id.text)).requestLayout();
                            ((TextView) top_v_f.findViewById(R.id.text)).invalidate();
                        }

                        animateText(((TextView) top_v_f.findViewById(R.id.text)),text2);
                        theView.findViewById(R.id.translate_area).setTag("");
                    } else {
                        ((TextView) top_v_f.findViewById(R.id.text)).setText(text2);
                    }

                    ((TextView) top_v_f.findViewById(R.id.text)).setTag(text2);
                    translated_flag = true;
                } else {
                    // Translation empty. While translating, a grey in-progress label is shown.
                    // While touching, the area is blank. Otherwise a grey no-result label is
                    // shown.
                    if(((MainActivity)mContext).translating){
                        ((TextView) top_v_f.findViewById(R.id.text)).setText(R.string.translating);
                        ((TextView) top_v_f.findViewById(R.id.text)).setTextColor(mContext.getResources().getColor(R.color.grey2));
                    }
                    else if(((MainActivity)mContext).touching){
                        ((TextView) top_v_f.findViewById(R.id.text)).setText("");
                    }
                    else {
                        ((TextView) top_v_f.findViewById(R.id.text)).setText(R.string.no_translate_result);
                        ((TextView) top_v_f.findViewById(R.id.text)).setTextColor(mContext.getResources().getColor(R.color.grey2));
                    }
                }

                top_v_f.findViewById(R.id.information).setVisibility(View.VISIBLE);
                top_v.findViewById(R.id.information).setVisibility(View.VISIBLE);

                // Source flag, using the same cache and fallback steps as on the "new" page.
                int source_flag_id = MainActivity.getFlagID(mContext, source_lang);
                ((ImageView)top_v.findViewById(R.id.lang)).clearColorFilter();
                try {
                    Bitmap flag;
                    if(lang_map.containsKey(source_flag_id)) flag = lang_map.get(source_flag_id);
                    else{
                        flag = BitmapFactory.decodeResource(mContext.getResources(), source_flag_id);
                        lang_map.put(source_flag_id,flag);
                    }
                    if(source_flag_id== R.drawable.global){
                        MainActivity.setTint(mContext,(ImageView)top_v.findViewById(R.id.lang),new BitmapDrawable(mContext.getResources(),flag),Color.WHITE,R.color.black,R.color.black,false);
                    }
                    else {
                        ((ImageView) top_v.findViewById(R.id.lang)).setImageDrawable(new BitmapDrawable(mContext.getResources(), flag));
                    }
                }
                catch(Exception e){
                    ((ImageView)top_v.findViewById(R.id.lang)).setImageResource(source_flag_id);
                }
                catch(OutOfMemoryError e){
                    try {
                        BitmapFactory.Options option = new BitmapFactory.Options();
                        option.inSampleSize = 4;
                        Bitmap flag = BitmapFactory.decodeResource(mContext.getResources(),source_flag_id,option);
                        lang_map.put(source_flag_id,flag);
                        if (source_flag_id == R.drawable.global) {
                            MainActivity.setTint(mContext, (ImageView) top_v.findViewById(R.id.lang), new BitmapDrawable(mContext.getResources(), flag), Color.WHITE, R.color.black, R.color.black, false);
                        } else {
                            ((ImageView) top_v.findViewById(R.id.lang)).setImageDrawable(new BitmapDrawable(mContext.getResources(), flag));
                        }
                    }catch(Exception e1){
                        ((ImageView) top_v.findViewById(R.id.lang)).setImageResource(source_flag_id);
                    }catch(OutOfMemoryError e1){
                        top_v.findViewById(R.id.lang).setVisibility(View.INVISIBLE);
                    }
                }

                ((ImageView)top_v_f.findViewById(R.id.lang)).clearColorFilter();

                // Target flag, using the same cache and fallback steps.
                int target_flag_id = MainActivity.getFlagID(mContext, target_lang);
                try {
                    Bitmap flag;
                    if(lang_map.containsKey(target_flag_id)) flag = lang_map.get(target_flag_id);
                    else{
                        flag = BitmapFactory.decodeResource(mContext.getResources(),target_flag_id);
                        lang_map.put(target_flag_id,flag);
                    }
                    if(target_flag_id== R.drawable.global){
                        MainActivity.setTint(mContext,(ImageView)top_v_f.findViewById(R.id.lang),new BitmapDrawable(mContext.getResources(),flag),Color.WHITE,R.color.black,R.color.black,false);
                    }
                    else {
                        ((ImageView) top_v_f.findViewById(R.id.lang)).setImageDrawable(new BitmapDrawable(mContext.getResources(), flag));
                    }
                }
                catch(Exception e){
                    ((ImageView)top_v_f.findViewById(R.id.lang)).setImageResource(target_flag_id);
                }
                catch(OutOfMemoryError e){
                    try {
                        BitmapFactory.Options option = new BitmapFactory.Options();
                        option.inSampleSize = 4;
                        Bitmap flag = BitmapFactory.decodeResource(mContext.getResources(),target_flag_id,option);
                        lang_map.put(target_flag_id,flag);
                        if (target_flag_id == R.drawable.global) {
                            MainActivity.setTint(mContext, (ImageView) top_v_f.findViewById(R.id.lang), new BitmapDrawable(mContext.getResources(), flag), Color.WHITE, R.color.black, R.color.black, false);
                        } else {
                            ((ImageView) top_v_f.findViewById(R.id.lang)).setImageDrawable(new BitmapDrawable(mContext.getResources(), flag));
                        }
                    }catch(Exception e1){
                        ((ImageView) top_v_f.findViewById(R.id.lang)).setImageResource(target_flag_id);
                    }catch(OutOfMemoryError e1){
                        top_v_f.findViewById(R.id.lang).setVisibility(View.INVISIBLE);
                    }
                }

                // Icons are set only when the view has no drawable yet, so a reused view keeps the
                // icon it already has. Tinting falls back to the raw bitmap on Exception, and the
                // button is hidden when the fallback fails or memory runs out.
                top_v.findViewById(R.id.speaker).setVisibility(View.VISIBLE);
                if (((ImageView)top_v.findViewById(R.id.speaker)).getDrawable() == null) {
                    try {
                        MainActivity.setTint(mContext, (ImageView) top_v.findViewById(R.id.speaker), new BitmapDrawable(mContext.getResources(), speaker), Color.WHITE, R.color.black, R.color.black,false);
                    } catch (Exception e) {
                        try {
                            ((ImageView) top_v.findViewById(R.id.speaker)).setImageDrawable(new BitmapDrawable(mContext.getResources(), speaker));
                        } catch (Exception|OutOfMemoryError e1) {
                            top_v.findViewById(R.id.speaker).setVisibility(View.GONE);
                        }
                    }
                    catch (OutOfMemoryError e) {
                        top_v.findViewById(R.id.speaker).setVisibility(View.GONE);
                    }
                }

                top_v.findViewById(R.id.slow).setVisibility(View.VISIBLE);
                if (((ImageView)top_v.findViewById(R.id.slow)).getDrawable() == null) {
                    try {
                        MainActivity.setTint(mContext, (ImageView) top_v.findViewById(R.id.slow), new BitmapDrawable(mContext.getResources(), slow), Color.WHITE, R.color.black, R.color.black,false);
                    } catch (Exception e) {
                        try {
                            ((ImageView) top_v.findViewById(R.id.slow)).setImageDrawable(new BitmapDrawable(mContext.getResources(), slow));
                        } catch (Exception|OutOfMemoryError e1) {
                            top_v.findViewById(R.id.slow).setVisibility(View.GONE);
                        }
                    }
                    catch (OutOfMemoryError e) {
                        top_v.findViewById(R.id.slow).setVisibility(View.GONE);
                    }
                }

                top_v.findViewById(R.id.enlarge).setVisibility(View.VISIBLE);
                if (((ImageView)top_v.findViewById(R.id.enlarge)).getDrawable() == null) {
                    try {
                        MainActivity.setTint(mContext, (ImageView) top_v.findViewById(R.id.enlarge), new BitmapDrawable(mContext.getResources(), enlarge), Color.WHITE, R.color.black, R.color.black,false);
                    } catch (Exception e) {
                        try {
                            ((ImageView) top_v.findViewById(R.id.enlarge)).setImageDrawable(new BitmapDrawable(mContext.getResources(), enlarge));
                        } catch (Exception|OutOfMemoryError e1) {
                            top_v.findViewById(R.id.enlarge).setVisibility(View.GONE);
                        }
                    }
                    catch (OutOfMemoryError e) {
                        top_v.findViewById(R.id.enlarge).setVisibility(View.GONE);
                    }
                }

                // Speaker, slow and menu buttons work only when the source language has sound and
                // there is source text. Otherwise their listeners are removed and they are hidden,
                // so the menu also needs sound support.
                if(MainActivity.hasSound(mContext,source_lang) && text.length()!=0){

                    top_v.findViewById(R.id.speaker).setTag("speaker");
                    top_v.findViewById(R.id.speaker).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Ignored while MainActivity is translating or touching.
                            if (!((MainActivity)mContext).translating && !((MainActivity)mContext).touching) {
                                AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext),"play_normal_speed_top","result_area");

                                // Read before finishPlay, so a second tap on the button that is
                                // playing ends playback instead of starting it again.
                                boolean isSpeaking = ((MainActivity)mContext).isSpeaker(v);
                                ((MainActivity)mContext).finishPlay();
                                if (((MainActivity)mContext).gvoice != null) {
                                    if (!isSpeaking) {
                                        ((MainActivity)mContext).gvoice.speakText(text, source_lang, MainActivity.sound_speed);
                                        ((MainActivity)mContext).setCurrentSpeaker(v);
                                        ((MainActivity)mContext).showMessage(mContext.getString(R.string.speech_loading).replace("%", MainActivity.getTranslateLangName(mContext, source_lang)), true);
                                    } else {

                                        ((MainActivity)mContext).gvoice.stopPlaying();
                                    }
                                }
                            }
                        }
                    });

                    top_v.findViewById(R.id.slow).setTag("slow");
                    top_v.findViewById(R.id.slow).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (!((MainActivity)mContext).translating && !((MainActivity)mContext).touching) {
                                AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext),"play_slow_speed_top","result_area");

                                boolean isSpeaking = ((MainActivity)mContext).isSpeaker(v);
                                ((MainActivity)mContext).finishPlay();
                                if (((MainActivity)mContext).gvoice != null) {
                                    if (!isSpeaking) {
                                        ((MainActivity)mContext).gvoice.speakText(text, source_lang, MainActivity.sound_speed * 0.6f);
                                        ((MainActivity)mContext).setCurrentSpeaker(v);
                                        ((MainActivity)mContext).showMessage(mContext.getString(R.string.speech_loading).replace("%", MainActivity.getTranslateLangName(mContext, source_lang)), true);
                                    } else {

                                        ((MainActivity)mContext).gvoice.stopPlaying();
                                    }
                                }
                            }
                        }
                    });

                    // Opens the word menu for the source text. source_v is passed as the key, so
                    // the menu is flipped when that area is rotated.
                    top_v.findViewById(R.id.enlarge).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (!((MainActivity)mContext).translating && !((MainActivity)mContext).touching && !(source_v==null)) {
                                AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext),"shortcutmenu_top","result_area");
                                showWordPopupMenu(v, source_v, new WordPopupMenuListener() {
                                    @Override
                                    public void onItemClick(int option_id) {
                                        // For a rotated source area, true is passed as the third
                                        // argument of copyText. Otherwise false is passed.
                                        if(option_id == R.id.copy_option) {
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_copy_top", "result_area");
                                            if(!(source_v==null)) {
                                                try {
                                                    if(source_v.getRotation()>0){
                                                        ((MainActivity)mContext).copyText(text, mContext.getString(R.string.copy_msg),true);
                                                        return;
                                                    }
                                                }
                                                catch(Exception e){}
                                            }
                                            ((MainActivity)mContext).copyText(text, mContext.getString(R.string.copy_msg),false);
                                        }
                                        else if(option_id == R.id.share_option) {
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_share_top", "result_area");
                                            ((MainActivity) mContext).shareText(text);
                                        }
                                        else if(option_id == R.id.del_option) {
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_delete_top", "result_area");
                                            if(!(source_v==null)) {
                                                try {
                                                    if(source_v.getRotation()>0){
                                                        ((MainActivity) mContext).showDeleteOption(position, null);
                                                        return;
                                                    }
                                                }
                                                catch(Exception e){}
                                            }
                                            ((MainActivity) mContext).showDeleteOption(position, null);
                                        }
                                        else if(option_id == R.id.edit_option) {
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_edit_top", "result_area");
                                            ((MainActivity) mContext).showInput(text,source_lang);
                                        }
                                        else if(option_id == R.id.practice_option){
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_practice_top", "result_area");
                                            if(!(source_v==null)) {
                                                try {
                                                    if(source_v.getRotation()>0){
                                                        ((MainActivity) mContext).startPronunciationPractice(text,source_lang,source_v.getRotation());
                                                        return;
                                                    }
                                                }
                                                catch(Exception e){}
                                            }
                                            ((MainActivity) mContext).startPronunciationPractice(text, source_lang);
                                        }
                                        else if(option_id == R.id.enlarge_option){
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_flashcard_top", "result_area");
                                            Intent intent = new Intent(mContext,FlashCard.class);
                                            intent.putExtra("word",text);
                                            intent.putExtra("orientation",mContext.getResources().getConfiguration().orientation);
                                            mContext.startActivity(intent);
                                        }
                                        else if(option_id == R.id.search_option){
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_image_top", "result_area");
                                            try{
                                                Intent intent = new Intent(mContext,ImageActivity.class);
                                                intent.putExtra("word",text);
                                                mContext.startActivity(intent);
                                            }
                                            catch(Exception e){}
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                else{
                    // Listeners are removed before hiding, so a reused view does not keep acting
                    // on a previous record.
                    top_v.findViewById(R.id.speaker).setOnClickListener(null);
                    top_v.findViewById(R.id.speaker).setVisibility(View.GONE);
                    top_v.findViewById(R.id.slow).setOnClickListener(null);
                    top_v.findViewById(R.id.slow).setVisibility(View.GONE);
                    top_v.findViewById(R.id.enlarge).setVisibility(View.GONE);
                }

                // The target area's buttons follow the same pattern, using text2, target_lang,
                // copy_msg2 and "bottom" event names.
                top_v_f.findViewById(R.id.speaker).setVisibility(View.VISIBLE);
                if (((ImageView)top_v_f.findViewById(R.id.speaker)).getDrawable() == null) {
                    try {
                        MainActivity.setTint(mContext,(ImageView)top_v_f.findViewById(R.id.speaker),new BitmapDrawable(mContext.getResources(),speaker),Color.WHITE,R.color.black,R.color.black,false);
                    } catch (Exception e) {
                        try {
                            ((ImageView)top_v_f.findViewById(R.id.speaker)).setImageDrawable(new BitmapDrawable(mContext.getResources(), speaker));
                        } catch (Exception|OutOfMemoryError e1) {
                            top_v_f.findViewById(R.id.speaker).setVisibility(View.GONE);
                        }
                    }
                    catch (OutOfMemoryError e) {
                        top_v_f.findViewById(R.id.speaker).setVisibility(View.GONE);
                    }
                }

                top_v_f.findViewById(R.id.slow).setVisibility(View.VISIBLE);
                if (((ImageView)top_v_f.findViewById(R.id.slow)).getDrawable() == null) {
                    try {
                        MainActivity.setTint(mContext,(ImageView)top_v_f.findViewById(R.id.slow),new BitmapDrawable(mContext.getResources(),slow),Color.WHITE,R.color.black,R.color.black,false);
                    } catch (Exception e) {
                        try {
                            ((ImageView)top_v_f.findViewById(R.id.slow)).setImageDrawable(new BitmapDrawable(mContext.getResources(),slow));
                        } catch (Exception|OutOfMemoryError e1) {
                            top_v_f.findViewById(R.id.slow).setVisibility(View.GONE);
                        }
                    }
                    catch (OutOfMemoryError e) {
                        top_v_f.findViewById(R.id.slow).setVisibility(View.GONE);
                    }
                }

                top_v_f.findViewById(R.id.enlarge).setVisibility(View.VISIBLE);
                if (((ImageView)top_v_f.findViewById(R.id.enlarge)).getDrawable() == null) {
                    try {
                        MainActivity.setTint(mContext,(ImageView)top_v_f.findViewById(R.id.enlarge),new BitmapDrawable(mContext.getResources(),enlarge),Color.WHITE,R.color.black,R.color.black,false);
                    } catch (Exception e) {
                        try {
                            ((ImageView)top_v_f.findViewById(R.id.enlarge)).setImageDrawable(new BitmapDrawable(mContext.getResources(),enlarge));
                        } catch (Exception|OutOfMemoryError e1) {
                            top_v_f.findViewById(R.id.enlarge).setVisibility(View.GONE);
                        }
                    }
                    catch (OutOfMemoryError e) {
                        top_v_f.findViewById(R.id.enlarge).setVisibility(View.GONE);
                    }
                }

                // Target buttons work only when the target language has sound and a translation
                // exists.
                if(MainActivity.hasSound(mContext,target_lang) && (text2.length()!=0)){

                    top_v_f.findViewById(R.id.speaker).setTag("speaker");
                    top_v_f.findViewById(R.id.speaker).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (!((MainActivity)mContext).translating && !((MainActivity)mContext).touching) {
                                AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext),"play_normal_speed_bottom","result_area");

                                boolean isSpeaking = ((MainActivity)mContext).isSpeaker(v);
                                ((MainActivity)mContext).finishPlay();
                                if (((MainActivity)mContext).gvoice != null) {
                                    if (!isSpeaking) {

                                        ((MainActivity)mContext).gvoice.speakText(text2, target_lang, MainActivity.sound_speed);
                                        ((MainActivity)mContext).setCurrentSpeaker(v);
                                        ((MainActivity)mContext).showMessage(mContext.getString(R.string.speech_loading).replace("%", MainActivity.getTranslateLangName(mContext, target_lang)), true);
                                    } else {

                                        ((MainActivity)mContext).gvoice.stopPlaying();
                                    }
                                }
                            }
                        }
                    });

                    top_v_f.findViewById(R.id.slow).setTag("slow");
                    top_v_f.findViewById(R.id.slow).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (!((MainActivity)mContext).translating && !((MainActivity)mContext).touching) {
                                AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext),"play_slow_speed_bottom","result_area");

                                boolean isSpeaking = ((MainActivity)mContext).isSpeaker(v);
                                ((MainActivity)mContext).finishPlay();
                                if (((MainActivity)mContext).gvoice != null) {
                                    if (!isSpeaking) {

                                        ((MainActivity)mContext).gvoice.speakText(text2, target_lang, MainActivity.sound_speed * 0.6f);
                                        ((MainActivity)mContext).setCurrentSpeaker(v);
                                        ((MainActivity)mContext).showMessage(mContext.getString(R.string.speech_loading).replace("%", MainActivity.getTranslateLangName(mContext, target_lang)), true);
                                    } else {

                                        ((MainActivity)mContext).gvoice.stopPlaying();
                                    }
                                }
                            }
                        }
                    });

                    top_v_f.findViewById(R.id.enlarge).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // target_v is passed as the key, so the menu is flipped when the
                            // target area is the rotated one.
                            if (!((MainActivity)mContext).translating && !((MainActivity)mContext).touching && !(target_v==null)) {
                                AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext),"shortcutmenu_bottom","result_area");
                                showWordPopupMenu(v, target_v, new WordPopupMenuListener() {
                                    @Override
                                    public void onItemClick(int option_id) {
                                        if(option_id == R.id.copy_option) {
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_copy_bottom", "result_area");
                                            if(!(target_v==null)) {
                                                try {
                                                    if(target_v.getRotation()>0){
                                                        ((MainActivity)mContext).copyText(text2, mContext.getString(R.string.copy_msg2),true);
                                                        return;
                                                    }
                                                }
                                                catch(Exception e){}
                                            }
                                            ((MainActivity)mContext).copyText(text2, mContext.getString(R.string.copy_msg2),false);
                                        }
                                        else if(option_id == R.id.share_option) {
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_share_bottom", "result_area");
                                            ((MainActivity) mContext).shareText(text2);
                                        }
                                        else if(option_id == R.id.del_option) {
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_delete_bottom", "result_area");
                                            if(!(target_v==null)) {
                                                try {
                                                    if(target_v.getRotation()>0){
                                                        ((MainActivity) mContext).showDeleteOption(position, null);
                                                        return;
                                                    }
                                                }
                                                catch(Exception e){}
                                            }
                                            ((MainActivity) mContext).showDeleteOption(position, null);
                                        }
                                        else if(option_id == R.id.edit_option) {
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_edit_bottom", "result_area");
                                            ((MainActivity) mContext).showInput(text2,target_lang);
                                        }
                                        else if(option_id == R.id.practice_option){
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_practice_bottom", "result_area");
                                            if(!(target_v==null)) {
                                                try {
                                                    if(target_v.getRotation()>0){
                                                        ((MainActivity) mContext).startPronunciationPractice(text2,target_lang,target_v.getRotation());
                                                        return;
                                                    }
                                                }
                                                catch(Exception e){}
                                            }
                                            ((MainActivity) mContext).startPronunciationPractice(text2, target_lang);
                                        }
                                        else if(option_id == R.id.enlarge_option){
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_flashcard_bottom", "result_area");
                                            Intent intent = new Intent(mContext,FlashCard.class);
                                            intent.putExtra("word",text2);
                                            intent.putExtra("orientation",mContext.getResources().getConfiguration().orientation);
                                            mContext.startActivity(intent);
                                        }
                                        else if(option_id == R.id.search_option){
                                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "option_image_bottom", "result_area");
                                            try{
                                                Intent intent = new Intent(mContext,ImageActivity.class);
                                                intent.putExtra("word",text2);
                                                mContext.startActivity(intent);
                                            }
                                            catch(Exception e){}
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                else{
                    top_v_f.findViewById(R.id.speaker).setOnClickListener(null);
                    top_v_f.findViewById(R.id.speaker).setVisibility(View.GONE);
                    top_v_f.findViewById(R.id.slow).setOnClickListener(null);
                    top_v_f.findViewById(R.id.slow).setVisibility(View.GONE);
                    top_v_f.findViewById(R.id.enlarge).setVisibility(View.GONE);
                }

                // Tapping the source area records "source" as the word type and opens the enlarged
                // view with the text stored in the tag. The rotated variant is used in displayMode
                // -1. A missing tag throws, and the catch ignores it.
                top_v.findViewById(R.id.text_wrapper2).setClickable(true);
                top_v.findViewById(R.id.text_wrapper2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (source_v != null && !((MainActivity) mContext).translating && !((MainActivity) mContext).touching) {
                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "text_expand_top", "result_area");
                            ((MainActivity) mContext).setRecordWordType("source");
                            try {
                                if (MainActivity.displayMode == -1 && source_v.getRotation() > 0) {
                                    ((MainActivity) mContext).showEnlargeText(source_v.findViewById(R.id.text).getTag().toString(), true, source_lang, position);
                                } else {
                                    ((MainActivity) mContext).showEnlargeText(source_v.findViewById(R.id.text).getTag().toString(), source_lang, position);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });

                // Unlike the source wrapper, this one logs the tap before the translating and
                // touching check.
                if(translated_flag) {
                    top_v_f.findViewById(R.id.text_wrapper2).setClickable(true);
                    top_v_f.findViewById(R.id.text_wrapper2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "text_expand_bottom", "result_area");
                            if (!((MainActivity) mContext).translating && !((MainActivity) mContext).touching && target_v != null) {
                                try {
                                    ((MainActivity) mContext).setRecordWordType("target");
                                    if (MainActivity.displayMode == -1 && target_v.getRotation() > 0) {
                                        ((MainActivity) mContext).showEnlargeText(target_v.findViewById(R.id.text).getTag().toString(), true, target_lang, position);
                                    } else {
                                        ((MainActivity) mContext).showEnlargeText(target_v.findViewById(R.id.text).getTag().toString(), target_lang, position);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                    // On the selected page the target area becomes translate_result_v, where the
                    // divider listeners show their explanation.
                    if(position==selected) {
                        translate_result_v = top_v_f;
                        // selected() sets result_index to -1, so this fires only after
                        // setResultIndex or setMagicIndex names the current page again.
                        if(selected==result_index) {
                            // Runs this row's divider listener: for AI or offline results that
                            // fades in the explanation, for others the empty listener set above
                            // does nothing.
                            theView.findViewById(R.id.divider_b).performClick();
                        }
                    }
                }
                else {
                    // The listener is cleared. Clickability stays false from the reset at the top.
                    top_v_f.findViewById(R.id.text_wrapper2).setOnClickListener(null);
                }

                // The in-page practice button appears only when there is source text. It uses the
                // decoded practice bitmap, or the drawable resource when decoding failed.
                if(text.length()>0) {
                    theView.findViewById(R.id.practice_inside).setVisibility(View.VISIBLE);
                    if (practice != null) {
                        MainActivity.setTint(mContext, (ImageView) theView.findViewById(R.id.practice_inside), new BitmapDrawable(mContext.getResources(), practice), R.color.white, R.color.white, R.color.white, false);
                    } else {
                        MainActivity.setTint(mContext, (ImageView) theView.findViewById(R.id.practice_inside), R.drawable.practice, R.color.white, R.color.white, R.color.white, false);
                    }

                    theView.findViewById(R.id.practice_inside).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Taps are ignored while MainActivity is translating or touching.
                            if (((MainActivity) mContext).translating || ((MainActivity) mContext).touching) ;
                            else {
                                AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "practice_button", "result_area");

                                ((MainActivity) mContext).setRecordWordType("source");
                                try {
                                    if (source_v != null) {
                                        try {
                                            if (source_v.getRotation() > 0) {
                                                ((MainActivity) mContext).startPronunciationPractice(text, source_lang, source_v.getRotation());
                                                return;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    ((MainActivity) mContext).startPronunciationPractice(text, source_lang);
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Tied to the main looper, so characterAdder always updates views on the UI thread.
     */
    private Handler typeHandler = new Handler(Looper.getMainLooper());
    /**
     * State of the one running typewriter animation: the full string, the view, the number of
     * characters shown and the per-character delay in ms. animate_tv being non-null marks an
     * animation as running.
     */
    String animate_s;
    TextView animate_tv;
    int text_index = 0;
    int text_delay = 10;
    // Reveals animate_s one character at a time in animate_tv.
    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // Each run shows the first text_index characters, then counts up. For "abc" it shows
            // "", "a", "ab" and "abc" over four runs. After the fourth, text_index is 4, which is
            // past the length, so it stops, frees animate_tv and sets magic_index back to -1.
            if(animate_tv==null || animate_s==null) return;
            animate_tv.setText(animate_s.subSequence(0,text_index++));
            if(text_index<=animate_s.length()) {
                typeHandler.postDelayed(characterAdder, text_delay);
            }
            else{
                animate_tv = null;
                magic_index = -1;
            }
        }
    };

    /**
     * Starts a typewriter reveal of s in tv, unless one is already running. s must not be empty,
     * since the delay divides by its length. updateView only calls this with a non-empty
     * translation.
     */
    public void animateText(TextView tv, String s){
        if(animate_tv!=null)return;
        if(typeHandler==null || characterAdder==null) return;

        tv.setVisibility(View.VISIBLE);

        animate_tv = tv;
        animate_s = s;

        text_index = 0;
        // The whole reveal aims at 5 s, with at most 50 ms per character. 20 characters give 250,
        // capped to 50, for 1000 ms in all. 200 characters give 25 ms, for 5000 ms.
        text_delay = 5000/s.length();
        if(text_delay>50)text_delay = 50;
        tv.setText("");
        try {
            typeHandler.removeCallbacks(characterAdder);
        }
        catch(Exception e){}
        int time = 200;
        // Short reveals wait longer before the first character. 10 characters at 50 ms total 500
        // ms, under 1000, so they start after 400 ms. The 20-character case totals exactly 1000
        // and starts after 200 ms.
        if(s.length()*text_delay<1000)time = 400;
        typeHandler.postDelayed(characterAdder,time);
    }

    /**
     * Stops further characters but leaves animate_tv set. animateText keeps refusing until
     * setMagicIndex, a completed run, or selected() with a different page clears it.
     */
    public void clearAnimateText(){
        if(typeHandler!=null && characterAdder!=null) {
            try {
                typeHandler.removeCallbacks(characterAdder);
            }
            catch(Exception e){}
        }
    }

    /**
     * Drops the adapter's references to the speaker, slow and enlarge icons and to the pager, and
     * empties the flag cache so those bitmaps are no longer held here.
     */
    public void destroy(){
        speaker = null;
        slow = null;
        speakerb = null;
        slowb = null;
        enlarge = null;
        enlargeb = null;

        pager = null;

        if(lang_map!=null)lang_map.clear();
    }

    /**
     * A media completion listener whose onCompletion does nothing.
     */
    class NormalCompleteListener implements MediaPlayer.OnCompletionListener {

        public NormalCompleteListener() {}

        @Override
        public void onCompletion(MediaPlayer mp) {
        }
    }

    /**
     * Target area of the selected page, set by updateView and selected(). The divider listeners
     * write their explanation into it.
     */
    View translate_result_v;
    /**
     * Page whose divider should fire on its next bind, or -1 for none.
     */
    int result_index = -1;

    public void setResultIndex(int k){result_index = k;}
    /**
     * Names the page that should animate and fire its divider. A running animation is stopped and
     * its view given the full text, taken from animate_s or, failing that, from the view's tag.
     * animate_tv is then cleared so the next bind of that page can start a fresh reveal.
     */
    public void setMagicIndex(int k){
        magic_index = k;
        result_index = k;

        if(animate_tv!=null){
            try{
                typeHandler.removeCallbacks(characterAdder);
            }
            catch(Exception e){}

            try{
                if(animate_s!=null) {
                    animate_tv.setText(animate_s);
                }
                else if(animate_tv.getTag()!=null){
                    animate_tv.setText(animate_tv.getTag().toString());
                }
            }
            catch(Exception e){}
        }
        animate_tv = null;
    }

    /**
     * -1 means no page should animate. characterAdder sets it back to -1 when a reveal finishes.
     */
    int magic_index = -1;

    /**
     * Returns true when the package named by uri is installed. The lookup throws when it is not,
     * and any exception gives false.
     */
    public boolean isExist(String uri, Context c) {
        PackageManager pm = c.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every page uses the same layout, so there is only one view type.
     */
    @Override
    public int getItemViewType(int position)
    {
        return 1;
    }

    /**
     * Zero means not yet measured. updateView fills both fields on the first bind and reuses them
     * for every page afterwards.
     */
    float min_text_size = 0,max_text_size=0;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.page, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The position tag goes on the page root before binding, so code holding only the view can
        // find which record it shows.
        final View theView = holder.itemView;
        theView.setTag(position);
        updateView(theView,position);
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero pages, matching getItem's guard.
        if(list==null)return 0;
        return list.size();
    }

    /**
     * Returns "" for a null list or an out-of-range position, the same value updateView treats as
     * the language prompt page.
     */
    public String getItem(int position){
        if(list==null) return "";
        if(list.size()<=position) return "";
        return list.get(position);
    }

    /**
     * Tints both arrow images once per created view: divider_src in the accent colour and
     * divider_srcb in greyc at 0.8 alpha. updateView re-tints divider_src on every bind to match
     * the record.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder {

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            if(arrow != null) {
                MainActivity.setTint(mContext, (ImageView) itemView.findViewById(R.id.divider_src), new BitmapDrawable(mContext.getResources(), arrow), Color.WHITE, R.color.colorAccent, R.color.colorAccent, false);
                MainActivity.setTint(mContext, (ImageView) itemView.findViewById(R.id.divider_srcb), new BitmapDrawable(mContext.getResources(), arrow), Color.WHITE, R.color.greyc, R.color.greyc, false);
                itemView.findViewById(R.id.divider_srcb).setAlpha(0.8f);
            }
        }
    }

    /**
     * Link placed over the end of the source text and the append icon. It keeps the full encoded
     * record and decodes it again on tap.
     */
    class ResultClickableSpan extends ClickableSpan {
        String value;

        public ResultClickableSpan(String value){
            super();
            this.value = value;
        }

        @Override
        public void onClick(View view) {
            if(mContext==null) return;
            AnalyticsTracker.trackButtonClick(FirebaseAnalytics.getInstance(mContext), "append_word", "result_area");
            if(mContext instanceof MainActivity) {
                try {
                    String lan = new String(Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");

                    String vals[] = lan.split("\\|");

                    String text = URLDecoder.decode(vals[0], "UTF-8").trim();
                    String text2 = URLDecoder.decode(vals[1], "UTF-8").trim();
                    String source_lang = URLDecoder.decode(vals[2], "UTF-8").trim();
                    String target_lang = URLDecoder.decode(vals[3], "UTF-8").trim();

                    // Defaults here are "0" rather than "" as in updateView, because both values
                    // go through Integer.parseInt. A non-numeric value throws and the tap is
                    // ignored.
                    String offset = "0";
                    if (vals.length > 5) offset = URLDecoder.decode(vals[5], "UTF-8").trim();

                    String api_type = "0";
                    if (vals.length > 6) api_type = URLDecoder.decode(vals[6], "UTF-8").trim();

                    // A new record is built with the same text and languages and an empty
                    // translation. Appending starts only when encoding produced a non-empty
                    // record.
                    String record = MainActivity.encodeData(text, "", source_lang, target_lang, Integer.parseInt(offset), Integer.parseInt(api_type));
                    if (record.length() > 0) ((MainActivity) mContext).startAppend(record, Integer.parseInt(offset), text);
                }
                catch(Exception e){}
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    /**
     * Called when the current page changes. Leaving a page ends its explanation fade and stops
     * typing. result_index is cleared in every case, so a divider fires only after setResultIndex
     * or setMagicIndex is called again.
     */
    public void selected(int position,View theView){
        if(selected!=position){
            if(arrow_animatorSet!=null){
                arrow_animatorSet.end();
            }
            try{
                typeHandler.removeCallbacks(characterAdder);
                animate_tv = null;
            }
            catch(Exception e){}
        }

        selected = position;
        result_index = -1;

        if(theView!=null) {
            // The target area is found by the tag updateView set. Pages whose areas are tagged ""
            // leave translate_result_v pointing at the previous page's area. An area that was
            // never bound has no tag, and reading it would throw.
            if(!(theView.findViewById(R.id.text_area)==null) && !(theView.findViewById(R.id.result_area)==null) && !(theView.findViewById(R.id.divider_b)==null)) {
                if (theView.findViewById(R.id.text_area).getTag().toString().equals("target")) {
                    translate_result_v = theView.findViewById(R.id.text_area);
                } else if (theView.findViewById(R.id.result_area).getTag().toString().equals("target")) {
                    translate_result_v = theView.findViewById(R.id.result_area);
                }
            }
        }
    }

    /**
     * Swaps in a new list and empties the old one, so anyone still holding the old list sees it
     * empty. Passing the same list does nothing. No change notification is sent here.
     */
    public void updateList(ArrayList<String> list){
        ArrayList<String> old_list = this.list;
        if(list!=old_list) {
            this.list = list;
            if(old_list!=null)old_list.clear();
        }
    }


    /**
     * Applies the speaker icon to b: tinted first, then the raw bitmap on Exception, and hidden if
     * that fails or memory runs out.
     */
    public void setSpeakerIcon(View b){
        try {
            MainActivity.setTint(mContext,(ImageView)b,new BitmapDrawable(mContext.getResources(),speaker),Color.WHITE,R.color.black,R.color.black,false);
        }
        catch(Exception e){
            try {
                ((ImageView) b).setImageDrawable(new BitmapDrawable(mContext.getResources(), speaker));
            }
            catch(Exception|OutOfMemoryError e1){
                b.setVisibility(View.GONE);
            }
        }
        catch(OutOfMemoryError e){
            b.setVisibility(View.GONE);
        }
    }
    /**
     * Same fallback steps for the slow-speed icon.
     */
    public void setSlowIcon(View b){
        try {
            MainActivity.setTint(mContext,(ImageView)b,new BitmapDrawable(mContext.getResources(),slow),Color.WHITE,R.color.black,R.color.black,false);
        }
        catch(Exception e){
            try {
                ((ImageView) b).setImageDrawable(new BitmapDrawable(mContext.getResources(), slow));
            }
            catch(Exception|OutOfMemoryError e1){
                b.setVisibility(View.GONE);
            }
        }
        catch(OutOfMemoryError e){
            b.setVisibility(View.GONE);
        }
    }
}
