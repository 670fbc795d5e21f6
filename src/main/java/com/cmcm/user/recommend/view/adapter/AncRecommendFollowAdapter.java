/*
 * Lists recommended anchors as follow rows or plain text hint rows and lets the user follow or
 * unfollow each one in place. getItemViewType picks the row kind from each element's runtime
 * class, and getView builds or reuses a holder for that kind through the view tag. A follow click
 * disables the button and sends the request through FollowCommonManager. The reply is handled on
 * the main thread, where it updates the friend's state, one of the three id sets and the optional
 * ActionListener. Because rows are recycled, each FollowHolder remembers the friend it shows, so a
 * late reply only touches a button that still shows that friend.
 */
package com.cmcm.user.recommend.view.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.view.RoundImageView;

import java.util.HashSet;
import java.util.List;

public class AncRecommendFollowAdapter extends BaseAdapter {

    /**
     * Used for label strings and as the context that opens an anchor's page; row clicks do nothing
     * while it is null.
     */
    private Activity activity = null;
    /**
     * Kept by reference, not copied; it may be null after setFriends(null), and then the adapter
     * reports zero rows.
     */
    private List<AccountActionUtil.AnchorFriend> friends = null;
    /**
     * The three sets are changed only by follow replies. A true reply adds the uid to the set
     * named after the friend's state before the change: -1 picks this set, 0 picks unfollowedIds
     * and any other value picks followedIds. A false reply removes the uid from the set matching
     * the state at that moment.
     */
    HashSet<String> unknownStateIds = new HashSet<>();
    HashSet<String> unfollowedIds = new HashSet<>();
    HashSet<String> followedIds = new HashSet<>();
    /**
     * Optional, and told the row position after each follow reply. It is called after the button
     * is updated but before friend.state changes, so the listener still sees the old state.
     */
    public ActionListener actionListener = null;

    /**
     * pos is the position the row had when it was bound, not its position when the reply arrived.
     */
    public interface ActionListener {
        void onFollow(int pos);
        void onUnfollow(int pos);
    }

    public AncRecommendFollowAdapter(@NonNull List<AccountActionUtil.AnchorFriend> friends, Activity activity) {
        this.friends = friends;
        this.activity = activity;
    }

