/*
 * Binds a mixed list of contact records to a RecyclerView, choosing each row's layout from the
 * record's viewType: 0 is a section hint, 1 a registered user with a follow button, 2 a phone
 * contact to invite by SMS, and 3 a closing footer. The constructor keeps the caller's list, and
 * getItemViewType, getItemCount and onBindViewHolder all read that list directly, so the caller's
 * edits show once the adapter is notified. Follow taps go through FollowCommonManager and update
 * the row on the main thread, while invite taps open an SMS composer. Followed and invited uids
 * are collected in two sets, and each user action reports a shorts_friend_follow tracer event with
 * its own action code.
 */
package com.cmcm.syncfriends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.recommend.presenter.BO.RecContactBO;
import com.cmcm.user.view.RoundImageView;
import com.lib.utils.IoUtils;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

public class ContactsFriendsAdapter extends AbsRecyclerViewAdapter {
    /**
     * Used to open profiles and to read the SMS text resource; a follow row tap does nothing when
     * it is null.
     */
    private Activity activity = null;
    private List<RecContactBO> contacts = null;

    /**
     * Keeps the list reference itself, so later changes the caller makes to dataList are what gets
     * bound.
     */
    public ContactsFriendsAdapter(@NonNull List<RecContactBO> dataList, Activity activity) {
        this.contacts = dataList;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View hintView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(
                        R.layout.item_contacts_hint, null);
                return new HintViewHolder(hintView);
            case 1:
                View followView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(
                        R.layout.item_contacts_follow, null);
                return new FollowViewHolder(followView);
            case 2:
                View inviteView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(
                        R.layout.item_contacts_invite, null);
                return new InviteViewHolder(inviteView);
            case 3:
                View endView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(
                        R.layout.layout_end_list, null);
                return new EndViewHolder(endView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 0:
                final HintViewHolder hintViewHolder = (HintViewHolder) holder;
                // A hint's top divider is hidden only when the hint is the very first row, so the
                // list does not open with a separator line.
                hintViewHolder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                hintViewHolder.hintText.setText(contacts.get(position).hint);
                break;
            case 1:
                final FollowViewHolder followViewHolder = (FollowViewHolder) holder;
                followViewHolder.avatar.loadImage(contacts.get(position).avatarUrl, R.drawable.default_icon);
                followViewHolder.avatar.setVirefiedType(contacts.get(position).verifyInfo);
                followViewHolder.nickName.setText(StringUtil.formatName(contacts.get(position).nickName));
                // The button's tag holds the drawable id it is showing, and the click handler
                // reads that tag back to tell the current state.
                if (contacts.get(position).isFollowed) {
                    followViewHolder.followButton.setBackgroundResource(R.drawable.follow_gray_bg);
                    followViewHolder.followButton.setImageResource(R.drawable.icon_list_following);
                    followViewHolder.followButton
                            .setTag(R.drawable.icon_list_following);
                } else {
                    followViewHolder.followButton.setBackgroundResource(R.drawable.follow_yellow_bg);
                    followViewHolder.followButton.setImageResource(R.drawable.follow);
                    followViewHolder.followButton.setTag(R.drawable.follow);
                }
                // selectedPosition starts at 0, so by default only the first row's divider is
                // invisible and every other follow row shows it.
                followViewHolder.divider.setVisibility(selectedPosition == position ? View.INVISIBLE : View.VISIBLE);
                followViewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling the button before the request keeps repeated taps from sending
                        // it twice; only onFailure turns it back on.
                        followViewHolder.followButton.setEnabled(false);
                        final RecContactBO contact = contacts.get(position);
                        final ImageView button = followViewHolder.followButton;
                        // Stops when the record is missing or the tag is not the Integer drawable
                        // id written during binding.
                        if (contact == null || button.getTag() == null || !(button.getTag() instanceof Integer)) {
                            return;
                        }
                        int actionType = (Integer) button.getTag() == R.drawable.follow ? 1 : 2;
                        // The second argument is always true here, so this path only requests a
                        // follow; the isFollow flag in the callback decides the new look.
                        FollowCommonManager.follow(contact.uid, true,
                                new FollowCommonManager.FollowCommonCallBack() {
                                    @Override
                                    public void onSuccess(Object object, final boolean isFollow) {
                                        // View and field changes are posted to the main thread
                                        // before they touch the button or the record.
                                        MainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isFollow) {
                                                    followedUids.add(contact.uid);
                                                    button.setBackgroundResource(R.drawable.follow_gray_bg);
                                                    button.setImageResource(R.drawable.icon_list_following);
                                                    button.setTag(R.drawable.icon_list_following);
                                                }
                                                // Writing isFollowed back into the record makes a
                                                // later rebind of this position draw the same state;
                                                // after success the button stays disabled.
                                                contact.isFollowed = isFollow;
                                                button.setEnabled(false);
                                                new BaseTracerImpl("shorts_friend_follow")
                                                    .put("action", "2")
                                                    .put("source","1")
                                                    .put("fuserid", contact.uid)
                                                    .report();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        MainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                button.setEnabled(true);
                                            }
                                        });
                                    }
                                });
                    }
                });
                // A tap elsewhere on the row opens the user's profile through AnchorAct and
                // reports action 1. Both listeners read contacts at the position captured when the
                // row was bound.
                followViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            AnchorAct.start(activity, contacts.get(position).uid, null, 0);
                            new BaseTracerImpl("shorts_friend_follow")
                                .put("action", "1")
                                .put("source","1")
                                .put("fuserid", contacts.get(position).uid)
                                .report();
                        }
                    }
                });
                break;
            case 2:
                final InviteViewHolder inviteViewHolder = (InviteViewHolder) holder;
                // On invite rows avatarUrl is parsed as a contacts URI and read through the
                // contacts provider. When no photo stream comes back the default icon is used, and
                // the finally block closes the stream even if decoding throws.
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(BloodEyeApplication.getInstance()
                        .getContentResolver(), Uri.parse(contacts.get(position).avatarUrl));
                if (input != null) {
                    try {
                        inviteViewHolder.avatar.setImageBitmap(BitmapFactory.decodeStream(input));
                    } finally {
                        IoUtils.closeQuietly(input);
                    }
                } else inviteViewHolder.avatar.setImageResource(R.drawable.default_icon);
                inviteViewHolder.contactName.setText(StringUtil.formatName(contacts.get(position).contactName));
                inviteViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The SMS body is the send_msg_message format string filled with the
                        // current account's nickname, and the contact's phone number goes into the
                        // smsto: URI.
                        String nickName = AccountManager.getInstance().getCurrentAccount().nickName;
                        Uri uri = Uri.parse("smsto:" + contacts.get(position).phone);
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        intent.putExtra("sms_body", activity.getResources().getString(R.string.send_msg_message, nickName));
                        // NEW_TASK is required because the composer is started from the
                        // application context rather than from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BloodEyeApplication.getInstance().startActivity(intent);
                        // The uid counts as invited as soon as the composer opens, whether or not
                        // a message is sent. The tracer event for action 3 carries an empty
                        // fuserid.
                        invitedUids.add(contacts.get(position).uid);
                        new BaseTracerImpl("shorts_friend_follow")
                            .put("action", "3")
                            .put("source","1")
                            .put("fuserid", "")
                            .report();
                    }
                });
                break;
        }
    }

    /**
     * Position whose follow-row divider is hidden; package-visible, so it can be set from outside
     * the adapter.
     */
    int selectedPosition = 0;
    /**
     * Uids followed through this adapter; the shown code only ever adds to it.
     */
    HashSet<String> followedUids = new HashSet<>();
    private HashSet<String> invitedUids = new HashSet<>();

    @Override
    public int getItemViewType(int position) {
        // The record, not the position, picks the layout, so every entry must carry a viewType
        // from 0 to 3 for onCreateViewHolder to return a holder.
        return contacts.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so the other methods are not asked to read it.
        return contacts == null ? 0 : contacts.size();
    }

    final class HintViewHolder extends RecyclerView.ViewHolder {
        View divider;
        TextView hintText;

        public HintViewHolder(View v) {
            super(v);
            divider = v.findViewById(R.id.layout_divider);
            hintText = (TextView) v.findViewById(R.id.txt_hint);
        }
    }

    final class FollowViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatar;
        TextView nickName;
        TextView startDivider;
        TextView divider;
        ImageView followButton;

        /**
         * Child views are looked up once per holder so that binding does not search the view tree
         * on every scroll.
         */
        public FollowViewHolder(View v) {
            super(v);
            avatar = (RoundImageView) v.findViewById(R.id.img_avatar);
            nickName = (TextView) v.findViewById(R.id.txt_nickname);
            followButton = (ImageView) v.findViewById(R.id.btn_follow);
            startDivider = (TextView) v.findViewById(R.id.divider_start);
            divider = (TextView) v.findViewById(R.id.follow_divider);
        }
    }

    final class InviteViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatar;
        TextView contactName;
        TextView inviteButton;
        TextView divider;

        public InviteViewHolder(View v) {
            super(v);
            avatar = (RoundImageView) v.findViewById(R.id.img_avatar);
            contactName = (TextView) v.findViewById(R.id.txt_contact_name);
            inviteButton = (TextView) v.findViewById(R.id.btn_invite);
            divider = (TextView) v.findViewById(R.id.follow_divider);
        }
    }

    /**
     * Footer row; its layout has nothing to bind, so onBindViewHolder has no case for type 3.
     */
    final class EndViewHolder extends RecyclerView.ViewHolder {
        public EndViewHolder(View v) {
            super(v);
        }
    }
}
