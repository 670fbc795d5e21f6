/*
 * Shows a user's music in a RecyclerView, with one header row at adapter position 0 and each
 * UserMusic one position below its list index. onBindViewHolder fills each item row and shows or
 * hides its playing, loading, retry and use views based on playState. It also writes the adapter
 * position into the tags of the clickable views. Click listeners created in MusicViewHolder call
 * companion functions that turn that tag back into a list index, ignore out-of-range indexes and
 * pass the item to UserMusicAdapterCallback. A play click stores selectedPosition, which
 * startPlaying later reads to mark that item as playing.
 */
package com.cmcm.user.personal.adapter

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cmcm.gethermusic.GatherMusicActivity
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.shortvideo.view.ui.TailorBar
import com.cmcm.user.personal.bo.UserMusic
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

import java.text.DecimalFormat

class UserMusicAdapter(private val context: Context, private val callback: UserMusicAdapterCallback) : RecyclerView.Adapter<UserMusicAdapter.MusicViewHolder>() {

    var musicList = ArrayList<UserMusic>()
    /**
     * Index into musicList (not an adapter position) of the last item a play request was sent for;
     * stays -1 until the first one.
     */
    var selectedPosition = -1
    /**
     * Receives the old selectedPosition each time a play request moves the selection.
     */
    var previousPosition = -1
    /**
     * Top padding in pixels given to the header's no_data_layout each time the header is bound.
     */
    var headerHeight = 0
    /**
     * Controls noDataView in the header; a change shows only after position 0 is bound again.
     */
    var showNoDataView = false
    /**
     * Groups digits, so 12345 is shown as 12,345 (the separator follows the default locale).
     */
    private val countFormat = DecimalFormat(",###")

    companion object {

        private const val HEADER = 0
        private const val ITEM = 1

        // The tag holds the adapter position, so tag 3 means list index 2. States 0, 1 and 4 send
        // a play request and move the selection. States 2 and 3 send a stop request. Any other
        // state does nothing.
        fun onItemClick(adapter: UserMusicAdapter, v: View) {
            val pos = v.tag as Int
            val realPos = pos - 1
            if (realPos < 0 || realPos >= adapter.musicList.size) {
                return
            }

            val musicObj = adapter.musicList.get(realPos)

            if (musicObj.playState == 1 || musicObj.playState == 4 || musicObj.playState == 0) {
                adapter.callback.onPlayRequest(musicObj)
                adapter.previousPosition = adapter.selectedPosition
                adapter.selectedPosition = realPos
            } else if (musicObj.playState == 2 || musicObj.playState == 3) {
                adapter.callback.onStopRequest(musicObj)
            }
        }

        // Starts GatherMusicActivity for the tapped item's musicId, passing the literal 2, and
        // then notifies the callback.
        fun onGatherClick(adapter: UserMusicAdapter, v: View) {
            val pos = v.tag as Int
            val realPos = pos - 1
            if (realPos < 0 || realPos >= adapter.musicList.size) {
                return
            }

            val musicObj = adapter.musicList.get(realPos)
            GatherMusicActivity.launchFromSource(adapter.context, musicObj.musicId, 2)
            adapter.callback.onGatherRequest(musicObj)
        }

        // Sends the tapped item to onUseRequest; tags that map outside musicList are ignored, as
        // in the other handlers.
        fun onUseClick(adapter: UserMusicAdapter, v: View) {
            val pos = v.tag as Int
            val realPos = pos - 1
            if (realPos < 0 || realPos >= adapter.musicList.size) {
                return
            }

            val musicObj = adapter.musicList.get(realPos)
            adapter.callback.onUseRequest(musicObj)
        }
    }


    override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
        // The header row only sets its padding and no-data visibility, then returns before any
        // list index is computed.
        if (position == 0) {
            StringBuilder("onBindViewHolder mHeaderHeight ").append(headerHeight).append(" mShowNoDataView ").append(showNoDataView)
            holder.itemView?.findViewById<FrameLayout>(R.id.no_data_layout)?.setPadding(0, headerHeight, 0, 0)
            if (showNoDataView) {
                holder.itemView?.findViewById<LinearLayout>(R.id.noDataView)?.visibility = View.VISIBLE
            } else {
                holder.itemView?.findViewById<LinearLayout>(R.id.noDataView)?.visibility = View.GONE
            }

            return
        }

        // Position 0 is the header, so list items are shifted by one
        val realPos = position - 1
        val musicObj = musicList.get(realPos)
        StringBuilder("pos ").append(position).append(' ').append(musicObj.toString())
        holder.itemView?.findViewById<TextView>(R.id.name)?.text = musicObj.name
        // video_num goes through countFormat and is then placed into the video_count_used string.
        holder.itemView?.findViewById<TextView>(R.id.author)?.text = String.format(context.getString(R.string.video_count_used), countFormat.format(musicObj.video_num))

