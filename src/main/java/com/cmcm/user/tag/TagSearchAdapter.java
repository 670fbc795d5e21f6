/*
 * Shows topic rows built from discovery data: the topic name, a cover background picked by topic
 * id modulo 12, and up to three video thumbnails. getView recycles rows through a ViewHolder and
 * binds each visible slot through bindVideoItem. bindVideoItem sizes the thumbnail and shows
 * either the live or the replay marker with the watcher count. A thumbnail click opens the topic
 * player with the cover's bitmap and reports two tracking events tagged with the row rank and slot
 * number. Clicks on the name text and root go to onTagViewClicked; wrapper clicks do nothing.
 */
package com.cmcm.user.tag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.adapter.DiscoverInfo;
import com.cmcm.view.RoundRectImageView;
import com.torrovex.cmvideo.chat.request.result.VideoTopicInfo;

import java.util.List;

public class TagSearchAdapter extends BaseAdapter implements android.view.View.OnClickListener {

    private Context context;
    private List<DiscoverInfo.DiscoverTopicData> topics;

    @Override
    public int getCount() {
        return topics != null ? topics.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the topic data's hashCode, not from the position, so equal-hash items
        // share an id.
        return topics.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DiscoverInfo.DiscoverTopicData item = topics.get(position);
        ViewHolder viewHolder = null;
        // A new row registers this adapter as click listener on the wrapper, root, text and the
        // three slots once; the holder is then kept in the view tag for reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.tag_search_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.wrapper = convertView.findViewById(R.id.tag_content_wrapper);
            viewHolder.wrapper.setOnClickListener(this);
            viewHolder.root = convertView.findViewById(R.id.tag_content_root);
            viewHolder.root.setOnClickListener(this);
            viewHolder.contentText = (TextView) convertView.findViewById(R.id.tag_content);
            viewHolder.contentText.setOnClickListener(this);
            viewHolder.imageContainer = convertView.findViewById(R.id.tag_imgs);
            viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.img_tag_content);
            viewHolder.img01 = convertView.findViewById(R.id.tag_img_01);
            viewHolder.img01.setOnClickListener(this);
            viewHolder.img02 = convertView.findViewById(R.id.tag_img_02);
            viewHolder.img02.setOnClickListener(this);
            viewHolder.img03 = convertView.findViewById(R.id.tag_img_03);
            viewHolder.img03.setOnClickListener(this);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (viewHolder != null) {
            if (item != null) {
                // Tags are reset on each bind because a recycled row may hold another topic.
                viewHolder.wrapper.setTag(item.topic);
                viewHolder.root.setTag(item.topic);
                viewHolder.contentText.setTag(item.topic);
                viewHolder.contentText.setText(item.topic.topicName);
                // topicId mod 12 picks one of twelve backgrounds; for example 25 % 12 = 1 selects
                // bg_02. A negative id gives a negative remainder in Java, which matches no case
                // and leaves the image the view already had.
                switch (item.topic.topicId % 12) {
                    case 0:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_01);
                        break;
                    case 1:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_02);
                        break;
                    case 2:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_03);
                        break;
                    case 3:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_04);
                        break;
                    case 4:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_05);
                        break;
                    case 5:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_06);
                        break;
                    case 6:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_07);
                        break;
                    case 7:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_08);
                        break;
                    case 8:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_09);
                        break;
                    case 9:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_10);
                        break;
                    case 10:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_11);
                        break;
                    case 11:
                        viewHolder.coverImage.setImageResource(R.drawable.img_tag_content_bg_12);
                        break;
                }
                List<VideoDataInfo> videos = item.videos;
                // An empty or null list hides the whole thumbnail strip below.
                if (videos != null && videos.size() > 0) {
                    viewHolder.imageContainer.setVisibility(View.VISIBLE);
                    View[] slots = {viewHolder.img01, viewHolder.img02, viewHolder.img03};
                    // Walks the three fixed slots; the slots past the number of videos become
                    // INVISIBLE, which keeps their space so the filled slots stay in place.
                    for (int i = 0; i < slots.length; i++) {
                        if (i < videos.size()) {
                            slots[i].setVisibility(View.VISIBLE);
                            // rank is the 1-based row and kid the 1-based slot: the second row's
                            // third thumbnail reports rank 2 and kid 3.
                            bindVideoItem(slots[i], videos.get(i), item.topic, position + 1, i + 1);
                        } else {
                            slots[i].setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    viewHolder.imageContainer.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * A null slot view or video skips binding and leaves whatever the slot showed before. The
     * cover height is set to a third of the usable screen width.
     */
    private void bindVideoItem(View v, final VideoDataInfo info, final VideoTopicInfo topic, final int rank, final int kid) {
        if(v != null && info != null) {
            final RoundRectImageView cover = (RoundRectImageView) v.findViewById(R.id.tag_img);
            RelativeLayout.LayoutParams lap = (RelativeLayout.LayoutParams) cover.getLayoutParams();
            lap.height = getItemImageWidth();
            cover.setLayoutParams(lap);
            // A new listener is set on each bind. It reads the video from the cover's tag at click
            // time, so it follows the last bound video rather than the one captured here.
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cover != null) {
                        Object tag = cover.getTag();
                        if (tag != null && tag instanceof VideoDataInfo) {
                            VideoDataInfo info = (VideoDataInfo) tag;
                            Bitmap bitmap = null;
                            Drawable drawable = cover.getDrawable();
                            // The bitmap is passed only when the cover currently holds a
                            // BitmapDrawable; otherwise the player gets null.
                            if (drawable != null && drawable instanceof BitmapDrawable) {
                                bitmap = ((BitmapDrawable) drawable).getBitmap();
                            }
                            CMVideoPlayerFragment.launchTopicPlayer(context, info, bitmap, topic.topicId);
                            // Two events are reported: the video click with rank and kid, and the
                            // search-type click with a fixed kid of 2.
                            new BaseTracerImpl("shorts_search_tag_videoclick").put("type1", topic.topicName).put("rank", rank).put("kid", kid).report();
                            new BaseTracerImpl("shorts_search_type_click").put("type1", topic.topicName).put("kid", 2).report();
                        }
                    }
                }
            });
            final View liveImg = v.findViewById(R.id.tag_img_live);
            final View replayImg = v.findViewById(R.id.tag_img_replay);
            final TextView seeNumText = (TextView) v.findViewById(R.id.tag_video_see_num);
            // The tag is set here on each bind, so the click listener always finds the video now
            // in this slot.
            cover.setTag(info);
            loadCover(cover, info.captureUrl);
            // isStatusDefault chooses between the two markers, so exactly one of them is visible.
            liveImg.setVisibility(info.isStatusDefault() ? View.VISIBLE : View.GONE);
            replayImg.setVisibility(info.isStatusDefault() ? View.GONE : View.VISIBLE);
            seeNumText.setText(info.watchLivePerson + "");
        }
    }

    /**
     * For example, a 1080 px wide screen at 3x density gives (1080 - 90) / 3 = 330; integer
     * division drops any remainder.
     */
    private static int getItemImageWidth() {
        int width = DimenUtils.getScreenWidth() - DimenUtils.dpToPx(30.0F);
        width /= 3;
        return width;
    }

    private static void loadCover(RoundRectImageView imageView, String url) {
        // An empty URL or a null view leaves the cover as it is; otherwise the image loads with
        // the default cover as placeholder.
        if(!TextUtils.isEmpty(url) && imageView!=null) {
            imageView.loadImage(url, R.drawable.discover_cover_default);
        }
    }

    @Override
    public void onClick(View view) {
        // The thumbnail slot ids fall into default and do nothing here; video clicks go through
        // the cover listener set in bindVideoItem.
        switch (view.getId()) {
            case R.id.tag_content: {
                onTagViewClicked(view);
            }
            break;
            case R.id.tag_content_root: {
                onTagViewClicked(view);
            }
            break;
            case R.id.tag_content_wrapper: {
            }
            break;
            default: {
            }
            break;
        }
    }

    private static void onTagViewClicked(View view) {
        if(view != null) {
            Object tag = view.getTag();
        }
    }

    public static class ViewHolder {
        View wrapper;
        View root;
        TextView contentText;
        ImageView coverImage;
        View imageContainer;
        View img01;
        View img02;
        View img03;
    }

    public interface OnItemClick {
    }
}
