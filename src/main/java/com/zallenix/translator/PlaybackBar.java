package com.zallenix.translator;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * PlaybackBar — standalone reusable custom View.
 *
 * Public API:
 *   setDuration(int seconds)
 *   setCurrentPosition(float seconds)
 *   setPlaybackSpeed(float speed)
 *   setPlaying(boolean isPlaying)
 *   setRepeatEnabled(boolean enabled)
 *   setActive(boolean active)
 *   setSpeedVisible(boolean visible)
 *   setListener(PlaybackBarListener listener)
 */
public class PlaybackBar extends ConstraintLayout {

    // Virtual seekbar max — always 1000, independent of duration in seconds.
    // Position maps to real time via: positionMs = progress * durationMs / SEEKBAR_VIRTUAL_MAX
    private static final int SEEKBAR_VIRTUAL_MAX = 1000;

    // ── Drawable refs ─────────────────────────────────────────────────────────
    private static final int ICON_PLAY   = R.drawable.ic_media_play;
    private static final int ICON_PAUSE  = R.drawable.ic_media_pause;
    private static final int ICON_REPEAT = R.drawable.ic_repeat;

    // ── State ─────────────────────────────────────────────────────────────────
    private int currentSpeedIndex = MainActivity.sound_speed_index;
    private boolean isActive = true;
    private boolean isPlaying = false;
    private boolean isRepeatEnabled = false;
    private boolean showRepeat = true;

    // ── Listener ──────────────────────────────────────────────────────────────
    private PlaybackBarListener listener;

    // ── Track whether the user is actively dragging the seekbar ───────────────
    private boolean isUserSeeking = false;

    // ── Duration in milliseconds ──────────────────────────────────────────────
    private int durationMs = 0;

    // ── Children ──────────────────────────────────────────────────────────────
    private TextView   currentTimeView;
    private SeekBar    seekBar;
    private TextView   totalTimeView;
    private TextView   speedLabelView;
    private ImageButton playPauseBtn;
    private ImageButton repeatBtn;

    // ── Speed picker popup ────────────────────────────────────────────────────
    private PopupWindow speedPickerPopup;
    private long speedPickerDismissTime = 0;

    // ── Constructors ──────────────────────────────────────────────────────────

    public PlaybackBar(Context context) {
        super(context);
        init(context, null);
    }

