/*
 * Click handler that copies the popup's copyText to the clipboard when it is non-empty, then
 * dismisses the popup in every case.
 */
package com.cmcm.cmlive.activity.popwindow;

import android.text.TextUtils;
import android.view.View;

import com.cmcm.util.ClipboardUtils;

public final class CopyClickListener implements View.OnClickListener {
    final ChatCopyPop pop;

    public CopyClickListener(ChatCopyPop pop) {
        this.pop = pop;
    }

    @Override
    public final void onClick(View v) {
        if (!TextUtils.isEmpty(pop.copyText)) {
            ClipboardUtils.copyToClipboard(pop.copyText);
        }
        pop.dismiss();
    }
}
