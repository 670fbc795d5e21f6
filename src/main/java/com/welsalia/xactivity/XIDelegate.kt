/*
 * Delegate contract that adds style holders for the network-error and no-data views.
 */
package com.welsalia.xactivity

import android.view.View
import com.welsalia.xpresenter.XIPresenter

interface XIDelegate<in P:XIPresenter?>:XICreate{

    class NetErrorStyle(){
        /**
         * The no-arg constructor leaves both texts empty and the listener null.
         */
        var tvText = ""
        var btnText = ""
        var listener:View.OnClickListener? = null

        /**
         * Fills all three fields at once, with a listener that cannot be null.
         */
        constructor(tvText: String,btnText: String,l:View.OnClickListener):this(){
            this.tvText = tvText
            this.btnText = btnText
            this.listener = l
        }

    }

    class NoDataStyle(){

    }
}
