/*
 * Maps animation progress t to the damped cosine 1 - e^(-t/amplitude)·cos(frequency·t), which
 * starts at 0 and oscillates around 1 before settling.
 */
package com.rallelix.diodict.five.view.control.favorite

import android.view.animation.Interpolator

class BounceInterpolator internal constructor(private val amplitude: Double, val frequency: Double) : Interpolator {

    override fun getInterpolation(time: Float): Float {
        return (-1 * Math.pow(java.lang.Math.E, -time / amplitude) * Math.cos(frequency * time) + 1).toFloat()
    }
}
