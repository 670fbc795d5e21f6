/*
 * Lists contacts in three row kinds: text hints, registered users that can be followed, and phone
 * contacts that can be invited by SMS. Each RecContactBO carries its own viewType, which
 * getItemViewType passes straight through, and getView builds or reuses a holder of the matching
 * kind through the view tag. A follow click goes through FollowCommonManager, and its reply is
 * handled on the main thread, updating the contact, followedIds and the button. An invite click
 * opens an SMS screen and records the uid in invitedIds. The follow button, the row and the invite
 * button each report a tracer event on click, with kid 1, 2 and 3.
 */
package com.cmcm.user.recommend.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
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

public class ContactsAdapter extends BaseAdapter {

    /**
     * Only used as the context for opening a user page; row clicks skip that while it is null.
     */
    private Activity activity = null;
    /**
     * Kept by reference, not copied; a null list makes getCount report zero rows.
     */
    private List<RecContactBO> contacts = null;
    /**
     * Index of the follow row that shows its start divider; every other follow row hides it. It
     * starts at 0 until the caller sets it.
     */
    public int dividerPosition;
    /**
     * A true follow reply adds the uid and a false one removes it; a failed request leaves the set
     * unchanged.
     */
    public HashSet<String> followedIds = new HashSet<>();
    /**
     * Uids whose invite button was tapped. A uid is added once the SMS screen is started, not when
     * a message is sent, and nothing here removes it.
     */
    public HashSet<String> invitedIds = new HashSet<>();
    /**
     * True while the list shows its last row; the caller sets it on reaching the end and clears it on scroll.
     */
    public boolean isPositionInItem;

