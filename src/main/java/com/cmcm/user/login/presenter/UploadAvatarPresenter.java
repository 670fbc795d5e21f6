/*
 * Uploads avatar, cover and poster images for the current account through AttribEditHelper, first
 * shrinking large bitmaps so their shorter side is 720 px. Upload results reach the listener
 * through the shared callback field, while uploadAvatar and submitAvatarImage call onAvatarUpdated
 * right after starting the upload, not when it completes.
 */
package com.cmcm.user.login.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.AttribEditHelper;

import org.hybridsquad.android.library.BitmapUtil;

/**
 * 修改头像Presenter
 */
public class UploadAvatarPresenter{
	OnUpdateAvatarListener listener = null;
	private Context context = null;
	public UploadAvatarPresenter(@NonNull Context context, @NonNull OnUpdateAvatarListener updateListener){
		this.context = context;
		this.listener = updateListener;
	}
	/**
	 * Exceptions from scaling or starting the upload are only printed, and onAvatarUpdated still
	 * fires afterwards.
	 */
	public final void uploadAvatar(Bitmap bitmap){
		// The result of BitmapUtil.scaleToMaxSide is passed to the upload as the second image, alongside the
		// full bitmap.
		Bitmap _200Bitmap = BitmapUtil.scaleToMaxSide(bitmap, 200);
		try {
			// Both sides must exceed 720 for scaling, so a 1000x600 image is sent at full size.
			if (bitmap.getWidth() > 720 && bitmap.getHeight() > 720){
				bitmap = scaleBitmapDown(bitmap);
			}
			AttribEditHelper.uploadAvatar(AccountManager.getInstance().getCurrentAccount(),bitmap, _200Bitmap,callback);
		} catch (Exception e){
			e.printStackTrace();
		}
		if (listener != null){
			listener.onAvatarUpdated();
		}
	}

	public final void submitAvatarImage(Bitmap bmp){

		BitmapUtil.scaleToMaxSide(bmp, 200);
		uploadAvatarImage(bmp);
		if (null != listener){
			listener.onAvatarUpdated();
		}
	}
	/**
	 * Sends the image as the cover; unlike uploadAvatar it never calls onAvatarUpdated, only the
	 * result callback.
	 */
	public final void uploadAvatarWithCallback (Bitmap bitmap){
		try {
			if (bitmap.getWidth() > 720 && bitmap.getHeight() > 720){
				bitmap = scaleBitmapDown(bitmap);
			}
			AttribEditHelper.uploadCover(bitmap,callback);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Shared by all upload calls; forwards each result to the listener if one is set.
	 */
	private AsyncActionCallback callback = new AsyncActionCallback() {
		@Override
		public void onResult(int ret, Object obj) {
			if (listener != null){
				listener.onAvatarResult(ret, obj);
			}
		}
	};
	private void uploadAvatarImage(Bitmap bitmap){
		try {
			if (bitmap.getWidth() > 720 && bitmap.getHeight() > 720){
				bitmap = scaleBitmapDown(bitmap);
			}
			AttribEditHelper.uploadPoster(bitmap, callback);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Scales uniformly so the shorter side becomes 720 px; for example 1440x1080 gives scale
	 * 720/1080 ≈ 0.667 and about 960x720. A bitmap whose shorter side is already 720 or less is
	 * returned unchanged.
	 */
	private static Bitmap scaleBitmapDown(Bitmap bitmap) {

		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		int resizedWidth = originalWidth;
		int resizedHeight = originalHeight;

		if (originalWidth > 720 || originalHeight > 720) {
			//1. find out the shorter side
			int width = originalWidth > originalHeight ? originalHeight : originalWidth;
			if (width > 720) {
				//2. if the shorter side is bigger than 720 in px, scale it down to 720
				float scale = ((float) 720) / width;
				// 3. CREATE A MATRIX FOR THE MANIPULATION
				Matrix matrix = new Matrix();
				// 4. RESIZE THE BIT MAP
				matrix.postScale(scale, scale);

				// 5. "RECREATE" THE NEW BITMAP
				bitmap = Bitmap.createBitmap(
						bitmap, 0, 0, originalWidth, originalHeight, matrix, true);
				resizedWidth = bitmap.getWidth();
				resizedHeight = bitmap.getHeight();
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Before resizing, Cover Image width:");
		sb.append(originalWidth);
		sb.append(",the height is:");
		sb.append(originalHeight);
		sb = new StringBuilder();
		sb.append("After resizing, Cover Image  width:");
		sb.append(resizedWidth);
		sb.append(",the height is:");
		sb.append(resizedHeight);
		return bitmap;
	}
	public interface OnUpdateAvatarListener{
		void onAvatarUpdated();
		void onAvatarResult( int ret,Object obj);
	}
}
