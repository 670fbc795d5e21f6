package com.torrovex.cmvideo.chat.translate.message;

public class TranslateData {

    public String target;
    public int type;

    public String source;
    public String text;

    /**
     * Equality depends only on text; target, type and source are ignored.
     */
    @Override
    public boolean equals(Object o) {
        TranslateData data = (TranslateData) o;
        return this.text.equals(data.text);
    }

}
