/*
 * Shows a list of blocked users, each row with an avatar, name, remark and a delete button. Rows
 * are reused through a ViewHolder kept as the row's tag, while each delete button carries a
 * ClickItem with the row's position and user. The adapter is its own click listener: a row tap
 * opens that user's profile through AnchorAct.start, and a delete tap opens a ConfirmDialog that
 * passes the ClickItem to the OnBlacklistChangeListener on confirm. The deleteInProgress flag,
 * cleared when the dialog is dismissed, stops a second dialog from opening, and
 * OnDialogChangeListener hears when a dialog opens and closes.
 */
package com.cmcm.letter.view.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcm.letter.view.BO.BlackUserInfo;
import com.cmcm.letter.view.dialog.ConfirmDialog;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class BlacklistAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity activity;
	public List<BlackUserInfo> users;
	public OnBlacklistChangeListener blacklistListener;
	public OnDialogChangeListener dialogListener;
	/**
	 * Set when a delete dialog opens and cleared only by that dialog's dismiss listener; while it
	 * is true, further delete taps do nothing.
	 */
	boolean deleteInProgress = false;

	public BlacklistAdapter(Activity activity) {
		this.activity = activity;
		users = new ArrayList<BlackUserInfo>();
	}


	/**
	 * Empties the list in place and does not call notifyDataSetChanged, so the list view is not
	 * refreshed here.
	 */
	public final void clear() {
		if (users != null) {
			users.clear();
		}
	}

	@Override
	public int getCount() {
		// The public users field can be reassigned, so a null list is reported as zero rows.
		return users != null ? users.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getUserInfo(position);
	}

	private BlackUserInfo getUserInfo(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so an id does not follow a user when the list changes.
		return i;
	}

	public static class ViewHolder {
		public RoundImageView avatar;
		public TextView nameView;
		public TextView signatureView;
		public TextView deleteButton;
		public View divider;
		public BlackUserInfo userInfo;
	}

	public static class ClickItem {
		public int position;
		public BlackUserInfo user;

		public ClickItem(int pos, BlackUserInfo user) {
			this.position = pos;
			this.user = user;
		}
	}

	@Override public View getView(final int position, View convertView, ViewGroup parent) {
		final BlackUserInfo info = getUserInfo(position);
		if (info == null) {
			return null;
		}
		ViewHolder viewHolder = null;
		View view = convertView;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(activity).inflate(R.layout.item_blacklist, null);
			viewHolder.avatar = (RoundImageView) view.findViewById(R.id.avatarImg);
			viewHolder.nameView = (TextView) view.findViewById(R.id.nameTv);
			viewHolder.signatureView = (TextView) view.findViewById(R.id.signatureTv);
			viewHolder.deleteButton = (TextView) view.findViewById(R.id.deleteBtn);
			viewHolder.divider = view.findViewById(R.id.divideView);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
			view = convertView;
		}
		if (viewHolder != null) {
			viewHolder.avatar.loadImage(info.avatar, R.drawable.default_icon);
			viewHolder.avatar.setVirefiedType(info.verifyType);
			viewHolder.nameView.setText(info.nickName);
			viewHolder.signatureView.setText(info.remark);
			// A new ClickItem is attached on every bind, so a recycled button reports the row it
			// shows now, not the row it was first made for.
			viewHolder.deleteButton.setTag(new ClickItem(position, info));
			viewHolder.deleteButton.setOnClickListener(this);
			viewHolder.userInfo = info;
			// Only the last row hides its divider: with 3 users, position 2 gets GONE and
			// positions 0 and 1 stay VISIBLE.
			viewHolder.divider.setVisibility((position == users.size() - 1) ? View.GONE : View.VISIBLE);

			// Highlight the row while it is pressed
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override public boolean onTouch(View v, MotionEvent event) {
					ColorDrawable drawable = null;
					// A press turns the row light grey, and release or cancel turns it back to
					// white; any other action leaves it unchanged. Returning false keeps the event
					// going, so the row's click listener still fires.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						drawable = new ColorDrawable(Color.parseColor("#FFF2F2F2"));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						drawable = new ColorDrawable(Color.parseColor("#FFFFFFFF"));
						break;
					default:
						return false;
					}
					v.setBackgroundDrawable(drawable);
					return false;
				}
			});

			// Row taps reach onClick, which finds the user through the ViewHolder tag set above.
			view.setOnClickListener(this);

		}
		return view;
	}

	@Override public void onClick(View view) {
		switch (view.getId()) {
		// Row tap: does nothing when the activity is finishing, when there is no ViewHolder tag or
		// when the user id is empty.
		case R.id.blacklistContainer:
			if (view == null || activity == null) {
				return;
			}
			if (activity.isFinishing()) {
				return;
			}
			ViewHolder viewHolder = null;
			Object tag = view.getTag();
			if (tag != null) {
				viewHolder = (ViewHolder) tag;
			}
			if (viewHolder != null) {
				BlackUserInfo info = viewHolder.userInfo;
				if (info != null) {
					if (TextUtils.isEmpty(info.userId)) {
						return;
					}
					String userId = info.userId;
					AnchorAct.start(activity, userId, null, 0);
				}
			}
			break;
		case R.id.deleteBtn:
			// Taps that arrive while a dialog is open are dropped until dismissal clears the flag.
			if (!deleteInProgress) {
				deleteInProgress = true;
				final ClickItem clickedItem = (ClickItem) view.getTag();

				ConfirmDialog dialog = new ConfirmDialog(activity) {
					// No text is set on the dialog's title, content or extra views here.
					@Override public final void initContent(TextView titleView, TextView contentView, TextView extraView) {}
				};

				dialog.componentClickListener = new ConfirmDialog.OnComponentClickListener() {
					@Override public void onCancel() {

					}

					// The tag is read when the dialog opens, not on confirm, so it reports the
					// item whose delete button was tapped.
					@Override public void onDelete() {
						ClickItem item = clickedItem;
						if (item != null && blacklistListener != null) {
							blacklistListener.onUserDelete(item);
						}
					}
				};
				dialog.show();

				// The listener is told after show(), so the dialog is already on screen when
				// onDeleteStarted runs.
				if (dialogListener != null) {
					dialogListener.onDeleteStarted();
				}

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialog) {
						// Runs on every dismissal, after confirm or cancel alike, so the next
						// delete tap can open a new dialog.
						deleteInProgress = false;

						if (dialogListener != null) {
							dialogListener.onDeleteFinished();
						}
					}
				});
			}
			break;
		}
	}

	/**
	 * Receives the position and user of a confirmed delete.
	 */
	public interface OnBlacklistChangeListener {
		void onUserDelete(ClickItem item);
	}

	/**
	 * Called in pairs: onDeleteStarted when a dialog opens, onDeleteFinished when it is dismissed.
	 */
	public interface OnDialogChangeListener {

		void onDeleteStarted();
		void onDeleteFinished();
	}
}
