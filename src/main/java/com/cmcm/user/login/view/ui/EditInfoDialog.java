/*
 * Profile editing dialog built on GeneralDialog that shows the avatar picked through its Callback2
 * hooks. A cropped or compressed photo URI is decoded into a bitmap and shown in the avatar view.
 * The start of an avatar upload shows loading and disables the edit controls. The upload result is
 * posted to the handler as message 101, with arg1 set to 1 for success and 2 otherwise. The inner
 * watcher limits the name's length, with non-ASCII characters counting double.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.imageloader.AsyncCircleImageView;
import com.cmcm.BloodEyeApplication;

import org.hybridsquad.android.library.BitmapUtil;

public class EditInfoDialog extends GeneralDialog implements GeneralDialog.Callback2 {
	private Handler handler;
	private AsyncCircleImageView avatarView;
	private ImageView cameraIcon;
	private TextView nameView;
	private TextView introView;
	private GenderSelectLayout genderLayout;

	protected EditInfoDialog(Context context) {
		super(context);
	}

	@Override
	public final void onPhotoCropped(Uri bmURI) {
		super.onPhotoCropped(bmURI);
		// Runs after the superclass has handled the URI and decodes the image again only for
		// display.
		Bitmap m_bitmap = BitmapUtil.decodeUriAsBitmap(BloodEyeApplication.getInstance(), bmURI);
		avatarView.setImageBitmap(m_bitmap);
	}

	@Override
	public final void onCompressed(Uri bmURI) {
		super.onCompressed(bmURI);
		Bitmap m_bitmap = BitmapUtil.decodeUriAsBitmap(BloodEyeApplication.getInstance(), bmURI);
		avatarView.setImageBitmap(m_bitmap);
	}

	@Override
	public final void onAvatarUpdated() {
		// The camera icon, name, gender and intro controls stop taking clicks while the upload is
		// pending.
		showLoading();
		cameraIcon.setClickable(false);
		nameView.setClickable(false);
		genderLayout.setClickable(false);
		introView.setClickable(false);
	}

	@Override
	public final void onAvatarResult(int result, Object data) {
		Message msg = handler.obtainMessage();
		msg.what = 101;
		// Only a result of 1 maps to arg1 1; every other value, including errors, maps to 2.
		if (result == 1) {
			msg.arg1 = 1;
			handler.sendMessage(msg);
		} else {
			msg.arg1 = 2;
			handler.sendMessage(msg);
		}
	}

	// limits the text length, counting characters outside printable ASCII as two
		public class MagicTextLengthWatcher implements TextWatcher {
			/**
			 * Set by onTextChanged to the end of the range just inserted, which afterTextChanged
			 * uses as the point to delete back from.
			 */
			private int cursorPos;
			private int maxLength = 20;

			@Override
			public void afterTextChanged(Editable s) {
				int num = 0;
				while (true) {
					// Each pass recounts the weighted length and removes one character just before
					// the cursor until the text fits. Example: 19 ASCII letters plus a Chinese
					// character typed at the end weigh 21 with cursorPos 20, so index 19 is
					// deleted and the weight drops to 19.
					int len = s.length();
					num = 0;
					for (int i = 0; i < len; ++i) {
						char c = s.charAt(i);
						// Anything outside the printable ASCII range from space to tilde,
						// including control characters and all non-ASCII text, counts as 2.
						if (c < ' ' || c > '~') {
							num += 2;
						} else {
							num++;
						}
					}
					// The loop also stops when the cursor reaches the start, so text after the
					// cursor is never trimmed even if it is still over the limit.
					if (!(num <= maxLength) && !(cursorPos <= 0))
						s.delete(--cursorPos, cursorPos + 1);
					else
						break;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int after,
					int count) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				cursorPos = start + count;
			}
		}
}
