/*
 * Drives a three-section RecyclerView for inviting friends: a header with the invite code and
 * reward figures, an info row about invite progress, and one row per invited friend, but only when
 * inviteBean.isDouble equals "1". Every row is bound from the single mutable inviteBean, so a
 * caller sets it and then notifies the adapter; with no bean the list is empty. View types come
 * from position alone (0 header, 1 info, 2 and up friends), and friend row n maps to
 * inviteFriendList[n - 2]. Holder constructors wire click listeners once, while onBindViewHolder
 * writes per-row data and tags that those listeners later read back. Follow toggles go through
 * FollowCommonManager, patch the matching friend's isRelation on the main thread, and then rebind
 * every row.
 */
package com.cmcm.pullnew.adapter

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.cm.common.run.MainThreadHandler
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.BloodEyeApplication
import com.cmcm.GlobalEnv
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.cmlive.activity.VideoDataInfo
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment
import com.cmcm.pullnew.activity.InviteFriendActivity
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.user.AnchorAct
import com.cmcm.user.account.AccountManager
import com.cmcm.user.adapter.FollowAdapter
import com.cmcm.user.dialog.FollowCommonManager
import com.cmcm.user.login.view.activity.LoginMainActivity
import com.cmcm.util.ToastUtils
import com.cmcm.view.RoundRectImageView
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.InviteFriendBean
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.InviteFriendInfoBean

/**
 * Uses the hosting activity for inflation, strings, the clipboard and fragment transactions; the
 * inner holders reach it and the adapter state through the outer instance.
 */
