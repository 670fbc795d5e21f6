/*
 * Marker interface typed by an XData subtype; it declares no members.
 */
package com.welsalia.xpresenter

import com.welsalia.xbean.XData

interface XIPresenterCallback<T : XData>
