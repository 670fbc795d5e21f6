/*
 * Draws up to four user avatars as circular images with a white ring. setUsers builds one
 * UserImageLoaderInfo per user and starts loading each image. The load callbacks mark entries
 * done, and the view redraws once all have finished, failures included. onDraw places the circles
 * from the measured size and the Radius for the user count. It then masks each bitmap into its
 * circle, or the default icon while no bitmap is loaded.
 */
package com.cmcm.letter.view.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.List;

/**
 * 多个圆形头像排列的自定义控件
 */
public class MoreRoundView extends View {
	@TargetApi(21)
	public MoreRoundView(Context context, AttributeSet attrs, int defStyleAttr,
	                     int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public MoreRoundView(Context context) {
		super(context);
	}

	public MoreRoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoreRoundView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private Radius radius;
	private List<AccountInfo> users;
	private int width;
	private int height;
	private UserImageLoaderInfo infos[];

	/**
	 * Per-avatar state shared by the load callbacks and onDraw: loaded turns true on success or
	 * failure, bitmap stays null on failure, and centerX/centerY are recomputed on every draw.
	 */
	public static class UserImageLoaderInfo {
		public boolean loaded = false;
		public String url;
		public Bitmap bitmap;
		public int placeholderRes;
		public float centerX;
		public float centerY;
		public int index;
	}

	public void setUsers(List<AccountInfo> infos) {
		users = infos;
		// For null or more than four users the method returns before building any state, and
		// onDraw likewise skips drawing for these counts.
		if (users == null || users.size() > 4) {
			return;
		}

		// Picks the dp radius for this count (29, 20, 17 or 16 for one to four users); an empty
		// list yields null, which onDraw never reads because it returns early for zero users.
		radius = Radius.fromCount(users.size());
		if (users != null && users.size() <= 4) {
			this.infos = new UserImageLoaderInfo[users.size()];

			for (int i = 0; i < users.size(); i++) {
				UserImageLoaderInfo ui = new UserImageLoaderInfo();
				ui.loaded = false;
				ui.index = i;
				ui.url = users.get(i).headImgUrl;
				ui.placeholderRes = R.drawable.default_icon;
				ui.bitmap = null;
				this.infos[i] = ui;
			}
		}
		getUsersBitmap();
		invalidate();
	}

	private Bitmap defaultBitmap;

	/**
	 * Decoded once and cached; used for any avatar whose bitmap is still null.
	 */
	private Bitmap getDefaultBitmap() {
		if (defaultBitmap == null) {
			defaultBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.default_icon);
		}
		return defaultBitmap;
	}

	public void getUsersBitmap() {
		if (infos != null) {
			for (final UserImageLoaderInfo info : infos) {
				if (info != null) {
					Commons.preloadImage(info.url, true,
							new Commons.preloadImageCallback() {
								@Override
								public void onFailed(String url,
										View view, FailReason failReason) {
									info.loaded = true;
									if (allImagesLoaded()) {
										invalidate();
									}
								}

								@Override
								public void onLoaded(String url, View view,
										Bitmap bitmap) {
									info.bitmap = bitmap;
									info.loaded = true;
									if (allImagesLoaded()) {
										invalidate();
									}
								}
							});
				}
			}
		}
	}

	/**
	 * Stops at the first entry still loading; true only once every entry has reported success or
	 * failure.
	 */
	public final boolean allImagesLoaded() {
		boolean flag = true;
		for (UserImageLoaderInfo info : infos) {
			flag = flag & info.loaded;
			if (!flag) {
				break;
			}
		}
		return flag;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		height = getMeasuredHeight();
		width = getMeasuredWidth();
	}

	Paint paint;

