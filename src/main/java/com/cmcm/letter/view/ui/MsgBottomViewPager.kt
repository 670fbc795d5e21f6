package com.cmcm.letter.view.ui

import android.support.v4.view.ViewPager

class MsgBottomViewPager protected constructor() : ViewPager(null)
