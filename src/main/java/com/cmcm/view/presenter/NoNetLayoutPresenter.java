package com.cmcm.view.presenter;

import android.view.View;

import com.cmcm.shorts.R;

/**
 * The "no network" view (id no_net_layout) inside a page's root view, with a retry button.
 */
public class NoNetLayoutPresenter extends NoNetViewPresenter {

  public NoNetLayoutPresenter(View rootView) {
    super(rootView.findViewById(R.id.no_net_layout));
    init();
  }
}
