/*
 * Renders a list of footprint records as rows showing an avatar, name, gender icon, level badge,
 * visit time and follow button, and handles taps on those rows. getView fills a recycled row from
 * a FootprintsBo and stores either the user id or a FollowAdapter.ItemValue in view tags. onClick
 * is the single listener for every row view and reads those tags to open a profile or toggle
 * following. Callers fill the public footprints list directly; a successful follow request writes
 * its new state back into the matching entry's count so later redraws keep it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.util.DateUtil;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.personal.bo.FootprintsBo;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 我的足迹的adapter
 */
public class MyFootprintsAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity activity;
	/**
	 * Backing rows, one per footprint. Callers add to this list directly, and the adapter does not
	 * notify the list view on their behalf.
	 */
	public List<FootprintsBo> footprints = new ArrayList<>();

	/**
	 * 构造器
	 *
	 * @param activity
	 */
	public MyFootprintsAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 清除数据
	 */
	public final void clear() {
		footprints.clear();
	}

	/**
	 * 获取数据数量
	 */
	@Override
	public int getCount() {
		return footprints.size();
	}

	/**
	 * 获取列表中的数据
	 */
	@Override
	public Object getItem(int position) {
		return footprints.get(position);
	}

	/**
	 * 获取id
	 */
	@Override
	public long getItemId(int position) {
		// The id is the entry's hashCode, not its position.
		return footprints.get(position).hashCode();
	}

	/**
	 * 获取view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FootprintsBo footprintsBo = footprints.get(position);
		ViewHolder holder;
		// A new row is inflated and wired only when no recycled view is offered. The cached
		// ViewHolder saves the findViewById lookups on reuse. The listeners set here stay valid
		// for any row because they read per-row data from tags that every bind rewrites.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_my_footprints, parent, false);
			holder.avatar = (RoundImageView) convertView.findViewById(R.id.footprints_img);
			holder.avatar.setOnClickListener(this);
			holder.name = (TextView) convertView.findViewById(R.id.footprints_name);
			holder.gender = (ImageView) convertView.findViewById(R.id.footprints_gender);
			holder.levelImage = (ImageView) convertView.findViewById(R.id.footprints_level_image);
			holder.follow = (ImageView) convertView.findViewById(R.id.footprints_follow);
			holder.follow.setOnClickListener(this);
			holder.divider = (TextView) convertView.findViewById(R.id.footprints_divider);
			holder.item = (RelativeLayout) convertView.findViewById(R.id.footprints_item);
			holder.item.setOnClickListener(this);
			holder.time = (TextView) convertView.findViewById(R.id.footprints_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder != null && footprintsBo != null) {
			// The last row hides its divider but keeps the space. A recycled row that was last
			// before must be set VISIBLE again.
			if (position == footprints.size() - 1) {
				holder.divider.setVisibility(View.INVISIBLE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			holder.avatar.loadImage(footprintsBo.remark, R.drawable.default_icon);
			holder.avatar.setVirefiedType(footprintsBo.type);
			// openProfile reads this tag back as the user id. The row's own tag below holds the
			// same id.
			holder.avatar.setTag(footprintsBo.footprintId);
			//如果是自己的头像,不能显示关注按钮
			if (TextUtils.equals(AccountManager.getInstance().getUid(), footprintsBo.footprintId)) {
				holder.follow.setVisibility(View.INVISIBLE);
			} else {
				holder.follow.setVisibility(View.VISIBLE);
			}
			holder.item.setTag(footprintsBo.footprintId);
			holder.name.setText(footprintsBo.content);
			//显示时间：今天只显示时间，昨天加上"昨天"，其余显示日期
			Date date = new Date(footprintsBo.duration * 1000L);
			// duration is taken as seconds, which is why it is multiplied by 1000 for Date. Both
			// calendars use the device's default zone and clock.
			Calendar now = Calendar.getInstance();
			Calendar footprintTime = Calendar.getInstance();
			footprintTime.setTime(date);
			// Compared within the same calendar year; viewing on Jan 1, a footprint from the Dec 31
			// before gives 1, and any other year gives -1. Example: today is day 100 and the
			// footprint is day 99, so dayDiff is 1.
			int dayDiff = now.get(Calendar.YEAR) == footprintTime.get(Calendar.YEAR)
					? now.get(Calendar.DAY_OF_YEAR) - footprintTime.get(Calendar.DAY_OF_YEAR)
					: now.get(Calendar.YEAR) - 1 == footprintTime.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == 1
					&& footprintTime.get(Calendar.DAY_OF_YEAR) == footprintTime.getActualMaximum(Calendar.DAY_OF_YEAR) ? 1 : -1;
			String timeText;
			// Example: dayDiff 0 gives just the time. A value of 1 puts the time inside the
			// yesterday string. A value of -1 (another year) or 3 gives a locale date.
			if (dayDiff != 0 && dayDiff != 1) {
				timeText = DateUtil.localeDateFormat.format(date);
			} else {
				timeText = DateUtil.timeFormat.format(date);
				if (dayDiff == 1) {
					timeText = BloodEyeApplication.getInstance().getString(R.string.letter_chat_yesterday, timeText);
				}
			}
			holder.time.setText(timeText);
			//设置用户等级图标
			int level = (int) footprintsBo.timestamp;
			// timestamp is used as the level here. A level of -1 or 100 and above hides the badge;
			// any other value, such as 25, gets a generated badge bitmap.
			if (level == -1) {
				holder.levelImage.setVisibility(View.GONE);
			} else if (level >= 100) {
				holder.levelImage.setVisibility(View.GONE);
			} else {
				holder.levelImage.setImageBitmap(Commons.createLevelBadge(level));
				holder.levelImage.setVisibility(View.VISIBLE);
			}
			//设置关注状态
			boolean isFollowed;
			// Only count 1 means followed; 0 or any other value shows the plain follow icon.
			if (footprintsBo.count == 1) isFollowed = true;
			else isFollowed = false;
			// A fresh ItemValue on every bind carries the uid and follow flag to onClick without
			// needing the row position. It also means a recycled button never keeps an earlier
			// row's state.
			FollowAdapter.ItemValue itemValue = new FollowAdapter.ItemValue();
			itemValue.followed = isFollowed;
			itemValue.uid = footprintsBo.footprintId;
			holder.follow.setTag(itemValue);
			setFollowState(holder.follow, isFollowed);
			//接口中的sex 男 "1" 女 "0"
			if (footprintsBo.location.equals("1")) {
				holder.gender.setVisibility(View.VISIBLE);
				holder.gender.setImageResource(R.drawable.male_red);
			} else if (footprintsBo.location.equals("0")) {
				holder.gender.setVisibility(View.VISIBLE);
				holder.gender.setImageResource(R.drawable.female_red);
			} else {
				holder.gender.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * 设置关注状态
	 *
	 * @param followImageview
	 * @param isFollowed
	 */
	private static void setFollowState(ImageView followImageview, boolean isFollowed) {
		// A null view is skipped, so callers need no check.
		if (followImageview != null) {
			if (isFollowed) {
				//已关注
				followImageview.setImageResource(R.drawable.icon_list_following);
			} else {
				//未关注
				followImageview.setImageResource(R.drawable.follow);
			}
		}
	}


	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Taps that arrive once the activity is finishing or destroyed are dropped, because every
		// branch starts something bound to that activity.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (activity.isDestroyed()) {
			return;
		}
		// Every row view shares this one listener, so the view id picks the action.
		switch (v.getId()) {
			case R.id.footprints_img:
			case R.id.footprints_item:
				openProfile(v);
				break;
			case R.id.footprints_follow:
				//判断用户是否已登录
				if(!AccountManager.getInstance().isLoggedIn()){
					// A logged-out tap opens the login screen and leaves the icon as it was.
					LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 4);
					return;
				}
				Object object = v.getTag();
				if (object == null || !(object instanceof FollowAdapter.ItemValue)) {
					return;
				}
				//不能关注自己
				final FollowAdapter.ItemValue item = (FollowAdapter.ItemValue)object;
				if (TextUtils.equals(AccountManager.getInstance().getUid(), item.uid)) {
					return;
				}
				//将关注状态取反
				item.followed = !item.followed;
				// The icon flips at once, before the request. followWithItem hands the same item
				// back as target in onSuccess.
				setFollowState((ImageView) v, item.followed);
				// This snapshot lets onFailure restore the opposite value. Example: not followed,
				// tapped to followed, then a failure sets it back to not followed.
				final boolean followed = item.followed;
				FollowCommonManager.followWithItem(item.uid, item.followed, item, new FollowCommonManager.FollowCommonCallBack() {

					@Override
					public void onFailure() {
						// Comes off the main thread, so the tap is undone there by value, not
						// flipped again.
						MainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								item.followed = !followed;
								// The redraw reads count, which only onSuccess writes, so the icon
								// returns to its pre-tap state.
								notifyDataSetChanged();
							}
						});
					}

					@Override
					public void onSuccess(Object target, boolean followed) {
						if (target == null || !(target instanceof FollowAdapter.ItemValue)) {
							return;
						}
						final FollowAdapter.ItemValue itemValue = (FollowAdapter.ItemValue) target;
						// Results for any other item are ignored.
						if (!itemValue.equals(item)) {
							return;
						}
						if (itemValue == null) {
							return;
						}
						if (footprints == null) {
							return;
						}
						// Writing count keeps the new state across redraws; only the first entry
						// with that uid is updated.
						for (FootprintsBo footprintsBo : footprints) {
							if (footprintsBo == null) {
								continue;
							}
							if (TextUtils.equals(footprintsBo.footprintId, itemValue.uid)) {
								footprintsBo.count = itemValue.followed ? 1 : 0;
								break;
							}
						}
					}
				});

				break;
			default:
				break;
		}
	}

	/**
	 * 打开主页
	 *
	 * @param v
	 */
	private void openProfile(View v) {
		if (v == null) {
			return;
		}
		// The tag is the user id set in getView; a view with no tag does nothing.
		Object tag = v.getTag();
		if (tag == null) {
			return;
		}
		//如果是自己则打开自己的主页
		if (TextUtils.equals(AccountManager.getInstance().getUid(), tag.toString())) {
			AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(), -1);
		} else {
			//打开主播主页
			AnchorAct.start(activity, tag.toString(), null, 0);
		}
	}

	/**
	 * ViewHolder
	 */
	final static class ViewHolder {
		/**
		 * Views of one row, found once at inflate time and reused along with the recycled view.
		 */
		private RelativeLayout item;
		private RoundImageView avatar;
		private TextView name;
		private ImageView levelImage;
		private ImageView follow;
		private TextView divider;
		private ImageView gender;
		private TextView time;
	}
}
