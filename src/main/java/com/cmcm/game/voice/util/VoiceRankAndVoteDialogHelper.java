/*
 * Holds static references to the rank and vote dialogs and to the rank, game and ticket lists.
 * moveToTop reorders the rank list in place so that a given entry comes first. dismissAll closes
 * the dialogs and clears and nulls each list.
 */
package com.cmcm.game.voice.util;

import com.cmcm.game.voice.VoiceGame;
import com.cmcm.game.voice.model.Ticket;
import com.cmcm.game.voice.view.VoiceRankDialog;
import com.cmcm.game.voice.view.VoiceVoteDialogFragment;

import java.util.ArrayList;
import java.util.Comparator;

public class VoiceRankAndVoteDialogHelper
{
    private static VoiceRankDialog rankDialog;
    private static VoiceVoteDialogFragment voteDialog;
    private static ArrayList<VoiceGame.VoiceGameData> rankList;
    private static ArrayList<VoiceGame.VoiceGameData> gameList;
    private static ArrayList<Ticket> ticketList;

    public static void moveToTop(VoiceGame.VoiceGameData data) {
        if (rankList != null)
        {
            if (rankList.size() == 0) {
                return;
            }
            // Precondition: data must already be in rankList, because indexOf (which uses equals)
            // supplies the index that remove uses.
            int pos = rankList.indexOf(data);
            rankList.remove(pos);
            rankList.add(0, data);
        }
    }

    public static void dismissAll() {
        if(rankDialog != null) {
            rankDialog.dismiss();
            rankDialog = null;
        }
        // The vote dialog is dismissed and released only while it is visible. A hidden instance
        // stays referenced.
        if(voteDialog != null && voteDialog.isVisible()) {
            voteDialog.dismiss();
            voteDialog = null;
        }
        if(gameList != null) {
            gameList.clear();
            gameList = null;
        }
        if(ticketList != null) {
            ticketList.clear();
            ticketList = null;
        }
        if(rankList != null) {
            rankList.clear();
            rankList = null;
        }
    }

    /**
     * Orders entries by vote, highest first. For example, comparing votes 3 and 9 gives 9 - 3 = 6,
     * which puts the entry with 9 ahead.
     */
    private static Comparator<VoiceGame.VoiceGameData> rankComparator = new Comparator<VoiceGame.VoiceGameData>() {
        @Override
        public final int compare(VoiceGame.VoiceGameData a, VoiceGame.VoiceGameData b) {
            return b.vote - a.vote;
        }
    };
}
