/*
 * Shows one highlighted comment as an avatar and a line of text. Every constructor chains to the
 * three-argument one, which inflates the item layout into this view. setData then fills both views
 * from a CommentBO.
 */
package com.cmcm.dynamic.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.shorts.R;
import com.cmcm.user.view.RoundImageView;

public class GodCommentView extends LinearLayout{
    private Context context;
    private RoundImageView avatarView;
    private TextView contentView;

    public GodCommentView(Context context) {
        // Chains through the two-argument constructor with null attributes and default style 0.
        this(context, null);
    }

    public GodCommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GodCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.item_short_video_comment_god_view, this);
        avatarView = (RoundImageView) findViewById(R.id.img_avatar);
        contentView = (TextView) findViewById(R.id.content_tv);
    }

    public void setData(CommentBO data) {
        // A null comment leaves whatever avatar and text were shown before.
        if (data == null) {
            return;
        }

        // default_icon is the drawable passed along with the avatar URL to loadImage.
        avatarView.loadImage(data.userAvatarUrl, R.drawable.default_icon);
        avatarView.setVirefiedType(data.userVerifyInfo);
        contentView.setText(data.content);
    }
}
