/*
 * Shows up to three stacked card views over an adapter's items; dragging the front card away
 * advances the stack by one item. Setup runs in order: addItemViews builds the cards, set links
 * the adapter and gives it a back reference, addItems fills it, and notifyDataSetChanged binds
 * from item 0 and makes the front card draggable. Drag callbacks reshape the cards behind the
 * front one. When a drag ends, the card list rotates, cards rebind to the next items, listeners
 * hear the new position, and the exited card animates into the back slot. Shared state is
 * frontIndex, the order of draggableViews (index 0 is the front card) and the file-level flags
 * infinite and stackFromTop.
 */
package com.rallelix.diodict.five.view.control.shuffle

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.five.R
import java.lang.ref.WeakReference
import java.util.LinkedList
import kotlin.math.abs

class Shuffle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), DraggableViewListener {

    interface Listener {
        fun onViewChanged(position: Int)
        fun onViewScrolled(draggableView: CardDraggableView, percentX: Float, percentY: Float)
        fun onViewExited(draggableView: CardDraggableView, direction: ViewAnimator.Direction)
        fun onScrollStarted()
        fun onScrollFinished()
    }

    interface OnClickListener {
        fun onItemClick(item: ShuffleItems)
    }

    abstract class Adapter<V : ViewHolder> {

        /**
         * Lets the adapter trigger Shuffle.notifyDataSetChanged without holding the view strongly;
         * only set() fills it, setShuffleAdapter does not.
         */
        var shuffleWeakReference: WeakReference<Shuffle>? = null

        private val items = ArrayList<ShuffleItems>()

        abstract fun onCreateViewHolder(viewGroup: ViewGroup): V
        abstract fun onBindViewHolder(viewHolder: V, position: Int)

        fun addItems(items: ArrayList<ShuffleItems>) {
            this@Adapter.items.addAll(items)
        }

        fun clear() {
            items.clear()
        }

        fun getItem(position: Int): ShuffleItems? {
            // Positions at or past the end return null, so getFrontItem yields null once
            // frontIndex runs past the items.
            if (items.size > position) return items[position]
            return null
        }

        fun itemCount(): Int = items.size

        fun notifyDataSetChanged(defaultDraggable: Boolean) {
            shuffleWeakReference?.get()?.notifyDataSetChanged(defaultDraggable)
        }

    }

    abstract class ViewHolder(itemView: View) {
        var itemView: View = itemView
        var position = 0
    }

    data class ShuffleItems(
        val dbType: DBType,
        val keyword: String,
        val suid: Int,
        val preview: CharSequence,
        val isInstalled: Boolean
    )

    private val differenceY = context.resources.getDimension(R.dimen.favorite_shuffle_difference_y)
    /**
     * Each depth step shrinks a card by this fraction of full size.
     */
    private val scaleStep = 0.05f
    private val baselineY = context.resources.getDimension(R.dimen.favorite_shuffle_card_baseline)

    /**
     * Reassigned by addItemViews to the smaller of the item count and 3.
     */
    private var visibleCount = 3
    /**
     * Never reassigned here, so every computed X offset is 0.
     */
    private var offsetStep = 0f

    private val viewHolders = java.util.ArrayList<ViewHolder>()
    /**
     * Index 0 is the front card; the list is rotated on each advance rather than rebuilt.
     */
    private val draggableViews = LinkedList<CardDraggableView>()
    private val viewAnimator = ShuffleViewAnimator()

    private val listeners = HashSet<Listener>()

    private var firstCard: CardDraggableView? = null

    private var adapter: Adapter<ViewHolder>? = null
    /**
     * Adapter position shown on the front card.
     */
    private var frontIndex = 0

    private fun checkScrollFinished() {
        adapter?.let {
            val itemCount = it.itemCount()
            // Fires when the front index passes the last item, e.g. 5 items and frontIndex 5; with
            // infinite it then wraps to 0.
            if (itemCount != 0 && frontIndex >= itemCount) {
                listeners.forEach { listener -> listener.onScrollFinished() }
                if (infinite) frontIndex = 0
            }
        }
    }

    private fun checkScrollStarted() {
        adapter?.let {
            val itemCount = it.itemCount()
            if (itemCount != 0 && frontIndex == 0) {
                listeners.forEach { listener -> listener.onScrollStarted() }
            }
        }
    }

