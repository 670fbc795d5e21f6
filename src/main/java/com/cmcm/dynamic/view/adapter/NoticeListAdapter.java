/*
 * Binds a list of feed notices into rows of two kinds. A feedType of "REPLAY" uses the replay
 * layout and every other value uses the image/video layout. getItemViewType picks the kind.
 * getView inflates a row, or reuses one after checking which holder class sits in the view tag,
 * then fills in the avatar, name, level and time, plus a title whose form depends on the notice
 * type: REPLY, COMMENT, or anything else, which shows a like icon instead. A tap on the content
 * area either starts the replay player directly or goes through onClick to openNoticeDetail, which
 * reports a click statistic and opens the detail screen for image or video feeds.
 */
package com.cmcm.dynamic.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.FeedNoticeBo;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.dynamic.view.widget.HalfRoundImageView;
import com.cmcm.dynamic.view.widget.ViewUtils;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.RoundRectImageView;

import java.util.List;

public class NoticeListAdapter extends BaseAdapter implements View.OnClickListener{

	/**
	 * Backing list read by every adapter method; getCount throws if it is still null when the list
	 * first asks for rows.
	 */
	private List<FeedNoticeBo> notices;
	/**
	 * Used to inflate rows, start activities and read resources; taps on the replay content area
	 * and on the REPLY title cast it to BaseActivity for the network check, so for replay rows it
	 * must be that type.
	 */
	Context context;
	
	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across data changes.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Returns 0 only for an exact "REPLAY" feed type and 1 for everything else, so getView's
		// switch never reaches its default; a null feedType throws here.
		if (notices.get(position).feedType.equals("REPLAY")) {
			return 0;
		}
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeedNoticeBo notice;
		switch (getItemViewType(position)) {
			case 0:
				ReplayNoticeHolder replayHolder;
				// A recycled row may hold the other holder type, and the instanceof check then
				// inflates a fresh replay row instead of reusing the wrong layout.
				if (convertView == null || !(convertView.getTag() instanceof ReplayNoticeHolder)) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_replay_notice, null);
					replayHolder = new ReplayNoticeHolder();
					replayHolder.avatar = (RoundImageView)convertView.findViewById(R.id.item_notice_headimg);
					replayHolder.image = (HalfRoundImageView) convertView.findViewById(R.id.item_notice_img);
					replayHolder.nameText = (TextView) convertView.findViewById(R.id.item_notice_name);
					replayHolder.levelText = (TextView) convertView.findViewById(R.id.item_notice_level);
					replayHolder.titleText = (TextView)convertView.findViewById(R.id.item_notice_title);
					replayHolder.timeText = (TextView) convertView.findViewById(R.id.item_notice_time);
					replayHolder.replayTitleText = (TextView)convertView.findViewById(R.id.item_notice_replay_title);
					replayHolder.replayTimeText = (TextView)convertView.findViewById(R.id.item_notice_replay_time);
					replayHolder.insLayout = (FrameLayout)convertView.findViewById(R.id.item_notice_ins_layout);
					replayHolder.likeIcon = (ImageView)convertView.findViewById(R.id.item_notice_like);

