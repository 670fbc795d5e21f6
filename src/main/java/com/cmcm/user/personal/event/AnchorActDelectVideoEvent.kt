/*
 * Event object carrying a single mutable feedId string as its payload.
 */
package com.cmcm.user.personal.event

class AnchorActDelectVideoEvent(var feedId: String) {
}
