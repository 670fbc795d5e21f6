/*
 * Shows items whose picture comes from the bean's path when type is 0 and from its thumbnails path
 * otherwise. A selection toggle is backed by ImageSelectObservable's previewImages list. Tapping
 * the main frame adds or removes the bean under the maxSelectCount cap, renumbers selectPosition
 * and updates the select view directly. Tapping the card reports the current adapter position. An
 * item whose image fails to load is removed from the list, and removeSelectedItems drops shown
 * items from the selection.
 */
package com.cmcm.letter.gallery.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.letter.gallery.bean.ImageFolderBean;
import com.cmcm.letter.gallery.core.ImageSelectObservable;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.view.XRoundRectImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

public class ImageRecycleAdapter extends BaseRecyclerAdapter<ImageFolderBean, RecyclerView.ViewHolder> {

	int maxSelectCount;
	
	public List<ImageFolderBean> selectedItems;

    public ImageRecycleAdapter(Context context, List<ImageFolderBean> list, int maxSelectCount) {
        super(context, list);
		this.maxSelectCount = maxSelectCount;
		// This is the singleton's own list object, so selection changes here are shared with any
		// other reader of previewImages.
		selectedItems = ImageSelectObservable.getInstance().previewImages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.photo_recycle_item, parent, false);
        return new RecycleViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final RecycleViewHolder recycleHolder = (RecycleViewHolder) viewHolder;
        final ImageFolderBean bean = items.get(position);
        bean.position = recycleHolder.getAdapterPosition();

		recycleHolder.picView.setTag(bean.path);
		recycleHolder.picView.loadImage(ImageDownloader.Scheme.FILE.wrap(bean.type == 0 ? bean.path : bean.thumbnails), R.drawable.defaultpic, new Commons.preloadImageCallback() {

            @Override
            public void onLoaded(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onFailed(String imageUri, View view, FailReason failReason) {

				// drop the item whose image could not be loaded
				if (imageUri != null) {
					for (int i = 0; i < items.size(); i++) {
						ImageFolderBean tp = items.get(i);
						if (tp.path != null && imageUri.contains(tp.path)) {
							// This also changes the list handed to the constructor, since the
							// adapter keeps that reference rather than a copy.
							items.remove(i);
							// Notify the index the item actually held at removal time.
							notifyItemRemoved(i);
							break;
						}
					}
				}
			}

		});

	    recycleHolder.selectView.setEnabled(selectedItems.contains(bean));

	    recycleHolder.getAdapterPosition();

		recycleHolder.mainFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if(selectedItems.contains(bean)) {
					selectedItems.remove(bean);

					// renumber the remaining selected items
					for (int i = 0, len = selectedItems.size(); i < len; i++) {
						// Remaining beans are renumbered from 1 in list order, and each row is
						// refreshed at its stored position. The tapped row's selectView is
						// disabled directly instead of by rebinding.
						ImageFolderBean folderBean = selectedItems.get(i);
						folderBean.selectPosition = i + 1;
						notifyItemChanged(folderBean.position);
					}

					recycleHolder.selectView.setEnabled(false);
				} else {
					if(selectedItems.size() >= maxSelectCount) {
						Toast.makeText(context, context.getResources().getString(R.string.chat_select_pic_tip), Toast.LENGTH_SHORT).show();
						return;
					}
					selectedItems.add(bean);
					// The new bean takes the next number, for example 3 when two were already
					// selected.
					bean.selectPosition = selectedItems.size();

					recycleHolder.selectView.setEnabled(true);
				}

				if(itemClickListener != null) {
					itemClickListener.onItemClick(-1);
				}
			}
		});

        final int cardPosition = recycleHolder.getAdapterPosition();
        recycleHolder.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// The position is read at tap time. NO_POSITION, returned while the row is being
				// removed or has pending updates, is skipped.
				int currentPosition = recycleHolder.getAdapterPosition();
				if (itemClickListener != null && currentPosition != RecyclerView.NO_POSITION) {
					itemClickListener.onItemClick(currentPosition);
				}
			}
		});
	}

	final class RecycleViewHolder extends RecyclerView.ViewHolder {
        public View mainFrameLayout;
		public XRoundRectImageView picView;
        public TextView selectView;
        public ImageView foregroundView;
        public FrameLayout cardView;
        public TextView selectIndexView;

        public RecycleViewHolder(View rootView) {
            super(rootView);
            this.mainFrameLayout = rootView.findViewById(R.id.main_frame_layout);
            this.picView = (XRoundRectImageView) rootView.findViewById(R.id.iv_pic);
            this.selectView = (TextView) rootView.findViewById(R.id.tv_select);
            this.foregroundView = (ImageView) rootView.findViewById(R.id.iv_forgound);
            this.cardView = (FrameLayout) rootView.findViewById(R.id.card_view);
            this.selectIndexView = (TextView) rootView.findViewById(R.id.tv_select_v);
        }
    }

	/**
	 * Walks the item list and removes each shown bean from the selection, refreshing its row; it
	 * stops once the selection is empty. Selected beans not in items stay selected, and the
	 * remaining selectPosition values keep their old numbers.
	 */
	public final void removeSelectedItems() {
		for (int i = 0; i < items.size(); i++) {
			if (selectedItems.size() != 0) {
				if (selectedItems.contains(items.get(i))) {
					selectedItems.remove(items.get(i));
					notifyItemChanged(i);
				}
			} else {
				break;
			}
		}
	}
}
