/*
 * Shows a list of AnchorFriend entries as follow rows, with avatar, name, follower and praise
 * counts, a divider and a follow checkmark. getView tags each follow area with an ItemValue
 * holding the followed flag and uid, and tags each row root with the uid. The adapter's onClick
 * reads these tags back to toggle following through FollowCommonManager, or to open the anchor
 * page. When compact is set, long names are shortened and a verified badge is applied. friends is
 * set by the caller; getCount treats null as empty, but getItem, getItemId and getView need it to
 * be set.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;

import java.util.List;

public class OldGuidFollowAdapter extends BaseAdapter implements
		View.OnClickListener {
	public List<AccountActionUtil.AnchorFriend> friends;
	private Context context;

	public OldGuidFollowAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.friends != null ? this.friends.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the entry's hashCode.
		return this.friends.get(position).hashCode();
	}

	@Override
	public View getView(final int p, View v, ViewGroup parent) {

		AccountActionUtil.AnchorFriend afr = this.friends.get(p);

		ViewHolder holder = null;
		final AccountInfo item = afr.ainfo;

		// Click listeners are attached only at inflation, since they are the adapter itself. The
		// tags they read are refreshed on every bind.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(
					R.layout.guide_follow_list, null);
			holder = new ViewHolder();
			holder.avatar = (RoundImageView) v
					.findViewById(R.id.guide_follow_image);
			holder.nameView = (TextView) v.findViewById(R.id.guide_follow_name);
			holder.followersView = (TextView) v
					.findViewById(R.id.guide_follow_followers);
			holder.praiseView = (TextView) v
					.findViewById(R.id.guide_follow_praise_num);
			holder.checkedView = (ImageView) v
					.findViewById(R.id.following_checked);
			holder.divider = v.findViewById(R.id.guide_follow_divider);
			holder.rootView = v.findViewById(R.id.guide_follow_root);
			holder.rootView.setOnClickListener(this);

			holder.followArea = (RelativeLayout) v
					.findViewById(R.id.follow_area);

			holder.followArea.setOnClickListener(this);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.avatar.loadImage(item.headImgUrl, R.drawable.default_icon);
		String nickName = item.nickName;
		// In compact mode, names of 20 or more characters keep their first 15 characters plus
		// "..."; a 22-character name becomes 18 characters.
		if(compact && !TextUtils.isEmpty(nickName) && nickName.length() >= 20){
			nickName = nickName.substring(0,15) + "...";
		}
		holder.nameView.setText(nickName);
		holder.followersView.setText(String.valueOf(item.follower));
		holder.praiseView.setText(item.praises);

		// A new ItemValue is made on each bind, with followed taken from isTypeOne(afr.state).
		FollowAdapter.ItemValue itemValue = new FollowAdapter.ItemValue();
		itemValue.followed = FollowAdapter.isTypeOne(afr.state);
		itemValue.uid = item.uid;
		holder.followArea.setTag(itemValue);

		holder.rootView.setTag(item.uid);
		// The last row hides its divider; recycled rows get it back because both branches set
		// visibility.
		if (p == this.friends.size() - 1) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
		if (compact) {
			holder.avatar.setVirefiedType(item.is_verified);
		}
		return v;
	}

	public static class ViewHolder {
		private RoundImageView avatar;
		private TextView nameView, followersView, praiseView;

		private ImageView checkedView;
		private View divider, rootView;
		private RelativeLayout followArea;

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.follow_area:
			// A logged-out user is sent to the login screen and nothing is toggled.
			if (!AccountManager.getInstance().isLoggedIn()) {
				LoginMainActivity.startWithParam(BloodEyeApplication
						.getInstance(), 2, 4);
				return;
			}

			Object tag = v.getTag();

			if (tag != null && tag instanceof FollowAdapter.ItemValue) {
				final FollowAdapter.ItemValue item = (FollowAdapter.ItemValue) tag;

				// The flag is flipped before the request, and the checkmark's visibility is
				// flipped to match. The request is then sent with the new state.
				item.followed = !item.followed;

				// The follow event, kid 2, is reported only when the tap turns following on.
				if (item.followed) {
					BaseTracerImpl tracer = new BaseTracerImpl(
							"shorts_30010");
					tracer.set("kid", 2);
					tracer.report();
				}

				FollowAdapter.ItemValue itemForTrace = item;

				ImageView img = (ImageView) v
						.findViewById(R.id.following_checked);

				img.setVisibility(img.getVisibility() == View.VISIBLE ? View.INVISIBLE
						: View.VISIBLE);

				FollowCommonManager.followWithItem(item.uid, item.followed,
						itemForTrace, new FollowCommonManager.FollowCommonCallBack() {

							@Override
							public void onSuccess(Object data, boolean isFollowed) {


							}

							@Override
							public void onFailure() {

							}
						});

			}
			break;
			case R.id.guide_follow_root:
			// A tap on the row opens the anchor page for the uid stored in the tag and reports kid
			// 3.
			if (v != null) {

				Object uid = v.getTag();
				if (uid != null) {

					AnchorAct.start(context, uid.toString(), null, 0);

					BaseTracerImpl tracer = new BaseTracerImpl(
							"shorts_30010");
					tracer.set("kid", 3);
					tracer.report();
				}

			}
			break;

		default:
			break;
		}

	}

	/**
	 * Read in getView to enable name shortening and the verified badge.
	 */
	public boolean compact = false;

	public interface FollowClickCallBack {

	}


}
