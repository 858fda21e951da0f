/*
 * Animates swipe cards: it slides a card off-screen to the left or right, snaps it back to its
 * origin, and fades its overlay as it is dragged. It also brings the last card back into the
 * stack, either by sliding it in from the exit side or by growing it from half size. The top-level
 * flag chooses between those two. The exit and origin animations set isAnimating and report to the
 * card's dragListener when they end. On each frame they call the card's update().
 */
package com.rallelix.diodict.five.view.control.shuffle

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListenerAdapter
import androidx.core.view.ViewPropertyAnimatorUpdateListener
import com.rallelix.diodict.five.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

// true: the next card scales up in place, false: the card goes back behind the stack
private var IS_SCALE_UP_WHEN_PUSH = false

class ShuffleViewAnimator : ViewAnimator<CardDraggableView> {

    /**
     * Sets the final scale and zero rotation at once. It places the card at the exit x and the
     * target y, then slides only translationX back to 0 over 100 ms.
     */
    private fun animateViewStackGoBackBehind(
        lastDraggableView: CardDraggableView,
        exitDirection: ViewAnimator.Direction,
        toScale: Float,
        translateY: Float,
        listener: ViewAnimator.Listener
    ) {
        lastDraggableView.scaleX = toScale
        lastDraggableView.scaleY = toScale
        lastDraggableView.reset()
        lastDraggableView.rotation = 0f
        val exitTranslationX = computeExitTranslationX(lastDraggableView, exitDirection)

        // Only this path reports animationStarted. The scale-up path reports only animationEnd.
        listener.animationStarted()
        lastDraggableView.translationY = translateY
        lastDraggableView.translationX = exitTranslationX
        ViewCompat.animate(lastDraggableView)
            .withLayer()
            .setDuration(100)
            .setListener(object : ViewPropertyAnimatorListenerAdapter() {
                override fun onAnimationEnd(view: View?) {
                    listener.animationEnd()
                }
            })
            .translationX(0f)
    }

    /**
     * Starts at half scale, y 0 and the given x. After a 100 ms delay it grows to toScale and
     * moves to translateY over 100 ms. Its x is left where it starts.
     */
    private fun animateViewStackScaleUp(
        lastDraggableView: CardDraggableView,
        toScale: Float,
        fromTranslateXWhenExit: Float,
        translateY: Float,
        listener: ViewAnimator.Listener
    ) {
        lastDraggableView.rotation = 0f
        lastDraggableView.reset()
        lastDraggableView.scaleX = 0.5f //HARD CODING
        lastDraggableView.scaleY = 0.5f
        lastDraggableView.translationY = 0f
        lastDraggableView.translationX = fromTranslateXWhenExit
        ViewCompat.animate(lastDraggableView)
            .withLayer()
            .scaleX(toScale)
            .scaleY(toScale)
            .translationY(translateY)
            .setListener(object : ViewPropertyAnimatorListenerAdapter() {
                override fun onAnimationEnd(view: View?) {
                    listener.animationEnd()
                }
            })
            .setStartDelay(100)
            .setDuration(100)
    }

    /**
     * Keeps a card that is already past one width in that direction where it is, and otherwise
     * uses exactly one width. For example, with width 400 and RIGHT, translationX 500 gives 500
     * and 100 gives 400. With LEFT, -500 gives -500 and -100 gives -400.
     */
    private fun computeExitTranslationX(
        draggableView: CardDraggableView,
        exitDirection: ViewAnimator.Direction
    ): Float {
        return when (exitDirection) {
            ViewAnimator.Direction.RIGHT -> if (draggableView.width < draggableView.translationX) {
                draggableView.translationX
            } else {
                draggableView.width.toFloat()
            }
            ViewAnimator.Direction.LEFT -> if (draggableView.width < -draggableView.translationX) {
                draggableView.translationX
            } else {
                -draggableView.width.toFloat()
            }
            ViewAnimator.Direction.NONE -> 0f
        }
    }

