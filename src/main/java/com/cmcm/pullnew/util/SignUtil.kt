package com.cmcm.pullnew.util

import com.cmcm.util.HMac

/**
 * Concatenates the arguments and signs them with HMAC.
 */
object SignUtil {

    @JvmStatic
    fun sign(vararg args: String): String {
        val buffer = StringBuilder()
        // Arguments are joined with no separator, so their order changes the signature.
        for (s in args) {
            buffer.append(s)
        }
        return HMac.hmacMd5(buffer.toString())
    }
}
