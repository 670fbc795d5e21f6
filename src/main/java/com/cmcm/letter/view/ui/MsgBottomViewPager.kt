/*
 * A plain ViewPager subclass with no added behaviour and a protected constructor.
 */
package com.cmcm.letter.view.ui

import android.content.Context
import android.support.v4.view.ViewPager

class MsgBottomViewPager protected constructor(context: Context) : ViewPager(context)
