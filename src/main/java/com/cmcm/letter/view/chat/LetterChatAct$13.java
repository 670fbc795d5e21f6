/*
 * A thread that passes the activity's crop URI to the crop handler's onCompressed, so that call
 * runs on the new thread once it is started.
 */
package com.cmcm.letter.view.chat;

import org.hybridsquad.android.library.CropHandler;

final class LetterChatAct$13 extends Thread {
    final LetterChatAct activity;
    final CropHandler handler;

    LetterChatAct$13(LetterChatAct letterChatAct, CropHandler cropHandler) {
        this.activity = letterChatAct;
        this.handler = cropHandler;
    }

    @Override
    public final void run() {
        this.handler.onCompressed(this.activity.getCropParams().uri);
    }
}
