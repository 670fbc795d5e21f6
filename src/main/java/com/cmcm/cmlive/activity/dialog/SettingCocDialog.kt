/*
 * Lets the user type a new coc price, normalizes it and sends it as an ImSetPriceMsg through
 * HttpManager. The input takes focus and the keyboard opens as soon as the dialog is built. The
 * sending flag blocks further confirms until the async callback finishes, and results are posted
 * to the main thread before any toast or dismiss. On success the caller is told through
 * SettingCocCallBack. dismiss clears that callback, so a result arriving after a cancel reaches no
 * one.
 */
package com.cmcm.cmlive.activity.dialog

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.cm.common.http.HttpManager
import com.cm.common.run.MainThreadHandler
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.bean.ImGetPirceBean
import com.cmcm.cmlive.activity.model.ImSetPriceMsg
import com.cmcm.shorts.R
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.util.NetworkUtil

/**
 * cocMax and cocMin only fill the hint text shown to the user.
 */
class SettingCocDialog(context: Context, var callBack: SettingCocCallBack?, private val cocMax: String, private val cocMin: String) : Dialog(context, R.style.setting_coc_dialog) {
    /**
     * True from the moment the request is sent until its callback runs, whatever the outcome.
     */
    var sending = false
    init {
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.setting_coc_dialog)
        findViewById<TextView>(R.id.coc_dialog_text2).text = context.getString(R.string.coc_dialog_text2, cocMax, cocMin)
        findViewById<TextView>(R.id.coc_dialog_cancel).setOnClickListener {
            dismiss()
            // Cancel is tracked as action 2 with an empty coc.
            BaseTracerImpl( "shorts_mychat_coc").set("action", 2).set("tuid", AccountManager.getInstance().getUid()).set("coc","").report()
        }
        findViewById<EditText>(R.id.coc_dialog_input).isFocusable = true
        findViewById<EditText>(R.id.coc_dialog_input).isFocusableInTouchMode= true
        findViewById<EditText>(R.id.coc_dialog_input).requestFocus()
        // Forces the soft keyboard open with the dialog, and showSoftInput also asks for it
        // directly when the service is available.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val inputMethodManager:InputMethodManager? = context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.let {
            inputMethodManager.showSoftInput(findViewById<EditText>(R.id.coc_dialog_input),
                    0)
        }

        findViewById<EditText>(R.id.coc_dialog_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Typing "." gives one char; when a second char makes ".5", the text is rewritten
                // to "0.5". The rewrite runs this watcher again with length 3, so it does not
                // loop.
                if ((s?.length?:0) == 2 && (s?.get(0)?:0).toString() == ".") {
                    findViewById<EditText>(R.id.coc_dialog_input).setText("0$s")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Keeps the cursor at the end after each change, including the rewrite above.
                findViewById<EditText>(R.id.coc_dialog_input)
                        .setSelection(s.toString().length)//光标移动末尾
            }
        })
        findViewById<TextView>(R.id.coc_dialog_confirm).setOnClickListener {
            val netOk = NetworkUtil.isNetworkAvailable(context)
            if(!netOk){
                Toast.makeText(context, R.string.no_net_error, Toast.LENGTH_SHORT).show()
            }else {
                var coc = findViewById<EditText>(R.id.coc_dialog_input).text.toString()
                if (sending) {
                    //请求中不再接受再次点击
                } else {
                    // Empty input closes the dialog without tracking or sending a request.
                    if (coc.isEmpty()) {
                        dismiss()
                    } else {
                        // A value starting with a dot gets a "0" prefix, e.g. ".5" becomes "0.5".
                        if (coc.startsWith(".")) {
                            coc = "0$coc"
                        }
                        // Values equal to 1 or 0 are cut down to "1" or "0", so "1.00" becomes "1"
                        // and "0." becomes "0". Anything else, such as "2.50", is sent as typed.
                        coc = when {
                            TextUtils.isEmpty(coc) -> {
                                "0"
                            }
                            coc.toFloat() == 1F -> {
                                "1"
                            }
                            coc.toFloat()== 0F -> {
                                "0"
                            }
                            else -> {
                                coc
                            }
                        }
                        // Confirm is tracked as action 1 with the normalized value, before the
                        // result is known.
                        BaseTracerImpl( "shorts_mychat_coc").set("action", 1).set("tuid", AccountManager.getInstance().getUid()).set("coc", coc).report()
                        sending = true
                        // This val copy fixes the value that the callback reports back.
                        val coc2Set = coc
                        val msg = ImSetPriceMsg(coc2Set, object : AsyncActionCallback {
                            override fun onResult(errCode: Int, data: Any?) {
                                // errCode 1 means a reply arrived. Only an ImGetPirceBean status
                                // is acted on, so other data shows nothing and leaves the dialog
                                // open.
                                if (errCode == 1) {
                                    if (data is ImGetPirceBean) {
                                        val resultCode = data.status
                                        if (resultCode == ImGetPirceBean.RESUTL_SUCCESS) {
                                            //调用成功
                                            MainThreadHandler.post(Runnable {
                                                // Posted so that the caller and dismiss run on the
                                                // main thread.
                                                callBack?.onCocChanged(coc2Set)
                                                dismiss()
                                            })

                                        } else if (resultCode == ImGetPirceBean.RESUTL_SET_FAILE_COUNT) {
                                            //修改次数受限
                                            MainThreadHandler.post(Runnable {
                                                Toast.makeText(context, R.string.setting_coc_error_one, Toast.LENGTH_SHORT).show()
                                            })
                                        } else if (resultCode == ImGetPirceBean.RESUTL_SET_FAILE_VALUE) {
                                            //输入值非法
                                            MainThreadHandler.post(Runnable {
                                                Toast.makeText(context, R.string.setting_coc_error_two, Toast.LENGTH_SHORT).show()
                                            })
                                        }
                                    }

                                } else {
                                    //请求失败
                                    MainThreadHandler.post(Runnable {
                                        Toast.makeText(context, R.string.no_net_error, Toast.LENGTH_SHORT).show()
                                    })
                                }
                                // Cleared on every path, so a failed or unmatched reply lets the
                                // user confirm again.
                                sending = false
                            }

                        })
                        HttpManager.getInstance().add(msg)
                    }
                }
            }
        }
    }

    interface SettingCocCallBack {
        fun onCocChanged(coc: String)
    }

    /**
     * Dropping callBack means a success that arrives after the user cancelled calls nothing.
     */
    override fun dismiss() {
        super.dismiss()
        callBack = null
    }

}
