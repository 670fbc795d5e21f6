/*
 * Shows one page of up to eight vote candidates in a GridView and forwards item taps to the
 * listener given to newInstance. The list and listener are plain fields set by newInstance, and
 * onViewCreated binds the adapter to them.
 */
package com.cmcm.game.voice.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cmcm.game.voice.VoiceGame;
import com.cmcm.game.voice.adapter.VoiceVoteAdapter;
import com.cmcm.shorts.R;

import java.util.ArrayList;

public class VoiceVoteGridFragemnt extends Fragment implements VoiceVoteAdapter.OnVoteViewClickListener {

    private ArrayList<VoiceGame.VoiceGameData> gameDataList;

    private OnVoteItemClickListener itemClickListener;

    private GridView gridView;

    private VoiceVoteAdapter voteAdapter;


    /**
     * Factory used by the dialog. It stores the page's candidates and callback directly on the
     * instance, not in arguments.
     */
    public static VoiceVoteGridFragemnt newInstance(ArrayList<VoiceGame.VoiceGameData> gameDataList,
                                                    OnVoteItemClickListener listener) {
        VoiceVoteGridFragemnt fragment = new VoiceVoteGridFragemnt();
        fragment.gameDataList = gameDataList;
        fragment.itemClickListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the grid is looked up and bound afterwards in onViewCreated.
        return View.inflate(getActivity(), R.layout.gift_grid_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        gridView = ((GridView) view.findViewById(R.id.gift_grid_view));
        voteAdapter = new VoiceVoteAdapter(view.getContext(), gameDataList);
        voteAdapter.listener = this;
        gridView.setAdapter(voteAdapter);
    }

    @Override
    public final void onVoteClick(VoiceGame.VoiceGameData data) {
        // Taps pass straight through to the listener; with no listener they are dropped.
        if (itemClickListener != null) {
            itemClickListener.onVoteClick(data);
        }
    }

    public static abstract interface OnVoteItemClickListener {
        public abstract void onVoteClick(VoiceGame.VoiceGameData data);
    }

}
