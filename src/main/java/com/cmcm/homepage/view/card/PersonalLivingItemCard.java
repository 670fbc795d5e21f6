/*
 * Renders a card for an anchor's live or recorded video from a VideoDataInfo payload held in
 * HomePageDataMgr. getView and bindViewHolder both pass into bindCard, which reads the holder from
 * the view's plain tag. The optional anchorInfo field fills the avatar, level icon, level title
 * and name first. A present video then overrides the name and switches the card to its live style,
 * and a missing video switches it to the not-live style.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.dynamic.view.widget.ScrollImageView;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.view.LiveFlashTextView;

public class PersonalLivingItemCard extends BaseCard {

	/**
	 * Set by the caller before binding; when null, only video-derived fields are bound and the
	 * avatar and level views keep their previous content.
	 */
	public AccountInfo anchorInfo;

	@Override
	public View getView(int position, View convertView, String tag, Context context) {
		View view;
		LivingItemHolder holder;
		if (convertView != null && convertView.getTag() instanceof LivingItemHolder) {
			holder = (LivingItemHolder) convertView.getTag();
			view = convertView;

		} else {
			view = LayoutInflater.from(context).inflate(R.layout.card_living_item, null);
			holder = new LivingItemHolder(view);
			view.setTag(holder);
		}
		CardDataBO data = HomePageDataMgr.getInstance()
				.getCards(HomePageDataMgr.DataType.HOME_PAGE, tag).get(position);
		bindCard(view, data, context);
		cardData = data;
		return view;
	}

	private void bindCard(View view, CardDataBO cardData, final Context context) {
		final LivingItemHolder holder = (LivingItemHolder) view.getTag();
		if (cardData == null || holder == null) {
			return;
		}
		final VideoDataInfo videoInfo = (VideoDataInfo) cardData.data;
		// A new click listener is set on each bind; tapping does nothing when the payload has no
		// video.
		view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (videoInfo != null) {
					CMVideoPlayerFragment
							.startPlayer(context, videoInfo, null, 2);
				}
			}
		});
		if (anchorInfo != null) {
			holder.scrollImage.loadNetworkImage(anchorInfo.bigHeadImgUrl,
					R.drawable.recommend_card_default_avatar);
			holder.classImage
					.setImageResource(Commons.getLiveMeIconRes(anchorInfo.anchor_level, 2));
			holder.classNameText.setText(Commons.getClassLevelTitleRes(anchorInfo.anchor_level));
			holder.nameText.setText(anchorInfo.nickName + "'s Live");
			// Names longer than 8 characters are cut; for example, "abcdefghij" becomes
			// "abcdefgh..." followed by the video_title string.
			if (anchorInfo.nickName != null && anchorInfo.nickName.length() > 8) {
				holder.nameText.setText(anchorInfo.nickName.substring(0, 8) + "..." + context
						.getString(R.string.video_title));
			} else {
				holder.nameText.setText(
						anchorInfo.nickName + context.getString(R.string.video_title));
			}
		}
		if (videoInfo != null) {
			// A non-blank title wins; a title of only spaces falls through to the uname text.
			if (videoInfo.title != null && !TextUtils.isEmpty(videoInfo.title.trim())) {
				holder.nameText.setText(videoInfo.title);
			} else if (videoInfo.uname != null && videoInfo.uname.length() > 8) {
				holder.nameText.setText(
						videoInfo.uname.substring(0, 8) + "... " + context
								.getString(R.string.is_living_now));
			} else {
				holder.nameText
						.setText(videoInfo.uname + " " + context.getString(R.string.is_living_now));
			}
			holder.liveFlashText.setVisibility(View.VISIBLE);
			// The mask bitmap is decoded from resources again on every bind.
			holder.liveFlashText.setMask(
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.bg_anchor_live));
			holder.liveNoText.setVisibility(View.GONE);
			holder.cardStateBg.setBackgroundResource(R.drawable.card_living_item_bg);
		} else {
			holder.liveFlashText.setVisibility(View.GONE);
			holder.liveNoText.setVisibility(View.VISIBLE);
			holder.cardStateBg.setBackgroundResource(R.drawable.card_unlive_item_bg);
		}
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context,
			String pageId) {
		final View root = LayoutInflater.from(context).inflate(R.layout.card_living_item, parent, false);
		// Keyed tag kept apart from the plain tag that LivingItemHolder sets, which bindCard
		// reads.
		root.setTag(R.id.card_id,this);

		return new LivingItemHolder(root);
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder, int position, final Context context,
			String pageId) {
		if (holder == null || holder.itemView == null || context == null) {
			return;
		}
		final int cardCount =
				HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageId)
						.size();
		// Positions outside 0..size-1 return early; for an empty card list every position is
		// rejected.
		if (position < 0 || position > cardCount - 1) {
			return;
		}
		final CardDataBO data = HomePageDataMgr.getInstance()
				.getCards(HomePageDataMgr.DataType.HOME_PAGE, pageId).get(position);
		bindCard(holder.itemView, data, context);

	}


	/**
	 * The constructor stores the holder as the item view's plain tag so bindCard can recover it.
	 */
	static final class LivingItemHolder extends RecyclerView.ViewHolder {

		View cardStateBg;
		ScrollImageView scrollImage;
		TextView nameText;
		LiveFlashTextView liveFlashText;
		TextView liveNoText;
		View watchPersonLayout;
		ImageView classImage;
		TextView classNameText;

		public LivingItemHolder(View itemView) {
			super(itemView);
			scrollImage = (ScrollImageView) itemView.findViewById(R.id.scroll_img);
			nameText = (TextView) itemView.findViewById(R.id.name_tv);
			liveFlashText = (LiveFlashTextView) itemView.findViewById(R.id.live_flash_tv);
			watchPersonLayout = itemView.findViewById(R.id.watch_person_layout);
			classImage = (ImageView) itemView.findViewById(R.id.personal_class_img);
			classNameText = (TextView) itemView.findViewById(R.id.personal_class_name_tv);
			liveNoText = (TextView) itemView.findViewById(R.id.live_no_tv);
			cardStateBg = itemView.findViewById(R.id.card_state_bg);
			itemView.setTag(this);
		}
	}
}
