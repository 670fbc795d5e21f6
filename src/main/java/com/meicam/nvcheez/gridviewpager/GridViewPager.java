/*
 * Lays out a list of items as pages of GridViews inside a ViewPager, with a row of dots marking
 * the current page. setData splits the list into pages of mSpanRow × mSpanColumn items and gives
 * each page a gridViewAdapter that maps local slots to global list indices. It also rebuilds the
 * dots and the page listener. Item views come from the caller's AdapterCallBack, which creates and
 * binds ViewHolders and receives clicks with global indices. getItemViewHolder and
 * notifyItemChanged turn a global index back into a page and slot to reach an item that is
 * currently laid out. Reaching the last page asks the RequestFaceStickerListener for more data.
 */
package com.meicam.nvcheez.gridviewpager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.cmcm.shorts.R;
import com.meicam.nvcheez.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class GridViewPager extends RelativeLayout {
	
	private List<?>				mDataList = null;				// 数据类集合
	private AdapterCallBack		mCallBack = null;				// 由用户传入，自定义布局用
	private RequestFaceStickerListener mListener = null;		// 请求更多贴纸

	private int mSpanRow = 3;									// 每页行数
	private int mSpanColumn = 5;								// 每页列数
	private int mTotalPage = 1;
	/**
	 * Kept across setData calls, so a refreshed list reopens on the same page when that page still
	 * exists.
	 */
	private int mSelectedPage = 0;
	private List<View>          mViewPagerList = new ArrayList<>();
	private ViewPager			mPager;
	private viewPagerAdapter 	mPageAdapter;
	private LinearLayout 		mIndicator;
	private ImageView[] 		ivPoints;

	/**
	 * 这个class绑定了GridViewPager；GridViewPager里面每页的GridView各自使用一个这个Adapter；
	 * 接受GridViewPager的参数，管理每页的GridView的DataList 分配；AdapterCallBack给用户是为了方便自定义。
	 * @Fucntion 获取GridView的Item的View,ViewHolder保持着当前item中的对象的引用
	 * @param context
	 * @param lists 数据类集合
	 * @param pageIndex 当前页数
	 * @param pageSize 一页的大小
	 * */
	public class gridViewAdapter extends BaseAdapter {
		
		private Context 		context;
		private int 			mIndex;				// 当前页
		private int 			mPagerSize;			// 一页的大小
		/**
		 * The whole list, shared by every page; each page reads only its own slice of it.
		 */
		private List<?> 		lists;				// 不分页的全局数据
		
		public gridViewAdapter(Context context,
				   List<?> lists, int pageIndex, int pageSize) {
			this.context = context;
			this.lists = lists;
			this.mIndex = pageIndex;
			this.mPagerSize = pageSize;
		}

		@Override
		public int getCount() {
			// 如果全局数据大于分页数据的大小，那么表示当前页数据不缺失，显示 mPagerSize 个数据
			if (lists.size() > (mIndex+1)*mPagerSize) {
				return mPagerSize;
			}
			// 不满足以上条件，表时当前页数据要缺失，总数据还要去掉前面所有页的数据
			return lists.size() - mIndex*mPagerSize;
		}

		@Override
		public Object getItem(int position) {
			// Translates a page-local slot to the index in the shared list; for example, slot 3 on
			// page 2 with 15 per page is item 33.
			return lists.get(mIndex * mPagerSize + position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the global index, which the page's click listener hands to the callback.
			return mIndex * mPagerSize + position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder	vh = null;
			if (convertView == null) {
				if (mCallBack != null) {
					vh = mCallBack.onCreateViewHolder(parent, 0);
				}
				// The holder is stored as the view's tag so that reused views and
				// getItemViewHolder can find it again.
				convertView = vh.itemView;
				// 缓存vh
				convertView.setTag(vh);
			} else {
				Object lastTag = convertView.getTag();
				if (lastTag == null) {
					// A recycled view without a holder tag is returned as it is, without binding.
					return convertView;
				} else {
					vh = (ViewHolder) lastTag;
				}
			}
			// 卡片在每页是与当前页号是有关联的
			position = position+mIndex*mPagerSize;
			if (mCallBack != null) {
				// The callback receives the global position computed above, not the slot within
				// the page.
				mCallBack.onBindViewHolder(vh, position);
			}
			return convertView;
		}
	}

	/**
	 * Fucntion 新建 GridViewPager
	 * Parameter Context
	 * Return NULL
	 * */
	public GridViewPager(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.nv_layout_grid_view_pager, this);
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mIndicator = (LinearLayout) findViewById(R.id.points);
	}

	public GridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.nv_layout_grid_view_pager, this);
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mIndicator = (LinearLayout) findViewById(R.id.points);
	}

	/**
	 * Fucntion 设置每页的行列数
	 * Parameter spanRow 每页行数, spanColumn 每页列数
	 * Return NULL
	 * */
	public void setPageSize(int spanRow, int spanColumn) {
		
		// These values are only stored and take effect on the next setData, so call this first.
		mSpanRow = spanRow;
		mSpanColumn = spanColumn;
	}
	
	/**
	 * Fucntion 设置item的布局，点击事件
	 * Parameter callBack item的响应回调接口
	 * Return NULL
	 * */
	public void setData(List<?> lists, AdapterCallBack callBack, boolean addExtraPage) {
		
		mDataList = lists;
		mCallBack = callBack;
		// Example with 3 × 5 = 15 per page: 32 items give remainder 2 and ceil(32/15) = 3 pages.
		// 30 items give remainder 0 and 2 pages, raised to 3 when addExtraPage is true, with that
		// last page holding no items. An empty list gives 0 pages, or 1 with addExtraPage.
		int remainder = mDataList.size() % (mSpanRow*mSpanColumn); 					// 最后一页剩余的表情数量
		mTotalPage = (int) Math.ceil(mDataList.size()*1.0 / (mSpanRow*mSpanColumn)); 	// 表情总页数，每页可以显示的表情数量
		// 如果可以整除且需要额外页，多加一页
		if(addExtraPage && remainder == 0)
			mTotalPage++;

		mViewPagerList.clear();
		// Old dots are removed so that repeated setData calls do not pile up indicators.
		mIndicator.removeAllViewsInLayout();
		for (int i = 0; i < mTotalPage; i++) {

			GridView	gridView = new GridView(getContext()); 			// 当前页
			gridView.setNumColumns(mSpanColumn);
			gridView.setAdapter(new gridViewAdapter(getContext(), mDataList, i, mSpanRow* mSpanColumn));

			int padding = Util.dip2px(getContext(), 12);
			gridView.setPadding(padding, Util.dip2px(getContext(), 15), padding, 0);
			gridView.setVerticalSpacing(Util.dip2px(getContext(), 10));
			gridView.setGravity(Gravity.CENTER);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			// A click reaches the callback only when the slot holds a non-null item, and it passes
			// the item's global index taken from getItemId.
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// 判断是否点击了一个实体item
					if (gridView.getItemAtPosition(position) != null) {
						
						if (mCallBack != null) {

							// 根据item的真实id和 当前view 来回调
							mCallBack.onItemClickListener(view, (int) gridView.getItemIdAtPosition(position));
						}
					}
					
				}
			});

			mViewPagerList.add(gridView);
		}
		
		mPageAdapter = new viewPagerAdapter(mViewPagerList);
		mPager.setAdapter(mPageAdapter);

		// new 页码指示点
		ivPoints = new ImageView[mTotalPage];
		for (int i = 0; i < mTotalPage; i++) {

			ivPoints[i] = new ImageView(getContext());
			// 默认选中第一页，所以第一个为选中点
			if (i == 0) {
				// The newly built dots mark page 0 as focused.
				ivPoints[i].setImageResource(R.mipmap.nv_page_focuese);
			} else {
				ivPoints[i].setImageResource(R.mipmap.nv_page_unfocused);
			}

			// 点设置左右边
			ivPoints[i].setPadding(8, 8, 8, 8);
			mIndicator.addView(ivPoints[i]);
		}
		
		// Earlier listeners are removed so that each setData call leaves one page listener,
		// matching its new dots and page count.
		mPager.clearOnPageChangeListeners();
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int pageIndex) {
				mSelectedPage = pageIndex;

				// 改变对应的点的颜色
				for (int i = 0; i < mTotalPage; i++) {

					//根据当前页改变点的颜色
					if (i == pageIndex) {
						ivPoints[i].setImageResource(R.mipmap.nv_page_focuese);
					} else {
						ivPoints[i].setImageResource(R.mipmap.nv_page_unfocused);
					}
				}
				// 翻到最后一页时请求更多数据
				if(pageIndex == mTotalPage-1) {
					// This is called without a null check, so setOnRequestFaceStickerListener must
					// be set before the user can page to the last page.
					mListener.getMoreData();
				}
			}
		});

		// The stored page is restored only while it still exists; for example, page 3 is not
		// restored when the new list yields 2 pages.
		if (mSelectedPage >= 0 && mSelectedPage < mViewPagerList.size())
			mPager.setCurrentItem(mSelectedPage);
		mPageAdapter.notifyDataSetChanged();
	}

	/**
	 * viewPager的适配器对象
	 */
	public class viewPagerAdapter extends PagerAdapter {
		
		private List<View> 	viewList;
		
		public viewPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}
		@Override
		public int getCount() {
			return viewList != null ? viewList.size() : 0;
		}

		//该方法判断instantiateItem(ViewGroup, int)函数所返回来的对象与一个页面视图是否是同一个。
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the GridView itself, so an identity comparison is enough.
			return view == object;
		}

		//初始化position位置的界面
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}

		//移除一个给定位置的页面。适配器有责任从容器中删除这个视图
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	/**
	 * 根据位置获取item的view holder
	 * @Function 通过 position 获取对应的ViewHolder。
	 * @Parameter position为item在总数据中的位置
	 * @Return ViewHolder
	 * */
	public ViewHolder getItemViewHolder(int position) {

		// Example with 15 per page: global index 17 is page 1, slot 2. getChildAt indexes the
		// views currently attached to the grid, so a slot that is not laid out yields null.
		int pageIndex = position/(mSpanRow*mSpanColumn);

		int pagePosition = position%(mSpanRow*mSpanColumn);

		if (pageIndex >= mViewPagerList.size())
			return null;

		GridView	gridView = (GridView) mViewPagerList.get(pageIndex);
		if (gridView == null)
			return null;

		View	v = gridView.getChildAt(pagePosition);
		if (v == null)
			return null;

		return (ViewHolder)v.getTag();
	}
	
	/**
	 * 手动刷新某个item
	 * @Function 通过 position 获取对应的item，ViewHolder 进行局部刷新
	 * @Parameter position为item在总数据中的位置
	 * @Return NULL
	 * */
	public void notifyItemChanged(int position) {
		
		int	pageIndex = position/(mSpanRow*mSpanColumn);
		int pagePosition = position%(mSpanRow*mSpanColumn);
		if (pageIndex >= mViewPagerList.size())
			return;
		
		GridView	gridView = (GridView) mViewPagerList.get(pageIndex);
		if (gridView == null)
			return;

		View	v = gridView.getChildAt(pagePosition);
		if (v == null)
			return;

		ListAdapter		adapter = gridView.getAdapter();
		if (adapter == null)
			return;
		
		// Passing the existing view as convertView makes getView reuse its tagged holder and
		// rebind it in place.
		adapter.getView(pagePosition, v, gridView);
	}

	/**
	 * Item的View的复用点击效果操作接口
	 */
	public interface AdapterCallBack {

		void onBindViewHolder(ViewHolder holder, int position);

		ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

		void onItemClickListener(View v, int position);

		void onItemLongClickListener(View v, int position);
	}

	public interface RequestFaceStickerListener {
		void getMoreData();
	}
	
	/**
	 * 
	 * GridView 中Item的View的封装类，开发者可以继承重写 Holder
	 */
	public static abstract class ViewHolder {

		/**
		 * The constructor requires this to be non-null; getView uses it as the item's view and
		 * stores the holder in its tag.
		 */
		public final View itemView;

		public ViewHolder(final View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			this.itemView = itemView;
		}
	}

	/**
	 * 设置请求更多贴纸的监听
	 * @param listener
     */
	public void setOnRequestFaceStickerListener(RequestFaceStickerListener listener) {
		mListener = listener;
	}

}
