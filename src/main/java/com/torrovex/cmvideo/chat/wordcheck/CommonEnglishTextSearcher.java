/*
 * Finds sensitive words anywhere in a message with one regular expression. reload rebuilds the
 * expression from every word in the WordBase, where each word becomes a pattern that lets each of
 * its characters repeat, and the words are joined with '|'. containsSensitive lowercases the text
 * and runs find(). The pattern is swapped under the write lock and read under the read lock.
 */
package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

public class CommonEnglishTextSearcher implements ITextSearcher {
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected Pattern pattern;
    protected WordBase wordBase = new WordBase("sensitive_words", null, "sensitive_words_content");

    @Override
    public final void reload() {
        lock.writeLock().lock();
        wordBase.reload();

        // Stays null when no word produces a pattern, and containsSensitive then returns false; it
        // is also false before the first reload.
        pattern = null;
        HashSet<String> set = new HashSet<String>();
        set.clear();
        wordBase.lock.readLock().lock();
        // Copies the words under wordBase's read lock so the pattern is built from a stable
        // snapshot.
        set.addAll(wordBase.allWords);
        wordBase.lock.readLock().unlock();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        boolean isFirstWord = true;
        for (String word : set) {
            if (TextUtils.isEmpty(word)) {
                continue;
            }
            String escapedWord = escapeWord(word);
            if (TextUtils.isEmpty(escapedWord)) {
                continue;
            }
            if (!isFirstWord) {
                sb.append('|');
            }
            sb.append(escapedWord);
            isFirstWord = false;
        }
        sb.append("");
        // Compiling only after at least one word avoids an empty pattern, which would match every
        // text.
        if (!isFirstWord) {
            pattern = Pattern.compile(sb.toString());
        }
        lock.writeLock().unlock();
    }

    @Override
    public final boolean containsSensitive(String text, String uid) {
        lock.readLock().lock();

        boolean result = false;

        if (!TextUtils.isEmpty(text) && wordBase.containsUid(uid) && pattern != null) {
            String lowerText = text.toLowerCase();
            // find() matches inside longer words too: "b+a+d+" is found in "badge" and in "baaad".
            result = pattern.matcher(lowerText).find();
        }

        lock.readLock().unlock();

        new StringBuilder().append('[').append(getClass().getSimpleName()).append("] ").append(result);

        return result;
    }

    /**
     * Turns each character into a one-or-more repeat, for example "a.b" gives "a+\.+b+".
     */
    private static String escapeWord(String word) {
        if (TextUtils.isEmpty(word)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (i != 0) {
                sb.append("");
            }
            if (!Character.isLetterOrDigit(c)) {
                // Only non-letter, non-digit characters are escaped, which makes them literal; a
                // backslash before a digit would form a back-reference.
                sb.append('\\');
            }
            sb.append(c);
            sb.append('+');
        }

        return sb.toString();
    }
}
