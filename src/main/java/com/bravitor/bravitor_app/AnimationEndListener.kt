/*
 * Runs the given action when an animation ends, ignoring the finished animator.
 */
package com.bravitor.bravitor_app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class AnimationEndListener(private val action: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator): Unit = action()
}
