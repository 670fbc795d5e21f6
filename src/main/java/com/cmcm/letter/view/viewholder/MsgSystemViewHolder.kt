/*
 * Row holder for system and notification messages. It binds its child views once, and a single
 * click handler serves the row, the header and the check text, each time reading the MessageBean
 * from the clicked view's tag. Row clicks are routed by sender id and message type, after which
 * the message is marked read and its row is redrawn through the fragment. One profile-link case is
 * the exception: it leaves the work to a callback and skips both steps.
 */
package com.cmcm.letter.view.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.cm.common.http.HttpManager
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.battle.BattleDetailActivity
import com.cmcm.bean.MessageBean
import com.cmcm.letter.Presenter.ApplyFriendCallback
import com.cmcm.letter.message.ApplyFriendMessage
import com.cmcm.letter.util.MsgRouteControl
import com.cmcm.letter.view.fragment.MsgRongFragment
import com.cmcm.shorts.R
import com.cmcm.user.AnchorAct
import com.cmcm.user.account.AccountManager
import com.cmcm.view.RoundRectImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

open class MsgSystemViewHolder(private val fragment: MsgRongFragment, view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener {

    @JvmField val timeText: TextView = view.findViewById(R.id.tv_time)
    @JvmField val contentText: TextView = view.findViewById(R.id.tv_content)
    @JvmField val checkText: TextView = view.findViewById(R.id.tv_check)
    @JvmField val avatarImage: ImageView = view.findViewById(R.id.rv)
    @JvmField val headerView: View = view.findViewById(R.id.header)
    @JvmField val checkImage: RoundRectImageView = view.findViewById(R.id.iv_check)
    @JvmField val titleText: TextView = view.findViewById(R.id.tv_title)
    @JvmField val imageCheckLayout: View = view.findViewById(R.id.rl_img_check)
    @JvmField val dotView: View = view.findViewById(R.id.v_dot)
    @JvmField val rootView: View = view.findViewById(R.id.ll_root)
    /**
     * Each holder builds its own options. The default icon is shown while loading, for an empty
     * uri and on failure, images are cached in memory and on disk, and the displayer rounds
     * corners with a radius of 90.
     */
    @JvmField val displayOptions : DisplayImageOptions = DisplayImageOptions.Builder().apply {
        showImageOnLoading(R.drawable.default_icon)
        showImageForEmptyUri(R.drawable.default_icon)
        showImageOnFail(R.drawable.default_icon)
        cacheInMemory(true)
        cacheOnDisk(true)
        displayer(RoundedBitmapDisplayer(90))
    }.build()

    /**
     * All three views share this holder's onClick, which tells them apart by view id.
     */
    init {
        rootView.setOnClickListener(this)
        headerView.setOnClickListener(this)
        checkText.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_root -> {
                // A click only counts if the view's tag holds a MessageBean; any other tag, or
                // none, makes the tap do nothing.
                if (v.tag == null || v.tag !is MessageBean) {
                    return
                }
                val messageBean: MessageBean = v.tag as MessageBean
                onMessageClick(v, messageBean)
            }

            R.id.header -> {
                if (v.tag == null || v.tag !is MessageBean) {
                    return
                }
                val messageBean: MessageBean = v.tag as MessageBean
                // With no user info on the header there is no profile to open, so the tap is
                // ignored.
                if (messageBean.getHeaderImgTextBean().getUserInfo() == null) return
                // Your own avatar opens your page through launch with -1; anyone else's opens
                // through start with 21.
                if (AccountManager.getInstance().getUid() == messageBean.getHeaderImgTextBean()
                                .getUserInfo().userId) {
                    AnchorAct.launch(fragment.context, AccountManager.getInstance().getUid(), -1)
                } else {
                    AnchorAct.start(fragment.activity, messageBean.getHeaderImgTextBean()
                            .getUserInfo().userId, null, 21)
                }
            }

            R.id.tv_check -> {
                if (v.tag == null || v.tag !is MessageBean) {
                    return
                }
                val messageBean: MessageBean = v.tag as MessageBean
                // The accept path needs every part of the header chain, a link of type 33 and an
                // unread message. If any one is missing, the tap behaves like a row click.
                if (messageBean.getHeaderImgTextBean() != null &&
                        messageBean.getHeaderImgTextBean().getUserInfo() != null &&
                        messageBean.getHeaderImgTextBean().getLinkTextBean() != null &&
                        messageBean.getHeaderImgTextBean().getLinkTextBean().getType() == 33 &&
                        messageBean.isUnread()) {
                    val userId = messageBean.getHeaderImgTextBean().getUserInfo().userId
                    val id = messageBean.getId()
                    val pos = messageBean.getPosition()
                    // Accept the friend request through the fragment's presenter
                    fragment.showLoading()
                    val presenter = fragment.presenter
                    // The request is only queued when the fragment has a presenter. The callback
                    // is given the message id and its list position.
                    if (presenter != null) {
                        HttpManager.getInstance().add(ApplyFriendMessage(userId,
                                ApplyFriendCallback(presenter, id, pos)))
                    }
                    // The agree event is reported even when no presenter was available.
                    BaseTracerImpl("shorts_private_agree").put("tuserid",
                            messageBean.getHeaderImgTextBean().getUserInfo().userId)
                            .report()
                } else {
                    onMessageClick(v, messageBean)
                }
            }
        }
    }

    /**
     * Routes a tapped message, then marks it read and redraws its row unless routing turned
     * refresh off.
     */
    private fun onMessageClick(v: View, messageBean: MessageBean) {
        var refresh = true
        // Passed to routeMessage as its fourth argument: 1 for an unread message, 2 for one
        // already read.
        val type = if (messageBean.isUnread()) 1 else 2
        // Messages from this sender open the battle detail for their majority id instead of being
        // routed.
        if (messageBean.getSid() == "909921756071329792") {
            BattleDetailActivity.start(v.context, messageBean.getMajorityId())
            BaseTracerImpl("shorts_battle_noty").put("battleid", messageBean.getMajorityId())
                    .put("types", 1).put("action", messageBean.getMajorityType()).report()
        } else if (messageBean.getSid() == "619437377882423296" || messageBean.getSid() == "910455040085852160") {
            when (messageBean.getType()) {
                2 -> {
                    MsgRouteControl.routeMessage(fragment.context,
                            messageBean.getLinkText(), 2, type)
                }

                // Type 5 routes the image text's skip target and does nothing when there is no
                // image text.
                5 -> {
                    if (messageBean.getImageText() != null) {
                        MsgRouteControl.routeMessage(fragment.context,
                                messageBean.getImageText().getSkip(), 2, type)
                    }
                }

                // Types 9 and 10 are handled the same way, routing the header's link bean.
                9 -> {
                    if (messageBean.getHeaderImgTextBean() != null) {
                        MsgRouteControl.routeMessage(fragment.context,
                                messageBean.getHeaderImgTextBean().getLinkTextBean(), 2, type)
                    }
                }

                10 -> {
                    if (messageBean.getHeaderImgTextBean() != null) {
                        MsgRouteControl.routeMessage(fragment.context,
                                messageBean.getHeaderImgTextBean().getLinkTextBean(), 2, type)
                    }
                }

                // Type 11 routes only when it is a profile link: user info is present and the link
                // type is 33. Otherwise it is just marked read and refreshed.
                11 -> {
                    if (messageBean.getHeaderImgTextBean() != null &&
                            messageBean.getHeaderImgTextBean().getUserInfo() != null &&
                            messageBean.getHeaderImgTextBean().getLinkTextBean() != null &&
                            messageBean.getHeaderImgTextBean().getLinkTextBean().getType()
                                    == 33) {
                        MsgRouteControl.routeMessage(fragment.context,
                                messageBean.getHeaderImgTextBean().getLinkTextBean(), 2,
                                type, object : MsgRouteControl.OnClickCallback {
                            // The user info is checked again because this runs later, when
                            // MsgRouteControl calls back.
                            override fun onClick() {
                                if (messageBean.getHeaderImgTextBean().getUserInfo() != null) {
                                    if (AccountManager.getInstance().getUid() ==
                                            messageBean.getHeaderImgTextBean().getUserInfo()
                                                    .userId) {
                                        AnchorAct.launch(fragment.context,
                                                AccountManager.getInstance().getUid(), -1)
                                    } else {
                                        AnchorAct.start(fragment.activity,
                                                messageBean.getHeaderImgTextBean().getUserInfo()
                                                        .userId, null, 21)
                                    }
                                }
                            }
                        })
                        // Here the route callback owns the follow-up, so this message is not
                        // marked read and its row is not redrawn.
                        refresh = false
                    }
                }
            }

        }

        // The stored record is updated by id before the bean's flag is cleared. Example: an unread
        // type-2 message from a routed sender gets routed with type 1, updateById(id) runs, unread
        // becomes false, and then its row is redrawn.
        if (messageBean.isUnread() && refresh) {
            fragment.updateById(messageBean.getId())
            messageBean.setUnread(false)
        }
        // Read messages are redrawn as well, so every routed tap except the type-11 callback case
        // refreshes its row.
        if (refresh) {
            fragment.refreshItemAt(messageBean.getPosition())
        }
    }
}
