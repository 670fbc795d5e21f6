/*
 * Listener with three callbacks: one when translation starts, one with the Result, and one on
 * failure with no details.
 */
package com.torrovex.cmvideo.chat.translate;

import com.torrovex.cmvideo.chat.translate.message.TextTranslateMessage;

public interface ITextTranslateListener {

    void onTranslateResult(TextTranslateMessage.Result result);

    void onTranslateStart();

    void onTranslateFailed();
}
