/*
 * Turns a two-level table of sections and rows, supplied through
 * RecyclerViewTableAdapterInterface, into the flat list of positions a RecyclerView uses. A
 * section with a non-null title takes one extra header position before its rows. SectionManager
 * answers each count and lookup by walking the sections from 0, and maps a position to an
 * IndexPath whose row is -1 for a header. ViewHolderMetadata gives each view identifier one stable
 * view type, and getItemViewType stores the metadata under that type so the create and bind calls
 * can find it. The public notify methods map index paths back to positions, reading the data
 * source at call time.
 */
package com.mellarel.sb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Apple style two-level table.
 *
 * Each section has an optional title, and zero or more rows,
 * where rows have different view identifiers (and therefore view types).
 * ```
 * /------------------------\
 * |  Section 1 Title       |
 * |------------------------|
 * |  Section 1 Row 1       |
 * |------------------------|
 * |  Section 1 Row 2       |
 * |------------------------|
 * |  Section 2 Title       |
 * |------------------------|
 * |  Section 2 Row 1       |
 * \------------------------/
 * ```
 */
class RecyclerViewTableAdapter(private val recyclerView: RecyclerView,
                               private val recyclerInterface: RecyclerViewTableAdapterInterface,
                               private val swipeInterface: RecyclerViewTableAdapterSwipeInterface? = null):
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerViewItemClickSupport.OnItemClickListener {

    /**
     * Shares the adapter's data source, so every position lookup reflects whatever that source
     * reports at the moment of the call.
     */
    private val sectionManager = SectionManager(recyclerInterface)

    companion object {
        private const val TAG = "RecyclerViewTableAdapter"
    }

    init {
        // A one-span grid lays the table out as a single column.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 1)
        recyclerView.adapter = this
        RecyclerViewItemClickSupport.addTo(recyclerView).setOnItemClickListener(this)
        // Swipe handling is attached only when a swipe interface is given. Its allowed directions
        // are read once here, so later changes to them are not seen.
        if (swipeInterface != null) {
            val swipeSupport = RecyclerViewSwipeSupport(this, swipeInterface.allowedSwipeDirections())
            val itemTouchHelper = ItemTouchHelper(swipeSupport)
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Looks up the title label once, when the holder is created, so binding only sets its text.
     */
    class HeaderRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label: TextView = itemView.findViewById(R.id.labelTextView)
    }

    /**
     * Holds no copy of the table. Each method queries the data source again, so the cost of a
     * lookup grows with the number of sections before the position.
     */
    class SectionManager(private val recyclerInterface: RecyclerViewTableAdapterInterface) {

        /**
         * Lookup viewHolderMetadata by viewType.
         * This is important because getItemViewType() is called before onCreateViewHolder().
         */
        val viewTypeMap = mutableMapOf<Int, ViewHolderMetadata<*>>(0 to ViewHolderMetadata("recyclerViewTableAdapter.header",
                { parent: ViewGroup ->
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_table_adapter_header_viewholder, parent, false)
                    HeaderRowViewHolder(view)
                },
                { _: RecyclerView, holder: HeaderRowViewHolder, indexPath: IndexPath ->
                    val title = recyclerInterface.titleForHeaderInSection(indexPath.section)
                    // A position maps to row -1 only when the section's title was non-null during
                    // lookup. A null here means the title changed between that lookup and this
                    // bind.
                    if (title != null) {
                        holder.label.text = title
                    } else {
                        throw FatalError("header somehow not set?")
                    }
                }
        ))
        /**
         * Adds one item for each titled section plus all rows. Example: section 0 titled with 2
         * rows and section 1 untitled with 1 row gives 1 + 2 + 1 = 4.
         */
        fun getTotalNumberOfItems(): Int {
            var total = 0
            for (section in 0 until recyclerInterface.numberOfSections()) {
                if (recyclerInterface.titleForHeaderInSection(section) != null) {
                    total += 1
                }
                total += recyclerInterface.numberOfRowsInSection(section)
            }
            return total
        }

        /**
         * Convert a position to a section and row
         */
        fun getIndexPathFromPosition(position: Int): IndexPath {
            // Scans sections, keeping the start position of the current one. With section 0 titled
            // with 2 rows and section 1 untitled with 1 row, positions 0 to 3 map to (row -1,
            // section 0), (0, 0), (1, 0) and (0, 1).
            var itemStart = 0
            for (section in 0 until recyclerInterface.numberOfSections()) {
                val hasSectionHeader = recyclerInterface.titleForHeaderInSection(section) != null
                var sectionLength = recyclerInterface.numberOfRowsInSection(section)
                if (hasSectionHeader) {
                    sectionLength += 1
                }
                if (position in itemStart until itemStart + sectionLength) {
                    var row = position - itemStart
                    if (hasSectionHeader) {
                        // Subtracting one more for the header makes the header itself row -1 and
                        // the first real row 0.
                        row = position - itemStart - 1
                    }

                    return IndexPath(row, section)
                }
                itemStart += sectionLength
            }
            // Reached for a negative position, or one at or past the total item count.
            throw FatalError("getIndexPathFromPosition can't find an indexPath for position $position")
        }

        /**
         * Get the view identifier for an item in a position
         */
        fun getViewIdentifier(position: Int): String {
            val indexPath = getIndexPathFromPosition(position)
            // Headers use the fixed header identifier. Row identifiers come from the data source.
            if (indexPath.row == -1) {
                return "recyclerViewTableAdapter.header"
            }
            return recyclerInterface.viewHolderForRowAtIndexPath(indexPath).identifier
        }

        /**
         * Get the view type for an item in a position
         */
        fun getItemViewType(position: Int): Int {
            val indexPath = getIndexPathFromPosition(position)
            // View type 0 is reserved for headers. Allocated view types start at 2, so they never
            // collide with it.
            if (indexPath.row == -1) {
                return 0
            }
            val item = recyclerInterface.viewHolderForRowAtIndexPath(indexPath)
            // The entry is replaced on every call, so the most recently returned metadata for a
            // view type supplies its create and bind functions.
            viewTypeMap[item.viewType] = item
            return item.viewType
        }

        /**
         * get the position of a section
         */
        fun getStartPositionFromSection(sectionIndex: Int): Int {
            // Counts the header and rows of every section before sectionIndex. With the example
            // above, section 0 starts at 0 and section 1 starts at 3.
            var total = 0
            for (section in 0 until sectionIndex) {
                if (recyclerInterface.titleForHeaderInSection(section) != null) {
                    total += 1
                }
                total += recyclerInterface.numberOfRowsInSection(section)
            }
            return total
        }
    }

    ///////  Public Interface /////////

    interface RecyclerViewTableAdapterInterface {
        /**
         * Called for every non-header position whenever its view type or identifier is needed, so
         * it may be called many times for the same index path.
         */
        fun viewHolderForRowAtIndexPath(indexPath: IndexPath): ViewHolderMetadata<*>
        fun didSelectRowAtIndexPath(viewHolder: RecyclerView.ViewHolder, indexPath: IndexPath)
        fun numberOfSections(): Int
        fun numberOfRowsInSection(section: Int): Int
        /**
         * A null title means the section has no header position. Titles and row counts must stay
         * consistent between calls, or positions and index paths will disagree.
         */
        fun titleForHeaderInSection(section: Int): String?
    }

    interface RecyclerViewTableAdapterSwipeInterface {
        /**
         * Passed to the swipe support when the adapter is constructed.
         */
        fun allowedSwipeDirections(): Int
        fun onViewHolderSwipedOut(holder: RecyclerView.ViewHolder, indexPath: IndexPath)
        /**
         * Returning null leaves the row unmoved during a swipe and skips the reset after a
         * swipe-out.
         */
        fun swipeViewForViewHolderAtIndexPath(holder: RecyclerView.ViewHolder, indexPath: IndexPath): View?
    }

    /**
     * Pairs a view identifier with the functions that create and bind its holder. Every instance
     * with the same identifier shares one view type.
     */
    class ViewHolderMetadata<TViewHolder : RecyclerView.ViewHolder>(val identifier: String, val create: (parent: ViewGroup) -> TViewHolder, val bind: (recyclerView: RecyclerView, holder: TViewHolder, indexPath: IndexPath) -> Unit) {
        val viewType: Int

        internal fun bindPrivate(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
            // The cast holds because the holder was created by the metadata stored under the same
            // view type. Different holder classes must therefore never share one identifier.
            bind(recyclerView, holder as TViewHolder, indexPath)
        }

        init {
            // Reuses the number already stored for the identifier. Otherwise it takes the next
            // one: with the allocator at 1, a new identifier gets 2, the next new one gets 3, and
            // a repeated identifier gets its stored number back.
            val knownViewType = viewIdentifierTypes[identifier]
            viewType = if (knownViewType != null) {
                knownViewType
            } else {
                viewTypeAllocator += 1
                viewIdentifierTypes[identifier] = viewTypeAllocator
                viewTypeAllocator

            }
        }

        companion object {
            // keeps view types stable so onCreateViewHolder's view type = getItemViewType's view type,
            // the type is keyed by the view identifier

            private var viewIdentifierTypes: MutableMap<String, Int> = LinkedHashMap()
            /**
             * Incremented before each use, so 1 itself is never handed out.
             */
            private var viewTypeAllocator = 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type must already have been recorded by getItemViewType for this adapter's
        // SectionManager.
        val viewHolderType = sectionManager.viewTypeMap[viewType]
        if (viewHolderType == null) {
            throw FatalError("No ViewHolderMetadata for ViewType/Section $viewType")
        }
        return viewHolderType.create(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Recomputes the view type from the position rather than reading it from the holder, which
        // also refreshes the metadata entry used for binding.
        val viewType = getItemViewType(position)
        val viewHolderType = sectionManager.viewTypeMap[viewType]
        if (viewHolderType == null) {
            throw FatalError("No ViewHolderMetadata for ViewType/Section $viewType")
        }
        viewHolderType.bindPrivate(recyclerView, holder, sectionManager.getIndexPathFromPosition(position))
    }

    override fun getItemCount(): Int {
        return sectionManager.getTotalNumberOfItems()
    }

    override fun getItemViewType(position: Int): Int {
        return sectionManager.getItemViewType(position)
    }

    override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
        // NO_POSITION while the clicked item is being removed; there is no index path to report then.
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val holder = recyclerView.getChildViewHolder(v)
        // Header clicks are reported too, with row -1.
        recyclerInterface.didSelectRowAtIndexPath(holder, sectionManager.getIndexPathFromPosition(position))
    }

    /** A titled section's header takes the position before its rows. */
    private fun headerCount(section: Int) = if (recyclerInterface.titleForHeaderInSection(section) != null) 1 else 0

    fun invalidateSection(index: Int) {
        val sectionStart = sectionManager.getStartPositionFromSection(index)
        // The range covers the header and all rows. Example: a titled section 1 with 2 rows, after
        // a section holding 3 items, changes positions 3 to 5.
        val sectionLength = headerCount(index) + recyclerInterface.numberOfRowsInSection(index)
        notifyItemRangeChanged(sectionStart, sectionLength)
    }

    fun removeSection(index: Int) {
        val sectionStart = sectionManager.getStartPositionFromSection(index)
        // The length is read from the data source now, so the section and all earlier ones must
        // still be reported unchanged when this is called.
        val sectionLength = headerCount(index) + recyclerInterface.numberOfRowsInSection(index)
        notifyItemRangeRemoved(sectionStart, sectionLength)
    }

    fun addSection(index: Int) {
        val sectionStart = sectionManager.getStartPositionFromSection(index)
        // The section must already be reported by the data source, with earlier sections
        // unchanged, so that the start and length match the inserted items.
        val sectionLength = headerCount(index) + recyclerInterface.numberOfRowsInSection(index)
        notifyItemRangeInserted(sectionStart, sectionLength)
    }

    fun invalidateItemAtIndexPath(indexPath: IndexPath) {
        val sectionStart = sectionManager.getStartPositionFromSection(indexPath.section)
        // Skips the section's header when it has one. Example: row 1 of titled section 0 is at 0 +
        // 1 + 1 = 2.
        val position = sectionStart + headerCount(indexPath.section) + indexPath.row
        notifyItemChanged(position)
    }

    fun removeItemAtIndexPath(indexPath: IndexPath) {
        val sectionStart = sectionManager.getStartPositionFromSection(indexPath.section)
        val position = sectionStart + headerCount(indexPath.section) + indexPath.row
        // The earlier sections and this section's title must be reported as they were before the
        // removal, so the computed position matches the removed item.
        notifyItemRemoved(position)
    }

    fun insertItemAtIndexPath(indexPath: IndexPath) {
        val sectionStart = sectionManager.getStartPositionFromSection(indexPath.section)
        val position = sectionStart + headerCount(indexPath.section) + indexPath.row
        notifyItemInserted(position)
    }

    fun moveItemAtIndexPath(fromIndexPath: IndexPath, toIndexPath: IndexPath) {
        val sectionStartFrom = sectionManager.getStartPositionFromSection(fromIndexPath.section)
        val positionFrom = sectionStartFrom + headerCount(fromIndexPath.section) + fromIndexPath.row
        // Both positions come from the data source's current counts.
        val positionTo = sectionManager.getStartPositionFromSection(toIndexPath.section) + headerCount(toIndexPath.section) + toIndexPath.row

        notifyItemMoved(positionFrom, positionTo)
        // Rebinds the moved row so its contents reflect its new index path.
        notifyItemChanged(positionTo)
    }

    fun onSwipe(holder: RecyclerView.ViewHolder, dX: Float) {
        if (swipeInterface == null) {
            return
        }
        val position = holder.layoutPosition
        // A holder that has not been laid out has a negative position, so no index path exists for
        // it.
        if (position < 0) {
            return
        }
        val indexPath = sectionManager.getIndexPathFromPosition(position)
        val swipeView = swipeInterface.swipeViewForViewHolderAtIndexPath(holder, indexPath)
        swipeView?.translationX = dX
    }

    fun onSwipedOut(holder: RecyclerView.ViewHolder, direction: Int) {
        if (swipeInterface == null) {
            return
        }
        val position = holder.layoutPosition
        // As in onSwipe: no laid-out position, no index path.
        if (position < 0) {
            return
        }
        val indexPath = sectionManager.getIndexPathFromPosition(position)
        val swipeView = swipeInterface.swipeViewForViewHolderAtIndexPath(holder, indexPath)
        // Only the view returned by the swipe interface is moved back to 0. The reset is handed to
        // a main-thread worker.
        if (swipeView != null) {
            // reset the swipe
            AndroidMainThreadScheduler.instance().createWorker().schedule {
                swipeView.setTranslationX(0f)
            }
        }
        // The data source is told of the swipe-out with the index path the holder had before any
        // change it makes.
        swipeInterface.onViewHolderSwipedOut(holder, indexPath)
    }
}
