/*
 * Base for list delegates: the presenter is tied to item type T and list type L, while the display
 * gets XListData of T.
 */
package com.welsalia.xactivity

import com.welsalia.xbean.XData
import com.welsalia.xbean.XListData
import com.welsalia.xpresenter.XListPresenter
import com.welsalia.xpresenter.XPackDisplay

abstract class XListDisplayDelegate<T:XData, L:XListData<T>> : XICreate, XIDelegate<XListPresenter<T, L>>, XPackDisplay<XListData<T>>