    private fun notifyViewChanged() {
        listeners.forEach {
            if (adapter != null && (adapter?.itemCount() ?: 0) > 0) {
                if (infinite) {
                    // The wrap sits inside the per-listener loop, so it only runs when at least
                    // one listener is registered.
                    frontIndex %= adapter!!.itemCount()
                }
                it.onViewChanged(position = frontIndex)
            }
        }
    }

    private fun createCardView(): CardDraggableView {
        val cardView = LayoutInflater.from(context)
            .inflate(R.layout.card_favorite_draggable_view, this@Shuffle, false) as CardDraggableView
        // Cards start locked; setFirstCardDraggable unlocks only the front one.
        cardView.setDraggable(false)
        cardView.setViewAnimator(viewAnimator)

        return cardView
    }

    private fun getDraggableView(position: Int): CardDraggableView? {
        return if (position < draggableViews.size) {
            draggableViews[position]
        } else null
    }

    private fun findViewHolder(position: Int): ViewHolder? {
        viewHolders.forEach {
            // Reuses the first holder already bound to this position or marked -1; otherwise
            // refreshCards creates and keeps a new one.
            if (it.position == -1 || it.position == position) {
                return it
            }
        }
        return null
    }

    private fun computeScale(position: Int): Float {
        // Depth 0 gives 1.0, depth 1 gives 0.95, depth 2 gives 0.9.
        return 1f - position * scaleStep
    }

    private fun computeOffsetX(position: Int): Float {
        return position * offsetStep
    }

    private fun computeOffsetY(position: Int): Float {
        // With stackFromTop, depth 0 gives baselineY and depth 2 gives baselineY - 2·differenceY,
        // so deeper cards sit higher.
        return if (stackFromTop) {
            -(position * differenceY - baselineY)
        } else {
            position * differenceY - baselineY
        }
    }

    private fun moveToNextCard() {
        // The dragged-off front card moves to the tail, and the second card becomes index 0.
        val currentView = draggableViews.removeFirst()
        draggableViews.addLast(currentView)

        removeAllViews()

        (visibleCount - 1 downTo 0).forEach { index ->
            val draggableView = draggableViews[index]
            // Adding from the deepest index down puts index 0 last, so the front card draws on
            // top.
            addView(draggableView)
        }
        // Incremented before refreshCards so the cards bind the following items.
        frontIndex++

        refreshCards()

        notifyViewChanged()

        checkScrollFinished()
    }

    private fun animateExit(draggableView: CardDraggableView, direction: ViewAnimator.Direction) {
        // After rotation the exited card sits in the last slot, so it animates to that slot's
        // scale and offsets.
        val lastIndex = visibleCount - 1
        val scale = computeScale(lastIndex)
        val offsetX = computeOffsetX(lastIndex)
        val offsetY = computeOffsetY(lastIndex)

        viewAnimator.animateViewStackFrom(draggableView, direction, scale, offsetX, offsetY, object : ViewAnimator.Listener {
            override fun animationStarted() {
            }

            override fun animationEnd() {
                listeners.forEach { it.onViewExited(draggableView, direction) }
                // The new front card is unlocked only after the exit animation ends.
                setFirstCardDraggable(true)
            }
        })
    }

    private fun refreshCards() {
        // Announces a scroll start whenever the front index is back at 0, including after
        // notifyDataSetChanged.
        checkScrollStarted()

        adapter?.let {
            val itemCount = it.itemCount()
            if (itemCount != 0) {
                (0 until visibleCount).forEach { vId ->
                    var index = frontIndex + vId
                    // Example with 5 items and frontIndex 4: slot 1 gives index 5, wrapped to 0;
                    // without infinite it stays 5 and that card is hidden.
                    if (infinite) {
                        index %= itemCount
                    }
                    val draggableView = draggableViews[vId]
                    if (index < itemCount) {
                        draggableView.visibility = View.VISIBLE
                        val viewHolder = findViewHolder(index) ?: it.onCreateViewHolder(draggableView).apply {
                            viewHolders.add(this)
                        }
                        // This card's content container is cleared before the holder's view is
                        // attached.
                        draggableView.findViewById<FrameLayout>(R.id.contentView).removeAllViews()
                        draggableView.findViewById<FrameLayout>(R.id.contentView).addView(viewHolder.itemView)
                        viewHolder.position = index

                        // Draw the corresponding item
                        it.onBindViewHolder(viewHolder, index)
                    } else {
                        draggableView.visibility = View.GONE
                    }
                }
            }
        }
    }

