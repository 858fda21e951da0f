/*
 * Builds scene-transition option Bundles whose shared elements are the system bar backgrounds plus
 * an optional caller view, for ActivityHelper's animationBundle parameters.
 */
package com.rallelix.diodict.five.view.helper

import android.annotation.TargetApi
import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.annotation.IdRes
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair

import java.util.ArrayList

@TargetApi(21)
object TransitionHelper{
    /**
     * A view that is missing or has no transitionName is skipped, so only matchable elements are
     * added.
     */
    private fun addSharedElement(activity: Activity, @IdRes viewId: Int, participants: ArrayList<Pair<View, String>>) {
        activity.window.decorView.findViewById<View>(viewId)?.run {
            transitionName?.let { participants.add(Pair(this, it)) }
        }
    }

    /**
     * The status bar is optional, and the navigation bar is always tried. Capacity 3 fits both
     * bars plus one pair.
     */
    private fun getTransitionParticipants(activity: Activity, includeStatusBar: Boolean, vararg others: Pair<View, String>) = ArrayList<Pair<View, String>>(3).apply {
        if (includeStatusBar) addSharedElement(activity, android.R.id.statusBarBackground, this)
        addSharedElement(activity, android.R.id.navigationBarBackground, this)
        addAll(others.toList())
    }.toTypedArray()

    /**
     * With pair null, only the bars are shared. For example, includeStatusBar false with pair null
     * shares at most the navigation bar.
     */
    fun getTransitionBundle(activity: Activity, pair: Pair<View, String>?, includeStatusBar: Boolean): Bundle? =
        ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
            *(if (pair == null) getTransitionParticipants(activity, includeStatusBar)
            else getTransitionParticipants(activity, includeStatusBar, pair))).toBundle()
}
