/*
 * Callbacks a PlaybackBar fires for play/pause taps, speed picks, repeat toggles and finished seek
 * drags.
 */
package com.zallenix.translator;

/**
 * Callback interface for PlaybackBar events.
 */
public interface PlaybackBarListener {
    void onPlayPauseClicked();
    void onSpeedChanged(float newSpeed);
    void onRepeatToggled(boolean enabled);
    void onSeekTo(int progressMs);
}