    override fun animateExit(
        draggableView: CardDraggableView,
        direction: ViewAnimator.Direction
    ) {
        // Both flags are set before the NONE check, so a NONE call returns with them already
        // changed.
        draggableView.isDraggable = false
        draggableView.isAnimating = true

        if (direction == ViewAnimator.Direction.NONE) {
            return
        }
        val exitTranslationX = computeExitTranslationX(draggableView, direction)

        // Cleared when the animation ends, so a late update frame no longer calls update().
        val animate = AtomicBoolean(true)
        ViewCompat.animate(draggableView)
            .withLayer()
            .translationX(exitTranslationX)
            .run {
                setDuration(100)
                setUpdateListener(ExitUpdateListener(animate, draggableView, direction))
                setListener(object : ViewPropertyAnimatorListenerAdapter() {
                    override fun onAnimationEnd(view: View?) {
                        animate.set(false)
                        // The listener is told before isAnimating is cleared.
                        draggableView.dragListener?.onDraggedEnded(draggableView, direction)
                        draggableView.isAnimating = false
                    }
                })
            }

        // The overlay fades to transparent alongside the slide, over the same 100 ms.
        ViewCompat.animate(draggableView.findViewById<FrameLayout>(R.id.overlayView))
            .withLayer()
            .alpha(0f)
            .run {
                setDuration(100)
            }
    }

    override fun animateToOrigin(draggableView: CardDraggableView) {
        // Takes 500 ms to remove both the offset and the rotation.
        draggableView.isAnimating = true
        ViewCompat.animate(draggableView)
            .withLayer()
            .translationX(0f)
            .rotation(0f)
            .setUpdateListener(OriginUpdateListener(draggableView))
            .setDuration(500)
            .setListener(object : ViewPropertyAnimatorListenerAdapter() {
                override fun onAnimationEnd(view: View?) {
                    // Reports the cancel first, then a zero drag offset, so listeners end up
                    // seeing the card at rest.
                    draggableView.dragListener?.onDragCancelled(draggableView)
                    draggableView.dragListener?.onDrag(draggableView, 0f, 0f)
                    draggableView.isAnimating = false
                }
            })
    }

    /**
     * animate the view from exit point to upper
     *
     * @param direction exit direction, used when the view goes back behind the stack
     * @param translationX start x of the view when it scales up
     */
    fun animateViewStackFrom(lastDraggableView: CardDraggableView,
                             direction: ViewAnimator.Direction,
                             scale: Float,
                             translationX: Float,
                             translationY: Float,
                             listener: ViewAnimator.Listener) {
        // translationX is used only by the scale-up path, and direction only by the go-back path.
        when (IS_SCALE_UP_WHEN_PUSH) {
            true -> {
                animateViewStackScaleUp(lastDraggableView, scale, translationX, translationY, listener)
            }
            false -> {
                animateViewStackGoBackBehind(lastDraggableView, direction, scale, translationY, listener)
            }
        }

    }

    /**
     * When percentX crosses zero against oldPercentX, the overlay background is cleared to color
     * 0. For example, old 0.2 and new -0.1 clears it, and so do old 0 and new 0. The overlay's
     * alpha then follows the drag size, so -0.3 gives 0.3.
     */
    override fun update(draggableView: CardDraggableView, percentX: Float, percentY: Float) {
        if ((percentX < 0 && draggableView.oldPercentX >= 0)
            || (percentX >= 0 && draggableView.oldPercentX <= 0)) {
            draggableView.findViewById<FrameLayout>(R.id.overlayView).setBackgroundColor(0)
        }
        draggableView.findViewById<FrameLayout>(R.id.overlayView).alpha = abs(percentX)
    }

    /**
     * Refreshes the card on each frame until the shared flag is cleared at the end of the exit.
     */
    private class ExitUpdateListener(private val animating: AtomicBoolean,
                                     private val draggableView: CardDraggableView,
                                     exitDirection: ViewAnimator.Direction) : ViewPropertyAnimatorUpdateListener {
        override fun onAnimationUpdate(view: View) {
            if (animating.get())
                draggableView.update()
        }
    }

    /**
     * Refreshes the card on every frame of the 500 ms return to origin.
     */
    private class OriginUpdateListener(private val draggableView: CardDraggableView) : ViewPropertyAnimatorUpdateListener {

        override fun onAnimationUpdate(view: View) {
            draggableView.update()
        }

    }
}
