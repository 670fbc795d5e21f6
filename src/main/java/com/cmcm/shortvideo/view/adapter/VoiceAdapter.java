/*
 * Shows the presenter's voice presets as a row of equally sized tiles, with one preset marked as
 * selected. The tile size is computed once from the screen width and the number of presets, and
 * each new holder resizes its container to that size. Tapping an unselected tile moves the
 * selected flag to it, reports its semitone shift through OnChangeVoiceListener, and redraws every
 * row.
 */
package com.cmcm.shortvideo.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.presenter.VoicePresenter;
import com.cmcm.shortvideo.presenter.bo.VoiceBO;
import com.cmcm.view.LowMemImageView;
import com.ralviria.recordlib.service.util.MediaEditHelper;

import java.util.List;

public class VoiceAdapter extends RecyclerView.Adapter {
	private VoicePresenter presenter;
	VoicePresenter.OnChangeVoiceListener changeVoiceListener;
	private List<VoiceBO> voices;
	private Context context;
	public VoiceBO selectedVoice;
	private int itemWidth;
	private int itemHeight;
	private MediaEditHelper mediaEditHelper;

	public VoiceAdapter(Context context, VoicePresenter presenter, MediaEditHelper mediaEditHelper, VoicePresenter.OnChangeVoiceListener changeVoiceListener)
	{
		this.context = context;
		this.presenter = presenter;
		this.mediaEditHelper = mediaEditHelper;
		this.voices = this.presenter.voices;
		this.changeVoiceListener = changeVoiceListener;
		// items share the screen width with 10dp gaps, 4:5 aspect ratio
		itemWidth = (BloodEyeApplication.screenWidth - (voices.size() + 1) * DimenUtils.dpToPx(10.0F)) / voices.size();
		// For example, a 1080 px screen with 5 presets and 10dp equal to 30 px gives (1080 -
		// 6*30)/5 = 180 px wide and 180*5/4 = 225 px high, with integer division. An empty voices
		// list makes the width division fail.
		itemHeight = itemWidth * 5 / 4;	
		// When the helper's current pitch is 0, every preset with semiTones 0 starts out selected.
		// Any other pitch leaves the flags as the presenter set them.
		if (mediaEditHelper.getSemiTones() == 0) {
			for (VoiceBO bo : voices) {
				if (bo.semiTones == 0) {
					bo.selected = true;
				}
			}
		}
	
	}
	@Override
	public int getItemCount() {
		return voices.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.item_voice, null);

		ViewHolder holder = new ViewHolder(itemView);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		ViewHolder viewHolder = (ViewHolder)holder;
		final VoiceBO voice = voices.get(position);
		viewHolder.nameText.setText(voice.name);
		viewHolder.coverImage.setImageFromResource(voice.iconResId);
		if (voice.selected) {
			viewHolder.container.setSelected(true);
			// selectedVoice is only learned while binding, so it stays null until a selected row
			// has been bound.
			selectedVoice = voice;
		} else {
			viewHolder.container.setSelected(false);
		}
		viewHolder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves the flag off the remembered preset and onto this one. Tapping the tile
				// that is already selected reports nothing but still redraws the list.
				if (!voice.selected) {
					voice.selected = true;
					if (selectedVoice != null) {
						selectedVoice.selected = false;
					}
					selectedVoice = voice;
					if (changeVoiceListener != null) {
						changeVoiceListener.onPitchChanged(voice.semiTones);
					}
				}
				// Rebinds all rows so that both the old and the new tile redraw their selected
				// state.
				notifyDataSetChanged();
			}
		});

	}
	
	public class ViewHolder extends RecyclerView.ViewHolder
	{
		public ViewGroup container;
        public LowMemImageView coverImage;
		public TextView nameText;

		public ViewHolder(View itemView)
		{
			super(itemView);
			container = (ViewGroup)itemView.findViewById(R.id.layout_container);
			// Overrides the XML size with the computed tile size; the inflated container must
			// already have layout params.
			ViewGroup.LayoutParams lp = container.getLayoutParams();
			lp.width = itemWidth;
			lp.height = itemHeight;
			container.setLayoutParams(lp);
			nameText = (TextView)itemView.findViewById(R.id.txt_name);
			coverImage = (LowMemImageView)itemView.findViewById(R.id.img_cover);

		}
	}
}
