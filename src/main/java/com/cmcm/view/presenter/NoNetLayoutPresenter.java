package com.cmcm.view.presenter;

import android.view.View;

import com.cmcm.shorts.R;

/**
 * The "no network" view (id no_net_layout) inside a page's root view, with a retry button.
 */
public class NoNetLayoutPresenter {

  private final NoNetViewPresenter presenter;

  public NoNetLayoutPresenter(View rootView) {
    presenter = new NoNetViewPresenter(rootView.findViewById(R.id.no_net_layout));
    presenter.init();
  }

  public void setOnRetryClickListener(View.OnClickListener listener) {
    presenter.setOnRetryClickListener(listener);
  }

  public void showNoNet() {
    presenter.show();
  }

  public void hideNoNet() {
    presenter.hide();
  }
}
