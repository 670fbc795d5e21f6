/*
 * Requests the daily sign-in task list and flattens the JSON reply into one ordered list of mixed
 * beans for the callback. The constructor registers the callback and then calls build().
 * onRawResultContent walks the data object section by section and appends one bean per section or
 * entry. Only a status 200 reply whose required parts all parse reaches setResultObject and
 * returns 1; anything else returns 2 with no result set. Both parameter getters return null, so no
 * GET or POST parameters are supplied.
 */
package com.cmcm.pullnew.message

import android.app.Activity
import android.text.TextUtils
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.pullnew.bean.DayTaskBean
import com.cmcm.pullnew.bean.DoubleInfoBean
import com.cmcm.pullnew.bean.FinaInfoBean
import com.cmcm.pullnew.bean.PickBthBean
import com.cmcm.pullnew.bean.PickBthItemBean
import com.cmcm.pullnew.bean.PickMoneyBean
import com.cmcm.pullnew.bean.SignInBean
import com.cmcm.pullnew.bean.WheelBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.cmcm.util.CloudConfigDefine
import org.json.JSONObject

/**
 *
 * @描述 获取每日签到信息会话
 *
 */
class DaySignInMsg(private val activity: Activity, private val cb: AsyncActionCallback) :
        SessionManager.BaseSessionHttpMsg2(false) {

    init {
        setCallback(cb)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.PULL_NEW_SIGN_IN_TASK_LIST
    }

    override fun getPostTextParam(): String? {
        return null
    }

    /**
     * Example: a reply with one fina_info entry, isDiskShow() false, no gift_list and two tasks
     * yields [DoubleInfoBean, FinaInfoBean, SignInBean, DayTaskBean, DayTaskBean], which is five
     * items.
     */
    override fun onRawResultContent(content: String?): Int {
        if (!TextUtils.isEmpty(content)) {
            try {
                val root = JSONObject(content)
                val status = root.optInt("status")
                if (status == 200) { // 请求成功
                    // Items differ in type and optional sections may be absent, so an item's
                    // position alone does not identify its section.
                    val all = ArrayList<Any>()
                    // data, double_info with its four strings, fina_info and sign_cycle_info are
                    // read with throwing getters. A missing one lands in the catch below, returns
                    // 2 and drops the partly built list.
                    val data = root.getJSONObject("data")
                    //1.double
                    val double_info = data.getJSONObject("double_info")
                    val is_double = double_info.getString("is_double")
                    val nickname = double_info.getString("nickname")
                    val reword_rate = double_info.getString("reword_rate")
                    val progress_rate = double_info.getString("progress_rate")
                    val double = DoubleInfoBean(is_double, nickname, reword_rate, progress_rate)
                    all.add(double)
                    //2.fina_info
                    val fina_info = data.getJSONArray("fina_info")
                    if (fina_info != null && fina_info.length() > 0) {
                        // One FinaInfoBean is appended per entry, in array order. Fields missing
                        // from an entry are read with optString and do not abort parsing.
                        for (i in 0 until fina_info.length()) {
                            val money = fina_info.getJSONObject(i).optString("money")
                            val money_unit = fina_info.getJSONObject(i).optString("money_unit")
                            val money_unit_text = fina_info.getJSONObject(i).optString("money_unit_text")
                            val logo = fina_info.getJSONObject(i).optString("logo")
                            val has_dividend = fina_info.getJSONObject(i).optString("has_dividend")
                            val finaInfo = FinaInfoBean(money, money_unit, money_unit_text, logo, has_dividend)
                            all.add(finaInfo)
                        }
                    }
                    //3.prize_wheel转盘可以摇奖的次数
                    val wheel = WheelBean(data.optString("prize_wheel"))
                    if (CloudConfigDefine.isDiskShow()) {
                        BaseTracerImpl("shorts_biground_show")
                                .putInt("action", 1)
                                .report()
                        all.add(wheel)
                    }

                    /**
                     * 4.大转盘集合
                     */
                    val array = data.optJSONArray("gift_list")
                    // task_hasDone is read from the top level of data, not from each gift entry,
                    // and is shared by the single PickBthBean built below.
                    val task_hasDone = data.optString("task_hasDone")
                    // An absent or empty gift_list adds nothing. Otherwise all entries go into one
                    // PickBthBean that holds one PickBthItemBean per entry.
                    if (array != null && array.length() > 0) {
                        val list = ArrayList<PickBthItemBean>()
                        for (i in 0 until array.length()) {
                            val temp = array.getJSONObject(i)
                            // Every gift entry must carry a list array: getJSONArray throws
                            // otherwise, and the whole response is rejected.
                            val listOld = temp.getJSONArray("list")
                            val list1 = ArrayList<PickMoneyBean>()
                            if (listOld != null && listOld.length() > 0) {
                                for (k in 0 until listOld.length()) {
                                    val pickMoneyBean = PickMoneyBean()
                                    pickMoneyBean.money = listOld.getJSONObject(k).optString("money")
                                    pickMoneyBean.money_unit = listOld.getJSONObject(k).optString("money_unit")
                                    pickMoneyBean.money_unit_text = listOld.getJSONObject(k).optString("money_unit_text")
                                    list1.add(pickMoneyBean)
                                }
                            }
                            val id = temp.optString("id")
                            val threshold = temp.optString("threshold")
                            // This is the gift entry's own string field. It is separate from the
                            // integer response status checked above.
                            val status = temp.optString("status")
                            list.add(PickBthItemBean(id, threshold, status, list1))
                        }
                        all.add(PickBthBean(task_hasDone, list))
                    }
                    //5.签到，连续签到天数，title text ongoing text
                    val sign_cycle_info = data.getJSONObject("sign_cycle_info")
                    // sign_index and sign_hasDone are required ints, unlike the optional task list
                    // that follows.
                    val sign_index = sign_cycle_info.getInt("sign_index")
                    val sign_hasDone = sign_cycle_info.getInt("sign_hasDone")
                    val description_primary = sign_cycle_info.getString("description_primary")
                    val description_secondary = sign_cycle_info.getString("description_secondary")
                    val sign = SignInBean(sign_index, sign_hasDone, description_primary, description_secondary)
                    all.add(sign)
                    //6.每日任务
                    val list = data.optJSONArray("list")
                    // Tasks are optional. Each entry becomes one DayTaskBean, and optInt gives 0
                    // for any missing numeric field.
                    if (list != null && list.length() > 0) {
                        for (i in 0 until list.length()) {
                            val type_id = list.getJSONObject(i).optString("type_id")
                            val name = list.getJSONObject(i).optString("name")
                            val finish_status = list.getJSONObject(i).optInt("finish_status")
                            val threshold = list.getJSONObject(i).optInt("threshold")
                            val day_limit = list.getJSONObject(i).optInt("day_limit")
                            val day_count = list.getJSONObject(i).optInt("day_count")
                            val money_value = list.getJSONObject(i).optString("money_value")
                            val description_primary = list.getJSONObject(i).optString("description_primary")
                            val description_secondary = list.getJSONObject(i).optString("description_secondary")
                            val description_button = list.getJSONObject(i).optString("description_button")
                            val jump = list.getJSONObject(i).optInt("jump")
                            val symbol = list.getJSONObject(i).optString("symbol")
                            all.add(DayTaskBean(type_id, name, finish_status, threshold, day_limit,
                                    day_count, money_value, description_primary, description_secondary,
                                    description_button, jump, symbol))
                        }
                    }
                    // The result is set only after every required section has parsed, so the
                    // callback receives the whole flat list.
                    setResultObject(all)
                    return 1
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reached for empty content, a status other than 200, or any exception during parsing.
        return 2
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }

}