    /**
     * Replaces the whole list and redraws; passing null empties the adapter.
     */
    public final void setFriends(List<AccountActionUtil.AnchorFriend> friends) {
        this.friends = friends;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return friends != null ? friends.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null rather than throwing when there is no list; an index outside a non-null
        // list still throws from List.get.
        return friends != null ? friends.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View result = convertView;
        switch (getItemViewType(position)) {
            case 0: {
                HintHolder hintHolder;
                // The recycled view is reused only if its tag holds a holder for this row kind; a
                // view recycled from another kind is replaced by a fresh inflation.
                if (convertView != null && convertView.getTag() instanceof HintHolder) {
                    hintHolder = (HintHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_contacts_hint, null);
                    hintHolder = new HintHolder();
                    hintHolder.dividerLayout = (ViewGroup) convertView.findViewById(R.id.layout_divider);
                    hintHolder.hintText = (TextView) convertView.findViewById(R.id.txt_hint);
                    convertView.setTag(hintHolder);
                }
                result = convertView;

                // The first row has no separator above it; every later hint row shows one.
                if (position == 0) {
                    hintHolder.dividerLayout.setVisibility(View.GONE);
                } else {
                    hintHolder.dividerLayout.setVisibility(View.VISIBLE);
                }

                // The hint text is the element's toString(), so a String element shows as itself.
                final String hint = friends.get(position).toString();
                hintHolder.hintText.setText(hint);
                break;
            }
            case 1: {
                FollowHolder holder;
                if (convertView != null && convertView.getTag() instanceof FollowHolder) {
                    holder = (FollowHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_contacts_follow, null);
                    holder = new FollowHolder();
                    holder.avatar = (RoundImageView) convertView.findViewById(R.id.img_avatar);
                    holder.contactNameText = (TextView) convertView.findViewById(R.id.txt_contact_name);
                    holder.levelIcon = (ImageView) convertView.findViewById(R.id.img_level);
                    holder.nicknameText = (TextView) convertView.findViewById(R.id.txt_nickname);
                    holder.followButton = (ImageView) convertView.findViewById(R.id.btn_follow);
                    holder.dividerStartText = (TextView) convertView.findViewById(R.id.divider_start);
                    holder.dividerEndText = (TextView) convertView.findViewById(R.id.divider_end);
                    convertView.setTag(holder);
                }
                result = convertView;

                final FollowHolder holderRef = holder;
                final AccountActionUtil.AnchorFriend friend = (AccountActionUtil.AnchorFriend) getItem(position);
                // Recorded so the posted reply handlers can check that the recycled holder still
                // shows this friend before touching its button.
                holder.boundFriend = friend;
                // A pending request for a previous friend may have left this reused button
                // disabled, so each bind enables it again.
                holder.followButton.setEnabled(true);
                holder.avatar.loadImage(friend.ainfo.headImgUrl, R.drawable.default_icon);
                holder.avatar.setVirefiedType(friend.ainfo.is_verified);
                String contactName = null;
                // Maps the login-type code to a source label, and several codes share one label.
                // For example, 104, 106 and 107 all show phone_contacts, and 108 and 109 both show
                // sign_in_email. A code outside 101 to 110 leaves the label null.
                switch (friend.ainfo.loginType.value) {
                    case 101:
                        contactName = activity.getString(R.string.facebook_friends);
                        break;
                    case 102:
                        contactName = activity.getString(R.string.googleplus);
                        break;
                    case 103:
                        contactName = activity.getString(R.string.twitter);
                        break;
                    case 104:
                        contactName = activity.getString(R.string.phone_contacts);
                        break;
                    case 105:
                        contactName = activity.getString(R.string.instagram);
                        break;
                    case 106:
                        contactName = activity.getString(R.string.phone_contacts);
                        break;
                    case 107:
                        contactName = activity.getString(R.string.phone_contacts);
                        break;
                    case 108:
                        contactName = activity.getString(R.string.sign_in_email);
                        break;
                    case 109:
                        contactName = activity.getString(R.string.sign_in_email);
                        break;
                    case 110:
                        contactName = activity.getString(R.string.line);
                        break;
                }

                // A null or empty label shows nothing; otherwise the label gets one trailing
                // space.
                holder.contactNameText.setText(TextUtils.isEmpty(contactName) ? "" : (contactName + " " ));
                holder.nicknameText.setText(StringUtil.formatName(friend.ainfo.nickName));
                holder.levelIcon.setImageBitmap(Commons.createLevelBadge((int) friend.ainfo.mUserLevel));
                // Only state 1 draws the following icon; 0, -1 or any other value draws the follow
                // icon. The drawable id is also stored as the button tag, so a click can read the
                // current look back.
                if (friend.state == 1) {
                    holder.followButton.setImageResource(R.drawable.icon_list_following);
                    holder.followButton.setTag(R.drawable.icon_list_following);
                } else {
                    holder.followButton.setImageResource(R.drawable.follow);
                    holder.followButton.setTag(R.drawable.follow);
                }

                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The button stays disabled until a reply arrives, so repeated taps cannot
                        // send overlapping requests; only the reply handlers enable it again.
                        holderRef.followButton.setEnabled(false);
                        if (friend != null
                                && holderRef.followButton.getTag() != null
                                && holderRef.followButton.getTag() instanceof Integer) {
                            // The tag decides the action, not friend.state: any tag other than the
                            // following icon means follow. For example, a button showing
                            // R.drawable.follow sends isFollow true.
                            final boolean isFollow = ((int) holderRef.followButton.getTag() != R.drawable.icon_list_following);
                            final FollowCommonManager.FollowCommonCallBack callback = new FollowCommonManager.FollowCommonCallBack() {
                                @Override
                                public void onSuccess(Object o, final boolean success) {
                                    // The reply may arrive off the main thread, so every view and
                                    // state change is posted to it.
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (success) {
                                                // the set is picked by the friend's state before this change
                                                HashSet<String> targetSet = friend.state == -1
                                                        ? unknownStateIds
                                                        : (friend.state == 0 ? unfollowedIds : followedIds);
                                                targetSet.add(friend.ainfo.uid);

                                                // The icon is skipped if the holder was recycled to
                                                // another friend meanwhile, but the set, the
                                                // listener and the state still update for this
                                                // friend.
                                                if (holderRef.boundFriend == friend) {
                                                    holderRef.followButton.setImageResource(R.drawable.icon_list_following);
                                                    holderRef.followButton.setTag(R.drawable.icon_list_following);
                                                }
                                                if (actionListener != null) {
                                                    actionListener.onFollow(position);
                                                }
                                                // Written last, after the set was chosen by the old
                                                // state and the listener was told, so a later bind
                                                // of this row draws the following icon.
                                                friend.state = 1;
                                            } else {
                                                HashSet<String> targetSet = friend.state == -1
                                                        ? unknownStateIds
                                                        : (friend.state == 0 ? unfollowedIds : followedIds);
                                                targetSet.remove(friend.ainfo.uid);

                                                if (holderRef.boundFriend == friend) {
                                                    holderRef.followButton.setImageResource(R.drawable.follow);
                                                    holderRef.followButton.setTag(R.drawable.follow);
                                                }
                                                if (actionListener != null) {
                                                    actionListener.onUnfollow(position);
                                                }
                                                // As in the true branch, the state is written last;
                                                // a later bind then draws the follow icon.
                                                friend.state = 0;
                                            }
                                            if (holderRef.boundFriend == friend) {
                                                holderRef.followButton.setEnabled(true);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On failure only the button changes; icon, tag, sets
                                            // and state keep their values from before the click.
                                            if (holderRef.boundFriend == friend) {
                                                holderRef.followButton.setEnabled(true);
                                            }
                                        }
                                    });

                                }
                            };
                            FollowCommonManager.follow(friend.ainfo.uid, isFollow, callback);
                        }
                    }
                });

                // The start divider is always hidden in this list.
                holder.dividerStartText.setVisibility(View.INVISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity != null) {
                            // Opens the page of the friend captured at this bind, not whatever is
                            // at this position when the row is clicked.
                            AnchorAct.start(activity, friend.ainfo.uid, null, 0);
                        }
                    }
                });
                break;
            }
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        // Three kinds: 0 for a hint, 1 for a follow row and 2 for anything else.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions and a null list fall into kind 2 rather than throwing.
        if (position < 0 || friends == null || position >= friends.size()) {
            return 2;
        }

        Object object = friends.get(position);
        if (object instanceof String) {
            return 0;
        } else if (object instanceof AccountActionUtil.AnchorFriend) {
            return 1;
        }

        return 2;
    }

    /**
     * View references of a hint row, kept in the row's tag for reuse.
     */
    final class HintHolder {
        ViewGroup dividerLayout;
        TextView hintText;
    }

    /**
     * View references of a follow row, plus boundFriend, the friend this row currently shows.
     */
    final class FollowHolder {
        RoundImageView avatar;
        TextView contactNameText;
        ImageView levelIcon;
        TextView nicknameText;
        ImageView followButton;
        TextView dividerStartText;
        AccountActionUtil.AnchorFriend boundFriend;
        TextView dividerEndText;
    }
}
