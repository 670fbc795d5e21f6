/*
 * Shows a folder's images as a grid where tapping an image toggles it in a selection list shared
 * through ImageSelectObservable's allImages. The list is capped at maxSelectCount, with a toast
 * when full. Each selected bean keeps its 1-based order in selectPosition and its last bound row
 * in position; the toggle uses these to refresh every affected row. A tap on the card instead
 * reports the bound position to the click listener. In multi-select mode that tap first adds the
 * image to the selection if there is room.
 */
package com.cmcm.letter.gallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.letter.gallery.bean.ImageFolderBean;
import com.cmcm.letter.gallery.core.AnimateFirstDisplayListener;
import com.cmcm.letter.gallery.core.ImageSelectObservable;
import com.cmcm.shorts.R;
import com.cmcm.view.XRoundRectImageView;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

public class ImageGridApter extends BaseRecyclerAdapter<ImageFolderBean, RecyclerView.ViewHolder> {

	int maxSelectCount;

	public List<ImageFolderBean> selectedItems;
	boolean multiSelect;

    public ImageGridApter(Context context, List<ImageFolderBean> list, boolean multiSelect, int maxSelectCount) {
        super(context, list);
		this.multiSelect = multiSelect;
		this.maxSelectCount = maxSelectCount;
		imageDisplayListener = new AnimateFirstDisplayListener();
		// This is the singleton's own list object, so selections made here are seen by any other
		// code reading allImages.
		selectedItems = ImageSelectObservable.getInstance().allImages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.photo_grid_item, parent, false);
        return new GridViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final GridViewHolder gridHolder = (GridViewHolder) viewHolder;
        final ImageFolderBean bean = items.get(position);
        // Recorded on the bean so the renumbering loop in the click handler can later refresh this
        // row.
        bean.position = gridHolder.getAdapterPosition();

		gridHolder.picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    gridHolder.picView.loadImage(ImageDownloader.Scheme.FILE.wrap(bean.path), R.drawable.defaultpic, null);

	    // In multi-select mode the select badge is hidden. Otherwise the foreground overlay and
	    // selectView's enabled state show whether this bean is selected.
	    if (multiSelect) {
        	gridHolder.selectView.setVisibility(View.INVISIBLE);
	    } else {
	    	if(selectedItems.contains(bean)) {
	    		gridHolder.foregroundView.setVisibility(View.VISIBLE);
				gridHolder.selectView.setEnabled(true);
	    	} else {
	    		gridHolder.foregroundView.setVisibility(View.GONE);
				gridHolder.selectView.setEnabled(false);
	    	}
	    	
	    }

	    final int imagePosition = gridHolder.getAdapterPosition();
		gridHolder.mainFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if(selectedItems.contains(bean)) {
					// Example: with A, B, C selected as 1, 2, 3, removing B leaves A as 1 and C as
					// 2. Each remaining row is then refreshed at the position stored on its bean.
					selectedItems.remove(bean);

					// renumber the remaining selected items
					for (int i = 0, len = selectedItems.size(); i < len; i++) {
						ImageFolderBean folderBean = selectedItems.get(i);
						folderBean.selectPosition = i + 1;
						notifyItemChanged(folderBean.position);
					}
				} else {
					// With maxSelectCount 9, a tap at 8 selected adds the ninth. The next tap
					// shows the toast and returns before any refresh or listener call.
					if(selectedItems.size() >= maxSelectCount) {
						Toast.makeText(context, context.getResources().getString(R.string.chat_select_pic_tip), Toast.LENGTH_SHORT).show();
						return;
					}
					selectedItems.add(bean);
					bean.selectPosition = selectedItems.size();
				}

				// imagePosition was captured at bind time; this refreshes the tapped row after
				// both adding and removing.
				notifyItemChanged(imagePosition);

				if(itemClickListener != null) {
					// Reports -1, not an adapter position, after each successful toggle.
					itemClickListener.onItemClick(-1);
				}
			}
		});

        final int cardPosition = gridHolder.getAdapterPosition();
        gridHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null){
                	// cardPosition was taken at bind time. A bean added here gets no
                	// selectPosition, unlike one added by tapping the main frame.
                	if(multiSelect && !selectedItems.contains(items.get(cardPosition))
							&& selectedItems.size() < maxSelectCount) {
						selectedItems.add(items.get(cardPosition));
					}
                    itemClickListener.onItemClick(cardPosition);
                }
            }
        });
	}
	
	final class GridViewHolder extends RecyclerView.ViewHolder {
        public View mainFrameLayout;
		public XRoundRectImageView picView;
        public TextView selectView;
        public ImageView foregroundView;
        public FrameLayout cardView;
        public TextView selectIndexView;

        public GridViewHolder(View rootView) {
            super(rootView);
            this.mainFrameLayout = rootView.findViewById(R.id.main_frame_layout);
            this.picView = (XRoundRectImageView) rootView.findViewById(R.id.iv_pic);
            this.selectView = (TextView) rootView.findViewById(R.id.tv_select);
            this.foregroundView = (ImageView) rootView.findViewById(R.id.iv_forgound);
            this.cardView = (FrameLayout) rootView.findViewById(R.id.card_view);
            this.selectIndexView = (TextView) rootView.findViewById(R.id.tv_select_v);
        }
    }
}
