/*
 * One sign-in day entry: index, done flag and two description texts.
 */
package com.cmcm.pullnew.bean

data class SignInBean
    (
    var sign_index: Int,
    var sign_hasDone: Int,
    var description_primary: String,
    var description_secondary: String
) : BaseSignInItem(1)
