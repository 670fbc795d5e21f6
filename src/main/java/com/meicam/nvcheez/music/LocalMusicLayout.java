/*
 * A custom view that lists the device's audio tracks, filters them by a search box, previews a
 * track through MusicPlayer and hands the chosen track to an OnMusicPickerListener. The
 * constructor inflates the layout and wires the views, but the list stays empty until the host
 * calls getLocalMusic. Every list position refers to m_searchedMusicArray, which holds the full
 * list outside search mode and the filtered list inside it. Picking, switching and closing each
 * stop playback and send a report, and the host is expected to forward pause, restart and destroy
 * to the player.
 */
package com.meicam.nvcheez.music;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.meicam.nvcheez.capture.CaptureActivity;
import com.meicam.nvcheez.edit.EditActivity;
import com.meicam.nvcheez.utils.ReportUtils;
import com.meicam.nvcheez.utils.Util;

import java.util.ArrayList;

/**
 * Receives row events from LocalMusicAdapter and playback callbacks from MusicPlayer, and answers
 * both from the same list state.
 */
public class LocalMusicLayout extends RelativeLayout implements LocalMusicAdapter.OnChooseMusicListener, MusicPlayer.OnPlayListener
{
    /**
     * Created in the field initializer, so it exists before the constructor body runs and initData
     * can attach this view as its listener.
     */
    private MusicPlayer m_musicPlayer = new MusicPlayer(getContext());
    private Button m_buttonClose;
    private TextView m_cancelButton;
    private RelativeLayout m_closeLayout;
    private FrameLayout m_editTextLayout;
    private EditText m_editTextSearch;
    private ListView m_musicListView;
    private LinearLayout m_noMusicLayout;
    private ArrayList<MusicInfo> m_musicArray;
    /**
     * The list the adapter's positions index into: the same object as m_musicArray outside search
     * mode, a filtered copy while searching, and null when the search text is empty.
     */
    private ArrayList<MusicInfo> m_searchedMusicArray;
    private LocalMusicAdapter m_musicAdapter;
    /**
     * The list entry last switched to or picked; changeMusicTrimInfo writes trim values onto this
     * entry itself, not onto a copy.
     */
    private MusicInfo m_selectedMusic;

    private OnMusicPickerListener mListener;

    /**
     * Records whether pause() interrupted playback, so that restart() resumes only in that case.
     */
    private boolean m_playFlag = false;

