package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;

public class CommonUnicodeSearcher implements ITextSearcher {
    String keyword = "";

    @SuppressWarnings("UnusedParameters")
    @Override
    public final boolean containsSensitive(String msg, String params) {
        // keyword came without its character ("" is in every text): an empty keyword matches nothing
        boolean result = !TextUtils.isEmpty(msg) && !keyword.isEmpty() && msg.contains(keyword);

        new StringBuilder().append('[').append(getClass().getSimpleName()).append("] ").append(result);

        return result;
    }

    @Override
    public final void reload() {
    }
}
