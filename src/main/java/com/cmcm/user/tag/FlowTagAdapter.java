/*
 * Shows one tag chip per video topic in an adapter-backed view, with the topic name as text and a
 * background chosen from the topic id; getCount treats an unset tags list as empty.
 */
package com.cmcm.user.tag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.request.result.VideoTopicInfo;
import com.torrovex.cmvideo.chat.util.VideoTopicUtil;

import java.util.List;

public class FlowTagAdapter extends BaseAdapter
{

	private Context context;
	private List<VideoTopicInfo> tags;

	@Override
	public int getCount()
	{
		// An unset tags list is treated as empty.
		return tags == null ? 0 : tags.size();
	}

	@Override
	public Object getItem(int i)
	{
		return tags.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		// The position doubles as the id, so an id names a slot in the list, not a particular
		// topic.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup)
	{
		VideoTopicInfo tag = tags.get(i);
		// A fresh view is inflated on every call; the recycled view passed in is not reused.
		View tagView = LayoutInflater.from(context).inflate(R.layout.tag_item_layout, null);
		TextView textView = (TextView)tagView.findViewById(R.id.tag_txt);
		textView.setText(tag.topicName);
		// The background comes from VideoTopicUtil and is keyed by topicId, not by name.
		textView.setBackground(VideoTopicUtil.getClassDrawable(tag.topicId));
		return tagView;
	}
}
