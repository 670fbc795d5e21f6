/*
 * Holds a status code, a message and a TCommonData payload.
 */
package com.cmcm.bean

class TCommonBean(var status: Int, var message: String, var data: TCommonData){
}
