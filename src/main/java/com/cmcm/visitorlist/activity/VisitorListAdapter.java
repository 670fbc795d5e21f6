/*
 * Binds visitor entries into rows that show an avatar, a name, the time since the visit, and
 * either a follow button or a settings button. The settings button appears only for the viewer's
 * own entry pinned at position 0. Each row's holder takes its clicks and does one of three things:
 * it opens a profile, toggles follow through FollowCommonManager, or opens a delete dialog. It
 * then reports a tracking event with action 1, 2 or 3. The activity fills the visitors list
 * directly. The constructor registers the adapter with EventBus so that follow changes made
 * elsewhere update matching rows, and the owner must unregister it.
 */
package com.cmcm.visitorlist.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.personal.fragment.UserInfoFragment;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.visitorlist.dialog.DeleteVisitorDialog;
import com.cmcm.visitorlist.msg.VisitorListBean;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class VisitorListAdapter extends RecyclerView.Adapter {
    String userId;
    private VisitorListAct activity;

    public VisitorListAdapter(VisitorListAct activity, String userId) {
        this.activity = activity;
        this.userId = userId;
        EventBus.getDefault().register(this);
    }

    /**
     * A followed state swaps in the gray "following" image and hides the button. The unfollowed
     * state swaps in the yellow follow image but does not make the button visible again.
     * onBindViewHolder relies on showSelfMode(false) running first to restore visibility on
     * recycled rows.
     */
    static void updateFollowButton(ImageView button, boolean value) {
        if (value) {
            button.setImageResource(R.drawable.icon_list_following);
            button.setBackgroundResource(R.drawable.follow_gray_bg);
            button.setVisibility(View.GONE);//已关注时隐藏关注按钮
        } else {
            button.setImageResource(R.drawable.follow);
            button.setBackgroundResource(R.drawable.follow_yellow_bg);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
        // Inflates against the parent for layout params without attaching, as RecyclerView
        // requires.
        return new VisitorHolder(LayoutInflater.from(activity).inflate(R.layout.item_visitor_list, p, false), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VisitorHolder visitorHolder = (VisitorHolder) holder;
        final VisitorListBean visitor = visitors.get(position);
        visitorHolder.avatarView.loadImage(visitor.face, R.drawable.default_icon);
        visitorHolder.nameView.setText(visitor.nickname);
        // Both values are in seconds. For example, with the current time at 1000 and access_time
        // at 940, formatElapsedSeconds receives 60.
        visitorHolder.timeView.setText(TimeUtil.formatElapsedSeconds(System.currentTimeMillis() / 1000 - visitor
                .access_time));
        final int type = visitor.high_light_type;
        // high_light_type为1显示关注标示，为2显示分享标示，其他不显示标示。
        boolean self = position == 0 && AccountManager.getInstance().getUid().equalsIgnoreCase(visitor.uid);
        if (self) {
            visitorHolder.parentView.setBackgroundColor(0xFFFFFCEB);
            visitorHolder.showSelfMode(true);
            visitorHolder.highlightView.setVisibility(View.GONE);
        } else {
            visitorHolder.parentView.setBackgroundColor(0xFFFFFFFF);
            visitorHolder.showSelfMode(false);
            // Only the followed flag of this item is used, and it drives the button image.
            FollowAdapter.ItemValue followItem = new FollowAdapter.ItemValue();
            followItem.followed = visitor.isFollower();
            updateFollowButton(visitorHolder.followView, followItem.followed);
            //自己的列表才显示标示
            visitorHolder.highlightView.setVisibility(AccountManager.getInstance().getUid().equalsIgnoreCase(userId) ? View
                    .VISIBLE : View.GONE);
            switch (type) {
                case 1:
                    visitorHolder.highlightView.setText(R.string.visitor_highlight_follow);
                    break;
                case 2:
                    visitorHolder.highlightView.setText(R.string.visitor_highlight_share);
                    break;
                default:
                    visitorHolder.highlightView.setVisibility(View.GONE);
                    break;
            }
        }
        // The bean stored as the tag is what VisitorHolder.onClick reads back; uid holds the list
        // owner's id, not the visitor's.
        visitorHolder.itemView.setTag(visitor);
        visitorHolder.uid = userId;
    }

    @Override
    public int getItemCount() {
        return visitors.size();
    }

    /**
     * Filled and appended to by the activity; getItemCount and binding read from it.
     */
    List<VisitorListBean> visitors = new ArrayList<VisitorListBean>();

    public static class VisitorHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View parentView;
        RoundImageView avatarView;
        TextView nameView;
        TextView timeView;
        ImageView followView;
        ImageView settingView;
        String uid;
        VisitorListAdapter adapter;
        TextView highlightView;

        public VisitorHolder(View itemView, VisitorListAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            parentView = itemView.findViewById(R.id.visitor_list_item_parent);
            avatarView = (RoundImageView) itemView.findViewById(R.id.visitor_list_item_avatar);
            nameView = (TextView) itemView.findViewById(R.id.visitor_list_item_name);
            highlightView = (TextView) itemView.findViewById(R.id.visitor_list_item_highlight);
            timeView = (TextView) itemView.findViewById(R.id.visitor_list_item_time);
            followView = (ImageView) itemView.findViewById(R.id.visitor_list_item_follow);
            settingView = (ImageView) itemView.findViewById(R.id.visitor_list_item_setting);
            avatarView.setOnClickListener(this);
            nameView.setOnClickListener(this);
            followView.setOnClickListener(this);
            settingView.setOnClickListener(this);
            // Clicking the name container behaves the same as clicking the avatar.
            itemView.findViewById(R.id.visitor_list_item_name_parent).setOnClickListener(this);
        }

        /**
         * True shows the settings button in place of the follow button; false does the reverse.
         */
        public void showSelfMode(boolean showSetting) {
            if (showSetting) {
                followView.setVisibility(View.GONE);
                settingView.setVisibility(View.VISIBLE);
            } else {
                followView.setVisibility(View.VISIBLE);
                settingView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // The tag was set during binding, so it always matches the row's current entry.
            final VisitorListBean visitor = (VisitorListBean) itemView.getTag();
            int action = 1;
            switch (v.getId()) {
                case R.id.visitor_list_item_name_parent:
                case R.id.visitor_list_item_avatar:
                    // The current account's own profile is opened through launch; any other
                    // visitor is opened through start.
                    if (AccountManager.getInstance().getUid().equalsIgnoreCase(visitor.uid)) {
                        AnchorAct.launch(v.getContext(), AccountManager.getInstance().getUid(), -1);
                    } else {
                        AnchorAct.start(v.getContext(), visitor.uid, null, 0);
                    }
                    action = 1;
                    break;
                case R.id.visitor_list_item_follow:
                    final Context context = itemView.getContext();
                    if (context != null && context instanceof BaseActivity) {
                        ((BaseActivity) context).showLoading();
                    }
                    final FollowAdapter.ItemValue value = new FollowAdapter.ItemValue();
                    value.uid = visitor.uid;
                    // The request asks for the opposite of the visitor's current follow state.
                    value.followed = !visitor.isFollower();
                    FollowCommonManager.followWithItem(visitor.uid, value.followed, value, new
                            FollowCommonManager.FollowCommonCallBack() {
                                @Override
                                public void onSuccess(final Object o, boolean isFollowed) {
                                    //更新状态
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (context != null && context instanceof BaseActivity) {
                                                ((BaseActivity) context).hideLoading();
                                            }
                                            // The result is applied only when the returned object
                                            // equals the value that was sent, so an unrelated
                                            // callback leaves the row alone.
                                            if (o != null && o instanceof FollowAdapter.ItemValue) {
                                                FollowAdapter.ItemValue name = (FollowAdapter.ItemValue) o;
                                                if (name.equals(value)) {
                                                    // Writing isFollower back to the bean keeps later
                                                    // rebinds of this row showing the same state.
                                                    visitor.isFollower = name.followed ? 1 : 0;
                                                    updateFollowButton(followView, name.followed);
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (context != null && context instanceof BaseActivity) {
                                                ((BaseActivity) context).hideLoading();
                                            }
                                        }
                                    });
                                }
                            });
                    action = 2;
                    break;
                case R.id.visitor_list_item_setting:
                    // The dialog receives the list owner's uid, which is held in uid, not the
                    // visitor's uid.
                    DeleteVisitorDialog dialog = new DeleteVisitorDialog(itemView.getContext(), uid);
                    dialog.deleteCallback = new Runnable() {
                        @Override
                        public void run() {
                            // After a delete, the callback posts the delete event, strips the
                            // account's own entry from the list and redraws every row.
                            VisitorListAct.notifyDelete();
                            VisitorListAdapter.removeSelf(adapter.visitors);
                            adapter.notifyDataSetChanged();
                        }
                    };
                    dialog.show();
                    action = 3;
                    break;
                default:
                    // Clicks on any other view return here without reporting a tracking event.
                    return;
            }
            trackAction(action, visitor);
        }

        /**
         * "types" is 1 when the list owner is the current account and 2 otherwise. "relation"
         * forwards the visitor's high_light_type.
         */
        private void trackAction(int action, VisitorListBean visitor) {
            new BaseTracerImpl("shorts_visitors_action")
                    .putString("tuserid", uid)
                    .putString("fuserid", visitor.uid)
                    .putInt("types", uid.equals(AccountManager.getInstance().getUid()) ? 1 : 2)
                    .putInt("relation", visitor.high_light_type)
                    .putInt("action", action)
                    .report();
        }
    }

    /**
     * Removes at most one entry: the first one whose uid matches the account uid, ignoring case.
     * For example, with uids [a, ME, b] and the account "me", index 1 is removed. When nothing
     * matches, index stays -1 and the list is left unchanged.
     */
    public static void removeSelf(List<VisitorListBean> visitors) {
        int index = -1;
        for (int i = 0; i < visitors.size(); i++) {
            VisitorListBean v = visitors.get(i);
            if (AccountManager.getInstance().getUid().equalsIgnoreCase(v.uid)) {
                index = i;
                break;
            }
        }
        if (index >= 0 && index < visitors.size()) visitors.remove(index);
    }

    /**
     * EventBus calls this on the main thread. It updates the follow flag of the first visitor
     * whose uid matches the event and then redraws the whole list.
     */
    public void onEventMainThread(UserInfoFragment.AnchorActdoFavorEvent event) {
        if (visitors != null) {
            if (visitors.size() < 0) return;
            for (int i = 0; i < visitors.size(); i++) {
                VisitorListBean visitorListBean = visitors.get(i);
                if (visitorListBean.uid.equals(event.getUid())) {
                    visitorListBean.isFollower = event.getFavored() ? 1 : 0;
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
