/*
 * Shows one kind of search result (users, topics or music) in a RecyclerView, chosen once by the
 * type string given to the constructor. Every adapter method branches on that same string:
 * updateResults fills or pages the matching list, getItemCount sizes it, and onCreateViewHolder
 * and onBindViewHolder inflate and fill the matching row. Binding colours the first match of the
 * URL-decoded keyword and sets click listeners that report tracer events and open screens. Follow
 * clicks and onEventMainThread rewrite a user's followStatus and refresh that row, with UI work
 * posted to the main thread.
 */
package com.cmcm.discovery.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.discovery.message.bean.DiscoverySearchResult;
import com.cmcm.discovery.message.bean.DiscoverySearchResult.SearchMusicInfo;
import com.cmcm.discovery.message.bean.DiscoverySearchResult.SearchTopicInfo;
import com.cmcm.discovery.message.bean.DiscoverySearchResult.SearchUserInfo;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.gethermusic.GatherMusicActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.VideoTagActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.personal.fragment.UserInfoFragment;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.UserUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class DiscoverySearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only the list that matches searchType is ever filled, counted or bound; the other two stay
     * empty.
     */
    public List<SearchUserInfo> userList;
    public List<SearchTopicInfo> topicList;
    public List<SearchMusicInfo> musicList;
    /**
     * Kept trimmed, never null once updateResults has run, and read at click time to choose the
     * tracer action code.
     */
    String searchKeyword;
    private String searchType;
    Context context;
    /**
     * Used only for music covers: cached on disk and in memory, a placeholder while loading, on
     * failure or for an empty URL, and corners rounded by 2dp.
     */
    private DisplayImageOptions displayOptions;

    /**
     * search_type must be "user", "title" or "music" for rows to appear; any other value makes
     * getItemCount return 0.
     */
    public DiscoverySearchAdapter(Context context, String search_type) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.cacheInMemory(true);
        builder.showImageForEmptyUri(R.drawable.shape_poster_default);
        builder.showImageOnFail(R.drawable.shape_poster_default);
        builder.showImageOnLoading(R.drawable.shape_poster_default);
        builder.displayer(new RoundedBitmapDisplayer(DimenUtils.dpToPx(2.0F)));
        displayOptions = builder.build();

        userList = new ArrayList<>();
        topicList = new ArrayList<>();
        musicList = new ArrayList<>();
        this.context = context;
        searchType = search_type;
    }

    public final void updateResults(DiscoverySearchResult searchResult, String keyword, String search_type) {
        // Results for another type are dropped, so one shared search call can feed several
        // adapters; search_type must not be null, since equals is called on it.
        if (!search_type.equals(searchType)) {
            return;
        }
        // Null or empty becomes "", and padding is trimmed, so "  cat " is stored as "cat" and "
        // " as "".
        searchKeyword = TextUtils.isEmpty(keyword) ? "" : keyword.trim();
        if ("user".equals(searchType)) {
            // Page "1" or a null result starts over by clearing; any other page appends, so page
            // "2" adds its users after those from page "1".
            if (searchResult == null || "1".equals(searchResult.page)) {
                userList.clear();
            }
            if (searchResult != null && searchResult.users != null && searchResult.users.size() > 0) {
                userList.addAll(searchResult.users);
            }
        } else if ("title".equals(searchType)) {
            if (searchResult == null || "1".equals(searchResult.page)) {
                topicList.clear();
            }
            if (searchResult != null && searchResult.topics != null && searchResult.topics.size() > 0) {
                topicList.addAll(searchResult.topics);
            }
        } else if ("music".equals(searchType)) {
            if (searchResult == null || "1".equals(searchResult.page)) {
                musicList.clear();
            }
            if (searchResult != null && searchResult.musics != null && searchResult.musics.size() > 0) {
                musicList.addAll(searchResult.musics);
            }
        }
        // Called after every accepted update, even when nothing was added, so the whole list is
        // redrawn.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if ("user".equals(searchType)) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_search_users, parent, false);
            return new UserViewHolder(itemView);
        } else if ("title".equals(searchType)) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_search_topic, parent, false);
            return new TopicViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_search_music, parent, false);
            return new MusicViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int index) {

        if ("user".equals(searchType)) {
            final UserViewHolder userHolder = (UserViewHolder) holder;
            // The position comes from the holder rather than the index argument, and the bounds
            // and null checks below stop binding when it is past the end of the list.
            final int position = userHolder.getAdapterPosition();

            if (userList.size() <= position) {
                return;
            }

            if (userList.get(position) == null) {
                return;
            }
            final SearchUserInfo info = userList.get(position);

            if (info != null) {
                if (position == userList.size() - 1) {
                    // INVISIBLE keeps the divider's space on the last row, so its height matches
                    // the others.
                    userHolder.dividerView.setVisibility(View.INVISIBLE);
                } else {
                    userHolder.dividerView.setVisibility(View.VISIBLE);
                }
                userHolder.avatar.loadImage(info.avatarUrl, R.drawable.default_icon);
                // Stays 0 when verifiedType is null or not a number, because parseInt throws
                // NumberFormatException and the catch ignores it.
                int verifiedType = 0;
                try {
                    verifiedType = Integer.parseInt(info.verifiedType);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                userHolder.avatar.setVirefiedType(verifiedType);
                CharSequence name = info.nickname;
                try {
                    // The keyword is URL-decoded before matching, so "%20" becomes a space; any
                    // exception, such as a null nickname reaching highlightKeyword, leaves the
                    // plain nickname shown.
                    if (!TextUtils.isEmpty(searchKeyword)) {
                        name = highlightKeyword(URLDecoder.decode(searchKeyword, "UTF-8"), info.nickname);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                userHolder.nameView.setText(name);

                // The localized label and the count formatted by UserUtils are joined with no
                // separator.
                userHolder.fansView.setText(context.getResources().getString(R.string.search_users_Fans)+UserUtils.formatCount(info.fansCount));
                userHolder.videosView.setText(context.getResources().getString(R.string.search_users_video)+UserUtils.formatCount(info.videosCount));


                SpannableStringBuilder idStr = new SpannableStringBuilder(info.displayId);

                try {
                    if (!TextUtils.isEmpty(searchKeyword)) {
                        // The highlight is computed on the bare id before the label is added.
                        idStr = highlightKeyword(URLDecoder.decode(searchKeyword, "UTF-8"), info.displayId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String id = context.getResources().getString(R.string.search_users_ID);

                // Inserting the label at index 0 shifts the existing highlight span, so with a
                // label of length 3 a match at 2–4 ends up at 5–7 and still covers the same
                // characters.
                idStr.insert(0, id, 0, id.length());

                userHolder.idView.setText(idStr);


                final ImageView followView = userHolder.followButton;
                // Only "50001" and "50008" count as followed; followed users get no button, the
                // rest get the yellow follow icon.
                final boolean follow = isFollowed(info.followStatus);
                if (followView != null) {
                    if (follow) {
                        followView.setVisibility(View.GONE);//已关注
                    } else {
                        followView.setVisibility(View.VISIBLE);//未关注
                        followView.setImageResource(R.drawable.follow);
                        followView.setBackgroundResource(R.drawable.follow_yellow_bg);
                    }
                }

                // 这条item对应当前的uid，隐藏关注按钮
                if (TextUtils.equals(AccountManager.getInstance().getUid(), info.uid)) {
                    // Runs after the follow check, so a row for the signed-in user never shows the
                    // button, whatever its status.
                    userHolder.followButton.setVisibility(View.GONE);
                }

                userHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Action 6 is reported when there is no keyword and action 5 when there is
                        // one; both send the user's uid.
                        if (TextUtils.isEmpty(searchKeyword)) {
                            new BaseTracerImpl("shorts_discover_action").put("action", 6)
                                    .put("activityid", info.uid)
                                    .report();
                        } else {
                            new BaseTracerImpl("shorts_discover_action").put("action", 5)
                                    .put("activityid", info.uid)
                                    .report();
                        }
                        // The signed-in user's own row opens with launch and -1; other users open
                        // with start, no third argument and source 22.
                        if (TextUtils.equals(AccountManager.getInstance().getUid(), info.uid)) {
                            AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
                        } else {
                            Context context = DiscoverySearchAdapter.this.context;
                            String uid = info.uid;
                            int reff_source = 22;
                            AnchorAct.start(context, uid, null, reff_source);
                        }

                    }
                });


                userHolder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final FollowAdapter.ItemValue value = new FollowAdapter.ItemValue();
                        // Requests the opposite of the current state; since the button shows only
                        // for unfollowed users, this is normally true.
                        value.followed = !isFollowed(info.followStatus);
                        value.uid = info.uid;
                        FollowCommonManager.followWithItem(value.uid, value.followed, value, new FollowCommonManager.FollowCommonCallBack() {
                            @Override
                            public void onSuccess(Object obj, boolean succ) {
                                new BaseTracerImpl("shorts_discover_action").put("action", 7).put("activityid", info.uid).report();
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (context != null && context instanceof BaseActivity) {
                                            ((BaseActivity) context).hideLoading();
                                        }
                                    }
                                });
                                if (obj != null && obj instanceof FollowAdapter.ItemValue) {
                                    FollowAdapter.ItemValue rst = (FollowAdapter.ItemValue) obj;
                                    // Status is toggled only when the returned item equals the one
                                    // sent, by ItemValue.equals: a followed status becomes "-1",
                                    // anything else "50001", and the row rebinds to hide or show
                                    // the button.
                                    if (rst.equals(value)) {
                                        info.followStatus = isFollowed(info.followStatus) ? "-1" : "50001";
                                        MainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reads the holder's position when the post runs, so
                                                // the refresh hits the row's current place even if
                                                // the list moved meanwhile.
                                                notifyItemChanged(userHolder.getAdapterPosition());
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onFailure() {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (context != null && context instanceof BaseActivity) {
                                            ((BaseActivity) context).hideLoading();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        } else if ("title".equals(searchType)) {
            final TopicViewHolder topicHolder = (TopicViewHolder) holder;
            final int position = topicHolder.getAdapterPosition();
            if (topicList.size() <= position) {
                return;
            }
            if (topicList.get(position) == null) {
                return;
            }

            if (position == topicList.size() - 1) {
                topicHolder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                topicHolder.dividerView.setVisibility(View.VISIBLE);
            }

            final SearchTopicInfo info = topicList.get(position);

            CharSequence title = info.title;

            try {
                // A leading "#" is dropped from the shown title; an empty title makes substring
                // throw, the catch keeps the raw title, and no highlight is added.
                if ("#".equalsIgnoreCase(info.title.substring(0, 1)))
                    title = info.title.substring(1, info.title.length());
                if (!TextUtils.isEmpty(searchKeyword)) {
                    String firstStr = searchKeyword.substring(0, 1);
                    // A leading "#" on the keyword is dropped too, so "#dance" highlights "Dance"
                    // in "Dance party" at 0–5.
                    String decodeStr = "#".equalsIgnoreCase(firstStr) ? searchKeyword.substring(1, searchKeyword.length()) : searchKeyword;
                    title = highlightKeyword(URLDecoder.decode(decodeStr, "UTF-8"), (String) title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            topicHolder.titleView.setText(title);
            // Negative counts are clamped to 0 and written back into the model, so later binds see
            // 0 as well.
            info.postCount = info.postCount >= 0 ? info.postCount : 0;
            topicHolder.postsView.setText(UserUtils.formatCount(info.postCount)+" "+context.getResources().getString(R.string.search_topic_posts));
            topicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, VideoTagActivity.class);
                    // The extra carries the raw title, including any leading "#" that was stripped
                    // for display.
                    intent.putExtra(VideoTagActivity.EXTRA_TAG_TITLE, info.title);
                    context.startActivity(intent);

                    // Action 8 reports the topic id, not its title.
                    new BaseTracerImpl("shorts_discover_action").put("action", 8)
                            .put("activityid", info.id)
                            .report();

                }
            });
        } else if ("music".equals(searchType)) {
            final MusicViewHolder musicHolder = (MusicViewHolder) holder;
            final int position = musicHolder.getAdapterPosition();

            if (musicList.size() <= position) {
                return;
            }
            if (musicList.get(position) == null) {
                return;
            }

            if (position == musicList.size() - 1) {
                musicHolder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                musicHolder.dividerView.setVisibility(View.VISIBLE);
            }
            final SearchMusicInfo info = musicList.get(position);

            // Only the exact string "1" shows the badge; null or any other value hides it.
            if (info.originalFlag != null && info.originalFlag.equals("1")) {
                musicHolder.originalBadge.setVisibility(View.VISIBLE);
            } else {
                musicHolder.originalBadge.setVisibility(View.GONE);
            }

            ImageLoader.getInstance().displayImage(info.coverUrl, musicHolder.cover, displayOptions);
            CharSequence name = info.name;

            try {
                if (!TextUtils.isEmpty(searchKeyword)) {
                    name = highlightKeyword(URLDecoder.decode(searchKeyword, "UTF-8"), info.name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            musicHolder.nameView.setText(name);

            musicHolder.descView.setText(info.desc);

            long duration_long = 0;

            try {
                // The duration is read as seconds and cut toward zero, so "95.7" becomes 95 and
                // 95000 ms is formatted; text that is not a number leaves 0.
                duration_long = (long) (Double.parseDouble(info.duration));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            musicHolder.durationView.setText(TimeUtil.formatMinuteSecond(duration_long * 1000L));

            // The use count is a string formatted by UserUtils, followed by a space and the
            // localized label.
            musicHolder.useView.setText(UserUtils.formatNumericString(info.useCount)+" "+context.getResources().getString(R.string.search_music_use));

            musicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the music screen with a null second argument and the music id, then
                    // reports action 9.
                    GatherMusicActivity.launchWithBean(context, null, info.musicId);
                    new BaseTracerImpl("shorts_discover_action").put("action", 9)
                            .put("activityid", info.musicId)
                            .report();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Same branching as the other adapter methods, so an unknown type shows an empty list.
        if ("user".equals(searchType)) {
            return userList.size();
        } else if ("title".equals(searchType)) {
            return topicList.size();
        } else if ("music".equals(searchType)) {
            return musicList.size();
        } else {
            return 0;
        }
    }

    /**
     * Finds only the first case-insensitive occurrence of keyword in text and colours that one
     * span; later matches stay plain. For example, keyword "an" in "Banana" matches at 1, so chars
     * 1 to 3 are coloured. If keyword is longer than text, the loop never runs and the text comes
     * back unstyled.
     */
    private static SpannableStringBuilder highlightKeyword(String keyword, String text) {
        // A new span is made on each call, since one span object can be attached to only one place
        // in a text.
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#FFD500"));
        boolean isContained = false;
        int start = 0;
        int end;
        end = start + keyword.length();
        // A window as long as the keyword slides one character at a time and is compared
        // case-insensitively; after the break, start holds the index of the first match.
        while (end <= text.length()) {
            String subStr = text.substring(start, end);
            if (keyword.equalsIgnoreCase(subStr)) {
                isContained = true;
                break;
            }

            start++;
            end = start + keyword.length();
        }
        // The builder copies the full text, so characters outside the match keep no styling.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        if (isContained) {
            ssb.setSpan(foregroundSpan, start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Holds the title, post-count and divider views of item_search_topic, looked up once per
     * inflated row.
     */
    final class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView postsView;
        private View dividerView;


        private TopicViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_topic);
            postsView = itemView.findViewById(R.id.tv_posts);
            dividerView = itemView.findViewById(R.id.search_divider);
        }
    }

    /**
     * Holds the views of item_search_music, including the originality badge and the divider hidden
     * on the last row.
     */
    final class MusicViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private TextView nameView;
        private TextView useView;
        private TextView descView;
        private TextView durationView;
        private TextView originalBadge;
        private View dividerView;

        private MusicViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.search_image);
            nameView = itemView.findViewById(R.id.search_name);
            useView = itemView.findViewById(R.id.tv_use);
            descView = itemView.findViewById(R.id.tv_desc);
            durationView = itemView.findViewById(R.id.tv_duration);
            originalBadge = itemView.findViewById(R.id.music_search_original_badge);
            dividerView = itemView.findViewById(R.id.search_divider);

            // The cast requires the badge's parent to be a RelativeLayout; its size is set here to
            // 50 by 16 dp with 2dp of bottom padding.
            RelativeLayout.LayoutParams originalParams = (RelativeLayout.LayoutParams) originalBadge.getLayoutParams();
            originalParams.width = DimenUtils.dpToPx(50.0F);
            originalParams.height = DimenUtils.dpToPx(16.0F);
            originalBadge.setPadding(0, 0, 0, DimenUtils.dpToPx(2.0F));
            originalBadge.setLayoutParams(originalParams);
        }
    }

    /**
     * Holds the views of item_search_users; followButton is used without a null check in the
     * own-user and click code.
     */
    final class UserViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView avatar;
        private TextView nameView;
        private TextView idView;
        private TextView videosView;
        private TextView fansView;
        private View dividerView;
        private ImageView followButton;

        private UserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.search_image);
            nameView = itemView.findViewById(R.id.search_name);
            videosView = itemView.findViewById(R.id.tv_videos);
            fansView = itemView.findViewById(R.id.tv_fans);
            idView = itemView.findViewById(R.id.tv_id);
            followButton = itemView.findViewById(R.id.search_follow);
            dividerView = itemView.findViewById(R.id.search_divider);
        }
    }

    /**
     * Only the two codes "50001" and "50008" mean followed; null or any other code, such as the
     * "-1" written on unfollow, means not followed.
     */
    static boolean isFollowed(String followStatus) {
        return "50001".equals(followStatus) || "50008".equals(followStatus);
    }

    /**
     * Takes a follow change made for a user elsewhere and updates the matching row here; events
     * with an empty uid are ignored.
     */
    public void onEventMainThread(UserInfoFragment.AnchorActdoFavorEvent res) {
        if (TextUtils.isEmpty(res.getUid())) {
            return;
        }
        if (userList != null && userList.size() > 0) {
            final int len = userList.size();
            // Stops at the first row whose uid matches, so a duplicate entry for the same user
            // further down keeps its old status.
            for (int i = 0; i < len; i++) {
                SearchUserInfo info = userList.get(i);
                if (info != null && TextUtils.equals(res.getUid(), info.uid)) {
                    // Stores "50001" when the event reports a follow and "-1" otherwise, then
                    // rebinds only that row.
                    info.followStatus = res.getFavored() ? "50001" : "-1";
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }
}
