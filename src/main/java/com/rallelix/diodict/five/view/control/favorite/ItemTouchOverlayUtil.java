/*
 * Supplies ItemTouchHelper with drawing that paints the touched child itself through
 * RecyclerView.drawChild at the drag or swipe offset, instead of moving the view. The view is
 * hidden while selected and shown again on clear. A swiping item is drawn in the pass before the
 * list's children, and a dragged item in the pass after them.
 */
package com.rallelix.diodict.five.view.control.favorite;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the touched item translated on the canvas: below the other items
 * unless it is being dragged, in which case it is drawn over them.
 */
class ItemTouchOverlayUtil implements ItemTouchUIUtil {

    @Override
    public void clearView(final View view) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelected(final View view) {
        // Keeps the view invisible until clearView makes it visible again.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY,
                       int actionState, boolean isCurrentlyActive) {

        // Non-drag states such as swiping are drawn in this pass, which runs before the children
        // are drawn.
        if (actionState != ItemTouchHelper.ACTION_STATE_DRAG) {
            drawTranslatedChild(c, recyclerView, view, dX, dY);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY,
                           int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            drawTranslatedChild(c, recyclerView, view, dX, dY);
        }
    }

    /**
     * save and restore keep the translation from shifting anything drawn later on this canvas.
     */
    private void drawTranslatedChild(Canvas canvas, RecyclerView recyclerView, View child, float dX, float dY) {
        canvas.save();
        canvas.translate(dX, dY);
        recyclerView.drawChild(canvas, child, 0);
        canvas.restore();
    }
}
