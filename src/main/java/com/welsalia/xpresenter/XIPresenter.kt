/*
 * Common presenter type passed to the display callbacks; it declares no members.
 */
package com.welsalia.xpresenter

interface XIPresenter {

    companion object {

    }
}
