/*
 * A RecyclerView adapter that shows the products list as item_product cards with image, title,
 * price and a buy button. onCreateViewHolder inflates each card through inflater, and
 * ProductViewHolder caches the card's views. onBindViewHolder fills them and reads button strings
 * through activity's resources. products starts empty, so the list shows nothing until it is
 * filled.
 */
package com.cmcm.user.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.shop.ShopProduct;
import com.cmcm.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private BaseActivity activity;
	private List<ShopProduct> products = new ArrayList<>();
	private LayoutInflater inflater;
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
		ProductViewHolder viewHolder = new ProductViewHolder(
					inflater.inflate(R.layout.item_product, viewGroup, false));
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		// A null product returns early, so a recycled card keeps whatever it last showed.
		ShopProduct product = products.get(position);
		if (product == null) {
			return;
		}
		if (viewHolder instanceof ProductViewHolder) {
			final ProductViewHolder itemViewHolder = (ProductViewHolder) viewHolder;
			itemViewHolder.productImage.loadImage(product.productImgUrl, R.drawable.bg_round_rect_img);
			itemViewHolder.titleView.setText(product.title);
			/* 商品价格显示，
			 * pType 为 1 时直接显示数值，为 3 时显示带$的数值
			 * 价格为空时，不显示。
			 */
			if (!TextUtils.isEmpty(product.discountPrice)) {
				// pType 1 shows the price as is, and pType 3 adds a "$" prefix, so "9.99" becomes
				// "$9.99". Any other pType leaves the previous text in place.
				if (product.pType == 1) {
					itemViewHolder.priceView.setText(product.discountPrice);
				} else if (product.pType == 3) {
					itemViewHolder.priceView.setText("$" + product.discountPrice);
				}
			} else {
				itemViewHolder.priceView.setText("");
			}
			itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
			// 商品是否已售完，售完直接显示已售完，pType 为 3 的商品不显示售完
			if (product.quantity <= 0 && product.pType != 3) {
				// Sold out means quantity 0 or below and pType not 3. The button then shows the
				// sold-out text in white on the sold-out background and is disabled; otherwise the
				// saved colors, buy background and enabled state are restored for recycled cards.
				itemViewHolder.buyButton.setText(activity.getResources()
									.getString(R.string.sold_out));
				itemViewHolder.buyButton.setTextColor(Color.WHITE);
				itemViewHolder.buyButton.setBackgroundResource(
						R.drawable.product_sold_out_bg);
				itemViewHolder.buyButton.setEnabled(false);
			} else {
				itemViewHolder.buyButton.setText(activity.getResources()
									.getString(R.string.buy));
				itemViewHolder.buyButton.setTextColor(itemViewHolder.buyTextColors);
				itemViewHolder.buyButton.setBackgroundResource(
						R.drawable.bg_product_buy);
				itemViewHolder.buyButton.setEnabled(true);
			}
			// The tag holds a one-based position, so position 0 is stored as 1.
			itemViewHolder.buyButton.setTag(position + 1);
			itemViewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
		}
	}

	@Override
	public long getItemId(int index) {
		// The id comes from the product's hashCode.
		return products.get(index).hashCode();
	}

	@Override
	public int getItemCount() {
		return products.size();
	}

	@Override
	public int getItemViewType(int position) {
		// All cards share one view type, the layout id.
		return R.layout.item_product;
	}
	
	public class ProductViewHolder extends RecyclerView.ViewHolder{
		RoundRectImageView productImage;
		TextView titleView;
		TextView priceView;
		TextView buyButton;
		ColorStateList buyTextColors;
		/** 根 view **/
		View rootView;
		
		public ProductViewHolder(View view) {
			super(view);
			rootView = view.findViewById(R.id.layout_root);
			productImage = (RoundRectImageView) view.findViewById(R.id.img_product_capture);
			titleView = (TextView) view.findViewById(R.id.txt_product_title);
			priceView = (TextView) view.findViewById(R.id.txt_price);
			buyButton = (TextView) view.findViewById(R.id.txt_buy);
			// The button's original colors are saved at creation so a bind can restore them after
			// a sold-out card turned the text white.
			buyTextColors = buyButton.getTextColors();
		}
	}
}
