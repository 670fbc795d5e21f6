/*
 * Lists voice-game rank rows, each showing position, avatar, name, vote count, a verified badge
 * and a follow icon. getView recycles rows through ViewHolder. It switches between a dedicated
 * podium layout for the first three positions and the plain avatar for the rest. Avatar taps open
 * the user's anchor page through AnchorClickListener. Taps on the follow area run
 * FollowClickListener, which updates the icon and the row's relation before calling
 * FollowCommonManager. setFollowButton, isFollowable and toggleFollowCode share one relation-code
 * scheme across the icon, the request flag and the stored state.
 */
package com.cmcm.game.voice.adapter;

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

import com.cmcm.game.voice.VoiceGame;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;

public class VoiceRankAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<VoiceGame.VoiceGameData> items;
    private LayoutInflater inflater;
    /**
     * Static, so it is shared by every adapter instance; FollowClickListener sets it true around
     * the follow call.
     */
    public static boolean followInProgress = false;

    @Override
    public int getCount() {
        // A null list reports zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null instead of throwing.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VoiceGame.VoiceGameData item = (VoiceGame.VoiceGameData) getItem(position);

        ViewHolder holder;
        // A new row looks up every view once and caches them in the tag; a recycled row reuses the
        // cached holder. Because of that, every view state below must be set again on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_voice_rank_item, parent, false);
            holder = new ViewHolder();
            holder.rankText = (TextView) convertView.findViewById(R.id.tv_voice_rank);
            holder.headImage = (RoundImageView) convertView.findViewById(R.id.iv_voice_rank_head);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_voice_rank_name);
            holder.numText = (TextView) convertView.findViewById(R.id.tv_voice_rank_num);

            //前三名
            holder.verifiedImage = (ImageView) convertView.findViewById(R.id.ranking_list_verified_image);
            holder.rankOneLayout = convertView.findViewById(R.id.rl_voice_ranking_no1);
            holder.top1Head = (RoundImageView) convertView.findViewById(R.id.iv_top1_head);
            holder.top1Verified = (ImageView) convertView.findViewById(R.id.top1_ranking_list_verified_image);

            holder.rankTwoLayout = convertView.findViewById(R.id.rl_voice_ranking_no2);
            holder.top2Head = (RoundImageView) convertView.findViewById(R.id.iv_top2_head);
            holder.top2Verified = (ImageView) convertView.findViewById(R.id.top2_ranking_list_verified_image);

            holder.rankThreeLayout = convertView.findViewById(R.id.rl_voice_ranking_no3);
            holder.top3Head = (RoundImageView) convertView.findViewById(R.id.iv_top3_head);
            holder.top3Verified = (ImageView) convertView.findViewById(R.id.top3_ranking_list_verified_image);

            holder.followArea = (LinearLayout) convertView.findViewById(R.id.ll_voice_rank_follow_click_area);
            holder.followImage = (ImageView) convertView.findViewById(R.id.iv_voice_rank_follow);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The label is position + 1, e.g. position 0 shows "1"; the item's rank field is not used
        // here.
        holder.rankText.setText("" + (position + 1));
        holder.headImage.loadImage(item.logoUrl, R.drawable.default_icon);
        holder.nameText.setText(item.userName);
        holder.numText.setText(item.vote + "");
        ImageView verifiedView = null;
        // All three podium layouts are hidden first, because a recycled row may still show the one
        // from its previous position.
        holder.rankOneLayout.setVisibility(View.GONE);
        holder.rankTwoLayout.setVisibility(View.GONE);
        holder.rankThreeLayout.setVisibility(View.GONE);

        // Positions 0, 1 and 2 each show their own podium layout, color, head and badge. They hide
        // the plain head (INVISIBLE keeps its space) and the plain badge, and pass their own badge
        // view on to setVerifiedBadge.
        if (position == 0) {
            holder.rankText.setTextColor(0xFFFFCC00);
            holder.rankOneLayout.setVisibility(View.VISIBLE);
            holder.top1Head.loadImage(item.logoUrl, R.drawable.default_icon);
            holder.top1Head.setOnClickListener(new AnchorClickListener(context, item, holder));
            holder.headImage.setVisibility(View.INVISIBLE);
            holder.verifiedImage.setVisibility(View.GONE);
            verifiedView = holder.top1Verified;
        } else if (position == 1) {
            holder.rankText.setTextColor(0xFFECECEC);
            holder.rankTwoLayout.setVisibility(View.VISIBLE);
            holder.top2Head.loadImage(item.logoUrl, R.drawable.default_icon);
            holder.top2Head.setOnClickListener(new AnchorClickListener(context, item, holder));
            holder.headImage.setVisibility(View.INVISIBLE);
            holder.verifiedImage.setVisibility(View.GONE);
            verifiedView = holder.top2Verified;
        } else if (position == 2) {
            holder.rankText.setTextColor(0xFFEB9D6D);
            holder.rankThreeLayout.setVisibility(View.VISIBLE);
            holder.top3Head.loadImage(item.logoUrl, R.drawable.default_icon);
            holder.top3Head.setOnClickListener(new AnchorClickListener(context, item, holder));
            holder.headImage.setVisibility(View.INVISIBLE);
            holder.verifiedImage.setVisibility(View.GONE);
            verifiedView = holder.top3Verified;
        } else {
            // Rows from position 3 on must make the plain head visible again, since a podium bind
            // of the same recycled view may have set it INVISIBLE.
            holder.rankText.setTextColor(Color.WHITE);
            holder.rankOneLayout.setVisibility(View.GONE);
            holder.rankTwoLayout.setVisibility(View.GONE);
            holder.rankThreeLayout.setVisibility(View.GONE);
            holder.headImage.setVisibility(View.VISIBLE);
            holder.headImage.setOnClickListener(new AnchorClickListener(context, item, holder));
            verifiedView = holder.verifiedImage;
        }

        // Every branch above assigns verifiedView, so it is non-null here.
        setVerifiedBadge(verifiedView, item.isVerified);
        setFollowButton(holder.followImage, item.relation, item.uid);

        // A new listener is bound on every bind so that it refers to this row's current item and
        // holder, not those from before recycling.
        holder.followArea.setOnClickListener(new FollowClickListener(context, item, holder));

        return convertView;


    }

    /**
     * Only "3" and "6" show a badge, each with its own image; null, empty or any other value hides
     * it. imageView must be non-null.
     */
    private static void setVerifiedBadge(ImageView imageView, String is_verified) {
        if (is_verified == null || TextUtils.isEmpty(is_verified)) {
            imageView.setVisibility(View.GONE);
        } else if ("3".equals(is_verified)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.mipmap.verified_small);
        } else if ("6".equals(is_verified)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.mipmap.live_showbadge);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty relation hides the image. The current account's own row hides it. "50001"
     * and "50009" each set their own icon,
     * and any other code also leaves the image unchanged.
     */
    public static void setFollowButton(ImageView imageView, String relation, String uid) {
        if (relation == null || TextUtils.isEmpty(relation)) {
            imageView.setVisibility(View.GONE);
            return;
        } else if (uid != null && !TextUtils.isEmpty(uid) && uid.equals(AccountManager.getInstance().getUid())) {
            imageView.setVisibility(View.GONE);
            return;
        } else if ("50001".equals(relation)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.leaderboard_discover_following_ico);
        } else if ("50009".equals(relation)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.follow);
        }
    }

    /**
     * Returns false only for "50001"; null, empty and every other code count as followable.
     * FollowClickListener passes this value as the follow flag, so a row holding "50001" sends
     * false.
     */
    public static boolean isFollowable(String relation) {
        if (relation == null || TextUtils.isEmpty(relation)) {
            return true;
        } else if ("50001".equals(relation)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps "50001" to "50009" and everything else, including null and empty, to "50001". Two
     * toggles from "50009" return to "50009", but two from null end at "50009" rather than null.
     */
    public static String toggleFollowCode(String relation) {
        if (relation == null || TextUtils.isEmpty(relation)) {
            return "50001";
        } else if ("50001".equals(relation)) {
            return "50009";
        } else {
            return "50001";
        }
    }

    /**
     * Caches one row's views. The top1 to top3 fields belong to the podium layouts used for
     * positions 0 to 2.
     */
    static final class ViewHolder {
        TextView rankText;
        RoundImageView headImage;
        TextView nameText;
        TextView numText;
        ImageView verifiedImage;
        LinearLayout followArea;
        ImageView followImage;

        //前三
        View rankOneLayout;
        RoundImageView top1Head;
        ImageView top1Verified;
        View rankTwoLayout;
        RoundImageView top2Head;
        ImageView top2Verified;
        View rankThreeLayout;
        RoundImageView top3Head;
        ImageView top3Verified;
    }

    final class AnchorClickListener implements View.OnClickListener {

        Context context;
        VoiceGame.VoiceGameData item;
        ViewHolder holder;

        public AnchorClickListener(Context c, VoiceGame.VoiceGameData i, ViewHolder h) {
            this.context = c;
            this.item = i;
            this.holder = h;
        }

        @Override
        public final void onClick(View v) {
            // The current account's own row opens AnchorAct.launch with its own uid and -1; any
            // other row opens AnchorAct.start with the row's uid. equals is called on getUid(), so
            // that uid must be non-null here.
            if (AccountManager.getInstance().getUid().equals(item.uid)) {
                AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
            } else {
                AnchorAct.start(context, item.uid, null, 0);
            }


        }
    }

    final class FollowClickListener implements View.OnClickListener {
        Context context;
        VoiceGame.VoiceGameData item;
        ViewHolder holder;

        public FollowClickListener(Context c, VoiceGame.VoiceGameData i, ViewHolder h) {
            this.context = c;
            this.item = i;
            this.holder = h;
        }

        @Override
        public final void onClick(View v) {

            followInProgress = true;

            // The icon is switched to the toggled code before the request is made. item.relation
            // is switched to the same code once isFollow is computed.
            setFollowButton(holder.followImage, toggleFollowCode(item.relation), item.uid);

            // isFollow must be read before the relation is toggled on the next line; swapping the
            // two would send the opposite flag. Example: relation "50009" gives isFollow true,
            // then becomes "50001".
            boolean isFollow = isFollowable(item.relation);
            item.relation = toggleFollowCode(item.relation);

            // Both callbacks are empty, so the icon and item.relation already hold the new code
            // and the request's outcome does not change them.
            FollowCommonManager.follow(item.uid, isFollow, new FollowCommonManager.FollowCommonCallBack() {

                @Override
                public void onSuccess(Object obj, boolean follow) {

                }

                @Override
                public void onFailure() {
                }
            });

            // The flag is cleared as soon as follow() returns, without waiting for either
            // callback.
            followInProgress = false;
        }
    }

}