    public LocalMusicLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first because initUIView looks up the inflated children; initData
        // must run before initMusicList because it creates the adapter that gets bound.
        LayoutInflater.from(context).inflate(R.layout.nv_layout_local_music,this);
        initData();
        initUIView();
        initMusicList();
        setControlListener();
        // A clickable view consumes touches, so taps on empty areas do not reach views underneath
        // this overlay.
        setClickable(true);
    }

    private void initData() {
        m_musicArray = new ArrayList<>();
        m_searchedMusicArray = new ArrayList<>();
        m_musicAdapter = new LocalMusicAdapter(getContext());
        m_musicPlayer.setPlayListener(this);
    }

    private void initUIView() {
        m_musicListView = (ListView)findViewById(R.id.musicListView);
        m_buttonClose = (Button)findViewById(R.id.closeButton);
        m_editTextSearch = (EditText)findViewById(R.id.musicEditText);
        m_editTextLayout = (FrameLayout)findViewById(R.id.editTextLayout);
        m_noMusicLayout = (LinearLayout)findViewById(R.id.noMusicLayout);
        m_closeLayout = (RelativeLayout)findViewById(R.id.closeLayout);
        m_cancelButton = (TextView)findViewById(R.id.cancelButton);

        m_editTextSearch.clearFocus();
        m_editTextSearch.setSelected(false);
        m_editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Text changes only filter while search mode is on; this also makes the
                // setText("") in showSearchView(false) a no-op here, because the cancel button is
                // hidden before that call.
                if (m_cancelButton.getVisibility() != VISIBLE)
                    return;
                String keywords = charSequence.toString();
                if (keywords.isEmpty()) {
                    // An empty query shows nothing rather than the full list, matching the empty
                    // list set when search mode opens.
                    m_searchedMusicArray = null;
                }else {
                    m_searchedMusicArray = getMusicArray(keywords);
                }
                // Positions from the old list would point at other tracks in the new one, so the
                // selection is cleared and playback stopped.
                m_musicAdapter.setSelectedPos(-1);
                m_musicAdapter.setData(m_searchedMusicArray);
                m_musicPlayer.stopPlay();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        m_editTextSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus only opens search mode from the normal state; when the close bar is
                // already hidden, search mode is already active.
                if (b && m_closeLayout.getVisibility() == VISIBLE) {
                    showSearchView(true);
                    m_musicPlayer.stopPlay();
                }
            }
        });

        m_editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    hideInput();
                }
                // Returning false lets the editor run its default handling for the action as well.
                return false;
            }
        });



    }

    private void initMusicList() {
        m_musicListView.setAdapter(m_musicAdapter);
        m_musicAdapter.setData(m_musicArray);
        m_musicAdapter.setChooseMusicListener(this);
    }

    /**
     * Loads tracks once: a non-empty list returns at once, while an empty result leaves the list
     * empty, so a later call queries the media store again.
     */
    public void getLocalMusic() {
        if (m_musicArray.size() > 0)
            return;
        MusicListGetter getter = new MusicListGetter(getContext());
        m_musicArray = getter.getLocalMusicList();
        m_searchedMusicArray = m_musicArray;
        // With no tracks, the search box and list are hidden and the empty-state layout is shown
        // in their place.
        if (m_musicArray.size() == 0) {
            m_editTextLayout.setVisibility(INVISIBLE);
            m_musicListView.setVisibility(INVISIBLE);
            m_noMusicLayout.setVisibility(VISIBLE);
        }else {
            m_musicAdapter.setData(m_musicArray);
        }
    }

    private void setControlListener() {
        m_buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLayout();
            }
        });

        m_cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchView(false);
            }
        });
    }

    /**
     * Leaves search mode, clears selection and playback, then tells the listener to close;
     * mListener must have been set beforehand. Reports action 3, a direct exit.
     */
    public void closeLayout() {
        showSearchView(false);
        m_musicAdapter.setSelectedPos(-1);
        m_musicPlayer.stopPlay();
        mListener.quitLocalMusicLayout();
        hideInput();

        reportVideoBgm(3);
    }

    private void showSearchView(boolean show) {
        if (show) {
            m_closeLayout.setVisibility(GONE);
            m_cancelButton.setVisibility(VISIBLE);
            // Search mode starts with an empty list until the user types.
            m_musicAdapter.setData(null);
        }else {
            m_closeLayout.setVisibility(VISIBLE);
            m_cancelButton.setVisibility(GONE);
            hideInput();
            m_editTextSearch.clearFocus();
            m_editTextSearch.setSelected(false);
            m_editTextSearch.setText("");
            // Restores normal mode: clears the query, selection and playback, then points both
            // list fields back at the full list.
            m_musicAdapter.setSelectedPos(-1);
            m_musicPlayer.stopPlay();
            m_searchedMusicArray = m_musicArray;
            m_musicAdapter.setData(m_musicArray);
        }
    }

    /**
     * Matches case-insensitively by substring, first on the title and then on the artist; the
     * continue stops a track that matches both from being added twice. For example, "rain" matches
     * a title "November Rain" or an artist "Rainbow". Null or empty fields are skipped.
     */
    private ArrayList<MusicInfo> getMusicArray(String keywords) {
        ArrayList<MusicInfo> musicArray = new ArrayList<>();
        if (keywords == null)
            return musicArray;
        if (keywords.isEmpty())
            return musicArray;
        keywords = keywords.toLowerCase();
        for (MusicInfo item : m_musicArray) {
            String title = item.getTitle();
            if (title != null && !title.isEmpty()) {
                title = title.toLowerCase();
                if (title.contains(keywords)) {
                    musicArray.add(item);
                    continue;
                }
            }

            String artist = item.getArtist();
            if (artist != null && !artist.isEmpty()) {
                artist = artist.toLowerCase();
                if (artist.contains(keywords)) {
                    musicArray.add(item);
                }
            }
        }

        return musicArray;
    }

    public void setMusicPickerListener(OnMusicPickerListener listener) {
        mListener = listener;
    }

    @Override
    public void chooseMusic(int chosedPos) {
        // Positions outside the current list are ignored; the bounds check reads
        // m_searchedMusicArray, which is null while the query is empty in search mode.
        if (chosedPos < 0 || chosedPos >= m_searchedMusicArray.size()) {
            return;
        }

        hideInput();
        m_selectedMusic = m_searchedMusicArray.get(chosedPos);
        // The listener gets a new object filled with the path, URL, title, artist, duration, trim
        // range, download state and cover path. Other fields, such as the mute flag, gain and
        // category, keep their defaults.
        MusicInfo music = new MusicInfo();
        music.setFilePath(m_selectedMusic.getFilePath());
        music.setFileUrl(m_selectedMusic.getFileUrl());
        music.setTitle(m_selectedMusic.getTitle());
        music.setArtist(m_selectedMusic.getArtist());
        music.setDuration(m_selectedMusic.getDuration());
        music.setTrimIn(m_selectedMusic.getTrimIn());
        music.setTrimOut(m_selectedMusic.getTrimOut());
        music.setDownloadType(m_selectedMusic.getDownloadType());
        music.setLocPath(m_selectedMusic.getLocPath());
        mListener.chooseLocalMusic(music);
        m_musicPlayer.stopPlay();
        m_musicAdapter.setSelectedPos(-1);
        // After a pick the view drops back to the full list, so the next selection starts from a
        // fresh state. Reports action 2, the final confirmation.
        showSearchView(false);

        reportVideoBgm(2);
    }

    @Override
    public void changeMusicTrimInfo(long startTime, long endTime) {
        m_selectedMusic.setTrimIn(startTime);
        m_selectedMusic.setTrimOut(endTime);
        m_musicPlayer.seekTo((int)startTime);
        m_musicPlayer.startPlay();
    }

    @Override
    public void changeMediaPlayerState() {
        // Toggles preview playback; resuming always seeks to 0, not to the stored trim start.
        if (m_musicPlayer == null)
            return;
        if (m_musicPlayer.isPlaying()) {
            m_musicPlayer.stopPlay();
        }else {
            m_musicPlayer.seekTo(0);
            m_musicPlayer.startPlay();
        }
    }

    @Override
    public void changeMusic(int selectedPos) {
        // Playback stops before the bounds checks, so even an invalid position halts the preview;
        // only a valid one loads the track, notifies the listener and reports action 1.
        m_musicPlayer.stopPlay();
        if (selectedPos < 0) {
            return;
        }
        if (selectedPos >= m_searchedMusicArray.size()) {
            return;
        }
        m_selectedMusic = m_searchedMusicArray.get(selectedPos);
        m_musicPlayer.setSelectedMusic(m_selectedMusic);
        // The listener is optional here, unlike in chooseMusic and closeLayout, which call it
        // without a check.
        if (mListener != null) {
            mListener.changesound();
            mListener.replayVideo();
        }

        reportVideoBgm(1);
    }

    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_editTextSearch.getWindowToken(), 0);
    }

    /**
     * Remembers whether the preview was playing so that restart can resume it only in that case.
     */
    public void pause() {
        if (m_musicPlayer != null) {
            if (m_musicPlayer.isPlaying()) {
                m_playFlag = true;
                m_musicPlayer.pause();
            }else {
                m_playFlag = false;
            }
        }
    }

    public void restart() {
        // Resumes only when a row is still selected and playback was active at the last pause.
        if (m_musicAdapter != null && m_musicAdapter.getSelectedPos() >= 0 && m_playFlag) {
            m_musicPlayer.restart();
        }
    }

    public void destroy() {
        m_musicPlayer.destroy();
    }

    @Override
    public void onMusicPlay() {
        m_musicAdapter.setPlayFlag(true);
    }

    @Override
    public void onMusicStop() {
        m_musicAdapter.setPlayFlag(false);
    }

    @Override
    public void onGetCurrentPos(int currentPos) {
            // The selected adapter position maps to a child view through the first visible
            // position; for example, selected 7 with 5 first visible gives child 2. A row scrolled
            // off screen has no child, so the update is skipped.
            int selectedPos = m_musicAdapter.getSelectedPos();
            if(selectedPos >= 0 && selectedPos < m_musicListView.getCount()) {
                View v = m_musicListView.getChildAt(selectedPos - m_musicListView.getFirstVisiblePosition());
                if (v == null)
                    return;
                LocalMusicAdapter.ViewHolder holder = (LocalMusicAdapter.ViewHolder) v.getTag();
                // currentPos is multiplied by 1000 before formatting in microseconds; for example,
                // 2500 becomes 2,500,000. The seek bar takes the unscaled value.
                holder.m_trimInTextView.setText(Util.formatTimeStrWithUs(currentPos * 1000L));
                holder.m_trimSeekBar.setProgress(currentPos);
            }

    }

    /**
     * Callbacks the host implements: closing the picker, reacting to a switched track and replay,
     * and receiving the final pick.
     */
    public interface OnMusicPickerListener {
        void quitLocalMusicLayout();
        void changesound();
        void replayVideo();
        void chooseLocalMusic(MusicInfo musicInfo);
    }

    /**
     *  [上报]（视频、图文的bgm库上报）
     * @param action  1:bgm切换 2:bgm最终确认 3:bgm页面直接退出
     * */
    private void reportVideoBgm(int action) {
        if (getContext() == null) {
            return ;
        }
        // The source code follows the host activity: 1 for capture, 2 for edit and 0 otherwise,
        // the same numbers as MusicInfo's MUSIC_FROM_CAPTURE and MUSIC_FROM_EDIT.
        int from;
        if (getContext() instanceof CaptureActivity) {
            from = 1;
        } else if (getContext() instanceof EditActivity) {
            from = 2;
        } else {
            from = 0;
        }
        ReportUtils.reportVideoBgm("local", action, 1, 0, from);
    }
}