    public PlaybackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PlaybackBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    // ── Lifecycle: dismiss popup if view is removed while it is showing ───────

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (speedPickerPopup != null && speedPickerPopup.isShowing()) {
            speedPickerPopup.dismiss();
        }
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_playback_bar, this);

        // Bind children
        currentTimeView = findViewById(R.id.pb_current_time);
        seekBar         = findViewById(R.id.pb_seek_bar);
        seekBar.setMax(SEEKBAR_VIRTUAL_MAX);
        totalTimeView   = findViewById(R.id.pb_total_time);
        speedLabelView  = findViewById(R.id.pb_speed_label);
        playPauseBtn    = findViewById(R.id.pb_play_pause);
        repeatBtn       = findViewById(R.id.pb_repeat_btn);

        // Use the custom thumb drawable
        seekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.pb_thumb));

        // ── Parse attributes ──────────────────────────────────────────────────
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlaybackBar);
            try {
                // Both default to true when the attribute is absent.
                isActive   = a.getBoolean(R.styleable.PlaybackBar_pb_isActive, true);
                showRepeat = a.getBoolean(R.styleable.PlaybackBar_pb_showRepeat, true);
            } finally {
                a.recycle();
            }
        }

        // Always sync with global speed
        currentSpeedIndex = MainActivity.sound_speed_index;

        // Apply initial visibility / active state
        repeatBtn.setVisibility(showRepeat ? VISIBLE : GONE);

        // ── Click listeners ───────────────────────────────────────────────────
        speedLabelView.setOnClickListener(this::showSpeedPicker);

        playPauseBtn.setOnClickListener(v -> {
            if (listener != null) listener.onPlayPauseClicked();
        });

        repeatBtn.setOnClickListener(v -> {
            // Toggled locally first, so the icon updates even when no listener is attached.
            isRepeatEnabled = !isRepeatEnabled;
            updateRepeatIcon();
            if (listener != null) listener.onRepeatToggled(isRepeatEnabled);
        });

        // ── Seek bar ──────────────────────────────────────────────────────────
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser && durationMs > 0) {
                    // The live label only updates for user drags; programmatic progress changes
                    // come from setCurrentPositionMs, which sets the label itself. Progress 250 on
                    // 8,000 ms shows 2.0 s.
                    float seekSeconds = (progress / (float) SEEKBAR_VIRTUAL_MAX)
                            * (durationMs / 1000f);
                    currentTimeView.setText(formatTime(durationMs / 1000, seekSeconds));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { isUserSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                isUserSeeking = false;
                if (listener != null && durationMs > 0) {
                    // Widened to long because progress × durationMs overflows int once the
                    // duration passes about 2,147,483 ms (roughly 35.8 minutes). For example,
                    // progress 500 of 1000 on 90,000 ms gives 45,000 ms. This is reported once on
                    // release, never during the drag.
                    int seekMs = (int) ((long) sb.getProgress() * durationMs / (long) SEEKBAR_VIRTUAL_MAX);
                    listener.onSeekTo(seekMs);
                }
            }
        });

        // Initial icon state
        updateSpeedLabel();
        updatePlayPauseIcon();
        updateRepeatIcon();
        // Applied without animation so the bar starts at its final alpha instead of fading in on
        // creation.
        applyActiveState(false);
    }

    // ── Speed picker popup ────────────────────────────────────────────────────

    private void showSpeedPicker(View anchor) {
        // A tap outside the popup dismisses it and can then land on this label. Ignoring clicks
        // within 200 ms of the last dismiss keeps that same tap from reopening it.
        if (System.currentTimeMillis() - speedPickerDismissTime < 200) return;
        // Dismiss if already showing
        if (speedPickerPopup != null && speedPickerPopup.isShowing()) {
            speedPickerPopup.dismiss();
            return;
        }

        // Build the popup content
        LinearLayout popupLayout = new LinearLayout(getContext());
        popupLayout.setOrientation(LinearLayout.HORIZONTAL);
        int padH = dp(8);
        int padV = dp(6);
        popupLayout.setPadding(padH, padV, padH, padV);

        // Rounded corners + border
        GradientDrawable popupBg = new GradientDrawable();
        popupBg.setColor(getContext().getColor(R.color.pb_bg_active));
        popupBg.setStroke(dp(1), getContext().getColor(R.color.pb_track_active));
        popupBg.setCornerRadius(dp(10));
        popupLayout.setBackground(popupBg);

        // Ripple effect for selectable items
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        for (int i = 0; i < MainActivity.sound_speed_values.length; i++) {
            final int index = i;
            boolean isSelected = (i == currentSpeedIndex);

            TextView item = new TextView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // No end margin after the last item, so spacing appears only between items.
            if (i < MainActivity.sound_speed_values.length - 1) lp.setMarginEnd(dp(6));
            item.setLayoutParams(lp);

            item.setText(formatSpeed(MainActivity.sound_speed_values[i]));
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(10), dp(3), dp(10), dp(3));
            item.setTypeface(null, Typeface.BOLD);

            if (isSelected) {
                // Selected: pb_speed_label_bg with active speed color
                item.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.pb_speed_label_bg));
                item.setTextColor(getContext().getColor(R.color.pb_text_speed_active));
            } else {
                // Not selected: transparent with ripple on press
                item.setBackground(null);
                item.setTextColor(getContext().getColor(R.color.pb_text_time_active));
            }

            // Ripple foreground for all items
            item.setClickable(true);
            item.setForeground(ContextCompat.getDrawable(getContext(), outValue.resourceId));

            item.setOnClickListener(v -> {
                // The global speed is written before the listener fires, so a handler reading
                // MainActivity.sound_speed sees the new value. Other bars pick it up through
                // setPlaybackSpeed.
                MainActivity.sound_speed_index = index;
                MainActivity.sound_speed       = MainActivity.sound_speed_values[index];
                currentSpeedIndex              = index;
                updateSpeedLabel();
                if (listener != null) listener.onSpeedChanged(MainActivity.sound_speed_values[index]);
                // speedPickerPopup is assigned below, before any item can be clicked, so this
                // dismisses the popup built in this call.
                speedPickerPopup.dismiss();
            });

            popupLayout.addView(item);
        }

        // Measure the popup so we can center it
        popupLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth  = popupLayout.getMeasuredWidth();

        speedPickerPopup = new PopupWindow(popupLayout,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                false);
        speedPickerPopup.setTouchable(true);
        speedPickerPopup.setOutsideTouchable(true);
        speedPickerPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        speedPickerPopup.setElevation(dp(8));
        // Feeds the 200 ms reopen guard at the top of showSpeedPicker.
        speedPickerPopup.setOnDismissListener(() -> speedPickerDismissTime = System.currentTimeMillis());

        // Center the popup horizontally over the playback bar
        // Compute x offset from bar's left edge to horizontal center
        int[] barLocation = new int[2];
        getLocationInWindow(barLocation);
        int[] anchorLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        // showAsDropDown offsets from the anchor's left edge, so the anchor x is subtracted from
        // the bar-centred position. For example, a bar at 0 with width 1000, a popup 400 wide and
        // an anchor at 800 give 500 - 200 - 800 = -500.
        int xOffset = (barLocation[0] + getWidth() / 2) - (popupWidth / 2) - anchorLocation[0];

        speedPickerPopup.showAsDropDown(anchor, xOffset, dp(10));
    }

    private int dp(float dp) {
        // Rounds to the nearest pixel: 6 dp at density 2.625 is 15.75, giving 16.
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int findNearestSpeedIndex(float speed) {
        int nearest = MainActivity.sound_speed_index;
        float minDiff = Float.MAX_VALUE;
        for (int i = 0; i < MainActivity.sound_speed_values.length; i++) {
            float diff = Math.abs(MainActivity.sound_speed_values[i] - speed);
            if (diff < minDiff) { minDiff = diff; nearest = i; }
        }
        return nearest;
    }

    // ── Active / inactive ─────────────────────────────────────────────────────

    /**
     * Controls alpha + inner colours of the PlaybackBar.
     */
    public void setActive(boolean active) {
        // An unchanged state returns early so no redundant fade animation starts.
        if (isActive == active) return;
        isActive = active;
        applyActiveState(true);
    }

    private void applyActiveState(boolean animate) {
        // Inactive bars are dimmed to half alpha on top of the colour swap.
        float targetAlpha = isActive ? 1f : 0.5f;

        // Pick theme-aware colors programmatically
        int timeColor  = getContext().getColor(isActive
                ? R.color.pb_text_time_active : R.color.pb_text_time_inactive);
        int speedColor = getContext().getColor(isActive
                ? R.color.pb_text_speed_active : R.color.pb_text_speed_inactive);
        int trackColor = getContext().getColor(isActive
                ? R.color.pb_track_active   : R.color.pb_track_inactive);

        currentTimeView.setTextColor(timeColor);
        totalTimeView.setTextColor(timeColor);
        speedLabelView.setTextColor(speedColor);

        // Seek bar: only tint the progress; never touch thumb (custom drawable carries its own tint)
        seekBar.getProgressDrawable().mutate()
                .setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);

        if (animate) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), targetAlpha);
            anim.setDuration(150);
            anim.start();
        } else {
            setAlpha(targetAlpha);
        }
    }

    // ── Updates from outside ──────────────────────────────────────────────────

    /**
     * Convenience overload using float seconds.
     */
    public void setCurrentPosition(float seconds) {
        setCurrentPositionMs((int) (seconds * 1000));
    }

    /**
     * Precise millisecond variant.
     * Sets the virtual progress (0–1000) and updates the time label.
     */
    public void setCurrentPositionMs(int ms) {
        // Skipped while the user drags, so playback ticks don't pull the thumb from under the
        // finger. Also skipped while the duration is 0, so the mapping never divides by zero.
        if (isUserSeeking || durationMs <= 0) return;
        // This is the inverse of the seek mapping, also done in long to avoid overflow. For
        // example, 45,000 ms of 90,000 ms gives progress 500.
        int progress = (int) ((long) ms * SEEKBAR_VIRTUAL_MAX / (long) durationMs);
        seekBar.setProgress(progress);
        currentTimeView.setText(formatTime(durationMs / 1000, ms / 1000f));
    }

    /**
     * Set total duration in seconds.
     */
    public void setDuration(int durationSeconds) {
        setDurationMs(durationSeconds * 1000);
    }

    /**
     * Set total duration in milliseconds.
     */
    public void setDurationMs(int ms) {
        durationMs = ms;
        seekBar.setMax(SEEKBAR_VIRTUAL_MAX);
        // Resets the current label to the start. Both labels use whole total seconds to pick the
        // format, so 8,200 ms gives "0.0s" and "8.2s".
        currentTimeView.setText(formatTime(ms / 1000, 0));
        totalTimeView.setText(formatTime(ms / 1000, ms / 1000f));
    }

    /**
     * Set playback speed from external (only updates UI, no global state).
     */
    public void setPlaybackSpeed(float speed) {
        // Refresh the label from global state
        currentSpeedIndex = MainActivity.sound_speed_index;
        // The speed argument is not read; the label always follows MainActivity.sound_speed_index.
        updateSpeedLabel();
    }

    /**
     * Switch the play button between play and pause icons.
     */
    public void setPlaying(boolean playing) {
        this.isPlaying = playing;
        updatePlayPauseIcon();
    }

    /**
     * Set the repeat toggle state without firing the listener callback.
     */
    public void setRepeatEnabled(boolean enabled) {
        this.isRepeatEnabled = enabled;
        updateRepeatIcon();
    }

    /**
     * Show or hide the speed label dynamically.
     */
    public void setSpeedVisible(boolean visible) {
        speedLabelView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setListener(PlaybackBarListener listener) {
        this.listener = listener;
    }

    // ── Touch interception: only pass touches to children when active ─────────

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When inactive, consume all touches in the bar so children get none.
        return !isActive;
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private void updateSpeedLabel() {
        // currentSpeedIndex must be a valid index into MainActivity.sound_speed_values, or this
        // throws.
        speedLabelView.setText(formatSpeed(MainActivity.sound_speed_values[currentSpeedIndex]));
    }

    private String formatSpeed(float speed) {
        // Locale.ROOT keeps a dot as the decimal separator on every device, so 0.5 shows as
        // "0.5×".
        return String.format(Locale.ROOT, "%.1f×", speed);
    }

    private void updatePlayPauseIcon() {
        // The tint is reapplied with every icon swap so both drawables use pb_accent.
        playPauseBtn.setImageResource(isPlaying ? ICON_PAUSE : ICON_PLAY);
        playPauseBtn.setColorFilter(getContext().getColor(R.color.pb_accent),
                PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon() {
        // Tint explicitly for both states so the icon stays visible.
        int color = isRepeatEnabled
                ? getContext().getColor(R.color.pb_icon_repeat_on)
                : getContext().getColor(R.color.pb_icon_repeat_off);
        repeatBtn.setImageResource(ICON_REPEAT);
        repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        repeatBtn.invalidate();
    }

    /**
     * Formats current / total time using adaptive precision:
     *   < 10 s  → 1 decimal  e.g. "3.7s / 8.2s"
     *   10–59 s → whole number e.g. "25s / 59s"
     *   ≥ 60 s  → m:ss        e.g. "1:05 / 2:30"
     */
    private String formatTime(int totalSeconds, float currentSeconds) {
        // The format is chosen by the total, not the current time, so both labels share one style.
        // The whole-second branches truncate, so 25.9 s shows "25s".
        if (totalSeconds < 10) {
            return String.format(Locale.ROOT, "%.1fs", currentSeconds);
        } else if (totalSeconds < 60) {
            return String.format(Locale.ROOT, "%ds", (int) currentSeconds);
        } else {
            int mins = (int) currentSeconds / 60;
            int secs = (int) currentSeconds % 60;
            return String.format(Locale.ROOT, "%d:%02d", mins, secs);
        }
    }
}
