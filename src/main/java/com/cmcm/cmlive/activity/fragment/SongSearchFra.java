/*
 * Searches local music as the user types: each edit is split into words, and the words are built
 * into a selection string that loadLocalMusic runs in search mode. The string matches files whose
 * _data ends in .mp3 and whose title or artist contains any word. The soft keyboard is forced up
 * on resume while the fragment is visible. It is hidden when the fragment is hidden, paused,
 * destroyed or an item is dismissed, and on cancel. onPrepare returns the user to the host:
 * VideoEditActivity switches back to its local music fragment and clears the query, and
 * ShortVideoRecorderActivity receives musicInfo through applyMusic. Clearing the text also empties
 * the result list, because the text watcher handles empty input that way.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.view.adapter.SongAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralviria.recordlib.service.util.ClickBlocker;
import com.ralviria.recordlib.service.util.MediaEditHelper;

public class SongSearchFra extends SongLocalBaseFra implements View.OnClickListener {
    /**
     * 查询串|query string
     */
    String searchQuery = "";
    /**
     * Set in onCreateView; hideSoftInput reads it inside a try, so a call before the view exists
     * only logs the exception.
     */
    private EditText searchEditText;
    private View searchView;

    public static SongSearchFra newInstance(final SongSelectFra.MusicInfo info) {
        final SongSearchFra fra = new SongSearchFra();
        final Bundle b = new Bundle();
        b.putParcelable("param_music_info", info);
        fra.setArguments(b);
        return fra;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        searchView = inflater.inflate(R.layout.fra_short_vid_search_view,null);
        listView = (PullToRefreshListView) searchView.findViewById(R.id.local_music_search_list);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        //get search view
        searchEditText = (EditText) searchView.findViewById(R.id.local_music_search_view);
        //取消按钮
        searchView.findViewById(R.id.local_music_search_cancel).setOnClickListener(this);
        //all text change events are reported to this listener
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(final CharSequence s, final int st,
                                                final int count, final int after) {

            }

            @Override
            public final void onTextChanged(final CharSequence s, final int st,
                                            final int before, final int count) {

            }

            @Override
            public final void afterTextChanged(final Editable s) {
                // split(" +") merges runs of spaces. "  love song" gives ["", "love", "song"], and
                // the leading empty token is skipped below. All-space input such as "   " gives an
                // empty array, so it takes the clearing branch just as empty text does.
                final String keyword = String.valueOf(s);
                final String[] arr = keyword.split(" +");
                if (TextUtils.isEmpty(s) || arr.length == 0) {
                    // Empty input clears the results in place, then notifies and resets the
                    // adapter instead of querying.
                    bgmList.clear();
                    adapter.notifyDataSetChanged();
                    adapter.reset();
                    return;
                }

                final StringBuilder b = new StringBuilder();
                //把输入的句子tokenize了,每个词匹配标题或歌手
                for (int i = 0; i < arr.length; i++) {
                    final String s2 = arr[i];
                    if (TextUtils.isEmpty(s2))
                        continue;
                    // '/' is doubled first, so the slashes added for the later characters are not
                    // doubled again. The quote is doubled to stay inside the SQL literal. The
                    // wildcard and bracket characters get '/' as the escape, so "50%_off" becomes
                    // "50/%/_off".
                    final String s3 = s2.replace("/", "//").replace("'", "''").replace("[", "/[")
                            .replace("]", "/]").replace("%", "/%").replace("&", "/&")
                            .replace("_", "/_").replace("(", "/(").replace(")", "/)");
                    b.append("(title like '%").append(s3).append("%' escape '/') or (artist like '%")
                            .append(s3).append("%'  escape '/')");
                    // " or " is added only after a real term. Split leaves no trailing empty
                    // tokens, so the string never ends with a dangling " or ". For "a b" the
                    // result is four title/artist clauses joined by or.
                    if (i + 1 < arr.length) {
                        b.append(" or ");
                    }
                }

                // The word clauses are grouped in parentheses, so the .mp3 condition applies to
                // every one of them.
                searchQuery = "(_data like'%.mp3') and (" + b.toString() + ")";
                if (!TextUtils.isEmpty(searchQuery)) {//匹配动态查询
                    // The adapter is reset before each new search is loaded.
                    adapter.reset();
                    loadLocalMusic(true,searchQuery);
                    trackAction(2);
                }

            }
        });

        presenter = new BgmPresenter(getActivity(), new MediaEditHelper(getContext()));
        bgmList = presenter.bgmList;

        adapter = new SongAdapter(act, presenter, soundEditListener, musicInfo);
        musicInfo.index = -1;
        adapter.itemListener = itemClickListener;
        listView.setAdapter(adapter);

        return searchView;
    }

    /**
     * 隐软输入法
     */
    private void hideSoftInput(){
        try{
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // 当fragment的可见状态改变
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 隐藏的时候，隐藏软键盘
        if(hidden){
            hideSoftInput();
        }

    }
    // 当fragment出现时,弹出软键盘
    @Override
    public void onResume() {
        super.onResume();
        // isVisible is false while the fragment is hidden, so a hidden search fragment does not
        // bring up the keyboard on resume.
        if ( isVisible()){
            searchEditText.setFocusable(true);
            searchEditText.requestFocus();
            try{
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);

            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is also hidden on pause and destroy, so it does not stay open after the
        // screen goes away.
        hideSoftInput();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideSoftInput();
    }

    @Override
    public final void onPrepare() {
        super.onPrepare();
        if (act != null) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (act instanceof VideoEditActivity) {
                        VideoEditActivity atvt = (VideoEditActivity)act;
                        adapter.stopPlayback();
                        //切回本地音乐fragment
                        atvt.currentFragment = atvt.localMusicFragment;
                        //显示
                        atvt.showFragment();
                        onEditStarted();
                        restoreVolumes();
                    } else if (act instanceof ShortVideoRecorderActivity) {
                        ShortVideoRecorderActivity atvt = (ShortVideoRecorderActivity)act;
                        adapter.stopPlayback();
                        atvt.applyMusic(musicInfo);
                    }
                }
            });
        }
    }

    @Override
    protected final void onItemDismissed() {
        hideSoftInput();
    }

    /**
     * Setting the text to "" fires afterTextChanged with empty input, which clears bgmList and
     * resets the adapter, so this empties the results as well as the box.
     */
    @Override
    protected final void onEditStarted() {
        //清空就完了
        searchEditText.setText("");
    }

    //取消
    @Override
    public void onClick(View view) {
        if (ClickBlocker.shouldBlock()) return;
        switch (view.getId()) {
            // Cancel clears the query and its results first, hides the keyboard, then leaves
            // through the host's back handling.
            case R.id.local_music_search_cancel:
                //清空输入框
                onEditStarted();
                hideSoftInput();
                act.onBackPressed();
                break;
        }
    }


}
