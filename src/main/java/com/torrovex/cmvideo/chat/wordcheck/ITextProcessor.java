package com.torrovex.cmvideo.chat.wordcheck;

/**
 * Normalises a text before it is searched (punctuation stripped, leet spelling translated).
 */
public interface ITextProcessor {
}
