package com.torrovex.cmvideo.chat.translate;

import com.torrovex.cmvideo.chat.translate.message.TextTranslateMessage;

public interface ITextTranslateListener {

    void onResult(TextTranslateMessage.Result result);

    void onStart();

    void onFinish();
}
