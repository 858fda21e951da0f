/*
 * Supplies ItemTouchHelper with feedback that moves the touched view itself by setting its
 * translation. Normal drawing then shows it at the offset, so the draw-over pass and selection
 * need no work.
 */
package com.rallelix.diodict.five.view.control.favorite;

import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Moves the touched item by setting its view translation.
 */
class ItemTouchTranslationUtil implements ItemTouchUIUtil {

    @Override
    public void clearView(final View view) {
        // Resetting both offsets matters because RecyclerView reuses views, and a leftover offset
        // would show on the next item bound to this view.
        ViewCompat.setTranslationX(view, 0);
        ViewCompat.setTranslationY(view, 0);
    }

    @Override
    public void onSelected(final View view) {
        //unused.
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY,
                       int actionState, boolean isCurrentlyActive) {

        // Applied on every frame, so the view follows the latest dX and dY.
        ViewCompat.setTranslationX(view, dX);
        ViewCompat.setTranslationY(view, dY);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY,
                           int actionState, boolean isCurrentlyActive) {
        //unused.
    }
}
