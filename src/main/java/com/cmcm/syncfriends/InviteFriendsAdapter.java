/*
 * Binds a mixed list of friend records to a RecyclerView, choosing a header, a friend row or a
 * footer layout from each record's viewType field. The header shows a capped contacts count and
 * three entry points: one opens ContactsFriendsActivity behind a contacts permission request, and
 * two send an invite text plus link to a specific messaging app through an ACTION_SEND intent.
 * Friend rows show avatar, name and a follow toggle. The toggle's current state is kept in the
 * button's tag and is written back to the record after FollowCommonManager reports success. Share
 * taps, row taps and successful follow changes also report a shorts_friend_follow tracking event.
 */
package com.cmcm.syncfriends;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.AppInstallUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.recommend.presenter.BO.RecFriendBO;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.PermissionUtil;

import java.util.List;

public class InviteFriendsAdapter extends AbsRecyclerViewAdapter {

    /**
     * Backing list that getItemViewType, onBindViewHolder and getItemCount all index by position;
     * the constructor keeps the caller's reference rather than a copy, so later changes to it
     * appear on the next bind.
     */
    private List<RecFriendBO> friends;
    private LayoutInflater inflater;
    /**
     * Host activity, used as the Context for intents, toasts, string resources, the
     * permission-gated launch and the inflater.
     */
    private InviteFriendsActivity activity;
    /**
     * Passed unchanged into the contacts screen intent as its "source" extra.
     */
    private int source;


