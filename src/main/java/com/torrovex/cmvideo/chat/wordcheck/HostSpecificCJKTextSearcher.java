package com.torrovex.cmvideo.chat.wordcheck;

/**
 * The words that are sensitive only in the rooms of the hosts the cloud config lists.
 */
public class HostSpecificCJKTextSearcher extends CommonCJKTextSearcher {
    public HostSpecificCJKTextSearcher() {
        wordBase = new WordBase("sensitive_words", "host_sensitive_words_uids", "host_sensitive_words_content");
    }
}