        // length is multiplied by 1000 before formatting, so a length of 12.5 is passed as 12500.
        holder.itemView?.findViewById<TextView>(R.id.duration)?.text = TailorBar.formatTime((musicObj.length * 1000f).toLong());
        ImageLoader.getInstance().displayImage(musicObj.image, holder.itemView?.findViewById<ImageView>(R.id.music_cover), displayOptions)

        // Every handled state sets all four views because holders are reused. A state outside 0 to
        // 4 leaves whatever an earlier bind set.
        when (musicObj.playState) {
            0, 1 -> {
                holder.itemView?.findViewById<FrameLayout>(R.id.music_playing)?.visibility = View.GONE
                holder.itemView?.findViewById<FrameLayout>(R.id.music_loading)?.visibility = View.GONE
                holder.itemView?.findViewById<FrameLayout>(R.id.music_retry)?.visibility = View.GONE
                holder.itemView?.findViewById<FrameLayout>(R.id.btnUse)?.visibility = View.GONE
            }
            2 -> {
                holder.itemView?.findViewById<FrameLayout>(R.id.music_playing)?.visibility = View.VISIBLE
                holder.itemView?.findViewById<FrameLayout>(R.id.music_loading)?.visibility = View.GONE
                holder.itemView?.findViewById<FrameLayout>(R.id.music_retry)?.visibility = View.GONE
                holder.itemView?.findViewById<FrameLayout>(R.id.btnUse)?.visibility = View.VISIBLE
            }
            3 -> {
                holder.itemView?.findViewById<FrameLayout>(R.id.music_playing)?.visibility = View.GONE
                holder.itemView?.findViewById<FrameLayout>(R.id.music_loading)?.visibility = View.VISIBLE
                holder.itemView?.findViewById<FrameLayout>(R.id.music_retry)?.visibility = View.GONE
                holder.itemView?.findViewById<FrameLayout>(R.id.btnUse)?.visibility = View.VISIBLE
            }
            4 -> {
                holder.itemView?.findViewById<FrameLayout>(R.id.music_playing)?.visibility = View.GONE
                holder.itemView?.findViewById<FrameLayout>(R.id.music_loading)?.visibility = View.GONE
                holder.itemView?.findViewById<FrameLayout>(R.id.music_retry)?.visibility = View.VISIBLE
                holder.itemView?.findViewById<FrameLayout>(R.id.btnUse)?.visibility = View.GONE
            }
        }

        // The adapter position, not the list index, is stored here; the companion handlers
        // subtract one from it.
        holder.itemView?.findViewById<LinearLayout>(R.id.music_item)?.tag = position
        holder.itemView?.findViewById<FrameLayout>(R.id.music_user_button_container)?.tag = position
        holder.itemView?.findViewById<FrameLayout>(R.id.btnUse)?.tag = position
    }

    override fun getItemCount(): Int {
        // Adds one row for the header, so an empty list still shows the header.
        return musicList.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
        if (viewType == HEADER) {
            return MusicViewHolder(LayoutInflater.from(context).inflate(R.layout.user_music_list_header, parent, false), HEADER)
        }

        return MusicViewHolder(LayoutInflater.from(context).inflate(R.layout.user_music_item, parent, false), ITEM)
    }

    /**
     * Each position becomes its own view type, so holders are pooled per position. Only position 0
     * equals HEADER, and onCreateViewHolder treats every other type as an item.
     */
    override fun getItemViewType(position: Int): Int {
        return position

    }

    /**
     * Listeners are attached once, when the holder is created. They read the view's tag at click
     * time, so they act on whatever position the latest bind wrote.
     */
    inner class MusicViewHolder(itemView: View, type: Int) : RecyclerView.ViewHolder(itemView) {
        init {
            when (type) {
                HEADER -> {

                }
                else -> {
                    itemView.findViewById<LinearLayout>(R.id.music_item).setOnClickListener {
                        UserMusicAdapter.Companion.onItemClick(this@UserMusicAdapter, it)
                    }
                    itemView.findViewById<FrameLayout>(R.id.music_user_button_container).setOnClickListener {
                        UserMusicAdapter.Companion.onGatherClick(this@UserMusicAdapter, it)
                    }
                    itemView.findViewById<FrameLayout>(R.id.btnUse).setOnClickListener {
                        UserMusicAdapter.Companion.onUseClick(this@UserMusicAdapter, it)
                    }
                }
            }
        }
    }

    /**
     * Sets the selected item to state 2 and refreshes adapter row selectedPosition + 1, which
     * accounts for the header. A play click must come first, because at -1 the list index is out
     * of range.
     */
    fun startPlaying() {
        StringBuilder("toPlay pos ").append(selectedPosition)
        musicList[selectedPosition].playState = 2
        notifyItemChanged(selectedPosition + 1)
    }

    /**
     * Images are cached in memory and on disk, decoded as RGB_565 and drawn with corners rounded
     * by 5 dp.
     */
    private val displayOptions: DisplayImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(RoundedBitmapDisplayer(DimenUtils.dpToPx(5f)))
            .build()
}
