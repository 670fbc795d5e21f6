/*
 * Marker interface typed by a Parcelable; it declares no members.
 */
package com.welsalia.xpresenter

import android.os.Parcelable

interface XCommonDisplay<T : Parcelable>
