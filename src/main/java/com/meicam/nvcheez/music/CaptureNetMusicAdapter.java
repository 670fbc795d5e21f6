/*
 * Feeds a ListView whose position 0 is a fixed "none" row and whose positions 1 to n show the
 * MusicInfo entries, list position p mapping to array index p - 1. m_selectedPos holds a list
 * position, not an array index. getView combines it with m_isPlaying and each item's download type
 * to choose which overlay the selected row shows. Calls to setSelectedPos and taps on a row's
 * image or choose button update the selection and report through OnChooseMusicListener, passing
 * list positions and null MusicBean arguments. setSelectedPos calls the listener without a null
 * check, so setChooseMusicListener has to be called first.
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
import com.meicam.nvcheez.music.adapter.MusicAdapter;
import com.meicam.nvcheez.music.bean.MusicBean;
import com.meicam.nvcheez.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class CaptureNetMusicAdapter extends BaseAdapter {
    /**
     * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_MUSIC = 1;

    private Context m_context;

    private int m_screenWidth;  //屏幕宽
    /**
     * 0 selects the none row, k selects m_musicArray.get(k - 1), and -1, set after the choose
     * button is pressed, selects no row.
     */
    private int m_selectedPos = 0;	//选中条目
    private ArrayList<MusicInfo> m_musicArray;
    /**
     * Matters only for the selected row once its download type is 2, where it shows or hides both
     * the pause layout and the choose button.
     */
    private boolean m_isPlaying;
    private OnChooseMusicListener mListener;
    /**
     * The music icon stands in while loading, on failure and for an empty URI; images are cached
     * in memory and on disk and drawn with corners rounded by 1 dp.
     */
    DisplayImageOptions options;
    public CaptureNetMusicAdapter(Context context){
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.music_list_icon);
        builder.showImageOnFail(R.drawable.music_list_icon);
        builder.showImageOnLoading(R.drawable.music_list_icon);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        DisplayImageOptions.Builder configured = builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        configured.displayer(new RoundedBitmapDisplayer(DimenUtils.dpToPx(1)));
        options = configured.build();
        m_context = context;
        m_musicArray = new ArrayList<>();
        m_screenWidth = m_context.getResources().getDisplayMetrics().widthPixels;
        m_isPlaying = false;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list stay
     * hidden until the next setData; a null argument throws from addAll.
     */
    public void setData(ArrayList<MusicInfo> musicArray){
        m_musicArray.clear();
        m_musicArray.addAll(musicArray);
        notifyDataSetChanged();
    }

    /**
     * Repeating the current position acts on that row instead of reselecting it: for a music row,
     * download type 3 or 0 calls downloadMusic, 2 calls changeMediaPlayerState and 1 does nothing,
     * while for the none row changeMusic(0) is repeated. A new position is stored and, if not
     * negative, reported through changeMusic. Example: with position 2 selected and item 1 at type
     * 3, setSelectedPos(2) calls downloadMusic(2, null).
     */
    public void setSelectedPos(int selectedPos){
        if(m_selectedPos == selectedPos) {
            if (selectedPos != 0){
                // Positions past the end of the list are ignored without a callback.
                if (selectedPos > 0 && selectedPos <= m_musicArray.size()){
                    MusicInfo musicInfo =m_musicArray.get(selectedPos - 1);
                    if (musicInfo!=null){
                        int state = musicInfo.getDownloadType();
                        if (state==3 || state==0){
                            mListener.downloadMusic(selectedPos ,null);
                        }else if (musicInfo.getDownloadType()==2){
                            mListener.changeMediaPlayerState();
                        }
                    }
                }
            }else{
                mListener.changeMusic(0,null);
            }
        }
        else{
            m_selectedPos = selectedPos;
            if(m_selectedPos>=0){
                mListener.changeMusic(m_selectedPos,null);
            }
        }
        // Redraws on every path so the check mark and overlays follow the new state.
        notifyDataSetChanged();
    }

    public void setPlayFlag(boolean isPlaying){
        m_isPlaying = isPlaying;
        notifyDataSetChanged();
    }

    /**
     * pos here is the array index, one less than the list position.
     */
    private void setMusicItemAtIndex(ViewHolder_MUSIC viewHolder,int pos) {
        MusicInfo musicInfo = m_musicArray.get(pos);
        String imgUrl = musicInfo.getImgUrl();
        if (!TextUtils.isEmpty(imgUrl)){
            ImageLoader.getInstance().displayImage(imgUrl,viewHolder.m_imageView,options);
        }else {
            viewHolder.m_imageView.setImageResource(R.mipmap.nv_music_default);
        }
        String name = musicInfo.getTitle();
        String singer = musicInfo.getArtist();
        long duration = musicInfo.getDuration();

        if(name != null){
            viewHolder.m_nameTextView.setText(name);
        }
        if(singer != null)
        {
            viewHolder.m_singerTextView.setText(singer);
        }
        // A negative duration leaves the duration text as it is.
        if(duration >= 0)
        {
            viewHolder.m_durationTextView.setText(Util.formatTime(duration));
        }
        // Compares an array index with a list position, hence the minus one.
        if(pos == m_selectedPos-1){
            if (musicInfo.getDownloadType()==2){
                viewHolder.m_waitProgressBar.setVisibility(View.INVISIBLE);
                viewHolder.m_redownloadLayout.setVisibility(View.INVISIBLE);
                if(this.m_isPlaying){
                    viewHolder.m_pauseLayout.setVisibility(View.VISIBLE);
                    viewHolder.m_chooseButton.setVisibility(View.VISIBLE);
                }
                else{
                    viewHolder.m_pauseLayout.setVisibility(View.INVISIBLE);
                    viewHolder.m_chooseButton.setVisibility(View.INVISIBLE);
                }
            }else {
                // For download types other than 2: type 1 shows the progress bar, 3 shows the
                // redownload layout, and any other value shows neither.
                viewHolder.m_pauseLayout.setVisibility(View.INVISIBLE);
                viewHolder.m_chooseButton.setVisibility(View.GONE);
                if (musicInfo.getDownloadType()==1){
                    viewHolder.m_waitProgressBar.setVisibility(View.VISIBLE);
                    viewHolder.m_chooseButton.setVisibility(View.GONE);
                    viewHolder.m_redownloadLayout.setVisibility(View.INVISIBLE);
                }
                else if (musicInfo.getDownloadType()==3){
                    viewHolder.m_waitProgressBar.setVisibility(View.INVISIBLE);
                    viewHolder.m_redownloadLayout.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.m_waitProgressBar.setVisibility(View.INVISIBLE);
                    viewHolder.m_redownloadLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
        else{
            // Rows that are not selected get every overlay hidden, which also clears state left on
            // a recycled view by another row.
            viewHolder.m_waitProgressBar.setVisibility(View.INVISIBLE);
            viewHolder.m_chooseButton.setVisibility(View.GONE);
            viewHolder.m_pauseLayout.setVisibility(View.INVISIBLE);
            viewHolder.m_redownloadLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Re-run from getView on every bind because a recycled view changes position and these
     * listeners capture it.
     */
    private void setControlListener(ViewHolder_MUSIC viewHolder,final int pos){
        viewHolder.m_chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null){
                    // After chooseMusic, setSelectedPos(-1) stores -1 without calling changeMusic,
                    // since negative positions are not reported, and redraws so no row keeps its
                    // overlays.
                    mListener.chooseMusic(null);
                    setSelectedPos(-1);
                }
            }
        });

        viewHolder.m_imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    // A tap on the already selected row re-sends changeMusic only when its
                    // download type is 3; type 2 toggles playback and other types do nothing. A
                    // tap on another row selects it and reports changeMusic. Example: with
                    // position 3 selected at type 2, tapping it calls only changeMediaPlayerState.
                    if(pos > 0){
                        if(m_selectedPos == pos){
                            MusicInfo musicInfo =m_musicArray.get(m_selectedPos - 1);
                            if (musicInfo == null || musicInfo.getDownloadType() != 3){
                                if(musicInfo!=null && musicInfo.getDownloadType() == 2){
                                    mListener.changeMediaPlayerState();
                                }
                                return;
                            }
                        }else{
                            m_selectedPos = pos;
                        }
                        mListener.changeMusic(m_selectedPos,null);
                    }
                    else{
                        if(m_selectedPos != pos){
                            m_selectedPos = pos;
                            mListener.changeMusic(0,null);
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getCount() {
        // One extra row for the none entry at position 0.
        return m_musicArray.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if(position == 0){
            return null;
        }else{
            return m_musicArray.get(position -1);
        }
    }

    @Override
    public long getItemId(int position) {
        // The none row gets id -1 and each music row its array index.
        return position - 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            return TYPE_NONE;
        }else{
            return TYPE_MUSIC;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if(getItemViewType(position) == TYPE_NONE){
            // The none row is inflated anew on every call instead of reusing convertView, and its
            // check mark shows only while m_selectedPos is 0.
            view = LayoutInflater.from(m_context).inflate(R.layout.nv_music_none_list_view_item, parent , false);
            if(view != null){
                ViewHolder_NONE viewHolder_NONE =  new ViewHolder_NONE();
                viewHolder_NONE.m_selectImageView = (ImageView)view.findViewById(R.id.selectImageView);
                if(m_selectedPos == 0)
                {
                    viewHolder_NONE.m_selectImageView.setVisibility(View.VISIBLE);
                }
                else{
                    viewHolder_NONE.m_selectImageView.setVisibility(View.INVISIBLE);
                }
                view.setTag(viewHolder_NONE);
                // Full screen width and 64 dp tall.
                view.setLayoutParams(new AbsListView.LayoutParams(m_screenWidth, Util.dip2px(m_context, 64)));
            }
        }
        else{
            ViewHolder_MUSIC viewHolder = null;
            // ListView hands back a convertView only from the same view type, so a recycled view
            // here already carries a ViewHolder_MUSIC tag.
            if(convertView == null){
                viewHolder = new ViewHolder_MUSIC();

                // Inflated without a parent, so the 80 dp height is set below through explicit
                // layout params.
                view = LayoutInflater.from(m_context).inflate(R.layout.nv_music_net_list_view_item, null);
                viewHolder.m_pauseLayout = (RelativeLayout)view.findViewById(R.id.pauseLayout);
                viewHolder.m_redownloadLayout = (RelativeLayout)view.findViewById(R.id.redownloadLayout);
                viewHolder.m_imageView = (ImageView)view.findViewById(R.id.musicImageView);
                viewHolder.m_nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                viewHolder.m_singerTextView = (TextView)view.findViewById(R.id.singerTextView);
                viewHolder.m_durationTextView = (TextView)view.findViewById(R.id.durationTextView);
                viewHolder.m_chooseButton = (Button)view.findViewById(R.id.chooseButton);
                viewHolder.m_waitProgressBar = (ProgressBar)view.findViewById(R.id.waitProgressBar);
                viewHolder.m_imageLayout = (FrameLayout)view.findViewById(R.id.imageLayout);
                view.setLayoutParams(new AbsListView.LayoutParams(m_screenWidth, Util.dip2px(m_context, 80)));
                view.setTag(viewHolder);
                viewHolder.m_nameTextView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            }
            else{
                view =convertView;
                viewHolder = (ViewHolder_MUSIC)convertView.getTag();
            }
            // Listeners are bound with the list position and the item data with the array index.
            setControlListener(viewHolder,position);
            setMusicItemAtIndex(viewHolder,position - 1);
        }
        return view;
    }

    class ViewHolder_NONE{
        private ImageView m_selectImageView;
    }

    class ViewHolder_MUSIC{
        private ImageView m_imageView;
        private TextView m_nameTextView;
        private TextView m_singerTextView;
        private TextView m_durationTextView;
        private Button m_chooseButton;
        private ProgressBar m_waitProgressBar;
        private RelativeLayout m_pauseLayout;
        private RelativeLayout m_redownloadLayout;
        private FrameLayout m_imageLayout;
    }

    /**
     * Needs to be set before setSelectedPos is called; the click handlers skip their work while it
     * is null.
     */
    public void setChooseMusicListener(OnChooseMusicListener listener){
        mListener=listener;
    }

    /**
     * Every call from this adapter passes null as the MusicBean; pos is a list position, so 0
     * means the none row.
     */
    public interface OnChooseMusicListener extends MusicAdapter.IMusicControl{
        void chooseMusic(MusicBean musicBean);
        void changeMusic(int pos ,MusicBean musicBean);
        void downloadMusic(int pos ,MusicBean musicBean);
        void changeMediaPlayerState();
    }
}