    public InviteFriendsAdapter(InviteFriendsActivity activity, List<RecFriendBO> friends, int source) {
        this.source = source;
        this.activity = activity;
        this.friends = friends;
        inflater = LayoutInflater.from(this.activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            // The header's own record supplies the value for the contact count badge.
            final int contactsNum = friends.get(position).contactNum;

            // Badge rule: zero or a negative count hides the badge, 1 to 99 shows the number, and
            // anything larger is capped, so a count of 150 shows as 99+.
            if (contactsNum <= 0) {
                viewHolder.contactNumIcon.setVisibility(View.GONE);
            } else {
                viewHolder.contactNumIcon.setVisibility(View.VISIBLE);
                if(contactsNum > 99){
                    viewHolder.contactNumIcon.setText("99+");
                }else{
                    viewHolder.contactNumIcon.setText(String.valueOf(contactsNum));
                }
            }
            viewHolder.contactsFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent1 = new Intent(activity, ContactsFriendsActivity.class);
                    intent1.putExtra("source", source);
                    // The contacts screen is opened through PermissionUtil with the contacts
                    // permission set and request code 1000, rather than through a plain
                    // startActivity.
                    PermissionUtil.startActivityForResultWithPermissions(activity,intent1, PermissionUtil.contactsPermissions, 1000);
                }
            });

            // Read once at bind time, so the invite text uses the nickname from when this header
            // was bound, not from when it is tapped; a current account must exist here.
            final String nickName = AccountManager.getInstance().getCurrentAccount().nickName;

            viewHolder.whatsappFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The invite string resource is formatted with the nickname, and the
                    // app-specific link is appended on a new line.
                    String inviteMessage = activity.getResources().getString(R.string.send_msg, nickName);
                    String sAdd = "https://go.onelink.me/KRNL?pid=whatsapp";
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, inviteMessage + '\n' + sAdd);
                    intent.setPackage("com.whatsapp");
                    // Installation is checked before launching: if the app is absent, a toast
                    // replaces the launch, and the tracking event below is reported in both cases.
                    if (AppInstallUtils.isAppInstalled("com.whatsapp")) {
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity,R.string.share_error_whatsapp_not_install,Toast.LENGTH_SHORT).show();
                    }
                    new BaseTracerImpl("shorts_friend_follow").put("action", "3").put("source", "2").put("fuserid","").report();

                }
            });

            viewHolder.messengerFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String inviteMessage = activity.getResources().getString(R.string.send_msg,nickName);
                    String sAdd = "https://go.onelink.me/KRNL?pid=messenger";
                    String appId= activity.getString(R.string.facebook_app_id);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setPackage("com.facebook.orca");
                    intent.setType("text/plain");
                    intent.putExtra(intent.EXTRA_TEXT, inviteMessage + '\n' + sAdd);
                    intent.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
                    intent.putExtra("com.facebook.orca.extra.APPLICATION_ID", appId);
                    // Here getPackageInfo throws NameNotFoundException when the package is
                    // missing, and startActivity can throw ActivityNotFoundException; both lead to
                    // the same toast, and the tracking event still fires afterwards.
                    try {
                        activity.getPackageManager().getPackageInfo("com.facebook.orca", 0);
                        activity.startActivity(intent);
                    } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                        Toast.makeText(activity, activity.getString(R.string.messenger_yet), Toast.LENGTH_SHORT).show();
                    }
                    new BaseTracerImpl("shorts_friend_follow").put("action", "3").put("source", "3").put("fuserid","").report();

                }
            });

            // Each holder branch returns early, so only one kind of binding runs for a position.
            return;
        }
        if (holder instanceof ContentViewHolder) {
            final ContentViewHolder contentHolder = (ContentViewHolder) holder;
            contentHolder.avatar.loadImage(friends.get(position).avatarUrl, R.drawable.default_icon);
            contentHolder.avatar.setVirefiedType(friends.get(position).verifyInfo);
            contentHolder.nickname.setText(StringUtil.formatName(friends.get(position).name));
            // The tag mirrors the drawable shown: icon_list_following means already followed, and
            // follow means not yet followed. The click handler reads this tag, not the record, to
            // decide which request to send.
            if (friends.get(position).isFollowed) {
                contentHolder.followButton.setBackgroundResource(R.drawable.follow_gray_bg);
                contentHolder.followButton.setImageResource(R.drawable.icon_list_following);
                contentHolder.followButton.setTag(R.drawable.icon_list_following);
            } else {
                contentHolder.followButton.setBackgroundResource(R.drawable.follow_yellow_bg);
                contentHolder.followButton.setImageResource(R.drawable.follow);
                contentHolder.followButton.setTag(R.drawable.follow);
            }

            // Re-enabled on every bind, because a recycled holder may have been left disabled by
            // an earlier click.
            contentHolder.followButton.setEnabled(true);
            contentHolder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Disabled before any check, to block repeated taps while a request is
                    // pending.
                    contentHolder.followButton.setEnabled(false);
                    // A missing record, or a tag that is absent or not an Integer, ends the click
                    // without sending a request.
                    if (friends.get(position) == null || contentHolder.followButton.getTag() == null || !(contentHolder.followButton.getTag() instanceof Integer)) {
                        return;
                    }
                    final RecFriendBO recFriendBO = friends.get(position);
                    final ImageView view = contentHolder.followButton;
                    // A tag equal to the follow drawable means the row currently offers Follow, so
                    // the request is a follow (true); otherwise it is an unfollow.
                    boolean isFollow = ((int) view.getTag()) == R.drawable.follow;


                    // Both outcomes post their view changes through MainThreadHandler, so the
                    // button is only touched on the main thread.
                    FollowCommonManager.follow(recFriendBO.uid, isFollow, new FollowCommonManager.FollowCommonCallBack() {
                        @Override
                        public void onSuccess(Object o, final boolean isFollowed) {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The icon and tag follow the result, and the model takes
                                    // isFollowed as well.
                                    if (isFollowed) {
                                        view.setBackgroundResource(R.drawable.follow_gray_bg);
                                        view.setImageResource(R.drawable.icon_list_following);
                                        view.setTag(R.drawable.icon_list_following);
                                    } else {
                                        view.setBackgroundResource(R.drawable.follow_yellow_bg);
                                        view.setImageResource(R.drawable.follow);
                                        view.setTag(R.drawable.follow);
                                    }
                                    // The record is updated as well, so the next bind of this
                                    // position draws the same state.
                                    recFriendBO.isFollowed = isFollowed;
                                    view.setEnabled(false);
                                    new BaseTracerImpl("shorts_friend_follow").put("action", "2").put("source", "4").put("fuserid", recFriendBO.uid).report();

                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure only the button is re-enabled; the icon, tag and
                                    // record keep their previous state, so the user can tap again.
                                    view.setEnabled(true);
                                }
                            });

                        }
                    });


                }
            });
            // Tapping the whole row opens that friend's profile through AnchorAct with the
            // record's uid and reports a row-click event.
            contentHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity != null) {
                        AnchorAct.startWithSource((Context) activity, friends.get(position).uid, 0);
                        new BaseTracerImpl("shorts_friend_follow").put("action", "1").put("source", "4").put("fuserid", friends.get(position).uid).report();
                    }

                }
            });
            return;
        }
        if (holder instanceof FooterViewHolder) {
            // The footer text depends on list size: exactly two entries gets the no-friends
            // message, and any other size gets the end-of-list message.
            if (friends.size() == 2) {
                ((FooterViewHolder) holder).noDataText.setText(R.string.no_friend_to_find);
            } else {
                ((FooterViewHolder) holder).noDataText.setText(R.string.no_more);
            }
            return;
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return friends == null ? 0 : friends.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type codes are 0 for the header, 1 for a friend row and 2 for the footer; they must
        // match what getItemViewType returns.
        if (viewType == 0) {
            // Inflated with a null parent, so the XML root's layout params are not applied to the
            // item view.
            View view = inflater.inflate(R.layout.layout_invite_friends_header, null);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_contacts_follow, null);
            return new ContentViewHolder(view);
        } else if (viewType == 2) {
            View v = inflater.inflate(R.layout.layout_end_list, null);
            FooterViewHolder footerViewHolder = new FooterViewHolder(v);
            return footerViewHolder;
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Passes the record's viewType through for the values 0, 1 and 2.
        if (friends.get(position).viewType == 0) {
            return 0;
        } else if (friends.get(position).viewType == 1) {
            return 1;
        } else if (friends.get(position).viewType == 2) {
            return 2;
        }
        return -1;
    }

    /**
     * Holds the badge and the three tappable areas of the header layout; their listeners are
     * attached in onBindViewHolder, not here.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView contactNumIcon;
        RelativeLayout contactsFriends;
        RelativeLayout whatsappFriends;
        RelativeLayout messengerFriends;

        HeaderViewHolder(View itemView) {
            super(itemView);
            contactsFriends = (RelativeLayout) itemView.findViewById(R.id.contacts_friends);
            whatsappFriends = (RelativeLayout) itemView.findViewById(R.id.whatsapp_friends);
            messengerFriends = (RelativeLayout) itemView.findViewById(R.id.messenger_friends);
            contactNumIcon = (TextView) itemView.findViewById(R.id.contact_num_icon);

        }

    }

    /**
     * Friend row holder; followButton also stores the follow state through its tag.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatar;
        TextView nickname;
        ImageView followButton;

        ContentViewHolder(View itemView) {
            super(itemView);
            avatar = (RoundImageView) itemView.findViewById(R.id.img_avatar);
            nickname = (TextView) itemView.findViewById(R.id.txt_nickname);
            followButton = (ImageView) itemView.findViewById(R.id.btn_follow);
        }

    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        private TextView noDataText;

        FooterViewHolder(final View view) {
            super(view);
            noDataText = (TextView) view.findViewById(R.id.no_data_text);
        }
    }

}
