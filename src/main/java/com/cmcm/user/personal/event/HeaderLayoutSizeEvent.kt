/*
 * Event object carrying a header layout's width and height as integers.
 */
package com.cmcm.user.personal.event

class HeaderLayoutSizeEvent(var width: Int, var height: Int) {
}
