/*
 * Finishes the expand sequence: once the header's fade-out has ended, the game content fades in
 * over 10 ms. The meaning hint is shown at once without animation, so the expanded sheet shows the
 * game where the header was.
 */
package com.rallelix.diodict.five.view.fragment.wordgame

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.rallelix.diodict.five.R

internal class ContentFadeInListener(private val contentView: View) : Animation.AnimationListener {

    override fun onAnimationEnd(animation: Animation?) {
        //Game content 상태값 설정
        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = 10
        contentView.findViewById<ConstraintLayout>(R.id.game_content).run {
            setAnimation(fadeIn)
            visibility = View.VISIBLE
        }
        contentView.findViewById<LinearLayout>(R.id.mean_hint_layout).visibility = View.VISIBLE
    }
    override fun onAnimationStart(animation: Animation?) {
    }
    override fun onAnimationRepeat(animation: Animation?) {
    }

}
