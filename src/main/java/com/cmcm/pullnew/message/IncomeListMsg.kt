/*
 * Loads the income list from PULL_NEW_INCOME_LIST and flattens it into rows for
 * PullNewIncomeListAdapter. The optional type decides two things together: whether a signed body
 * is posted, and whether the header row uses TYPE_TOP or TYPE_COC_TOP. On status 200,
 * onRawResultContent builds one TopIncomeBean header. It then adds either one TYPE_EMPTY
 * placeholder or one TYPE_ITEM row per list entry, wraps the rows in an InComeObjBean and returns
 * 1. Anything else returns 2.
 */
package com.cmcm.pullnew.message

import android.text.TextUtils
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.pullnew.adapter.PullNewIncomeListAdapter
import com.cmcm.pullnew.bean.BaseIncomeBean
import com.cmcm.pullnew.bean.InComeItemBean
import com.cmcm.pullnew.bean.InComeObjBean
import com.cmcm.pullnew.bean.TopIncomeBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.torrovex.cmvideo.chat.SignatureGen
import org.json.JSONObject

class IncomeListMsg(private val type: String?, private val callback: AsyncActionCallback)
    : SessionManager.BaseSessionHttpMsg2(false) {
    init {
        setCallback(callback)
        build()
    }

    /**
     * A body is posted only when type contains coc. A null, empty or other type sends no body,
     * which matches the TYPE_TOP choice made when parsing.
     */
    override fun getPostTextParam(): String? = if(TextUtils.isEmpty(type) || !type!!.contains("coc")) null else
            SignatureGen.sign(HashMap<String, String?>().apply {
                this["type"] = type })

    override fun getGetTextParam(): MutableMap<String, String>? = null



    override fun getBaseUrl(): String = ServerAddressUtils.PULL_NEW_INCOME_LIST

    override fun onRawResultContent(s: String?): Int {
        if (!TextUtils.isEmpty(s)) {
            try {
                val json = JSONObject(s)
                // optInt gives 0 when status is missing or not a number, so such replies return 2
                // without a result object.
                if (json.optInt("status") == 200) {
                    val incomes = ArrayList<BaseIncomeBean>()
                    val data = json.optJSONObject("data")
                    val top = TopIncomeBean()
                    top.money_today = data.optString("money_today")
                    top.money_total = data.optString("money_total")
                    top.rate = data.optString("rate")
                    if (top.money_today != null && top.money_total != null) {
                        // Sends the total and today's income to the shorts_myincome tracer with
                        // action 3 whenever both amounts are non-null.
                        BaseTracerImpl("shorts_myincome")
                                .set("action","3")
                                .set("myincome", top.money_total)
                                .set("todayincome", top.money_today)
                                .report()
                    }
                    top.invitecode = data.optString("invitecode")
                    top.type = if(TextUtils.isEmpty(type) || !type!!.contains("coc")) PullNewIncomeListAdapter.TYPE_TOP else PullNewIncomeListAdapter.TYPE_COC_TOP
                    // The header is added first, so it stays at position 0 ahead of every other
                    // row.
                    incomes.add(top)
                    val list = data.optJSONArray("list")
                    // An empty list still gives the adapter two rows: the header and a TYPE_EMPTY
                    // placeholder. For example, three entries skip the placeholder and give four
                    // rows.
                    if (list.length() <= 0) {
                        val e = InComeItemBean()
                        e.type = PullNewIncomeListAdapter.TYPE_EMPTY
                        incomes.add(e)
                    }
                    for (i in 0 until list.length()) {
                        val item = InComeItemBean()
                        val jsonObject = list.optJSONObject(i)
                        item.description = jsonObject.optString("description")
                        item.money = jsonObject.optString("money")
                        item.time = jsonObject.optString("time")
                        item.type = PullNewIncomeListAdapter.TYPE_ITEM
                        incomes.add(item)
                    }
                    val bean = InComeObjBean(incomes)
                    setResultObject(bean)
                    return 1
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return 2
    }
}
