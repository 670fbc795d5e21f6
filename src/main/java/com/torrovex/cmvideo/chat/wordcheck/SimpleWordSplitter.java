/*
 * Splits text into words in two passes and returns them in order, one per nextWord call, then
 * null.
 */
package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SimpleWordSplitter implements IWordGenerator {
    private int index;
    private ArrayList<String> words = new ArrayList();

    public SimpleWordSplitter(String text) {
        if (!TextUtils.isEmpty(text)) {
            // The two patterns differ only in '*': the first splits on it and the second keeps it
            // inside words, so "a*b c" yields a, b, c and then a*b. Only second-pass words missing
            // from the first pass are added, and the first pass may still repeat words.
            String[] removeAll = text.split("[ \\t\\n\\x0B\\f\\r\\.,;:/'!#&_<>\\^\\*\\(\\)\\-\\+\\?\"]+");
            String[] keepOnlyNum = text.split("[ \\t\\n\\x0B\\f\\r\\.,;:/'!#&_<>\\^\\(\\)\\-\\+\\?\"]+");
            Set<String> words1 = new HashSet();
            for (String w : removeAll) {
                this.words.add(w);
                words1.add(w);
            }
            for (String w2 : keepOnlyNum) {
                if (!words1.contains(w2)) {
                    this.words.add(w2);
                }
            }
        }
        this.index = -1;
    }

    @Override
    public final String nextWord() {
        this.index++;
        return (this.words == null || this.words.size() <= this.index) ? null : this.words.get(this.index);
    }
}
