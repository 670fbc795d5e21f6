/*
 * Parses '#'-prefixed tags out of text with the static parseTags and keeps per-account preferences
 * opened when the single private instance is built. parseTags returns TagBean entries whose start
 * and end are inclusive character indices and whose name includes the leading '#'.
 */
package com.cmcm.user.tag;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class TagManager {
	private Context context;
	private SharedPreferences prefs;
	private static TagManager instance;
	private final static char TAG_KEY = '#';
	private final static char SPACE_KEY = ' ';
	
	private TagManager() {
		context = BloodEyeApplication.getInstance();
		if(AccountManager.getInstance().isLoggedIn()) {
			// The file name carries the uid, so each account gets its own file; prefs stays null
			// when no one is logged in.
			prefs = context.getSharedPreferences("TAG_INFO_".concat(String.valueOf(AccountManager.getInstance().getUid())), Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * Extracts the '#'-prefixed tags of the source; a tag ends before the next '#' or space.
	 */
	public static List<TagBean> parseTags(String source) {
        List<TagBean> tagList = new ArrayList<TagBean>();
        tagList.clear();
        // Null or empty input gives null rather than an empty list, so callers must check for
        // null.
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        source.trim();
        char[] sourcesChar = source.toCharArray();
        int len = sourcesChar.length;
        for (int i = 0; i < len; i++) {
                if (sourcesChar[i] == TAG_KEY) {
                    int j;
                    for (j = i + 1; j < len; j++) {
                                if (sourcesChar[j] == TAG_KEY
                                        || sourcesChar[j] == SPACE_KEY) {
                                    // Steps back from the delimiter so j is the last character of
                                    // the tag itself.
                                    j--;
                                    break;
                                }
                    }

                    TagBean tagBean = new TagBean();
                    tagBean.start = i;
                    // When the scan runs off the end, j equals len and the tag is clamped to the
                    // last character.
                    if(j >= len){
                    	tagBean.end = len - 1;
                    } else {
                    	tagBean.end = j;
                    }
                    // A lone '#' gives start == end and is skipped. For example, "#ab #c" yields
                    // "#ab" (0..2) and "#c" (4..5), while "##" yields nothing.
                    if(tagBean.start < tagBean.end) {
                        tagBean.name = source.substring(i, tagBean.end + 1);
                        tagList.add(tagBean);
                        // Jumps past the tag, so the loop's i++ lands on the delimiter or ends the
                        // scan.
                        i = j;
                    }
                }

        }
        return tagList;
    }

    public interface TagCallBack {
    }
}
