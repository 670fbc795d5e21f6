/*
 * Reports whether a message contains any word from its WordBase, ignoring punctuation and case.
 * Text is stripped by CJKTextFilter and lowercased. Then, at each index, the words indexed under
 * that index's character are checked with startsWith. reload replaces the word base under a write
 * lock, so searches see either the old words or the new ones.
 */
package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CommonCJKTextSearcher implements ITextSearcher {
    /**
     * Guards wordBase against a reload during a search; the search also takes wordBase's own read
     * lock around each map lookup.
     */
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected CJKTextFilter filter = new CJKTextFilter();
    protected WordBase wordBase = new WordBase("sensitive_words", null, "sensitive_words_content_wss");

    @Override
    public final void reload() {
        lock.writeLock().lock();
        wordBase.reload();
        lock.writeLock().unlock();
    }

    @Override
    public final boolean containsSensitive(String text, String uid) {
        lock.readLock().lock();

        boolean result = false;

        // Empty text, or a uid that the word base does not accept, gives false without searching.
        if (!TextUtils.isEmpty(text) && wordBase.containsUid(uid)) {
            // Example: "Ba-a d" strips to "Bad" and lowercases to "bad", so a stored "bad"
            // matches. Stored words with doubled letters can never match, because stripping
            // collapses repeats.
            String filterText = CJKTextFilter.stripPunctuation(text);

            if (!TextUtils.isEmpty(filterText)) {
                String lowerText = filterText.toLowerCase();
                final int length = lowerText.length();
                for (int i = 0; i < length; i++) {
                    // check if the text contains a sensitive word start from i
                    String sensitiveWord = null;
                    if (!TextUtils.isEmpty(lowerText) && i >= 0 && i < lowerText.length()) {
                        char c = lowerText.charAt(i);
                        wordBase.lock.readLock().lock();
                        // Stored words are only found if they are lowercase and indexed under
                        // their first char.
                        HashSet<String> candidates = wordBase.wordsByFirstChar.get(c);
                        if (candidates != null) {
                            for (String word : candidates) {
                                if (lowerText.startsWith(word, i)) {
                                    sensitiveWord = word;
                                    break;
                                }
                            }
                        }
                        wordBase.lock.readLock().unlock();
                    }
                    if (sensitiveWord != null) {
                        result = true;
                        break;
                    }
                }
            }
        }

        lock.readLock().unlock();

        new StringBuilder().append('[').append(getClass().getSimpleName()).append("] ").append(result);

        return result;
    }
}
