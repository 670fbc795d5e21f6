/*
 * Lazily created singleton that asks a fixed set of text searchers whether content holds sensitive
 * text for a uid. The constructor builds seven searchers and places them in two ordered lists. The
 * normal list uses the regular English searchers and the fast list uses their fast counterparts,
 * while the CJK and Unicode searchers appear in both. isMatch picks one list and stops at the
 * first positive answer.
 */
package com.torrovex.cmvideo.chat.wordcheck;

import java.util.ArrayList;
import java.util.HashSet;

public class WordChecker {
    private static WordChecker instance = null;
    private static final Object instanceLock = new Object();
    private ArrayList<ITextSearcher> fastSearchers = new ArrayList();
    public final Object lock = new Object();
    private ArrayList<ITextSearcher> normalSearchers = new ArrayList();
    /**
     * Holds all seven searchers, including both English variants.
     */
    public HashSet<ITextSearcher> searchers = new HashSet();

    public enum MatchAlgorithm {
        MATCH_BY_SPLITTING_WORDS,
        MATCH_BY_REGEX
    }

    public static WordChecker getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new WordChecker();
            }
            return instance;
        }
    }

    private WordChecker() {
        CommonEnglishTextSearcher commonEnglish = new CommonEnglishTextSearcher();
        CommonEnglishTextFastSearcher commonEnglishFast = new CommonEnglishTextFastSearcher();
        CommonCJKTextSearcher commonCJK = new CommonCJKTextSearcher();
        HostSpecificEnglishTextSearcher hostEnglish = new HostSpecificEnglishTextSearcher();
        HostSpecificEnglishTextFastSearcher hostEnglishFast = new HostSpecificEnglishTextFastSearcher();
        HostSpecificCJKTextSearcher hostCJK = new HostSpecificCJKTextSearcher();
        CommonUnicodeSearcher commonUnicode = new CommonUnicodeSearcher();
        this.searchers.add(commonEnglish);
        this.searchers.add(commonEnglishFast);
        this.searchers.add(commonCJK);
        this.searchers.add(hostEnglish);
        this.searchers.add(hostEnglishFast);
        this.searchers.add(hostCJK);
        this.searchers.add(commonUnicode);
        this.normalSearchers.add(commonEnglish);
        this.normalSearchers.add(commonCJK);
        this.normalSearchers.add(hostEnglish);
        this.normalSearchers.add(hostCJK);
        this.normalSearchers.add(commonUnicode);
        this.fastSearchers.add(commonEnglishFast);
        this.fastSearchers.add(commonCJK);
        this.fastSearchers.add(hostEnglishFast);
        this.fastSearchers.add(hostCJK);
        this.fastSearchers.add(commonUnicode);
    }

    /**
     * Searchers are asked in insertion order, and later ones are skipped once one reports a match;
     * false means every searcher in the chosen list declined.
     */
    public final boolean isMatch(String content, String uid, boolean fastMatch) {
        for (ITextSearcher searcher : fastMatch ? this.fastSearchers : this.normalSearchers) {
            if (searcher.containsSensitive(content, uid)) {
                return true;
            }
        }
        return false;
    }
}
