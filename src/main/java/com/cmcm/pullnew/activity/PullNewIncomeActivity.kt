/*
 * Shows an income list fetched over HTTP. onResume calls requestIncomeList, which shows a loading
 * view and queues an IncomeListMsg; its callback packs the result code and object into a Message
 * for messageHandler, which hides loading and fills the adapter. The source extra read in onCreate
 * sets taskType, which chooses the title and is passed to both the request and the adapter. Empty
 * or failed results show the no-net view and hide the list; lists longer than five items are cut
 * to their first five.
 */
package com.cmcm.pullnew.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.cm.common.http.HttpManager
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.pullnew.adapter.PullNewIncomeListAdapter
import com.cmcm.pullnew.bean.BaseIncomeBean
import com.cmcm.pullnew.bean.InComeObjBean
import com.cmcm.pullnew.message.IncomeListMsg
import com.cmcm.shorts.R
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.view.presenter.NoNetViewPresenter

class PullNewIncomeActivity : BaseActivity() {
    private var noNetPresenter: NoNetViewPresenter? = null
    private var source: String? = null
    private var taskType: String? = null
    /**
     * Assigned only on a successful result, so showLimitedIncomeList must not run before one
     * arrives.
     */
    lateinit var incomeList: MutableList<BaseIncomeBean>
    @SuppressLint("HandlerLeak")
    val messageHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            hideLoading()
            if (msg?.what != null) {
                if (msg.what == incomeListWhat) {
                    // arg1 == 1 means the request succeeded
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj is InComeObjBean) {
                        incomeList = (msg.obj as InComeObjBean).list
                        if (incomeList.size == 0) {
                            noNetPresenter?.show()
                            findViewById<RecyclerView>(R.id.income_list).visibility = View.GONE
                        } else {
                            noNetPresenter?.hide()
                            findViewById<RecyclerView>(R.id.income_list).visibility = View.VISIBLE
                            // For example, 8 items show only the first 5, with expanded reset to
                            // false.
                            if (incomeList.size > 5) {
                                showLimitedIncomeList()
                            } else {
                                adapter.appendItems(incomeList, true)
                                // With five or fewer items there is nothing to expand, so the last
                                // row is redrawn after canExpand changes.
                                adapter.canExpand = false
                                adapter.notifyItemChanged(adapter.items.size - 1)
                            }
                        }
                    } else {
                        // On failure an empty list is passed with the same flag, and whether any
                        // rows remain is then read from adapter.items to choose between the no-net
                        // view and the list.
                        adapter.appendItems(ArrayList(), true)
                        if (adapter.items.isEmpty()) {
                            noNetPresenter?.show()
                            findViewById<RecyclerView>(R.id.income_list).visibility = View.GONE
                        } else {
                            noNetPresenter?.hide()
                            findViewById<RecyclerView>(R.id.income_list).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pull_new_income_layout)
        source = intent.getStringExtra(extraKey)
        // Kotlin's nullable equals returns false for a null source, so taskType stays null unless
        // the extra is exactly "daytask".
        if (source.equals("daytask", false)) {
            taskType = "coc"
        }
        findViewById<TextView>(R.id.titlebar_title).text = if (!TextUtils.isEmpty(taskType) && taskType.equals("coc", false)
        ) {
            getString(R.string.pull_new_day_task_today_coc)
        } else {
            getString(R.string.pull_new_income_income)
        }
        findViewById<RecyclerView>(R.id.income_list)?.layoutManager = LinearLayoutManager(this)
        adapter = PullNewIncomeListAdapter(this, taskType)
        findViewById<RecyclerView>(R.id.income_list)?.adapter = adapter
        findViewById<FrameLayout>(R.id.fl_back_icon).setOnClickListener { finish() }
        noNetPresenter = NoNetViewPresenter(findViewById(R.id.layout_no_net))
        noNetPresenter?.init()
        // Retry reissues the same request with the current taskType.
        noNetPresenter?.setOnRetryClickListener(View.OnClickListener {
            requestIncomeList()
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the activity returns to the foreground, not only on first creation.
        requestIncomeList()
    }

    fun requestIncomeList() {
        val msg = IncomeListMsg(taskType, object : AsyncActionCallback {
            override fun onResult(resultCode: Int, obj: Any?) {
                val message = Message.obtain()
                message.arg1 = resultCode
                message.obj = obj
                // Tags the message so the handler acts only on income-list results.
                message.what = incomeListWhat
                messageHandler.sendMessage(message)
            }
        })
        showLoading()
        HttpManager.getInstance().add(msg)
    }

    lateinit var adapter: PullNewIncomeListAdapter

    var expanded = false

    fun showLimitedIncomeList() {
        expanded = false
        // subList(0, 5) needs at least five items; it is only called when the list holds more than
        // five.
        adapter.appendItems(incomeList.subList(0, 5), true)
    }

    companion object {
        val incomeListWhat = 200
        val extraKey: String = "from_income_source"
    }
}
