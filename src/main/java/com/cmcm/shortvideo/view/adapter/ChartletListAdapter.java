/*
 * Supplies chartlet entries to an AdapterView and shows each entry's imageUrl through the shared
 * Universal Image Loader instance. The list arrives later through setChartlets, and until then the
 * adapter reports no items. Rows are recycled, with a holder kept in the view tag. One set of
 * display options is built in the constructor: a transparent drawable while loading and for empty
 * or failed URIs, memory and disk caching, and ARGB_8888 bitmaps.
 */
package com.cmcm.shortvideo.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cmcm.cmlive.activity.VideoChartletMessage;
import com.cmcm.shorts.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ChartletListAdapter extends BaseAdapter {
	
	private Context context;
	private List<VideoChartletMessage.ChartletInfo> chartlets;
	private DisplayImageOptions displayOptions;

	public ChartletListAdapter(Context context) {	
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.charlet_transparent);
        builder.showImageForEmptyUri(R.drawable.charlet_transparent);
        builder.showImageOnFail(R.drawable.charlet_transparent);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        
		this.displayOptions = builder.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		this.context = context;
	}
	
	/**
	 * Expects a non-null list, since its size is read right away. The adapter does not call
	 * notifyDataSetChanged, so callers must refresh the view.
	 */
	public final void setChartlets(List<VideoChartletMessage.ChartletInfo> chartlets) {
		this.chartlets = chartlets;
		new StringBuilder().append("size ").append(chartlets.size());
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setChartlets is
		// called.
		return this.chartlets == null ? 0 : this.chartlets.size();
	}

	@Override
	public Object getItem(int position) {
		return this.chartlets.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions rather than particular entries.
		return (long)position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChartletHolder chartletHolder;
		// A new row is inflated only when no recycled view is supplied; otherwise the holder
		// stored in its tag is reused.
		if (convertView == null) {
			chartletHolder = new ChartletHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.chartlet_list_item, null);
			chartletHolder.chartletImage = (ImageView) convertView.findViewById(R.id.iv_chartlet);
			convertView.setTag(chartletHolder);
		} else {
			chartletHolder = (ChartletHolder)convertView.getTag();
		}


        String imageUri = chartlets.get(position).imageUrl;
        // Called on every bind, so a recycled ImageView is pointed at the new URL rather than
        // keeping the old image.
        ImageLoader.getInstance().displayImage(imageUri, chartletHolder.chartletImage, this.displayOptions);
		return convertView;
	}

	final class ChartletHolder {
		public ImageView chartletImage;
	}
}