    // Moves the cards behind the front one towards the next position as the front card is dragged
    private fun updateStackTransforms(percent: Float) {
        (1 until visibleCount).forEach { id ->
            getDraggableView(id)?.let { draggableView ->
                val currentScale = computeScale(id)
                val nextScale = computeScale(id - 1)
                // Interpolates toward the next slot up, e.g. slot 1 at 50% drag: 0.95 + 0.05·0.5 =
                // 0.975.
                val nextPointOfScaleX = currentScale + (nextScale - currentScale) * abs(percent)
                draggableView.scaleX = nextPointOfScaleX
                draggableView.scaleY = nextPointOfScaleX

                val currentY = computeOffsetY(id)
                val nextY = computeOffsetY(id - 1)
                // abs(percent) makes a left or right drag move the stack the same way.
                val nextPointOfTranslationY = currentY - (abs(percent) * (currentY - nextY))
                draggableView.translationY = nextPointOfTranslationY

                val currentX = computeOffsetX(id)
                val nextX = computeOffsetX(id - 1)
                val nextPointOfTranslationX = currentX - (abs(percent) * (currentX - nextX))
                draggableView.translationX = nextPointOfTranslationX
            }
        }
    }

    private fun setFirstCardDraggable(isDraggable: Boolean) {
        if (draggableViews.isNotEmpty()) {
            firstCard = draggableViews.first
            firstCard!!.setDraggable(isDraggable)
            firstCard!!.reset()
            // Matches computeOffsetY(0): baselineY with stackFromTop, otherwise -baselineY.
            firstCard!!.translationY = if (stackFromTop) baselineY else -baselineY
            firstCard!!.setDragListener(this)
        }
        // With 0%, the cards behind the front one return to their resting scale and offsets.
        updateStackTransforms(0f)
    }

    fun addItemViews(size: Int) {
        // A size of 0 creates no cards, and refreshCards then has no slots to fill.
        visibleCount = if (size >= 3) 3 else size
        viewHolders.clear()
        draggableViews.clear()
        removeAllViews()
        (0 until visibleCount).forEach { id ->
            val cardView = createCardView()
            // addFirst while addView appends, so the last card created is both index 0 and drawn
            // on top.
            draggableViews.addFirst(cardView)
            addView(cardView)
        }
    }

    fun addItems(results: java.util.ArrayList<ShuffleItems>) {
        // Replaces the items without rebinding; notifyDataSetChanged must follow to show them.
        adapter?.clear()
        adapter?.addItems(results)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * Drops listeners and card references but leaves the child views attached.
     */
    fun destroy() {
        listeners.clear()
        viewHolders.clear()
        draggableViews.clear()
        firstCard = null
    }

    fun getFrontItem(): ShuffleItems? {
        return adapter?.getItem(frontIndex)
    }

    fun getShuffleAdapter(): Adapter<ViewHolder>? {
        return adapter
    }

    fun setShuffleAdapter(shuffleAdapter: Adapter<ViewHolder>?) {
        adapter = shuffleAdapter
    }

    /**
     * Restarts from the first item and rebinds every slot before setting the front card's drag
     * state.
     */
    fun notifyDataSetChanged(defaultDraggable: Boolean) {
        frontIndex = 0
        refreshCards()
        setFirstCardDraggable(defaultDraggable)
    }

    override fun onDrag(draggableView: CardDraggableView, percentX: Float, percentY: Float) {
        // Only the horizontal percent moves the stack; the vertical one only reaches listeners.
        updateStackTransforms(percentX)
        listeners.forEach { it.onViewScrolled(draggableView, percentX, percentY) }
    }

    override fun onDragCancelled(draggableView: CardDraggableView) {
    }

    override fun onDraggedEnded(draggableView: CardDraggableView, direction: ViewAnimator.Direction) {
        // Locked before the rotation so the leaving card cannot be grabbed again mid-exit.
        draggableView.setDraggable(false)
        moveToNextCard()
        // With NONE the stack still advances, but no exit animation runs, so the new front card
        // is made draggable here.
        if (direction == ViewAnimator.Direction.NONE) {
            setFirstCardDraggable(true)
            return
        }
        animateExit(draggableView, direction)
    }

    override fun onDraggedStarted(draggableView: CardDraggableView, direction: ViewAnimator.Direction) {
    }

    fun set(shuffleAdapter: Adapter<ViewHolder>) {
        adapter = shuffleAdapter
        // Without this reference, Adapter.notifyDataSetChanged does nothing.
        shuffleAdapter.shuffleWeakReference = WeakReference(this)
    }

}
