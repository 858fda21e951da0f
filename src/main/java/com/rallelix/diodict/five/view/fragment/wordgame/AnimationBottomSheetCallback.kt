/*
 * Runs the word game bottom sheet's visual changes when its state changes. Collapsing undims the
 * home screen, restores the status bar and swaps the game content for the header. Expanding stops
 * speech, dims the screen and does the reverse swap. Each swap chains two 10 ms alpha animations:
 * the fade-out set here carries HeaderFadeInListener or ContentFadeInListener, whose
 * onAnimationEnd shows the other part. Dimming and status bar colours go through
 * WordGameBottomSheetUI helpers.
 */
package com.rallelix.diodict.five.view.fragment.wordgame

import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.view.activity.HomeActivity
import com.rallelix.diodict.five.view.fragment.wordgame.WordGameBottomSheetUI.Companion.applyDim
import com.rallelix.diodict.five.view.fragment.wordgame.WordGameBottomSheetUI.Companion.applyDimStatusBar
import com.rallelix.diodict.five.view.fragment.wordgame.WordGameBottomSheetUI.Companion.applyStatusBarColor
import com.rallelix.diodict.five.view.fragment.wordgame.WordGameBottomSheetUI.Companion.clearDim
import com.rallelix.diodict.five.view.fragment.wordgame.WordGameBottomSheetUI.Companion.getHostActivity
import com.rallelix.diodict.tts.TTSManager

internal class AnimationBottomSheetCallback(private val fragment: Fragment, private val behavior: BottomSheetBehavior<View>) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }

    override fun onStateChanged(contentView: View, newState: Int) {
        // With no host activity, as when the fragment is detached, the change is ignored. The
        // state is read from the behavior rather than newState, and any other state, such as
        // dragging, settling or hidden, does nothing.
        getHostActivity(fragment)?.let { activity ->
            when (behavior.state) {
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    DioDictApplication.logI("WordGame", "BottomSheetBehavior.STATE_COLLAPSED")
                    clearDim(activity)
                    applyStatusBarColor(activity, contentView)

                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    val fadeOut = AlphaAnimation(1f, 0f)
                    fadeOut.duration = 10
                    contentView.findViewById<ConstraintLayout>(R.id.game_content).run {
                        setAnimation(fadeOut)
                        visibility = View.INVISIBLE
                    }
                    contentView.findViewById<LinearLayout>(R.id.mean_hint_layout).visibility = View.INVISIBLE
                    // setAnimation does not start the fade at once but on a later drawn frame, so
                    // the listener attached after it is in place when the fade ends and the header
                    // comes back.
                    fadeOut.setAnimationListener(HeaderFadeInListener(contentView))
                }
                // This branch requires the host to be a HomeActivity, since it casts the activity
                // to refresh its speaker button after speech stops.
                BottomSheetBehavior.STATE_EXPANDED -> {
                    DioDictApplication.logI("WordGame", "BottomSheetBehavior.STATE_EXPANDED")
                    TTSManager.stop() //TTS 중지
                    (activity as HomeActivity).setQuoteSpeakerBtnStatus()

                    applyDim(activity)
                    applyDimStatusBar(activity, contentView)

                    //애니메이션 적용
                    val fadeOut = AlphaAnimation(1f, 0f)
                    fadeOut.duration = 10
                    contentView.findViewById<LinearLayout>(R.id.header_layout).run {
                        setAnimation(fadeOut)
                        visibility = View.GONE
                    }
                    fadeOut.setAnimationListener(ContentFadeInListener(contentView))
                }
            }
        }
    }
}
