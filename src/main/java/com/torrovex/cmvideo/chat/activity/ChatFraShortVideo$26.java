/*
 * Click listener for a tag. When the fragment has a feed whose mPermissionType is not 1, it opens
 * VideoTagActivity with the tag's content as the title extra and records action 23.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.Intent;
import android.view.View;

import com.cmcm.user.VideoTagActivity;
import com.cmcm.util.TagMatcher;

final class ChatFraShortVideo$26 implements View.OnClickListener {
    final TagMatcher.Tag tag;
    final ChatFraShortVideo fragment;

    ChatFraShortVideo$26(ChatFraShortVideo fragment, TagMatcher.Tag tag) {
        this.fragment = fragment;
        this.tag = tag;
    }

    @Override
    public final void onClick(View view) {
        // A null feed or a permission type of 1 makes the click do nothing: no activity is started
        // and no action is tracked.
        if (this.fragment.feed != null && this.fragment.feed.mPermissionType != 1) {
            Intent intent = new Intent(this.fragment.getActivity(), VideoTagActivity.class);
            intent.putExtra(VideoTagActivity.EXTRA_TAG_TITLE, this.tag.content);
            this.fragment.startActivity(intent);
            this.fragment.trackAction(23);
        }
    }
}
