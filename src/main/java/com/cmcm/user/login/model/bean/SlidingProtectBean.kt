/*
 * Serializable data holder of a status and a message, both strings.
 */
package com.cmcm.user.login.model.bean

import android.support.annotation.Keep

import java.io.Serializable

@Keep
data class SlidingProtectBean(var status:String,var msg:String):Serializable {

}
