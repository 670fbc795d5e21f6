/*
 * Shows a grid of users to follow on a guide screen, split into sections by String titles.
 * setItems takes a mixed list of String titles and AnchorFriend entries, reports each user already
 * in state 1 to the listener, and refreshes. getItemViewType maps titles to type 1 and every other
 * item to a user cell, whose layout depends on the mode passed to the constructor. When the
 * adapter is attached to a GridLayoutManager, titles span three columns, and onBindViewHolder
 * sizes each user cell's left and right spacers by its column, using widths computed once in the
 * constructor.
 */
package com.cmcm.user.guide;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class NewGuideFollowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives selection changes from avatar taps, and the tap on the close view of the first
     * title, which is shown only in mode 3.
     */
    public interface SelectListener {
        void onUserSelected(AccountActionUtil.AnchorFriend user);
        void onUserDeselected(AccountActionUtil.AnchorFriend user);
        void onCloseClick();
    }

    private Context context;
    private LayoutInflater inflater;
    private SelectListener listener;
    private List<Object> items = new ArrayList<>();

    /**
     * Pixel widths for the left and right spacer views of a user cell, chosen per column in
     * onBindViewHolder.
     */
    private int centerWidth;
    private int leftWidth;
    private int rightWidth;

    /**
     * Picks the user cell layout (1, 2, or any other value for the card layout), the 20dp screen
     * margin and 64dp centre content width used for mode 3, and how titles are styled.
     */
    private int mode = 1;

    public NewGuideFollowAdapter(Context context, int mode, SelectListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.mode = mode;

        // Worked example, assuming dpToPx(1) gives 3 px on a 1080 px screen in mode 1:
        // displayWidth 1080, singleWidth 360, centerWidth (360-210)/2 = 75, leftWidth 123-75 = 48,
        // rightWidth 360-192-48 = 120.
        int displayWidth = DimenUtils.getScreenWidth() - DimenUtils.dpToPx(mode == 3 ? 20.0F : 0.0F);
        // Integer division drops any remainder, so the three columns can be a few pixels short of
        // the full width.
        int singleWidth = displayWidth / 3;
        centerWidth = (singleWidth - DimenUtils.dpToPx(mode == 3 ? 64.0F : 70.0F)) / 2;
        leftWidth = DimenUtils.dpToPx(41.0F) - centerWidth;
        rightWidth = singleWidth - DimenUtils.dpToPx(64.0F) - leftWidth;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list show up here.
     * Users that already have state 1 are reported as selected, so the listener's selection starts
     * out matching the check marks.
     */
    public final void setItems(List<Object> items){
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof AccountActionUtil.AnchorFriend) {
                if (((AccountActionUtil.AnchorFriend) items.get(i)).state == 1) {
                    listener.onUserSelected((AccountActionUtil.AnchorFriend) items.get(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a title. Types 2 and 3 both get a user cell. Views are inflated with a null
        // parent, so the root layout parameters from the XML are not applied.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_guide_follow_title_new, null);
            return new TitleViewHolder(view);
        } else {
            View view = mode == 1 ? inflater.inflate(R.layout.item_guide_follow_user_new, null) :
                    (mode == 2 ? inflater.inflate(R.layout.item_guide_follow_user_all, null) :
                            inflater.inflate(R.layout.item_guide_follow_user_new_card, null));
            return new UserViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {

            UserViewHolder userHolder = (UserViewHolder) holder;
            // Non-title positions are cast straight to AnchorFriend.
            final AccountActionUtil.AnchorFriend friend = (AccountActionUtil.AnchorFriend) (items.get(position));

            userHolder.avatarView.loadImage(friend.ainfo.headImgUrl, R.drawable.default_icon);
            userHolder.avatarView.setVirefiedType(friend.ainfo.is_verified);
            userHolder.avatarView.setLabelSize(DimenUtils.dpToPx(20.0F), DimenUtils.dpToPx(20.0F));
            userHolder.nameView.setText(friend.ainfo.nickName);
            userHolder.followerView.setText(UserUtils.formatCount(friend.ainfo.follower));
            // The check mark shows for any non-zero state, not only for 1.
            userHolder.selectView.setVisibility(friend.state != 0 ? View.VISIBLE : View.GONE);

            userHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener sees the state from before the tap. The state is then flipped
                    // between 0 and 1, and a full refresh redraws the check mark.
                    if(friend.state == 0) {
                        listener.onUserSelected(friend);
                    } else {
                        listener.onUserDeselected(friend);
                    }

                    friend.state = 1 - friend.state;
                    notifyDataSetChanged();
                }
            });

            // distance from the nearest title above decides the column
            int titlePosition = 0;
            // Walks back to the nearest title. Its distance picks the column: a user right after a
            // title has distance 1, giving mod 1 and the first column. For example, a title at 4
            // and a user at 7 give 3, so mod 0 and the third column. If no title precedes a user,
            // the distance stays 0, so that user is treated as third column.
            for (int i = position; i >=0; i--) {
                if (items.get(i) instanceof String) {
                    titlePosition = position - i;
                    break;
                }
            }
            int mod = titlePosition % 3;

            // First column. rightView gets leftWidth and leftView gets rightWidth; the local names
            // leftParams and rightParams refer to the opposite views. A missing layout parameter
            // just ends the bind, since this is the last step.
            if(mod == 1) {
                ViewGroup.LayoutParams leftParams = userHolder.rightView.getLayoutParams();
                if (leftParams != null) {
                    leftParams.width = leftWidth;
                    userHolder.rightView.setLayoutParams(leftParams);
                }

                ViewGroup.LayoutParams rightParams = userHolder.leftView.getLayoutParams();
                if (rightParams == null) {
                    return;
                }
                rightParams.width = rightWidth;
                userHolder.leftView.setLayoutParams(rightParams);
            } else if(mod == 0) {
                ViewGroup.LayoutParams leftParams = userHolder.rightView.getLayoutParams();
                if(leftParams != null) {
                    leftParams.width = rightWidth;
                    userHolder.rightView.setLayoutParams(leftParams);
                }

                ViewGroup.LayoutParams rightParams = userHolder.leftView.getLayoutParams();
                if(rightParams == null) {
                    return;
                }
                rightParams.width = leftWidth;
                userHolder.leftView.setLayoutParams(rightParams);
            } else {
                ViewGroup.LayoutParams leftParams = userHolder.rightView.getLayoutParams();
                if(leftParams != null) {
                    leftParams.width = centerWidth;
                    userHolder.rightView.setLayoutParams(leftParams);
                }

                ViewGroup.LayoutParams rightParams = userHolder.leftView.getLayoutParams();
                if(rightParams == null) {
                    return;
                }
                rightParams.width = centerWidth;
                userHolder.leftView.setLayoutParams(rightParams);
            }
        }
        else {
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            String title = (String)items.get(position);
            titleHolder.titleView.setText(title);

            // The close view is visible only on the title at position 0, and only in mode 3.
            titleHolder.closeView.setVisibility(position == 0 ? (mode == 3 ? View.VISIBLE : View.GONE) : View.GONE);
            titleHolder.closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseClick();
                }
            });

            // Mode 3 only recolours the text. Other modes pick a background by comparing the title
            // with localized strings, and any unmatched title gets the operate background.
            if(mode == 3) {
                titleHolder.titleView.setTextColor(context.getResources().getColor(R.color.blacklist_text_color_normal));
            } else {
                if (title.equals(context.getString(R.string.the_hottest))) {
                    titleHolder.titleView.setBackgroundResource(R.drawable.bg_guide_item_red_anchor);
                } else if (title.equals(context.getString(R.string.rising_star))) {
                    titleHolder.titleView.setBackgroundResource(R.drawable.bg_guide_item_new);
                } else if (title.equals(context.getString(R.string.popular_today))) {
                    titleHolder.titleView.setBackgroundResource(R.drawable.bg_guide_item_today);
                } else if (title.equals(context.getString(R.string.facebook_friends))) {
                    titleHolder.titleView.setBackgroundResource(R.drawable.bg_guide_item_fb);
                } else if (title.equals(context.getString(R.string.nearly_hot))) {
                    titleHolder.titleView.setBackgroundResource(R.drawable.bg_guide_item_nearly);
                } else {
                    titleHolder.titleView.setBackgroundResource(R.drawable.bg_guide_item_operate);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onCreateViewHolder and with the span lookup, both of which treat String
        // as the only title type.
        Object item = items.get(position);

        if (item instanceof String) {
            return 1;
        } else if (item instanceof AccountActionUtil.AnchorFriend) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The span lookup is installed only if a GridLayoutManager is already set when the adapter is
     * attached.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) manager);
            // titles span the whole row of three columns
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Three spans assumes the grid has three columns, matching the width maths in
                    // the constructor.
                    return (items.get(position) instanceof String) ? 3 : 1;
                }
            });
        }
    }

    final class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        View closeView;
        View container;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txt_guide_title);
            closeView = itemView.findViewById(R.id.txt_guide_close);
            container = itemView;

        }
    }

    /**
     * leftView and rightView are the spacers whose widths are set on each bind, so a recycled
     * holder always gets the widths for its current column.
     */
    final class UserViewHolder extends RecyclerView.ViewHolder{
        RoundImageView avatarView;
        TextView nameView;
        ImageView selectView;
        TextView followerView;

        View leftView;
        View centerView;
        View rightView;
        View rootView;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatarView = (RoundImageView) itemView.findViewById(R.id.guide_follow_user_avater);
            nameView = (TextView) itemView.findViewById(R.id.guide_follow_user_name);
            selectView = (ImageView) itemView.findViewById(R.id.guide_follow_user_select);
            followerView = (TextView)itemView.findViewById(R.id.guide_follow_user_follower);

            leftView = itemView.findViewById(R.id.guide_follow_left);
            rightView = itemView.findViewById(R.id.guide_follow_right);
            centerView = itemView.findViewById(R.id.guide_follow_view);

            rootView = itemView;
        }
    }
}