					// Caching the holder in the tag avoids repeated findViewById calls, and the
					// instanceof test reads it on the next bind.
					convertView.setTag(replayHolder);
				} else {
					replayHolder = (ReplayNoticeHolder)convertView.getTag();
				}
				notice = notices.get(position);
				//头像
				replayHolder.avatar.loadImage(notice.user.faceUrl, R.drawable.default_icon);
				replayHolder.avatar.setVirefiedType(notice.user.verified);
				replayHolder.avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// Opens the profile of the notice's author.
						AnchorAct.start(context, notice.user.uid,
								null, 14);
					}
				});
				//昵称
				replayHolder.nameText.setText(StringUtil.formatName(notice.user.nickname));
				//等级
				replayHolder.levelText.setBackgroundResource(AccountInfo
										.getCommonsCode(notice.user.level));
				replayHolder.levelText.setText(String.valueOf(notice.user.level));
				//图片
				replayHolder.image.setImageUrl(notice.content.url, R.drawable.recommend_card_default_avatar);
				//时间戳
				replayHolder.timeText.setText(TimeUtil.formatElapsedSeconds(notice.time));
				//直播信息所在的view
				replayHolder.insLayout.setTag(notice.feedId);
				replayHolder.replayTitleText.setText(VideoDataInfo.getTitleOrDefault(context, 
						notice.content.title, notice.content.title));
				replayHolder.replayTimeText.setText(VideoDataInfo.formatDuration(notice.content.videoLength));
				replayHolder.insLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(View v) {
						 // With no network this shows a toast and returns early, so no statistic
						 // is reported and no player is started.
						 if (!((BaseActivity) context).checkNetwork()) {
				                Toast.makeText(context, R.string.network_unstable, Toast.LENGTH_LONG).show();
				                return;
				            }
						//点击统计
						if (notice.type.equals("COMMENT")) {
							// The click statistic's kid value follows the notice type: 2 for
							// COMMENT, 1 for LIKE, 3 for anything else such as REPLY;
							// openNoticeDetail uses the same mapping.
							new BaseTracerImpl("shorts_moments_notice_cl").putInt("kid", 2).report();
						} else if (notice.type.equals("LIKE")) {
							new BaseTracerImpl("shorts_moments_notice_cl").putInt("kid", 1).report();
						} else {
							new BaseTracerImpl("shorts_moments_notice_cl").putInt("kid", 3).report();
						}

						VideoDataInfo videoInfo = new VideoDataInfo();
						videoInfo.videoId = notice.content.vid;
						

						Intent intent = new Intent();
						// Only the video id from the notice content reaches the player; the replay
						// extras go onto an empty intent before its target class is set.
						CMVideoPlayerFragment.attachReplayExtras(
								intent, videoInfo.videoId,
								17, false);
						intent.setClass(context, CMVideoPlayerActivity.class);
						context.startActivity(intent);
						
					}
				});
				
				// Every branch below sets the visibility of both the title and the like icon,
				// since a recycled row may still show the previous notice's state.
				if (notice.type.equals("REPLY")) {
					replayHolder.titleText.setVisibility(View.VISIBLE);
					replayHolder.likeIcon.setVisibility(View.GONE);
					String nickname;
					// When the parent comment belongs to the signed-in user, the mention shows the
					// localized "me" label instead of a nickname.
					if (AccountManager.getInstance().getUid().equals(notice.parentUserId)) {
						nickname = "@" + context.getString(R.string.main_bottom_me);
					} else {
						nickname = "@" + notice.parentNickname;
					}
					// Example: parentNickname "Ann" and text "hi" give "@Ann hi"; both spans below
					// cover indices 0 to 4, just the "@Ann" part.
					String content = nickname + " " + notice.text;
					ViewUtils.Clickable mClickuser = new ViewUtils.Clickable(
							new View.OnClickListener() {
								public final void onClick(View view) {
									// Tapping your own mention does nothing; any other mention
									// opens that user's profile.
									if (AccountManager.getInstance().getUid().equals(notice.parentUserId)) {
									} else {
										AnchorAct.start(context, notice.parentUserId,
												null, 14);
									}
								}
							});
					SpannableString ss = new SpannableString(content);
					ss.setSpan(mClickuser, 0, nickname.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 用户名部分高亮
					ForegroundColorSpan cosnick = new ForegroundColorSpan(
							context.getResources().getColor(R.color.blue));
					ss.setSpan(cosnick, 0, nickname.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					replayHolder.titleText.setText(ss);
					// A tap on the title outside the nickname span starts the replay, with the
					// same network check and statistic as the content area.
					replayHolder.titleText.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View view) {
							 if (!((BaseActivity) context).checkNetwork()) {
					                Toast.makeText(context, R.string.network_unstable, Toast.LENGTH_LONG).show();
					                return;
					            }
							//点击统计
							if (notice.type.equals("COMMENT")) {
								new BaseTracerImpl("shorts_moments_notice_cl").putInt("kid", 2).report();
							} else if (notice.type.equals("LIKE")) {
								new BaseTracerImpl("shorts_moments_notice_cl").putInt("kid", 1).report();
							} else {
								new BaseTracerImpl("shorts_moments_notice_cl").putInt("kid", 3).report();
							}

							VideoDataInfo videoInfo = new VideoDataInfo();
							videoInfo.videoId = notice.content.vid;
							

							Intent intent = new Intent();
							CMVideoPlayerFragment.attachReplayExtras(
									intent, videoInfo.videoId,
									17, false);
							intent.setClass(context, CMVideoPlayerActivity.class);
							context.startActivity(intent);
						}
					});
					// Without a link movement method, the clickable nickname span would not
					// receive taps.
					replayHolder.titleText.setMovementMethod(LinkMovementMethod.getInstance());
					
				} else if (notice.type.equals("COMMENT")) {
					replayHolder.titleText.setVisibility(View.VISIBLE);
					
					replayHolder.titleText.setText(notice.text);
					// Clears a listener left on a recycled row by an earlier REPLY binding.
					replayHolder.titleText.setOnClickListener(null);
					replayHolder.likeIcon.setVisibility(View.GONE);
				} else {
					// Any other type, such as LIKE, hides the title and shows only the like icon.
					replayHolder.titleText.setVisibility(View.GONE);
					replayHolder.likeIcon.setVisibility(View.VISIBLE);
				}
				
				break;
			case 1:
				InsNoticeHolder holder;
				// Same reuse rule as the replay case, keyed on InsNoticeHolder.
				if (convertView == null || !(convertView.getTag() instanceof InsNoticeHolder)) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_ins_notice, null);
					holder = new InsNoticeHolder();
					holder.avatar = (RoundImageView)convertView.findViewById(R.id.item_notice_headimg);
					holder.playIcon = (ImageView)convertView.findViewById(R.id.item_notice_play);
					holder.image = (RoundRectImageView) convertView.findViewById(R.id.item_notice_img);
					holder.likeIcon = (ImageView)convertView.findViewById(R.id.item_notice_like);
					holder.nameText = (TextView) convertView.findViewById(R.id.item_notice_name);
					holder.levelText = (TextView) convertView.findViewById(R.id.item_notice_level);
					holder.titleText = (TextView)convertView.findViewById(R.id.item_notice_title);
					holder.timeText = (TextView) convertView.findViewById(R.id.item_notice_time);
					holder.insLayout = (FrameLayout)convertView.findViewById(R.id.item_notice_ins_layout);
					convertView.setTag(holder);
				} else {
					holder = (InsNoticeHolder)convertView.getTag();
				}
				notice = notices.get(position);
				final FeedNoticeBo findicator = notice;
				holder.avatar.loadImage(notice.user.faceUrl, R.drawable.default_icon);
				holder.avatar.setVirefiedType(notice.user.verified);
				holder.avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnchorAct.start(context, findicator.user.uid, null, 14);
					}
				});
				// Names longer than 10 characters are cut and given an ellipsis, so "abcdefghijkl"
				// becomes "abcdefghij..."; unlike the replay row, this does not go through
				// StringUtil.formatName.
				if (notice.user.nickname.length() > 10) {
					holder.nameText.setText(notice.user.nickname.substring(0, 10)+"...");
				} else {
					holder.nameText.setText(notice.user.nickname);
				}
				holder.levelText.setBackgroundResource(AccountInfo
										.getCommonsCode(notice.user.level));
				holder.levelText.setText(String.valueOf(notice.user.level));
				holder.image.loadImage(notice.content.url, R.drawable.bg_ins_img);
				holder.timeText.setText(TimeUtil.formatElapsedSeconds(notice.time));
				// The whole notice is stored as the tag because the adapter's own onClick reads it
				// back to open the detail screen.
				holder.insLayout.setTag(findicator);
				holder.insLayout.setOnClickListener(this);
				if (notice.type.equals("REPLY")) {
					holder.titleText.setVisibility(View.VISIBLE);
					holder.likeIcon.setVisibility(View.GONE);
					String nickname;
					if (AccountManager.getInstance().getUid().equals(notice.parentUserId)) {
						nickname = "@" + context.getString(R.string.main_bottom_me);
					} else {
						nickname = "@" + notice.parentNickname;
					}
					String content = nickname + " " + notice.text;
					ViewUtils.Clickable mClickuser = new ViewUtils.Clickable(
							new View.OnClickListener() {
								public final void onClick(View view) {
									if (AccountManager.getInstance().getUid().equals(findicator.parentUserId)) {
									} else {
										AnchorAct.start(context, findicator.parentUserId,
												null, 14);
									}
								}
							});
					SpannableString ss = new SpannableString(content);
					ss.setSpan(mClickuser, 0, nickname.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 用户名部分高亮
					ForegroundColorSpan cosnick = new ForegroundColorSpan(
							context.getResources().getColor(R.color.blue));
					ss.setSpan(cosnick, 0, nickname.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.titleText.setText(ss);
					holder.titleText.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Unlike the replay row, a title tap here opens the detail screen
							// rather than the player.
							openNoticeDetail(findicator);
						}
					});
					holder.titleText.setMovementMethod(LinkMovementMethod.getInstance());
				} else if (notice.type.equals("COMMENT")) {
					holder.titleText.setVisibility(View.VISIBLE);
					holder.likeIcon.setVisibility(View.GONE);
					holder.titleText.setText(notice.text);
					holder.titleText.setOnClickListener(null);
				} else {
					holder.titleText.setVisibility(View.GONE);
					holder.likeIcon.setVisibility(View.VISIBLE);
				}
				// Only an exact "IMG" feed type hides the play overlay; VIDEO and any other value
				// show it.
				if (notice.feedType.equals("IMG")) {
					holder.playIcon.setVisibility(View.GONE);
				} else {
					holder.playIcon.setVisibility(View.VISIBLE);
				}
				break;
			default:
				return null;
		}
		return convertView;
	}
	
	/**
	 * Caches the views of an image/video notice row and is stored as that row's tag.
	 */
	final class InsNoticeHolder {
		RoundImageView avatar;
		RoundRectImageView image;
		ImageView playIcon;
		ImageView likeIcon;
		TextView nameText;
		TextView levelText;
		TextView titleText;
		TextView timeText;
		FrameLayout insLayout;
	}
	
	/**
	 * Caches the views of a replay notice row, adding the replay title and duration texts.
	 */
	final class ReplayNoticeHolder {
		RoundImageView avatar;
		HalfRoundImageView image;
		ImageView likeIcon;
		TextView nameText;
		TextView levelText;
		TextView titleText;
		TextView timeText;
		TextView replayTitleText;
		TextView replayTimeText;
		FrameLayout insLayout;
	}

	@Override
	public void onClick(View v) {
		// Only the content-area id is handled, and its tag must be the FeedNoticeBo set in
		// getView.
		switch (v.getId()) {
			case R.id.item_notice_ins_layout:
				openNoticeDetail((FeedNoticeBo)v.getTag());
				break;
		}
	}
	
	/**
	 * Reports the click statistic, then maps the notice's feed type to a detail-screen type and
	 * opens that screen.
	 */
	public final void openNoticeDetail(FeedNoticeBo bo) {
		BaseTracer tracer;
		if (bo.type.equals("COMMENT")) {
			tracer = new BaseTracerImpl("shorts_moments_notice_cl").putInt("kid", 2);
		} else if (bo.type.equals("LIKE")) {
			tracer = new BaseTracerImpl("shorts_moments_notice_cl").putInt("kid", 1);
		} else {
			tracer = new BaseTracerImpl("shorts_moments_notice_cl").putInt("kid", 3);
		}
		// The report happens before the feed-type check, so a click is counted even when no screen
		// opens.
		tracer.report();

		FeedBO.FeedType feedType;
		if (bo.feedType.equals("IMG")) {
			feedType = FeedBO.FeedType.INS_IMAGE;
		} else if (bo.feedType.equals("VIDEO")) {
			feedType = FeedBO.FeedType.INS_VIDEO;
		} else {
			// Feed types other than IMG and VIDEO, for example REPLAY, open nothing.
			return;
		}
		DynamicDetailActivity.startByIds(context, bo.feedId, bo.userId, bo.content.vid, feedType);
	}
}
