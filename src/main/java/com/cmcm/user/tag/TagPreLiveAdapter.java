/*
 * Lists tag names with ViewHolder recycling and colors the first character of each name and the
 * first case-insensitive match of the keyword. Each row's wrapper and text view carry the row's
 * TagInfo as their view tag and share this adapter as click listener. onClick sends both ids to
 * onTagViewClicked and ignores any other id.
 */
package com.cmcm.user.tag;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcm.shorts.R;

import java.util.List;

public class TagPreLiveAdapter extends BaseAdapter implements View.OnClickListener
{
	private Context context;
    private String keyword;
    private String filterText;
	private List<TagInfo> tagList;

	@Override
	public int getCount()
	{
		return tagList != null ? tagList.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return tagList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id comes from the item's hashCode, so it follows the item rather than its position,
		// but two items can share an id.
		return tagList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent)
	{
		final TagInfo item = tagList.get(position);
		ViewHolder viewHolder = null;
		// Inflates and looks up the child views only for a new row; the holder is kept in the view
		// tag so later binds reuse the found views.
		if(converView == null) {
			converView = LayoutInflater.from(context).inflate(R.layout.tag_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.wrapper = converView.findViewById(R.id.tag_content_wrapper);
			viewHolder.wrapper.setOnClickListener(this);
			viewHolder.content = (TextView)converView.findViewById(R.id.tag_content);
			viewHolder.content.setOnClickListener(this);
			converView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)converView.getTag();
		}

		if(viewHolder != null) {
			if (item != null) {
				// Tags are set on every bind, because a recycled row may now show a different
				// item.
				viewHolder.wrapper.setTag(item);
				viewHolder.content.setTag(item);

				TextView textView = viewHolder.content;
				String text = item.name;
				// keyword must be non-null here. The match ignores case: name "#Music" with
				// keyword "mus" gives index 1.
				int filterTextBeginIndex = text.toLowerCase().indexOf(keyword.toLowerCase());
				SpannableStringBuilder builder = new SpannableStringBuilder(text);
				ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.parseColor("#FFFF42FF"));
				// The first character of every name is colored, so the name must not be empty.
				builder.setSpan(whiteSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ForegroundColorSpan sp = new ForegroundColorSpan(Color.parseColor("#FFFF42FF"));
				// A keyword match is colored only when filterText is also non-empty; in the
				// example above the span covers indices 1 to 4, "Mus".
				if (!TextUtils.isEmpty(filterText) && filterTextBeginIndex != -1) {
					builder.setSpan(sp, filterTextBeginIndex, keyword.length() + filterTextBeginIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				textView.setText(builder);
			}
		}
		return converView;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.tag_content: {
				onTagViewClicked(view);
			}
			break;
			case R.id.tag_content_wrapper: {
				onTagViewClicked(view);
			}
			break;
			default: {
			}
			break;
		}
	}
	
	private static void onTagViewClicked(View view) {
		if(view != null) {
			Object tag = view.getTag();
		}
	}
	
	public static class ViewHolder {
		View wrapper;
		TextView content;
	}

	public interface OnItemClick {
	}
}
