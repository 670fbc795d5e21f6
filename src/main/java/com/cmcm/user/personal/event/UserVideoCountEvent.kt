/*
 * Event pairing a uid with a count; only the count is publicly readable.
 */
package com.cmcm.user.personal.event

class UserVideoCountEvent(private var uid: String, var count: Int) {

}
