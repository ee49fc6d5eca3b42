package com.mellarel.sb

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * ItemClickSupport adds item click and long click behavior to a View. Instead of setting on
 * onClickListener to the View, you can register this class with your
 * [OnItemClickListener] and [OnItemLongClickListener].
 *
 */
class RecyclerViewItemClickSupport private constructor(private val mRecyclerView: RecyclerView) {
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnItemLongClickListener: OnItemLongClickListener? = null
    /**
     * The listener is checked when the click happens. bindingAdapterPosition can be
     * RecyclerView.NO_POSITION (-1) if the holder has no current adapter position, so receivers
     * must handle -1.
     */
    private val mOnClickListener = View.OnClickListener { v ->
        if (mOnItemClickListener != null) {
            val holder = mRecyclerView.getChildViewHolder(v)
            mOnItemClickListener!!.onItemClicked(mRecyclerView, holder.bindingAdapterPosition, v)
        }
    }
    private val mOnLongClickListener = View.OnLongClickListener { v ->
        if (mOnItemLongClickListener != null) {
            val holder = mRecyclerView.getChildViewHolder(v)
            return@OnLongClickListener mOnItemLongClickListener!!.onItemLongClicked(
                mRecyclerView,
                holder.bindingAdapterPosition,
                v
            )
        }
        // Returning false leaves the long click unconsumed when no long-click listener is set.
        false
    }
    private val mAttachListener: RecyclerView.OnChildAttachStateChangeListener =
        object : RecyclerView.OnChildAttachStateChangeListener {
            // Listeners are set on each child only as it attaches. A listener registered after
            // children are attached reaches those children only once they are attached again.
            override fun onChildViewAttachedToWindow(view: View) {
                if (mOnItemClickListener != null) {
                    view.setOnClickListener(mOnClickListener)
                }
                if (mOnItemLongClickListener != null) {
                    view.setOnLongClickListener(mOnLongClickListener)
                }
            }

            // Nothing is cleared here. A view keeps the shared listeners, and they look up the
            // current callback at click time.
            override fun onChildViewDetachedFromWindow(view: View) {
            }
        }

    /**
     * Register a callback to be invoked when an item in this RecyclerView has
     * been clicked
     *
     * @param listener The callback that will be invoked.
     */
    fun setOnItemClickListener(listener: OnItemClickListener): RecyclerViewItemClickSupport {
        mOnItemClickListener = listener
        return this
    }

    /**
     * Register a callback to be invoked when an item in this RecyclerView has
     * been clicked and held
     *
     * @param listener The callback that will be invoked.
     */
    fun setOnItemLongClickListener(listener: OnItemLongClickListener): RecyclerViewItemClickSupport {
        mOnItemLongClickListener = listener
        return this
    }

    /**
     * Removes the attach listener and the tag, but child views that are already attached keep
     * their click listeners.
     */
    private fun detach(view: RecyclerView) {
        view.removeOnChildAttachStateChangeListener(mAttachListener)
        view.setTag(R.id.item_click_support, null)
    }

    /**
     * Interface definition for a callback to be invoked when an item in the
     * RecyclerView has been clicked.
     */
    interface OnItemClickListener {
        /**
         * Callback method to be invoked when an item in the RecyclerView has
         * been clicked.
         *
         * @param recyclerView The RecyclerView where the click happened.
         * @param position     The position of the view in the list.
         * @param v            The view that was clicked.
         */
        fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View)
    }

    /**
     * Interface definition for a callback to be invoked when an item in the
     * RecyclerView has been clicked and held.
     */
    interface OnItemLongClickListener {
        /**
         * Callback method to be invoked when an item in the RecyclerView has
         * been clicked and held.
         *
         * @param recyclerView The RecyclerView where the click happened
         * @param position     The position of the view in the list
         * @param v            The view that was clicked and held
         * @return true if the callback consumed the long click, false otherwise
         */
        fun onItemLongClicked(recyclerView: RecyclerView?, position: Int, v: View?): Boolean
    }

    companion object {
        /**
         * Gives at most one instance per RecyclerView. A new instance registers itself through
         * init.
         */
        fun addTo(view: RecyclerView): RecyclerViewItemClickSupport {
            // if there's already an ItemClickSupport attached
            // to this RecyclerView, do not replace it
            var support = view.getTag(R.id.item_click_support) as? RecyclerViewItemClickSupport
            if (support == null) {
                support = RecyclerViewItemClickSupport(view)
            }
            return support
        }

        /**
         * Returns null when no instance is attached.
         */
        fun removeFrom(view: RecyclerView): RecyclerViewItemClickSupport? {
            val support = view.getTag(R.id.item_click_support) as? RecyclerViewItemClickSupport
            if (support != null) {
                support.detach(view)
            }
            return support
        }
    }

    /**
     * The tag set here is how addTo and removeFrom find this instance later.
     */
    init {
        mRecyclerView.setTag(R.id.item_click_support, this)
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener)
    }
}
