/*
 * Backs the picker grid with its own list of videos, free of duplicates, and draws each as a
 * square thumbnail with an m:ss duration label. The host measures the grid and passes the cell
 * size through setItemHeight. Taps are caught on the thumbnail image and reported by position
 * through OnItemClickedListener, not through the grid's own item click.
 */
package com.meicam.nvcheez.mediapicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

import java.util.ArrayList;

public class CutVideoAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ViewNewSelectBean> videoDataList = new ArrayList<>();
    private int mItemHeight = 0;
    /**
     * Fixed at 4. The adapter does not set the grid's column count; the host only reads this value
     * to compute cell width.
     */
    private int mNumColumns = 4;
    /**
     * One LayoutParams object is shared by every thumbnail, so changing it here and rebinding
     * resizes all cells together.
     */
    private RelativeLayout.LayoutParams mImageViewLayoutParams;

    private OnItemClickedListener mOnItemSelectedListener;

    public CutVideoAdapter(Context context) {

        this.context = context;
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    /**
     * Equal heights return early to avoid an endless rebind loop from the global layout listener.
     * Width is set equal to height, so cells stay square.
     */
    public void setItemHeight(int height) {
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        mImageViewLayoutParams.height = height;
        mImageViewLayoutParams.width = height;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videoDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return videoDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // ViewHolder reuse: only newly inflated rows do findViewById, and recycled rows read the
        // cached views from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nv_choose_vid_list, parent, false);


            holder = new ViewHolder();
            holder.head = (ImageView) convertView.findViewById(R.id.video_head);
            holder.time = (TextView) convertView.findViewById(R.id.video_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A new listener is attached on every bind, so a recycled view reports its current
        // position, not the one it was first built for.
        holder.head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemSelectedListener != null)
                        mOnItemSelectedListener.onItemClicked(position);
                }
            });

        ViewNewSelectBean bean = videoDataList.get(position);
        holder.head.setTag(bean.getPath());
        if (holder.head.getTag() != null
                && holder.head.getTag().equals(bean.getPath())) {
            // Prefers the thumbnail path, then the in-memory bitmap. Otherwise the image is
            // cleared so a recycled cell does not show the previous video's picture.
            if (!(bean.getThumbPath() == null || bean.getThumbPath().isEmpty())) {
                holder.head.setImageURI(Uri.parse(bean.getThumbPath()));

            } else if (bean.getBitmap() != null) {
                Bitmap bmp = bean.getBitmap();
                int nWidth = bmp.getWidth();
                int nHeight = bmp.getHeight();
                holder.head.setImageBitmap(bean.getBitmap());
            } else {
                holder.head.setImageDrawable(null);
            }
        }

        holder.head.setLayoutParams(mImageViewLayoutParams);

        if (holder.head.getLayoutParams().height != mItemHeight) {
            holder.head.setLayoutParams(mImageViewLayoutParams);
        }

        // Turns milliseconds into m:ss, padding seconds to two digits. Example: 125000 gives 125
        // s, so minutes 2 and seconds 5, which shows as "2:05". Minutes are not capped, so 3725000
        // shows "62:05".
        long second = bean.getDuration()/1000%60;
        holder.time.setText(bean.getDuration() / 1000 / 60 + ":"
                + (second >= 10 ? second : "0" + second));
        return convertView;
    }

    /**
     * Skips null input and items already present by equals. It does not notify, so the caller must
     * call notifyDataSetChanged.
     */
    public void add(ArrayList<ViewNewSelectBean> list) {
        if (list != null) {
            for (ViewNewSelectBean selectVideoInfo : list) {
                if (!videoDataList.contains(selectVideoInfo)) {
                    videoDataList.add(selectVideoInfo);
                }
            }
        }
    }

    public void addData(ArrayList<ViewNewSelectBean> list) {
        if (list != null) {
            for (ViewNewSelectBean selectVideoInfo : list) {
                if (!videoDataList.contains(selectVideoInfo)) {
                    videoDataList.add(selectVideoInfo);
                }
            }
        }
    }

    /**
     * Does not notify either. updateGridViewData notifies after re-adding items.
     */
    public void clear() {
        videoDataList.clear();
    }

    public void setOnItemClickedListener(OnItemClickedListener _listener) {
        mOnItemSelectedListener = _listener;
    }

    public interface OnItemClickedListener {
        public void onItemClicked(int position);
    }

    class ViewHolder {
        ImageView head;
        TextView time;

    }
}
