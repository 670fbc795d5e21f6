package com.torrovex.cmvideo.chat.wordcheck;

/**
 * Hands out the words of a text one by one; null at the end.
 */
public interface IWordGenerator {
    String nextWord();
}
