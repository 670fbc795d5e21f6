/*
 * Holds share text, tip text and a source flag, 0 for the guess game and 1 for the trivia game and
 * defaulting to 0, with show and send probabilities fixed at 1.
 */
package com.cmcm.game.trivia.message;

import android.annotation.SuppressLint;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

@SuppressLint("ParcelCreator")
public class GuessShareMsgContent extends BaseContent {
    

    // 猜图游戏分享
    public static final int SHARE_FROM_GUESS_GAME = 0;
    // 答题游戏分享
    public static final int SHARE_FROM_TRIVIA_GAME = 1;

    // 分享来源
    public int shareFrome = SHARE_FROM_GUESS_GAME;

    // 分享内容
    public String shareTxt;

    // 提示内容
    public String tipTxt;

    @Override
    public double probabilityOfShow(int i) {
        return 1.0d;
    }

    @Override
    public double probabilityOfSend(int i) {
        return 1.0d;
    }

}
