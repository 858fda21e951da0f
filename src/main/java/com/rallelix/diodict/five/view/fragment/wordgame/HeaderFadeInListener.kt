/*
 * Finishes the collapse sequence: once the game content's fade-out ends, the header fades back in
 * over 10 ms. The game content and hint stay hidden, as the collapsed branch left them.
 */
package com.rallelix.diodict.five.view.fragment.wordgame

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import com.rallelix.diodict.five.R

internal class HeaderFadeInListener(private val contentView: View) : Animation.AnimationListener {

    override fun onAnimationEnd(animation: Animation?) {
        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = 10
        contentView.findViewById<LinearLayout>(R.id.header_layout).run {
            setAnimation(fadeIn)
            visibility = View.VISIBLE
        }
    }
    override fun onAnimationStart(animation: Animation?) {
    }
    override fun onAnimationRepeat(animation: Animation?) {
    }

}
