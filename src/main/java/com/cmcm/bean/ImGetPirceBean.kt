/*
 * Holds the same status, message and data, and adds named status code constants to compare
 * against.
 */
package com.cmcm.bean

class ImGetPirceBean(var status: Int, var message: String, var data: TCommonData){
    companion object {
        val RESUTL_SUCCESS = 200
        val RESUTL_SET_FAILE_COUNT = 3011
        val RESUTL_SET_FAILE_VALUE = 3010
    }

}
