/*
 * Fragment counterpart of the activity host: the delegate is built in onCreate and attached in
 * onCreateView, which the fragment lifecycle calls afterwards.
 */
package com.welsalia.xactivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.shorts.R
import com.cmcm.user.fra.BaseFra

abstract class XFragment<T: XICreate> : BaseFra(), XDelegateControl<T> {

    lateinit var delegate: T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = createDelegate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated with no parent, so its root layout params are not applied.
        mRootView = inflater.inflate(R.layout.fragment_user_music, null)
        // If no view results, attach is skipped and null is returned.
        if(mRootView is View){
            // The host activity must be a BaseActivity, or the cast throws.
            delegate.attach(activity as BaseActivity, mRootView)
        }
        return mRootView
    }

}
