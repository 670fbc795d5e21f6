/*
 * Binds ranking entries to list rows and lets the user follow or unfollow each listed user from
 * the row. getView inflates or reuses a row and fills in the rank, avatar, badge, name, level,
 * follow icon and count area. It also stores the entry as the follow area's tag. onClick reads
 * that tag back, flips the icon and the entry's relation at once, and sends the request, restoring
 * the old relation if the request fails. The caller fills hotList and sets rankingType and
 * rankingDate before the list is drawn, since getView and the click trace both read them.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.RankingListAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.HotListResult;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.fra.RankingListFra;
import com.cmcm.user.fra.RankingListHomeFra;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.UserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance listens for taps on every row's follow area, so it handles all follow taps in the
 * list.
 */
public class RankingListDataAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;

	/**
	 * Rows are drawn from this list in order. It is public and filled by the caller, and
	 * notifyDataSetChanged must follow any change for the list view to redraw.
	 */
	public List<HotListResult.HotList> hotList = new ArrayList<HotListResult.HotList>();

	/**
	 * Both fields are read on every bind and in the click trace. rankingType must be set before
	 * the first getView, because bindRankingTypeViews switches on it.
	 */
	public RankingListFra.RankingListDate rankingDate;
	public RankingListHomeFra.RankingListType rankingType;

	public RankingListDataAdapter(Context c) {
		this.context = c;
	}

	public final void clearList() {
		this.hotList.clear();
		this.notifyDataSetChanged();
	}

    /**
     * Static, so one flag is shared by every instance. It is set on entering onClick and cleared
     * after the follow branch finishes.
     */
    public static boolean isClicking;
    @Override
    public void onClick(View view) {
        isClicking = true;
        switch (view.getId()) {
            case R.id.ranking_list_follow_click_area:
                // The tag is the entry bound by the last getView of this row, so a recycled row
                // reports its current entry.
                Object tag = view.getTag();
                if (tag != null && tag instanceof HotListResult.HotList) {
                    HotListResult.HotList hotList = ((HotListResult.HotList) tag);
                    ImageView followIconImage = (ImageView) view.findViewById(R.id.ranking_list_item_follow_img);

                    // The icon is flipped before the request is sent, so the tap shows at once.
                    // reverseRelation gives the state being asked for.
                    bindFollowButton(followIconImage,reverseRelation(hotList.relation),hotList.uid);

                    // The old relation is kept here, before the entry is flipped below, so
                    // onFailure can put it back.
                    final String relation = hotList.relation;
                    // The second argument is true when the entry is not followed ("0", empty or
                    // any value other than "1"). A tap on an unfollowed user therefore asks to
                    // follow, and a tap on a followed user asks to unfollow.
                    FollowCommonManager.follow(hotList.uid, !"1".equals(hotList.relation),
                    new FollowCommonManager.FollowCommonCallBack() {
                        @Override
                        public void onSuccess(Object object, boolean isHttpSuccess) {

                        }

                        @Override
                        public void onFailure() {
                            // The relation and icon go back to the state before the tap.
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted to the main thread, where adapter changes are made.
                                    // notifyDataSetChanged then rebinds the row so
                                    // bindFollowButton redraws the restored icon.
                                    hotList.relation = relation;
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    // The entry itself is flipped after the request starts, so later rebinds show
                    // the new state. The failure path relies on the value saved above.
                    hotList.relation = reverseRelation(hotList.relation);
                    // Reports the tap together with the entry's displayed rank from
                    // findHotListPosition.
                    RankingListAct.traceTabClick(rankingType, rankingDate, 2, hotList.uid,
                            findHotListPosition(hotList));
                }

                break;
            default:
                return;
        }
        isClicking = false;
    }

    /**
     * Returns the rank shown for the first entry with the same uid, which is its index plus 2,
     * matching the numbering in getView; for example, the entry at index 3 gives 5. A null entry
     * or a uid not in the list gives 0. The passed entry's uid must be non-null for the equals
     * call.
     */
    private int findHotListPosition(HotListResult.HotList hotList) {
        if (hotList != null) {
            for (int i = 0; i < this.hotList.size(); i++) {
                if (hotList.uid.equals(this.hotList.get(i).uid)) {
                    return i + 2;
                }
            }
        }

        return 0;
    }

    /**
     * Null or empty counts as not followed and gives "1". "1" gives "0", and any other value, "0"
     * included, gives "1".
     */
    public static String reverseRelation(String relation) {
        if (relation == null || TextUtils.isEmpty(relation)) {
            return "1";
        } else {
            return "1".equals(relation) ? "0" : "1";
        }
    }

	@Override
	public int getCount() {
		return hotList.size();
	}

	@Override
	public Object getItem(int i) {
		return hotList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Ids are positions, so an entry's id changes when the list is reordered or cleared.
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		HotListResult.HotList hotList = this.hotList.get(i);

		ItemViewHolder holder = null;
		View returnView = null;
		// A fresh row is inflated and its child views looked up once. A recycled row reuses the
		// holder stored in its tag.
		if (view == null) {
			holder = new ItemViewHolder();
			returnView = LayoutInflater.from(context).inflate(R.layout.ranking_list_item, null);
			holder.rankNumImage = (ImageView) returnView.findViewById(R.id.ranking_list_item_num_img);
			holder.rankNumText = (TextView) returnView.findViewById(R.id.ranking_list_item_num_text);
			holder.avatarImage = (RoundImageView) returnView.findViewById(R.id.ranking_list_item_image);
			holder.verifiedImage = (ImageView) returnView.findViewById(R.id.ranking_list_verified_image);
			holder.nameText = (TextView) returnView.findViewById(R.id.ranking_list__item_name);
			holder.levelImage = (ImageView) returnView.findViewById(R.id.ranking_list_item_level_img);
			holder.contributionLabel = (TextView) returnView.findViewById(R.id.ranking_list_item_no1_contri);
			holder.contributionNumText = (TextView) returnView.findViewById(R.id.ranking_list_item_no1_contri_num);
			holder.rankingTypeImage = (ImageView) returnView.findViewById(R.id.ranking_list_item_ranking_type);
			holder.followImage = (ImageView) returnView.findViewById(R.id.ranking_list_item_follow_img);
			holder.followArea = (LinearLayout) returnView.findViewById(R.id.ranking_list_follow_click_area);

			// The adapter handles taps on each row's follow area. The entry is attached as that
			// area's tag on each bind below.
			holder.followArea.setOnClickListener(this);
			returnView.setTag(holder);
		} else {
			returnView = view;
			holder = (ItemViewHolder) returnView.getTag();
		}

		if (hotList != null) {
			// Row i stands for rank i+2. Rows 0 and 1 get the medal images for ranks 2 and 3, and
			// from row 2 on the rank is text, so row 5 shows "7". Both views are set each time
			// because a recycled row may carry the other mode.
			if (i == 0 || i == 1) {
				holder.rankNumText.setVisibility(View.GONE);
				holder.rankNumImage.setVisibility(View.VISIBLE);
				holder.rankNumImage.setImageResource(i == 0 ? R.drawable.leaderboard_medal_2 : R.drawable.leaderboard_medal_3);
			} else {
				String.valueOf(i);
				holder.rankNumImage.setVisibility(View.GONE);
				holder.rankNumText.setVisibility(View.VISIBLE);
				holder.rankNumText.setText(String.valueOf(i + 2));
			}

			holder.avatarImage.loadImage(hotList.face, R.drawable.default_icon);
			ImageView verifiedIcon = holder.verifiedImage;
			String verified = hotList.is_verified;
			// Only "3", "6", "8", "9" and "10" show a badge, each with its own image. Null, empty
			// or any other value hides it.
			if (verified == null || TextUtils.isEmpty(verified)) {
				verifiedIcon.setVisibility(View.GONE);
			} else {
				if ("3".equals(verified)) {
					verifiedIcon.setVisibility(View.VISIBLE);
					verifiedIcon.setImageResource(R.mipmap.verified_small);
				} else if ("6".equals(verified)) {
					verifiedIcon.setVisibility(View.VISIBLE);
					verifiedIcon.setImageResource(R.mipmap.live_showbadge);
				} else if ("8".equals(verified)) {
					verifiedIcon.setVisibility(View.VISIBLE);
					verifiedIcon.setImageResource(R.mipmap.rich_common);
				} else if ("9".equals(verified)) {
					verifiedIcon.setVisibility(View.VISIBLE);
					verifiedIcon.setImageResource(R.mipmap.big_rich);
				} else if ("10".equals(verified)) {
					verifiedIcon.setVisibility(View.VISIBLE);
					verifiedIcon.setImageResource(R.mipmap.diamond);
				} else {
					verifiedIcon.setVisibility(View.GONE);
				}
			}

			holder.nameText.setText(hotList.uname);
			ImageView levelIcon = holder.levelImage;
			String level = hotList.level;
			// A non-empty level must be a decimal integer string, since Integer.parseInt throws
			// NumberFormatException otherwise. The badge bitmap is built from that number.
			if (level != null && !TextUtils.isEmpty(level)) {
				int base = Integer.parseInt(level);
				levelIcon.setVisibility(View.VISIBLE);
				levelIcon.setImageBitmap(Commons.createLevelBadge(base));
			} else {
				levelIcon.setVisibility(View.GONE);
			}
			bindFollowButton(holder.followImage, hotList.relation, hotList.uid);
			// Set on every bind, recycled rows included, so onClick reads this row's current
			// entry.
			holder.followArea.setTag(hotList);
			bindRankingTypeViews(holder.contributionLabel, holder.rankingTypeImage, holder.contributionNumText,
					hotList, rankingType, rankingDate);

		}

		return returnView;
	}

	/**
	 * Sets the label text, the type icon, and the count's colour and text for the ranking type.
	 * FANS picks one label for DAY and WEEK and another for other periods, and it needs a non-null
	 * rankingDate. A type other than FANS, COINS or DIAMOND leaves the views untouched. A null
	 * rankingType throws NullPointerException from the switch.
	 */
	public static void bindRankingTypeViews(TextView label, ImageView typeImage, TextView cntNumText,
			HotListResult.HotList hotList, RankingListHomeFra.RankingListType rankingType, RankingListFra.RankingListDate rankingDate){
		switch (rankingType) {
			case FANS :
				label.setText(rankingDate.equals(RankingListFra.RankingListDate.DAY) ||
						rankingDate.equals(RankingListFra.RankingListDate.WEEK) ?
						R.string.ranking_list_have_fans_day_and_week : R.string.ranking_list_have_fans);

				typeImage.setImageResource(R.drawable.leaderboard_fans);
				cntNumText.setTextColor(Color.parseColor("#FFFF43FF"));
				cntNumText.setText(UserUtils.formatBigNumber(hotList.cnt));
				break;
			case COINS :
				label.setText(R.string.ranking_list_send);
				typeImage.setImageResource(R.drawable.leaderboard_coin);
				cntNumText.setTextColor(Color.parseColor("#FFF4BB00"));
				cntNumText.setText(UserUtils.formatBigNumber(hotList.cnt));
				break;
			case DIAMOND :
				label.setText(R.string.ranking_list_received);
				typeImage.setImageResource(R.drawable.leaderboard_diamond);
				cntNumText.setTextColor(Color.parseColor("#FF00FFFF"));
				cntNumText.setText(UserUtils.formatBigNumber(hotList.cnt));
				break;
			default:
				break;
		}

	}

	/**
	 * Hides the icon when the status is null or empty, or when uid is the logged-in user's own
	 * uid. "0" shows the follow image and "1" the following image. Any other status leaves the
	 * icon's visibility and image as they were.
	 */
	private static void bindFollowButton(ImageView follow, String strFollowStatus, String uid) {
		if (strFollowStatus == null || TextUtils.isEmpty(strFollowStatus) ||
				(uid != null && !TextUtils.isEmpty(uid) && uid.equals(AccountManager.getInstance().getUid()))) {
			follow.setVisibility(View.GONE);
		} else {
			if ("0".equals(strFollowStatus)) {
				follow.setVisibility(View.VISIBLE);
				follow.setImageResource(R.drawable.follow);
			} else if ("1".equals(strFollowStatus)) {
				follow.setVisibility(View.VISIBLE);
				follow.setImageResource(R.drawable.leaderboard_discover_following_ico);
			}
		}
	}

	/**
	 * Caches a row's child views in the row's tag so a recycled row skips findViewById.
	 */
	final class ItemViewHolder {
		public ImageView rankNumImage;
		public TextView rankNumText;
		public RoundImageView avatarImage;
		public ImageView verifiedImage;
		public TextView nameText;
		public ImageView followImage;
		public ImageView levelImage;
		public TextView contributionLabel;
		public TextView contributionNumText;
		public ImageView rankingTypeImage;
		public View followArea;
	}
}
