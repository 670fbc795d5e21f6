/*
 * Requests one page of the invite-friend list and turns the JSON reply into an InviteFriendBean
 * that becomes the result object for the registered callback. The constructor stores the callback
 * and calls setCallback before build(), so both the page index and the callback are set when
 * build() runs. getGetTextParam supplies the query and getPostTextParam supplies no body.
 * onRawResultContent parses the reply and returns 1 after setting the result object, or 2 on any
 * failure.
 */
package com.cmcm.pullnew.message

import android.text.TextUtils
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.InviteFriendBean
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.InviteFriendInfoBean
import org.json.JSONObject

class TaskInviteFriendMsg(private val pageIndex: Int, cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(true) {
    private val resultCallback: AsyncActionCallback

    init {
        resultCallback = cb
        setCallback(resultCallback)
        build()
    }

    override fun getPostTextParam(): String? {
        return null
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.TASK_GETRATEFRIEND
    }

    override fun getGetTextParam(): Map<String, String> {
        val getPairs: MutableMap<String, String> = HashMap<String, String>()
        getPairs["page"] = pageIndex.toString()
        // The page size is fixed, so pageIndex 3 sends page=3 and pageSize=20; the reply sends
        // page and pageSize back, and they are kept as strings.
        getPairs["pageSize"] = "20"
        return getPairs
    }

    override fun onRawResultContent(content: String?): Int {
        if (TextUtils.isEmpty(content)) {
            return 2
        }
        try {
            // The status is read as a string and then parsed, so a non-numeric status throws, ends
            // in the catch and gives 2.
            val status = Integer.valueOf(JSONObject(content).getString("status"))
            if (status == null || status.toInt() != 200) {
                return 2
            }
            val dataObject = JSONObject(content).getJSONObject("data")
            // Each field from here down is read with a getter that throws when the key is missing,
            // so one absent key fails the whole reply with 2 and no result object.
            val isDouble = dataObject.getString("is_double")
            val fina = dataObject.getString("fina")
            val rewordRate = dataObject.getString("reword_rate")
            val progressRate = dataObject.getString("progress_rate")
            val inviteCode = dataObject.getString("invite_code")
            val friendList = dataObject.getJSONObject("friend_list")
            val dayTotal = dataObject.getInt("day_total")
            val dayLeft = dataObject.getInt("day_left")
            val dividendShareurl = dataObject.getString("dividend_shareurl")
            val hasnext = friendList.getString("hasnext")
            val total = friendList.getString("total")
            val page = friendList.getString("page")
            val pageSize = friendList.getString("pageSize")
            val listArray = friendList.getJSONArray("list")
            // An empty friend list still counts as success, but the bean gets null as its list
            // instead of an empty list.
            if (listArray == null || listArray.length() == 0) {
                setResultObject(InviteFriendBean(isDouble, fina, rewordRate, progressRate, inviteCode, hasnext, total, dayTotal, dayLeft, dividendShareurl, null, page, pageSize))
                return 1
            }
            val list = ArrayList<InviteFriendInfoBean>()
            val size = listArray.length()
            // The range runs from 0 to size - 1, so a reply with 3 friends builds 3
            // InviteFriendInfoBeans in server order.
            for (i in 0..size - 1) {
                val friendInfo = listArray.getJSONObject(i)
                val uid = friendInfo.getString("uid")
                val isRelation = friendInfo.getString("is_relation")
                val nickname = friendInfo.getString("nickname")
                val face = friendInfo.getString("face")
                list.add(InviteFriendInfoBean(uid, isRelation, nickname, face))
            }
            setResultObject(InviteFriendBean(isDouble, fina, rewordRate, progressRate, inviteCode, hasnext, total, dayTotal, dayLeft, dividendShareurl, list, page, pageSize))
            return 1
        } catch (e: Exception) {

        }

        // Reached only when parsing threw; the exception is dropped without logging.
        return 2
    }
}
