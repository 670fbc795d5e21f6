/*
 * Backs a list of VCallUser rows, each showing the avatar, level badge, name and a special marker.
 * A tap on a row is routed back through ItemClickInterface with that row's user. getView reuses
 * row views through a ViewHolder kept in the view's tag, and stores each row's position on its
 * clickable layout so onClick can look the user up again. replaceUsers swaps the contents of the
 * adapter's own list and asks the list view to redraw.
 */
package com.torrovex.cmvideo.chat.vcall.host;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.util.StringUtil;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.LowMemImageView;

import java.util.ArrayList;
import java.util.List;

public class VCallListAdapter extends BaseAdapter implements View.OnClickListener{

	/**
	 * The adapter keeps this one list instance. replaceUsers copies elements into it rather than
	 * adopting the caller's list, so later changes to the caller's list do not reach the adapter.
	 */
	private List<VCallUser> users = new ArrayList<VCallUser>();
	private Context context;
	private ItemClickInterface itemClickListener;

	public interface ItemClickInterface {
		void onItemClick(VCallUser user);
	}

	public static class ViewHolder {
		private RoundImageView headImage;
		private TextView nameText;
		private ImageView levelBackground;
		private TextView levelNumberText;
		private LinearLayout itemLayout;

		private LowMemImageView specialHead;
		private LowMemImageView userHeadType;
	}

	@Override
	public int getCount() {
		if(users == null) {
			return 0;
		}
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		if(users == null) {
			return null;
		}
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a slot, not a user, once the list is
		// replaced.
		return position;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VCallUser info = (VCallUser)getItem(position);
        View view = convertView;
        ViewHolder holder;
		if(info == null) return null;
		if(users == null) return null;

		// A fresh row is inflated and its child views are cached in a ViewHolder. A recycled row
		// gets its holder back from the tag.
		if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_vcall_hostlist, null);
			holder.headImage = (RoundImageView) view.findViewById(R.id.nomal_user_head);
			holder.nameText = (TextView) view.findViewById(R.id.user_name);
			holder.levelBackground = (ImageView) view.findViewById(R.id.user_level_bg);
			holder.levelNumberText = (TextView) view.findViewById(R.id.user_level_number);
			holder.itemLayout = (LinearLayout) view.findViewById(R.id.vacll_liner);
            holder.specialHead = (LowMemImageView) view.findViewById(R.id.special_user_head);
			holder.userHeadType = (LowMemImageView) view.findViewById(R.id.user_head_type);
			view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

		if (null == holder) {
			return view;
		}

		// level must be a decimal integer string; otherwise Integer.parseInt throws
		// NumberFormatException, for example on a null or empty level.
		int headCircleResId = Commons.getLevelIconRes(Integer.parseInt(info.level));

		holder.headImage.setTag(info.faceUrl);
		holder.levelNumberText.setText(info.level + "");
		holder.levelBackground.setImageResource(headCircleResId);

		// The row's position rides on the layout's tag and onClick reads it back. For example, a
		// tap on the row drawn for position 3 reads 3 and passes users.get(3).
		holder.itemLayout.setTag(position);
		holder.itemLayout.setOnClickListener(this);

		// The tag was just set to info.faceUrl, so this comparison holds whenever faceUrl is
		// non-null. A non-empty URL is loaded with default_icon as placeholder, and an empty one
		// shows default_icon alone.
		if (info.faceUrl.equalsIgnoreCase((String)holder.headImage.getTag())) {
			if (!StringUtil.isEmpty((String)holder.headImage.getTag())) {				
				holder.headImage.loadImage((String)holder.headImage.getTag(), R.drawable.default_icon);
			}
			else {				
				holder.headImage.setImageResource(R.drawable.default_icon);
			}
		}
		else {
			holder.headImage.setImageResource(R.drawable.default_icon);
		}
		// verifyType is parsed only when it is non-empty, and then it must be an integer string.
		if (!StringUtil.isEmpty(info.verifyType)) {
			holder.headImage.setVirefiedType(Integer.parseInt(info.verifyType));
		}
		// The styled name is used only for rankType 1 with a non-null styledName. Otherwise
		// nickname is joined with "", so a null nickname shows as the text null.
		if (info.rankType == 1 && info.styledName != null) {
			holder.nameText.setText(info.styledName);
		} else {
			holder.nameText.setText(info.nickname + "");
		}

        // Both branches set both views, so a recycled row never keeps the marker of the user drawn
        // in it before.
        if (info.isSpecial) {
            holder.specialHead.setVisibility(View.VISIBLE);
			holder.userHeadType.setVisibility(View.VISIBLE);
        } else {
            holder.specialHead.setVisibility(View.GONE);
			holder.userHeadType.setVisibility(View.GONE);
        }

		return view;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		VCallUser info = users.get(position);
		itemClickListener.onItemClick(info);
	}

	/**
	 * A null argument is ignored and leaves the current rows in place. Otherwise the list is
	 * cleared and refilled, and notifyDataSetChanged prompts the list view to redraw.
	 */
	public final void replaceUsers(List<VCallUser> newUsers) {
		if (newUsers == null) return;
		if (users == null) return;
		users.clear();
		users.addAll(newUsers);
		notifyDataSetChanged();
	}
	
}
