/*
 * Callback that reports which list position was clicked.
 */
package com.cmcm.letter.gallery.listener;

public interface OnRecyclerViewClickListener {
    void onItemClick(int position);
}
