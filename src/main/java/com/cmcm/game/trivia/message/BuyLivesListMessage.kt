/*
 * Fetches the list of lives that can be bought and parses it into a BuyListBean. The init block
 * registers the callback and calls build(); onRawResultContent sets the parsed bean as the result
 * object.
 */
package com.cmcm.game.trivia.message

import android.text.TextUtils
import com.cmcm.game.trivia.data.BuyListBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import org.json.JSONArray
import org.json.JSONObject

class BuyLivesListMessage(cb: AsyncActionCallback) : BaseTriviaMessage(false) {
    private var mCallback: AsyncActionCallback

    public override fun getBaseUrl(): String = ServerAddressUtils.QUERY_TRIVIA_LIEFTS_LIST

    protected override fun getExtraParams(): HashMap<String, String> {
            val params = HashMap<String, String>()
            params["pro_id"] = "2"
            return params
        }

    public override fun getGetTextParam(): Map<String, String>? = null

    /**
     * Returns 1 only when the reply parses and its status is 200. A missing data object or a list
     * entry that is not an object throws, is caught and leaves 2 with no result set.
     */
    public override fun onRawResultContent(result: String?): Int {

        var status = 2
        if (!TextUtils.isEmpty(result)) {
            try {
                val json = JSONObject(result)
                if (json.optInt("status") == 200) {
                    val data: JSONObject = json.getJSONObject("data")
                    val listBean: BuyListBean = BuyListBean()
                    listBean.selfMoney = data.optString("self_money")
                    // optString and optInt fall back to empty text and 0 when a field is absent.
                    listBean.moneyUnit = data.optInt("money_unit")
                    listBean.moneyUnitText = data.optString("money_unit_text")

                    val items: MutableList<BuyListBean.Companion.ItemBean> = ArrayList()
                    // A missing or empty list yields an empty items list; for example
                    // [{"money":"10","life":1},{"money":"25","life":3}] gives two ItemBeans with
                    // lives 1 and 3.
                    var array: JSONArray? = data.optJSONArray("list")
                    if (array != null && array.length() > 0) {
                        for (i in 0..array.length() - 1) {
                            val bean: BuyListBean.Companion.ItemBean = BuyListBean.Companion.ItemBean()
                            bean.money = array.getJSONObject(i).optString("money")
                            bean.life = array.getJSONObject(i).optInt("life")
                            items.add(bean)
                        }
                    }
                    listBean.items = items

                    setResultObject(listBean)
                    status = 1
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return status
    }

    init {
        mCallback = cb
        setCallback(mCallback)
        build()
    }
}
