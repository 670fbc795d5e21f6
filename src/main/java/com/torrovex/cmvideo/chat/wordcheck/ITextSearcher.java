package com.torrovex.cmvideo.chat.wordcheck;

/**
 * Looks for sensitive words of one word list in a text.
 */
public interface ITextSearcher {
    // reads the word list again from the cloud config
    void reload();

    // uid: whose list applies; a list without uids applies to everyone
    boolean containsSensitive(String text, String uid);
}
