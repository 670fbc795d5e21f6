package com.torrovex.cmvideo.chat.translate.message;

public class TranslateCode {

    public String target;
    public String key;

    public String source;
    public String text;

    // the language for speech, for text, its name to show, and the matching Android language
    public String audioCode;
    public String textCode;
    public String showText;
    public String androidLanguage;

    /**
     * Equality depends only on the text language code; the other fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        TranslateCode data = (TranslateCode) o;
        return this.textCode.equals(data.textCode);
    }

}