	@Override
	protected void onDraw(Canvas canvas) {
		if (users == null || users.size() <= 0 || users.size() > 4) {
			super.onDraw(canvas);
			return;
		}

		int count = users.size();
		if (infos != null) {
			// One circle is centred. Counts 2 to 4 sit one radius in from the edges: two are
			// top-left (index 1) and bottom-right (index 0), three put index 2 at top centre with
			// 1 and 0 along the bottom, and four fill the corners with 0 at bottom-right.
			if (count == 1) {
				infos[0].centerX = width / 2;
				infos[0].centerY = height / 2;
			} else if (count == 2) {
				infos[1].centerX = DimenUtils.dpToPx(radius.mRadius);
				infos[1].centerY = DimenUtils.dpToPx(radius.mRadius);

				infos[0].centerX = width
						- DimenUtils.dpToPx(radius.mRadius);
				infos[0].centerY = height
						- DimenUtils.dpToPx(radius.mRadius);
			} else if (count == 3) {
				infos[2].centerX = width / 2;
				infos[2].centerY = DimenUtils.dpToPx(radius.mRadius);

				infos[1].centerX = DimenUtils.dpToPx(radius.mRadius);
				infos[1].centerY = height
						- DimenUtils.dpToPx(radius.mRadius);

				infos[0].centerX = width
						- DimenUtils.dpToPx(radius.mRadius);
				infos[0].centerY = height
						- DimenUtils.dpToPx(radius.mRadius);
			} else if (count == 4) {
				infos[2].centerX = DimenUtils.dpToPx(radius.mRadius);
				infos[2].centerY = DimenUtils.dpToPx(radius.mRadius);

				infos[1].centerX = width
						- DimenUtils.dpToPx(radius.mRadius);
				infos[1].centerY = DimenUtils.dpToPx(radius.mRadius);

				infos[3].centerX = DimenUtils.dpToPx(radius.mRadius);
				infos[3].centerY = height
						- DimenUtils.dpToPx(radius.mRadius);

				infos[0].centerX = width
						- DimenUtils.dpToPx(radius.mRadius);
				infos[0].centerY = height
						- DimenUtils.dpToPx(radius.mRadius);
			}
		}

		for (int i = 0; i < count; i++) {
			RectF bound = new RectF(0, 0, getMeasuredWidth(),
					getMeasuredHeight());
			if (paint == null) {
				paint = new Paint();
			}
			// Each avatar is composited in its own layer, so the SRC_IN and DST_OVER modes below
			// combine only with this circle, not with avatars already drawn.
			int layerId = canvas.saveLayer(bound, null,
					Canvas.ALL_SAVE_FLAG);
			paint.setAntiAlias(true);
			paint.setColor(0xff000000);
			int r = DimenUtils.dpToPx(radius.mRadius);
			// This opaque circle is the mask: under SRC_IN the bitmap drawn next keeps only the
			// pixels inside it.
			canvas.drawCircle(infos[i].centerX, infos[i].centerY, r, paint);

			Xfermode xfermode = paint.getXfermode();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			Bitmap bitmap = infos[i].bitmap;
			if (null == bitmap) {
				bitmap = getDefaultBitmap();
			}
			// Scales the bitmap so its height equals the circle diameter: at a 60-pixel radius, a
			// 240-pixel-high image gets scale 120/240 = 0.5. The translate puts its top-left at
			// the corner of the circle's bounding box.
			float scale = (r * 2 * 1.0f) / bitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.setTranslate(
					infos[i].centerX - DimenUtils.dpToPx(radius.mRadius),
					infos[i].centerY - DimenUtils.dpToPx(radius.mRadius));
			matrix.preScale(scale, scale);
			canvas.drawBitmap(bitmap, matrix, paint);

			// DST_OVER paints a white circle 2dp larger behind what the layer already holds,
			// leaving a white ring around the avatar; the saved xfermode is restored before the
			// layer is merged back.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			paint.setColor(0xffffffff);
			canvas.drawCircle(infos[i].centerX, infos[i].centerY,
					r + DimenUtils.dpToPx(2.0F), paint);
			paint.setXfermode(xfermode);
			canvas.restoreToCount(layerId);
		}

	}

	public enum Radius {
		/**
		 * Pairs each user count with a circle radius in dp; fewer avatars get larger circles.
		 */
		radius_1(1, 29), radius_2(2, 20), radius_3(3, 17), radius_4(4, 16);

		private int mRadius;
		private int mCount;

		private Radius(int count, int r) {
			mCount = count;
			mRadius = r;
		}

		public static Radius fromCount(int count) {
			for (Radius r : Radius.values()) {
				if (count == r.mCount) {
					return r;
				}
			}

			return null;
		}
	}
}
