/*
 * Binds a growing list of RankingBean entries to ranking rows, each showing a rank badge based on
 * its position, a nickname, an avatar and four score texts. The trailing icon of each row takes
 * one of three states: share for the current user's own entry (matched by uid against myRank), an
 * inert followed marker for related users, or a follow button. Row clicks open a user page.
 * Follow-icon clicks either go to shareClickListener or start a follow request whose loading
 * indicator and list refresh are posted to the main thread. The adapter registers on the default
 * EventBus when constructed, so follow changes made elsewhere update matching rows. The owner
 * feeds pages through addRankings and sets myRank and shareClickListener.
 */
package com.cmcm.ranking.activity;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.personal.fragment.UserInfoFragment;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.CalUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ListRankingAdapter extends AbsRecyclerViewAdapter implements View.OnClickListener {
	private Context context;
	String hotLabel;
	String incomeLabel;
	protected List<RankingBean> rankings;
	OnShareClickListener shareClickListener;

	/**
	 * One row for each of positions 0 to 2: column 0 is the drawable behind the rank number and
	 * column 1 is the color resource for the avatar border.
	 */
	private static final int[][] RANK_BADGES = {
			{R.drawable.bg_ranking_no_1, R.color._F2CF42},
			{R.drawable.bg_ranking_no_2, R.color._CDD1DA},
			{R.drawable.bg_ranking_no_3, R.color._CCAD99},
	};
	/**
	 * The current user's own entry, set by the owning fragment from each response; until it is
	 * set, isMyself is false for every row, so no row shows the share icon.
	 */
	RankingBean myRank;

	/**
	 * Resolves both labels once and registers with EventBus so that onEventMainThread receives
	 * follow changes for this adapter.
	 */
	public ListRankingAdapter(Context context) {
		this.context = context;
		hotLabel = context.getString(R.string.majority_item_hot);
		incomeLabel = context.getString(R.string.majority_item_income);
		EventBus.getDefault().register(this);
	}

	/**
	 * Appends and never replaces; a null page is ignored. The list is created lazily, so
	 * getItemCount is 0 before the first page. The caller must notify the adapter after adding.
	 */
	public final void addRankings(List<RankingBean> rankings) {
		if (rankings == null) {
			return;
		}
		if (this.rankings == null) {
			this.rankings = new ArrayList<RankingBean>();
		}
		this.rankings.addAll(rankings);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_item, parent, false);
		ViewHolder rankingViewHolder = new ViewHolder(context, v);
		return rankingViewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The displayed rank comes from the position, not from rankingBean.rank: position 0 shows
		// "1". The bean's rank only picks the text size below.
		int rank = position + 1;
		RankingBean rankingBean = rankings.get(position);
		ViewHolder viewHolder = (ViewHolder) holder;
		// Recycled holders may carry a top-three style, so the else branch resets background, text
		// color and border for every other row.
		if (position < 3) {
			viewHolder.myRankText.setTextColor(context.getResources().getColor(R.color.white));
			viewHolder.myRankText.setBackground(context.getResources().getDrawable(RANK_BADGES[position][0]));
			viewHolder.userIcon.setBorder(DimenUtils.dpToPx(0.5f), context.getResources().getColor(RANK_BADGES[position][1]));
		} else {
			viewHolder.myRankText.setBackground(null);
			viewHolder.myRankText.setTextColor(context.getResources().getColor(R.color._2F2F36));
			viewHolder.userIcon.setBorder(DimenUtils.dpToPx(0.5f), Color.WHITE);
		}
		viewHolder.myRankText.setText(String.valueOf(rank));
		// Large ranks get smaller text, e.g. rank 10000 is drawn at 10 and rank 9999 at 14.
		if (rankingBean.rank > 9999) {
			viewHolder.myRankText.setTextSize(10);
		} else {
			viewHolder.myRankText.setTextSize(14);
		}

		if (rankingBean != null) {
			// onClick recognises the row by its rl_my_score id and reads the bean back from the
			// tag.
			viewHolder.myScoreLayout.setOnClickListener(this);
			viewHolder.myScoreLayout.setTag(rankingBean);
			// Each branch sets visibility, image, background, tag and listener, so a recycled
			// holder never keeps an earlier state; the tag holds the position, which onClick uses
			// to read the bean back from rankings.
			if(isMyself(rankingBean.uid)) {
				viewHolder.followIcon.setVisibility(View.VISIBLE);
				viewHolder.followIcon.setTag(position);
				viewHolder.followIcon.setImageResource(R.drawable.cheez_share_ico);
				viewHolder.followIcon.setBackgroundResource(R.drawable.bg_ranking_share);
				viewHolder.followIcon.setOnClickListener(this);
			} else if (isRelated(rankingBean.is_relation)) {
				viewHolder.followIcon.setVisibility(View.VISIBLE);
				viewHolder.followIcon.setImageResource(R.drawable.cheez_followed_icn);
				viewHolder.followIcon.setBackground(null);
				// A null tag and listener make the followed marker inert, and onClick also returns
				// early on a null tag.
				viewHolder.followIcon.setTag(null);
				viewHolder.followIcon.setOnClickListener(null);
			} else {
				viewHolder.followIcon.setVisibility(View.VISIBLE);
				viewHolder.followIcon.setImageResource(R.drawable.message_fans_follow_ic);
				viewHolder.followIcon.setBackgroundResource(R.drawable.bg_ranking_follow);
				viewHolder.followIcon.setTag(position);
				viewHolder.followIcon.setOnClickListener(this);
			}
			viewHolder.username.setText(rankingBean.nickname);
			viewHolder.userIcon.loadImage(rankingBean.face, R.drawable.default_icon);
			// Without a score all four texts are cleared, so values from a recycled row do not
			// remain.
			if (rankingBean.score != null) {
				viewHolder.ratingS.setText(context.getString(R.string.score_format, CalUtils.formatCount(rankingBean.score.total)));
				viewHolder.ratingA.setText(context.getString(R.string.score_format, CalUtils.formatCount(rankingBean.score.scoreA)));
				viewHolder.ratingB.setText(context.getString(R.string.score_format, CalUtils.formatCount(rankingBean.score.scoreB)));
				viewHolder.ratingC.setText(context.getString(R.string.score_format, CalUtils.formatCount(rankingBean.score.scoreC)));
			} else {
				viewHolder.ratingS.setText("");
				viewHolder.ratingA.setText("");
				viewHolder.ratingB.setText("");
				viewHolder.ratingC.setText("");
			}
		}
	}

	/**
	 * False when myRank is unset or uid is empty; otherwise plain string equality with myRank's
	 * uid.
	 */
	private boolean isMyself(String uid) {
		if (myRank == null || TextUtils.isEmpty(uid)) {
			return false;
		}
		return uid.equals(myRank.uid);
	}

	@Override
	public int getItemCount() {
		return rankings == null ? 0 : rankings.size();
	}

	@Override
	public void onClick(View v) {
		// Row layouts and follow icons share this adapter as their listener, so the view id
		// decides the action.
		switch (v.getId()) {
			case R.id.rl_my_score:
				// The own entry opens the account's uid with -1; any other user is reported with 1
				// and opened by startWithSource.
				if (v.getTag() != null && v.getTag() instanceof RankingBean) {
					RankingBean rankingBean = (RankingBean) v.getTag();
					if (isMyself(rankingBean.uid)) {
						AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
					} else {
						RankingReport.reportBoardFollow(rankingBean.uid, 1);
						AnchorAct.startWithSource(context, rankingBean.uid, 0);
					}
				}
				break;
			case R.id.iv_follow:
				if (v.getTag() == null) {
					return;
				}
				// The tag holds the position from the last bind; the bean is read from rankings at
				// click time.
				final int position= (int)v.getTag();
				RankingBean rankingBean = rankings.get(position);
				if (isMyself(rankingBean.uid)) {
					if (shareClickListener != null) {
						shareClickListener.onShareClick();
					}
				} else if (!isRelated(rankingBean.is_relation)) {

					// Only unrelated users get a follow request; related ones were made inert
					// during binding. The report here uses 2, while the row click uses 1.
					RankingReport.reportBoardFollow(rankingBean.uid, 2);
					// itemValue is both the request and the identity key: onSuccess applies the
					// result only when the returned item equals this object.
					final FollowAdapter.ItemValue itemValue = new FollowAdapter.ItemValue();
					itemValue.followed = true;
					itemValue.uid = rankingBean.uid;
					// The loading indicator is shown only when the context is a BaseActivity.
					MainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							if (context == null || !(context instanceof BaseActivity)) {
								return;
							}
							((BaseActivity)context).showLoading();
						}
					});
					FollowCommonManager.followWithItem(itemValue.uid, itemValue.followed, itemValue, new FollowCommonManager.FollowCommonCallBack() {
						@Override
						public void onSuccess(Object item, boolean followed) {
							// Loading is hidden before the result checks, so it clears even when
							// the result is ignored.
							MainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									if (context == null || !(context instanceof BaseActivity)) {
										return;
									}
									((BaseActivity)context).hideLoading();
								}
							});
							if (item == null || !(item instanceof FollowAdapter.ItemValue)) {
								return;
							}
							FollowAdapter.ItemValue resValue = (FollowAdapter.ItemValue)item;

							if (!resValue.equals(itemValue)) {
								return;
							}

							// 如果关注成功，则修改
							rankings.get(position).is_relation = "50001";
							// The "50001" just stored is a value isRelated accepts, so after this
							// refresh the row shows the followed marker with no click handler.
							MainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});

						}

						@Override
						public void onFailure() {
							// A failure only hides loading; the entry stays unrelated, so its
							// follow button stays clickable.
							MainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									if (context == null || !(context instanceof BaseActivity)) {
										return;
									}
									((BaseActivity)context).hideLoading();
								}
							});
						}

					});
				}
				break;
		}
	}

	/**
	 * Updates only the first bean whose uid matches. A favored event stores "50001", which
	 * isRelated accepts; otherwise it stores "50009", which isRelated rejects, bringing back the
	 * follow button.
	 */
	public void onEventMainThread(UserInfoFragment.AnchorActdoFavorEvent event) {
		if (rankings == null || rankings.size() < 0) {
			return;
		}
		for (int i = 0; i < rankings.size(); i++) {
			RankingBean bean = rankings.get(i);
			if (bean.uid.equals(event.getUid())) {
				bean.is_relation = event.getFavored() ? "50001" : "50009";
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Only "50001" and "50008" count as related; null or any other value shows the follow button.
	 */
	private static boolean isRelated(String is_related) {
		return "50001".equals(is_related) || "50008".equals(is_related);
	}

	public interface OnShareClickListener {
		void onShareClick();
	}

	/**
	 * Looks up the child views of ranking_item once per holder, so binding does no view searches.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public Context context;
		public ImageView followIcon;
		public RoundImageView userIcon;
		public TextView ratingS;
		public TextView ratingA;
		public TextView ratingB;
		public TextView ratingC;
		public TextView username;
		public View myScoreLayout;
		public TextView myRankText;

		public ViewHolder(Context c, View itemView) {
			super(itemView);
			this.context = c;
			followIcon = (ImageView) itemView.findViewById(R.id.iv_follow);
			ratingS = (TextView) itemView.findViewById(R.id.tv_rating_s);
			ratingA = (TextView) itemView.findViewById(R.id.tv_rating_a);
			ratingB = (TextView) itemView.findViewById(R.id.tv_rating_b);
			ratingC = (TextView) itemView.findViewById(R.id.tv_rating_c);
			username = (TextView) itemView.findViewById(R.id.tv_username);
			userIcon = (RoundImageView) itemView.findViewById(R.id.user_icon);
			myRankText = (TextView) itemView.findViewById(R.id.my_ranking);
			myScoreLayout = itemView.findViewById(R.id.rl_my_score);
		}

	}
}
