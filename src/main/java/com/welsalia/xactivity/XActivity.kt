/*
 * Activity host for a delegate: onCreate builds it with createDelegate, sets a fixed layout, then
 * attaches it to the decor view.
 */
package com.welsalia.xactivity

import android.os.Bundle
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.shorts.R

abstract class XActivity<T : XICreate> : BaseActivity(), XDelegateControl<T> {

    lateinit var delegate: T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The delegate is lateinit, so reading it before onCreate runs throws.
        delegate = createDelegate()
        setContentView(R.layout.fragment_user_music)
        delegate.attach(this as BaseActivity, window.decorView)
    }
}
