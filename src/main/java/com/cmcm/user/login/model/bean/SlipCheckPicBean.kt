/*
 * Serializable model of a status, a message and a nullable block read from the JSON key data; the
 * inner Data class holds picture and size strings.
 */
package com.cmcm.user.login.model.bean

import android.support.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
 data class SlipCheckPicBean (var status :String, var msg:String, @SerializedName("data") var data:Data?):Serializable{

    @Keep
    inner class Data(var id: String, var pic:String, var pic_small: String, var y_pos: String, var width: String, var height: String, var width_small: String, var height_small: String)
 }
