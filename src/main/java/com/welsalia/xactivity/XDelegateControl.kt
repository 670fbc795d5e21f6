/*
 * Lets a host build its own delegate, whose type is fixed by T.
 */
package com.welsalia.xactivity

interface XDelegateControl<out T: XICreate>{

    fun createDelegate(): T

}
