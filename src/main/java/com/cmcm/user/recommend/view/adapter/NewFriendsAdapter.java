/*
 * Feeds a list view from a mixed list in which String entries become section hint rows and
 * AccountActionUtil.AnchorFriend entries become friend rows with avatar, source label, nickname,
 * level badge and a follow toggle. getItemViewType picks the row kind from each element's class.
 * getView reuses a recycled row only when its tag holds the matching holder type. A follow click
 * sends a request through FollowCommonManager, and its callback is posted to the main thread.
 * There it updates the button icon and tag, the friend's state, the three uid sets and the
 * optional ActionListener.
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

public class NewFriendsAdapter extends BaseAdapter {
	private Activity act = null;
	private List<Object> list = null;
	/**
	 * These uid sets are filled and emptied by follow callbacks, and the set used is chosen by the
	 * friend's state before the change.
	 */
	HashSet<String> strangerUids = new HashSet<String>();
	HashSet<String> unfollowedUids = new HashSet<String>();
	HashSet<String> followedUids = new HashSet<String>();

	/**
	 * The activity supplies the label strings and is the context for opening a profile when a
	 * friend row is clicked.
	 */
	public NewFriendsAdapter(@NonNull List<Object> items, Activity act) {
		this.list = items;
		this.act = act;
	}

	/**
	 * The given list is held by reference, not copied, and every row is redrawn.
	 */
	public final void setItems(List<Object> items) {
		this.list = items;
		notifyDataSetChanged();
	}

	@Override public int getCount() {
		return (this.list != null) ? this.list.size() : 0;
	}

	@Override public Object getItem(int position) {
		return (this.list != null) ? this.list.get(position) : null;
	}

	@Override public long getItemId(int position) {
		return 0;
	}

	@Override public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Returns 0 for String, 1 for AnchorFriend, and 2 for any other element or an index outside
	 * the list, matching the three types declared by getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position >= 0 && list != null && position < list.size()) {
			Object item = list.get(position);
			if (item instanceof String) {
				return 0;
			} else if (item instanceof AccountActionUtil.AnchorFriend) {
				return 1;
			}
		}
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View convertView_ = convertView;
		switch (getItemViewType(position)) {
		case 0:
			// 分割条
			final HintHolder hhold;
			// A recycled view is reused only if its tag is a HintHolder; otherwise a fresh row is
			// inflated and its holder is stored as the tag for later reuse.
			if (convertView_ == null || !(convertView_.getTag() instanceof HintHolder)) {
				final View v = LayoutInflater.from(BloodEyeApplication.getInstance())
						.inflate(R.layout.item_contacts_hint, null);
				hhold = new HintHolder();
				hhold.dividerLayout = (ViewGroup) v.findViewById(R.id.layout_divider);
				hhold.hintText = (TextView) v.findViewById(R.id.txt_hint);
				v.setTag(hhold);
				convertView_ = v;
			} else {
				hhold = (HintHolder) convertView_.getTag();
			}
			// The hint at position 0 hides its divider, while every later hint shows one above it.
			if (position == 0) {
				hhold.dividerLayout.setVisibility(View.GONE);
			} else {
				hhold.dividerLayout.setVisibility(View.VISIBLE);
			}
			hhold.hintText.setText(this.list.get(position).toString());
			break;
		case 1:
			// 好友
			final FriendHolder holder;
			if (convertView_ == null || !(convertView_.getTag() instanceof FriendHolder)) {
				final View v = LayoutInflater.from(BloodEyeApplication.getInstance())
						.inflate(R.layout.item_contacts_follow, null);
				holder = new FriendHolder();
				holder.avatarImage = (RoundImageView) v.findViewById(R.id.img_avatar);
				holder.contactNameText = (TextView) v.findViewById(R.id.txt_contact_name);
				holder.levelImage = (ImageView) v.findViewById(R.id.img_level);
				holder.nicknameText = (TextView) v.findViewById(R.id.txt_nickname);
				holder.followButton = (ImageView) v.findViewById(R.id.btn_follow);
				holder.dividerStart = (TextView) v.findViewById(R.id.divider_start);
				holder.dividerEnd = (TextView) v.findViewById(R.id.divider_end);
				v.setTag(holder);
				convertView_ = v;
			} else {
				holder = (FriendHolder) convertView_.getTag();
			}
			final AccountActionUtil.AnchorFriend friend = (AccountActionUtil.AnchorFriend)list.get(position);
			holder.avatarImage.loadImage(friend.ainfo.headImgUrl, R.drawable.default_icon);
			// The loginType value selects the label, and a value not listed leaves it empty, so no
			// trailing space is added and the label view shows nothing.
			String contactName = "";
			switch (friend.ainfo.loginType.value) {
			case 101:
				contactName = this.act.getString(R.string.facebook_friends);
				break;
			case 108:
				contactName = this.act.getString(R.string.sign_in_email);
				break;
			case 109:
				contactName = this.act.getString(R.string.sign_in_email);
				break;
			case 110:
				contactName = this.act.getString(R.string.line);
				break;
			case 102:
				contactName = this.act.getString(R.string.googleplus);
				break;
			case 103:
				contactName = this.act.getString(R.string.twitter);
				break;
			case 106:
				contactName = this.act.getString(R.string.phone_contacts);
				break;
			case 104:
				contactName = this.act.getString(R.string.phone_contacts);
				break;
			case 105:
				contactName = this.act.getString(R.string.instagram);
				break;
			case 107:
				contactName = this.act.getString(R.string.phone_contacts);
				break;
			}
			if (!TextUtils.isEmpty(contactName)) {
				contactName += " ";
			}
			holder.contactNameText.setText(contactName);
			holder.nicknameText.setText(StringUtil.formatName(friend.ainfo.nickName));
			holder.levelImage.setImageBitmap(Commons.createLevelBadge((int) friend.ainfo.mUserLevel));
			// the button's tag holds the shown icon, which tells a click whether to follow or unfollow
			if (friend.state == 1) {
				holder.followButton.setImageResource(R.drawable.icon_list_following);
				holder.followButton.setTag(R.drawable.icon_list_following);
			} else {
				holder.followButton.setImageResource(R.drawable.follow);
				holder.followButton.setTag(R.drawable.follow);
			}
			holder.followButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The button stays disabled until the request's callback re-enables it, which
					// blocks repeat clicks while a request is pending.
					holder.followButton.setEnabled(false);
					if(friend != null && holder.followButton.getTag() != null && holder.followButton.getTag() instanceof Integer){
						// The request follows unless the tag equals the following icon; for
						// example, a tag of R.drawable.follow sends follow = true.
						boolean follow = ((Integer) holder.followButton.getTag()) != R.drawable.icon_list_following;
						FollowCommonManager.follow(friend.ainfo.uid,follow, new FollowCommonManager.FollowCommonCallBack() {
							@Override
							public void onSuccess(Object object, final boolean follow) {
								// Posting the result to the main thread lets the callback touch
								// views whatever thread it runs on.
								MainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										if (follow) {
											(friend.state == -1 ? strangerUids : friend.state == 0 ? unfollowedUids : followedUids).add(friend.ainfo.uid);
											holder.followButton.setTag(R.drawable.icon_list_following);
											holder.followButton.setImageResource(R.drawable.icon_list_following);
											if (listener != null) {
												// The position passed is the one captured when this
												// row was bound.
												listener.onFollowed(friend.friendType, position);
											}
											friend.state = 1;
										} else {
											(friend.state == -1 ? strangerUids : friend.state == 0 ? unfollowedUids : followedUids).remove(friend.ainfo.uid);
											holder.followButton.setTag(R.drawable.follow);
											holder.followButton.setImageResource(R.drawable.follow);
											if (listener != null) {
												listener.onUnfollowed(position);
											}
											friend.state = 0;
										}
										holder.followButton.setEnabled(true);
									}
								});
							}

							@Override
							public void onFailure() {
								MainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										holder.followButton.setEnabled(true);
									}
								});
							}
						});
					}
				}
			});
			// dividerStart shows on the last row or on a row followed by a hint; the size check
			// comes first and short-circuits, so position + 1 is read only when it is in range.
			if (position == this.list.size() - 1 || (this.list.get(position + 1) instanceof String)) {
				holder.dividerStart.setVisibility(View.VISIBLE);
			} else {
				holder.dividerStart.setVisibility(View.INVISIBLE);
			}
			// A row click opens the friend's profile by uid, provided an activity was given.
			convertView_.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (act != null) {
						AnchorAct.start(act, friend.ainfo.uid, null, 0);
					}
				}
			});
			break;
		}
		return convertView_;
	}

	/**
	 * Assigned by callers; while it stays null, follow results update only the row and the uid
	 * sets.
	 */
	public ActionListener listener = null;

	public interface ActionListener {
		void onUnfollowed(int position);

		void onFollowed(int type, int position);
	}

	final class HintHolder {
		ViewGroup dividerLayout;
		TextView hintText;
	}

	final class FriendHolder {
		RoundImageView avatarImage;
		TextView contactNameText;
		ImageView levelImage;
		TextView nicknameText;
		ImageView followButton;
		TextView dividerStart;
		TextView dividerEnd;
	}
}
