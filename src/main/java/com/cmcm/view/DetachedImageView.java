package com.cmcm.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The still picture over an inline video (the "resume" image), kept apart from the list item's
 * cover so the player can hide and show it on its own.
 */
public class DetachedImageView extends AppCompatImageView {

  public DetachedImageView(Context context) {
    super(context);
  }

  public DetachedImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
