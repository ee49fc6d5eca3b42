package com.mellarel.sb

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Hands the swipes of a [RecyclerViewTableAdapter]'s rows to the adapter: the adapter moves the row's
 * swipe view while it is dragged and is told when the row is swiped out. Rows can't be moved.
 */
class RecyclerViewSwipeSupport(private val adapter: RecyclerViewTableAdapter, swipeDirs: Int) :
    ItemTouchHelper.SimpleCallback(0, swipeDirs) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onSwipedOut(viewHolder, direction)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            adapter.onSwipe(viewHolder, dX)
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }
}
