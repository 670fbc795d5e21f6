/*
 * Checks a message word by word against the exact word set in its WordBase. The text is
 * leet-translated and lowercased, then fed through a SimpleWordSplitter, ShortWordsMerger and
 * RepeatCharsRemover chain whose nextWord results are looked up in allWords. The first hit returns
 * true.
 */
package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CommonEnglishTextFastSearcher implements ITextSearcher {
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected WordBase wordBase = new WordBase("sensitive_words", null, "sensitive_words_content");

    @Override
    public final void reload() {
        lock.writeLock().lock();
        wordBase.reload();
        lock.writeLock().unlock();
    }

    @Override
    public final boolean containsSensitive(String text, String uid) {
        // Empty text returns false before any lock is taken.
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        lock.readLock().lock();

        boolean result = false;

        if (wordBase.containsUid(uid)) {
            LeetTranslator translator = new LeetTranslator();
            String plainText = translator.translate(text).toLowerCase();
            SimpleWordSplitter splitter = new SimpleWordSplitter(plainText);
            ShortWordsMerger merger = new ShortWordsMerger(splitter);
            RepeatCharsRemover remover = new RepeatCharsRemover(merger);
            // Examines at most 4096 words, so words after that in a very long message are not
            // checked; a null word ends the loop early.
            for (int i = 0; i < 4096; i++) {
                String word = remover.nextWord();
                if (word == null) {
                    break;
                }
                if (TextUtils.isEmpty(word)) {
                    continue;
                }
                String lowerWord = word.toLowerCase();
                wordBase.lock.readLock().lock();
                // Whole-word set lookup: "badge" does not hit a stored "bad".
                result = !TextUtils.isEmpty(lowerWord) && wordBase.allWords.contains(lowerWord);
                wordBase.lock.readLock().unlock();
                if (result) {
                    break;
                }
            }
        }

        lock.readLock().unlock();

        new StringBuilder().append('[').append(getClass().getSimpleName()).append("] ").append(result);

        return result;
    }
}
