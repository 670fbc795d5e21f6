/*
 * Lets an object supply a SongSelectFra.MusicInfo to its callers.
 */
package com.cmcm.cmlive.activity;

import com.cmcm.cmlive.activity.fragment.SongSelectFra;

public interface IMusicInfo {
    SongSelectFra.MusicInfo getMusicInfo();
}
