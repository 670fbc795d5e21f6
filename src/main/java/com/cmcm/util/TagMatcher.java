/*
 * Locates hashtags and mentions in text and returns them as Tag records holding the matched text,
 * the mentioned uid (null for hashtags) and the start and end-exclusive offsets. Hashtags come
 * from a regex scan, in the order they appear in the text. Mentions are found by searching the
 * text for "@" plus each followed user's name, so their order follows the follow list, not the
 * text. Tag is Parcelable, writing and reading its four fields in one fixed order.
 */
package com.cmcm.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.dynamic.presenter.bo.FeedBO;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the #topics and the @mentions in a video description. A found tag keeps its text
 * ("#dance", "@Bo"), where it starts and ends in the description, and for a mention the uid of
 * the followed user it names.
 */
public class TagMatcher {

    private static final Pattern HASH_TAG = Pattern.compile("#[^\\s#@]+");

    public static class Tag implements Parcelable {
        public String content;
        public String uid;
        public int start;
        public int end;

        public Tag() {
        }

        public Tag(String content, String uid, int start, int end) {
            this.content = content;
            this.uid = uid;
            this.start = start;
            this.end = end;
        }

        /**
         * Must read the fields in the order writeToParcel writes them: content, uid, start, end.
         */
        protected Tag(Parcel in) {
            content = in.readString();
            uid = in.readString();
            start = in.readInt();
            end = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(content);
            dest.writeString(uid);
            dest.writeInt(start);
            dest.writeInt(end);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Tag> CREATOR = new Creator<Tag>() {
            @Override
            public Tag createFromParcel(Parcel in) {
                return new Tag(in);
            }

            @Override
            public Tag[] newArray(int size) {
                return new Tag[size];
            }
        };
    }

    /** Every "#word" in text, in order. */
    public List<Tag> matchTags(String text) {
        List<Tag> tags = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return tags;
        }
        Matcher m = HASH_TAG.matcher(text);
        while (m.find()) {
            // end is exclusive, so "hi #dance" gives start 3 and end 9.
            tags.add(new Tag(m.group(), null, m.start(), m.end()));
        }
        return tags;
    }

    /** Every "@name" in text whose name is one of the followed users, with that user's uid. */
    public static List<Tag> matchMentions(String text, List<FeedBO.FollowNameTag> follows) {
        List<Tag> tags = new ArrayList<>();
        // A null follow list means no mentions can be named, so an empty list is returned.
        if (TextUtils.isEmpty(text) || follows == null) {
            return tags;
        }
        for (FeedBO.FollowNameTag follow : follows) {
            // Followed users with no name are skipped, since "@" alone would match every "@" in
            // the text.
            if (follow == null || TextUtils.isEmpty(follow.name)) {
                continue;
            }
            String mention = "@" + follow.name;
            int from = 0;
            int at;
            while ((at = text.indexOf(mention, from)) >= 0) {
                tags.add(new Tag(mention, follow.uid, at, at + mention.length()));
                // The search resumes just after each match, so "@Bo@Bo" yields tags at 0 and 3; a
                // name listed twice in follows adds its matches twice.
                from = at + mention.length();
            }
        }
        return tags;
    }

    /**
     * Same result as matchMentions, under another name.
     */
    public static List<Tag> matchFollowNameTags(String text, List<FeedBO.FollowNameTag> follows) {
        return matchMentions(text, follows);
    }

    public static List<Tag> matchFollowNames(String text, List<FeedBO.FollowNameTag> follows) {
        return matchMentions(text, follows);
    }
}
