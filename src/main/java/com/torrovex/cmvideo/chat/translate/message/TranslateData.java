package com.torrovex.cmvideo.chat.translate.message;

public class TranslateData {

    public String target;
    public int type;

    public String source;
    public String text;
    // the sentence a partial result belongs to, 1 once it is final, and the recognised speech
    public String sentenceId;
    public int status;
    public String originalSpeech;

    /**
     * Equality depends only on text; target, type and source are ignored.
     */
    @Override
    public boolean equals(Object o) {
        TranslateData data = (TranslateData) o;
        return this.text.equals(data.text);
    }

}
