/*
 * Top-level helpers: a TextView extension that returns the pixel width of the bounds of its
 * current text, plus two functions that do nothing.
 */
package com.cmcm

import android.graphics.Rect
import android.widget.TextView

 fun TextView.measureTextWidth(): Int {
    val bounds = Rect()
    val text = this.text.toString()
    val textPaint = this.getPaint()
    textPaint.getTextBounds(text, 0, text.length, bounds)
    return bounds.width()
}

 fun doNothing() {}

fun String.validateText(){

}
