/*
 * A card view that follows a horizontal finger drag. onInterceptTouchEvent takes the gesture from
 * its children once a move passes the touch slop and is more horizontal than vertical.
 * onTouchEvent then shifts and tilts the card and calls update, which hands the offset share to
 * the view animator and the listener. On release, oldPercentX decides whether the animator's
 * animateExit or animateToOrigin runs. The draggable and animating flags, set from outside, switch
 * all of this off.
 */
package com.rallelix.diodict.five.view.control.shuffle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.rallelix.diodict.five.R;

/**
 * One card of the Shuffle stack (root of card_favorite_draggable_view). While draggable it follows
 * a horizontal drag, tilting with it; released past a third of its width it leaves through the
 * view animator, otherwise the animator brings it back. Taps go on to the card's content.
 */
public class CardDraggableView extends FrameLayout {
    /**
     * The card exits past 30% of its width, for example more than 90 px on a 300 px card.
     */
    private static final float EXIT_PERCENT = 0.3f;
    /**
     * The tilt in degrees at an offset of one full card width; the tilt grows linearly with the
     * offset.
     */
    private static final float MAX_ROTATION = 15f;

    private boolean draggable;
    private boolean animating;
    private boolean dragging;
    private DraggableViewListener dragListener;
    private ViewAnimator<? super CardDraggableView> viewAnimator;
    /**
     * The last offset share sent by update; the release decision reads it.
     */
    private float oldPercentX;
    /**
     * Raw screen coordinates are kept because the card's translation shifts its own local
     * coordinates while it is dragged.
     */
    private float downX;
    private float downY;
    private final int touchSlop;

    public CardDraggableView(Context context) {
        this(context, null);
    }

    public CardDraggableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardDraggableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public DraggableViewListener getDragListener() {
        return dragListener;
    }

    public void setDragListener(DraggableViewListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setViewAnimator(ViewAnimator<? super CardDraggableView> viewAnimator) {
        this.viewAnimator = viewAnimator;
    }

    public float getOldPercentX() {
        return oldPercentX;
    }

    /** Puts the card back upright at its horizontal origin, without its overlay tint. */
    public void reset() {
        dragging = false;
        setTranslationX(0f);
        setRotation(0f);
        oldPercentX = 0f;
        View overlay = findViewById(R.id.overlayView);
        if (overlay != null) overlay.setAlpha(0f);
    }

    /** Reports the card's present offset (as a share of its width, -1..1) to the animator and the listener. */
    public void update() {
        // For example, a translation of -150 on a 300 px card gives -0.5. A card not yet laid out
        // reports 0 instead of dividing by zero.
        float percentX = getWidth() == 0 ? 0f : Math.max(-1f, Math.min(1f, getTranslationX() / getWidth()));
        if (viewAnimator != null) viewAnimator.update(this, percentX, 0f);
        if (dragListener != null) dragListener.onDrag(this, percentX, 0f);
        oldPercentX = percentX;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A card that is not draggable, or is being animated, leaves every touch to its children.
        if (!draggable || animating) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                // The down event is only recorded and never intercepted, so a tap still reaches
                // the content.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                // The card takes the gesture only for mostly horizontal travel beyond the slop, so
                // vertical movement stays with the children.
                return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getRawY() - downY);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!draggable || animating) return super.onTouchEvent(ev);
        float dx = ev.getRawX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This is reached when no child took the down event, so the start point is
                // recorded here as well.
                downX = ev.getRawX();
                downY = ev.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    // On the first move of a gesture the listener is told once, with the direction
                    // given by the sign of dx.
                    dragging = true;
                    if (dragListener != null) dragListener.onDraggedStarted(this, direction(dx));
                }
                setTranslationX(dx);
                // A 150 px drag on a 300 px card tilts it 7.5 degrees.
                setRotation(getWidth() == 0 ? 0f : MAX_ROTATION * dx / getWidth());
                update();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With no move there was no drag, so the event goes on to the normal click
                // handling.
                if (!dragging) return super.onTouchEvent(ev);
                dragging = false;
                if (viewAnimator != null) {
                    // The decision uses the share from the last move, not the up position. A
                    // cancel always goes back to origin, as does a release at a share of 0.3 or
                    // less.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(oldPercentX) > EXIT_PERCENT) {
                        viewAnimator.animateExit(this, direction(dx));
                    } else {
                        viewAnimator.animateToOrigin(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * Maps the sign of dx to a direction; zero gives NONE.
     */
    private static ViewAnimator.Direction direction(float dx) {
        if (dx > 0) return ViewAnimator.Direction.RIGHT;
        if (dx < 0) return ViewAnimator.Direction.LEFT;
        return ViewAnimator.Direction.NONE;
    }
}
