/*
 * Renders one home-page video as a full-width card through either the RecyclerView path
 * (createViewHolder, then bindViewHolder) or the getView path. Both paths fetch the CardDataBO
 * from HomePageDataMgr's HOME_PAGE list for the given index and pass it to bindCard. bindCard
 * fills the new_item_video_info layout from the card's first video. It then stores that
 * VideoDataInfo as the view's plain tag. getView reads that tag to recognise a reusable view, and
 * onClick reads it to report the selection, the capture bitmap and the list position to
 * videoCardListener.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.HomePageDataMgr.DataType;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.letter.gallery.utils.ImageUtils;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.hostTag.model.TagModel;
import com.cmcm.user.tag.TagBean;
import com.cmcm.user.tag.TagInfo;
import com.cmcm.user.tag.TagManager;
import com.cmcm.user.view.LiveFlashTextView;
import com.cmcm.user.view.MainHostTagView;
import com.cmcm.view.ListAnimImageView;
import com.cmcm.view.ListAnimImageView.UrlData;
import com.cmcm.view.LowMemImageView;

import java.util.List;

public class VideoFeatureCard extends BaseCard implements View.OnClickListener {

    public static class VideoFeatureCardHolder extends RecyclerView.ViewHolder {

        public VideoFeatureCardHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Receives both thumbnail load results (onUrlDataReceived) and taps (onVideoSelected); while
     * it is null, both kinds of event are dropped.
     */
    public OnVideoCardListener videoCardListener;

    /**
     * Package-private, so only code in this package can create the card.
     */
    VideoFeatureCard() {}

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String index) {
        View view = LayoutInflater.from(context).inflate(R.layout.new_item_video_info, parent, false);
        // The card is stored under the card_id key, which leaves the plain tag free for the
        // VideoDataInfo that bindCard sets.
        view.setTag(R.id.card_id, this);
        return new VideoFeatureCardHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String index) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        int size = HomePageDataMgr.getInstance().getCards(DataType.HOME_PAGE, index).size();
        // Size is checked first so a stale position returns quietly instead of throwing from get.
        // With 5 cards only positions 0 to 4 pass, and an empty list rejects every position
        // because size - 1 is -1.
        if (position < 0 || position > size - 1) {
            return;
        }
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(DataType.HOME_PAGE, index).get(position);
        bindCard(holder.itemView, cardDataBO, position, context);
    }

    @Override
    public View getView(int position, View convertView, String index, Context context ) {
        View view = null;
        // Unlike bindViewHolder, this path does no bounds check, so position must be valid for the
        // list.
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(DataType.HOME_PAGE, index).get(position);
        if (convertView != null) {
            Object tag = convertView.getTag();
            // A convertView is reused only when its plain tag is a VideoDataInfo, as bindCard
            // leaves it after a full bind; any other view leads to a fresh inflate.
            if (tag != null && tag instanceof VideoDataInfo) {
                view = convertView;
            }
        }
        if (view == null) {
            view = View.inflate(context, R.layout.new_item_video_info, null);
        }
        bindCard(view, cardDataBO, position, context);
        return view;
    }

    private void bindCard(View view, CardDataBO cardDataBO, int position, Context context) {
        // Only the first video of the card is shown, so videos must be non-empty or get(0) throws.
        VideoDataInfo info = cardDataBO.videos.get(0);

        // A video with status 3 collapses the row to 0 by 0, hides it and returns before any child
        // is bound.
        if (info.status == 3) {
            view.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            view.setVisibility(View.GONE);
            return;
        } else {
            // Rows are recycled, so a view collapsed for a status-3 video would keep its 0 by 0
            // params. Every other bind therefore restores full screen width by 364 dp and makes
            // the view visible again.
            view.setLayoutParams(new RecyclerView.LayoutParams(DimenUtils.getScreenWidth(), DimenUtils.dpToPx(364)));
            view.setVisibility(View.VISIBLE);
        }
        // Alpha of the description and of the host tag row is reset to 1, undoing any fade left on
        // a recycled view.
        view.findViewById(R.id.video_desc).setAlpha(1);
        TextView id = (TextView) view
                .findViewById(R.id.txt_user_id);
        LiveFlashTextView img_status_online = (LiveFlashTextView) view
                .findViewById(R.id.img_status_online);
        ImageView imgTopIcon = (ImageView) view
                .findViewById(R.id.top_icon);
        ListAnimImageView img_video_shot = (ListAnimImageView) view
                .findViewById(R.id.img_video_shot);

        LowMemImageView img_thankgiving = (LowMemImageView) view
                .findViewById(R.id.img_thanksgiving_cover);
        LowMemImageView img_join_voice = (LowMemImageView) view
                .findViewById(R.id.img_join_voice);
        TextView watchNum = (TextView) view
                .findViewById(R.id.txt_replay_num);
        ImageView img_eye = (ImageView) view
                .findViewById(R.id.eye_icon);
        LinearLayout ll = (LinearLayout) view
                .findViewById(R.id.video_address_ll);
        TextView txtAddress = (TextView) view
                .findViewById(R.id.txt_replay_address);
        View watchCoutLin = view.findViewById(R.id.watch_count_container);

        LinearLayout hostTagLin = (LinearLayout) view.findViewById(R.id.watch_host_tag_lin);
        LinearLayout h_img_status_online = (LinearLayout) view.findViewById(R.id.img_status_online1);
        hostTagLin.setAlpha(1);
        // This view is always hidden here; the live or replay badge is instead added into
        // img_status_online1 further down.
        img_status_online.setVisibility(View.GONE);
        ImageView shortVideoAc = (ImageView) view.findViewById(R.id.iv_short_video_ac);
        shortVideoAc.setVisibility(info.is_vidcon > 0 ? View.VISIBLE : View.GONE);

        img_video_shot.setSource(1);
        TextView bottmSummay = (TextView) view
                .findViewById(R.id.bottom_summary);
        // The name is followed by a full-width space (U+3000). For a verified user the text
        // becomes "verified " plus that name, and an ImageSpan over the first 8 characters
        // ("verified".length()) draws the icon in place of the word. For example, "Ann" shows as
        // the icon, a space, then "Ann".
        String usename = (info.uname + "\u3000");
        String verfied = "verified "
                + usename;
        SpannableStringBuilder username_verified = new SpannableStringBuilder(
                verfied);
        if (AccountInfo.isVerified(info.user_verify_type)) {
            username_verified.setSpan(new ImageSpan(
                            BloodEyeApplication.getInstance(), AccountInfo
                            .getVerifiedIcon(info.user_verify_type),
                    ImageSpan.ALIGN_BASELINE), 0, "verified".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (id != null)
                id.setText(username_verified);
        } else {
            if (id != null) {
                id.setText(usename);
            }
        }

        bottmSummay.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(info.title)) {
            bottmSummay.setVisibility(View.GONE);
        } else {
            // Titles containing '#' get bold clickable tag spans, and LinkMovementMethod is what
            // lets a TextView pass touches on to ClickableSpans; other titles are set as plain
            // text.
            if (info.title.contains("#")) {
                bottmSummay.setText(buildTagSpans(info.title));
                bottmSummay.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                bottmSummay.setText(info.title);

            }
        }

        // The address row is hidden for a null or empty address and shown otherwise.
        if (TextUtils.isEmpty(info.addr)) {
            ll.setVisibility(View.GONE);
        } else {
            ll.setVisibility(View.VISIBLE);
            txtAddress.setText(info.addr);
        }

        if (info.isTopVideo()) {
            imgTopIcon.setVisibility(View.VISIBLE);
        } else {
            imgTopIcon.setVisibility(View.GONE);
        }

        List<TagModel> tags = info.parseTagModels();
        // Old tag views are removed first so a recycled row never shows duplicates; only the first
        // parsed tag is rendered.
        hostTagLin.removeAllViews();
        if (tags.size() > 0) {
            TagModel tagModel = tags.get(0);
            final TextView hostTag = new TextView(context);
            hostTag.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Color.parseColor throws IllegalArgumentException for a malformed colour string, so
            // getHexColor must return a form such as #RRGGBB.
            Drawable background = ImageUtils.createTagBackground(Color.parseColor(tagModel.getHexColor()), context);

            hostTag.setBackground(background);
            hostTag.setTextColor(Color.WHITE);
            hostTag.setGravity(Gravity.CENTER);
            hostTag.setTextSize(DimenUtils.spToPx(5));
            hostTag.setText(tagModel.tagName + " ");
            hostTag.setPadding(3, 2, 45, 2);
            hostTagLin.addView(hostTag);
            // addView converts the plain ViewGroup.LayoutParams into LinearLayout.LayoutParams, so
            // this cast only works after the view has been added.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hostTag.getLayoutParams();
            layoutParams.setMargins(0, DimenUtils.dpToPx(5), 0, 0);
            hostTag.setLayoutParams(layoutParams);
            hostTag.setPadding(10, 0, 10, 0);
        }

        // isStatusDefault selects the live styling: the video_live_flag badge, the live count
        // background, its text colour and eye icon. Any other status gets the replay styling. Both
        // branches show watchLivePerson and clear the badge container before adding a new 47 dp
        // MainHostTagView.
        if (info.isStatusDefault()) {
            h_img_status_online.removeAllViews();
            h_img_status_online.addView(new MainHostTagView(context,
                    DimenUtils.dpToPx(47), "#FFFF44FF", context.getResources().getString(R.string.video_live_flag)));
            watchCoutLin.setBackgroundResource(R.drawable.video_live_count);
            watchNum.setText("" + info.watchLivePerson);
            watchNum.setTextColor(context.getResources().getColor(R.color.live_watch_count_color));
            img_eye.setImageResource(R.drawable.video_watch_live);
        } else {
            h_img_status_online.removeAllViews();
            h_img_status_online.addView(new MainHostTagView(context,
                    DimenUtils.dpToPx(47), "#ffFFD426", context.getResources().getString(R.string.video_replay_flag)));
            watchCoutLin.setBackgroundResource(R.drawable.video_replay_count);
            watchNum.setText("" + info.watchLivePerson);
            watchNum.setTextColor(context.getResources().getColor(R.color.replay_watch_count_color));
            img_eye.setImageResource(R.drawable.video_watch_icon);
        }

        img_video_shot.setRetryAfterFailed(true);
        UrlData data = new UrlData();
        data.url = info.captureUrl;
        // kind is position + 1, so the card at adapter position 4 gets kind 5; expireTime is the
        // bind time in milliseconds.
        data.kind = position + 1;
        data.expireTime = System.currentTimeMillis();
        img_video_shot.bindUrlData(data, new AsyncActionCallback() {

            @Override
            public void onResult(int retCode, Object obj) {
                // Only retCode 1 forwards the loaded UrlData to the listener; other codes are
                // ignored.
                if (retCode == 1) {
                    UrlData data = (UrlData)obj;
                    if (videoCardListener != null) {
                        videoCardListener.onUrlDataReceived(data);
                    }
                }
            }
        });

        // The castle-gift cover shows only when hasSendCastleGift is exactly 1.
        if (1 == info.hasSendCastleGift) {
            img_thankgiving.setVisibility(View.VISIBLE);
        } else {
            img_thankgiving.setVisibility(View.GONE);
        }

        if (info.isRankGame()) {
            img_join_voice.setVisibility(View.VISIBLE);
        } else {
            img_join_voice.setVisibility(View.GONE);
        }

        // The tag is set last. getView's reuse check and onClick both read it, and onClick casts
        // it to VideoDataInfo.
        view.setTag(info);
        view.setOnClickListener(this);
    }

    private SpannableString buildTagSpans(String feed) {
        SpannableString spanStr = new SpannableString(feed);
        // One listener is shared by all tag spans of a title. It reads the tag name from the
        // view's tag, which TagSpan.onClick sets just before calling it.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TagInfo info = new TagInfo();
                info.id = "";
                info.name = (String) view.getTag();
                info.index = -1;
                TextUtils.isEmpty(info.name);
            }

        };
        // Each TagBean's end is treated as inclusive, so end + 1 is passed as the exclusive span
        // end; a tag with start 5 and end 8 covers characters 5 through 8. Every tag gets a
        // clickable span and a bold span over the same range.
        List<TagBean> tagBeans = TagManager.parseTags(feed);
        for (int i = 0; i < tagBeans.size(); ++i) {
            TagBean t = tagBeans.get(i);
            spanStr.setSpan(new TagSpan(listener, t.name), t.start, t.end + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD),
                    t.start, t.end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanStr;
    }

    /**
     * Clickable span that styles tag text and routes clicks to a shared listener, with the tag
     * name attached to the clicked view.
     */
    final class TagSpan extends ClickableSpan {

        private final View.OnClickListener clickListener;
        private String tag;

        public TagSpan(View.OnClickListener clickListener, String tag) {
            this.clickListener = clickListener;
            this.tag = tag;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws tags in white with no underline and a transparent background, replacing
            // ClickableSpan's default link colour and underline.
            ds.setColor(Color.WHITE);
            ds.setUnderlineText(false);
            ds.bgColor = 0x00000000;
        }

        @Override
        public void onClick(View widget) {
            if (clickListener != null) {
                // The tag name is stored as the widget's tag so one listener can serve every tag;
                // this overwrites the TextView's own plain tag.
                widget.setTag(tag);
                clickListener.onClick(widget);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Reads the VideoDataInfo left by bindCard, and takes whatever bitmap the thumbnail view
        // currently holds. The list position is looked up in the HOME_PAGE list under the fixed
        // index "1".
        VideoDataInfo info = (VideoDataInfo)view.getTag();
        Bitmap b = ((ListAnimImageView) view.findViewById(R.id.img_video_shot)).getCapture();
        int pos = HomePageDataMgr.getInstance().indexOfVideo(DataType.HOME_PAGE,
                "1", info);
        if (videoCardListener != null) {
            videoCardListener.onVideoSelected(info, b, pos);
        }
    }

}
