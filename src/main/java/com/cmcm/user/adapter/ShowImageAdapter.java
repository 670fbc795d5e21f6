/*
 * Pager adapter that creates one empty, full-width ImageView per given URL when it is constructed,
 * and adds or removes those same cached views as pages come and go.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ShowImageAdapter extends PagerAdapter {
	private List<String> imageUrls = null;

	public List<ImageView> imageViews = null;

	public ShowImageAdapter(Context context,List<String> urls) {
		this.imageUrls = urls;
		// A null or empty list leaves imageViews null, and getCount then reports zero pages.
		if (imageUrls != null && imageUrls.size() != 0) {
			imageViews = new ArrayList<ImageView>();
			
			for (int i = 0; i < imageUrls.size(); i++) {
				ImageView iv = new ImageView(context);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				iv.setLayoutParams(lp);
				imageViews.add(iv);
			}
		}
	}

	@Override
	public int getCount() {
		if (imageViews == null)
			return 0;
		return imageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key returned by instantiateItem is the view itself, so a plain identity check
		// matches them.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(imageViews.get(position));
		return imageViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is only detached from the pager; it stays in imageViews and is added again when
		// the page returns.
		container.removeView(imageViews.get(position));
	}
}
