/*
 * Plain view holder that wraps a header or footer view without binding anything.
 */
package com.cmcm.recyclelibrary.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerHeaderViewHolder  extends RecyclerView.ViewHolder {

  public RecyclerHeaderViewHolder(View itemView) {
    super(itemView);
  }
}
