package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class RepeatCharsRemover implements IWordGenerator {
    private IWordGenerator source;
    private Queue<String> pending = new LinkedList();

    public RepeatCharsRemover(IWordGenerator source) {
        this.source = source;
    }

    @Override
    public final String nextWord() {
        String ret = null;
        if (pending.size() > 0) {
            ret = pending.poll();
        }
        if (ret == null && this.source != null) {
            ret = this.source.nextWord();
            if (!TextUtils.isEmpty(ret)) {
                addRepeatVariants(ret);
            }
        }
        return ret;
    }

    /**
     * Queues the word with every run of repeated characters collapsed to one,
     * followed by variants that keep two characters of a single run.
     */
    private void addRepeatVariants(String word) {
        ArrayList<Pair<Integer, Integer>> removeList = new ArrayList();
        int i;
        int chCount = i = 0;
        int runStart = -1;
        char sameCh = '\u0000';
        char ch = '\u0000';
        int wLen = word.length();
        while (i <= wLen) {
            if (i == wLen) {
                ch = '\u0000';
            } else {
                ch = word.charAt(i);
            }
            if (ch == sameCh) {
                chCount++;
            } else {
                if (chCount > 1) {
                    removeList.add(new Pair(Integer.valueOf(runStart), Integer.valueOf(chCount)));
                }
                sameCh = ch;
                chCount = 1;
                runStart = i;
            }
            i++;
        }
        if (removeList.size() > 0) {
            ArrayList<Integer> pos = new ArrayList();
            int last = 0;
            StringBuilder sb = new StringBuilder();
            int total = 0;
            Iterator rangeIterator = removeList.iterator();
            while (rangeIterator.hasNext()) {
                Pair<Integer, Integer> removeRange = (Pair) rangeIterator.next();
                sb.append(word.substring(last, removeRange.first.intValue() + 1));
                total += removeRange.first.intValue() + 1;
                total -= last;
                pos.add(Integer.valueOf(total - 1));
                last = removeRange.first.intValue() + removeRange.second.intValue();
            }
            if (last < wLen) {
                sb.append(word.substring(last));
            }
            String reduced = sb.toString();
            pending.add(reduced);
            Iterator posIterator = pos.iterator();
            while (posIterator.hasNext()) {
                int p = ((Integer) posIterator.next()).intValue();
                pending.add(reduced.substring(0, p) + reduced.charAt(p) + reduced.substring(p));
            }
        }
    }
}
