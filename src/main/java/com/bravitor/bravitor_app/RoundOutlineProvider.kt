/*
 * Gives a view a rounded-rectangle outline with the given corner radius, sized from the view's
 * current width and height.
 */
package com.bravitor.bravitor_app

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class RoundOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: Outline) {
        outline.setRoundRect(0, 0, v.width, v.height, radius)
    }
}
