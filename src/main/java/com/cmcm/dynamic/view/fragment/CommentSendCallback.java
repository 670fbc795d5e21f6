/*
 * Handles the result of sending a new comment by building a local CommentBO from that result and
 * from the fragment's current user. The comment is added to the presenter's list whether or not
 * the send succeeded, so a failed send still shows up with isSendSuccess false. Only a successful
 * send updates the parent's counters. The list is then refreshed and scrolled, and the empty
 * prompt is toggled. The fragment must already have its currentUser, presenter and adapter set.
 */
package com.cmcm.dynamic.view.fragment;

import android.view.View;
import android.widget.Toast;

import com.cmcm.dynamic.model.CommentMessage;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;

/**
 * callback of comment send operation.
 */
final class CommentSendCallback implements AsyncActionCallback {

    final CommentFragment fragment;
    final String content;
    final CommentBO atComment;

    CommentSendCallback(CommentFragment fragment, String content, CommentBO atComment) {
        this.fragment = fragment;
        this.content = content;
        this.atComment = atComment;
    }

    @Override
    public void onResult(int code, Object data) {
        // A fresh object is built for every result; the server id is filled in only when code 1
        // comes with a CommentBean.
        final CommentBO commentBO = new CommentBO();
        if (code == 1) {
            if (data != null && data instanceof CommentMessage.CommentBean) {
                CommentMessage.CommentBean bean = (CommentMessage.CommentBean) data;
                commentBO.commentId = bean.commentId;
                commentBO.isSendSuccess = true;
            }
        } else if (code == 2) {
            commentBO.isSendSuccess = false;
            Toast.makeText(fragment.act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
        }
        else if(code == 4) {
            commentBO.isSendSuccess = false;
            Toast.makeText(fragment.act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
        }
        // Author fields always come from the signed-in account, so the fragment must have passed
        // onViewCreated.
        commentBO.userId = fragment.currentUser.uid;
        commentBO.userAvatarUrl = fragment.currentUser.bigHeadImgUrl;
        commentBO.userName = fragment.currentUser.nickName;
        commentBO.userLevel = (int) fragment.currentUser.mUserLevel;
        commentBO.userVerifyInfo = fragment.currentUser.is_verified;
        // onDelete uses this timestamp to hold back deletes made within 5 s of sending.
        commentBO.localTime = System.currentTimeMillis();
        commentBO.content = content;
        // Replies copy the target comment's author and id; without a target the comment is
        // addressed to the content itself.
        if (atComment != null) {
            commentBO.type = CommentBO.CommentType.AT_SOMEONE;
            commentBO.atUserId = atComment.userId;
            commentBO.atUserName = atComment.userName;
            commentBO.atUserLevel = atComment.userLevel;
            commentBO.atCommentId = atComment.commentId;
        } else {
            commentBO.type = CommentBO.CommentType.AT_CONTENT;
        }
        // Failed sends skip the parent update so the visible comment count does not grow.
        if (commentBO.isSendSuccess) {
            CommentFragment.updateParentComments(fragment, commentBO, true);
        }
        fragment.presenter.addComment(commentBO);
        fragment.adapter.notifyDataSetChanged();
        fragment.scrollToBottom();
        // After the add the list is normally non-empty, so this usually hides the empty prompt.
        if (fragment.presenter.config.commentBOs.size() == 0) {
            fragment.firstCommentLayout.setVisibility(View.VISIBLE);
        } else {
            fragment.firstCommentLayout.setVisibility(View.GONE);
        }
    }
}
