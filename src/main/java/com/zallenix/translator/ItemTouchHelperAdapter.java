/*
 * Callbacks an adapter implements to remove or reorder rows by position.
 */
package com.zallenix.translator;

public interface ItemTouchHelperAdapter {
    void onItemDismiss(int position);
    void onItemMove(int fromPosition, int toPosition);
}
