/*
 * Adapts a list of local music items into rows and tracks one selected row and a playing flag.
 * Selecting another row resets the old row's trim to its full length and reports changeMusic,
 * while selecting the same row again toggles playback. While the selected row plays, it grows to
 * 120 dp and shows a choose button and an edit area. That area's two-thumb seek bar writes trim in
 * and out back into the selected item and reports user drags through changeMusicTrimInfo. getView
 * reuses rows through a holder in the view tag, resets the seek bar from the item's trim, rebinds
 * handlers, then sets the row height and the visibility of the controls.
 */
package com.meicam.nvcheez.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.meicam.nvcheez.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class LocalMusicAdapter extends BaseAdapter {


    /**
     * chooseMusic gets the index of the row whose button was tapped, changeMusic the newly
     * selected index, and changeMediaPlayerState a repeat selection. changeMusicTrimInfo gets the
     * seek bar values truncated to long, only for changes made by the user.
     */
    public interface OnChooseMusicListener {
        void chooseMusic(int ix);

        void changeMusic(int ix);

        void changeMediaPlayerState();

        void changeMusicTrimInfo(long in, long out);
    }

    private Context m_context;
    private ArrayList<MusicInfo> m_musicArray;
    private OnChooseMusicListener mListener;
    private boolean m_isPlaying;
    /**
     * Index of the selected row; -1 means none, and only that row can show the choose button,
     * pause overlay and trim controls.
     */
    private int m_selectedPos = -1;

    DisplayImageOptions options;

    public LocalMusicAdapter(Context context) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.music_list_icon);
        builder.showImageOnFail(R.drawable.music_list_icon);
        builder.showImageOnLoading(R.drawable.music_list_icon);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        DisplayImageOptions.Builder builder2 = builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder2.displayer(new RoundedBitmapDisplayer(DimenUtils.dpToPx(1.0F)));
        options = builder2.build();

        m_context = context;
        m_musicArray = new ArrayList<>();
        m_isPlaying = false;

    }

    /**
     * A null list is treated as empty. The selected index is kept, so it may point past a shorter
     * new list.
     */
    public void setData(ArrayList<MusicInfo> musicArray) {
        m_musicArray.clear();
        if (null != musicArray) {
            m_musicArray.addAll(musicArray);
        }
        notifyDataSetChanged();
    }

    public int getSelectedPos() {
        return m_selectedPos;
    }

    public void setSelectedPos(int pos) {

        // Reset the trim range of the previously selected item
        if (m_selectedPos >= 0 && m_selectedPos < m_musicArray.size()) {
            MusicInfo music = m_musicArray.get(m_selectedPos);
            music.setTrimIn(0L);
            music.setTrimOut(music.getDuration());
        }
        // The reset above runs before this check, so a repeat selection also puts the trim back to
        // full length. Example: with row 2 trimmed to 3000..8000, setSelectedPos(2) sets it to
        // 0..duration and then toggles the player.
        if (m_selectedPos == pos) {
            if (m_selectedPos >= 0) {
                mListener.changeMediaPlayerState();
            }
        } else {

            // Any different index is stored, but changeMusic is only called for an index inside
            // the list; -1 clears the selection silently.
            m_selectedPos = pos;
            if (m_selectedPos >= 0 && m_selectedPos < m_musicArray.size()) {
                mListener.changeMusic(m_selectedPos);
            }

        }

        notifyDataSetChanged();
    }

    public void setPlayFlag(boolean flag) {
        m_isPlaying = flag;
        notifyDataSetChanged();
    }


    /**
     * Loads the seek bar with range 0 to the item's duration and the stored trim. A negative trim
     * in becomes 0 and a negative trim out becomes the whole duration. Example: a duration of 3000
     * gives a reserve of 3000, while 200000 gives 5000.
     */
    private void initSeekBar(ViewHolder holder, MusicInfo musicInfo) {
        long duration;
        long tempMusicDuration = musicInfo.getDuration();
        long trimIn = musicInfo.getTrimIn();
        long trimOut = musicInfo.getTrimOut();
        duration = tempMusicDuration;
        if(trimIn < 0){
            trimIn = 0;
        }
        if (trimOut < 0) {
            trimOut = duration;
        }
        // Minimum range kept between the two thumbs, at most 5 seconds
        float reserveValue = duration < 1000 * 5 ? duration : 1000 * 5;
        // Any exception from the seek bar is printed and swallowed so the rest of the row still
        // binds.
        try {
            holder.m_trimSeekBar.setRange(0.0F, (float) duration);

            holder.m_trimSeekBar.setValue(trimIn, trimOut);
            holder.m_trimSeekBar.setReserveValue(reserveValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Controls are hidden on every row that is not the selected, playing one, because views are
     * reused. The trim labels are only rewritten for the selected row.
     */
    private void setMusicItemAtIndex(ViewHolder holder, int position) {

        MusicInfo musicInfo = m_musicArray.get(position);
        String musicImageUrl = musicInfo.getImgUrl();
        if (!TextUtils.isEmpty(musicImageUrl)) {
            ImageLoader.getInstance().displayImage(musicImageUrl, holder.m_imageView,options);
        } else {
            holder.m_imageView.setImageResource(R.mipmap.nv_music_default);
        }

        String name = musicInfo.getTitle();
        String singer = musicInfo.getArtist();
        holder.m_durationTextView.setText(Util.formatTime(musicInfo.getDuration()));


        if (name != null)
            holder.m_nameTextView.setText(name);

        if (singer != null)
            holder.m_singerTextView.setText(singer);


        if (position == m_selectedPos) {
            if (m_isPlaying) {
                holder.m_chooseButton.setVisibility(View.VISIBLE);
                holder.m_editLayout.setVisibility(View.VISIBLE);
                holder.m_pauseLayout.setVisibility(View.VISIBLE);
            } else {
                holder.m_chooseButton.setVisibility(View.GONE);
                holder.m_editLayout.setVisibility(View.INVISIBLE);
                holder.m_pauseLayout.setVisibility(View.INVISIBLE);
            }
            holder.m_trimInTextView.setText(Util.formatTime(musicInfo.getTrimIn()));
            holder.m_trimOutTextView.setText(Util.formatTime(musicInfo.getTrimOut()));
        } else {
            holder.m_chooseButton.setVisibility(View.GONE);
            holder.m_editLayout.setVisibility(View.INVISIBLE);
            holder.m_pauseLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void setControlListener(final ViewHolder viewHolder, final int position) {
        viewHolder.m_chooseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.chooseMusic(position);
            }
        });

        viewHolder.m_trimSeekBar.setOnRangeChangedListener(new MusicTrimSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(MusicTrimSeekBar rangeSeekBar, float leftValue, float rightValue, boolean isFromUser) {
                // A right value of 0 or 1, such as from an item of zero duration, is dropped
                // before any state changes.
                if (rightValue <= 1)
                    return;
                // The casts truncate, so 4999.7 becomes 4999.
                long in = (long) leftValue;
                long out = (long) rightValue;
                // Changes not made by the user skip the callback but still update the stored trim
                // and the labels below.
                if (isFromUser && mListener != null) {
                    mListener.changeMusicTrimInfo(in,out);
                }
                // Writes to the item at m_selectedPos, not to this row's position; the edit area
                // is only visible on the selected row.
                MusicInfo musicInfo = m_musicArray.get(m_selectedPos);
                musicInfo.setTrimIn(in);
                musicInfo.setTrimOut(out);

                viewHolder.m_trimInTextView.setText(Util.formatTime(in));
                viewHolder.m_trimOutTextView.setText(Util.formatTime(out));

            }
        });


        viewHolder.m_imageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A new row becomes selected, while the selected row toggles playback and has its
                // trim reset.
                setSelectedPos(position);
            }
        });

        viewHolder.m_clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps anywhere on the click area are forwarded to the image area, so both select
                // the same way.
                viewHolder.m_imageLayout.callOnClick();
            }
        });
    }

    @Override
    public int getCount() {
        return m_musicArray.size();
    }

    @Override
    public Object getItem(int position) {
        return m_musicArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = LayoutInflater.from(m_context).inflate(R.layout.nv_music_local_list_view_item, null);
            holder.m_itemLayout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
            holder.m_clickLayout = (RelativeLayout) convertView.findViewById(R.id.clickLayout);
            holder.m_imageLayout = (RelativeLayout) convertView.findViewById(R.id.imageLayout);
            holder.m_imageView = (ImageView) convertView.findViewById(R.id.musicImageView);
            holder.m_pauseLayout = (RelativeLayout) convertView.findViewById(R.id.pauseLayout);
            holder.m_nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            holder.m_singerTextView = (TextView) convertView.findViewById(R.id.singerTextView);
            holder.m_durationTextView = (TextView) convertView.findViewById(R.id.durationTextView);
            holder.m_chooseButton = (Button) convertView.findViewById(R.id.chooseButton);
            holder.m_editLayout = (LinearLayout) convertView.findViewById(R.id.editLayout);
            holder.m_trimInTextView = (TextView) convertView.findViewById(R.id.trimInTextview);
            holder.m_trimOutTextView = (TextView) convertView.findViewById(R.id.trimOutTextview);
            holder.m_trimSeekBar = (MusicTrimSeekBar) convertView.findViewById(R.id.music_trim_seekbar);
            holder.m_nameTextView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Runs on every bind because a recycled seek bar still holds the range and values of the
        // item it last showed.
        initSeekBar(holder, m_musicArray.get(position));
        setControlListener(holder, position);
        int heigh;
        // Uses the same condition that shows the edit area in setMusicItemAtIndex: 120 dp for the
        // selected, playing row, 80 dp otherwise. It is set on each bind because recycled rows
        // keep their last height.
        if (position == m_selectedPos && m_isPlaying) {
            heigh = Util.dip2px(m_context, 120.0F);
        } else {
            heigh = Util.dip2px(m_context, 80.0F);
        }
        ViewGroup.LayoutParams params = holder.m_itemLayout.getLayoutParams();
        params.height = heigh;
        holder.m_itemLayout.setLayoutParams(params);
        setMusicItemAtIndex(holder, position);

        return convertView;
    }

    class ViewHolder {
        private RelativeLayout m_itemLayout;
        private RelativeLayout m_clickLayout;
        private RelativeLayout m_imageLayout;
        private ImageView m_imageView;
        private RelativeLayout m_pauseLayout;
        private TextView m_nameTextView;
        private TextView m_singerTextView;
        private TextView m_durationTextView;
        private Button m_chooseButton;
        public TextView m_trimInTextView;
        private TextView m_trimOutTextView;
        public MusicTrimSeekBar m_trimSeekBar;

        private LinearLayout m_editLayout;
    }

    public void setChooseMusicListener(OnChooseMusicListener listener) {
        this.mListener = listener;
    }
}
