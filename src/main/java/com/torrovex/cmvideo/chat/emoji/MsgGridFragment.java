/*
 * Shows one page of emoji items in a GridView and reports taps. The layout, and the grid id looked
 * up in it, are both chosen from gifMode, which starts false. onViewCreated reads the items from
 * the "EMOJICONS_KEY" parcelable array in the fragment arguments, so the arguments must be set
 * before the view is created.
 */
package com.torrovex.cmvideo.chat.emoji;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.emoji.data.EmojiItem;
import com.torrovex.cmvideo.chat.emoji.event.EmojiFaceIconClickedEvent;

public class MsgGridFragment extends Fragment implements AdapterView.OnItemClickListener {
    private GridView gridView;
    IconMsgInputInterface inputInterface = null;
    private boolean gifMode = false;
    private EmojiItem[] emojis;

    @Override // android.support.v4.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view is inflated with no parent, so the container's layout params are not applied at
        // inflate time.
        return View.inflate(getActivity(), this.gifMode ? R.layout.gif_grid_view : R.layout.emoji_grid_view, null);
    }

    @Override // android.support.v4.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        // This id has to match the layout picked in onCreateView; both depend on gifMode, so
        // gifMode must not change between the two calls.
        this.gridView = (GridView) view.findViewById(this.gifMode ? R.id.gif_grid_view : R.id.emoji_grid_view);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("EMOJICONS_KEY")) {
            Parcelable[] parcelableArray = arguments.getParcelableArray("EMOJICONS_KEY");
            // After a restore the array may come back as a plain Parcelable[], so its items are
            // copied into a new EmojiItem[]. If it is missing, emojis stays null and the grid is empty.
            if (parcelableArray != null) {
                this.emojis = new EmojiItem[parcelableArray.length];
                System.arraycopy(parcelableArray, 0, this.emojis, 0, parcelableArray.length);
            }
        }
        // emojis is still null when the key or array is missing, and the adapter then falls back
        // to its own empty array.
        this.gridView.setAdapter(new MsgGridAdapter(view.getContext(), this.emojis, this.gifMode));
        this.gridView.setOnItemClickListener(this);
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // getItemAtPosition reads the EmojiItem from MsgGridAdapter.getItem at the tapped
        // position; the row id j is not read.
        new EmojiFaceIconClickedEvent((EmojiItem) adapterView.getItemAtPosition(i));
    }

    public interface IconMsgInputInterface {
    }
}
