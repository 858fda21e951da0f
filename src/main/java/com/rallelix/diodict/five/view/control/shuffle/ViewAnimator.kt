/*
 * Contract for card animators: exit in a direction, return to origin and drag updates, plus a
 * listener for start and end.
 */
package com.rallelix.diodict.five.view.control.shuffle

interface ViewAnimator<in D> {

    enum class Direction {
        NONE,
        RIGHT,
        LEFT
    }

    fun animateExit(draggableView: D, direction: Direction)

    fun animateToOrigin(draggableView: D)

    fun update(draggableView: D, percentX: Float, percentY: Float)

    interface Listener {

        fun animationStarted()

        fun animationEnd()
    }
}
