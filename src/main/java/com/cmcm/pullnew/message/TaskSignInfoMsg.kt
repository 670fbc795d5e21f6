/*
 * Fetches the seven-day sign-in state and builds a SevenDaySignBean from it: the done flag, the
 * sign index, and one SignInfoBean per cycle entry, each holding its list of SignInfoMoneyBeans.
 * No query or body parameters are sent. onRawResultContent returns 1 with the filled bean as the
 * result object. It returns 2 with no result object for empty content, a non-200 status, an empty
 * cycle config or any parsing exception.
 */
package com.cmcm.pullnew.message

import android.text.TextUtils
import com.cmcm.pullnew.bean.SevenDaySignBean
import com.cmcm.pullnew.bean.SignInfoBean
import com.cmcm.pullnew.bean.SignInfoMoneyBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import org.json.JSONObject

class TaskSignInfoMsg(cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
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
        return ServerAddressUtils.PULL_NEW_TASK_SIGN_INFO
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }

    override fun onRawResultContent(content: String?): Int {
        if (TextUtils.isEmpty(content)) {
            return 2
        }

        // The bean is filled step by step and handed over only once the whole reply has parsed, so
        // a partly filled bean never becomes the result object.
        val mSignSevenDayBean = SevenDaySignBean()
        try {
            val jsonObj = JSONObject(content)
            val status = jsonObj.optInt("status")
            if (status == 200) {
                val jsonObject = jsonObj.getJSONObject("data")
                mSignSevenDayBean.setSignHasDone(jsonObject.getString("sign_hasDone"))
                mSignSevenDayBean.setSignIndex(jsonObject.getString("sign_index"))
                val jsonArray = jsonObject.getJSONArray("sign_cycle_config")
                // An empty sign_cycle_config counts as a failure even when the status is 200.
                if (jsonArray == null || jsonArray.length() == 0) {
                    return 2
                }

                val listArray = ArrayList<SignInfoBean>()
                val size = jsonArray.length()
                for (i in 0..size - 1) {
                    val dataObject = jsonArray.getJSONObject(i)

                    val signInfoBean = SignInfoBean()
                    signInfoBean.id = dataObject.getString("id")

                    // list is read with getJSONArray, so a cycle entry without it throws and fails
                    // the whole reply; a list that is present but empty leaves signInfo empty
                    // rather than null.
                    val js = dataObject.getJSONArray("list")

                    val signInfo = ArrayList<SignInfoMoneyBean>()

                    if (js != null && js.length() > 0) {
                        val sizeMoney = js.length()

                        for (j in 0..sizeMoney - 1) {
                            val jobj = js.getJSONObject(j)
                            val infoMoneyBean = SignInfoMoneyBean()
                            // All three money fields are required on each item; for example, two
                            // cycle entries with three items each give two SignInfoBeans holding
                            // three SignInfoMoneyBeans apiece.
                            infoMoneyBean.money = jobj.getString("money")
                            infoMoneyBean.moneyUnit = jobj.getString("money_unit")
                            infoMoneyBean.moneyUnitText = jobj.getString("money_unit_text")

                            signInfo.add(infoMoneyBean)
                        }
                    }

                    signInfoBean.setmSignInfoMoneyBeanList(signInfo)
                    listArray.add(signInfoBean)
                }

                mSignSevenDayBean.signListBean = listArray
            } else {
                return 2
            }
            // Only reached when the status is 200 and the bean has been filled.
            setResultObject(mSignSevenDayBean)
            return 1
        } catch (e: Exception) {
        }

        // Reached only after an exception, which is discarded.
        return 2
    }
}
