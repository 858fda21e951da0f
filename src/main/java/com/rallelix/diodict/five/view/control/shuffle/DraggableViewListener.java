package com.rallelix.diodict.five.view.control.shuffle;

/**
 * What a {@link CardDraggableView} reports while it is dragged; Shuffle listens to its front card.
 */
public interface DraggableViewListener {
    /**
     * percentX is the card's offset as a share of its width, -1..1; CardDraggableView always
     * passes 0 for percentY.
     */
    void onDrag(CardDraggableView draggableView, float percentX, float percentY);

    void onDragCancelled(CardDraggableView draggableView);

    void onDraggedEnded(CardDraggableView draggableView, ViewAnimator.Direction direction);

    void onDraggedStarted(CardDraggableView draggableView, ViewAnimator.Direction direction);
}
