/*
 * Renders a profile-details card from an Information payload (account, groups, video) that
 * HomePageDataMgr holds, by page id and position, as a CardDataBO. Both entry points feed
 * bindInformation: getView serves adapter-style lists, and createViewHolder with bindViewHolder
 * serves RecyclerView. bindInformation finds the holder through the view's plain tag, which the
 * holder constructor sets. It uses the has* predicates to decide each section's visibility and
 * shows a divider only when some later section is visible. compactMode then hides the detail
 * sections. Tag chips are rounded, colored TextViews, and existing chips are reused when their
 * count matches the model count.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.chat.MyFamAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.adapter.AnchorGroupListAdapter;
import com.cmcm.user.hostTag.model.TagModel;
import com.cmcm.view.FlowTagLayout;

import java.util.List;

public class PersonalInformationCard extends BaseCard {

	/**
	 * Not read by any code shown here.
	 */
	private int selectedPosition = 0;

	public int displayMode = 1;
	/**
	 * When true, bindInformation hides the basic info, groups, tags and interests sections and the
	 * description divider after binding, so only the about-me text and verified line stay.
	 */
	public boolean compactMode;

	/**
	 * Package-private, so only code in this package can create the card.
	 */
	PersonalInformationCard() {
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(final ViewGroup parent, final Context context, final String pageId) {
		final View root =
				LayoutInflater.from(context).inflate(R.layout.item_anchor_information, parent, false);
		// Stored under the card_id key, which keeps it apart from the plain tag that the holder
		// constructor sets to itself and that bindInformation reads.
		root.setTag(R.id.card_id, this);
		return new PersonalInformationCardHolder(root);
	}

	@Override public void bindViewHolder(final RecyclerView.ViewHolder holder, final int position, final Context context,
			final String pageId) {
		if (holder == null || holder.itemView == null || context == null) {
			return;
		}
		final int cardCount =
				HomePageDataMgr.getInstance()
						.getCards(HomePageDataMgr.DataType.HOME_PAGE, pageId).size();
		// Rejects positions outside 0..size-1; for example, with 3 cards, position 3 returns
		// before get() is reached.
		if (position < 0 || position > cardCount - 1) {
			return;
		}
		final CardDataBO data = HomePageDataMgr.getInstance().
				getCards(HomePageDataMgr.DataType.HOME_PAGE, pageId).get(position);
		bindInformation(holder.itemView, data,context);
	}

	@Override
	public View getView(final int position, final View convertView, final String tag, final Context context) {
		View view;
		if (convertView != null && convertView.getTag() instanceof PersonalInformationCardHolder) {
			convertView.getTag();
			view = convertView;
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.item_anchor_information, null);
			view.setTag(new PersonalInformationCardHolder(view));
		}
		// Unlike bindViewHolder, this path has no range check, so position must index an existing
		// card or get() throws.
		final CardDataBO data = HomePageDataMgr.getInstance().getCards(
				HomePageDataMgr.DataType.HOME_PAGE, tag).get(position);
		bindInformation(view,data,context);
		// Only the getView path records cardData; bindViewHolder leaves it unchanged.
		this.cardData = data;
		return view;
	}

	private void bindInformation(View view,CardDataBO data,final Context context) {
		// Reads the holder from the plain tag, so the view must have passed through the
		// PersonalInformationCardHolder constructor first.
		PersonalInformationCardHolder holder = (PersonalInformationCardHolder) view.getTag();
		if (holder == null) {
			return;
		}
		// The payload must be an Information or the cast throws; a null payload falls through to
		// the blank state below.
		final Information inf = (Information) data.data;
		if (inf == null) {
			// With no payload, the about-me text comes from getSignOrDefault with an empty string,
			// and every other section and divider is hidden.
			holder.aboutMeDesc.setText(AccountInfo.getSignOrDefault(context, ""));
			holder.verifiedDesc.setVisibility(View.GONE);
			holder.lineAboutMe.setVisibility(View.GONE);
			holder.lineDesc.setVisibility(View.GONE);
			holder.basicInfo.setVisibility(View.GONE);
			holder.modelGroup.setVisibility(View.GONE);
			holder.modelImp.setVisibility(View.GONE);
			holder.modelInterests.setVisibility(View.GONE);
			return;
		}
		if (inf.account != null){
			if (inf.account.sign != null) {
				holder.aboutMeDesc.setText(AccountInfo.getSignOrDefault(context, inf.account.sign));
			} else {
				holder.aboutMeDesc.setText(AccountInfo.getSignOrDefault(context, ""));
			}
			// The verified line is shown only for non-empty verified_info, which also passes
			// through getSignOrDefault before display.
			if (inf.account.verified_info != null && !TextUtils.isEmpty(inf.account.verified_info)) {
				holder.verifiedDesc.setVisibility(View.VISIBLE);
				holder.verifiedDesc.setText(AccountInfo.getSignOrDefault(
						context, inf.account.verified_info));
			} else {
				holder.verifiedDesc.setVisibility(View.GONE);
			}
			// The divider under about-me appears only when at least one section follows it.
			if (hasBasicInfo(inf) || hasGroups(inf) || hasTags(inf) || hasInterests(inf)) {
				holder.lineAboutMe.setVisibility(View.VISIBLE);
			} else {
				holder.lineAboutMe.setVisibility(View.GONE);
			}
		} else {
			holder.aboutMeDesc.setText(AccountInfo.getSignOrDefault(context, ""));
			holder.verifiedDesc.setVisibility(View.GONE);
			holder.lineAboutMe.setVisibility(View.GONE);
		}
		// hasBasicInfo returns false for a null account, so accInfo is non-null inside this
		// branch.
		if (hasBasicInfo(inf)) {
			final AccountInfo accInfo = inf.account;
			holder.basicInfo.setVisibility(View.VISIBLE);
			// Each of birthday, work and school shows its key and value row only when the field is
			// non-empty and its hide flag is off.
			if (accInfo.isHideBirthday || accInfo.birthday == null || TextUtils
					.isEmpty(accInfo.birthday)) {
				holder.birthdayKey.setVisibility(View.GONE);
				holder.birthdayValue.setVisibility(View.GONE);
			} else {
				holder.birthdayKey.setVisibility(View.VISIBLE);
				holder.birthdayValue.setVisibility(View.VISIBLE);
				holder.birthdayValue.setText(inf.account.birthday);
			}
			if (accInfo.isHideWork || accInfo.work == null || TextUtils
					.isEmpty(accInfo.work)) {
				holder.workKey.setVisibility(View.GONE);
				holder.workValue.setVisibility(View.GONE);
			} else {
				holder.workKey.setVisibility(View.VISIBLE);
				holder.workValue.setVisibility(View.VISIBLE);
				holder.workValue.setText(accInfo.work);
			}
			if (accInfo.isHideSchool || accInfo.school == null || TextUtils
					.isEmpty(accInfo.school)) {
				holder.schoolKey.setVisibility(View.GONE);
				holder.schoolValue.setVisibility(View.GONE);
			} else {
				holder.schoolKey.setVisibility(View.VISIBLE);
				holder.schoolValue.setVisibility(View.VISIBLE);
				holder.schoolValue.setText(accInfo.school);
			}
		} else {
			holder.basicInfo.setVisibility(View.GONE);
		}
		if (hasGroups(inf) || hasTags(inf) || hasInterests(inf)) {
			holder.lineDesc.setVisibility(View.VISIBLE);
		} else {
			holder.lineDesc.setVisibility(View.GONE);
		}

		if (!hasGroups(inf)) {
			holder.modelGroup.setVisibility(View.GONE);
		} else {
			holder.modelGroup.setVisibility(View.VISIBLE);
			// A new listener is set on each bind and captures this bind's inf; it opens the family
			// screen only when the account has a non-empty uid.
			holder.groupArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (inf.account != null && inf.account.uid != null && !TextUtils.isEmpty(inf.account.uid)) {
					MyFamAct.openForUser(context, inf.account.uid, inf.account.nickName);}
				}
			});
			final int groupSize = inf.groups.size();
			holder.groupNum.setText(String.valueOf(groupSize));
			// Each bind builds a fresh adapter with a horizontal layout manager rather than
			// updating the previous one.
			final AnchorGroupListAdapter adapter = new AnchorGroupListAdapter(context);
			holder.groupRecycler.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false));
			holder.groupRecycler.setAdapter(adapter);
			adapter.setGroups(inf.groups);
			if (hasTags(inf) || hasInterests(inf)) {
				holder.lineGroup.setVisibility(View.VISIBLE);
			} else {
				holder.lineGroup.setVisibility(View.GONE);
			}
		}
		if (!hasTags(inf)) {
			holder.modelImp.setVisibility(View.GONE);
		} else {
			holder.modelImp.setVisibility(View.VISIBLE);
			// hasTags has already confirmed that video is non-null and the parsed list is
			// non-empty.
			final List<TagModel> tagModels = inf.video.parseTagModels();
			// Existing chips are rebound in place when the counts match; otherwise the layout is
			// cleared and rebuilt. Models that addTagView skips leave fewer children than models,
			// so the next bind rebuilds again.
			if (holder.impTags.getChildCount() == tagModels.size()) {
				for (int i = 0; i < tagModels.size(); i++) {
					bindTagView(tagModels.get(i), holder.impTags.getChildAt(i));
				}
			} else {
				holder.impTags.removeAllViews();
				for (TagModel model : tagModels) {
					addTagView(model, holder.impTags, context);
				}
			}
			if (hasInterests(inf)) {
				holder.lineImp.setVisibility(View.VISIBLE);
			} else {
				holder.lineImp.setVisibility(View.GONE);
			}
		}
		if (!hasInterests(inf)) {
			holder.modelInterests.setVisibility(View.GONE);
		} else {
			holder.modelInterests.setVisibility(View.VISIBLE);
			// hasInterests guarantees a non-null list with at least one entry, so the buffer
			// always ends with the two-character separator.
			List<String> inters = inf.account.mInterestsList;
			final StringBuffer sb = new StringBuffer();
			for (String interest : inters) {
				sb.append(interest + ", ");
			}
			// Strips the trailing ", "; for example, [music, art] builds "music, art, " and
			// becomes "music, art".
			sb.delete(sb.length() - 2, sb.length());
			holder.interestsDesc.setText(sb.toString());
		}
		// Runs after all the other visibility decisions, so it overrides them for these sections.
		if (compactMode) {
			holder.basicInfo.setVisibility(View.GONE);
			holder.lineDesc.setVisibility(View.GONE);
			holder.modelGroup.setVisibility(View.GONE);
			holder.modelImp.setVisibility(View.GONE);
			holder.modelInterests.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false when there is no account or when birthday, work and school are all null or
	 * empty. Otherwise it returns true if at least one of the three hide flags is off.
	 */
	private static boolean hasBasicInfo(Information info) {
		if (info == null || info.account == null || ((info.account.birthday == null || TextUtils
				.isEmpty(info.account.birthday)) && (
				info.account.work == null || TextUtils.isEmpty(info.account.work)) && (
				info.account.school == null || TextUtils.isEmpty(info.account.school)))) {
			return false;
		}
		if (!info.account.isHideBirthday || !info.account.isHideWork || !info.account.isHideSchool) {
			return true;
		}
		return false;
	}

	private static boolean hasGroups(Information info) {
		if (info == null || info.groups == null || info.groups.size() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * False for a missing payload or video; otherwise true only when parseTagModels yields at
	 * least one model.
	 */
	private static boolean hasTags(Information info) {
		if (info == null || info.video == null) {
			return false;
		} else {
		info.video.parseTagModels();}
		if (info.video.parseTagModels().size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The isHideInterest flag wins over a filled list; for example, three interests with the flag
	 * set still return false.
	 */
	private static boolean hasInterests(Information info) {
		if (info == null || info.account == null || info.account.isHideInterest) {
			return false;
		}
		if (info.account.mInterestsList == null || info.account.mInterestsList.size() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Looks up every section view once. The constructor stores itself as the item view's plain
	 * tag, which both binding paths rely on.
	 */
	public static class PersonalInformationCardHolder extends RecyclerView.ViewHolder {
		public View root;
		public LinearLayout modelDesc;
		public RelativeLayout aboutMe, basicInfo;
		public TextView verifiedDesc, aboutMeDesc, birthdayKey,birthdayValue,workKey,workValue
				,schoolKey,schoolValue,groupName,groupNum,interestsDesc;
		public View lineAboutMe,lineDesc,lineGroup,lineImp;
		public LinearLayout modelGroup,modelImp,modelInterests;
		public RecyclerView groupRecycler;
		public FlowTagLayout impTags;
		public ImageView groupArrow;

		public PersonalInformationCardHolder(final View itemView) {
			super(itemView);
			root = itemView;
			modelDesc = (LinearLayout) itemView.findViewById(R.id.rl_model_desc);
			aboutMe = (RelativeLayout) itemView.findViewById(R.id.rl_about_me);
			verifiedDesc = (TextView) itemView.findViewById(R.id.txt_verified_desc);
			aboutMeDesc = (TextView) itemView.findViewById(R.id.txt_abme_desc);
			basicInfo = (RelativeLayout) itemView.findViewById(R.id.rl_basic_inf);
			birthdayKey = (TextView) itemView.findViewById(R.id.txt_birthday_key);
			birthdayValue = (TextView) itemView.findViewById(R.id.txt_birthday_value);
			workKey = (TextView) itemView.findViewById(R.id.txt_work_key);
			workValue = (TextView) itemView.findViewById(R.id.txt_work_value);
			schoolKey = (TextView) itemView.findViewById(R.id.txt_school_key);
			schoolValue = (TextView) itemView.findViewById(R.id.txt_school_value);
			modelGroup = (LinearLayout) itemView.findViewById(R.id.rl_model_group);
			groupName = (TextView) itemView.findViewById(R.id.txt_group_name);
			groupNum = (TextView) itemView.findViewById(R.id.txt_group_num);
			groupArrow = (ImageView) itemView.findViewById(R.id.img_group_arrow);
			groupRecycler = (RecyclerView) itemView.findViewById(R.id.anchor_group_recyclerview);
			modelImp = (LinearLayout) itemView.findViewById(R.id.rl_model_imp);
			impTags = (FlowTagLayout) itemView.findViewById(R.id.ftl_imp);
			modelInterests = (LinearLayout) itemView.findViewById(R.id.rl_model_interests);
			interestsDesc = (TextView) itemView.findViewById(R.id.txt_interests_desc);
			lineAboutMe = itemView.findViewById(R.id.line_abm);
			lineDesc = itemView.findViewById(R.id.line_desc);
			lineGroup = itemView.findViewById(R.id.line_group);
			lineImp = itemView.findViewById(R.id.line_imp);
			itemView.setTag(this);
		}
	}

	/**
	 * Payload carried in CardDataBO.data; any field may be null, and each section checks its own
	 * field before use.
	 */
	public static class Information {
		public AccountInfo account;
		public List<GroupDetailBo> groups;
		public VideoDataInfo video;
	}

	/**
	 * Rebinds an existing child, which must be a TextView. getHexColor must be non-null because
	 * isEmpty is called on it, and Color.parseColor throws on a string it cannot parse.
	 */
	private static void bindTagView(final TagModel model, View convertView) {
		if (model == null || model.getHexColor().isEmpty() || model.tagName == null) {
			return;
		}
		final TextView tagView = (TextView) convertView;
		final GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor(model.getHexColor()));
		// GradientDrawable takes this radius in pixels, not dp.
		gd.setCornerRadius(46);
		tagView.setBackground(gd);
		tagView.setText(model.tagName);
	}

	/**
	 * Skips models with an empty color or null name, adding nothing for them. Otherwise it appends
	 * a single-line white chip with 10dp horizontal and 4dp vertical padding, 5dp side margins and
	 * a 10dp top margin.
	 */
	private static void addTagView(final TagModel model, ViewGroup parent, Context context) {
		if (model == null || model.getHexColor().isEmpty() || model.tagName == null) {
			return;
		}
		final GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor(model.getHexColor()));
		gd.setCornerRadius(46);

		final TextView tagView = new TextView(context);
		tagView.setTextColor(Color.WHITE);
		tagView.setPadding(DimenUtils.dpToPx(10), DimenUtils.dpToPx(4), DimenUtils.dpToPx(10),
				DimenUtils.dpToPx(4));
		tagView.setGravity(Gravity.CENTER);
		tagView.setSingleLine(true);
		tagView.setText(model.tagName);
		// The one-argument setTextSize uses scaled pixels.
		tagView.setTextSize(14);
		final LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(DimenUtils.dpToPx(5), DimenUtils.dpToPx(10), DimenUtils.dpToPx(5), 0);
		tagView.setBackground(gd);
		tagView.setLayoutParams(lp);
		parent.addView(tagView);
	}
}
