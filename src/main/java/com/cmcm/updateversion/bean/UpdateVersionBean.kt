/*
 * Holds an update-check response made of a status code, a message and a Data payload of four
 * strings, and toString renders all of them in one string.
 */
package com.cmcm.updateversion.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UpdateVersionBean(
    var status: Int,
    var msg: String,
    @SerializedName("data")
    var data: Data
) : Serializable {


    override fun toString(): String {
        return "UpdateVersionBean(status=$status, msg='$msg', data=${data.toString()})"
    }

    /**
     * Data is an inner class, so each instance is tied to an enclosing UpdateVersionBean instance.
     */
    inner class Data(
        var need: String,
        var ver: String,
        var url: String,
        var desc: String
    ) {
        override fun toString(): String {
            return "{need='$need', ver='$ver', url='$url', desc='$desc'}"
        }
    }
}