class InviteFriendAdapter(private val activity: InviteFriendActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View-type ids; getItemViewType returns them purely from position, so they must stay
     * distinct.
     */
    private val headViewType = 1
    private val infoViewType = 2
    private val friendViewType = 3

    /**
     * Reused across invites: showShareDialog creates it once, and later calls only reconfigure and
     * reshow it.
     */
    var shareDialog: ShareDialogFragment? = null
    /**
     * Sole data source; replacing it changes nothing on screen until the caller triggers a notify.
     */
    var inviteBean: InviteFriendBean? = null

    /**
     * Inflates one of three layouts; any type other than header or info falls through to the
     * friend layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == headViewType) {
            var itemV = LayoutInflater.from(activity).inflate(R.layout.zzdemo_activity_invite_friend_item_head, parent, false)
            BaseInfoHolder(itemV)
        } else if (viewType == infoViewType) {
            var itemV = LayoutInflater.from(activity).inflate(R.layout.zzdemo_activity_invite_friend_item_info, parent, false)
            ShowInfoHolder(itemV)
        } else {
            var itemV = LayoutInflater.from(activity).inflate(R.layout.zzdemo_activity_invite_friend_item_friend, parent, false)
            OtherShowHolder(itemV)
        }
    }

    /**
     * Example: with isDouble "1" and three friends this returns 5; with any other isDouble value
     * the friends are not counted even if the list is filled, leaving just header and info.
     */
    override fun getItemCount(): Int {
        if (null == inviteBean) {
            return 0
        }
        var count = 2;//head + info
        if (inviteBean!!.isDouble != "1") {
            return count
        }
        var friendList = inviteBean!!.inviteFriendList
        if (null != friendList) {
            count += friendList.size
        }
        return count
    }

    /**
     * Relies on getItemCount reserving positions 0 and 1 for header and info; every later position
     * is a friend row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return headViewType
        } else if (position == 1) {
            return infoViewType
        }
        return friendViewType
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header row: missing bean fields are passed straight through to the text and format
        // arguments.
        if (position == 0) {
            var baseInfoHolder = holder
            baseInfoHolder.itemView.findViewById<TextView>(R.id.invite_code_code).text = inviteBean?.inviteCode
            baseInfoHolder.itemView.findViewById<TextView>(R.id.invite_prize_cos).text = activity.resources.getString(R.string.invite_prize_cos, inviteBean?.fina)
            baseInfoHolder.itemView.findViewById<TextView>(R.id.invite_prize_speed).text = activity.resources.getString(R.string.invite_prize_speed, inviteBean?.progressRate)
            baseInfoHolder.itemView.findViewById<TextView>(R.id.invite_prize_prize).text = activity.resources.getString(R.string.invite_prize_prize, inviteBean?.rewordRate)
        } else if (position == 1) {
            var infoHolder = holder
            // Only isDouble "1" shows the progress bar; the else branch hides it and shows one of
            // two invite prompts.
            if (inviteBean?.isDouble == "1") {
                infoHolder.itemView.findViewById<TextView>(R.id.invite_no_title).text = activity.resources.getString(R.string.invite_no_title_double, inviteBean?.total)
                infoHolder.itemView.findViewById<TextView>(R.id.invite_no_invite).visibility = View.GONE
                infoHolder.itemView.findViewById<LinearLayout>(R.id.invite_progress).visibility = View.VISIBLE
                infoHolder.itemView.findViewById<TextView>(R.id.invite_progress_total).text = activity.getString(R.string.invite_progress_total, inviteBean?.dayTotal.toString())
                infoHolder.itemView.findViewById<TextView>(R.id.invite_progress_left).text = activity.getString(R.string.invite_progress_left, inviteBean?.dayLeft).toString()
                // The bar's width is forced to the screen width minus 70dp in pixels, and that
                // same width is read back below to place the pointer.
                var totalWidth = DimenUtils.getScreenWidth() - DimenUtils.dpToPx(70f)
                var layoutParams = infoHolder.itemView.findViewById<LinearLayout>(R.id.invite_progress).layoutParams
                layoutParams.width = totalWidth
                // progress complete: hide the pointer and the remaining count
                if (inviteBean?.dayTotal == inviteBean?.dayLeft) {
                    infoHolder.itemView.findViewById<ImageView>(R.id.invite_point).visibility = View.GONE
                    infoHolder.itemView.findViewById<TextView>(R.id.invite_progress_left).visibility = View.INVISIBLE
                    infoHolder.itemView.findViewById<View>(R.id.invite_point_left).visibility = View.GONE
                    return
                }
                // These three views are reset to visible because a recycled holder may still carry
                // the GONE or INVISIBLE state set by the completed case above.
                infoHolder.itemView.findViewById<ImageView>(R.id.invite_point).visibility = View.VISIBLE
                infoHolder.itemView.findViewById<TextView>(R.id.invite_progress_left).visibility = View.VISIBLE
                infoHolder.itemView.findViewById<View>(R.id.invite_point_left).visibility = View.VISIBLE
                inviteBean?.let {
                    var progessLeft = infoHolder.itemView.findViewById<LinearLayout>(R.id.invite_progress).layoutParams.width
                    // The pointer offset is the used share of the bar width, with integer
                    // division. Example: width 1000px, dayTotal 10, dayLeft 4 gives 1000 * 6 / 10
                    // = 600px.
                    var widthLeft = progessLeft * (it.dayTotal - it.dayLeft) / it.dayTotal

                    var arrows = infoHolder.itemView.findViewById<ImageView>(R.id.invite_point)
                    // The margin is applied only when the params support margins; otherwise the
                    // pointer keeps its layout position.
                    if (arrows.layoutParams is ViewGroup.MarginLayoutParams) {
                        var layoutMarginParams = arrows.layoutParams as ViewGroup.MarginLayoutParams
                        layoutMarginParams.leftMargin = widthLeft
                    }
                    var tvLeftSpace = infoHolder.itemView.findViewById<TextView>(R.id.invite_progress_left)
                    if (tvLeftSpace.layoutParams is ViewGroup.MarginLayoutParams) {
                        var layoutMarginParams = tvLeftSpace.layoutParams as ViewGroup.MarginLayoutParams
                        // The remaining-count label starts 26dp left of the pointer offset, so at
                        // an offset of 600px it sits at 600px minus that 26dp in pixels.
                        layoutMarginParams.leftMargin = widthLeft - DimenUtils.dpToPx(26f)
                    }
                }
            } else {
                infoHolder.itemView.findViewById<LinearLayout>(R.id.invite_progress).visibility = View.GONE
                // Chooses the prompt text pair by whether dayTotal is present and total is
                // positive; both branches keep the invite button visible.
                if (null != inviteBean && null != inviteBean?.dayTotal && inviteBean!!.total.toInt() > 0) {
                    infoHolder.itemView.findViewById<TextView>(R.id.invite_no_title).text = activity.getString(R.string.invite_no_title_ei)
                    infoHolder.itemView.findViewById<TextView>(R.id.invite_no_title_second).text = activity.getString(R.string.invite_no_title_ei_second)
                    infoHolder.itemView.findViewById<TextView>(R.id.invite_no_invite).visibility = View.VISIBLE
                } else {
                    infoHolder.itemView.findViewById<TextView>(R.id.invite_no_title).text = activity.getString(R.string.invite_no_title)
                    infoHolder.itemView.findViewById<TextView>(R.id.invite_no_title_second).text = activity.getString(R.string.invite_no_title_second)
                    infoHolder.itemView.findViewById<TextView>(R.id.invite_no_invite).visibility = View.VISIBLE
                }
            }
        } else {
            // Friend rows exist only when getItemCount counted the list, so this guard covers a
            // list that has since become null.
            if (null == inviteBean?.inviteFriendList) {
                return
            }
            var friendInfoHolder = holder
            // Subtracting the two fixed rows gives the list index; for example, position 2 binds
            // inviteFriendList[0].
            var friend = inviteBean?.inviteFriendList?.get(position - 2)
            friendInfoHolder.itemView.findViewById<RoundRectImageView>(R.id.inviteFriendItemHead).loadImage(friend?.face, R.drawable.invite_friend_head_bg_default)
            friendInfoHolder.itemView.findViewById<TextView>(R.id.inviteFriendItemName).text = friend?.nickname
            // A fresh ItemValue is built from isRelation on every bind; the follow button listener
            // reads and mutates this tagged object, and the next bind replaces it.
            var itemValue = FollowAdapter.ItemValue()
            // followed is true only when isRelation parses to 50001; a null isRelation yields
            // followType 0.
            itemValue.followed = (friend?.isRelation?.toInt() == 50001)
            itemValue.uid = friend?.uid
            itemValue.followType = friend?.isRelation?.toInt() ?: 0
            friendInfoHolder.itemView.findViewById<ImageView>(R.id.inviteFriendItemAdd).tag = itemValue
            // Avatar and name are tagged with the adapter position so handleFriendClick can find
            // the friend again.
            friendInfoHolder.itemView.findViewById<RoundRectImageView>(R.id.inviteFriendItemHead).tag = position
            friendInfoHolder.itemView.findViewById<TextView>(R.id.inviteFriendItemName).tag = position
            try {
                // Picks the follow button look from followType: 50008 and 50001 each get their own
                // icon on the gray background, and every other value gets the follow icon on the
                // yellow background.
                if (itemValue.followType == 50008) {
                    friendInfoHolder.itemView.findViewById<ImageView>(R.id.inviteFriendItemAdd).setImageResource(R.drawable.icon_list_friend)
                    friendInfoHolder.itemView.findViewById<ImageView>(R.id.inviteFriendItemAdd).setBackgroundResource(R.drawable.follow_gray_bg)
                } else if (itemValue.followType == 50001) {
                    friendInfoHolder.itemView.findViewById<ImageView>(R.id.inviteFriendItemAdd).setImageResource(R.drawable.icon_list_following)
                    friendInfoHolder.itemView.findViewById<ImageView>(R.id.inviteFriendItemAdd).setBackgroundResource(R.drawable.follow_gray_bg)
                } else {
                    friendInfoHolder.itemView.findViewById<ImageView>(R.id.inviteFriendItemAdd).setImageResource(R.drawable.follow)
                    friendInfoHolder.itemView.findViewById<ImageView>(R.id.inviteFriendItemAdd).setBackgroundResource(R.drawable.follow_yellow_bg)
                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Opens a profile for the clicked friend. The tag is the adapter position stored at bind time,
     * so index position - 2 is used; positions below 2 and a missing list return early.
     */
    fun handleFriendClick(v: View) {
        var position = v.tag as Int
        var friendList = inviteBean?.inviteFriendList
        if (null == friendList || position < 2) {
            return
        }
        var friend = friendList[position - 2]

        // Each handled isRelation value launches the friend's profile for a result with its own
        // request code (4 for 50009 and 50003, 3 for 50001, 17 for 50008). Clicking one's own
        // entry launches the current user's profile without a result, and any other value does
        // nothing.
        if (friend.isRelation.toInt() == 50009) {
            if (friend.uid != AccountManager.getInstance().uid) {
                AnchorAct.launchForResult(activity, friend.uid, 4)
            } else {
                AnchorAct.launch(activity, AccountManager.getInstance().uid, -1)
            }
        } else if (friend.isRelation.toInt() == 50001) {
            if (friend.uid != AccountManager.getInstance().uid) {
                AnchorAct.launchForResult(activity, friend.uid, 3)
            } else {
                AnchorAct.launch(activity, AccountManager.getInstance().uid, -1)
            }
        } else if (friend.isRelation.toInt() == 50008) {
            if (friend.uid != AccountManager.getInstance().uid) {
                AnchorAct.launchForResult(activity, friend.uid, 17)
            } else {
                AnchorAct.launch(activity, AccountManager.getInstance().uid, -1)
            }
        } else if (friend.isRelation.toInt() == 50003) {
            if (friend.uid != AccountManager.getInstance().uid) {
                AnchorAct.launchForResult(activity, friend.uid, 4)
            } else {
                AnchorAct.launch(activity, AccountManager.getInstance().uid, -1)
            }
        }
    }

    /**
     * Builds share content from the bean's dividendShareUrl and the current account's nickname,
     * then shows the shared dialog fragment. It returns early if the activity is not a
     * BaseActivity or the dialog is already added, so an open dialog is not shown twice.
     */
    fun showShareDialog() {
        if (activity !is BaseActivity) {
            return
        }
        val videoInfo = VideoDataInfo()
        videoInfo.shareUrl = inviteBean?.dividendShareUrl
        videoInfo.hasTwoText = true
        Uri.parse(videoInfo.shareUrl)
        val info = """"${AccountManager.getInstance().currentAccount.nickName}"邀请你加入"看小视频领奖励""""
        videoInfo.title = info
        videoInfo.captureUrl = "https://static.example/res/1d/9c/weixin.png"

        if (shareDialog?.isAdded ?: false) {
            return
        }
        // A new dialog is created only on the first call; later calls reuse the instance and
        // reassign shareType below, so the type follows the current carrier check even for a
        // reused dialog.
        if (shareDialog == null) {
            if (GlobalEnv.isChinaCarrier(activity)) {
                shareDialog = ShareDialogFragment.newInstance(546)
            } else {
                shareDialog = ShareDialogFragment.newInstance(547)
            }
        } else {
            activity.supportFragmentManager.beginTransaction().remove(shareDialog)
        }
        if (GlobalEnv.isChinaCarrier(activity)) {
            shareDialog?.shareType = 546
        } else {
            shareDialog?.shareType = 547
        }
        // These setters run before show, so the dialog opens with this call's video info.
        shareDialog?.shareFrom = 0
        shareDialog?.setVideoInfo(videoInfo)
        shareDialog?.show(activity.supportFragmentManager, "ShareDialog")
        // Reports one tracking event for each show that gets past the early returns.
        BaseTracerImpl("shorts_new_geren").putInt("action", 3).report()
    }

    /**
     * Header holder: copies the trimmed invite code to the clipboard with a toast and a tracking
     * call, opens the share dialog from the invite button, and swaps the header background when
     * the carrier check is false.
     */
    inner class BaseInfoHolder(itemV: View) : RecyclerView.ViewHolder(itemV) {
        init {
            itemV.findViewById<TextView>(R.id.invite_code_copy).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val cmb = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cmb.text = inviteBean?.inviteCode?.trim()
                    ToastUtils.showToast(activity.getString(R.string.invite_copy))
                    InviteFriendActivity.trackAction(4, 0)
                }
            })
            itemV.findViewById<TextView>(R.id.invite_code_invite).setOnClickListener((object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showShareDialog()
                }
            }))
            if (!GlobalEnv.isChinaCarrier(activity)) {
                itemV.findViewById<FrameLayout>(R.id.invite_head_bg).setBackgroundResource(R.drawable.invite_head_img_us)
            }
        }
    }


    /**
     * Info holder: its invite button opens the share dialog and records a tracking action.
     */
    inner class ShowInfoHolder(itemV: View) : RecyclerView.ViewHolder(itemV) {
        init {
            itemV.findViewById<TextView>(R.id.invite_no_invite).setOnClickListener((object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showShareDialog()
                    InviteFriendActivity.trackAction(3, 0)
                }
            }))
        }

    }

    /**
     * Friend holder: the follow button toggles follow state through FollowCommonManager, and
     * avatar and name clicks open the profile.
     */
    inner class OtherShowHolder(itemV: View) : RecyclerView.ViewHolder(itemV) {
        init {
            itemV.findViewById<ImageView>(R.id.inviteFriendItemAdd).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // When not logged in, this opens login and stops, leaving the tagged state
                    // untouched.
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 4)
                        return
                    }
                    val tag = v.tag
                    if (tag !is FollowAdapter.ItemValue) {
                        return
                    }
                    val itemValue = tag
                    // Tapping follow on oneself is ignored.
                    if (TextUtils.equals(AccountManager.getInstance().uid, itemValue.uid)) {
                        return
                    }
                    // The flag is flipped before the request so that it carries the desired state;
                    // for followType 50008 the request is always sent with followed false.
                    itemValue.followed = !itemValue.followed
                    if (itemValue.followType == 50008) {
                        itemValue.followed = false
                    }

                    FollowCommonManager.followWithItem(itemValue.uid, itemValue.followed, itemValue, object : FollowCommonManager.FollowCommonCallBack {
                        override fun onSuccess(result: Any?, result1: Boolean) {
                            // Ignores callbacks whose result is null, is not an ItemValue, or is
                            // not equal to the ItemValue read from the button at click time.
                            if (result == null || result !is FollowAdapter.ItemValue || result != tag) {
                                return
                            }
                            MainThreadHandler.post(object : Runnable {
                                override fun run() {
                                    // Status 4 undoes the early flip and shows the private-account
                                    // toast; the list data is left as it is.
                                    if (result.status == 4) {
                                        (tag as FollowAdapter.ItemValue).followed = !(tag as FollowAdapter.ItemValue).followed
                                        Toast.makeText(activity, activity.getString(R.string.follow_private_account),
                                                Toast.LENGTH_SHORT).show()
                                    } else {
                                        val friendList = inviteBean?.inviteFriendList
                                        if (null != friendList) {
                                            var targetUser: InviteFriendInfoBean? = null
                                            var followUser = result
                                            // Finds the first friend with the same uid; if none
                                            // matches, the list is only rebound.
                                            for (friend in friendList) {
                                                if (friend != null && friend.uid != null && TextUtils.equals(friend.uid, followUser.uid)) {
                                                    targetUser = friend
                                                    break
                                                }
                                            }
                                            if (targetUser == null) {
                                                notifyDataSetChanged()
                                                return
                                            }
                                            // Updates isRelation: a result with followType 50008
                                            // stores 50008; otherwise 50009 becomes 50001, and
                                            // 50001 or 50008 becomes 50009. Example: following a
                                            // 50009 friend stores "50001", and the rebind then
                                            // shows the 50001 icon.
                                            if (result.followType == 50008) {
                                                targetUser!!.isRelation = "50008"
                                            } else if (targetUser!!.isRelation.toInt() == 50009) {
                                                targetUser!!.isRelation = "50001"
                                            } else if (targetUser!!.isRelation.toInt() == 50001) {
                                                targetUser!!.isRelation = "50009"
                                            } else if (targetUser!!.isRelation.toInt() == 50008) {
                                                targetUser!!.isRelation = "50009"
                                            }
                                        }
                                    }
                                    // Rebinds every row so that each ItemValue is rebuilt from the
                                    // updated isRelation.
                                    notifyDataSetChanged()
                                }
                            })

                        }

                        override fun onFailure() {
                            MainThreadHandler.post(object : Runnable {
                                override fun run() {
                                    // On failure the flag is recomputed from followType, which
                                    // returns it to its value at bind time; no rebind happens.
                                    itemValue.followed = (itemValue.followType == 50001)
                                }
                            })
                        }

                    })
                }
            })
            itemV.findViewById<RoundRectImageView>(R.id.inviteFriendItemHead).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    handleFriendClick(v)
                }
            })
            itemV.findViewById<TextView>(R.id.inviteFriendItemName).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    handleFriendClick(v)
                }
            })
        }

    }

}
