package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;

public class CommonUnicodeSearcher implements ITextSearcher {
    String keyword = "";

    @SuppressWarnings("UnusedParameters")
    @Override
    public final boolean containsSensitive(String msg, String params) {
        boolean result = !TextUtils.isEmpty(msg) && !TextUtils.isEmpty(keyword) && msg.contains(keyword);

        new StringBuilder().append('[').append(getClass().getSimpleName()).append("] ").append(result);

        return result;
    }

    @Override
    public final void reload() {
    }
}
