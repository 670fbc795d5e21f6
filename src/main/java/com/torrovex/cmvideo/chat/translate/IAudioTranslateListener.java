/*
 * Callbacks that receive spoken-translation items, the stop notice and the timeout from the
 * controller.
 */
package com.torrovex.cmvideo.chat.translate;

import com.torrovex.cmvideo.chat.translate.message.TranslateData;

public interface IAudioTranslateListener {
    void onDataReady(TranslateData data);

    void onTranslateStopped();

    void onTimeout();
}
