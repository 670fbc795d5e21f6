package com.cmcm.letter.Presenter;

import com.cmcm.bean.WrapListBean;

/**
 * A screen that shows a paged list: its loading, content, no-data and error states.
 */
public interface IListDisplay {

    void showLoadingLayout(boolean fromHeader);

    void hideLoadingLayout();

    void showContentLayout(WrapListBean bean, boolean fromHeader);

    void hideContentLayout();

    void showNoDataLayout();

    void hideNoDataLayout();

    void showErrorLayout(int errorType, boolean fromHeader);

    void hideErrorLayout();
}