    public ContactsAdapter(@NonNull List<RecContactBO> contacts, Activity activity) {
        this.contacts = contacts;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // With no list this returns null, and a follow click then sends no request.
        return contacts != null ? contacts.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View result = convertView;
        switch (getItemViewType(position)) {
            case 0: {
                HintHolder hintHolder;
                // The recycled view is reused only when its tag holds a holder of this kind;
                // otherwise a fresh row is inflated.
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

                // Hides the separator above a hint that sits at the top of the list.
                if (position == 0) {
                    hintHolder.dividerLayout.setVisibility(View.GONE);
                } else {
                    hintHolder.dividerLayout.setVisibility(View.VISIBLE);
                }

                final String hint = contacts.get(position).hint;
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
                // The holder keeps no reference to the contact, so the click handlers read it
                // again by the position captured here.
                holder.avatar.loadImage(contacts.get(position).avatarUrl, R.drawable.default_icon);
                holder.contactNameText.setText(contacts.get(position).contactName);
                holder.nicknameText.setText(StringUtil.formatName(contacts.get(position).nickName));
                // level is a decimal string parsed on each bind, and a non-numeric value makes
                // Integer.parseInt throw NumberFormatException. An empty value clears the badge,
                // so a recycled row does not keep the previous contact's badge.
                if (!TextUtils.isEmpty(contacts.get(position).level)) {
                    holder.levelIcon.setImageBitmap(Commons.createLevelBadge(Integer.parseInt(contacts.get(position).level)));
                } else {
                    holder.levelIcon.setImageBitmap(null);
                }

                // The drawable id doubles as the button tag, which the click handler reads back to
                // choose follow or unfollow.
                if (contacts.get(position).isFollowed) {
                    holder.followButton.setImageResource(R.drawable.icon_list_following);
                    holder.followButton.setTag(R.drawable.icon_list_following);
                } else {
                    holder.followButton.setImageResource(R.drawable.follow);
                    holder.followButton.setTag(R.drawable.follow);
                }

                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The button stays disabled until a reply handler runs, which blocks
                        // overlapping requests from repeated taps.
                        holderRef.followButton.setEnabled(false);
                        // Read at click time using the position captured at bind time.
                        final RecContactBO bo = (RecContactBO) getItem(position);
                        if (bo != null
                                && holderRef.followButton.getTag() != null
                                && holderRef.followButton.getTag() instanceof Integer) {
                            // Any tag other than the following icon means follow. For example, a
                            // button tagged R.drawable.follow sends isFollow true, and one tagged
                            // icon_list_following sends false.
                            final boolean isFollow = ((int) holderRef.followButton.getTag() != R.drawable.icon_list_following);
                            final FollowCommonManager.FollowCommonCallBack callback = new FollowCommonManager.FollowCommonCallBack() {
                                @Override
                                public void onSuccess(Object o, final boolean success) {
                                    // Replies may come off the main thread, so views and sets are
                                    // changed on it.
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (success) {
                                                followedIds.add(bo.uid);
                                                holderRef.followButton.setImageResource(R.drawable.icon_list_following);
                                                holderRef.followButton.setTag(R.drawable.icon_list_following);

                                                // Only a true reply is reported, with source 8, the
                                                // current account's uid and the followed uid.
                                                new BaseTracerImpl("shorts_followsuggest_detail")
                                                        .set("source", 8)
                                                        .set("userid2", AccountManager.getInstance().getUid())
                                                        .set("f_userid", bo.uid)
                                                        .report();
                                            } else {
                                                followedIds.remove(bo.uid);
                                                holderRef.followButton.setImageResource(R.drawable.follow);
                                                holderRef.followButton.setTag(R.drawable.follow);
                                            }
                                            // Stored in the model so the next bind of this row
                                            // draws the same icon as now.
                                            bo.isFollowed = success;
                                            holderRef.followButton.setEnabled(true);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Failure only re-enables the button; icon, tag,
                                            // followedIds and isFollowed stay as they were before
                                            // the click.
                                            holderRef.followButton.setEnabled(true);
                                        }
                                    });
                                }
                            };
                            FollowCommonManager.follow(bo.uid, isFollow, callback);
                        }
                        // Reported on every tap, whether or not a request was sent.
                        new BaseTracerCacheImpl("shorts_recon_list_cl")
                                .set("kid", "1")
                                .report();
                    }
                });

                // Both branches set the visibility, so a recycled row never keeps the previous
                // row's divider.
                if (position == dividerPosition) {
                    holder.dividerStartText.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerStartText.setVisibility(View.INVISIBLE);
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity != null) {
                            // The uid is read at click time from the position captured at bind.
                            AnchorAct.start(activity, contacts.get(position).uid, null, 0);
                        }

                        new BaseTracerCacheImpl("shorts_recon_list_cl")
                                .set("kid", "2")
                                .report();
                    }
                });

                break;
            }
            case 2: {
                InviteHolder holder;
                if (convertView != null && convertView.getTag() instanceof InviteHolder) {
                    holder = (InviteHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_contacts_invite, null);
                    holder = new InviteHolder();
                    holder.avatar = (RoundImageView) convertView.findViewById(R.id.img_avatar);
                    holder.contactNameText = (TextView) convertView.findViewById(R.id.txt_contact_name);
                    holder.phoneText = (TextView) convertView.findViewById(R.id.txt_phone);
                    holder.inviteButton = (TextView) convertView.findViewById(R.id.btn_invite);
                    holder.dividerStartText = (TextView) convertView.findViewById(R.id.divider_start);
                    holder.dividerEndText = (TextView) convertView.findViewById(R.id.divider_end);
                    convertView.setTag(holder);
                }
                result = convertView;

                // Here avatarUrl is parsed as a contact URI, and its photo stream is read from the
                // contacts provider; a null stream means the contact has no photo.
                InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(BloodEyeApplication.getInstance().getContentResolver(), Uri.parse(contacts.get(position).avatarUrl));
                if (in != null) {
                    holder.avatar.setImageBitmap(BitmapFactory.decodeStream(in));
                    // The stream is closed once the bitmap is decoded.
                    IoUtils.closeQuietly(in);
                } else {
                    holder.avatar.setImageResource(R.drawable.default_icon);
                }

                holder.contactNameText.setText(StringUtil.formatName(contacts.get(position).contactName));
                holder.phoneText.setText(contacts.get(position).phone);
                holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The smsto: URI addresses the contact's phone, and sms_body prefills the
                        // invite text.
                        Uri uri = Uri.parse("smsto:" + contacts.get(position).phone);
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.putExtra("sms_body", BloodEyeApplication.getInstance().getString(R.string.sms_invite_hint));
                        // The SMS screen is started from the application context rather than an
                        // Activity, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BloodEyeApplication.getInstance().startActivity(it);

                        new BaseTracerCacheImpl("shorts_recon_list_cl")
                                .set("kid", "3")
                                .report();

                        // Repeat taps add the same uid again, which the HashSet ignores.
                        invitedIds.add(contacts.get(position).uid);
                    }
                });

                // Only the last row of the whole list shows the start divider, and only when that
                // row is an invite row.
                if (position == contacts.size() - 1) {
                    holder.dividerStartText.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerStartText.setVisibility(View.INVISIBLE);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("illegal view type");
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three viewType values that getView handles: 0 for a hint, 1 for a follow row
        // and 2 for an invite row.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the model's viewType with no range check.
        return contacts.get(position).viewType;
    }

    /**
     * View references of a hint row, kept in the row's tag.
     */
    final class HintHolder {
        ViewGroup dividerLayout;
        TextView hintText;
    }

    /**
     * View references of an invite row, kept in the row's tag.
     */
    final class InviteHolder {
        RoundImageView avatar;
        TextView contactNameText;
        TextView phoneText;
        TextView inviteButton;
        TextView dividerStartText;
        TextView dividerEndText;
    }

    /**
     * View references of a follow row; unlike the invite holder it has a level badge and an image
     * button.
     */
    final class FollowHolder {
        RoundImageView avatar;
        TextView contactNameText;
        ImageView levelIcon;
        TextView nicknameText;
        ImageView followButton;
        TextView dividerStartText;
        TextView dividerEndText;
    }
}
