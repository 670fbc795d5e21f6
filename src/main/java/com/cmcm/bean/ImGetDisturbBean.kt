/*
 * Holds a status code, a message and a TCommonData payload, all mutable.
 */
package com.cmcm.bean

class ImGetDisturbBean(var status: Int, var message: String, var data: TCommonData){
}
