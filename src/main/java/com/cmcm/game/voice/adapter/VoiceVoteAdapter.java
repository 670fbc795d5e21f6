/*
 * Shows vote candidates as avatars with name and verified badge, and tracks at most one selected
 * candidate. selectedItem holds the chosen row data and selectedView holds the avatar last drawn
 * with the highlight border. getView re-applies the border from selectedItem on every bind, while
 * VoteClickListener changes both fields and the borders directly on tap. Each tap is reported to
 * the public listener before the selection changes.
 */
package com.cmcm.game.voice.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.game.voice.VoiceGame;
import com.cmcm.shorts.R;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;

public class VoiceVoteAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<VoiceGame.VoiceGameData> items;
    private LayoutInflater inflater;
    /**
     * Compared by reference (==), not with VoiceGameData.equals, so a new list holding equal uids
     * loses the highlight.
     */
    private VoiceGame.VoiceGameData selectedItem;

    /**
     * Avatar currently given the selected border; VoteClickListener resets its border when another
     * candidate is picked.
     */
    private RoundImageView selectedView;
    /**
     * Fully transparent, so the unselected border is drawn but cannot be seen.
     */
    private final int normalColor = 0x00000000;
    private final int selectedColor = 0xFFFFCD00;

    public OnVoteViewClickListener listener;

    public VoiceVoteAdapter(Context context, ArrayList<VoiceGame.VoiceGameData> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_voice_vote_item, parent, false);
            holder = new ViewHolder();
            holder.avatarImage = (RoundImageView) convertView.findViewById(R.id.iv_voice_rank_head);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_voice_vote_name);
            holder.verifiedImage = (ImageView) convertView.findViewById(R.id.ranking_list_verified_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.avatarImage.loadImage(item.logoUrl, R.drawable.default_icon);
        // Every bind sets the border one way or the other, because a recycled avatar may still
        // carry the selected border from another item.
        if (item == selectedItem) {
            holder.avatarImage.setBorder(getStrokeWidthPx(), selectedColor);
            selectedView = holder.avatarImage;
        } else {
            holder.avatarImage.setBorder(getStrokeWidthPx(), normalColor);
        }
        holder.nameText.setText(item.userName);

        String vType = item.isVerified;
        ImageView imageView = holder.verifiedImage;

        // Same badge rule as the rank list: only "3" and "6" show an image.
        if (vType == null || TextUtils.isEmpty(vType)) {
            imageView.setVisibility(View.GONE);
        } else if ("3".equals(vType)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.mipmap.verified_small);
        } else if ("6".equals(vType)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.mipmap.live_showbadge);
        } else {
            imageView.setVisibility(View.GONE);
        }

        holder.avatarImage.setOnClickListener(new VoteClickListener(context, item, holder));
        return convertView;
    }

    /**
     * Converts 0.3 dp to pixels, rounding to nearest. At density 2.0 this is (int)(0.6 + 0.5) = 1
     * px; at density 1.0 it is (int)(0.8) = 0.
     */
    private int getStrokeWidthPx() {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (0.3f * scale + 0.5f);
    }

    public interface OnVoteViewClickListener {
        public void onVoteClick(VoiceGame.VoiceGameData data);
    }

    static final class ViewHolder {
        RoundImageView avatarImage;
        TextView nameText;
        ImageView verifiedImage;
    }

    final class VoteClickListener implements View.OnClickListener {

        Context context;
        VoiceGame.VoiceGameData item;
        ViewHolder holder;

        public VoteClickListener(Context c, VoiceGame.VoiceGameData i, ViewHolder h) {
            this.context = c;
            this.item = i;
            this.holder = h;
        }

        @Override
        public final void onClick(View v) {
            if (listener != null) {
                listener.onVoteClick(item);
            }

            // With nothing selected, the tapped candidate becomes the selection and its avatar
            // becomes selectedView.
            if (selectedItem == null) {
                holder.avatarImage.setBorder(getStrokeWidthPx(), selectedColor);
                selectedItem = item;
                selectedView = holder.avatarImage;
            } else if (selectedItem == item) {
                holder.avatarImage.setBorder(getStrokeWidthPx(), normalColor);
                selectedItem = null;
            } else {
                // The previous avatar is reset through selectedView instead of rebinding the list,
                // so only the two affected views change.
                selectedView.setBorder(getStrokeWidthPx(), normalColor);
                holder.avatarImage.setBorder(getStrokeWidthPx(), selectedColor);
                selectedItem = item;
                selectedView = holder.avatarImage;
            }
        }
    }
}
