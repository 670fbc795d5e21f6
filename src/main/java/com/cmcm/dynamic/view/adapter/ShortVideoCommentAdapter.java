/*
 * Feeds a list with comment rows built from the public `comments` list. `getView` picks a row type
 * and passes real comments to `getCommentView`. That method reuses rows through
 * `CommentViewHolder`, fills in avatar, name, time, content and like state, and shows either the
 * like control or a resend control. Every click is passed to the optional `Callback`. A like click
 * also changes the like count and `hasLike` in `comments` and redraws. Callers that change
 * `comments` must call `notifyDataSetChanged`, as with any `BaseAdapter`.
 */
package com.cmcm.dynamic.view.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.CommentPresenter;
import com.cmcm.dynamic.presenter.LikePresenter;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.dynamic.view.widget.ViewUtils;
import com.cmcm.shorts.R;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class ShortVideoCommentAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * `getViewTypeCount` reports 2, so two row types are valid: this one (1) and `BaseAdapter`'s
     * default type 0, used for null entries.
     */
    private final static int TYPE_COMMENT = 1;
    /**
     * Drives `getCount` and every row. Like clicks change its entries in place.
     */
    public List<CommentBO> comments = new ArrayList<CommentBO>();
    public List<CommentBO> pendingComments = new ArrayList<CommentBO>();

    /**
     * Used by the like handler to check the network and to show the offline toast.
     */
    Activity activity;

    private LayoutInflater inflater;
    private CommentPresenter commentPresenter;
    private LikePresenter likePresenter;
    private int sourceType;
    private String posterId;

    /**
     * Receives all user actions from the rows. `callback` may be null, and each call site checks
     * for that before calling.
     */
    public interface Callback {
        void onLikeClick(CommentBO bo);

        void onCommentClick(CommentBO bo, int position);

        void onResend(CommentBO bo);

        void onUserClick(String userId);
    }

    Callback callback;

    public ShortVideoCommentAdapter(Activity activity, CommentPresenter commentPresenter, LikePresenter presenter, int sourceType, String posterId, Callback callback) {
        this.activity = activity;
        this.commentPresenter = commentPresenter;
        this.likePresenter = presenter;
        this.sourceType = sourceType;
        this.posterId = posterId;
        this.callback = callback;
        // The inflater is taken from the application instance, not from the activity passed in.
        this.inflater = LayoutInflater.from(BloodEyeApplication.getInstance());
    }

    @Override
    public int getCount() {
        // Counts every entry, including null ones and ones marked `isDeleting`.
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are never served through the adapter; rows read `comments` directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A null entry falls through to `BaseAdapter`'s default type 0. `getView` turns that into an
     * empty row, so a null in `comments` doesn't crash binding.
     */
    @Override
    public int getItemViewType(int position) {
        CommentBO commentBO = comments.get(position);
        if (commentBO != null) {
            return TYPE_COMMENT;
        }
        return super.getItemViewType(position);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_COMMENT:
                return getCommentView(position, convertView, parent);
            default:
                // For type 0 this reuses the recycled view, or makes a blank `View`. For example,
                // a null at position 3 renders as an empty row.
                return convertView != null ? convertView : new View(parent.getContext());
        }
    }

    /**
     * 评论of消息视图
     */
    private View getCommentView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder viewHolder = null;
        if (convertView == null) {
            // A new row is inflated only when the list has none to recycle. The holder is stored
            // as the view's tag so later calls skip the `findViewById` lookups.
            convertView = inflater.inflate(R.layout.item_short_video_comment, null);
            viewHolder = new CommentViewHolder();
            viewHolder.detailedCommentLayout = convertView.findViewById(R.id.layout_detailed_comment);
            viewHolder.resendLayout = (ViewGroup) convertView.findViewById(R.id.layout_resend);
            viewHolder.avatarView = (RoundImageView) convertView.findViewById(R.id.img_avatar);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            viewHolder.contentText = (TextView) convertView.findViewById(R.id.txt_comment_content);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.txt_publish_time);
            viewHolder.dividerText = (TextView) convertView.findViewById(R.id.txt_divider);
            viewHolder.likeLayout = convertView.findViewById(R.id.layout_like);
            viewHolder.likeIcon = (ImageView) convertView.findViewById(R.id.iv_like);
            viewHolder.likeCountText = (TextView) convertView.findViewById(R.id.tv_like);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommentViewHolder) convertView.getTag();
        }
        if (viewHolder != null) {
            final CommentBO model = comments.get(position);
            // A comment being deleted hides its content and returns before any binding, so it
            // shows as an empty row.
            if (model.isDeleting) {
                viewHolder.detailedCommentLayout.setVisibility(View.GONE);
                return convertView;
            } else {
                // Visibility must be restored here, because a recycled row may have been hidden
                // for a deleting comment.
                viewHolder.detailedCommentLayout.setVisibility(View.VISIBLE);

            }
            // The model is kept in a keyed tag, so the click handler reads the comment bound to
            // this view when it is clicked.
            viewHolder.detailedCommentLayout.setTag(R.id.layout_detailed_comment, model);
            viewHolder.detailedCommentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onCommentClick((CommentBO) v.getTag(R.id.layout_detailed_comment), position);
                    }
                }
            });
            viewHolder.avatarView.loadImage(model.userAvatarUrl, R.drawable.default_icon);
            viewHolder.avatarView.setVirefiedType(model.userVerifyInfo);
            // The user id in the tag is what the adapter-level `onClick` reads for avatar taps.
            viewHolder.avatarView.setTag(model.userId);
            viewHolder.avatarView.setOnClickListener(this);

            // Both states are set on every bind because rows are recycled. Otherwise a previous
            // comment's like state would stay on the row.
            if (model.hasLike) {
                viewHolder.likeIcon.setSelected(true);
                viewHolder.likeCountText.setSelected(true);
            } else {
                viewHolder.likeIcon.setSelected(false);
                viewHolder.likeCountText.setSelected(false);
            }
            // The like control is made visible first and hidden only for failed sends. Without the
            // reset, a recycled row would keep it hidden.
            viewHolder.likeLayout.setVisibility(View.VISIBLE);
            if (model.isSendSuccess) {
                viewHolder.resendLayout.setVisibility(View.GONE);
            } else {
                viewHolder.resendLayout.setVisibility(View.VISIBLE);
                viewHolder.likeLayout.setVisibility(View.GONE);
                viewHolder.resendLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            // `onResend` fires once per failed comment. The flag is set after the
                            // first click, even with no callback, so later taps are ignored.
                            if (!model.isResending) {
                                callback.onResend(model);
                            }
                        }
                        model.isResending = true;
                    }
                });
            }
            viewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When offline, a toast is shown and nothing changes: neither the callback nor
                    // the local count is touched.
                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_net_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (callback != null) {
                        // The callback runs before the local toggle, so it still sees the
                        // comment's previous `hasLike`.
                        callback.onLikeClick(model);
                    }
                    // A temporary object carries the target id and the flipped state. Every entry
                    // with the same `commentId` is updated. For example, `likeCount` 5 with
                    // `hasLike` false becomes 6 with `hasLike` true, and a second click brings it
                    // back to 5.
                    CommentBO bo = new CommentBO();
                    bo.commentId = model.commentId;
                    bo.hasLike = !model.hasLike;
                    for (int i = 0; i < comments.size(); i++) {
                        if (TextUtils.equals(comments.get(i).commentId, bo.commentId)) {
                            if (bo.hasLike) {
                                comments.get(i).likeCount = comments.get(i).likeCount + 1;
                            } else {
                                comments.get(i).likeCount = comments.get(i).likeCount - 1;
                            }
                            comments.get(i).hasLike = bo.hasLike;
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            View.OnClickListener onNameClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onUserClick(model.userId);
                    }
                }
            };
            // This is handed to `styleReply` so that tapping the mentioned user reports `atUserId`
            // rather than the author.
            View.OnClickListener onAtUserClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onUserClick(model.atUserId);
                    }
                }
            };

            View.OnClickListener onCommentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onCommentClick(model, position);
                    }
                }
            };
            // `publishTime` is turned into elapsed-time text by `TimeUtil`.
            String timeDesc = TimeUtil.formatElapsedSeconds(model.publishTime);
            viewHolder.timeText.setText(timeDesc);
            String commentPoster = model.userName;
            // A comment by the post's author gets a suffix. With `posterId` equal to `userId`,
            // "name" becomes "name(Poster)". An empty `posterId` never matches.
            if (!TextUtils.isEmpty(posterId) && posterId.equals(model.userId)) {
                commentPoster = commentPoster + "(Poster)";
            }
            viewHolder.nameText.setText(commentPoster);

            viewHolder.likeCountText.setText(UserUtils.formatCount((int) model.likeCount));
            viewHolder.nameText.setOnClickListener(onNameClickListener);
            // `styleReply` fills the content text and wires both the comment listener and the
            // mentioned-user listener into it.
            ViewUtils.styleReply(viewHolder.contentText, model, onCommentClickListener, onAtUserClickListener);
            // The divider is hidden under the last row only. With 4 comments, position 3 is
            // `INVISIBLE`, which keeps its space. All other positions are reset to `VISIBLE` for
            // recycled rows.
            if (position == comments.size() - 1) {
                viewHolder.dividerText.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.dividerText.setVisibility(View.VISIBLE);
            }

        }
        return convertView;
    }

    /**
     * One listener is shared by every avatar. It reads the user id from the tag set during
     * binding.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_avatar:
                if (callback != null) {
                    callback.onUserClick((String) v.getTag());
                }
                break;
            default:
                break;
        }
    }

    /**
     * These view references are cached once per inflated row and reused while that row is
     * recycled.
     */
    static final class CommentViewHolder {
        View detailedCommentLayout;
        ViewGroup resendLayout;
        RoundImageView avatarView;
        TextView nameText;
        TextView timeText;
        TextView contentText;
        TextView dividerText;
        View likeLayout;
        ImageView likeIcon;
        TextView likeCountText;
    }
}
