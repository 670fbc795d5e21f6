/*
 * Binds square poster tiles for a RecyclerView from items, a list that can mix Integer entries and
 * AccountInfo.PosterItem entries. An Integer entry shows a placeholder image with the add icon
 * visible. A PosterItem hides the add icon and loads its headimg URL, with the same placeholder as
 * fallback. The first tile, when it is not an Integer, is framed with a background, 2 dp padding
 * and the portrait label. Each tile stores its item as the image view's tag, and the adapter
 * itself is the click listener.
 */
package com.cmcm.user.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

public class EditPosterImgAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	public interface ItemClickListener {
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		RoundRectImageView posterImage;
		LowMemImageView addImage;
		TextView portraitText;

		public ViewHolder(final View itemView) {
			super(itemView);
			posterImage = (RoundRectImageView) itemView.findViewById(R.id.item_edit_poster_img);
			addImage = (LowMemImageView) itemView.findViewById(R.id.item_edit_add_img);
			portraitText = (TextView) itemView.findViewById(R.id.item_edit_portrait_tv);
		}
	}
	/**
	 * Entries are either Integer or AccountInfo.PosterItem. onBindViewHolder and onClick branch on
	 * these two types only.
	 */
	private List<Object> items = new ArrayList<>();

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_poster, null);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final ViewHolder viewHolder = (ViewHolder) holder;
		final Object postimgItem = items.get(position);
		ViewGroup.LayoutParams layoutParams = viewHolder.posterImage.getLayoutParams();
		// Tiles are square, with a quarter of the screen width less 15 dp as their side. For
		// example, a 1080 px screen where dpToPx(15.0f) gives 45 yields (1080 - 45) / 4 = 258 px
		// after integer division.
		layoutParams.height = (DimenUtils.getScreenWidth() - DimenUtils.dpToPx(15.0f)) / 4;
		layoutParams.width = (DimenUtils.getScreenWidth() - DimenUtils.dpToPx(15.0f)) / 4;
		viewHolder.posterImage.setLayoutParams(layoutParams);
		// The first-tile frame is set, or cleared in the else branch, on every bind. A recycled
		// holder would otherwise keep the padding and label from an earlier position.
		if (position == 0 && !(postimgItem instanceof Integer)) {
			// first
			viewHolder.posterImage.setBackgroundResource(R.drawable.icon_edit_poster_item);
			viewHolder.posterImage.setPadding(DimenUtils.dpToPx(2.0f), DimenUtils.dpToPx(2.0f), DimenUtils.dpToPx(2.0f), DimenUtils.dpToPx(2.0f));
			viewHolder.portraitText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.posterImage.setBackground(null);
			viewHolder.posterImage.setPadding(0, 0, 0, 0);
			viewHolder.portraitText.setVisibility(View.GONE);
		}

		if (postimgItem instanceof Integer) {
			viewHolder.posterImage.setUrl("");
			viewHolder.posterImage.setImageResource(R.drawable.bg_edit_poster_item);
			viewHolder.addImage.setVisibility(View.VISIBLE);
		} else if (postimgItem instanceof AccountInfo.PosterItem) {
			viewHolder.addImage.setVisibility(View.GONE);
			final AccountInfo.PosterItem item = (AccountInfo.PosterItem) postimgItem;
			viewHolder.posterImage.loadImage(item.headimg, R.drawable.bg_edit_poster_item);
		}
		// Each bind replaces both the tag and the listener, so a click always sees the item for
		// the tile's current position.
		viewHolder.posterImage.setTag(postimgItem);
		viewHolder.posterImage.setOnClickListener(this);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(final int position) {
		return 0;
	}

	@Override
	public void onClick(final View v) {
		if (!(v.getTag() instanceof Integer)) {
			if (v.getTag() instanceof AccountInfo.PosterItem) {
				v.getTag();
			}
		}
	}
}
