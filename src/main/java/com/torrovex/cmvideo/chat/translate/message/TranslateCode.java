package com.torrovex.cmvideo.chat.translate.message;

public class TranslateCode {

    public String target;
    public String key;

    public String source;
    public String text;

    /**
     * Equality depends only on key; target, source and text are ignored.
     */
    @Override
    public boolean equals(Object o) {
        TranslateCode data = (TranslateCode) o;
        return this.key.equals(data.key);
    }

}
