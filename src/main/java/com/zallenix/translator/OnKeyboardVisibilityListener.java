/*
 * Single callback that receives a boolean visibility state whenever it changes.
 */
package com.zallenix.translator;

public interface OnKeyboardVisibilityListener {

    public void onVisibilityChanged(boolean visible);
}
