/*
 * Shows a list of recommended accounts in a RecyclerView as cards, each with an avatar, name,
 * verify badge and follow button, plus a trailing "more" item. displayMode is fixed by which
 * constructor runs, and it picks the layout set and which widgets are shown. getItemViewType maps
 * each entry's lastItemState to a card holder or a last-item holder. Avatar taps open the anchor
 * page and notify onCardListener. The follow button reports tracer events and sends a follow or
 * unfollow request; on success it writes the new state back into the shared AnchorFriend on the
 * main thread, redraws the button if it still shows that friend, and informs doFavorListener.
 */
package com.cmcm.user.recommend.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.dynamic.view.activity.RecommendFollowAct;
import com.cmcm.dynamic.view.widget.HalfRoundImageView;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.view.XRoundRectImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers set the public listener fields, pageType and cardPosition directly. The adapter reads
 * them only when a click happens, so values changed after binding still take effect on the next
 * tap.
 */
public class RecommendViewAdapterNew extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read only when a follow tap is traced on page type 1019 in default mode: cardPosition 0
     * reports card 1, and any other value reports card 2.
     */
    public int cardPosition;
    Context context;
    // 1 selects the anchor profile layouts, 0 the default ones
    int displayMode = 0;
    private List<AccountActionUtil.AnchorFriend> friendList;
    /**
     * May stay null; every use checks it first, so taps still open their pages without a listener.
     */
    public OnCardListener onCardListener;
    /**
     * Optional; it is called only after a follow request succeeds, never on failure.
     */
    public DoFavorListener doFavorListener;
    /**
     * Compared against 1019 at click time to choose which pair of tracer events a follow tap
     * reports.
     */
    public int pageType;

    /**
     * Leaves displayMode at 0. The list starts empty, so getItemCount is 0 until setFriends is
     * called.
     */
    public RecommendViewAdapterNew(Context context) {
        this.context = context;
        this.friendList = new ArrayList();
        new StringBuilder(" data.size()) mRecList == ").append(Log.getStackTraceString(new Throwable()));
    }

    /**
     * The byte argument is never read; this overload differs from the other one only in setting
     * displayMode to 1.
     */
    public RecommendViewAdapterNew(Context context, byte b) {
        this.context = context;
        this.friendList = new ArrayList();
        this.displayMode = 1;
        new StringBuilder(" data.size()) mRecList == ").append(Log.getStackTraceString(new Throwable()));
    }

    /**
     * Copies the entries into the adapter's own list instead of keeping the caller's list, but the
     * AnchorFriend objects themselves are shared, so follow states written back later are visible
     * to the caller. A null argument leaves the current items as they are, while an empty list
     * clears the adapter. Each call refreshes the whole list through notifyDataSetChanged.
     */
    public final void setFriends(List<AccountActionUtil.AnchorFriend> data) {
        if (data == null) {
            return;
        }
        new StringBuilder(" data.size()) =").append(data.size()).append(" ").append(Log.getStackTraceString(new Throwable()));
        if (this.friendList != null) {
            this.friendList.clear();
            this.friendList.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Inflates with a null root, so the RecyclerView does not apply its layout params to the
     * inflated root. The four layouts are chosen by view type and displayMode; for example,
     * viewType 1 with displayMode 1 inflates item_recommend_view_profile.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view type 0 is the trailing "more" item
        if (viewType == 0) {
            if (this.displayMode == 1) {
                return new LastItemViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_recommend_view_anc_last, (ViewGroup) null));
            } else {
                return new LastItemViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_recommend_view_last, (ViewGroup) null));
            }
        } else {
            if (this.displayMode == 1) {
                return new CardViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_recommend_view_profile, (ViewGroup) null));
            } else {
                return new CardViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_recommend_view_new, (ViewGroup) null));
            }
        }
    }

    /**
     * The trailing "more" item is counted here too, because it is an ordinary entry in friendList
     * marked by lastItemState rather than an extra row.
     */
    public int getItemCount() {
        if (this.friendList == null) {
            return 0;
        }
        return this.friendList.size();
    }

    /**
     * An entry with lastItemState 1 gives type 0 (the last item); any other value gives 1 (a
     * card). A position past the list falls back to the base adapter's type, which is 0, the
     * last-item type.
     */
    public int getItemViewType(int position) {
        if (this.friendList == null || position >= this.friendList.size()) {
            return super.getItemViewType(position);
        } else {
            if (this.friendList.get(position).lastItemState == 1) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * A card whose entry or ainfo is null is not touched at all, so a recycled holder keeps
     * whatever it showed before.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            if (this.friendList != null) {
                AccountActionUtil.AnchorFriend item = this.friendList.get(position);
                if (holder instanceof CardViewHolder) {
                    CardViewHolder viewHolder = (CardViewHolder) holder;
                    if (viewHolder != null) {
                        if (item != null) {
                            if (item.ainfo != null) {
                                final AccountInfo info = item.ainfo;
                                viewHolder.nameText.setText(info.nickName);
                                // In profile mode the level badge is hidden whether or not the
                                // user is live. Only livingStatusLayout follows isLiving, and the
                                // avatar goes into roundCoverImage instead of coverImage.
                                if (this.displayMode == 1) {
                                    if (info.isLiving) {
                                        viewHolder.levelImage.setVisibility(View.GONE);
                                        viewHolder.livingStatusLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        viewHolder.livingStatusLayout.setVisibility(View.GONE);
                                        viewHolder.levelImage.setVisibility(View.GONE);
                                    }
                                    viewHolder.roundCoverImage.setOnClickListener(new View.OnClickListener() {
                                        public final void onClick(View v) {
                                            String uid = info.uid;
                                            if (!TextUtils.isEmpty(uid)) {
                                                AnchorAct.start(RecommendViewAdapterNew.this.context, uid, null, 6);
                                            }
                                            if (RecommendViewAdapterNew.this.onCardListener != null) {
                                                RecommendViewAdapterNew.this.onCardListener.onAnchorClick();
                                            }
                                        }
                                    });
                                    XRoundRectImageView coverImageView = viewHolder.roundCoverImage;
                                    String url = info.headImgUrl;
                                    coverImageView.setTag(url);
                                    // recommend_card_default_avatar is the placeholder. Both
                                    // callback methods are empty, so nothing reacts to whether the
                                    // load succeeds or fails.
                                    coverImageView.loadImage(url, R.drawable.recommend_card_default_avatar, new Commons.preloadImageCallback() {
                                        public final void onLoaded(String imageUrl, View view, Bitmap loadedImage) {
                                        }

                                        public final void onFailed(String imageUrl, View view, FailReason reason) {
                                        }
                                    });
                                } else {
                                    // In default mode, level 0 hides the badge and shows the live
                                    // tag only while the user is live. Any other level hides the
                                    // live tag and draws the badge; for example, mUserLevel 5
                                    // passes 5 to FollowAdapter.setLevelBadge.
                                    if (info.mUserLevel == 0) {
                                        viewHolder.levelImage.setVisibility(View.GONE);
                                        viewHolder.liveTagText.setVisibility(info.isLiving ? View.VISIBLE : View.GONE);
                                    } else {
                                        viewHolder.liveTagText.setVisibility(View.GONE);
                                        ImageView levelImg = viewHolder.levelImage;
                                        int finalLevel = (int) item.ainfo.mUserLevel;
                                        context.getResources();
                                        FollowAdapter.setLevelBadge(levelImg, finalLevel);
                                    }
                                    viewHolder.coverImage.setOnClickListener(new View.OnClickListener() {
                                        public final void onClick(View v) {
                                            String uid = info.uid;
                                            if (!TextUtils.isEmpty(uid)) {
                                                AnchorAct.start(RecommendViewAdapterNew.this.context, uid, null, 6);
                                            }
                                            if (RecommendViewAdapterNew.this.onCardListener != null) {
                                                RecommendViewAdapterNew.this.onCardListener.onAnchorClick();
                                            }
                                        }
                                    });
                                    HalfRoundImageView coverImageView2 = viewHolder.coverImage;
                                    String headImgUrl = info.headImgUrl;
                                    // An empty or null URL sets the default avatar directly
                                    // instead of starting a load. This also replaces any image
                                    // left in a recycled holder.
                                    if (!TextUtils.isEmpty(headImgUrl)) {
                                        coverImageView2.setTag(headImgUrl);
                                        coverImageView2.setImageUrl(headImgUrl, R.drawable.recommend_card_default_avatar);
                                    } else {
                                        coverImageView2.setImageResource(R.drawable.recommend_card_default_avatar);
                                    }
                                }
                                // Runs in both display modes; the button's label and click
                                // behaviour depend on displayMode inside bindFollowButton.
                                bindFollowButton(viewHolder.followText, item);
                                // getVerifiedIcon returns -1 when there is no icon, and then the
                                // badge is hidden. The early return skips only that hide step,
                                // since nothing else follows it.
                                int icon = AccountInfo.getVerifiedIcon(info.is_verified);
                                if (icon != -1) {
                                    viewHolder.verifyImage.setVisibility(View.VISIBLE);
                                    viewHolder.verifyImage.setImageResource(icon);
                                    return;
                                }
                                viewHolder.verifyImage.setVisibility(View.GONE);
                            }
                        }
                    }
                } else if (holder instanceof LastItemViewHolder) {
                    LastItemViewHolder mViewholder = (LastItemViewHolder) holder;
                    if (mViewholder != null) {
                        // The listener is set again on every bind. Only default mode opens
                        // RecommendFollowAct, while onMoreClick fires in both modes.
                        mViewholder.lastLayout.setOnClickListener(new View.OnClickListener() {
                            public final void onClick(View v) {
                                if (RecommendViewAdapterNew.this.displayMode == 0) {
                                    RecommendFollowAct.start(RecommendViewAdapterNew.this.context);
                                }
                                if (RecommendViewAdapterNew.this.onCardListener != null) {
                                    RecommendViewAdapterNew.this.onCardListener.onMoreClick();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Draws the button from friend.state, where 1 means following, and attaches the tap handler.
     * The success callback calls it again to redraw after the state changes. Profile mode labels a
     * not-followed user with anchor_follow, default mode with follow, and both use following
     * otherwise.
     */
    final void bindFollowButton(final TextView view, final AccountActionUtil.AnchorFriend friend) {
        if (view != null && friend != null) {
            boolean isFollowing = friend.state == 1;
            String text = null;
            if (this.displayMode == 1) {
                if (!isFollowing) {
                    text = this.context.getString(R.string.anchor_follow);
                } else {
                    text = this.context.getString(R.string.following);
                }
            } else if (!isFollowing) {
                text = this.context.getString(R.string.follow);
            } else {
                text = this.context.getString(R.string.following);
            }

            view.setText(text);
            // The tag holds the friend this button was last bound to.
            view.setTag(friend);
            view.setBackgroundResource(isFollowing ? R.drawable.follow_btn_following : R.drawable.follow_btn_follow);
            // The text colour stays white_ff in both states; only the background drawable tells
            // following and not-following apart.
            view.setTextColor(this.context.getResources().getColor(R.color.white_ff));
            view.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    // Tracer events are sent only when displayMode is not 1. Page type 1019
                    // reports shorts_followsuggest with the card number from cardPosition, and any
                    // other page type reports shorts_followsuggest_friendactivity with source 6.
                    // Both paths then report a shorts_followsuggest_detail event with the current
                    // uid, the target uid and friend.extra.
                    if (RecommendViewAdapterNew.this.pageType == 1019) {
                        if (RecommendViewAdapterNew.this.displayMode != 1) {
                            int c = 2;
                            if (RecommendViewAdapterNew.this.cardPosition == 0) {
                                c = 1;
                            }
                            new BaseTracerImpl("shorts_followsuggest")
                                    .put("datatype", 2)
                                    .put("card", c)
                                    .put("section", 1)
                                    .report();
                            int source = RecommendViewAdapterNew.this.cardPosition + 4 != 0 ? 1 : 0;
                            new BaseTracerImpl("shorts_followsuggest_detail")
                                    .put("source", source)
                                    .put("userid2", AccountManager.getInstance().getUid())
                                    .put("f_userid", friend.ainfo.uid)
                                    .put("suggesttype", friend.extra)
                                    .report();
                        }
                    } else if (RecommendViewAdapterNew.this.displayMode != 1) {
                        new BaseTracerImpl("shorts_followsuggest_friendactivity")
                                .put("datatype", 2)
                                .put("section", 1)
                                .report();
                        new BaseTracerImpl("shorts_followsuggest_detail")
                                .put("source", 6)
                                .put("userid2", AccountManager.getInstance().getUid())
                                .put("f_userid", friend.ainfo.uid)
                                .put("suggesttype", friend.extra)
                                .report();
                    }
                    // The button stays unclickable until the request ends, so repeated taps
                    // cannot send a second follow request while one is pending.
                    view.setClickable(false);
                    if (view != null) {
                        if (friend != null) {
                            if (friend.ainfo != null) {
                                // The request asks for the opposite of the current state: state 1
                                // sends false (unfollow), and any other state sends true (follow).
                                final boolean follow = friend.state == 1;
                                FollowCommonManager.follow(friend.ainfo.uid, !follow, new FollowCommonManager.FollowCommonCallBack() {
                                    public final void onSuccess(Object result, final boolean isFollow) {
                                        // View changes are posted through MainThreadHandler so
                                        // they run on the main thread, whichever thread delivers
                                        // the callback.
                                        MainThreadHandler.post(new Runnable() {
                                            public final void run() {
                                                // While the request ran, the holder may have been
                                                // rebound to another entry. The identity check on
                                                // the tag tells whether this button still shows this
                                                // friend. If it was rebound, the new bind has
                                                // already made it clickable again, because
                                                // setOnClickListener sets clickable.
                                                boolean sameFriend = view.getTag() == friend;
                                                if (sameFriend) {
                                                    view.setClickable(true);
                                                }
                                                AccountActionUtil.AnchorFriend anchorFriend = friend;
                                                int i = 0;
                                                // isFollow maps to state 1 or 0. For example, a
                                                // successful unfollow stores 0 and the redraw shows
                                                // the follow label. The state is written even when
                                                // the button was rebound, so the next bind of this
                                                // entry shows the result.
                                                if (isFollow) {
                                                    i = 1;
                                                }
                                                anchorFriend.state = i;
                                                if (sameFriend) {
                                                    RecommendViewAdapterNew.this.bindFollowButton(view, friend);
                                                }
                                                // Called whether or not the button still shows this
                                                // friend, so the listener learns of every successful
                                                // change.
                                                if (RecommendViewAdapterNew.this.doFavorListener != null) {
                                                    DoFavorListener doFavorListener = RecommendViewAdapterNew.this.doFavorListener;
                                                    doFavorListener.onFavorResult(isFollow, friend.ainfo.uid);
                                                }
                                            }
                                        });
                                    }

                                    // On failure friend.state is left unchanged, so the button
                                    // keeps its old label. It is only made clickable again, and
                                    // only if it still shows this friend.
                                    public final void onFailure() {
                                        MainThreadHandler.post(new Runnable() {
                                            public final void run() {
                                                if (view.getTag() == friend) {
                                                    view.setClickable(true);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * onAnchorClick fires after an avatar tap has tried to open the anchor page; onMoreClick fires
     * after a tap on the trailing item.
     */
    public interface OnCardListener {
        void onAnchorClick();

        void onMoreClick();
    }

    /**
     * Receives the new follow state and the target uid after a successful request.
     */
    public interface DoFavorListener {
        void onFavorResult(boolean follow, String uid);
    }

    /**
     * Looks up the widgets of both layout sets, but binding in each displayMode touches only some
     * of them. For example, roundCoverImage and livingStatusLayout are used only in mode 1, and
     * coverImage and liveTagText only in mode 0.
     */
    static final class CardViewHolder extends RecyclerView.ViewHolder {
        public HalfRoundImageView coverImage;
        public TextView followText;
        public TextView liveTagText;
        public ImageView levelImage;
        public LinearLayout livingStatusLayout;
        public TextView nameText;
        public XRoundRectImageView roundCoverImage;
        public ImageView verifyImage;

        public CardViewHolder(View view) {
            super(view);
            this.nameText = (TextView) view.findViewById(R.id.name_tv);
            this.coverImage = (HalfRoundImageView) view.findViewById(R.id.cover_img);
            this.verifyImage = (ImageView) view.findViewById(R.id.verify_img);
            this.followText = (TextView) view.findViewById(R.id.follow_tv);
            this.liveTagText = (TextView) view.findViewById(R.id.follow_live_tag);
            this.levelImage = (ImageView) view.findViewById(R.id.follow_user_level);
            this.livingStatusLayout = (LinearLayout) view.findViewById(R.id.status_living);
            this.roundCoverImage = (XRoundRectImageView) view.findViewById(R.id.cover_img_round);
        }
    }

    /**
     * Holds only the clickable area that receives the "more" tap listener on each bind.
     */
    static final class LastItemViewHolder extends RecyclerView.ViewHolder {
        public View lastLayout;

        public LastItemViewHolder(View view) {
            super(view);
            this.lastLayout = view.findViewById(R.id.follow_user_last_layout);
        }
    }
}
