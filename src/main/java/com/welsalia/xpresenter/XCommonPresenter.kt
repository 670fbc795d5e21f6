/*
 * Abstract XPresenter subtype that adds nothing to its base.
 */
package com.welsalia.xpresenter

import com.welsalia.xbean.XData

abstract class XCommonPresenter<T : XData> : XPresenter<T>()
