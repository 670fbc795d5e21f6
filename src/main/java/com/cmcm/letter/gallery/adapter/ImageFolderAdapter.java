/*
 * Shows one row per image folder. Each row inflates photo_folder_item and gets the folder name, an
 * image count formatted through the photo_num string, and a thumbnail loaded from the bean's path
 * with Universal Image Loader. A tap on a row's card is passed to the inherited click listener
 * with the row's current adapter position.
 */
package com.cmcm.letter.gallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.letter.gallery.bean.ImageFolderBean;
import com.cmcm.letter.gallery.core.AnimateFirstDisplayListener;
import com.cmcm.letter.gallery.utils.ImageLoaderHelper;
import com.cmcm.shorts.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

public class ImageFolderAdapter extends BaseRecyclerAdapter<ImageFolderBean, RecyclerView.ViewHolder> {

	public ImageFolderAdapter(Context context, List<ImageFolderBean> list) {
		super(context, list);
		// One listener instance is passed to displayImage for every row bound.
		imageDisplayListener = new AnimateFirstDisplayListener();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PhotoFolderViewHolder folderHolder = (PhotoFolderViewHolder) viewHolder;
		final ImageFolderBean bean = items.get(position);
		
		folderHolder.fileNameView.setText(bean.fileName);
        folderHolder.picNumsView.setText(String.format(context.getResources().getString(R.string.photo_num), bean.pisNum));

	    ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(bean.path), folderHolder.iconView, ImageLoaderHelper.getDisplayOptions(), imageDisplayListener);

		// The handler is attached only if a listener is already set at bind time, so
		// setItemClickListener must be called before rows are bound for taps to be reported.
		if(itemClickListener != null){
            folderHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, so it stays right after earlier
                    // rows are inserted or removed.
                    itemClickListener.onItemClick(folderHolder.getAdapterPosition());
                }
            });
		}
	}

	@Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.photo_folder_item, parent, false);
        return new PhotoFolderViewHolder(view);
	}
	
	protected class PhotoFolderViewHolder extends RecyclerView.ViewHolder {

		public TextView fileNameView;
	    public TextView picNumsView;
	    public ImageView iconView;
	    public FrameLayout cardView;

        public PhotoFolderViewHolder(View rootView) {
            super(rootView);
            this.fileNameView = (TextView) rootView.findViewById(R.id.tv_file_name);
            this.picNumsView = (TextView) rootView.findViewById(R.id.tv_pic_nums);
            this.iconView = (ImageView) rootView.findViewById(R.id.iv_icon);
            this.cardView = (FrameLayout) rootView.findViewById(R.id.card_view);
        }
    }

}
