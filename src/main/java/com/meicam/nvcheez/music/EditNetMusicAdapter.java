/*
 * Adapts a list of network music items into rows with a cover image, title, artist and duration.
 * It also tracks one selected row and a playing flag. Selection comes through setSelectedPos or a
 * tap on a row's image area: a new row is stored and reported through changeMusic, while the
 * already selected row acts on its download type by starting a download or toggling playback.
 * getView reuses rows through a holder kept as the view tag, rebinds click handlers for the
 * current position, then picks which overlays show from the selection, download type and playing
 * flag.
 */
package com.meicam.nvcheez.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.meicam.nvcheez.music.bean.MusicBean;
import com.meicam.nvcheez.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class EditNetMusicAdapter extends BaseAdapter {


    /**
     * chooseMusic comes from the choose button, changeMusic from a selection change,
     * changeMediaPlayerState from a repeat tap on a downloaded row, and downloadMusic from
     * setSelectedPos on a row that is not downloaded or whose download failed. In this adapter
     * every call passes null for the MusicBean argument.
     */
    public interface OnChooseMusicListener {
        void chooseMusic(MusicBean musicBean);

        void changeMusic(int ix, MusicBean musicBean);

        void changeMediaPlayerState();


        void downloadMusic(int ix, MusicBean musicBean);

    }

    private Context m_context;
    private ArrayList<MusicInfo> m_musicArray;
    private OnChooseMusicListener mListener;
    private int m_screenWidth;
    private boolean m_isPlaying;
    /**
     * Index into m_musicArray of the selected row; -1 means none, and the adapter starts with
     * nothing selected.
     */
    private int m_selectedPos = -1;


    /**
     * Shared by every row: the same icon shows while loading, for an empty URI and on failure,
     * bitmaps are cached in memory and on disk, and corners are rounded by 1 dp.
     */
    DisplayImageOptions options;

    public EditNetMusicAdapter(Context context) {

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
        m_musicArray = new ArrayList<MusicInfo>();
        m_screenWidth = m_context.getResources().getDisplayMetrics().widthPixels;
        m_isPlaying = false;

    }

    /**
     * Copies the elements into the adapter's own list. The selected index is kept as is, so it may
     * point past a shorter new list.
     */
    public void setData(ArrayList<MusicInfo> musicArray) {
        m_musicArray.clear();
        m_musicArray.addAll(musicArray);
        notifyDataSetChanged();
    }


    public int getSelectedPos() {
        return m_selectedPos;
    }

    // Download types: 0 not downloaded, 1 downloading, 2 downloaded, 3 download failed
    public void setSelectedPos(int pos) {
        // A repeat of the current index acts on the download state instead of changing the
        // selection, and an index outside the list only redraws. Example: with row 3 selected,
        // setSelectedPos(3) calls downloadMusic(3, null) when its type is 0 or 3, toggles the
        // player when it is 2, and only redraws while it is 1.
        if (m_selectedPos == pos) {

            if (pos >= 0 && pos < m_musicArray.size()) {

                MusicInfo musicInfo = m_musicArray.get(pos);
                if (musicInfo != null) {
                    int type = musicInfo.getDownloadType();
                    if (type == 0 || type == 3) {
                        mListener.downloadMusic(pos, null);
                    } else {
                        if (musicInfo.getDownloadType() == 2) {
                            mListener.changeMediaPlayerState();

                        }
                    }
                }

            }
        } else {
            // Any different index is stored, even a negative one; -1 clears the selection without
            // a changeMusic call.
            m_selectedPos = pos;
            if (m_selectedPos >= 0) {
                mListener.changeMusic(m_selectedPos, null);
            }
        }
        notifyDataSetChanged();
    }

    public void setPlayFlag(boolean flag) {
        m_isPlaying = flag;
        notifyDataSetChanged();
    }

    /**
     * Every overlay is set on every branch because rows are reused and would otherwise keep the
     * state of the item they last showed. The selected row shows the progress bar while
     * downloading, the retry layout after a failure, and the pause overlay and choose button only
     * when downloaded and playing.
     */
    private void setMusicItemAtIndex(ViewHolder_MUSIC holder, int position) {

        MusicInfo musicInfo = m_musicArray.get(position);
        String musicImageUrl = musicInfo.getImgUrl();


        if (!TextUtils.isEmpty(musicImageUrl)) {
            ImageLoader.getInstance().displayImage(musicImageUrl, holder.m_imageView, options);
        } else {
            holder.m_imageView.setImageResource(R.mipmap.nv_music_default);
        }

        String name = musicInfo.getTitle();
        String singer = musicInfo.getArtist();
        long duration = musicInfo.getDuration();

        if (name != null)
            holder.m_nameTextView.setText(name);

        if (singer != null)
            holder.m_singerTextView.setText(singer);


        if (duration >= 0)
            holder.m_durationTextView.setText(Util.formatTime(duration));

        if (position == m_selectedPos) {
            // Hidden by default here; only the downloaded branch below shows them again.
            holder.m_pauseLayout.setVisibility(View.INVISIBLE);
            holder.m_chooseButton.setVisibility(View.GONE);

            if (musicInfo.getDownloadType() == 2) {
                holder.m_waitProgressBar.setVisibility(View.INVISIBLE);
                holder.m_redownloadLayout.setVisibility(View.INVISIBLE);
                if (m_isPlaying) {
                    holder.m_pauseLayout.setVisibility(View.VISIBLE);
                    holder.m_chooseButton.setVisibility(View.VISIBLE);
                } else {
                    holder.m_pauseLayout.setVisibility(View.INVISIBLE);
                    holder.m_chooseButton.setVisibility(View.INVISIBLE);
                }

            } else if (musicInfo.getDownloadType() == 1) {
                holder.m_waitProgressBar.setVisibility(View.VISIBLE);
                holder.m_chooseButton.setVisibility(View.GONE);
                holder.m_redownloadLayout.setVisibility(View.INVISIBLE);

            } else if (musicInfo.getDownloadType() == 3) {
                holder.m_waitProgressBar.setVisibility(View.INVISIBLE);
                holder.m_redownloadLayout.setVisibility(View.VISIBLE);
            } else {

                holder.m_waitProgressBar.setVisibility(View.INVISIBLE);
                holder.m_redownloadLayout.setVisibility(View.INVISIBLE);
            }

        } else {
            holder.m_waitProgressBar.setVisibility(View.INVISIBLE);
            holder.m_chooseButton.setVisibility(View.GONE);
            holder.m_redownloadLayout.setVisibility(View.INVISIBLE);
            holder.m_pauseLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebound on each getView because a recycled holder may have shown another position; the
     * captured position is what the image handler compares with the selection.
     */
    private void setControlListener(ViewHolder_MUSIC holder, final int position) {
        holder.m_chooseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The button is only visible on the selected row, so -1 differs from
                    // m_selectedPos, and setSelectedPos clears the selection and redraws without
                    // calling changeMusic.
                    mListener.chooseMusic(null);
                    setSelectedPos(-1);

                }
            }
        });

        holder.m_imageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Unlike setSelectedPos, a tap on the selected row retries a failed download
                    // through changeMusic rather than downloadMusic, and it ignores rows not yet
                    // downloaded or still downloading. A tap on another row stores it and reports
                    // changeMusic but does not call notifyDataSetChanged itself.
                    if (m_selectedPos == position) {
                        MusicInfo musicInfo = m_musicArray.get(position);
                        if (musicInfo != null && musicInfo.getDownloadType() == 3) {
                            mListener.changeMusic(position, null);

                        } else {
                            if (musicInfo.getDownloadType() == 2) {
                                mListener.changeMediaPlayerState();
                            }
                        }

                    } else {
                        m_selectedPos = position;
                        mListener.changeMusic(m_selectedPos, null);
                    }

                }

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
        ViewHolder_MUSIC holder = null;
        // New rows are inflated without a parent, so layout params are set explicitly: screen
        // width by 80 dp. The holder goes in the tag so recycled rows skip the findViewById
        // lookups.
        if (convertView == null) {
            holder = new ViewHolder_MUSIC();
            convertView = LayoutInflater.from(m_context).inflate(R.layout.nv_music_net_list_view_item, null);

            holder.m_pauseLayout = (RelativeLayout) convertView.findViewById(R.id.pauseLayout);
            holder.m_redownloadLayout = (RelativeLayout) convertView.findViewById(R.id.redownloadLayout);
            holder.m_imageView = (ImageView) convertView.findViewById(R.id.musicImageView);
            holder.m_nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            holder.m_singerTextView = (TextView) convertView.findViewById(R.id.singerTextView);
            holder.m_durationTextView = (TextView) convertView.findViewById(R.id.durationTextView);
            holder.m_chooseButton = (Button) convertView.findViewById(R.id.chooseButton);
            holder.m_waitProgressBar = (ProgressBar) convertView.findViewById(R.id.waitProgressBar);
            holder.m_imageLayout = (FrameLayout) convertView.findViewById(R.id.imageLayout);
            AbsListView.LayoutParams para;
            para = new AbsListView.LayoutParams(m_screenWidth, Util.dip2px(m_context, 80.0F));
            convertView.setLayoutParams(para);
            convertView.setTag(holder);
            // valueOf("END") resolves to TruncateAt.END, so long titles end with an ellipsis.
            holder.m_nameTextView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        } else {
            holder = (ViewHolder_MUSIC) convertView.getTag();
        }

        setControlListener(holder, position);
        setMusicItemAtIndex(holder, position);


        return convertView;
    }

    class ViewHolder_MUSIC {
        private FrameLayout m_imageLayout;
        private ImageView m_imageView;
        private RelativeLayout m_pauseLayout;
        private RelativeLayout m_redownloadLayout;

        private TextView m_nameTextView;
        private TextView m_singerTextView;
        private TextView m_durationTextView;
        private Button m_chooseButton;
        private ProgressBar m_waitProgressBar;
    }

    public void setChooseMusicListener(OnChooseMusicListener listener) {
        this.mListener = listener;
    }
}
