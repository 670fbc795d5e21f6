/*
 * Shows a friend list with avatar, nickname, gender icon, level badge and a private-message
 * button, reading each row from the AnchorFriend's ainfo. The public friends list grows through
 * addFriends, which skips entries already present, and is emptied by clear. getView binds recycled
 * rows and attaches a new profile-opening click handler to the row root on every bind. The adapter
 * itself listens on the message button and opens a chat with the AccountInfo stored in that
 * button's tag.
 */
package com.cmcm.user.personal.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的好友的adapter
 */
public class MyFriendAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity activity;
	public List<AccountActionUtil.AnchorFriend> friends = new ArrayList<>();

	/**
	 * 构造器
	 *
	 * @param activity
	 */
	public MyFriendAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 添加集合
	 *
	 * @param friendList
	 */
	public final void addFriends(List<AccountActionUtil.AnchorFriend> friendList) {
		// Null input is ignored. contains uses equals, so a friend already present, or repeated
		// within friendList, is added once. Each check scans the whole list, so merging n into m
		// entries costs about n times m. Nothing here notifies the list view.
		if (friendList != null) {
			for (AccountActionUtil.AnchorFriend anchorFriend : friendList) {
				if (!friends.contains(anchorFriend)) {
					friends.add(anchorFriend);
				}
			}
		}
	}

	/**
	 * 清除数据
	 */
	public final void clear() {
		friends.clear();
	}

	/**
	 * 获取集合的大小
	 */
	@Override
	public int getCount() {
		return friends.size();
	}

	/**
	 * 获取集合中的对象
	 */
	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	/**
	 * 获取id
	 */
	@Override
	public long getItemId(int position) {
		// The id is the entry's hashCode, not its position.
		return friends.get(position).hashCode();
	}

	/**
	 * 获取view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final AccountActionUtil.AnchorFriend friend = friends.get(position);
		// Only the message button gets the shared adapter listener at inflate time; the row root
		// gets its listener during binding.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_my_friend, parent, false);
			holder.itemRoot = convertView.findViewById(R.id.friend_item_root);
			holder.avatar = (RoundImageView) convertView.findViewById(R.id.friend_image);
			holder.name = (TextView) convertView.findViewById(R.id.friend_name_tv);
			holder.gender = (ImageView) convertView.findViewById(R.id.friend_gender_iv);
			holder.levelImage = (ImageView) convertView.findViewById(R.id.friend_level_iv);
			holder.letterLayout = convertView.findViewById(R.id.friend_letter_layout);
			holder.letterLayout.setOnClickListener(this);
			holder.divider = (TextView) convertView.findViewById(R.id.friend_divider);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Binding needs ainfo; without it the row view is returned without being filled.
		if (holder != null && friend != null && friend.ainfo != null) {
			if (position == friends.size() - 1) {
				holder.divider.setVisibility(View.INVISIBLE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			holder.avatar.loadImage(friend.ainfo.headImgUrl, R.drawable.default_icon);
			holder.avatar.setVirefiedType(friend.ainfo.is_verified);
			//如果是自己的头像,不能显示私信按钮
			if (TextUtils.equals(AccountManager.getInstance().getUid(), friend.ainfo.uid)) {
				holder.letterLayout.setVisibility(View.GONE);
			} else {
				holder.letterLayout.setVisibility(View.VISIBLE);
				holder.letterLayout.setTag(friend.ainfo);
			}

			// The listener captures this row's friend, so it is replaced on each bind to match the
			// recycled view's new data.
			holder.itemRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (TextUtils.equals(AccountManager.getInstance().getUid(), friend.ainfo.uid)) {
						AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(), -1);
					} else {
						// The user's own profile opens through launch with -1; anyone else's opens
						// through start with 17.
						AnchorAct.start(activity, friend.ainfo.uid, null, 17);
					}
				}
			});
			holder.name.setText(friend.ainfo.nickName);
			//设置用户等级图标
			int level = (int) friend.ainfo.mUserLevel;
			activity.getResources();
			// Same level rule as the footprints list: -1 or 100 and above hide the badge, and a
			// value such as 42 is drawn.
			if (level == -1) {
				holder.levelImage.setVisibility(View.GONE);
			} else if (level >= 100) {
				holder.levelImage.setVisibility(View.GONE);
			} else {
				holder.levelImage.setImageBitmap(Commons.createLevelBadge(level));
				holder.levelImage.setVisibility(View.VISIBLE);
			}
			//接口中的sex 男 "1" 女 "0"
			if (friend.ainfo.gender.equals("1")) {
				holder.gender.setVisibility(View.VISIBLE);
				holder.gender.setImageResource(R.drawable.ic_dialog_male);
			} else if (friend.ainfo.gender.equals("0")) {
				holder.gender.setVisibility(View.VISIBLE);
				holder.gender.setImageResource(R.drawable.ic_dialog_female);
			} else {
				holder.gender.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.friend_letter_layout:
				Object object = v.getTag();
				// Only an AccountInfo tag opens a chat; a null or other tag does nothing.
				if (object != null && object instanceof AccountInfo) {
					AccountInfo accountInfo = (AccountInfo) object;
					LetterChatAct.startChatWithAccount(activity, 291, accountInfo, 5);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * ViewHolder
	 */
	final static class ViewHolder {
		/**
		 * Views of one row, cached in the row's tag at inflate time.
		 */
		private View itemRoot;
		private RoundImageView avatar;
		private TextView name;
		private ImageView levelImage;
		private View letterLayout;
		private TextView divider;
		private ImageView gender;
	}
}
