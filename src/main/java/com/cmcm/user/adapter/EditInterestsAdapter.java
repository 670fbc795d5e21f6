/*
 * Shows interest tags as pills in one of two styles fixed at construction. Style 1 is the user's
 * own list: each pill has a cancel icon that asks for confirmation, then removes the tag and
 * reports it to selectListener. Any other style is the recommended list: tapping the text reports
 * the tag and removes it. setTags, addTag and removeTag all work on the one tags list, and the
 * last two redraw only when the list actually changes.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.ixvatra.security.util.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class EditInterestsAdapter extends BaseAdapter {

	/**
	 * Caches the three child views of a row, so a recycled row is rebound without searching its
	 * layout again.
	 */
	public static class viewHolder {
		TextView textView;
		ImageView cancelView;
		View backView;
	}

	public interface SelectListener {
		public void onTagSelected(String tag);
	}

	// 1 for my tag list, otherwise the recommend tag list
	private int style = 1;
	private Context context;
	private List<String> tags = new ArrayList<String>();
	public SelectListener selectListener;

	public EditInterestsAdapter(Context context, int stype) {
		this.context = context;
		style = stype;
	}

	/**
	 * Keeps the caller's list object itself, so later addTag and removeTag calls also change the
	 * caller's list.
	 */
	public final void setTags(List<String> list) {
		tags = list;
		notifyDataSetChanged();
	}

	/**
	 * When the tag is absent, nothing changes and no redraw happens; List.remove(Object) drops
	 * only the first equal entry.
	 */
	public final void removeTag(String string) {
		if (tags.contains(string)) {
			tags.remove(string);
			notifyDataSetChanged();
		}
	}

	/**
	 * The contains check skips duplicates, so a tag added only through here appears at most once.
	 */
	public final void addTag(String string) {
		if (!tags.contains(string)) {
			tags.add(string);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final String s = tags.get(position);
		viewHolder viewHolder = null;
		// A recycled view is reused only when its tag is a viewHolder; otherwise a fresh row is
		// inflated and its holder is stored as the view tag.
		if ((v == null) || !(v.getTag() instanceof viewHolder)) {
			viewHolder = new viewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.item_edit_interest_layout, null);
			viewHolder.textView = (TextView) v.findViewById(R.id.tag_txt);
			viewHolder.cancelView = (ImageView) v.findViewById(R.id.tag_cancel);
			viewHolder.backView = v.findViewById(R.id.tag_back);
			v.setTag(viewHolder);
		} else {
			viewHolder = (viewHolder) v.getTag();
		}
		// The background, text colour and cancel-icon visibility are all set on every bind from
		// style. Style 1 gives the white-text look with the icon shown; other styles give the
		// recommend look with the icon gone.
		viewHolder.backView.setBackgroundResource(style == 1 ? R.drawable.bg_edit_interest : R.drawable.bg_edit_interest_recommend);
		viewHolder.textView.setTextColor(style == 1 ? context.getResources().getColor(R.color.white_ff) : context.getResources().getColor(
				R.color.admin_text_color_pressed));
		viewHolder.textView.setText(s);
		viewHolder.cancelView.setVisibility(style == 1 ? View.VISIBLE : View.GONE);
		if (style == 1) {
			// The click handler reads the tag string back from the clicked view rather than from
			// position, so it acts on the tag this row was last bound to.
			viewHolder.cancelView.setTag(s);
			viewHolder.cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					final String tagValue = (String) v.getTag();
					final MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
					builder.setMessage(R.string.sure_to_delete_tag);
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {

						}
					});
					// Confirming removes the tag from this adapter first and then tells the
					// listener, which can add the tag to the other list.
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							removeTag(tagValue);
							if (selectListener != null) {
								selectListener.onTagSelected(tagValue);
							}
						}
					});
					builder.createAndShow(true);
				}
			});
		} else {
			// In the recommend style the tag is stored on the text view; a tap reports it to
			// selectListener first and then removes it from this list.
			viewHolder.textView.setTag(s);
			viewHolder.textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectListener.onTagSelected((String) v.getTag());
					removeTag((String) v.getTag());
				}
			});
		}
		return v;
	}
}
