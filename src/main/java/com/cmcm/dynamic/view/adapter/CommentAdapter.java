/*
 * Renders the comments held by a CommentPresenter, one row per CommentBO in
 * presenter.config.commentBOs. The adapter reads that list on every call and keeps no copy of it.
 * Rows are recycled through a ViewHolder stored as the row's tag. The avatar and the row container
 * share the adapter's own onClick, which reads back the tags that getView sets. The resend area
 * and the user, mention and comment links inside the text get per-row listeners. Every click ends
 * in the Callback, which may be null.
 */
package com.cmcm.dynamic.view.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.CommentPresenter;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.dynamic.view.widget.ViewUtils;
import com.cmcm.shorts.R;
import com.cmcm.user.view.RoundImageView;

public class CommentAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * May be null. Every click path checks it before calling, so clicks are then ignored.
     */
    Callback callback = null;
    private LayoutInflater inflater = null;
    private CommentPresenter presenter = null;
    private int style;

    public interface Callback {
        void onCommentClick(CommentBO commentBO);

        void onResend(CommentBO commentBO);

        void onUserClick(String userId);
    }

    /**
     * s picks the colour scheme in getView: 1 and 2 are handled, and any other value keeps the
     * layout's default colours.
     */
    public CommentAdapter(CommentPresenter sp, int s, Callback cb) {
        this.presenter = sp;
        this.style = s;
        this.callback = cb;
        this.inflater = LayoutInflater.from(BloodEyeApplication.getInstance());
    }

    @Override // android.widget.Adapter
    public int getCount() {
        if (this.presenter != null) {
            return this.presenter.config.commentBOs.size();
        }
        return 0;
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        if (this.presenter != null) {
            return this.presenter.config.commentBOs.get(position);
        }
        return null;
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return 0;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            // Inflated with no parent.
            convertView = this.inflater.inflate(R.layout.item_detailed_comment, (ViewGroup) null);
            vh = new ViewHolder();
            vh.container = convertView.findViewById(R.id.layout_detailed_comment);
            vh.resendLayout = (ViewGroup) convertView.findViewById(R.id.layout_resend);
            vh.avatar = (RoundImageView) convertView.findViewById(R.id.img_avatar);
            vh.contentText = (TextView) convertView.findViewById(R.id.txt_comment_content);
            vh.timeText = (TextView) convertView.findViewById(R.id.txt_publish_time);
            vh.dividerView = (TextView) convertView.findViewById(R.id.txt_divider);
            vh.deleteDividerView = (TextView) convertView.findViewById(R.id.txt_divider_delete);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        if (vh != null) {
            final CommentBO bo = this.presenter.config.commentBOs.get(position);
            // A comment being deleted still takes up a position, but its container is hidden. The
            // early return skips the rebinding below, and the next normal bind sets the container
            // visible again.
            if (bo.isDeleting) {
                vh.container.setVisibility(View.GONE);
                return convertView;
            }
            vh.container.setVisibility(View.VISIBLE);
            // Stored under the container's own id as a key. onClick reads it back with the same
            // key to find the comment for a row click.
            vh.container.setTag(R.id.layout_detailed_comment, bo);
            vh.container.setOnClickListener(this);
            vh.avatar.loadImage(bo.userAvatarUrl, R.drawable.default_icon);
            vh.avatar.setVirefiedType(bo.userVerifyInfo);
            // The avatar's plain tag is the user id, which onClick casts back to String.
            vh.avatar.setTag(bo.userId);
            vh.avatar.setOnClickListener(this);
            if (bo.isSendSuccess) {
                vh.resendLayout.setVisibility(View.GONE);
            } else {
                vh.resendLayout.setVisibility(View.VISIBLE);
                // After the first tap isResending is true, so later taps do not call onResend
                // again. This adapter sets the flag even when no callback is set and never clears
                // it.
                vh.resendLayout.setOnClickListener(new View.OnClickListener() {

                    public final void onClick(View v) {
                        if (CommentAdapter.this.callback != null && !bo.isResending) {
                            CommentAdapter.this.callback.onResend(bo);
                        }
                        bo.isResending = true;
                    }
                });
            }
            // Each listener captures this row's comment. ViewUtils.styleComment attaches them to
            // the user name, the mentioned user and the comment body inside the content text.
            final CommentBO cbo = bo;
            View.OnClickListener userClick = new View.OnClickListener() {

                public final void onClick(View v) {
                    if (CommentAdapter.this.callback != null) {
                        CommentAdapter.this.callback.onUserClick(cbo.userId);
                    }
                }
            };
            final CommentBO cbo2 = bo;
            View.OnClickListener atClick2 = new View.OnClickListener() {

                public final void onClick(View v) {
                    if (CommentAdapter.this.callback != null) {
                        CommentAdapter.this.callback.onUserClick(cbo2.atUserId);
                    }
                }
            };
            final CommentBO cbo3 = bo;
            View.OnClickListener commentClick = new View.OnClickListener() {

                public final void onClick(View v) {
                    if (CommentAdapter.this.callback != null) {
                        CommentAdapter.this.callback.onCommentClick(cbo3);
                    }
                }
            };
            String timeText = TimeUtil.formatElapsedSeconds(bo.publishTime);
            // The value passed to styleComment is the reverse of the adapter style. Style 1 uses
            // grey time text with light dividers and passes 2. Style 2 uses translucent white and
            // passes 1. Any other style keeps the default colours and passes 2.
            int style2 = 2;
            if (this.style == 1) {
                vh.timeText.setTextColor(Color.parseColor("#99333333"));
                vh.dividerView.setBackgroundColor(Color.parseColor("#FFE0E0E0"));
                vh.deleteDividerView.setBackgroundColor(Color.parseColor("#FFE0E0E0"));
            } else if (this.style == 2) {
                vh.timeText.setTextColor(Color.parseColor("#99FFFFFF"));
                vh.dividerView.setBackgroundColor(Color.parseColor("#4DFFFFFF"));
                vh.deleteDividerView.setBackgroundColor(Color.parseColor("#4DFFFFFF"));
                style2 = 1;
            }
            vh.timeText.setText(timeText);
            ViewUtils.styleComment(vh.contentText, bo, style2, userClick, atClick2, commentClick);
        }
        return convertView;
    }

    /**
     * Handles only the avatar and the row container. The resend area and the text links use their
     * own listeners set in getView.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_avatar:
                if (this.callback != null) {
                    this.callback.onUserClick((String) v.getTag());
                    return;
                }
                return;
            case R.id.layout_detailed_comment:
                CommentBO cbo = (CommentBO) v.getTag(R.id.layout_detailed_comment);
                if (this.callback != null) {
                    this.callback.onCommentClick(cbo);
                    return;
                }
                return;
            default:
                return;
        }
    }

    final class ViewHolder {
        RoundImageView avatar;
        View container;
        TextView contentText;
        TextView deleteDividerView;
        TextView dividerView;
        ViewGroup resendLayout;
        TextView timeText;

        ViewHolder() {
        }
    }
}
