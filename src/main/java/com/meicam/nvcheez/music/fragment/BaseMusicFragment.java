/*
 * Base for music list fragments: subclasses must handle download-state updates by URL and a play
 * flag, and relay user actions to the OnMusicViewControl host given through setOnMusicViewControl.
 * onBackPressed returns false unless a subclass overrides it.
 */
package com.meicam.nvcheez.music.fragment;

import com.cmcm.cmlive.activity.fragment.BaseFragment;
import com.meicam.nvcheez.music.bean.MusicBean;

public abstract class BaseMusicFragment extends BaseFragment {
    protected OnMusicViewControl onMusicViewControl;
    public abstract void updateDownState(String url,int state);

    public void setOnMusicViewControl(OnMusicViewControl onMusicViewControl) {
        this.onMusicViewControl = onMusicViewControl;
    }

    protected abstract void setPlayFlag(boolean b);


    public interface OnMusicViewControl {
        void chooseMusic(MusicBean musicBean);

        void changeMediaPlayerState();

        void changeMusic(int position, MusicBean musicBean);

        void downloadMusic(int position, MusicBean musicBean);

        void stopMusic();

        boolean isPlaying();

        boolean onBackPressed();
    }

    public boolean onBackPressed() {
        return false;
    }
}
