/*
 * Holds a nullable view reference that starts as null.
 */
package com.welsalia.xpresenter

import android.view.View

class NoDataViewPresenter {
    var view: View? = null


}
