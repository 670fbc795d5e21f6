/*
 * Holds a uid list and a lowercase word list read from cloud config. reload fetches both
 * comma-separated strings, and applyConfig replaces all state under the write lock. containsUid
 * reads that state under the read lock. Words are kept both in one set and bucketed by their first
 * character, in package-visible fields.
 */
package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;

import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WordBase {
    /**
     * When the uid list is exactly this one entry, every uid matches; reload substitutes it when
     * no uid key is set.
     */
    private static final String UIDS_FORBID_ANY_UID_FLAG = "***ANY-UID***";
    HashSet<String> allWords = new HashSet();
    private boolean anyUid = false;
    private int configType = 3;
    private String configModule;
    private HashSet<String> uids = new HashSet();
    private String uidKey;
    HashMap<Character, HashSet<String>> wordsByFirstChar = new HashMap();
    private String wordKey;
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public WordBase(String module, String uidKey, String wordKey) {
        this.configModule = module;
        this.uidKey = uidKey;
        this.wordKey = wordKey;
    }

    public final void reload() {
        String uidStr;
        if (TextUtils.isEmpty(this.uidKey)) {
            uidStr = UIDS_FORBID_ANY_UID_FLAG;
        } else {
            uidStr = CloudConfigExtra.getStringValue(Integer.valueOf(this.configType), this.configModule, this.uidKey, "");
        }
        String wordStr = CloudConfigExtra.getStringValue(Integer.valueOf(this.configType), this.configModule, this.wordKey, "");
        // An empty config value splits into a single empty entry, which both lists drop, leaving
        // no uids or no words.
        applyConfig(uidStr.split(","), wordStr.split(","));
    }

    private void applyConfig(String[] uids, String[] words) {
        int i = 0;
        this.lock.writeLock().lock();
        this.allWords.clear();
        this.wordsByFirstChar.clear();
        this.uids.clear();
        this.anyUid = false;
        if (uids != null) {
            if (uids.length == 1 && UIDS_FORBID_ANY_UID_FLAG.equals(uids[0])) {
                this.anyUid = true;
            } else {
                int length = uids.length;
                while (i < length) {
                    String u = uids[i];
                    if (u != null) {
                        // Uids are trimmed before they are stored, but words are only lowercased,
                        // so spaces around a word stay part of it.
                        u = u.trim();
                        if (u.length() != 0) {
                            this.uids.add(u);
                        }
                    }
                    i++;
                }
            }
        }
        if (words != null) {
            i = words.length;
            for (int j = 0; j < i; j++) {
                String w = words[j];
                if (!TextUtils.isEmpty(w)) {
                    w = w.toLowerCase();
                    this.allWords.add(w);
                    // The bucket key is the first character after lowercasing, so "Spam" is stored
                    // as "spam" under 's'.
                    char c = w.charAt(0);
                    HashSet<String> arr = this.wordsByFirstChar.get(Character.valueOf(c));
                    if (arr == null) {
                        arr = new HashSet();
                        this.wordsByFirstChar.put(Character.valueOf(c), arr);
                    }
                    arr.add(w);
                }
            }
        }
        this.lock.writeLock().unlock();
    }

    /**
     * With anyUid set this returns true for every uid, even null; otherwise a null or empty uid
     * never matches.
     */
    public final boolean containsUid(String checkUid) {
        boolean contains = false;
        this.lock.readLock().lock();
        if (this.anyUid || (!TextUtils.isEmpty(checkUid) && this.uids.contains(checkUid))) {
            contains = true;
        }
        this.lock.readLock().unlock();
        return contains;
    }
}
