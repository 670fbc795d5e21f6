/*
 * Serializable data holder pairing a slip id with a percent, both strings.
 */
package com.cmcm.user.login.model.bean

import android.support.annotation.Keep

import java.io.Serializable

@Keep
data class SlidingBlockVerifyBean(var slipId: String,var percent:String):Serializable {

}
