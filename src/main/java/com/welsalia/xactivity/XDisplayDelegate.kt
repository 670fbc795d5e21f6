/*
 * Base for delegates that pair an XPresenter of T with display callbacks.
 */
package com.welsalia.xactivity

import com.welsalia.xbean.XData
import com.welsalia.xpresenter.XPackDisplay
import com.welsalia.xpresenter.XPresenter

abstract class XDisplayDelegate<T:XData> : XIDelegate<XPresenter<T>>, XPackDisplay<T> {
}
