/*
 * Passes each word from the wrapped generator through unchanged until it returns null, then builds
 * joined forms of runs of short words from the collected words. A run of words at most
 * maxShortLength long becomes a WordGroup that remembers the word before the run and the long word
 * after it. Each group is expanded by bit patterns into concatenations, queued in results and
 * returned one per call. Once every group is spent, nextWord returns null, and the source is not
 * asked again after its first null.
 */
package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.Queue;

public class ShortWordsMerger implements IWordGenerator {
    private boolean allDone = false;
    private int groupIndex;
    private boolean groupsBuilt = false;
    private ArrayList<WordGroup> groups = new ArrayList();
    private int maxGroupSize;
    private int maxShortLength;
    private Queue<String> results = new LinkedList();
    private IWordGenerator source;
    private boolean sourceDone = false;
    private ArrayList<String> words = new ArrayList();

    /**
     * A run of consecutive short words with its neighbours: prefix is the word just before the run
     * (empty at the start of input), and suffix is the long word after it, left empty when the run
     * is cut by the size cap or by the end of input.
     */
    static final class WordGroup {
        public String prefix;
        public ArrayList<String> shortWords;
        public String suffix;

        private WordGroup() {
            this.shortWords = new ArrayList();
            this.prefix = "";
            this.suffix = "";
        }
    }

    public ShortWordsMerger(IWordGenerator source) {
        this.source = source;
        // Words of length 0 to 2 count as short, and a run is cut after 10 words, so a group never
        // needs more than 2^11 - 1 = 2047 patterns.
        this.maxShortLength = 2;
        this.maxGroupSize = 10;
    }

    @Override
    public final String nextWord() {
        String word = null;
        if (!(this.sourceDone || this.source == null)) {
            word = this.source.nextWord();
            if (word != null) {
                this.words.add(word);
            }
        }
        if (word != null) {
            return word;
        }
        this.sourceDone = true;
        if (!this.groupsBuilt) {
            this.groupsBuilt = true;
            WordGroup g = null;
            int groupSize = 0;
            boolean lastIsShort = false;
            int count = this.words.size();
            // The loop runs one step past the end with an empty word, which counts as short, so a
            // run that reaches the end of input is closed by the size-or-end check. Example:
            // "hello","a","b","world" gives one group with prefix "hello", short words a and b,
            // and suffix "world".
            for (int i = 0; i <= count; i++) {
                boolean isEnd;
                if (i >= count) {
                    isEnd = true;
                } else {
                    isEnd = false;
                }
                String w = isEnd ? "" : this.words.get(i);
                boolean isShort = w.length() <= this.maxShortLength;
                if (isShort) {
                    if (lastIsShort) {
                        if (!TextUtils.isEmpty(w)) {
                            g.shortWords.add(w);
                        }
                        groupSize++;
                        if (groupSize >= this.maxGroupSize || isEnd) {
                            addGroup(g);
                            lastIsShort = false;
                            g = null;
                            groupSize = 0;
                            // lastIsShort stays false here, so a following short word opens a new
                            // group whose prefix is the last short word of the closed one.
                            continue;
                        }
                    } else {
                        g = new WordGroup();
                        if (i > 0) {
                            g.prefix = this.words.get(i - 1);
                        }
                        if (!TextUtils.isEmpty(w)) {
                            g.shortWords.add(w);
                        }
                        groupSize = 1;
                    }
                } else if (lastIsShort) {
                    g.suffix = w;
                    addGroup(g);
                    lastIsShort = false;
                    g = null;
                    groupSize = 0;
                }
                lastIsShort = isShort;
            }
            this.groupIndex = 0;
        }
        while (this.results.isEmpty() && !this.allDone) {
            if (!this.allDone) {
                int gCount = this.groups.size();
                if (this.groupIndex >= gCount) {
                    this.allDone = true;
                } else {
                    WordGroup g2 = null;
                    while ((g2 == null || g2.shortWords.size() == 0) && this.groupIndex < gCount) {
                        g2 = this.groups.get(this.groupIndex);
                        this.groupIndex++;
                    }
                    if (g2 == null || g2.shortWords.size() == 0) {
                        this.allDone = true;
                    } else {
                        // every bit pattern decides which neighbouring words get joined
                        long limit = (1L << Math.min(g2.shortWords.size() + 1, 11)) - 1L;
                        long j = 1;
                        while (j <= limit) {
                            BitSet bin = new BitSet();
                            long n = j;
                            int k = 0;
                            while (n != 0) {
                                if (n % 2 != 0) {
                                    bin.set(k);
                                }
                                k++;
                                n >>>= 1;
                            }
                            emitCombinations(g2, bin);
                            j++;
                        }
                    }
                }
            }
        }
        if (this.results.size() > 0) {
            return this.results.poll();
        }
        return word;
    }

    private void addGroup(WordGroup g) {
        if (g != null) {
            this.groups.add(g);
        }
    }

    /**
     * Walks the bits up to the highest set one, starting from the prefix; a set bit appends word i
     * (the suffix once i reaches the group size) and a clear bit starts a new piece. Example with
     * prefix "ab", words "c","d" and suffix "xyz": pattern 5 queues "abc" then "dxyz", and pattern
     * 2 queues only "cd". The same string can be queued by several patterns; "abc" comes from both
     * 1 and 5.
     */
    private void emitCombinations(WordGroup g, BitSet bin) {
        String curCache = g.prefix;
        boolean canAppend = true;
        int shift = bin.length();
        for (int i = 0; i < shift; i++) {
            String newValue;
            if (i < g.shortWords.size()) {
                newValue = g.shortWords.get(i);
            } else {
                newValue = g.suffix;
            }
            if (bin.get(i)) {
                curCache = curCache + newValue;
                canAppend = true;
                if (i >= g.shortWords.size() || i >= shift - 1) {
                    this.results.add(curCache);
                }
            } else {
                // i > 0 keeps the untouched prefix from being queued alone when bit 0 is clear.
                if (canAppend && i > 0) {
                    this.results.add(curCache);
                }
                curCache = newValue;
                canAppend = false;
            }
        }
    }
}
