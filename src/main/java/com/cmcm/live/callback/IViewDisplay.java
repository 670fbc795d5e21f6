/*
 * View callback: reports visibility, hides, and shows a toast by message id.
 */
package com.cmcm.live.callback;

public interface IViewDisplay {
    boolean isVisible();
    void hide();
    void showToast(int messageId);
}
